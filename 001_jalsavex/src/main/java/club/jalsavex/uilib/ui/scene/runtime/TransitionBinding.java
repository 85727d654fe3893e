/*
 * Wraps NodeBinding.motion with a tween spec built once from the duration and easing; activation
 * just delegates, so every activation reuses that single spec.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.motion.MotionSpec;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.DoubleUnaryOperator;

/** Tweens a float value toward its source through a motion binding. */
final class TransitionBinding implements NodeBinding {
    private final NodeBinding binding;

    TransitionBinding(
            ReadableSignal<Float> source,
            long duration,
            DoubleUnaryOperator easing,
            BiConsumer<SceneNode, Float> apply
    ) {
        // Built once so the supplier below returns the same spec instance each time.
        MotionSpec spec = MotionSpec.tween(duration, easing);
        this.binding = NodeBinding.motion(
                Objects.requireNonNull(source, "过渡目标"),
                () -> spec,
                apply
        );
    }

    @Override
    public BindingActivation activate(SceneRuntime runtime, SceneNode node, Owner owner) {
        return binding.activate(runtime, node, owner);
    }
}
