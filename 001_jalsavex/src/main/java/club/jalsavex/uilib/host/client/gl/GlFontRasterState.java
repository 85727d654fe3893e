/*
 * Reads blend, front and back stencil, color mask, depth range, culling and polygon offset state
 * into a RasterState snapshot. Each bit constant names one group of fields written by exactly one
 * GL call in apply. That lets changes diff two snapshots into a mask and apply rewrite just those
 * groups. applyNonBlend does the same for every group except the four blend groups, leaving
 * blending untouched.
 */
package club.jalsavex.uilib.host.client.gl;

import club.jalsavex.uilib.host.client.font.context.FontRenderContext;

import java.util.Arrays;

/**
 * 字体绘制所涉及光栅状态的捕获、比较与恢复。
 *
 * <p>{@link #changes} 返回两个快照间不同的状态位，{@link #apply} 只写入掩码中标记的状态；
 * 掩码为 -1 时写入全部状态。</p>
 */
final class GlFontRasterState {
    /**
     * Bits 0 to 17, one per group; a group bundles the fields a single GL call sets together, e.g.
     * BLEND_FUNC covers all four blend factors because glBlendFuncSeparate takes them at once.
     */
    private static final int BLEND = 1, BLEND_FUNC = 2, BLEND_EQUATION = 4, BLEND_COLOR = 8;
    private static final int STENCIL = 16, FRONT_FUNC = 32, FRONT_MASK = 64, FRONT_OP = 128;
    private static final int BACK_FUNC = 256, BACK_MASK = 512, BACK_OP = 1 << 10;
    private static final int COLOR_MASK = 1 << 11, DEPTH_RANGE = 1 << 12;
    private static final int CULL = 1 << 13, CULL_FACE = 1 << 14, FRONT_FACE = 1 << 15;
    private static final int POLYGON_FILL = 1 << 16, POLYGON_OFFSET = 1 << 17;

    private GlFontRasterState() {
    }

    static FontRenderContext.RasterState capture(GlApi gl) {
        float[] color = new float[4];
        float[] range = new float[2];
        gl.glGetFloatv(32773, color);
        gl.glGetFloatv(2928, range);
        boolean[] mask = new boolean[4];
        for (int i = 0; i < 4; i++) mask[i] = false;
        int[] maskInts = new int[4];
        // The color mask is fetched as four ints and turned into booleans, where any nonzero
        // component means writes are on.
        gl.glGetIntegerv(3107, maskInts);
        for (int i = 0; i < 4; i++) mask[i] = maskInts[i] != 0;
        return new FontRenderContext.RasterState(
                gl.glIsEnabled(3042),
                gl.glGetInteger(32969), gl.glGetInteger(32968),
                gl.glGetInteger(32971), gl.glGetInteger(32970),
                gl.glGetInteger(32777), gl.glGetInteger(34877),
                color, gl.glIsEnabled(2960), stencil(gl, false), stencil(gl, true),
                mask, range, gl.glIsEnabled(2884), gl.glGetInteger(2885),
                gl.glGetInteger(2886), gl.glIsEnabled(32823),
                gl.glGetFloat(32824), gl.glGetFloat(10752));
    }

    /**
     * Reads the seven per-face stencil values; back selects the back-face query names instead of
     * the front ones.
     */
    private static FontRenderContext.StencilFace stencil(GlApi gl, boolean back) {
        return new FontRenderContext.StencilFace(
                gl.glGetInteger(back ? 34816 : 2962),
                gl.glGetInteger(back ? 36003 : 2967),
                gl.glGetInteger(back ? 36004 : 2963),
                gl.glGetInteger(back ? 36005 : 2968),
                gl.glGetInteger(back ? 34817 : 2964),
                gl.glGetInteger(back ? 34818 : 2965),
                gl.glGetInteger(back ? 34819 : 2966));
    }

    /**
     * Symmetric in a and b, and returns 0 only when every compared field matches. Example:
     * snapshots that differ only in blendEnabled and cullFace give BLEND | CULL_FACE = 1 | 16384 =
     * 16385.
     */
    static int changes(FontRenderContext.RasterState a, FontRenderContext.RasterState b) {
        int mask = 0;
        if (a.blendEnabled != b.blendEnabled) {
            mask |= BLEND;
        }
        if (a.blendSrcRgb != b.blendSrcRgb || a.blendDstRgb != b.blendDstRgb
                || a.blendSrcAlpha != b.blendSrcAlpha || a.blendDstAlpha != b.blendDstAlpha) {
            mask |= BLEND_FUNC;
        }
        if (a.blendEquationRgb != b.blendEquationRgb || a.blendEquationAlpha != b.blendEquationAlpha) {
            mask |= BLEND_EQUATION;
        }
        // Arrays.equals compares floats the way Float.equals does, so NaN matches NaN while 0.0
        // and -0.0 count as different.
        if (!Arrays.equals(a.blendColor(), b.blendColor())) {
            mask |= BLEND_COLOR;
        }
        if (a.stencilEnabled != b.stencilEnabled) {
            mask |= STENCIL;
        }
        mask |= stencilChanges(a.frontStencil, b.frontStencil, FRONT_FUNC, FRONT_MASK, FRONT_OP);
        mask |= stencilChanges(a.backStencil, b.backStencil, BACK_FUNC, BACK_MASK, BACK_OP);
        if (!Arrays.equals(a.colorMask(), b.colorMask())) {
            mask |= COLOR_MASK;
        }
        if (!Arrays.equals(a.depthRange(), b.depthRange())) {
            mask |= DEPTH_RANGE;
        }
        if (a.cullEnabled != b.cullEnabled) {
            mask |= CULL;
        }
        if (a.cullFace != b.cullFace) {
            mask |= CULL_FACE;
        }
        if (a.frontFace != b.frontFace) {
            mask |= FRONT_FACE;
        }
        if (a.polygonOffsetFill != b.polygonOffsetFill) {
            mask |= POLYGON_FILL;
        }
        // Raw bits are compared, so 0.0 versus -0.0, or two NaNs with different bit patterns, set
        // POLYGON_OFFSET.
        if (Float.floatToRawIntBits(a.polygonOffsetFactor) != Float.floatToRawIntBits(b.polygonOffsetFactor)
                || Float.floatToRawIntBits(a.polygonOffsetUnits) != Float.floatToRawIntBits(b.polygonOffsetUnits)) {
            mask |= POLYGON_OFFSET;
        }
        return mask;
    }

