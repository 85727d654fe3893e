/*
 * Holds the float size of one placeholder, rejecting a negative offset, non-finite or negative
 * metrics, and a baseline greater than the height.
 */
package club.jalsavex.uilib.ui.scene.text;

/** Measured width and baseline contribution of one U+FFFC placeholder. */
public final class InlineBox { public final int offset; public final float width, height, baseline;
    public InlineBox(int offset, float width, float height, float baseline) {
        if (offset < 0 || !Float.isFinite(width) || !Float.isFinite(height) || !Float.isFinite(baseline)
                || width < 0 || height < 0 || baseline < 0 || baseline > height)
            throw new IllegalArgumentException("无效行内对象度量"); this.offset = offset;
        this.width = width; this.height = height; this.baseline = baseline; } }
