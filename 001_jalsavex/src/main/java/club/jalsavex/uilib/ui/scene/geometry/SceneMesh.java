/*
 * Holds an immutable triangle list as a flat array of x,y pairs, six values per triangle, with a
 * bounding box and a flag for meshes known to be one axis-aligned rectangle. Intersection clips
 * each triangle of this mesh against the other mesh through clipPolygon. clipPolygon runs one
 * Sutherland–Hodgman pass per edge, using clipAxis for rectangles and clipEdge otherwise, and each
 * convex piece is then fanned into triangles. Union instead passes all triangles, given the same
 * winding, to ScenePathTessellator under the non-zero rule. Bounding-box checks let intersection
 * and contains skip the per-triangle work.
 */
package club.jalsavex.uilib.ui.scene.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * 不可变三角形网格。
 */
public final class SceneMesh {
    public static final SceneMesh EMPTY = new SceneMesh(new double[0]);

    /**
     * Vertex k sits at indices 2k and 2k+1, and triangle t at 6t to 6t+5.
     */
    private final double[] positions;
    /**
     * True only for meshes built by rectangleBounds, or by transforms that keep that alignment,
     * and only when the box has positive width and height; it enables the fast paths in
     * intersection and clipPolygon.
     */
    private final boolean axisRectangle;
    public final double minX;
    public final double minY;
    public final double maxX;
    public final double maxY;

    SceneMesh(double[] positions) { this(positions, false); }

    private SceneMesh(double[] positions, boolean rectangle) {
        for (double value : positions) {
            if (!Double.isFinite(value)) throw new IllegalArgumentException("网格坐标必须有限");
        }
        // The array is copied after the finiteness check, so later writes to the caller's array
        // cannot alter this mesh.
        this.positions = positions.clone();
        double left = Double.POSITIVE_INFINITY;
        double top = left;
        double right = Double.NEGATIVE_INFINITY;
        double bottom = right;
        for (int i = 0; i < positions.length; i += 2) {
            left = Math.min(left, positions[i]);
            top = Math.min(top, positions[i + 1]);
            right = Math.max(right, positions[i]);
            bottom = Math.max(bottom, positions[i + 1]);
        }
        // An empty mesh reports a 0,0,0,0 box instead of the infinite starting values.
        minX = positions.length == 0 ? 0 : left;
        minY = positions.length == 0 ? 0 : top;
        maxX = positions.length == 0 ? 0 : right;
        maxY = positions.length == 0 ? 0 : bottom;
        axisRectangle = rectangle && minX < maxX && minY < maxY;
    }

    public static SceneMesh rectangle(double x, double y, double width, double height) {
        if (width <= 0 || height <= 0) return EMPTY;
        return rectangleBounds(x, y, x + width, y + height);
    }

    private static SceneMesh rectangleBounds(double left, double top, double right, double bottom) {
        if ((right - left) * (bottom - top) == 0) return EMPTY;
        // Two triangles share the left-top to right-bottom diagonal, and both have a positive
        // cross product, so they wind the same way.
        return new SceneMesh(new double[]{
                left, top, right, top, right, bottom,
                left, top, right, bottom, left, bottom}, true);
    }

    public SceneMesh union(SceneMesh other) {
        if (this == other || other.empty()) return this;
        if (empty()) return other;
        List<ScenePath.Contour> contours = new ArrayList<>();
        addContours(contours, positions);
        addContours(contours, other.positions);
        return ScenePathTessellator.fill(contours, ScenePath.FillRule.NON_ZERO);
    }

    private static void addContours(List<ScenePath.Contour> contours, double[] data) {
        // Each triangle becomes its own closed contour. A triangle with a negative cross product
        // has its second and third vertices swapped, so all contours wind alike and overlapping
        // triangles add under NON_ZERO instead of cancelling.
        for (int i = 0; i < data.length; i += 6) {
            double[] triangle = Arrays.copyOfRange(data, i, i + 6);
            if (cross(triangle[2] - triangle[0], triangle[3] - triangle[1],
                    triangle[4] - triangle[0], triangle[5] - triangle[1]) < 0) {
                double x = triangle[2];
                double y = triangle[3];
                triangle[2] = triangle[4];
                triangle[3] = triangle[5];
                triangle[4] = x;
                triangle[5] = y;
            }
            contours.add(new ScenePath.Contour(triangle, true, true));
        }
    }