    /**
     * The func, out and op bits are passed in so the same comparison fills either the FRONT_* or
     * the BACK_* bits.
     */
    private static int stencilChanges(FontRenderContext.StencilFace a, FontRenderContext.StencilFace b,
            int func, int out, int op) {
        int mask = 0;
        // Reference and value mask sit in the function group because glStencilFuncSeparate sets
        // all three together.
        if (a.function != b.function || a.reference != b.reference || a.valueMask != b.valueMask) {
            mask |= func;
        }
        if (a.writeMask != b.writeMask) {
            mask |= out;
        }
        if (a.fail != b.fail || a.depthFail != b.depthFail || a.depthPass != b.depthPass) {
            mask |= op;
        }
        return mask;
    }

    static void apply(GlApi gl, FontRenderContext.RasterState s) {
        // -1 has every bit set, so every group, including all blend state, is written.
        apply(gl, s, -1);
    }

    /**
     * Writes the four blend groups whose bits are set, then passes the same mask to applyNonBlend
     * for the remaining groups.
     */
    static void apply(GlApi gl, FontRenderContext.RasterState s, int changes) {
        if ((changes & BLEND) != 0) {
            enable(gl, 3042, s.blendEnabled);
        }
        if ((changes & BLEND_FUNC) != 0) {
            gl.glBlendFuncSeparate(s.blendSrcRgb, s.blendDstRgb, s.blendSrcAlpha, s.blendDstAlpha);
        }
        if ((changes & BLEND_EQUATION) != 0) {
            gl.glBlendEquationSeparate(s.blendEquationRgb, s.blendEquationAlpha);
        }
        if ((changes & BLEND_COLOR) != 0) {
            float[] c = s.blendColor();
            gl.glBlendColor(c[0], c[1], c[2], c[3]);
        }
        applyNonBlend(gl, s, changes);
    }

    static void applyNonBlend(GlApi gl, FontRenderContext.RasterState s) {
        // With -1 every non-blend group is written; blend state is never touched by this path.
        applyNonBlend(gl, s, -1);
    }

    private static void applyNonBlend(GlApi gl, FontRenderContext.RasterState s, int changes) {
        if ((changes & STENCIL) != 0) {
            enable(gl, 2960, s.stencilEnabled);
        }
        // Front and back faces use separate bits, so a change on one face rewrites only that
        // face's stencil state.
        stencil(gl, 1028, s.frontStencil, changes, FRONT_FUNC, FRONT_MASK, FRONT_OP);
        stencil(gl, 1029, s.backStencil, changes, BACK_FUNC, BACK_MASK, BACK_OP);
        if ((changes & COLOR_MASK) != 0) {
            boolean[] m = s.colorMask();
            gl.glColorMask(m[0], m[1], m[2], m[3]);
        }
        if ((changes & DEPTH_RANGE) != 0) {
            float[] r = s.depthRange();
            gl.glDepthRange(r[0], r[1]);
        }
        if ((changes & CULL) != 0) {
            enable(gl, 2884, s.cullEnabled);
        }
        if ((changes & CULL_FACE) != 0) {
            gl.glCullFace(s.cullFace);
        }
        if ((changes & FRONT_FACE) != 0) {
            gl.glFrontFace(s.frontFace);
        }
        if ((changes & POLYGON_FILL) != 0) {
            enable(gl, 32823, s.polygonOffsetFill);
        }
        if ((changes & POLYGON_OFFSET) != 0) {
            gl.glPolygonOffset(s.polygonOffsetFactor, s.polygonOffsetUnits);
        }
    }

    /**
     * Issues up to three separate stencil calls for one face, each gated by its own bit.
     */
    private static void stencil(GlApi gl, int face, FontRenderContext.StencilFace s, int changes,
            int func, int out, int op) {
        if ((changes & func) != 0) {
            gl.glStencilFuncSeparate(face, s.function, s.reference, s.valueMask);
        }
        if ((changes & out) != 0) {
            gl.glStencilMaskSeparate(face, s.writeMask);
        }
        if ((changes & op) != 0) {
            gl.glStencilOpSeparate(face, s.fail, s.depthFail, s.depthPass);
        }
    }

    private static void enable(GlApi gl, int capability, boolean enabled) {
        if (enabled) {
            gl.glEnable(capability);
        } else {
            gl.glDisable(capability);
        }
    }
}
