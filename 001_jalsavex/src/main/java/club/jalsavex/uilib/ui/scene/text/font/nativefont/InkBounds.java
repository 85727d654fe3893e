/*
 * Value holding a glyph's ink box. UNKNOWN has known false and four zero edges, and it is what
 * FontFace defaults return when no bounds exist.
 */
package club.jalsavex.uilib.ui.scene.text.font.nativefont;

/** 可能含亚像素精度的字形墨迹包围盒。 */
public final class InkBounds {
    public static final InkBounds UNKNOWN = new InkBounds(false, 0, 0, 0, 0);

    public final boolean known;
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;

    public InkBounds(boolean known, float left, float top, float right, float bottom) {
        this.known = known;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
