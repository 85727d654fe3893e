/*
 * Holds an immutable list of path commands, built through Builder, and turns them into polylines
 * and triangle meshes on request. flatten walks the segments in order, tracking the current point
 * and subpath start, and splits quadratic and cubic curves in half recursively and arcs by a fixed
 * angle step until each piece is within the requested curve error. The resulting contours are
 * cached in one Prepared record keyed by that error. The fill and stroke meshes built from them by
 * ScenePathTessellator and SceneStrokeTessellator are cached on the same record, so asking for a
 * different error discards all three. Equality and hashing use only the fill rule and the segment
 * list.
 */
package club.jalsavex.uilib.ui.scene.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * 显式、可缓存的场景坐标路径。
 * <p>
 * 调用方创建路径时必须提供清晰的场景空间坐标。
 */
public final class ScenePath {

    /** 填充规则。默认使用非零环绕规则。 */
    public enum FillRule { NON_ZERO, EVEN_ODD }

    /**
     * The length of each segment's values array depends on its kind, as Builder writes it: two for
     * MOVE and LINE, four for QUAD, six for CUBIC, seven for ARC (center, radii, rotation, start,
     * sweep) and none for CLOSE.
     */
    private enum Kind { MOVE, LINE, QUAD, CUBIC, ARC, CLOSE }

    /**
     * One full turn in radians; arc sweeps are clamped to it and compared to it exactly to detect
     * a full ellipse.
     */
    private static final double TAU = Math.PI * 2.0;

    private static final class Segment {
        final Kind kind;
        final double[] values;

        /**
         * Rejects NaN and infinite coordinates up front, so flattening never produces non-finite
         * points; the varargs array is stored as passed.
         */
        Segment(Kind kind, double... values) {
            this.kind = kind;
            this.values = values;
            for (double value : values) {
                if (!Double.isFinite(value))
                    throw new IllegalArgumentException("路径坐标必须有限");
            }
        }

        @Override
        public boolean equals(Object o) {
            // Value equality over kind and coordinates, which lets ScenePath compare segment lists
            // element by element; Arrays.equals on doubles compares bit patterns, so 0.0 and -0.0
            // count as different.
            return o instanceof Segment segment
                    && kind == segment.kind
                    && java.util.Arrays.equals(values, segment.values);
        }

        @Override
        public int hashCode() { return Objects.hash(kind, java.util.Arrays.hashCode(values)); }
    }

    public final FillRule rule;
    private final List<Segment> segments;
    /**
     * Holds the flattened contours and meshes for a single curve error; a request with another
     * error replaces the whole record.
     */
    private volatile Prepared prepared;

    private ScenePath(Builder builder) {
        this.rule = builder.rule;
        // Copies the builder's list, so later calls on the same builder do not change this path.
        this.segments = Collections.unmodifiableList(new ArrayList<>(builder.segments));
    }

    /** 创建路径构建器。 */
    public static Builder builder() { return new Builder(); }

    /** 从一个显式场景坐标矩形创建闭合多边形路径。 */
    public static ScenePath rectangle(double x, double y, double width, double height) {
        // Corners go in order from (x, y); a negative width or height is not rejected and only
        // mirrors the corner order, which reverses the winding direction.
        return builder().moveTo(x, y).lineTo(x + width, y).lineTo(x + width, y + height)
                .lineTo(x, y + height).close().build();
    }

    /** 从显式场景坐标系中的中心和半径创建椭圆路径。 */
    public static ScenePath ellipse(double centerX, double centerY, double radiusX, double radiusY) {
        // A full 2π sweep from angle 0 starts and ends exactly at (centerX + radiusX, centerY), so
        // the closed contour drops its repeated end point.
        return builder().ellipse(centerX, centerY, radiusX, radiusY, 0, 0, TAU).close().build();
    }

    /** 按曲线精度生成填充网格；相同精度时复用已生成的网格。 */
    public SceneMesh fillMesh(double curveError) {
        // The fill mesh is built lazily on the first request for this error and then kept on the
        // same Prepared record.
        Prepared resolved = prepared(curveError);
        SceneMesh mesh = resolved.fill;
        if (mesh == null) {
            mesh = ScenePathTessellator.fill(resolved.contours, rule);
            resolved.fill = mesh;
        }
        return mesh;
    }

