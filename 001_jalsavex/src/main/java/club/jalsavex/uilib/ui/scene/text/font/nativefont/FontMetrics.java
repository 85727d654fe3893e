/*
 * Immutable font-wide ascent, descent, line height and em size, stored exactly as given with no
 * validation.
 */
package club.jalsavex.uilib.ui.scene.text.font.nativefont;

/** 字体级不可变度量。 */
public final class FontMetrics {
    public final float ascent;
    public final float descent;
    public final float lineHeight;
    public final float emSize;

    public FontMetrics(float ascent, float descent, float lineHeight, float emSize) {
        this.ascent = ascent;
        this.descent = descent;
        this.lineHeight = lineHeight;
        this.emSize = emSize;
    }
}
