/*
 * Makes the GL state match one font command's recorded context, and hands the caller's state back
 * when the command ends. The constructor snapshots the entry state and refuses a context recorded
 * for another GL context. Callers then run apply() or applyIris(), and close() restores the
 * snapshot. When the context carries raster state, apply() switches to differential mode: close()
 * then rewrites only what apply() changed. Otherwise close() rewrites every saved item
 * unconditionally.
 */
package club.jalsavex.uilib.host.client.gl;

import club.jalsavex.uilib.host.client.font.context.FontRenderContext;

import java.util.Arrays;

/// 单字体命令的世界状态事务；close()还原进入时的GL状态。
final class GlFontWorldState implements AutoCloseable {
    private final GlApi gl;
    /// 必须属于当前GL context。
    final FontRenderContext context;
    /// 进入时捕获的光栅状态。
    final FontRenderContext.RasterState entryRaster;
    /**
     * Texture unit active on entry. Both restore paths reselect it last, so the caller sees its
     * own active unit afterwards.
     */
    final int unit;
    final boolean depth;
    final boolean scissor;
    /**
     * Scissor rectangle captured on entry as x, y, width, height. close() never writes it back; it
     * stays readable in the package, along with depth and scissor.
     */
    final int[] box = new int[4];
    private final int fbo;
    private final int depthFunction;
    private final boolean depthWrite;
    private final int[] viewport = new int[4];
    private final int[] targetViewport;
    private final int lightmapTexture;
    private final int sampler;
    private final boolean samplers;
    /**
     * Difference between the entry and target raster states, from GlFontRasterState.changes. The
     * same value is passed on apply and on restore, so exactly the same subset is written and then
     * undone.
     */
    private int rasterChanges;
    private boolean differential;

    GlFontWorldState(GlApi gl, FontRenderContext context) {
        this.gl = gl;
        this.entryRaster = GlFontRasterState.capture(gl);
        fbo = gl.glGetInteger(GlDraw.FRAMEBUFFER_BINDING);
        depthFunction = gl.glGetInteger(GlDraw.DEPTH_FUNC);
        unit = gl.glGetInteger(GlDraw.ACTIVE_TEXTURE);
        depthWrite = gl.glGetBoolean(GlDraw.DEPTH_WRITEMASK);
        depth = gl.glIsEnabled(GlDraw.DEPTH_TEST);
        scissor = gl.glIsEnabled(GlDraw.SCISSOR_TEST);
        gl.glGetIntegerv(GlDraw.SCISSOR_BOX, box);
        samplers = gl.capabilities().samplerObjects;
        // This check runs after the state queries, so at this point only reads have reached GL and
        // nothing has been modified.
        if (context.contextIdentity != gl.capabilities().contextIdentity) {
            throw new IllegalStateException("字体context身份失配，禁止跨context回放");
        }
        this.context = context;
        targetViewport = context.projection.viewport();
        gl.glGetIntegerv(GlDraw.VIEWPORT, viewport);
        // The texture and sampler binding queries report the active unit, so unit 1 is selected
        // briefly. The finally block puts the caller's unit back even if a query throws.
        try {
            if (unit != GlDraw.TEXTURE1) {
                gl.glActiveTexture(GlDraw.TEXTURE1);
            }
            lightmapTexture = gl.glGetInteger(GlDraw.TEXTURE_BINDING_2D);
            // Without sampler-object support this is 0, and no path ever binds a sampler.
            sampler = samplers ? gl.glGetInteger(GlDraw.SAMPLER_BINDING) : 0;
        } finally {
            if (unit != GlDraw.TEXTURE1) {
                gl.glActiveTexture(unit);
            }
        }
    }

    /**
     * Writes non-blend raster state, viewport, depth and scissor straight from the context. It
     * binds no framebuffer or lightmap and leaves differential false, so close() uses the full
     * restore path.
     */
    void applyIris() {
        if (context.rasterState != null) {
            GlFontRasterState.applyNonBlend(gl, context.rasterState);
        }
        gl.glViewport(targetViewport[0], targetViewport[1],
            targetViewport[2], targetViewport[3]);
        gl.glDepthFunc(context.depthFunction);
        gl.glDepthMask(context.depthWrite);
        if (context.depthTest) {
            gl.glEnable(GlDraw.DEPTH_TEST);
        } else {
            gl.glDisable(GlDraw.DEPTH_TEST);
        }
        int[] s = context.scissor();
        gl.glScissor(s[0], s[1], s[2], s[3]);
        if (context.scissorEnabled) {
            gl.glEnable(GlDraw.SCISSOR_TEST);
        } else {
            gl.glDisable(GlDraw.SCISSOR_TEST);
        }
    }

