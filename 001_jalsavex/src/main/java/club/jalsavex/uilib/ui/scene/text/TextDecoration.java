/*
 * Holds underline and strike geometry (top offsets, thicknesses and an underline start offset) and
 * can derive part of it from an em size. fromEm replaces the requested underline or strike values
 * with em-based ones and records which parts are em-derived. resolveEm uses those records to
 * recompute only the derived parts for a new size. equals and hashCode include the records, so
 * equal numbers with different derivation are unequal.
 */
package club.jalsavex.uilib.ui.scene.text;

import java.util.Objects;

/** 装饰几何，em 单位相对当前字号。 */
public final class TextDecoration {
    public static final TextDecoration NONE = new TextDecoration(0, 0, 0, 0, 0);
    public final float underlineTop, underlineThickness, underlineStartOffset, strikeTop, strikeThickness;
    private final boolean underlineFromEm, strikeFromEm;
    public TextDecoration(float underlineTop, float underlineThickness, float underlineStartOffset, float strikeTop, float strikeThickness) {
        this(underlineTop, underlineThickness, underlineStartOffset, strikeTop, strikeThickness, false, false);
    }
    /** 标志记录哪些几何由 em 推导。 */
    private TextDecoration(float underlineTop, float underlineThickness, float underlineStartOffset, float strikeTop, float strikeThickness, boolean underlineFromEm, boolean strikeFromEm) {
        this.underlineFromEm = underlineFromEm;
        this.strikeFromEm = strikeFromEm;
        // Tops and the start offset may be negative; only thicknesses must be non-negative, and
        // every value must be finite.
        if (!Float.isFinite(underlineTop) || !Float.isFinite(underlineThickness) || !Float.isFinite(underlineStartOffset) || !Float.isFinite(strikeTop) || !Float.isFinite(strikeThickness) || underlineThickness < 0 || strikeThickness < 0) throw new IllegalArgumentException("无效装饰几何");
        this.underlineTop = underlineTop; this.underlineThickness = underlineThickness; this.underlineStartOffset = underlineStartOffset; this.strikeTop = strikeTop; this.strikeThickness = strikeThickness;
    }
    /** 按 em 计算所选下划线/删除线的几何。 */
    public TextDecoration fromEm(float em, boolean underline, boolean strike) {
        // A part derived earlier stays em-derived even when it is not requested again.
        boolean u = underline || underlineFromEm, s = strike || strikeFromEm;
        // Thickness is em/16 with a floor of 1, e.g. em 12 gives 1 and em 32 gives 2. Underline
        // top is em/12 and strike top is -em/3, so em 24 gives 2 and -8. The underline start
        // offset is never derived.
        float thickness = Math.max(1f, em / 16f);
        return new TextDecoration(u ? em / 12f : underlineTop, u ? thickness : underlineThickness, underlineStartOffset, s ? -em / 3f : strikeTop, s ? thickness : strikeThickness, u, s);
    }
    /** 只重新计算此前已由 em 推导的几何。 */
    public TextDecoration resolveEm(float em) { return fromEm(em, false, false); }
    @Override public boolean equals(Object o) { if (!(o instanceof TextDecoration)) return false; TextDecoration d = (TextDecoration) o; return underlineTop == d.underlineTop && underlineThickness == d.underlineThickness && underlineStartOffset == d.underlineStartOffset && strikeTop == d.strikeTop && strikeThickness == d.strikeThickness && underlineFromEm == d.underlineFromEm && strikeFromEm == d.strikeFromEm; }
    @Override public int hashCode() { return Objects.hash(underlineTop, underlineThickness, underlineStartOffset, strikeTop, strikeThickness, underlineFromEm, strikeFromEm); }
}
