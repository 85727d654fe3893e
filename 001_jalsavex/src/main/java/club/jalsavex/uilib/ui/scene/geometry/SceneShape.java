/*
 * Describes a shape without position and produces a triangle mesh for a requested width, height
 * and error. Ellipses and rounded rectangles are rebuilt as paths at the requested size. Path and
 * vector kinds scale their path from its declared view box to that size, while fixed paths are
 * used unscaled. resolve caches only the most recent size-and-error triple with its mesh, so
 * alternating between two sizes rebuilds every time.
 */
package club.jalsavex.uilib.ui.scene.geometry;

import java.util.Objects;

/**
 * 使用本地尺寸声明的几何形状。
 * <p>
 * 元素在解析时提供显式宽高，形状因此不会知道锚点或父节点。最近一次解析的网格
 * 按尺寸和精度缓存，相同参数时直接复用。
 */
public final class SceneShape {

    private enum Kind { ELLIPSE, ROUND_RECT, PATH, FIXED, VECTOR }

    private static final class Resolved {
        final double width;
        final double height;
        final double error;
        final SceneMesh mesh;

        Resolved(double width, double height, double error, SceneMesh mesh) {
            this.width = width;
            this.height = height;
            this.error = error;
            this.mesh = mesh;
        }
    }

    private final Kind kind;
    private final ScenePath path;
    /**
     * For PATH and VECTOR these hold the declared view size, which is always positive; the ellipse
     * and rounded-rect factories store zero.
     */
    private final double width;
    private final double height;
    private final double radius;
    private final SceneStroke stroke;
    private final boolean filled;
    private final double viewX;
    private final double viewY;
    private volatile Resolved prepared;

    private SceneShape(Kind kind, ScenePath path, double width, double height, double radius) {
        this(kind, path, width, height, radius, true, null);
    }

    private SceneShape(Kind kind, ScenePath path, double width, double height,
                       double radius, boolean filled, SceneStroke stroke) {
        this(kind, path, 0, 0, width, height, radius, filled, stroke);
    }

    private SceneShape(Kind kind, ScenePath path, double viewX, double viewY, double width, double height,
                       double radius, boolean filled, SceneStroke stroke) {
        this.viewX = viewX;
        this.viewY = viewY;
        this.kind = kind;
        this.path = path;
        this.width = width;
        this.height = height;
        this.radius = radius;
        this.filled = filled;
        this.stroke = stroke;
    }

    /** 使用元素完整区域的椭圆。 */
    public static SceneShape ellipse() {
        return new SceneShape(Kind.ELLIPSE, null, 0, 0, 0);
    }

    /** 使用元素完整区域声明圆角半径。 */
    public static SceneShape roundRect(double radius) {
        if (!Double.isFinite(radius) || radius < 0)
            throw new IllegalArgumentException("圆角须非负且有限");
        return new SceneShape(Kind.ROUND_RECT, null, 0, 0, radius);
    }

    /** 使用路径自身的显式视图尺寸映射到元素区域。 */
    public static SceneShape path(ScenePath value, double viewWidth, double viewHeight) {
        if (!Double.isFinite(viewWidth) || !Double.isFinite(viewHeight)
                || viewWidth <= 0 || viewHeight <= 0)
            throw new IllegalArgumentException("路径视图尺寸必须为正且有限");
        return new SceneShape(Kind.PATH, Objects.requireNonNull(value), viewWidth, viewHeight, 0);
    }

    /** 使用矢量路径自身的显式视图尺寸进行填充和可选描边渲染。 */
    public static SceneShape vector(ScenePath value, double viewWidth, double viewHeight,
                                    boolean drawFill, SceneStroke stroke) {
        SceneShape shape = path(value, viewWidth, viewHeight);
        return new SceneShape(Kind.VECTOR, shape.path, viewWidth, viewHeight, 0, drawFill, stroke);
    }

