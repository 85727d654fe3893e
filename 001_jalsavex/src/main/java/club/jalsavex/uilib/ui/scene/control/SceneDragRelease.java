/*
 * Animates a dragged element settling after the pointer is let go. Pointer samples taken during
 * the drag give a release speed per axis, and each speed starts one MotionValue. A frame callback
 * registered with the runtime advances both values until neither is active. Calling bounds()
 * before release() keeps the motion inside a box: the box is offset by the base position, widened
 * by any elastic margin, then clamped into the viewport. begin() forgets old samples, and stop()
 * cancels the callback and clears the active signal.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.motion.ElasticOptions;
import club.jalsavex.uilib.ui.scene.motion.MotionSpec;
import club.jalsavex.uilib.ui.scene.motion.MotionValue;
import club.jalsavex.uilib.ui.scene.runtime.SceneRuntime;

final class SceneDragRelease {
    private final SceneRuntime runtime;
    private final MotionValue x = new MotionValue();
    private final MotionValue y = new MotionValue();
    /**
     * True while a release animation runs; created in the runtime's domain with an initial value
     * of false.
     */
    final Signal<Boolean> active;
    /**
     * Handle returned by runtime.animate; closing it cancels the frame callback, and it is null
     * when nothing is scheduled.
     */
    private AutoCloseable scheduled;
    private final ScenePointerVelocity samples = new ScenePointerVelocity();
    /**
     * Set by bounds(); while false, constrain() leaves both axes free.
     */
    private boolean bounded;
    private ElasticOptions elastic;
    /**
     * All four limits are offsets relative to the base position, not absolute coordinates.
     */
    private double minimumX;
    private double maximumX;
    private double minimumY;
    private double maximumY;

    void elastic(ElasticOptions value) {
        elastic = value;
    }

    SceneDragRelease(SceneRuntime runtime) {
        this.runtime = runtime;
        active = runtime.domain().signal(Boolean.FALSE);
    }

    void sample(int x, int y, long now) {
        samples.sample(x, y, now);
    }

    void bounds(LayoutBox bounds, int baseX, int baseY, int width, int height) {
        bounds(bounds, null, baseX, baseY, width, height);
    }

    void bounds(
        LayoutBox bounds,
        LayoutBox viewport,
        int baseX,
        int baseY,
        int width,
        int height
    ) {
        // With no explicit box the viewport serves as the box; with both null the axes are
        // unconstrained.
        if (bounds == null) {
            bounds = viewport;
        }
        bounded = bounds != null;
        if (!bounded) {
            x.unconstrain();
            y.unconstrain();
            return;
        }
        // Example: box x=100 width=300, baseX=120, element width=50 gives minimumX=-20 and
        // maximumX=-20+250=230; an element wider than the box gets maximumX equal to minimumX.
        minimumX = (double) bounds.x - baseX;
        maximumX = minimumX + Math.max(0, bounds.width - width);
        minimumY = (double) bounds.y - baseY;
        maximumY = minimumY + Math.max(0, bounds.height - height);
        if (elastic != null) {
            // The margin is the elastic displacement for the largest possible overshoot under the
            // current motion policy, and it widens every limit by the same amount.
            double margin = Math.abs(elastic.displacement(Double.MAX_VALUE, runtime.motionPolicy().get()));
            minimumX -= margin;
            maximumX += margin;
            minimumY -= margin;
            maximumY += margin;
        }
        if (viewport != null) {
            // Each limit is turned into an absolute position, clamped so the element fits in the
            // viewport where possible, and turned back into an offset.
            minimumX = SceneDragSupport.clamp(Math.round(minimumX + baseX), width, viewport.x, viewport.width) - baseX;
            maximumX = SceneDragSupport.clamp(Math.round(maximumX + baseX), width, viewport.x, viewport.width) - baseX;
            minimumY = SceneDragSupport.clamp(Math.round(minimumY + baseY), height, viewport.y, viewport.height) - baseY;
            maximumY = SceneDragSupport.clamp(Math.round(maximumY + baseY), height, viewport.y, viewport.height) - baseY;
        }
    }

    void begin() {
        // Stopping first and clearing samples makes the next release speed reflect only this drag.
        stop();
        samples.clear();
    }

    void release(int dx, int dy, MotionSpec spec, long eventTime) {
        // Any earlier settle is cancelled so two callbacks never drive the same values.
        stop();
        long now = runtime.inputNanos();
        MotionSpec strategy = runtime.motionPolicy().get().resolve(spec, true);
        double vx = samples.speed(true, eventTime);
        double vy = samples.speed(false, eventTime);
        x.release(dx, vx, 0, strategy, now);
        y.release(dy, vy, 0, strategy, now);
        // Constraining right away pulls a release that starts outside the limits back in from the
        // first frame.
        constrain(now);
        // When neither axis has motion, nothing is scheduled and active stays false.
        if (!x.active() && !y.active()) {
            return;
        }
        active.set(true);
        runtime.invalidateGeometry();
        scheduled = runtime.animate(this::advance);
    }

    private boolean advance(long now) {
        x.advance(now);
        y.advance(now);
        constrain(now);
        runtime.invalidateGeometry();
        if (!x.active() && !y.active()) {
            active.set(false);
            // The finished callback's handle is dropped so a later stop() does not close it again.
            scheduled = null;
            return false;
        }
        return true;
    }

    private void constrain(long now) {
        if (bounded) {
            x.constrain(minimumX, maximumX, now);
            y.constrain(minimumY, maximumY, now);
        }
    }

    int x() {
        return (int) Math.round(x.value());
    }

    int y() {
        return (int) Math.round(y.value());
    }

    /**
     * Re-resolves the spec after a policy change and retargets both axes toward 0; it does nothing
     * unless a release is running.
     */
    void policy(MotionSpec spec) {
        if (!active.get()) {
            return;
        }
        MotionSpec next = runtime.motionPolicy().get().resolve(spec, true);
        x.retarget(0D, next, runtime.inputNanos());
        y.retarget(0D, next, runtime.inputNanos());
        if (!x.active() && !y.active()) {
            stop();
        }
        runtime.invalidateGeometry();
    }

    /**
     * Can be called repeatedly; a close failure is rethrown as IllegalStateException, and geometry
     * is invalidated only when active actually changes.
     */
    void stop() {
        if (scheduled != null) {
            try {
                scheduled.close();
            } catch (Exception failure) {
                throw new IllegalStateException("释放运动结束失败", failure);
            }
            scheduled = null;
        }
        if (active.get()) {
            active.set(false);
            runtime.invalidateGeometry();
        }
    }
}