    public SceneMesh intersection(SceneMesh other) {
        // Because the test uses <=, boxes that only touch along an edge count as disjoint.
        if (empty() || other.empty() || maxX <= other.minX || other.maxX <= minX
                || maxY <= other.minY || other.maxY <= minY) return EMPTY;
        if (axisRectangle && other.axisRectangle) {
            return rectangleBounds(Math.max(minX, other.minX), Math.max(minY, other.minY),
                    Math.min(maxX, other.maxX), Math.min(maxY, other.maxY));
        }
        ScenePathTessellator.Triangles output = new ScenePathTessellator.Triangles();
        for (int i = 0; i < positions.length; i += 6) {
            double[] triangle = Arrays.copyOfRange(positions, i, i + 6);
            other.clipPolygon(triangle, 2, polygon -> {
                // Each clipped piece is convex, so it is fanned from its first vertex: a
                // five-vertex piece gives the triangles (0,1,2), (0,2,3) and (0,3,4).
                for (int p = 4; p < polygon.length; p += 2) {
                    output.add(polygon[0], polygon[1], polygon[p - 2], polygon[p - 1],
                            polygon[p], polygon[p + 1]);
                }
            });
        }
        return output.mesh();
    }

    public boolean intersects(SceneMesh other) { return !intersection(other).empty(); }

    /** 将连续多边形裁剪到本网格的每个三角形内部后逐块输出。 */
    public void clipPolygon(double[] polygon, int stride, Consumer<double[]> output) {
        // stride is the number of values per vertex and must be at least 2; the first two values
        // are x and y, and any extra values are interpolated along with them at each cut.
        if (stride < 2 || polygon.length % stride != 0) throw new IllegalArgumentException("多边形顶点格式无效");
        // A rectangle mesh clips in four axis passes and produces a single piece; a pass that
        // leaves fewer than three vertices ends the work.
        if (axisRectangle) {
            double[] part = polygon;
            if (part.length >= stride * 3) part = clipAxis(part, stride, 0, minX, true);
            if (part.length >= stride * 3) part = clipAxis(part, stride, 0, maxX, false);
            if (part.length >= stride * 3) part = clipAxis(part, stride, 1, minY, true);
            if (part.length >= stride * 3) part = clipAxis(part, stride, 1, maxY, false);
            if (part.length >= stride * 3) output.accept(part);
            return;
        }
        // Otherwise the whole polygon is clipped against each triangle separately, giving at most
        // one piece per triangle.
        for (int i = 0; i < positions.length; i += 6) {
            double[] part = polygon;
            double direction = cross(positions[i + 2] - positions[i], positions[i + 3] - positions[i + 1],
                    positions[i + 4] - positions[i], positions[i + 5] - positions[i + 1]);
            if (direction == 0) continue;
            // Normalising to ±1 makes the inside of the triangle the non-negative side of every
            // edge test, whichever way it winds; zero-area triangles are skipped above because
            // they have no inside.
            direction = Math.copySign(1, direction);
            for (int edge = 0; edge < 3 && part.length >= stride * 3; edge++) {
                int a = i + edge * 2;
                int b = i + ((edge + 1) % 3) * 2;
                part = clipEdge(part, stride, positions[a], positions[a + 1], positions[b], positions[b + 1], direction);
            }
            if (part.length >= stride * 3) output.accept(part);
        }
    }

    private static double[] clipAxis(double[] points, int stride, int axis,
                                     double boundary, boolean minimum) {
        // One Sutherland–Hodgman pass against a single axis line; each input vertex emits at most
        // a crossing point and itself, so twice the input length always suffices.
        double[] output = new double[points.length * 2];
        int size = 0;
        int previous = points.length - stride;
        // before and after are signed distances with the inside non-negative, so points exactly on
        // the boundary are kept.
        double before = minimum ? points[previous + axis] - boundary
                : boundary - points[previous + axis];
        for (int current = 0; current < points.length; current += stride) {
            double after = minimum ? points[current + axis] - boundary
                    : boundary - points[current + axis];
            if (before >= 0.0 != after >= 0.0) {
                // previous x=-2 and current x=2 against a minimum of 0 give before=-2, after=2 and
                // ratio=0.5, the midpoint; the clipped axis is set to boundary exactly instead of
                // being interpolated.
                double ratio = before / (before - after);
                for (int v = 0; v < stride; v++) {
                    output[size++] = v == axis ? boundary : points[previous + v]
                            + (points[current + v] - points[previous + v]) * ratio;
                }
            }
            if (after >= 0.0) {
                System.arraycopy(points, current, output, size, stride);
                size += stride;
            }
            previous = current;
            before = after;
        }
        return Arrays.copyOf(output, size);
    }

