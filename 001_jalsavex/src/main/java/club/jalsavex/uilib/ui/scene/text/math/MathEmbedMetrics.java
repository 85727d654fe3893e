/*
 * Holds an embedded object's size in ems. valid() accepts only finite positive width and height
 * with a baseline from 0 up to the height, so (2, 1, 0.8) passes and (2, 1, 1.2) fails.
 */
package club.jalsavex.uilib.ui.scene.text.math;

/** Embedded-object geometry. Units are ems. */
public final class MathEmbedMetrics {
    public final float widthEm, heightEm, baselineEm;
    public MathEmbedMetrics(float widthEm, float heightEm, float baselineEm) { this.widthEm = widthEm; this.heightEm = heightEm; this.baselineEm = baselineEm; }
    boolean valid() { return Float.isFinite(widthEm) && widthEm > 0f && Float.isFinite(heightEm) && heightEm > 0f
            && Float.isFinite(baselineEm) && baselineEm >= 0f && baselineEm <= heightEm; }
}
