/*
 * Describes how a value moves: instantly, as an eased tween of fixed duration, as a damped spring,
 * or as exponential decay, plus the tolerances at which motion counts as settled. Instances come
 * only from validating static factories, and precision() derives a copy with new tolerances.
 * Fields a kind does not use stay zero, and easing is LINEAR except for tweens.
 */
package club.jalsavex.uilib.ui.scene.motion;

import java.util.Objects;
import java.util.function.DoubleUnaryOperator;

/// Immutable motion strategy.
public final class MotionSpec {
    public enum Kind {
        INSTANT,
        TWEEN,
        SPRING,
        DECAY
    }

    public static final DoubleUnaryOperator LINEAR = value -> value;
    /**
     * Smoothstep 3v² − 2v³: zero slope at both ends, 0.5 maps to 0.5, and inputs in [0, 1] stay in
     * [0, 1].
     */
    public static final DoubleUnaryOperator SMOOTH = value -> value * value * (3D - 2D * value);

    public final Kind kind;
    public final long durationNanos;
    public final DoubleUnaryOperator easing;
    /**
     * Spring angular frequency in radians per second, or the rate for DECAY.
     */
    public final double frequency;
    public final double damping;
    public final double positionPrecision;
    public final double velocityPrecision;

    private static final MotionSpec INSTANT = new MotionSpec(
            Kind.INSTANT, 0L, LINEAR, 0D, 0D, 0.001D, 0.001D);

    private MotionSpec(
            Kind kind,
            long durationNanos,
            DoubleUnaryOperator easing,
            double frequency,
            double damping,
            double positionPrecision,
            double velocityPrecision
    ) {
        this.kind = kind;
        this.durationNanos = durationNanos;
        this.easing = easing;
        this.frequency = frequency;
        this.damping = damping;
        this.positionPrecision = positionPrecision;
        this.velocityPrecision = velocityPrecision;
    }

    public static MotionSpec instant() {
        return INSTANT;
    }

    public static MotionSpec tween(long durationNanos, DoubleUnaryOperator easing) {
        if (durationNanos < 0L) {
            throw new IllegalArgumentException("动效时长不能为负");
        }
        return new MotionSpec(
                Kind.TWEEN, durationNanos, Objects.requireNonNull(easing, "动效曲线"),
                0D, 0D, 0.001D, 0.001D);
    }

    /// Critically damped when dampingRatio is 1; ratios below one overshoot.
    public static MotionSpec spring(double responseSeconds, double dampingRatio) {
        positive(responseSeconds, "弹簧响应周期");
        positive(dampingRatio, "弹簧阻尼比");
        // A 0.5 s response gives about 12.57 rad/s. Checking the result rejects a response so
        // small that the frequency overflows to infinity, and the next check does the same for the
        // product.
        double frequency = 2D * Math.PI / responseSeconds;
        positive(frequency, "弹簧频率");
        positive(frequency * dampingRatio * 2D, "弹簧衰减率");
        return new MotionSpec(Kind.SPRING, 0L, LINEAR, frequency, dampingRatio, 0.001D, 0.001D);
    }

    /// Exponential decay for inertia.
    public static MotionSpec decay(double rate) {
        positive(rate, "惯性衰减率");
        return new MotionSpec(Kind.DECAY, 0L, LINEAR, rate, 0D, 0.001D, 0.001D);
    }

    public MotionSpec precision(double positionPrecision, double velocityPrecision) {
        positive(positionPrecision, "位置精度");
        positive(velocityPrecision, "速度精度");
        return new MotionSpec(kind, durationNanos, easing, frequency, damping, positionPrecision, velocityPrecision);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MotionSpec value)) {
            return false;
        }
        // Easing is compared by reference, so two separately created lambdas with identical curves
        // make specs unequal. Sharing LINEAR or SMOOTH keeps equality, which MotionValue.retarget
        // uses to skip redundant restarts.
        return kind == value.kind
                && durationNanos == value.durationNanos
                && easing == value.easing
                && frequency == value.frequency
                && damping == value.damping
                && positionPrecision == value.positionPrecision
                && velocityPrecision == value.velocityPrecision;
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, durationNanos, easing, frequency, damping, positionPrecision, velocityPrecision);
    }

    private static void positive(double value, String name) {
        if (!Double.isFinite(value) || value <= 0D) {
            throw new IllegalArgumentException(name + "必须是有限正数");
        }
    }
}
