/*
 * Animates a page scroll by snapping a MotionValue to the viewport's current offset and
 * retargeting it one visible extent forward or back, using a 160 ms cubic ease-out. Each begin,
 * advance or policy call resolves the motion spec and pushes the rounded position to the viewport
 * through moveToPixels. The resolved spec is cached and recomputed only when the runtime hands out
 * a different MotionPolicy instance.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.scene.motion.MotionPolicy;
import club.jalsavex.uilib.ui.scene.motion.MotionSpec;
import club.jalsavex.uilib.ui.scene.motion.MotionValue;
import club.jalsavex.uilib.ui.scene.runtime.SceneRuntime;

/** 内部滚页器：把一次翻页转换成带缓动的滚动动画。 */
final class SceneScrollPage {

    private static final MotionSpec MOTION = MotionSpec.tween(160_000_000L, value -> 1D - Math.pow(1D - value, 3D));

    private final SceneRuntime runtime;
    private final SceneScrollViewport viewport;
    private final MotionValue position = new MotionValue();
    private MotionPolicy policy;
    private MotionSpec strategy;

    SceneScrollPage(SceneRuntime runtime, SceneScrollViewport viewport) {
        this.runtime = runtime;
        this.viewport = viewport;
    }

    boolean active() { return position.active(); }

    /** 从当前偏移出发，按方向滚动一个可见范围，并限制在 [0, maximum] 内。 */
    void begin(SceneScrollViewport.Snapshot view, int direction) {
        long now = runtime.inputNanos();
        // Widening to long keeps offset + direction * extent from overflowing before the clamp;
        // e.g. offset 300, extent 200, maximum 450: direction 1 gives min(450, 500) = 450,
        // direction -2 gives max(0, -100) = 0.
        int target = (int) Math.max(0L, Math.min(view.maximum, view.offset + (long) direction * view.extent));
        // Snapping first drops any page animation still running, so the new one starts from the
        // viewport's reported offset rather than an old target.
        position.snap(view.offset, now);
        position.retarget(target, strategy(), now);
        publish();
    }

    void constrain(int maximum) {
        if (!active()) return;
        double old = position.value();
        position.constrain(0, maximum, runtime.inputNanos());
        // Only a clamp that actually moved the value triggers a scroll call.
        if (old != position.value()) publish();
    }

    void policy() {
        if (!active()) return;
        // The target stays the same while the spec is re-resolved, so a policy change applies to
        // the animation already running.
        position.retarget(position.target(), strategy(), runtime.inputNanos());
        publish();
    }

    void advance(long now) {
        if (!active()) return;
        position.retarget(position.target(), strategy(), now);
        publish();
    }

    private MotionSpec strategy() {
        MotionPolicy current = runtime.motionPolicy().get();
        // Compared by reference, so an equal but distinct policy object still causes a new
        // resolve.
        if (current != policy) {
            policy = current;
            strategy = current.resolve(MOTION, true);
        }
        return strategy;
    }

    private void publish() {
        viewport.moveToPixels((int) Math.round(position.value()));
    }

    /**
     * Freezes the value without publishing, so the viewport keeps whatever pixel offset it last
     * received.
     */
    void stop() { position.snap(position.value(), runtime.inputNanos()); }
}