    /** 按显式中心线样式描边；样式和曲线精度相同时自动复用生成网格。 */
    public SceneMesh strokeMesh(SceneStroke stroke, double curveError) {
        Objects.requireNonNull(stroke, "描边");
        Prepared resolved = prepared(curveError);
        StrokeResult cached = resolved.stroke;
        // Only one stroke style is remembered per error; a request with a different style rebuilds
        // the mesh and replaces it.
        if (cached == null || !cached.style.equals(stroke)) {
            cached = new StrokeResult(stroke,
                    SceneStrokeTessellator.stroke(resolved.contours, stroke, curveError));
            resolved.stroke = cached;
        }
        return cached.mesh;
    }

    /** 按屏幕像素精度生成映射后的填充网格。 */
    public SceneMesh fillMesh(double pixelError, SceneTransform transform) {
        // Converts a screen error into path units by the transform's largest scale: a pixel error
        // of 0.25 under scale 4 flattens at 0.0625, which stays within about 0.25 pixels after
        // scaling.
        double scale = transform.maximumScale();
        // 缩放为零的变换没有可见面积。
        if (scale == 0) return SceneMesh.EMPTY;
        return fillMesh(pixelError / scale).transformed(transform);
    }

    /**
     * 获取显式场景坐标系中的轮廓点。
     * <p>
     * 轮廓按曲线精度缓存，供填充和描边复用同一份路径拓扑，
     * 避免为每种效果重复进行数值展开。
     */
    public List<Contour> contours(double curveError) { return prepared(curveError).contours; }

    /**
     * The cache is reused only when the error matches exactly by ==; any other value flattens
     * again and drops the cached fill and stroke meshes with the old record.
     */
    private Prepared prepared(double curveError) {
        Prepared resolved = prepared;
        if (resolved != null && resolved.error == curveError)
            return resolved;
        resolved = new Prepared(curveError, flatten(curveError));
        prepared = resolved;
        return resolved;
    }

