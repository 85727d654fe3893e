/*
 * Reparents a node each time its destination signal changes, by activating a value binding whose
 * callback asks the runtime to relocate the node under the new parent.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

final class MoveBinding implements NodeBinding {
    private final ReadableSignal<SceneNode> destination;

    MoveBinding(ReadableSignal<SceneNode> destination) { this.destination = destination; }

    @Override public BindingActivation activate(SceneRuntime runtime, SceneNode node, Owner owner) {
        return NodeBinding.value(destination, (moving, parent) -> runtime.relocate(moving, parent))
                .activate(runtime, node, owner);
    }
}
