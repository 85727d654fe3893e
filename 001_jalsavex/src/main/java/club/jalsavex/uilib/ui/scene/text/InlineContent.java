/*
 * Describes one inline object, a formula or an image, tied to a placeholder offset and a source
 * range. Static factories choose the kind, and each constructor path sets the other kind's fields
 * to fixed values: math and mathStyle are null for images, while formulas get empty alt and title,
 * null sizes and CONTAIN. Only the range is validated here; ParagraphContent later checks that the
 * offset sits on a U+FFFC whose source range matches.
 */
package club.jalsavex.uilib.ui.scene.text;

import club.jalsavex.uilib.ui.scene.image.ImageOptions;
import club.jalsavex.uilib.ui.scene.text.math.MathContent;
import club.jalsavex.uilib.ui.scene.text.math.MathStyle;

import java.util.Objects;

/** An inline object (formula or image) mounted at one U+FFFC placeholder. */
public final class InlineContent {
    public enum Kind { MATH, IMAGE }
    public final Kind kind; public final int offset, sourceStart, sourceEnd;
    public final MathContent math; public final MathStyle mathStyle;
    public final String source, alt, title; public final Integer width, height; public final ImageOptions.Fit fit;
    public static InlineContent formula(int offset, int start, int end, MathContent math, MathStyle style) {
        return new InlineContent(offset, start, end, math, style); }
    public static InlineContent image(int offset, int start, int end, String source, String alt,
                                      Integer width, Integer height, ImageOptions.Fit fit) {
        return new InlineContent(offset, start, end, source, alt, width, height, fit); }
    public static InlineContent image(int offset, int start, int end, String source, String alt,
                                      Integer width, Integer height, ImageOptions.Fit fit,
                                      String title) {
        return new InlineContent(offset, start, end, source, alt, width, height, fit, title); }
    private static void validateRange(int offset, int start, int end) {
        // Source range must be non-empty; the offset is only checked for sign here.
        if (offset < 0 || start < 0 || end <= start)
            throw new IllegalArgumentException("无效行内声明范围"); }
    InlineContent(int offset, int start, int end, MathContent math, MathStyle style) {
        validateRange(offset, start, end);
        this.offset = offset; sourceStart = start; sourceEnd = end; kind = Kind.MATH;
        this.math = Objects.requireNonNull(math, "math");
        this.mathStyle = Objects.requireNonNull(style, "style");
        // Formula source text comes from the math content itself.
        this.source = math.source; this.alt = ""; this.title = ""; this.height = null;
        this.width = null; this.fit = ImageOptions.Fit.CONTAIN; }
    InlineContent(int offset, int start, int end, String source, String alt, Integer width,
                  Integer height, ImageOptions.Fit fit) {
        // Images created without a title get an empty one.
        this(offset, start, end, source, alt, width, height, fit, "");
    }
    private InlineContent(int offset, int start, int end, String source, String alt, Integer width,
                          Integer height, ImageOptions.Fit fit, String title) {
        validateRange(offset, start, end);
        // && binds tighter than ||, so each size is tested only when present; null sizes pass.
        if (width != null && width < 0 || height != null && height < 0)
            throw new IllegalArgumentException("图像尺寸不能为负数");
        this.offset = offset; sourceStart = start; sourceEnd = end; kind = Kind.IMAGE;
        this.source = Objects.requireNonNull(source, "source"); this.alt = Objects.requireNonNull(alt, "alt");
        this.title = Objects.requireNonNull(title, "title");
        this.width = width; this.height = height; this.fit = Objects.requireNonNull(fit, "fit");
        this.math = null; this.mathStyle = null; }
}
