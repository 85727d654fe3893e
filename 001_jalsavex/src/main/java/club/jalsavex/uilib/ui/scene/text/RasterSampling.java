/*
 * Immutable value of a finite, positive pixel density per layout unit with a revision number;
 * LOGICAL is density one at revision zero.
 */
package club.jalsavex.uilib.ui.scene.text;

/** Physical-pixel sampling density per layout unit. */
public final class RasterSampling {
    public static final RasterSampling LOGICAL = new RasterSampling(1f, 0L);
    public final float pixelsPerLayoutUnit;
    public final long revision;
    public RasterSampling(float pixelsPerLayoutUnit, long revision) {
        if (!Float.isFinite(pixelsPerLayoutUnit) || pixelsPerLayoutUnit <= 0f) throw new IllegalArgumentException("无效采样密度");
        this.pixelsPerLayoutUnit = pixelsPerLayoutUnit;
        this.revision = revision;
    }
}