    private List<Contour> flatten(double curveError) {
        // Validation happens before the cache field is replaced, so a bad error throws and leaves
        // the previous cache in place.
        if (!Double.isFinite(curveError) || curveError <= 0)
            throw new IllegalArgumentException("路径精度必须为正且有限");
        List<Contour> contours = new ArrayList<>();
        Points current = null;
        double x = 0;
        double y = 0;
        double startX = 0;
        double startY = 0;
        // Tracks whether the current subpath has had any drawing segment after its move; a lone
        // moveTo yields a one-point contour with drawn false.
        boolean drawn = false;
        for (Segment segment : segments) {
            double[] value = segment.values;
            switch (segment.kind) {
                case MOVE -> {
                    // A new MOVE finishes the previous subpath, if one is still open, as an
                    // unclosed contour.
                    if (current != null) contours.add(current.contour(false, drawn));
                    current = new Points();
                    current.add(value[0], value[1]);
                    x = startX = value[0];
                    y = startY = value[1];
                    drawn = false;
                }
                case LINE -> {
                    // Builder always emits a MOVE before the first drawing segment of a subpath,
                    // so current is not null here or in the curve and arc cases.
                    current.add(value[0], value[1]);
                    x = value[0];
                    y = value[1];
                    drawn = true;
                }
                case QUAD -> {
                    // The curve helpers add only points after the start, because the start point
                    // is already the last point in current.
                    quad(current, x, y, value[0], value[1], value[2], value[3], curveError);
                    x = value[2];
                    y = value[3];
                    drawn = true;
                }
                case CUBIC -> {
                    cubic(current, x, y, value[0], value[1], value[2], value[3], value[4], value[5], curveError);
                    x = value[4];
                    y = value[5];
                    drawn = true;
                }
                case ARC -> {
                    // 圆弧按曲线精度和最大半径选择角度步长。
                    double sweep = value[6];
                    // The larger radius bounds the deviation for both axes of an ellipse. The step
                    // 2·acos(1 − e/r) is the angle whose chord bulges by exactly e, capped at a
                    // quarter turn. For example, r = 10 and e = 0.1 give a step of about 0.283, so
                    // a full turn takes 23 steps.
                    double radius = Math.max(value[2], value[3]);
                    if (radius > 0 && sweep != 0) {
                        double maximumStep = Math.min(Math.PI / 2.0,
                                2.0 * Math.acos(Math.max(-1.0, 1.0 - curveError / radius)));
                        // When e/r is so small that 1 − e/r rounds to 1, acos returns 0, and the
                        // small-angle form sqrt(8e/r) is used instead.
                        if (maximumStep == 0) maximumStep = Math.sqrt(8.0 * curveError / radius);
                        int count = Math.max(1, (int) Math.ceil(Math.abs(sweep) / maximumStep));
                        double cos = Math.cos(value[4]);
                        double sin = Math.sin(value[4]);
                        for (int i = 1; i <= count; i++) {
                            // The last step of a full ellipse reuses the start angle exactly, so
                            // the point matches the start bit for bit and is later dropped as a
                            // duplicate.
                            double angle = i == count && Math.abs(sweep) == TAU
                                    ? value[5] : value[5] + sweep * i / count;
                            double localX = Math.cos(angle) * value[2];
                            double localY = Math.sin(angle) * value[3];
                            current.add(value[0] + localX * cos - localY * sin,
                                    value[1] + localX * sin + localY * cos);
                        }
                    }
                    // 满圆的终点直接使用起始角，避免角度累计误差。
                    double end = Math.abs(sweep) == TAU ? value[5] : value[5] + sweep;
                    double localX = Math.cos(end) * value[2];
                    double localY = Math.sin(end) * value[3];
                    // Uses the same formula as Builder.ellipse, so the end point agrees with the
                    // builder's current point for the next segment.
                    x = value[0] + localX * Math.cos(value[4]) - localY * Math.sin(value[4]);
                    y = value[1] + localX * Math.sin(value[4]) + localY * Math.cos(value[4]);
                    // Adds the exact end point, which is skipped if it equals the last sample;
                    // this also covers a zero radius or zero sweep, where the loop adds nothing.
                    current.add(x, y);
                    drawn = true;
                }
                case CLOSE -> {
                    // Builder emits CLOSE only while a subpath is open, so current is set; the pen
                    // then returns to the subpath start.
                    contours.add(current.contour(true, drawn));
                    current = null;
                    x = startX;
                    y = startY;
                    drawn = false;
                }
            }
        }
        // A path that ends without close keeps its last subpath as an open contour.
        if (current != null) contours.add(current.contour(false, drawn));
        return Collections.unmodifiableList(contours);
    }

    /** 已展开的轮廓。闭合轮廓不重复首点。 */
    public static final class Contour {
        /**
         * Interleaved x, y pairs, so vertex i is at indices 2i and 2i+1.
         */
        private final double[] points;
        public final boolean closed;
        final boolean drawn;

        Contour(double[] points, boolean closed, boolean drawn) {
            this.points = points.clone();
            this.closed = closed;
            this.drawn = drawn;
        }

        /** 顶点数量。 */
        public int size() { return points.length / 2; }

        /** 顶点横坐标。 */
        public double x(int index) { return points[index * 2]; }

        /** 顶点纵坐标。 */
        public double y(int index) { return points[index * 2 + 1]; }
    }

    private static final class Prepared {
        final double error;
        final List<Contour> contours;
        volatile SceneMesh fill;
        volatile StrokeResult stroke;

        Prepared(double error, List<Contour> contours) {
            this.error = error;
            this.contours = contours;
        }
    }

    private static final class StrokeResult {
        final SceneStroke style;
        final SceneMesh mesh;

        StrokeResult(SceneStroke style, SceneMesh mesh) {
            this.style = style;
            this.mesh = mesh;
        }
    }

    /**
     * A growable buffer of interleaved coordinates. It starts with room for 8 points and doubles
     * its capacity when full.
     */
    static final class Points {
        double[] values = new double[16];
        int size;

        void add(double x, double y) {
            // Skips a point equal to the previous one, so consecutive duplicates never produce
            // zero-length edges.
            if (size > 0 && values[size - 2] == x && values[size - 1] == y) return;
            if (size + 2 > values.length) values = java.util.Arrays.copyOf(values, values.length * 2);
            values[size++] = x;
            values[size++] = y;
        }

