/*
 * Animates one sorting coordinate, either by a self-timed finite transition with its own easing or
 * by a delegated `MotionValue`. When the mode changes it hands over position and velocity, so the
 * value does not jump. `Strategy.resolve` picks the mode from an explicit motion spec, the finite
 * transition and the motion policy. The `finite` field is the mode switch: when it is set the
 * local fields drive `value()`, and when it is null `motion` does. Callers pass nanosecond
 * timestamps to `advance`, `retarget` and the constructor.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.scene.motion.MotionPolicy;
import club.jalsavex.uilib.ui.scene.motion.MotionSpec;
import club.jalsavex.uilib.ui.scene.motion.MotionValue;

/** 排序位置的运动值，在有限过渡与运动规格之间切换时保持连续。 */
final class SceneSortableTrack {
    static final class Strategy {
        final SceneSortable.Transition finite;
        final MotionSpec motion;
        final boolean explicit;

        private Strategy(SceneSortable.Transition finite, MotionSpec motion, boolean explicit) {
            this.finite = finite;
            this.motion = motion;
            this.explicit = explicit;
        }

        /**
         * An explicit motion always wins and is resolved through the policy. A missing transition,
         * zero millis or OFF snaps instantly. REDUCED becomes a smooth tween capped at 160 ms, so
         * 300 ms becomes 160_000_000 ns.
         */
        static Strategy resolve(SceneSortable.Transition finite, MotionSpec motion, MotionPolicy policy) {
            if (motion != null) return new Strategy(null, policy.resolve(motion, true), true);
            if (finite == null || finite.millis == 0 || policy == MotionPolicy.OFF) {
                return new Strategy(null, MotionSpec.instant(), false);
            }
            if (policy == MotionPolicy.REDUCED) {
                return new Strategy(null, MotionSpec.tween(Math.min(160, finite.millis) * 1_000_000L,
                        MotionSpec.SMOOTH), false);
            }
            return new Strategy(finite, null, false);
        }
    }

    private final MotionValue motion = new MotionValue();
    private SceneSortable.Transition finite;
    private double origin;
    private double destination;
    private double value;
    private double velocity;
    private long started;
    private long sampled;
    private boolean active;

    SceneSortableTrack(double initial, double speed, double target, Strategy strategy, long now) {
        // Snapping first means a finite track that starts through `retarget` reads `initial` from
        // `motion` as its starting value, because `finite` is still null then.
        motion.snap(initial, now);
        if (strategy.finite == null) {
            motion.release(initial, speed, target, strategy.motion, now);
        } else retarget(target, strategy, now);
    }

    double value() { return finite == null ? motion.value() : value; }
    double target() { return finite == null ? motion.target() : destination; }
    boolean active() { return finite == null ? motion.active() : active; }
    int integer() { return SceneDragSupport.integer(Math.round(value())); }

    void advance(long now) {
        if (finite == null) { motion.advance(now); return; }
        // Timestamps that do not move forward are ignored, which keeps the velocity divisor
        // positive.
        if (now - sampled <= 0) return;
        long elapsed = now - started;
        long duration = finite.millis * 1_000_000L;
        // Once elapsed reaches the duration, the value lands exactly on the destination; e.g. with
        // 200 ms and 150 ms elapsed, the factor is easing(0.75).
        if (elapsed >= duration) {
            value = destination;
            velocity = 0;
            active = false;
        } else if (active) {
            double factor = finite.easing.applyAsDouble(Math.max(0.0, elapsed / (double) duration));
            if (!Double.isFinite(factor)) throw new IllegalArgumentException("排序过渡曲线必须返回有限值");
            double next = origin + (destination - origin) * factor;
            // Velocity is in units per second, measured since the previous sample.
            velocity = (next - value) * 1_000_000_000.0 / (now - sampled);
            value = next;
        }
        sampled = now;
    }

    void retarget(double target, Strategy strategy, long now) {
        advance(now);
        if (strategy.finite != null) {
            // The transition restarts only when the transition instance or the target changes, so
            // repeating the same target keeps the current run going.
            if (finite != strategy.finite || destination != target) {
                double current = value();
                finite = strategy.finite;
                value = current;
                origin = current;
                destination = target;
                velocity = 0;
                sampled = now;
                started = now;
                active = current != target;
            }
        } else if (finite != null) {
            // Handing off from finite to motion passes the current value and velocity so the
            // motion continues smoothly.
            motion.release(value, velocity, target, strategy.motion, now);
            finite = null;
        } else motion.retarget(target, strategy.motion, now);
    }

    /**
     * Shifts the origin, destination and value together, so the eased fraction and the remaining
     * distance stay the same.
     */
    void shift(double delta) {
        if (finite == null) motion.shift(delta);
        else {
            origin += delta;
            destination += delta;
            value += delta;
        }
    }
}
