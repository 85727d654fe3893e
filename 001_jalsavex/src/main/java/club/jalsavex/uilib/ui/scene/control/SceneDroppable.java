/*
 * Wraps content in a node that registers as a drop target for one key in a SceneDragDrop scope.
 * All three create overloads end in the signal-based one, where the target registration is made
 * when the node is bound and is given to the binding's owner. The returned activation does nothing
 * itself. Options is immutable and defaults to accepting every key with priority 0.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.BindingActivation;

import java.util.Objects;
import java.util.function.Predicate;

public final class SceneDroppable {
    /**
     * Each setter returns a new copy, so one Options instance can be shared between targets.
     */
    public static final class Options<K> {
        final Predicate<K> accepts;
        final int priority;

        public Options() {
            this(key -> true, 0);
        }

        private Options(Predicate<K> accepts, int priority) {
            this.accepts = accepts;
            this.priority = priority;
        }

        public Options<K> accepts(Predicate<K> predicate) {
            return new Options<>(Objects.requireNonNull(predicate, "accepts"), priority);
        }

        public Options<K> priority(int value) {
            return new Options<>(accepts, value);
        }
    }

    private SceneDroppable() {
    }

    public static <K> SceneNode create(
        ScenePageContext context,
        SceneDragDrop<K> scope,
        K key,
        SceneNode content
    ) {
        return create(context, scope, key, content, new Options<K>());
    }

    public static <K> SceneNode create(
        ScenePageContext context,
        SceneDragDrop<K> scope,
        K key,
        SceneNode content,
        Options<K> options
    ) {
        Objects.requireNonNull(options, "options");
        // Fixed options are wrapped as a readable signal that always returns the same value.
        return create(context, scope, key, content, () -> options);
    }

    public static <K> SceneNode create(
        ScenePageContext context,
        SceneDragDrop<K> scope,
        K key,
        SceneNode content,
        ReadableSignal<Options<K>> options
    ) {
        // The domain's write check runs before anything else, and every argument must be non-null.
        Objects.requireNonNull(context, "context").domain().checkWrite();
        Objects.requireNonNull(scope, "scope");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(content, "content");
        Objects.requireNonNull(options, "options");
        SceneNode node = new SceneNode().add(content);
        node.bind((runtime, self, owner) -> {
            // The target registration is owned by the binding's owner, which ties its lifetime to
            // the binding.
            owner.own(scope.target(runtime, key, self, options));
            return new BindingActivation() {
                @Override
                public void refresh() {
                }

                @Override
                public void close() {
                }
            };
        });
        return node;
    }
}
