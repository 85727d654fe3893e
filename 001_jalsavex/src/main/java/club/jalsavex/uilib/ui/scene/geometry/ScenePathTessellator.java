/*
 * Fills flattened contours with triangles by cutting the plane into horizontal bands. Every
 * non-horizontal edge is collected with a ±1 direction, including the edge from each contour's
 * last point back to its first, open or closed. The y of every edge endpoint and of every interior
 * crossing between two edges becomes a scan level, so no edges cross inside a band. In each band
 * the active edges are sorted by x at the band's middle and summed left to right. Each span the
 * fill rule treats as inside becomes a trapezoid split into two triangles.
 */
package club.jalsavex.uilib.ui.scene.geometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * 按填充规则扫描填充路径轮廓。
 */
final class ScenePathTessellator {

    private static final class Edge {
        final double ax;
        final double ay;
        final double bx;
        final double by;
        /**
         * +1 for edges running toward larger y and −1 otherwise; horizontal edges are never
         * constructed, so by and ay always differ.
         */
        final int winding;

        Edge(double ax, double ay, double bx, double by) {
            this.ax = ax;
            this.ay = ay;
            this.bx = bx;
            this.by = by;
            winding = by > ay ? 1 : -1;
        }

        double x(double y) { return ax + (y - ay) * (bx - ax) / (by - ay); }
    }

    static SceneMesh fill(List<ScenePath.Contour> contours, ScenePath.FillRule rule) {
        List<Edge> edges = new ArrayList<>();
        TreeSet<Double> levels = new TreeSet<>();
        for (ScenePath.Contour contour : contours) {
            for (int i = 0; i < contour.size(); i++) {
                int next = (i + 1) % contour.size();
                double ax = contour.x(i);
                double ay = contour.y(i);
                double bx = contour.x(next);
                double by = contour.y(next);
                if (ay == by) continue;
                edges.add(new Edge(ax, ay, bx, by));
                // 把 -0.0 归一为 0.0，避免同一高度出现两次。
                levels.add(ay == 0 ? 0.0 : ay);
                levels.add(by == 0 ? 0.0 : by);
            }
        }

        // 交点也必须成为扫描高度，否则条带边界会跨越几何交叉并产生重叠三角形。
        for (int i = 0; i < edges.size(); i++) {
            for (int j = i + 1; j < edges.size(); j++) {
                Edge a = edges.get(i);
                Edge b = edges.get(j);
                double rx = a.bx - a.ax;
                double ry = a.by - a.ay;
                double sx = b.bx - b.ax;
                double sy = b.by - b.ay;
                double denominator = SceneMesh.cross(rx, ry, sx, sy);
                if (denominator == 0) continue;
                double offsetX = b.ax - a.ax;
                double offsetY = b.ay - a.ay;
                double t = SceneMesh.cross(offsetX, offsetY, sx, sy) / denominator;
                double u = SceneMesh.cross(offsetX, offsetY, rx, ry) / denominator;
                if (t > 0 && t < 1 && u > 0 && u < 1)
                    levels.add(a.ay + t * ry);
            }
        }

        Triangles triangles = new Triangles();
        Double low = null;
        for (Double item : levels) {
            double high = item;
            if (low == null) { low = high; continue; }
            // Testing at the band's middle keeps edges that only touch low or high out of the
            // active set.
            double middle = low + (high - low) * 0.5;
            List<Edge> active = new ArrayList<>();
            for (Edge edge : edges) {
                if (middle > Math.min(edge.ay, edge.by) && middle < Math.max(edge.ay, edge.by))
                    active.add(edge);
            }
            active.sort(Comparator.comparingDouble(edge -> edge.x(middle)));
            int winding = 0;
            Edge start = null;
            for (Edge edge : active) {
                // With even-odd, nested squares give winding 1 (inside) and then 2 (outside),
                // leaving a hole; with non-zero, two squares drawn in the same direction keep 2 as
                // inside.
                boolean before = inside(winding, rule);
                winding += edge.winding;
                boolean after = inside(winding, rule);
                if (!before && after) start = edge;
                if (before && !after && start != null) {
                    // 边端点已置于上下扫描线上，四个角不会越过交点梯形边界。
                    double bottomLeft = start.x(low);
                    double bottomRight = edge.x(low);
                    double topRight = edge.x(high);
                    double topLeft = start.x(high);
                    triangles.add(bottomLeft, low, bottomRight, low, topRight, high);
                    triangles.add(bottomLeft, low, topRight, high, topLeft, high);
                }
            }
            low = high;
        }
        return triangles.mesh();
    }

    private static boolean inside(int winding, ScenePath.FillRule rule) {
        return rule == ScenePath.FillRule.NON_ZERO ? winding != 0 : (winding & 1) != 0;
    }

    static final class Triangles {
        /**
         * Six doubles per triangle; the initial capacity holds 8 triangles and doubles when full.
         */
        double[] values = new double[48];
        int count;

        void add(double ax, double ay, double bx, double by, double cx, double cy) {
            // Drops zero-area triangles, such as the one left when two edges meet at a point on a
            // level and the trapezoid shrinks to a triangle.
            if (SceneMesh.cross(bx - ax, by - ay, cx - ax, cy - ay) == 0) return;
            if (count + 6 > values.length)
                values = java.util.Arrays.copyOf(values, values.length * 2);
            values[count++] = ax;
            values[count++] = ay;
            values[count++] = bx;
            values[count++] = by;
            values[count++] = cx;
            values[count++] = cy;
        }

        SceneMesh mesh() {
            return count == 0 ? SceneMesh.EMPTY : new SceneMesh(java.util.Arrays.copyOf(values, count));
        }
    }
}
