/*
 * Animates control visuals through node bindings. An instance tracks one animated fill colour.
 * install binds a colour motion whose supplier reads the interaction revision, hover, pressed and
 * keyboard-pressed signals before it computes the target. Each animated value goes into a signal
 * that color(int) reads. progress returns a float signal that yields the animated value while its
 * binding is active and the raw target otherwise. The static enabled and target helpers pick a
 * state colour from the node's ancestry and its runtime.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.motion.MotionSpec;
import club.jalsavex.uilib.ui.scene.motion.SceneMotion;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.BindingActivation;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;

import java.util.Objects;
import java.util.function.ToIntFunction;

/// 状态颜色与进度动画使用不同的动画通道。
final class SceneControlMotion {
    /**
     * Null until install's binding activates, and until then color(int) returns its fallback. Each
     * activation replaces it with a new signal.
     */
    private Signal<Integer> color;

    void install(SceneNode node, ReadableSignal<MotionSpec> spec, ToIntFunction<SceneNode> target) {
        // Uses the "control.fill" channel when the caller names none.
        install(node, spec, target, "control.fill");
    }

    void install(SceneNode node, ReadableSignal<MotionSpec> spec,
        ToIntFunction<SceneNode> target, String channel) {
        node.bind((runtime, self, binding) -> {
            // Starts at the current target colour, so the signal holds a value before the motion
            // produces any.
            color = runtime.domain().signal(target.applyAsInt(self));
            return SceneMotion.color(
                () -> {
                    // These values are discarded. The reads exist only so that these signals are
                    // among what the supplier reads.
                    runtime.interactionRevision().get();
                    runtime.pointerRouter().hoverTarget().get();
                    runtime.pointerRouter().pressedTarget().get();
                    runtime.keyboardPressedTarget().get();
                    return target.applyAsInt(self);
                },
                () -> self.feedbackMotion() == null ? spec.get() : self.feedbackMotion(),
                channel,
                (motionNode, value) -> {
                    // Stores each animated value and then invalidates paint, so the next frame
                    // reads the new colour.
                    color.set(value);
                    runtime.invalidatePaint();
                }).activate(runtime, self, binding);
        });
    }

    static ReadableSignal<Float> progress(SceneNode node, ReadableSignal<SceneTheme> theme,
        ReadableSignal<Float> target, boolean spatial) {
        Objects.requireNonNull(node, "控件");
        Objects.requireNonNull(theme, "主题");
        // The projection exists before any binding runs, so get() returns the raw target until a
        // binding activates.
        Progress projection = new Progress(Objects.requireNonNull(target, "呈现目标"));
        // A new Object for each call gives each progress projection a motion channel that no other
        // call shares.
        Object channel = new Object();
        node.bind((runtime, self, binding) -> {
            Signal<Float> value = runtime.domain().signal(target.get());
            projection.current = value;
            binding.own(() -> {
                // Clears current only if it still holds this activation's signal. An older
                // activation that is disposed late therefore cannot detach a newer one.
                if (projection.current == value) {
                    projection.current = null;
                }
            });
            // The node's own feedbackMotion takes priority. Otherwise spatial chooses between the
            // theme's spatial motion and its feedback motion.
            BindingActivation active = NodeBinding.motion(
                target,
                () -> self.feedbackMotion() != null
                    ? self.feedbackMotion()
                    : spatial ? theme.get().spatialMotion : theme.get().feedbackMotion,
                spatial,
                channel,
                (motionNode, next) -> {
                    value.set(next);
                    runtime.invalidatePaint();
                }).activate(runtime, self, binding);
            return new BindingActivation() {
                @Override
                public void refresh() {
                    active.refresh();
                }

                @Override
                public void close() {
                    try {
                        active.close();
                    } finally {
                        // Sits in finally, so the projection drops this signal even if closing the
                        // motion throws. The identity check has the same purpose as the one in own
                        // above.
                        if (projection.current == value) {
                            projection.current = null;
                        }
                    }
                }
            };
        });
        return projection;
    }

    private static final class Progress implements ReadableSignal<Float> {
        private final ReadableSignal<Float> target;
        private Signal<Float> current;

        Progress(ReadableSignal<Float> target) {
            this.target = target;
        }

        @Override
        public Float get() {
            // Falls back to the raw target whenever no binding is active.
            return current == null ? target.get() : current.get();
        }
    }

    int color(int fallback) {
        return color == null ? fallback : color.get();
    }

    static boolean enabled(SceneNode node) {
        // Walks from the node up through every ancestor, and any disabled one disables the node.
        // For example, an enabled button inside a disabled panel returns false.
        for (SceneNode at = node; at != null; at = at.parent()) {
            if (!at.enabled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks in order: disabled, then no runtime, then pressed, then hover, then the plain button
     * colour. A node without a runtime skips the press and hover checks.
     */
    static int target(SceneNode node, SceneTheme theme) {
        if (!enabled(node)) {
            return theme.disabled;
        }
        if (node.runtime() == null) {
            return theme.button;
        }
        if (node.runtime().pressed(node)) {
            return theme.pressed;
        }
        return node.runtime().pointerRouter().hoverTarget().get() == node
            ? theme.hover : theme.button;
    }
}
