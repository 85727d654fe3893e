/*
 * Immutable stroke style checked once in the constructor, so stroking code can rely on a finite,
 * non-negative width and a finite, positive miter limit. Equality and hashing compare all four
 * fields by value.
 */
package club.jalsavex.uilib.ui.scene.geometry;

import java.util.Objects;

/** 描边样式：线宽、端点、转角与斜接上限。*/
public final class SceneStroke {
    public enum Cap {BUTT, ROUND, SQUARE}

    public enum Join {MITER, ROUND, BEVEL}

    /** 描边宽度。*/
    public final double width;
    /** 开放折线端点样式。*/
    public final Cap cap;
    /** 线段转角样式。*/
    public final Join join;
    /** 斜接尖角达到该比例后退化为斜角。*/
    public final double miterLimit;

    /** 创建默认平头斜接样式。*/
    public SceneStroke(double width) {
        // Defaults to butt caps and miter joins, with a miter limit of 10 half-widths.
        this(width, Cap.BUTT, Join.MITER, 10);
    }

    /** 创建完整描边样式。*/
    public SceneStroke(double width, Cap cap, Join join, double miterLimit) {
        // NaN fails the finiteness checks, while -0.0 passes because -0.0 < 0 is false.
        if (!Double.isFinite(width) || width < 0 || !Double.isFinite(miterLimit) || miterLimit <= 0)
            throw new IllegalArgumentException("描边宽度须非负，斜接限制须为正且有限");
        this.width = width;
        this.cap = java.util.Objects.requireNonNull(cap);
        this.join = java.util.Objects.requireNonNull(join);
        this.miterLimit = miterLimit;
    }

    /** 比较描边样式。*/
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SceneStroke s)) return false;
        return width == s.width && cap == s.cap && join == s.join && miterLimit == s.miterLimit;
    }

    /** 返回描边样式哈希。*/
    @Override
    public int hashCode() {
        // Maps -0.0 to 0 because equals compares with ==, which treats the two zeros as equal, so
        // they must hash alike.
        return Objects.hash(width == 0 ? 0 : width, cap, join, miterLimit);
    }
}
