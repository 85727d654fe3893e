/*
 * Chooses the raster sampling for one text paint command from how densely its local units land on
 * screen pixels. It requires a text command whose glyphs all share one finite positive logicalEm.
 * It then finds the largest pixel density over the text through FontProjection and lets the
 * RasterPolicy turn density times em into a raster em. The result is raster em over logical em,
 * tagged with the context revision; cases that cannot be measured use the last policy size as a
 * cap.
 */
package club.jalsavex.uilib.host.client.font.context;

import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.text.RasterSampling;
import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.InkBounds;

import java.util.Objects;

/** 按文本命令的投影密度选择字体raster采样。 */
public final class FontPlanSampling {
    private FontPlanSampling() {}

    public static RasterSampling sampling(PaintCommand command, FontRenderContext context,
                                          RasterPolicy policy) {
        Objects.requireNonNull(command, "command"); Objects.requireNonNull(context, "context");
        Objects.requireNonNull(policy, "policy");
        if (command.kind != PaintCommand.Kind.TEXT || command.text == null)
            throw new IllegalArgumentException("采样需要文本计划");
        double em = command.text.style.logicalEm;
        if (!Double.isFinite(em) || em <= 0) throw new IllegalArgumentException("无效统一logicalEm");
        boolean drawable = false;
        for (TextLayout.Line line : command.text.lines())
            for (TextLayout.Glyph g : line.glyphs()) {
                drawable = true;
                // Compared exactly, because one scale factor must fit every glyph.
                if (g.logicalEm != em) throw new IllegalArgumentException(
                        "FontPlanSampling不支持混logicalEm计划；须分为统一字号command");
            }
        // With no glyph to draw, a neutral scale of 1 is returned.
        if (!drawable) return new RasterSampling(1f, context.revision);
        int[] rasterSizes = policy.sizes();
        // The last entry of sizes() is the cap for every fallback.
        int cap = rasterSizes[rasterSizes.length - 1];
        FontProjection projection = context.projection;
        double[] q = new double[4];
        // With mvp[3] and mvp[7] zero, w does not vary with x or y, and the Jacobian in
        // densityClip depends only on w, so one sample at the box origin covers the whole command.
        if (projection.parallelXY()) {
            projection.fillClip(command.box.x, command.box.y, 0, q);
            return selected(policy, density(projection, q), em, cap, context.revision);
        }
        // 每glyph只看ink corner；ink未知、横跨clip w<=0或near平面时capped。
        double density = 0;
        for (TextLayout.Line line : command.text.lines())
            for (TextLayout.Glyph g : line.glyphs()) {
                InkBounds b = g.inkBounds;
                if (!b.known) return capped(cap, em, context.revision);
                double x0 = (double) command.box.x + g.x + b.left, x1 = (double) command.box.x + g.x + b.right;
                double y0 = (double) command.box.y + g.y + b.top, y1 = (double) command.box.y + g.y + b.bottom;
                if (!Double.isFinite(x0) || !Double.isFinite(x1)
                        || !Double.isFinite(y0) || !Double.isFinite(y1))
                    return capped(cap, em, context.revision);
                // Empty or inverted ink boxes cover nothing and add no density.
                if (x1 <= x0 || y1 <= y0) continue;
                double minW = Double.POSITIVE_INFINITY, maxW = Double.NEGATIVE_INFINITY,
                        minNear = Double.POSITIVE_INFINITY, maxNear = Double.NEGATIVE_INFINITY;
                for (int corner = 0; corner < 4; corner++) {
                    double x = (corner & 1) == 0 ? x0 : x1;
                    double y = (corner & 2) == 0 ? y0 : y1;
                    projection.fillClip(x, y, 0, q);
                    // z+w is the distance inside the near clip plane; it is negative when the
                    // corner lies beyond it.
                    double w = q[3], nearZ = q[2] + w;
                    if (!Double.isFinite(w) || !Double.isFinite(nearZ))
                        return capped(cap, em, context.revision);
                    minW = Math.min(minW, w); maxW = Math.max(maxW, w);
                    minNear = Math.min(minNear, nearZ); maxNear = Math.max(maxNear, nearZ);
                    if (w > 1e-9) {
                        double d = projection.densityClip(q[0], q[1], w);
                        if (!Double.isFinite(d)) return capped(cap, em, context.revision);
                        density = Math.max(density, d);
                        // 已达最大档位时提前返回，结果与继续计算相同。
                        if (density * em >= cap) return capped(cap, em, context.revision);
                    }
                }
                // Corners on both sides of w=0 or of the near plane leave the box unmeasurable
                // from its corners, so it is capped.
                if ((minW <= 1e-9 && maxW > 0) || (minNear <= 0 && maxNear > 0))
                    return capped(cap, em, context.revision);
            }
        return selected(policy, density, em, cap, context.revision);
    }

    private static double density(FontProjection p, double[] q) {
        double d = p.densityClip(q[0], q[1], q[3]);
        if (Double.isFinite(d)) return d;
        // 密度无效时：w非正按0处理，否则视为无穷大。
        double w = q[3];
        // A point behind the eye counts as density 0; anything else invalid counts as unbounded,
        // which selected turns into the cap.
        return Double.isFinite(w) && w <= 0 ? 0 : Double.POSITIVE_INFINITY;
    }

    private static RasterSampling selected(RasterPolicy policy, double density,
                                           double em, int cap, long revision) {
        // Zero density falls back to the logical em; density 2 at em 12 asks the policy for 24,
        // and the sampling is its answer divided by 12.
        double desired = density > 0 ? density * em : em;
        if (!Double.isFinite(desired)) return capped(cap, em, revision);
        return new RasterSampling((float) (policy.rasterEm(desired) / em), revision);
    }

    private static RasterSampling capped(int cap, double em, long revision) {
        return new RasterSampling((float) (cap / em), revision);
    }
}