    /** 使用矢量路径的显式视图原点、尺寸和描边。 */
    public static SceneShape vector(ScenePath value, double viewX, double viewY,
                                    double viewWidth, double viewHeight, boolean drawFill, SceneStroke stroke) {
        // Builds through the other vector factory first, so view size and path are checked before
        // the origin.
        SceneShape shape = vector(value, viewWidth, viewHeight, drawFill, stroke);
        if (!Double.isFinite(viewX) || !Double.isFinite(viewY))
            throw new IllegalArgumentException("路径视图原点必须有限");
        return new SceneShape(shape.kind, shape.path, viewX, viewY, viewWidth, viewHeight, 0,
                drawFill, stroke);
    }

    /** 创建一个不随元素尺寸变化的路径。 */
    public static SceneShape fixed(ScenePath value) {
        return new SceneShape(Kind.FIXED, Objects.requireNonNull(value), 0, 0, 0);
    }

    /** 解析像素空间网格；尺寸和精度与上次相同时复用缓存。 */
    public SceneMesh resolve(double width, double height, double error) {
        // The cache hit requires exact equality of all three values.
        Resolved cached = prepared;
        if (cached != null && cached.width == width
                && cached.height == height && cached.error == error)
            return cached.mesh;
        SceneMesh mesh = prepare(width, height, error);
        prepared = new Resolved(width, height, error, mesh);
        return mesh;
    }

    private SceneMesh prepare(double width, double height, double error) {
        // A non-positive size gives an empty mesh before any path is built.
        if (width <= 0 || height <= 0) return SceneMesh.EMPTY;
        return switch (kind) {
            // Inscribed in the box: centered at half the size, with half the size as the radii.
            case ELLIPSE -> ScenePath.ellipse(width / 2, height / 2, width / 2, height / 2).fillMesh(error);
            case ROUND_RECT -> {
                // The radius is capped at half the shorter side: radius 20 on a 30 by 100 box
                // becomes 15, turning the short ends into half circles; zero falls back to a plain
                // rectangle mesh.
                double clamped = Math.min(radius, Math.min(width, height) / 2);
                if (clamped == 0) yield SceneMesh.rectangle(0, 0, width, height);
                // Goes clockwise in y-down coordinates from the end of the top-left corner, with
                // each arc a quarter turn that starts where the previous straight edge ends.
                yield ScenePath.builder()
                        .moveTo(clamped, 0).lineTo(width - clamped, 0)
                        .arc(width - clamped, clamped, clamped, -Math.PI / 2, Math.PI / 2)
                        .lineTo(width, height - clamped)
                        .arc(width - clamped, height - clamped, clamped, 0, Math.PI / 2)
                        .lineTo(clamped, height)
                        .arc(clamped, height - clamped, clamped, Math.PI / 2, Math.PI / 2)
                        .lineTo(0, clamped)
                        .arc(clamped, clamped, clamped, Math.PI, Math.PI / 2)
                        .close().build().fillMesh(error);
            }
            case PATH ->
                    path.fillMesh(error, SceneTransform.scale(width / this.width, height / this.height));
            case VECTOR -> {
                // Combines scaling from the view size with a translation by the negative view
                // origin, so the view box's corner lands at the element's origin.
                SceneTransform transform = SceneTransform.scale(width / this.width, height / this.height)
                        .multiply(SceneTransform.translation(-viewX, -viewY));
                // Fill and stroke are built in path units with the error divided by the largest
                // scale, then the united mesh is transformed once.
                double pathError = error / transform.maximumScale();
                SceneMesh mesh = filled ? path.fillMesh(pathError) : SceneMesh.EMPTY;
                if (stroke != null) mesh = mesh.union(path.strokeMesh(stroke, pathError));
                yield mesh.transformed(transform);
            }
            case FIXED -> path.fillMesh(error);
        };
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SceneShape shape)) return false;
        return kind == shape.kind && Objects.equals(path, shape.path)
                && width == shape.width && height == shape.height && radius == shape.radius
                && filled == shape.filled && Objects.equals(stroke, shape.stroke)
                && viewX == shape.viewX && viewY == shape.viewY;
    }

    @Override
    public int hashCode() {
        // Radius and view origin map −0.0 to 0.0 because equals compares them with ==, which
        // treats the two zeros as equal, while their boxed hashes differ.
        return Objects.hash(kind, path, width, height, radius == 0 ? 0.0 : radius, filled, stroke,
                viewX == 0 ? 0.0 : viewX, viewY == 0 ? 0.0 : viewY);
    }
}