        Contour contour(boolean closed, boolean drawn) {
            int actual = size;
            // For a closed contour with at least two points, a last point equal to the first is
            // dropped: moveTo(0,0), lineTo(1,0), lineTo(1,1), lineTo(0,0), then close keeps three
            // points.
            if (closed && actual > 2 && values[0] == values[actual - 2] && values[1] == values[actual - 1])
                actual -= 2;
            return new Contour(java.util.Arrays.copyOf(values, actual), closed, drawn);
        }
    }

    /**
     * Distance from (px, py) to the segment, not to the infinite line. Projections before the
     * start or past the end use the nearer endpoint, and a zero-length segment uses its single
     * point.
     */
    private static double distance(double px, double py, double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double length = Math.hypot(dx, dy);
        if (length == 0) return Math.hypot(px - x1, py - y1);
        double projection = (px - x1) * (dx / length) + (py - y1) * (dy / length);
        if (projection < 0) return Math.hypot(px - x1, py - y1);
        if (projection > length) return Math.hypot(px - x2, py - y2);
        // Perpendicular distance, as the cross product of the offset with the unit direction.
        return Math.abs((px - x1) * (dy / length) - (py - y1) * (dx / length));
    }

    /**
     * Splits the curve at t = 0.5 with de Casteljau midpoints, and stops once the control point
     * lies within error of the chord, adding only the end point.
     */
    private static void quad(Points points, double x0, double y0, double cx, double cy,
                              double x1, double y1, double error) {
        double left1x = x0 * 0.5 + cx * 0.5;
        double left1y = y0 * 0.5 + cy * 0.5;
        double right1x = cx * 0.5 + x1 * 0.5;
        double right1y = cy * 0.5 + y1 * 0.5;
        double midX = left1x * 0.5 + right1x * 0.5;
        double midY = left1y * 0.5 + right1y * 0.5;
        if (distance(cx, cy, x0, y0, x1, y1) <= error) {
            points.add(x1, y1);
            return;
        }
        quad(points, x0, y0, left1x, left1y, midX, midY, error);
        quad(points, midX, midY, right1x, right1y, x1, y1, error);
    }

    /**
     * The same halving for cubics: a piece is flat once both control points are within error of
     * its chord; the left half is emitted before the right, so points stay in order.
     */
    private static void cubic(Points points, double x0, double y0, double c0x, double c0y,
                               double c1x, double c1y, double x1, double y1, double error) {
        double middleX = c0x * 0.5 + c1x * 0.5;
        double middleY = c0y * 0.5 + c1y * 0.5;
        double left1x = x0 * 0.5 + c0x * 0.5;
        double left1y = y0 * 0.5 + c0y * 0.5;
        double right1x = c1x * 0.5 + x1 * 0.5;
        double right1y = c1y * 0.5 + y1 * 0.5;
        double left2x = left1x * 0.5 + middleX * 0.5;
        double left2y = left1y * 0.5 + middleY * 0.5;
        double right2x = middleX * 0.5 + right1x * 0.5;
        double right2y = middleY * 0.5 + right1y * 0.5;
        double midX = left2x * 0.5 + right2x * 0.5;
        double midY = left2y * 0.5 + right2y * 0.5;
        if (Math.max(distance(c0x, c0y, x0, y0, x1, y1), distance(c1x, c1y, x0, y0, x1, y1)) <= error) {
            points.add(x1, y1);
            return;
        }
        cubic(points, x0, y0, left1x, left1y, left2x, left2y, midX, midY, error);
        cubic(points, midX, midY, right2x, right2y, right1x, right1y, x1, y1, error);
    }

    @Override
    public boolean equals(Object o) {
        // Only the fill rule and segments take part; the cached Prepared record does not.
        return o instanceof ScenePath path && rule == path.rule && segments.equals(path.segments);
    }

    @Override
    public int hashCode() { return Objects.hash(rule, segments); }

    /**
     * 路径构建器。命令使用绝对坐标，从当前点继续绘制。
     */
    public static final class Builder {
        /**
         * x and y are the pen position and startX/startY the subpath start. current means a point
         * has been set; subpath means a subpath is open since the last move or close.
         */
        private final List<Segment> segments = new ArrayList<>();
        private FillRule rule = FillRule.NON_ZERO;
        private double x;
        private double y;
        private double startX;
        private double startY;
        private boolean current;
        private boolean subpath;

