/*
 * Tests whether a glyph's ink rectangle can reach any pixel. The plain path projects its four
 * corners through the context's mvp and sorts them with per-plane outcodes into rejected, inside
 * or needing clipping. When needed it clips the polygon one plane at a time, then checks the
 * projected window bounds. Commands with scene geometry, a transform or a shape clip become a
 * clipped triangle mesh instead, and any passing triangle makes the glyph visible. A Query caches
 * mvp, viewport and scissor limits and reuses its corner arrays across calls.
 */
package club.jalsavex.uilib.host.client.gl;

import club.jalsavex.uilib.host.client.font.context.FontRenderContext;
import club.jalsavex.uilib.ui.scene.geometry.SceneClipRegion;
import club.jalsavex.uilib.ui.scene.geometry.SceneMesh;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.text.TextLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 逐字形投影可见性判定。
 *
 * <p>在裁切空间 {@code -w≤x≤w,-w≤y≤w,-w≤z≤w} 上判定，启用 scissor 时另加四个屏幕平面。
 * 墨迹范围未知、或裁剪后仍有 {@code w≤0} 的顶点时保守地视为可见；非有限值交给裁剪处理。</p>
 */
final class GlFontVisibility {
    private static final int REJECTED = -1, INSIDE = 0, CLIP_REQUIRED = 1;

    private GlFontVisibility() {
    }

    /**
     * Flips the viewport's y origin: top = framebuffer height - y - height. Height 1080 with
     * viewport y 100 and height 500 gives top 480; toIntExact throws if the result leaves int
     * range.
     */
    static LayoutBox viewport(FontRenderContext context) {
        int[] v = context.projection.viewport();
        return new LayoutBox(v[0], Math.toIntExact(
                (long) context.sourceFramebufferHeight - v[1] - v[3]), v[2], v[3]);
    }

    static boolean visible(PaintCommand command, TextLayout.Glyph glyph, FontRenderContext context) {
        return visible(command, glyph, context, command.effectiveClip());
    }

    static boolean visible(PaintCommand command, TextLayout.Glyph glyph, FontRenderContext context,
            SceneClipRegion sceneClip) {
        return new Query(context).visible(command, glyph, sceneClip);
    }

    static final class Query {
        final FontRenderContext context;
        final int[] viewport;
        final int[] scissor;
        final double[] limits;
        private final float[] mvp;
        private final List<double[]> quad = new ArrayList<>(4);

        Query(FontRenderContext context) {
            this.context = context;
            mvp = context.projection.mvp();
            viewport = context.projection.viewport();
            scissor = context.scissorEnabled ? context.scissor() : null;
            limits = scissor == null ? null : screenLimits(viewport, scissor);
            for (int i = 0; i < 4; i++) {
                quad.add(new double[4]);
            }
        }

        /**
         * mvp is read column-major as M·(x, y, 0, 1), so the third column only ever multiplies
         * zero; non-finite anchors throw instead of reaching the clipper.
         */
        private void fill(double x, double y, double[] p) {
            if (!Double.isFinite(x) || !Double.isFinite(y)) {
                throw new IllegalArgumentException("非有限anchor");
            }
            for (int r = 0; r < 4; r++) {
                p[r] = mvp[r] * x + mvp[4 + r] * y + mvp[8 + r] * 0.0 + mvp[12 + r];
            }
        }

        boolean visible(PaintCommand command, TextLayout.Glyph glyph, SceneClipRegion sceneClip) {
            if (!glyph.inkBounds.known) {
                return true;
            }
            double x = (double) command.box.x + glyph.x;
            double y = (double) command.box.y + glyph.y;
            double l = x + glyph.inkBounds.left;
            double r = x + glyph.inkBounds.right;
            double t = y + glyph.inkBounds.top;
            double b = y + glyph.inkBounds.bottom;
            // A zero or inverted extent, e.g. left equal to right, has no area and is never
            // visible.
            if (r <= l || b <= t) {
                return false;
            }
            if (command.sceneGeometry
                    || !command.transform.identity()
                    || !command.shapeClip.unbounded()) {
                SceneMesh ink = sceneClip.clip(SceneMesh.rectangle(l, t, r - l, b - t)
                        .transformed(command.transform));
                // Vertices are taken three at a time as triangles; one visible triangle is enough,
                // and a mesh clipped to nothing returns false.
                for (int i = 0; i < ink.vertexCount(); i += 3) {
                    List<double[]> triangle = new ArrayList<>(3);
                    for (int j = 0; j < 3; j++) {
                        triangle.add(context.projection.clipAt(ink.x(i + j), ink.y(i + j), 0.0));
                    }
                    if (GlFontVisibility.visible(triangle, this)) {
                        return true;
                    }
                }
                return false;
            }
            fill(l, t, quad.get(0));
            fill(r, t, quad.get(1));
            fill(r, b, quad.get(2));
            fill(l, b, quad.get(3));
            return GlFontVisibility.visible(quad, this);
        }
    }

    private static boolean visible(List<double[]> quad, FontRenderContext context) {
        return visible(quad, new Query(context));
    }