    /// 应用字体上下文状态；有光栅状态时只改变与入口不同的部分。
    void apply() {
        if (context.rasterState != null) {
            rasterChanges = GlFontRasterState.changes(entryRaster, context.rasterState);
            differential = true;
            applyTyped(false);
            return;
        }
        gl.glBindFramebuffer(GlDraw.DRAW_FRAMEBUFFER, context.drawFramebuffer);
        gl.glViewport(targetViewport[0], targetViewport[1],
            targetViewport[2], targetViewport[3]);
        gl.glDepthFunc(context.depthFunction);
        gl.glDepthMask(context.depthWrite);
        // Binds the lightmap on unit 1 with sampler 0, so the texture's own filtering applies. It
        // leaves TEXTURE0 active, not the entry unit; close() reselects the entry unit.
        if (context.state.lightmapActive) {
            gl.glActiveTexture(GlDraw.TEXTURE1);
            gl.glBindTexture(GlDraw.TEXTURE_2D, context.state.lightmapTexture);
            if (samplers) {
                gl.glBindSampler(1, 0);
            }
            gl.glActiveTexture(GlDraw.TEXTURE0);
        }
    }

    boolean differential() {
        return differential;
    }

    /**
     * Each item is compared between the entry snapshot and the context, and is written only when
     * they differ; restore picks the entry value. For example, entry depth func LESS and context
     * LEQUAL: apply writes LEQUAL and close writes LESS. When both are equal, neither call touches
     * it.
     */
    private void applyTyped(boolean restore) {
        // Raster state is restored first here but applied last on the forward pass, so restore
        // mirrors the apply order.
        if (restore) {
            GlFontRasterState.apply(gl, entryRaster, rasterChanges);
        }
        if (fbo != context.drawFramebuffer) {
            gl.glBindFramebuffer(GlDraw.DRAW_FRAMEBUFFER,
                restore ? fbo : context.drawFramebuffer);
        }
        if (!Arrays.equals(viewport, targetViewport)) {
            int[] v = restore ? viewport : targetViewport;
            gl.glViewport(v[0], v[1], v[2], v[3]);
        }
        if (depthFunction != context.depthFunction) {
            gl.glDepthFunc(restore ? depthFunction : context.depthFunction);
        }
        if (depthWrite != context.depthWrite) {
            gl.glDepthMask(restore ? depthWrite : context.depthWrite);
        }
        if (!restore) {
            GlFontRasterState.apply(gl, context.rasterState, rasterChanges);
        }
        boolean textureChanged = context.state.lightmapActive
            && lightmapTexture != context.state.lightmapTexture;
        // The sampler is rebound only when one was bound on entry: with entry sampler 0 there is
        // nothing to clear and nothing to put back.
        boolean samplerChanged = context.state.lightmapActive && samplers && sampler != 0;
        if (textureChanged) {
            gl.glActiveTexture(GlDraw.TEXTURE1);
            gl.glBindTexture(GlDraw.TEXTURE_2D,
                restore ? lightmapTexture : context.state.lightmapTexture);
        }
        if (samplerChanged) {
            gl.glBindSampler(1, restore ? sampler : 0);
        }
        // On restore the entry unit is always reselected. On apply the unit is switched only after
        // the texture bind, which leaves TEXTURE0 active.
        if (textureChanged || restore) {
            gl.glActiveTexture(restore ? unit : GlDraw.TEXTURE0);
        }
    }

    @Override
    public void close() {
        if (differential) {
            applyTyped(true);
            return;
        }
        GlFontRasterState.apply(gl, entryRaster);
        gl.glBindFramebuffer(GlDraw.DRAW_FRAMEBUFFER, fbo);
        gl.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        gl.glDepthFunc(depthFunction);
        gl.glDepthMask(depthWrite);
        // The full path rebinds the entry lightmap and sampler on unit 1 whether or not apply
        // changed them, then returns to the entry unit.
        gl.glActiveTexture(GlDraw.TEXTURE1);
        gl.glBindTexture(GlDraw.TEXTURE_2D, lightmapTexture);
        if (samplers) {
            gl.glBindSampler(1, sampler);
        }
        gl.glActiveTexture(unit);
    }
}
