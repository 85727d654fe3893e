/*
 * Holds validated copies of a projection matrix, a model-view matrix and a viewport, plus their
 * product mvp, for mapping local text coordinates to the screen. fillClip and clipAt send a local
 * point through mvp to clip space, and densityClip gives the most pixels one local unit can span
 * at a clip point. pixelsPerUnitAt and the sampling methods use the throwing form of that measure,
 * while package callers such as FontPlanSampling get NaN instead. Sampling plans multiply the
 * density by a logical em and let a RasterPolicy pick the raster em.
 */
package club.jalsavex.uilib.host.client.font.context;

import club.jalsavex.uilib.ui.scene.text.RasterSampling;

import java.util.Arrays;

public final class FontProjection {
    private final float[] projection, modelView, mvp;
    private final int[] viewport;

    /**
     * Rejects any non-finite entry, any matrix that is not 16 entries, and any viewport with
     * non-positive width or height.
     */
    public FontProjection(float[] projection, float[] modelView, int[] viewport) {
        this.projection = matrix(projection);
        this.modelView = matrix(modelView);
        if (viewport == null || viewport.length != 4 || viewport[2] <= 0 || viewport[3] <= 0)
            throw new IllegalArgumentException("无效viewport");
        // Copied, so later changes to the caller's array cannot alter this projection.
        this.viewport = viewport.clone();
        this.mvp = multiply(this.projection, this.modelView);
    }

    private static float[] matrix(float[] source) {
        if (source == null || source.length != 16) throw new IllegalArgumentException("矩阵必须16元素");
        float[] copy = source.clone();
        for (float value : copy) if (!Float.isFinite(value)) throw new IllegalArgumentException("非有限矩阵");
        return copy;
    }

    /** column-major；逐元素在double下累加，结果溢出float即拒绝。 */
    private static float[] multiply(float[] a, float[] b) {
        float[] r = new float[16];
        for (int c = 0; c < 4; c++) for (int row = 0; row < 4; row++) {
            double v = 0;
            // Column-major storage: a[k*4+row] walks row 'row' of a, and b[c*4+k] walks column c
            // of b.
            for (int k = 0; k < 4; k++) v += (double) a[k * 4 + row] * b[c * 4 + k];
            r[c * 4 + row] = (float) v;
            if (!Float.isFinite(r[c * 4 + row])) throw new IllegalArgumentException("MVP溢出");
        }
        return r;
    }

    /**
     * Compares the input matrices and viewport, not mvp.
     */
    boolean sameState(FontProjection other) {
        return this == other || other != null && FontRenderContext.sameFloats(projection, other.projection)
                && FontRenderContext.sameFloats(modelView, other.modelView)
                && Arrays.equals(viewport, other.viewport);
    }

    /**
     * Accessors return clones, so callers cannot change the stored state.
     */
    public float[] projection() { return projection.clone(); }
    public float[] modelView() { return modelView.clone(); }
    public float[] mvp() { return mvp.clone(); }
    public int[] viewport() { return viewport.clone(); }

