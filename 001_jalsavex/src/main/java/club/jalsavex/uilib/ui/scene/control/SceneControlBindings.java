/*
 * Builds reactive bindings for scene nodes. The command helper ties a command's executable signal
 * to the node's enabled state and routes clicks to the command. The declaration helper records a
 * source signal's latest value whenever its observation fires and applies that value to the node
 * only during the next refresh.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.Observation;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.BindingActivation;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;

import java.util.Objects;
import java.util.function.BiConsumer;

/// 控件绑定内核：命令构造和声明式源绑定。
final class SceneControlBindings {
    private SceneControlBindings() {}

    static SceneNode command(SceneNode node, SceneCommand command) {
        Objects.requireNonNull(command, "command");
        return node
            .bind(NodeBinding.value(command.executable(), SceneNode::enabled))
            .onClick(command::tryExecute);
    }

    /// 声明式源投影：源变化后在下次刷新时应用最新值。
    static <V> NodeBinding declaration(
        ReadableSignal<V> source,
        BiConsumer<SceneNode, V> apply) {
        return (runtime, node, owner) -> new BindingActivation() {
            // The first callback stores the source value and marks it pending. The second asks the
            // runtime to invalidate this node's binding, so a refresh follows.
            private final Observation observation = runtime.domain().observe(owner,
                () -> {
                    desired = source.get();
                    pending = true;
                },
                () -> runtime.invalidateBinding(node));
            private V desired;
            private boolean pending;

            @Override
            public void refresh() {
                // Refreshing the observation may run the first callback and set pending. Pending
                // is cleared before apply runs, so each stored value is applied at most once per
                // change.
                observation.refresh();
                if (pending) {
                    pending = false;
                    apply.accept(node, desired);
                }
            }

            @Override
            public void close() {
                observation.close();
            }
        };
    }
}
