/*
 * Binds a node's children to a signal of node lists. On each value, the runtime reconciles the
 * declared list in order. Children that were declared before and have since been transferred to
 * another logical owner are skipped. The declared set is kept by identity in per-declaration state
 * on the owner node. With exit options, that state is also registered as a presence source, and
 * close releases both the value activation and the registration.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.motion.PresenceOptions;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

final class ChildrenBinding implements NodeBinding {
    private final ReadableSignal<List<SceneNode>> source;
    private final boolean owned;
    private final ReadableSignal<PresenceOptions> exits;

    /**
     * The instance's identity also acts as the logical owner that children's logicalOwner() is
     * compared against.
     */
    private static final class State {
        /** 上一次声明的子节点，按身份记录。 */
        final Set<SceneNode> associated =
                Collections.newSetFromMap(new IdentityHashMap<>());
    }

    ChildrenBinding(ReadableSignal<List<SceneNode>> source, boolean owned) {
        this(source, owned, null);
    }

    ChildrenBinding(ReadableSignal<List<SceneNode>> source, boolean owned,
            ReadableSignal<PresenceOptions> exits) {
        this.exits = exits;
        this.source = source;
        this.owned = owned;
    }

    @Override public BindingActivation activate(SceneRuntime runtime, SceneNode owner,
            Owner dependencyOwner) {
        State state = (State) owner.declarationState(this, State::new);
        // 有退场声明时注册退场来源，并交给依赖所有者释放。
        AutoCloseable registration = exits == null
                ? () -> { }
                : runtime.registerPresenceSource(owner, state);
        // Handing the registration to dependencyOwner also ties its release to that owner's
        // lifetime.
        dependencyOwner.own(registration);
        // The callback runs for each value of source, with the bound node and the declared list.
        BindingActivation value = NodeBinding.value(source, (node, children) -> {
            List<SceneNode> next = new ArrayList<>();
            for (SceneNode child : children) {
                // 上次已声明、已被转移且不再归本声明所有的子节点跳过。
                if (state.associated.contains(child) && child.transferred()
                        && child.logicalOwner() != state) {
                    continue;
                }
                next.add(child);
            }
            // 按声明顺序协调子节点。
            runtime.reconcile(node, next, state, owned, exits == null ? null : exits.get(), null);
            // The set is replaced with the full declared list, including skipped children, so the
            // next pass still recognises them as already associated.
            state.associated.clear();
            state.associated.addAll(children);
        }).activate(runtime, owner, dependencyOwner);
        return new BindingActivation() {
            @Override public void refresh() { value.refresh(); }
            @Override public void close() {
                // If closing the value fails, the registration is still closed. A failure there is
                // thrown instead of the first one; otherwise the value failure is rethrown.
                // Checked exceptions from the registration are wrapped in IllegalStateException.
                try {
                    value.close();
                } catch (Throwable valueFailure) {
                    try {
                        registration.close();
                    } catch (RuntimeException | Error registrationFailure) {
                        throw registrationFailure;
                    } catch (Exception registrationFailure) {
                        throw new IllegalStateException("退场声明释放失败", registrationFailure);
                    }
                    throw valueFailure;
                }
                try {
                    registration.close();
                } catch (RuntimeException | Error failure) {
                    throw failure;
                } catch (Exception failure) {
                    throw new IllegalStateException("退场声明释放失败", failure);
                }
            }
        };
    }
}