    /** 返回local点的clip坐标(x, y, z, w)。 */
    public double[] clipAt(double x, double y, double z) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
            throw new IllegalArgumentException("非有限anchor");
        double[] q = new double[4]; fillClip(x, y, z, q); return q;
    }

    void fillClip(double x, double y, double z, double[] q) {
        // Fills q with clip x, y, z and w in that order; q needs at least 4 entries.
        for (int r = 0; r < 4; r++)
            q[r] = mvp[r] * x + mvp[4 + r] * y + mvp[8 + r] * z + mvp[12 + r];
    }

    /**
     * True when clip w does not depend on local x or y, as under an orthographic projection.
     */
    boolean parallelXY() { return mvp[3] == 0 && mvp[7] == 0; }

    /** local点处每单位对应的最大像素密度；无效时抛出。 */
    public double pixelsPerUnitAt(double xLocal, double yLocal, double zLocal) {
        if (!Double.isFinite(xLocal) || !Double.isFinite(yLocal) || !Double.isFinite(zLocal))
            throw new IllegalArgumentException("非有限anchor");
        // The z row is skipped because density needs only clip x, y and w.
        double x = mvp[0] * xLocal + mvp[4] * yLocal + mvp[8] * zLocal + mvp[12];
        double y = mvp[1] * xLocal + mvp[5] * yLocal + mvp[9] * zLocal + mvp[13];
        double w = mvp[3] * xLocal + mvp[7] * yLocal + mvp[11] * zLocal + mvp[15];
        return densityClip(x, y, w, true);
    }

    /** clip坐标处屏幕2x2雅可比的最大奇异值，归一后计算以防溢出；无效时返回NaN。 */
    double densityClip(double x, double y, double w) {
        return densityClip(x, y, w, false);
    }

    private double densityClip(double x, double y, double w, boolean strict) {
        if (!Double.isFinite(w) || w <= 1e-9)
            return invalidDensity(strict, "anchor不在可采样的正clip-w区域");
        // Each term is the derivative of screen x or y after the perspective divide with respect
        // to local x or y, scaled by half the viewport size to give pixels.
        double xNdcX = (mvp[0] - x / w * mvp[3]) / w * viewport[2] / 2.0;
        double yNdcX = (mvp[4] - x / w * mvp[7]) / w * viewport[2] / 2.0;
        double xNdcY = (mvp[1] - y / w * mvp[3]) / w * viewport[3] / 2.0;
        double yNdcY = (mvp[5] - y / w * mvp[7]) / w * viewport[3] / 2.0;
        double scale = Math.max(Math.max(Math.abs(xNdcX), Math.abs(yNdcX)),
                Math.max(Math.abs(xNdcY), Math.abs(yNdcY)));
        if (!Double.isFinite(scale) || scale == 0)
            return invalidDensity(strict, "投影平面退化");
        // Dividing by the largest entry keeps the squares below from overflowing; scale is
        // multiplied back afterwards.
        xNdcX /= scale; yNdcX /= scale; xNdcY /= scale; yNdcY /= scale;
        double xx = xNdcX * xNdcX + xNdcY * xNdcY;
        double xy = xNdcX * yNdcX + xNdcY * yNdcY;
        double yy = yNdcX * yNdcX + yNdcY * yNdcY;
        // The largest singular value, from the larger eigenvalue of J^T J; identity matrices, an
        // 800x600 viewport and w=1 give entries 400, 0, 0, 300, scale 400, xx 1, yy 0.5625, major
        // 1 and density 400.
        double major = Math.sqrt((xx + yy + Math.hypot(xx - yy, 2 * xy)) / 2);
        double density = scale * major;
        if (!Double.isFinite(density) || density <= 0)
            return invalidDensity(strict, "投影采样溢出");
        return density;
    }

    private static double invalidDensity(boolean strict, String message) {
        if (strict) throw new IllegalArgumentException(message);
        return Double.NaN;
    }

    public static final class SamplingPlan {
        public final RasterSampling sampling;
        public final double requestedRasterEm;
        public final int actualRasterEm;
        public final boolean capped;
        private SamplingPlan(double requestedRasterEm, int actualRasterEm,
                             double logicalEm, long revision) {
            this.requestedRasterEm = requestedRasterEm;
            this.actualRasterEm = actualRasterEm;
            // True only when the policy returned less than requested, for example 32 for 40.5.
            this.capped = actualRasterEm < requestedRasterEm;
            this.sampling = new RasterSampling((float) (actualRasterEm / logicalEm), revision);
        }
    }

    public SamplingPlan samplingPlanAt(double xLocal, double yLocal, double zLocal,
                                       double logicalEm, RasterPolicy policy, long revision) {
        if (!Double.isFinite(logicalEm) || logicalEm <= 0 || policy == null)
            throw new IllegalArgumentException("无效逻辑em或policy");
        // Throws through pixelsPerUnitAt when the anchor's clip w is not above a tiny positive
        // threshold or the projection is degenerate there.
        double requested = pixelsPerUnitAt(xLocal, yLocal, zLocal) * logicalEm;
        return new SamplingPlan(requested, policy.rasterEm(requested), logicalEm, revision);
    }

    /** z=0平面上的采样。 */
    public RasterSampling samplingAt(double xLocal, double yLocal, double logicalEm,
                                     RasterPolicy policy, long revision) {
        return samplingAt(xLocal, yLocal, 0, logicalEm, policy, revision);
    }

    public RasterSampling samplingAt(double xLocal, double yLocal, double zLocal,
            double logicalEm, RasterPolicy policy, long revision) {
        if (!Double.isFinite(logicalEm) || logicalEm <= 0 || policy == null)
            throw new IllegalArgumentException("无效逻辑em或policy");
        return samplingPlanAt(xLocal, yLocal, zLocal, logicalEm, policy, revision).sampling;
    }
}
