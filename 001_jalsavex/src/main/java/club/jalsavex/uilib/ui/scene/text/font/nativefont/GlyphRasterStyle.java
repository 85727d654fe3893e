/*
 * Immutable bold offset and italic shear for styled glyph rasters, with NORMAL as the no-op style.
 * envelope turns an ink box into a whole-pixel output box large enough for the sheared, emboldened
 * glyph, and GlyphBitmap.styled uses it to size its result.
 */
package club.jalsavex.uilib.ui.scene.text.font.nativefont;

/** 字形栅格化的不可变风格输入。 */
public final class GlyphRasterStyle {
    public static final GlyphRasterStyle NORMAL = new GlyphRasterStyle(0, 0);

    public final float boldOffset;
    public final float italicShear;

    public GlyphRasterStyle(float boldOffset, float italicShear) {
        // Bold must be finite and non-negative. Shear may be any finite value, including negative.
        if (!Float.isFinite(boldOffset) || boldOffset < 0 || !Float.isFinite(italicShear)) {
            throw new IllegalArgumentException("无效字形光栅样式");
        }
        // Maps -0.0 to 0.0, because floatToIntBits tells the two apart and equals or hashCode
        // would otherwise split identical styles.
        this.boldOffset = boldOffset == 0 ? 0 : boldOffset;
        this.italicShear = italicShear == 0 ? 0 : italicShear;
    }

    public boolean normal() { return boldOffset == 0 && italicShear == 0; }

    @Override public boolean equals(Object value) {
        if (!(value instanceof GlyphRasterStyle)) return false;
        GlyphRasterStyle style = (GlyphRasterStyle) value;
        return Float.floatToIntBits(boldOffset) == Float.floatToIntBits(style.boldOffset)
                && Float.floatToIntBits(italicShear) == Float.floatToIntBits(style.italicShear);
    }

    @Override public int hashCode() {
        return 31 * Float.floatToIntBits(boldOffset) + Float.floatToIntBits(italicShear);
    }

    @Override public String toString() { return "bold=" + boldOffset + ",shear=" + italicShear; }

    /**
     * 由 ink 包围盒派生的像素包围盒 {minX, minY, maxX, maxY}，
     * 含斜切与粗体余量。
     */
    public double[] envelope(double inkLeft, double inkTop, double inkRight,
                             double inkBottom, float pixelScale) {
        if (!Float.isFinite(pixelScale) || pixelScale <= 0) {
            throw new IllegalArgumentException("无效 pixelScale");
        }
        double px = inkLeft / pixelScale, py = inkTop / pixelScale;
        // Each corner's x is shifted by -shear * y, in pixel units.
        double xTop = px - italicShear * py, xBottom = inkLeft / pixelScale
                - italicShear * (inkBottom / pixelScale);
        double right = inkRight / pixelScale, bottom = inkBottom / pixelScale;
        double xRightTop = right - italicShear * py;
        double xRightBottom = right - italicShear * bottom;
        // For example, pixelScale 1, ink (0, -10, 5, 0) and shear 0.2 give corner x values 2, 0, 7
        // and 5. With margin 1.2 the box is {-2, -11, 9, 1}.
        double shear = 1 + Math.abs(italicShear);
        double minX = Math.floor(Math.min(Math.min(xTop, xBottom),
                Math.min(xRightTop, xRightBottom)) - shear);
        double minY = Math.floor(py - 1);
        double maxX = Math.ceil(Math.max(Math.max(xTop, xBottom),
                Math.max(xRightTop, xRightBottom)) + boldOffset / pixelScale + shear);
        double maxY = Math.ceil(bottom + 1);
        return new double[] {minX, minY, maxX, maxY};
    }
}
