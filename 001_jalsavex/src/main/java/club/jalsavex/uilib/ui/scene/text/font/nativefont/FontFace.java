/*
 * Defines one font face at a fixed size: metrics, glyph lookup, shaping, rasterizing, ink bounds
 * and OpenType MATH queries. The convenience overloads all funnel into the abstract methods. The
 * context variant of shape passes the context's text, the short form of shape shapes the whole
 * string, and the no-style rasterize and glyphInkBounds use GlyphRasterStyle.NORMAL. Optional
 * capabilities have defaults that return false, NaN, null or InkBounds.UNKNOWN, or throw
 * UnsupportedOperationException, so a backend overrides only what it supports.
 */
package club.jalsavex.uilib.ui.scene.text.font.nativefont;

import club.jalsavex.uilib.ui.scene.text.math.MathAxis;

import java.util.List;
import java.util.Objects;

/** 具体字体与大小下的测量与整形服务。 */
public interface FontFace extends AutoCloseable {
    FontMetrics metrics();

    int glyphIndex(int codepoint);

    /**
     * Defaults to false, so a backend that does not override it reports no script as supported.
     */
    default boolean supportsScript(String opentypeTag) { return false; }

    default boolean hasColorGlyph(int glyphIndex) { return false; }

    /** 整形并返回不可变结果。 */
    ShapeRun shape(String text, int start, int end, ShapeDirection direction,
                   String language, String openTypeScript,
                   boolean paragraphStart, boolean paragraphEnd);

    /** 使用上下文中的整段文本整形；边界通知同上。 */
    default ShapeRun shape(ShapeContext context, int start, int end,
                           ShapeDirection direction, String language,
                           String openTypeScript,
                           boolean paragraphStart, boolean paragraphEnd) {
        // Reading context.text() throws IllegalStateException if the context is closed or is used
        // off its creating thread.
        return shape(context.text(), start, end, direction, language, openTypeScript,
                paragraphStart, paragraphEnd);
    }

    /** 便捷路径自行传递整段边界，适合单次整形调用。 */
    default ShapeRun shape(String text, ShapeDirection direction, String language) {
        // The range is 0 to text.length(), the script is null, and both paragraph flags are true.
        // A null text throws NullPointerException before the abstract shape runs.
        return shape(text, 0, text.length(), direction, language, null, true, true);
    }

    /** 返回按指定风格栅格化的自有位图。 */
    GlyphBitmap rasterize(int glyphIndex, GlyphRasterStyle style);

    /** 原始栅格路径；调用方必须通过 {@link GlyphBitmap} 的访问器查看像素。 */
    default GlyphBitmap rasterize(int glyphIndex) {
        return rasterize(glyphIndex, GlyphRasterStyle.NORMAL);
    }

    /** 返回风格字形的实际墨迹边界。 */
    InkBounds glyphInkBounds(int glyphIndex, GlyphRasterStyle style);

    /** 原始字形墨迹边界。 */
    default InkBounds glyphInkBounds(int glyphIndex) {
        return glyphInkBounds(glyphIndex, GlyphRasterStyle.NORMAL);
    }

    /** 字形轮廓边界；默认未知。 */
    default InkBounds glyphOutlineBounds(int glyphIndex) { return InkBounds.UNKNOWN; }

    /** 根号竖线部分的字形包围盒；默认未知。 */
    default InkBounds glyphRadicalBarBounds(int glyphIndex) { return InkBounds.UNKNOWN; }

    /** 根号竖线的 x 采样位置；返回 NaN 表示后端没有可用轮廓路径。 */
    default float glyphRadicalBarSampleX(int glyphIndex) { return Float.NaN; }

    /** 字体是否带 OpenType MATH 数据。 */
    default boolean hasMathData() { return false; }

    /** 读取 OpenType MATH 常量。 */
    default float mathConstant(int constant) {
        throw new UnsupportedOperationException("字体后端不支持 OpenType MATH");
    }

    /** OpenType MathVariants 变体列表。 */
    default List<MathData.Variant> mathVariants(int glyphId) {
        throw new UnsupportedOperationException("字体后端不支持 OpenType MATH variants");
    }

    /** 读取指定轴向上的 OpenType MathVariants；VERTICAL 就是无轴向方法。 */
    default List<MathData.Variant> mathVariants(int glyphId, MathAxis axis) {
        Objects.requireNonNull(axis, "axis");
        // Only VERTICAL reaches the single-argument method; any other axis throws even if that
        // method is overridden.
        if (axis == MathAxis.VERTICAL) return mathVariants(glyphId);
        throw new UnsupportedOperationException("字体后端不支持横向 OpenType MATH variants");
    }

    default MathData.Assembly mathAssembly(int glyphId) { return null; }

    default MathData.Assembly mathAssembly(int glyphId, MathAxis axis) {
        Objects.requireNonNull(axis, "axis");
        // Non-vertical axes yield null rather than throwing, unlike mathVariants.
        return axis == MathAxis.VERTICAL ? mathAssembly(glyphId) : null;
    }

    /**
     * NaN signals that the glyph has no top accent attachment value from this backend.
     */
    default float mathTopAccentAttachment(int glyphId) { return Float.NaN; }

    default float mathItalicCorrection(int glyphId) {
        throw new UnsupportedOperationException("字体后端不支持 OpenType MATH");
    }

    /** 字形横向 advance。 */
    default float glyphHorizontalAdvance(int glyphIndex) {
        throw new UnsupportedOperationException("字体后端不支持 glyph advance 查询");
    }

    /**
     * Redeclared without a checked exception, so try-with-resources on a face needs no catch for
     * Exception.
     */
    @Override
    void close();
}
