/*
 * Holds immutable scroll motion settings: a required rebound spec, an optional inertia spec that
 * must be a decay, and a positive maximum displacement that defaults to 48. Each modifier returns
 * a new instance.
 */
package club.jalsavex.uilib.ui.scene.motion;

import java.util.Objects;

/** 不可变的滚动动画声明。 */
public final class ScrollMotionOptions {
    public final MotionSpec rebound;
    public final MotionSpec inertia;
    public final int maximumDisplacement;

    public ScrollMotionOptions(MotionSpec rebound) {
        this(rebound, null, 48);
    }

    private ScrollMotionOptions(MotionSpec rebound, MotionSpec inertia, int maximum) {
        this.rebound = Objects.requireNonNull(rebound, "边界回弹");
        this.inertia = inertia;
        if (maximum < 1) {
            throw new IllegalArgumentException("最大回弹位移必须为正");
        }
        this.maximumDisplacement = maximum;
    }

    public ScrollMotionOptions inertia(MotionSpec decay) {
        // A null decay throws a NullPointerException at this kind check.
        if (decay.kind != MotionSpec.Kind.DECAY) {
            throw new IllegalArgumentException("滚动惯性要求衰减策略");
        }
        return new ScrollMotionOptions(rebound, decay, maximumDisplacement);
    }

    /**
     * Values below 1 are rejected by the private constructor.
     */
    public ScrollMotionOptions maximumDisplacement(int pixels) {
        return new ScrollMotionOptions(rebound, inertia, pixels);
    }
}
