/*
 * Turns centerline contours into fillable stroke outlines. Each segment becomes a rectangle 2r
 * wide, each corner gets a round, mitered or beveled patch on the outer side of the turn, and open
 * ends get caps. The pieces are collected as separate contours, with polygons forced to positive
 * winding. One non-zero fill then merges them, so overlaps form a union instead of cancelling.
 */
package club.jalsavex.uilib.ui.scene.geometry;

import java.util.ArrayList;
import java.util.List;

/** 描边镶嵌器：按宽度生成线段矩形、转角与端点，再以非零规则合并填充。*/
final class SceneStrokeTessellator {
    /** 将中心线轮廓按样式转为面轮廓。*/
    static SceneMesh stroke(List<ScenePath.Contour> contours, SceneStroke style, double error) {
        if (style.width == 0) return SceneMesh.EMPTY;
        double r = style.width * 0.5;
        List<ScenePath.Contour> shapes = new ArrayList<>();
        for (ScenePath.Contour raw : contours) {
            int n = raw.size();
            if (n == 0 || !raw.drawn) continue;
            // A lone point has no direction, so only an open one with a round or square cap draws
            // anything: a circle of radius r, or an axis-aligned square of side 2r.
            if (n == 1) {
                if (!raw.closed && style.cap == SceneStroke.Cap.ROUND)
                    circle(shapes, raw.x(0), raw.y(0), r, error);
                else if (!raw.closed && style.cap == SceneStroke.Cap.SQUARE)
                    polygon(shapes, raw.x(0) - r, raw.y(0) - r, raw.x(0) + r, raw.y(0) - r,
                            raw.x(0) + r, raw.y(0) + r, raw.x(0) - r, raw.y(0) + r);
                continue;
            }
            int segments = raw.closed ? n : n - 1;
            double[] unitX = new double[segments], unitY = new double[segments];
            for (int i = 0; i < segments; i++) {
                int j = (i + 1) % n;
                double ax = raw.x(i), ay = raw.y(i), bx = raw.x(j), by = raw.y(j);
                double length = Math.hypot(bx - ax, by - ay);
                // A zero-length segment adds no rectangle. Its direction is taken from the
                // segment before it once all segments are measured.
                if (length == 0) continue;
                unitX[i] = (bx - ax) / length;
                unitY[i] = (by - ay) / length;
                // (px, py) is the unit direction turned a quarter and scaled to r. A segment
                // (0,0)-(4,0) with r = 1 gives the corners (0,1),(4,1),(4,-1),(0,-1).
                double px = -unitY[i] * r, py = unitX[i] * r;
                polygon(shapes, ax + px, ay + py, bx + px, by + py, bx - px, by - py, ax - px, ay - py);
            }
            // Two passes let a zero direction copy its predecessor across the wrap-around. For
            // closed [0, d1, 0], the first pass fills index 2 and the second fills index 0. Open
            // contours never wrap.
            for (int k = 0; k < 2 * segments; k++) {
                int i = k % segments, p = (i - 1 + segments) % segments;
                if (unitX[i] == 0 && unitY[i] == 0 && (raw.closed || i > 0)) { unitX[i] = unitX[p]; unitY[i] = unitY[p]; }
            }
            // Closed contours join at every vertex, including the first. Open ones join only at
            // interior vertices, since their ends get caps.
            int first = raw.closed ? 0 : 1, last = raw.closed ? n : n - 1;
            for (int i = first; i < last; i++)
                join(shapes, raw.x(i), raw.y(i), unitX[(i - 1 + segments) % segments], unitY[(i - 1 + segments) % segments],
                        unitX[i % segments], unitY[i % segments], style, r, error);
            if (!raw.closed) {
                cap(shapes, raw.x(0), raw.y(0), -unitX[0], -unitY[0], style.cap, r, error);
                cap(shapes, raw.x(n - 1), raw.y(n - 1), unitX[segments - 1], unitY[segments - 1], style.cap, r, error);
            }
        }
        return ScenePathTessellator.fill(shapes, ScenePath.FillRule.NON_ZERO);
    }