    private static double[] clipEdge(double[] points, int stride, double ax, double ay,
                                     double bx, double by, double direction) {
        double[] output = new double[points.length * 2];
        int size = 0;
        int previous = points.length - stride;
        // The same pass as clipAxis, except that the signed distance is the cross product of edge
        // a→b with the point offset, times direction; the crossing interpolates every component, x
        // and y included.
        double before = cross(bx - ax, by - ay, points[previous] - ax,
                points[previous + 1] - ay) * direction;
        for (int current = 0; current < points.length; current += stride) {
            double after = cross(bx - ax, by - ay, points[current] - ax,
                    points[current + 1] - ay) * direction;
            if (before >= 0.0 != after >= 0.0) {
                double ratio = before / (before - after);
                for (int v = 0; v < stride; v++) {
                    output[size++] = points[previous + v]
                            + (points[current + v] - points[previous + v]) * ratio;
                }
            }
            if (after >= 0.0) {
                System.arraycopy(points, current, output, size, stride);
                size += stride;
            }
            previous = current;
            before = after;
        }
        return Arrays.copyOf(output, size);
    }

    public int vertexCount() { return positions.length / 2; }
    public int triangleCount() { return positions.length / 6; }
    public double x(int vertex) { return positions[vertex * 2]; }
    public double y(int vertex) { return positions[vertex * 2 + 1]; }
    public boolean empty() { return positions.length == 0; }

    public SceneMesh transformed(SceneTransform transform) {
        if (transform.identity() || empty()) return this;
        double[] result = new double[positions.length];
        for (int i = 0; i < positions.length; i += 2) {
            result[i] = transform.x(positions[i], positions[i + 1]);
            result[i + 1] = transform.y(positions[i], positions[i + 1]);
        }
        // The rectangle flag survives only when b and c are both zero, or a and d are both zero;
        // any other transformed rectangle is treated as a general mesh.
        boolean axis = axisRectangle && (transform.b == 0 && transform.c == 0
                || transform.a == 0 && transform.d == 0);
        return new SceneMesh(result, axis);
    }

    public boolean contains(double x, double y) {
        // The box test is inclusive, and a triangle accepts a point whose three edge cross
        // products share a sign, zeros allowed, so points on edges count as inside. The final
        // check rejects zero-area triangles, where all three products can be zero.
        if (empty() || x < minX || x > maxX || y < minY || y > maxY) return false;
        for (int i = 0; i < positions.length; i += 6) {
            double a = cross(positions[i + 2] - positions[i], positions[i + 3] - positions[i + 1],
                    x - positions[i], y - positions[i + 1]);
            double b = cross(positions[i + 4] - positions[i + 2], positions[i + 5] - positions[i + 3],
                    x - positions[i + 2], y - positions[i + 3]);
            double c = cross(positions[i] - positions[i + 4], positions[i + 1] - positions[i + 5],
                    x - positions[i + 4], y - positions[i + 5]);
            if ((a >= 0 && b >= 0 && c >= 0 || a <= 0 && b <= 0 && c <= 0)
                    && cross(positions[i + 2] - positions[i], positions[i + 3] - positions[i + 1],
                    positions[i + 4] - positions[i], positions[i + 5] - positions[i + 1]) != 0) return true;
        }
        return false;
    }

    public double area() {
        double area = 0;
        for (int i = 0; i < positions.length; i += 6) {
            // Sums each triangle's absolute area, so overlapping triangles are counted twice; a
            // 4×3 rectangle gives 6+6=12.
            area += Math.abs(cross(positions[i + 2] - positions[i], positions[i + 3] - positions[i + 1],
                    positions[i + 4] - positions[i], positions[i + 5] - positions[i + 1])) * 0.5;
        }
        return area;
    }

    /**
     * z component of the 2D cross product; its sign tells on which side of (x,y) the vector (u,v)
     * lies, and it is zero when they are collinear.
     */
    static double cross(double x, double y, double u, double v) { return x * v - y * u; }
    @Override public boolean equals(Object other) {
        // Equality compares raw coordinates in order, so the same shape triangulated differently
        // is not equal.
        return other instanceof SceneMesh && Arrays.equals(positions, ((SceneMesh) other).positions);
    }
    @Override public int hashCode() { return Arrays.hashCode(positions); }
}
