/*
 * Overlays a given blend state on a RasterQueries source while a raster state is captured. capture
 * wraps the source and hands the wrapper to LwjglFontContextCapture.captureRaster. During that
 * capture the blend switch, the six blend factor and equation queries and the blend color read the
 * values given to capture, and every other query goes to the source.
 */
package club.jalsavex.uilib.host.client.font.context;

import club.jalsavex.uilib.host.client.gl.GlApi;

import java.util.Objects;

/** 字体raster捕获的host-local blend overlay；其余查询交给原queries。 */
public final class EffectiveBlendCapture implements LwjglFontContextCapture.RasterQueries {
    private static final int GL_BLEND = 3042;
    private static final int GL_BLEND_COLOR = 32773;
    private static final int GL_BLEND_EQUATION_RGB = 32777;
    private static final int GL_BLEND_DST_RGB = 32968;
    private static final int GL_BLEND_SRC_RGB = 32969;
    private static final int GL_BLEND_DST_ALPHA = 32970;
    private static final int GL_BLEND_SRC_ALPHA = 32971;
    private static final int GL_BLEND_EQUATION_ALPHA = 34877;

    /**
     * Answers GL access and every query name not overlaid below.
     */
    private final LwjglFontContextCapture.RasterQueries queries;
    private final boolean blendEnabled;
    private final int srcRgb;
    private final int dstRgb;
    private final int srcAlpha;
    private final int dstAlpha;
    private final int equationRgb;
    private final int equationAlpha;
    /**
     * Returned by floats as held, with no copy, whatever length is asked.
     */
    private final float[] color;

    private EffectiveBlendCapture(LwjglFontContextCapture.RasterQueries queries, boolean blendEnabled,
                                  int srcRgb, int dstRgb, int srcAlpha, int dstAlpha,
                                  int equationRgb, int equationAlpha, float[] color) {
        this.queries = Objects.requireNonNull(queries, "queries");
        this.blendEnabled = blendEnabled;
        this.srcRgb = srcRgb; this.dstRgb = dstRgb;
        this.srcAlpha = srcAlpha; this.dstAlpha = dstAlpha;
        this.equationRgb = equationRgb; this.equationAlpha = equationAlpha;
        this.color = color;
    }

    /** 以覆盖后的blend状态捕获raster状态。 */
    public static FontRenderContext.RasterState capture(LwjglFontContextCapture.RasterQueries queries,
            boolean blendEnabled, int srcRgb, int dstRgb, int srcAlpha, int dstAlpha,
            int equationRgb, int equationAlpha, float[] color) {
        return LwjglFontContextCapture.captureRaster(new EffectiveBlendCapture(queries, blendEnabled,
                srcRgb, dstRgb, srcAlpha, dstAlpha, equationRgb, equationAlpha, color));
    }

    @Override public GlApi gl() { return queries.gl(); }
    /**
     * Only the blend switch is overridden; every other capability is read from the source.
     */
    @Override public boolean enabled(int name) { return name == GL_BLEND ? blendEnabled : queries.enabled(name); }
    /**
     * Example: GL_BLEND_SRC_ALPHA returns the srcAlpha given to capture, while any name outside
     * the six cases goes to the source.
     */
    @Override public int integer(int name) {
        switch (name) {
            case GL_BLEND_SRC_RGB: return srcRgb;
            case GL_BLEND_DST_RGB: return dstRgb;
            case GL_BLEND_SRC_ALPHA: return srcAlpha;
            case GL_BLEND_DST_ALPHA: return dstAlpha;
            case GL_BLEND_EQUATION_RGB: return equationRgb;
            case GL_BLEND_EQUATION_ALPHA: return equationAlpha;
            default: return queries.integer(name);
        }
    }
    /**
     * Array queries are not overlaid, so a blend name asked for through integers or booleans reads
     * the source's value.
     */
    @Override public int[] integers(int name, int length) { return queries.integers(name, length); }
    @Override public boolean[] booleans(int name, int length) { return queries.booleans(name, length); }
    /**
     * Among float queries only the blend color is overlaid.
     */
    @Override public float[] floats(int name, int length) {
        return name == GL_BLEND_COLOR ? color : queries.floats(name, length);
    }
}