    private static void join(List<ScenePath.Contour> output, double x, double y, double prevX, double prevY,
                             double nextX, double nextY, SceneStroke style, double r, double error) {
        double cross = SceneMesh.cross(prevX, prevY, nextX, nextY), dot = prevX * nextX + prevY * nextY;
        // Directions that continue straight need no patch, and a full reversal is covered only by
        // a round join's circle.
        if (cross == 0) {
            if (dot < 0 && style.join == SceneStroke.Join.ROUND) circle(output, x, y, r, error);
            return;
        }
        // The sign picks the normal opposite the turn, so first and second are the outer corners
        // of the incoming and outgoing rectangles, where the gap between them opens.
        double sign = cross > 0 ? -1 : 1;
        double firstX = x - prevY * r * sign, firstY = y + prevX * r * sign;
        double secondX = x - nextY * r * sign, secondY = y + nextX * r * sign;
        // Sweeping by atan2(cross, dot), the signed turn angle, rotates the first corner onto the
        // second.
        if (style.join == SceneStroke.Join.ROUND) {
            sector(output, x, y, r, Math.atan2(firstY - y, firstX - x), Math.atan2(cross, dot), error); return;
        }
        if (style.join == SceneStroke.Join.MITER) {
            // Solves first + t*prev = second + s*next by crossing both sides with next, which
            // gives the tip where the two outer edges meet. At a right angle with r = 1, the tip
            // is √2 from the vertex, well inside a limit of 10.
            double scale = SceneMesh.cross(secondX - firstX, secondY - firstY, nextX, nextY) / cross;
            double miterX = firstX + prevX * scale, miterY = firstY + prevY * scale;
            if (Math.hypot(miterX - x, miterY - y) <= style.miterLimit * r) {
                polygon(output, x, y, firstX, firstY, miterX, miterY, secondX, secondY); return;
            }
        }
        polygon(output, x, y, firstX, firstY, secondX, secondY);
    }

    private static void cap(List<ScenePath.Contour> output, double x, double y, double directionX, double directionY,
                            SceneStroke.Cap style, double r, double error) {
        if (style == SceneStroke.Cap.ROUND) { circle(output, x, y, r, error); return; }
        if (style == SceneStroke.Cap.SQUARE) {
            // A square cap adds an r-long, 2r-wide block beyond the endpoint.
            double normalX = -directionY * r, normalY = directionX * r;
            polygon(output, x + normalX, y + normalY, x + normalX + directionX * r, y + normalY + directionY * r,
                    x - normalX + directionX * r, y - normalY + directionY * r, x - normalX, y - normalY);
        }
    }

    private static void circle(List<ScenePath.Contour> output, double x, double y, double radius, double error) {
        output.add(ScenePath.builder().arc(x, y, radius, 0, Math.PI * 2).close().build().contours(error).get(0));
    }

    private static void sector(List<ScenePath.Contour> output, double x, double y, double radius, double start,
                               double sweep, double error) {
        // Moving to the center before the arc makes the closed contour a pie slice. Passing it
        // through polygon normalizes its winding when the sweep is negative.
        ScenePath.Contour arc = ScenePath.builder().moveTo(x, y).arc(x, y, radius, start, sweep).close()
                .build().contours(error).get(0);
        double[] xy = new double[arc.size() * 2];
        for (int i = 0; i < arc.size(); i++) { xy[i * 2] = arc.x(i); xy[i * 2 + 1] = arc.y(i); }
        polygon(output, xy);
    }

    /** 丢弃零面积多边形，其余统一为正向绕序后加入输出。*/
    private static void polygon(List<ScenePath.Contour> output, double... xy) {
        // The shoelace sum gives twice the signed area: (0,0),(1,0),(1,1),(0,1) gives 2, and the
        // reverse order gives -2.
        double area = 0;
        for (int i = 0; i < xy.length; i += 2) {
            int next = (i + 2) % xy.length;
            area += xy[i] * xy[next + 1] - xy[next] * xy[i + 1];
        }
        if (area == 0) return;
        // Swapping vertex pairs in place flips the sign, so the non-zero fill never sees opposite
        // windings cancel. The passed array itself is modified.
        if (area < 0)
            for (int i = 0, j = xy.length - 2; i < j; i += 2, j -= 2) {
                double x = xy[i], y = xy[i + 1]; xy[i] = xy[j]; xy[i + 1] = xy[j + 1]; xy[j] = x; xy[j + 1] = y;
            }
        output.add(new ScenePath.Contour(xy, true, true));
    }
}
