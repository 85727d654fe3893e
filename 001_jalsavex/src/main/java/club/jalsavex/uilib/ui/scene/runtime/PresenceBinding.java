/*
 * Turns a boolean signal into a presence declaration for one node. Activation claims the node's
 * presence motion channel, then observes presence, options and the motion policy and reports each
 * result through declarePresence. Close undoes this in reverse: observation, then the runtime's
 * presence entry, then the claim.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.motion.PresenceOptions;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.Objects;

final class PresenceBinding implements NodeBinding {
    private final ReadableSignal<Boolean> present;
    private final ReadableSignal<PresenceOptions> options;

    PresenceBinding(ReadableSignal<Boolean> present, ReadableSignal<PresenceOptions> options) {
        this.present = Objects.requireNonNull(present);
        this.options = Objects.requireNonNull(options);
    }

    @Override
    public BindingActivation activate(SceneRuntime runtime, SceneNode node, Owner owner) {
        // The binding instance is the claim token, and the owner also owns the claim.
        AutoCloseable claim = runtime.claimMotion(node, "presence", this);
        owner.own(claim);
        BindingActivation value = NodeBinding.value(
                () -> {
                    // Policy and options are read only to make them dependencies, so changing
                    // either re-declares presence even when the boolean is unchanged. A null
                    // presence value fails with NullPointerException.
                    runtime.motionPolicy().get();
                    options.get();
                    return Objects.requireNonNull(present.get(), "目标存在性");
                },
                (target, exists) -> runtime.declarePresence(target, exists, options.get())).activate(runtime, node, owner);
        return new BindingActivation() {
            @Override public void refresh() { value.refresh(); }
            @Override public void close() {
                value.close();
                runtime.removePresence(node);
                try {
                    claim.close();
                } catch (Exception failure) { throw new IllegalStateException("存在性通道释放失败", failure); }
            }
        };
    }
}