    private static boolean visible(List<double[]> quad, Query query) {
        // Planes 0 to 5 bound x, y and z by ±w; planes 6 to 9 add the scissor bounds on x and y.
        int planes = query.scissor == null ? 6 : 10;
        int classification = classify(quad, planes, query.limits);
        if (classification == REJECTED) {
            return false;
        }
        // 部分越界、w 非正或含非有限值时，先按各平面裁剪再判断投影范围。
        if (classification == CLIP_REQUIRED) {
            quad = clipped(quad, planes, query.limits);
        }
        if (quad.isEmpty()) {
            return false;
        }
        return projectedBoundsVisible(quad, query.viewport, query.scissor);
    }

    /**
     * Maps scissor pixels to normalized device coordinates in the order x min, x max, y min, y
     * max, using long sums so the additions cannot overflow int. Example: viewport (0,0,800,600)
     * and scissor (200,150,400,300) give -0.5, 0.5, -0.5, 0.5.
     */
    private static double[] screenLimits(int[] viewport, int[] scissor) {
        return new double[]{
                2.0 * (scissor[0] - viewport[0]) / viewport[2] - 1.0,
                2.0 * ((long) scissor[0] + scissor[2] - viewport[0]) / viewport[2] - 1.0,
                2.0 * (scissor[1] - viewport[1]) / viewport[3] - 1.0,
                2.0 * ((long) scissor[1] + scissor[3] - viewport[1]) / viewport[3] - 1.0
        };
    }

    /**
     * Each corner gets one outcode bit per plane it lies outside. If all corners share a bit they
     * sit beyond the same plane and the quad is rejected, e.g. every corner with x > w sets bit 1.
     * Any set bit, a w at or below zero, or a non-finite value sends the quad to clipping.
     */
    private static int classify(List<double[]> quad, int planes, double[] limits) {
        int any = 0, common = (1 << planes) - 1;
        boolean positiveW = true;
        for (double[] point : quad) {
            for (double value : point) {
                if (!Double.isFinite(value)) {
                    return CLIP_REQUIRED;
                }
            }
            positiveW &= point[3] > 0.0;
            int code = 0;
            for (int plane = 0; plane < planes; plane++) {
                double distance = distance(point, plane, limits);
                if (!Double.isFinite(distance)) {
                    return CLIP_REQUIRED;
                }
                if (distance < 0.0) {
                    code |= 1 << plane;
                }
            }
            any |= code;
            common &= code;
        }
        if (common != 0) {
            return REJECTED;
        }
        return any == 0 && positiveW ? INSIDE : CLIP_REQUIRED;
    }

    /**
     * Clips the polygon against each plane in turn. For the edge previous→current, an intersection
     * is added where the distance sign flips, then current is kept if inside. Example: pd = 2 and
     * cd = -2 give f = 0.5, the midpoint.
     */
    private static List<double[]> clipped(List<double[]> quad, int planes, double[] limits) {
        for (int plane = 0; plane < planes && !quad.isEmpty(); plane++) {
            List<double[]> out = new ArrayList<>();
            double[] previous = quad.get(quad.size() - 1);
            double pd = distance(previous, plane, limits);
            for (double[] current : quad) {
                double cd = distance(current, plane, limits);
                if ((pd >= 0.0) != (cd >= 0.0)) {
                    double f = pd / (pd - cd);
                    double[] p = new double[4];
                    for (int i = 0; i < 4; i++) {
                        p[i] = previous[i] + f * (current[i] - previous[i]);
                    }
                    out.add(p);
                }
                if (cd >= 0.0) {
                    out.add(current);
                }
                previous = current;
                pd = cd;
            }
            quad = out;
        }
        return quad;
    }

    /**
     * Maps clip coordinates to window pixels through the viewport. A point with w at or below zero
     * makes the answer conservatively true, and a zero-width or zero-height bound gives false.
     */
    private static boolean projectedBoundsVisible(List<double[]> quad, int[] v, int[] scissor) {
        double minX = Double.POSITIVE_INFINITY, minY = minX, maxX = Double.NEGATIVE_INFINITY, maxY = maxX;
        for (double[] p : quad) {
            if (p[3] <= 0.0) {
                return true;
            }
            double sx = v[0] + (p[0] / p[3] + 1.0) * v[2] / 2.0;
            double sy = v[1] + (p[1] / p[3] + 1.0) * v[3] / 2.0;
            minX = Math.min(minX, sx);
            maxX = Math.max(maxX, sx);
            minY = Math.min(minY, sy);
            maxY = Math.max(maxY, sy);
        }
        if (maxX <= minX || maxY <= minY) {
            return false;
        }
        if (scissor != null) {
            // The comparisons are strict, so bounds that only touch a scissor edge do not count as
            // overlap.
            return minX < (long) scissor[0] + scissor[2] && maxX > scissor[0]
                    && minY < (long) scissor[1] + scissor[3] && maxY > scissor[1];
        }
        return true;
    }

    /**
     * A non-negative result means inside. For planes below 6, even planes give w + coordinate and
     * odd planes give w - coordinate, so plane 3 returns w - y; scissor planes compare the
     * coordinate with limit·w the same way.
     */
    private static double distance(double[] p, int plane, double[] limits) {
        if (plane < 6) {
            int axis = plane / 2;
            return p[3] + (plane % 2 == 0 ? p[axis] : -p[axis]);
        }
        int side = plane - 6, axis = side / 2;
        return side % 2 == 0 ? p[axis] - limits[side] * p[3] : limits[side] * p[3] - p[axis];
    }
}
