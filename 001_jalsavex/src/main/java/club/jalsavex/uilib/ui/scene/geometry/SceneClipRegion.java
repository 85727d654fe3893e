/*
 * Describes where drawing may land in one of three forms: unbounded, an integer axis-aligned
 * rectangle, or a triangle mesh with an integer outer box. The factories collapse empty or
 * zero-area input to the shared EMPTY instance. intersect uses integer rectangle arithmetic when
 * both sides are rectangular and SceneMesh intersection otherwise. The mesh form of a rectangle is
 * built lazily and cached.
 */
package club.jalsavex.uilib.ui.scene.geometry;

import club.jalsavex.uilib.ui.scene.layout.LayoutBox;

import java.util.Objects;

/**
 * 渲染裁剪区域。
 */
public final class SceneClipRegion {
    public static final SceneClipRegion UNBOUNDED = new SceneClipRegion(false, null, null);
    /**
     * EMPTY is bounded with a zero-sized box and an empty shape, so empty() recognises it by
     * identity.
     */
    public static final SceneClipRegion EMPTY = new SceneClipRegion(true, new LayoutBox(0, 0, 0, 0), SceneMesh.EMPTY);

    private final boolean bounded;
    private final LayoutBox bounds;
    private final SceneMesh shape;
    /**
     * Lazily built mesh for rectangular regions; equals and hashCode ignore it, so caching never
     * changes equality.
     */
    private volatile SceneMesh rectangleMesh;

    private SceneClipRegion(boolean bounded, LayoutBox bounds, SceneMesh shape) {
        this.bounded = bounded;
        this.bounds = bounds;
        this.shape = shape;
    }

    public static SceneClipRegion rectangle(LayoutBox bounds) {
        if (bounds == null) return UNBOUNDED;
        // A width or height of zero or less yields EMPTY, so every rectangular region has positive
        // area.
        return bounds.width > 0 && bounds.height > 0 ? new SceneClipRegion(true, bounds, null) : EMPTY;
    }

    public static SceneClipRegion of(SceneMesh mesh) {
        Objects.requireNonNull(mesh, "裁剪网格");
        // The outer box comes from outward and is null when the mesh reaches beyond int range;
        // contains then relies on the shape alone.
        return mesh.empty() || mesh.area() == 0 ? EMPTY : new SceneClipRegion(true, outward(mesh), mesh);
    }

    public LayoutBox bounds() { return bounds; }
    public boolean unbounded() { return !bounded; }
    public boolean empty() { return this == EMPTY || shape != null && shape.empty(); }
    public boolean rectangular() { return bounded && shape == null; }

    public SceneMesh mesh() {
        if (!bounded) return null;
        if (shape != null) return shape;
        SceneMesh value = rectangleMesh;
        // Concurrent callers may each build the mesh before one write wins; every build yields an
        // equal rectangle, and volatile publishes the finished object.
        if (value == null) { value = SceneMesh.rectangle(bounds.x, bounds.y, bounds.width, bounds.height); rectangleMesh = value; }
        return value;
    }

    public boolean contains(double x, double y) {
        if (!bounded) return true;
        if (empty()) return false;
        if (bounds != null) {
            // Half-open test against the integer box, with long sums so that x plus width cannot
            // overflow: for x=0 and width=10, the point x=10 is outside.
            if (x < bounds.x || y < bounds.y || x >= (long) bounds.x + bounds.width
                    || y >= (long) bounds.y + bounds.height) return false;
        }
        return shape == null || shape.contains(x, y);
    }

    public SceneClipRegion intersect(SceneClipRegion other) {
        Objects.requireNonNull(other);
        if (this == other || other.unbounded()) return this;
        if (unbounded()) return other;
        if (empty() || other.empty()) return EMPTY;
        // Overlap is computed in long: (0,0,10,10) with (5,5,10,10) gives left=5, top=5, right=10,
        // bottom=10, so the result is (5,5,5,5); no positive overlap gives EMPTY.
        if (rectangular() && other.rectangular()) {
            long left = Math.max(bounds.x, other.bounds.x);
            long top = Math.max(bounds.y, other.bounds.y);
            long right = Math.min((long) bounds.x + bounds.width, (long) other.bounds.x + other.bounds.width);
            long bottom = Math.min((long) bounds.y + bounds.height, (long) other.bounds.y + other.bounds.height);
            return right > left && bottom > top
                    ? rectangle(new LayoutBox((int) left, (int) top, (int) (right - left), (int) (bottom - top))) : EMPTY;
        }
        // Mixed forms go through mesh intersection; of() turns a zero-area result into EMPTY.
        return of(mesh().intersection(other.mesh()));
    }

    public SceneClipRegion intersect(SceneMesh mesh) { return intersect(of(mesh)); }
    public SceneMesh clip(SceneMesh subject) {
        if (unbounded()) return subject;
        if (empty()) return SceneMesh.EMPTY;
        return subject.intersection(mesh());
    }
    public boolean intersects(SceneMesh subject) { return !clip(subject).empty(); }

    public SceneClipRegion transformed(SceneTransform transform) {
        if (unbounded() || empty() || transform.identity()) return this;
        return of(mesh().transformed(transform));
    }

    private static LayoutBox outward(SceneMesh mesh) {
        // Rounds the mesh box outward to whole units, so minX 1.2 and maxX 3.5 give x=1 and
        // width=3; the result is null when an edge or a size leaves int range.
        double left = Math.floor(mesh.minX);
        double top = Math.floor(mesh.minY);
        double right = Math.ceil(mesh.maxX);
        double bottom = Math.ceil(mesh.maxY);
        if (left < Integer.MIN_VALUE || top < Integer.MIN_VALUE || right > Integer.MAX_VALUE
                || bottom > Integer.MAX_VALUE || right - left > Integer.MAX_VALUE
                || bottom - top > Integer.MAX_VALUE) return null;
        return new LayoutBox((int) left, (int) top, (int) (right - left), (int) (bottom - top));
    }

    @Override public boolean equals(Object other) {
        if (!(other instanceof SceneClipRegion)) return false;
        SceneClipRegion r = (SceneClipRegion) other;
        return bounded == r.bounded && Objects.equals(shape, r.shape) && same(bounds, r.bounds);
    }
    private static boolean same(LayoutBox a, LayoutBox b) {
        return a == b || a != null && b != null && a.x == b.x && a.y == b.y && a.width == b.width
                && a.height == b.height;
    }
    @Override public int hashCode() {
        return Objects.hash(bounded, shape, bounds == null ? 0 : Objects.hash(bounds.x, bounds.y, bounds.width, bounds.height));
    }
}
