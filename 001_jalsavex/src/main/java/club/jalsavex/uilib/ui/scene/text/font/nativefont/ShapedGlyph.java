/*
 * Immutable record of one shaped glyph: its id, the text index it maps to, and its x and y
 * advances and offsets, all stored exactly as given without validation.
 */
package club.jalsavex.uilib.ui.scene.text.font.nativefont;

/** 整形后的字形位置；cluster 为对应的文本位置。 */
public final class ShapedGlyph {
    public final int glyphId;
    public final int cluster;
    public final float xAdvance;
    public final float yAdvance;
    public final float xOffset;
    public final float yOffset;

    public ShapedGlyph(int glyphId, int cluster, float xAdvance, float yAdvance,
                       float xOffset, float yOffset) {
        this.glyphId = glyphId;
        this.cluster = cluster;
        this.xAdvance = xAdvance;
        this.yAdvance = yAdvance;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }
}
