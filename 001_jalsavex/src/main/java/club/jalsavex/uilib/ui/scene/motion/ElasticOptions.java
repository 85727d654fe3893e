/*
 * Turns how far content is pushed past an edge into a rubber-band displacement that grows with the
 * push but stays below a policy-dependent limit, and inverts that mapping. The constructor also
 * keeps a release strategy for returning content afterward, which may not be a decay.
 */
package club.jalsavex.uilib.ui.scene.motion;

import java.util.Objects;

/// Bounded elastic displacement for overshooting motion.
public final class ElasticOptions {

    /**
     * Slope of the curve at zero: a small overshoot moves content by about 0.55 of the push.
     */
    private static final double RESISTANCE = 0.55D;
    public final double maximumDisplacement;
    public final MotionSpec releaseMotion;

    public ElasticOptions(double maximumDisplacement, MotionSpec releaseMotion) {
        if (!Double.isFinite(maximumDisplacement) || maximumDisplacement <= 0D) {
            throw new IllegalArgumentException("弹性位移上限必须是有限正数");
        }
        this.releaseMotion = Objects.requireNonNull(releaseMotion, "弹性释放策略");
        if (releaseMotion.kind == MotionSpec.Kind.DECAY) {
            throw new IllegalArgumentException("弹性释放需要回到合法目标");
        }
        this.maximumDisplacement = maximumDisplacement;
    }

    /// Maps attempted overshoot to a bounded displacement without divide-by-zero or infinite output.
    public double displacement(double attemptedOvershoot, MotionPolicy policy) {
        if (!Double.isFinite(attemptedOvershoot)) {
            throw new IllegalArgumentException("弹性输入必须有限");
        }
        if (policy == MotionPolicy.OFF) {
            return 0D;
        }
        double limit = limit(policy);
        // A tiny maximum times 0.25 can underflow to zero, and returning zero avoids dividing by
        // it.
        if (limit == 0D) {
            return 0D;
        }
        double magnitude = Math.abs(attemptedOvershoot);
        // Both branches equal L·m·R / (L + m·R), which stays below L for every finite m. The
        // second form divides by limit/magnitude, so a huge overshoot cannot overflow
        // magnitude/limit. With L = 100, m = 50 gives about 21.6 and m = 200 about 52.4.
        double resisted = magnitude <= limit
                ? magnitude / (1D / RESISTANCE + magnitude / limit)
                : limit / (1D + limit / magnitude / RESISTANCE);
        return Math.copySign(resisted, attemptedOvershoot);
    }

    /// Maps displacement back to the attempted overshoot that produced it.
    public double overshoot(double displacement, MotionPolicy policy) {
        if (!Double.isFinite(displacement)) {
            throw new IllegalArgumentException("弹性呈现位移必须有限");
        }
        if (policy == MotionPolicy.OFF) {
            return 0D;
        }
        double limit = limit(policy);
        if (limit == 0D) {
            return 0D;
        }
        double magnitude = Math.abs(displacement);
        // Solves the same curve for m as d / (R·(L − d)/L), so 21.6 with L = 100 maps back to
        // about 50. A displacement at or past the limit has no finite preimage and returns
        // ±Double.MAX_VALUE.
        double inverse = magnitude >= limit
                ? Double.MAX_VALUE
                : Math.min(Double.MAX_VALUE, magnitude / (RESISTANCE * ((limit - magnitude) / limit)));
        return Math.copySign(inverse, displacement);
    }

    private double limit(MotionPolicy policy) {
        // REDUCED shrinks the band to a quarter; OFF returns before reaching this.
        return maximumDisplacement * (policy == MotionPolicy.REDUCED ? 0.25D : 1D);
    }
}