        /** 设置填充规则。 */
        public Builder rule(FillRule rule) { this.rule = Objects.requireNonNull(rule); return this; }

        /** 开始新的子路径。 */
        public Builder moveTo(double x, double y) {
            segments.add(new Segment(Kind.MOVE, x, y));
            this.startX = this.x = x;
            this.startY = this.y = y;
            current = true;
            subpath = true;
            return this;
        }

        /**
         * After close, the next drawing command first emits a MOVE to the closed subpath's start,
         * so every subpath in the list begins with MOVE.
         */
        private void continuePath() { if (!subpath) moveTo(x, y); }

        /** 从当前位置画直线。 */
        public Builder lineTo(double x, double y) {
            // With no pen position yet, lineTo only moves, so the first lineTo draws nothing.
            if (!current) return moveTo(x, y);
            continuePath();
            segments.add(new Segment(Kind.LINE, x, y));
            this.x = x;
            this.y = y;
            return this;
        }

        /** 从当前位置画二阶曲线。 */
        public Builder quadTo(double controlX, double controlY, double x, double y) {
            // With no pen position yet, the curve starts at its control point.
            if (!current) moveTo(controlX, controlY);
            continuePath();
            segments.add(new Segment(Kind.QUAD, controlX, controlY, x, y));
            this.x = x;
            this.y = y;
            return this;
        }

        /** 从当前位置画三阶贝塞尔曲线。 */
        public Builder cubicTo(double control1X, double control1Y, double control2X, double control2Y,
                                double x, double y) {
            if (!current) moveTo(control1X, control1Y);
            continuePath();
            segments.add(new Segment(Kind.CUBIC, control1X, control1Y, control2X, control2Y, x, y));
            this.x = x;
            this.y = y;
            return this;
        }

        /** 按显式坐标系角度追加圆弧。 */
        public Builder arc(double centerX, double centerY, double radius, double start, double sweep) {
            return ellipse(centerX, centerY, radius, radius, 0, start, sweep);
        }

        /** 追加旋转椭圆弧，角度单位均为弧度。 */
        public Builder ellipse(double centerX, double centerY, double radiusX, double radiusY,
                               double rotation, double start, double sweep) {
            if (radiusX < 0 || radiusY < 0) throw new IllegalArgumentException("圆弧半径不能为负");
            if (!Double.isFinite(sweep)) throw new IllegalArgumentException("圆弧角度必须有限");
            // Clamps the sweep's size to one full turn and keeps its sign: 7 becomes 2π and −10
            // becomes −2π.
            sweep = Math.copySign(Math.min(Math.abs(sweep), TAU), sweep);
            double cos = Math.cos(rotation);
            double sin = Math.sin(rotation);
            double localX = Math.cos(start) * radiusX;
            double localY = Math.sin(start) * radiusY;
            double startX = centerX + localX * cos - localY * sin;
            double startY = centerY + localX * sin + localY * cos;
            // The arc is joined to the existing pen position by a straight line, or starts a new
            // subpath if there is none.
            if (!current) moveTo(startX, startY);
            else lineTo(startX, startY);
            segments.add(new Segment(Kind.ARC, centerX, centerY, radiusX, radiusY,
                    rotation, start, sweep));
            // A full-turn sweep ends at the start angle, matching what flatten computes for the
            // same segment.
            double end = Math.abs(sweep) == TAU ? start : start + sweep;
            localX = Math.cos(end) * radiusX;
            localY = Math.sin(end) * radiusY;
            this.x = centerX + localX * cos - localY * sin;
            this.y = centerY + localX * sin + localY * cos;
            return this;
        }

        /** 闭合当前子路径。 */
        public Builder close() {
            // close with no open subpath adds nothing, so repeated close calls emit one CLOSE.
            if (subpath) {
                segments.add(new Segment(Kind.CLOSE));
                x = startX;
                y = startY;
                subpath = false;
            }
            return this;
        }

        /** 构建不可变路径。 */
        public ScenePath build() { return new ScenePath(this); }
    }
}
