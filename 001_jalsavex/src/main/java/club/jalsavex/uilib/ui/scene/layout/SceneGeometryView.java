/*
 * Describes the geometry of laid-out scene nodes as immutable per-node entries: layout box, bounds
 * in a chosen frame, affine transform and its inverse, clip regions, an optional world-space hit
 * mesh, text layout and scroll values. Implementations supply get and ordered, and the default
 * methods build hit-testing, point mapping, visible regions, the viewport and paint grouping on
 * top of them. Every query looks up its entry through world(). Incoming points are converted by
 * coordinateTransform into world coordinates before they are tested, so a wrapping view only needs
 * to override those two methods.
 */
package club.jalsavex.uilib.ui.scene.layout;

import club.jalsavex.uilib.ui.scene.control.SceneLayer;
import club.jalsavex.uilib.ui.scene.geometry.SceneClipRegion;
import club.jalsavex.uilib.ui.scene.geometry.SceneMesh;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.text.TextLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Read-only geometry of laid-out scene nodes.
 */
public interface SceneGeometryView {

    /**
     * Each copy made by projected, in or withText is a new Entry. layoutBox and worldBounds
     * describe the node itself, while box and shapeClip depend on the frame the copy was made for.
     */
    final class Entry {
        public final SceneNode node;
        public final LayoutBox box;
        public final LayoutBox clip;
        public final LayoutBox layoutBox;
        /**
         * Conservative axis-aligned bounding box of the world-space paint area.
         */
        public final LayoutBox worldBounds;
        /**
         * Affine world coordinate system used for hit-testing this node.
         */
        public final SceneTransform transform;
        /**
         * World-to-local mapping derived from the affine transform.
         */
        public final SceneTransform inverse;
        public final SceneTransform localTransform;
        /**
         * Intersection of every logical parent clip in world space.
         */
        public final SceneClipRegion worldClip;
        /**
         * Clip applied to this node's shape in the current coordinate frame.
         */
        public final SceneClipRegion shapeClip;
        /** Clip owned by this node. */
        public final SceneClipRegion ownWorldClip;
        /**
         * Hit mesh of this node in world space. Null means pointer geometry is defined by the
         * rectangular layout box.
         */
        public final SceneMesh hitMesh;
        public final TextLayout text;
        /**
         * Both scroll values are 0 when the four-argument constructor is used.
         */
        public final int scrollOffset;
        public final int scrollMaximum;

        public Entry(SceneNode node, LayoutBox box, LayoutBox clip, TextLayout text) {
            this(node, box, clip, text, 0, 0);
        }
        /**
         * Builds an untransformed entry in which layoutBox, worldBounds and box are all the given
         * box. A null clip becomes UNBOUNDED for both worldClip and shapeClip. ownWorldClip is the
         * node's own box only when node.clip() is true, and node must be non-null because it is
         * dereferenced here.
         */
        public Entry(SceneNode node, LayoutBox box, LayoutBox clip, TextLayout text,
                     int scrollOffset, int scrollMaximum) {
            this(node, box, box, SceneTransform.IDENTITY,
                    clip == null ? SceneClipRegion.UNBOUNDED
                            : SceneClipRegion.rectangle(clip),
                    box,
                    clip == null ? SceneClipRegion.UNBOUNDED
                            : SceneClipRegion.rectangle(clip), text,
                    scrollOffset, scrollMaximum, null,
                    node.clip()
                            ? SceneClipRegion.rectangle(box)
                            : SceneClipRegion.UNBOUNDED,
                    SceneTransform.IDENTITY);
        }
        /**
         * Parameter order differs from field order: the second parameter is layoutBox and the
         * sixth is box, so callers must keep the positions straight.
         */
        private Entry(SceneNode node, LayoutBox layoutBox, LayoutBox worldBounds, SceneTransform transform,
                      SceneClipRegion worldClip, LayoutBox box,
                      SceneClipRegion shapeClip, TextLayout text,
                      int scrollOffset, int scrollMaximum, SceneMesh hitMesh,
                      SceneClipRegion ownWorldClip,
                      SceneTransform localTransform) {
            this.localTransform = localTransform;
            this.node = node;
            this.layoutBox = layoutBox;
            this.worldBounds = worldBounds;
            this.transform = transform;
            // The inverse is computed once. A null inverse makes mapX and mapY return NaN,
            // clipContains false and visibleRegion empty.
            this.inverse = transform.inverse();
            this.worldClip = worldClip;
            this.shapeClip = shapeClip;
            this.hitMesh = hitMesh;
            this.ownWorldClip = ownWorldClip;
            this.box = box;
            // clip is recomputed from shapeClip on every copy, so it tracks whatever region the
            // copy carries.
            this.clip = shapeClip.bounds();
            this.text = text;
            this.scrollOffset = scrollOffset;
            this.scrollMaximum = scrollMaximum;
        }

        /**
         * These overloads fill each omitted argument from this entry's current value.
         */
        public Entry projected(SceneTransform matrix, SceneClipRegion region) {
            return projected(matrix, region, hitMesh);
        }
        public Entry projected(SceneTransform matrix, SceneClipRegion region, SceneMesh hit) {
            return projected(matrix, region, hit, ownWorldClip);
        }
        public Entry projected(SceneTransform matrix, SceneClipRegion region, SceneMesh hit,
                               SceneClipRegion ownClip) {
            return projected(matrix, region, hit, ownClip, localTransform);
        }
        /**
         * The same bounds become both worldBounds and box, and the same region both worldClip and
         * shapeClip. Bounds come from the hit mesh if given, else layoutBox under an identity
         * matrix, else the box of the transformed rectangle. For example, (0,0,10,10) under a
         * matrix mapping (x,y) to (-y,x) gives (-10,0,10,10).
         */
        Entry projected(SceneTransform matrix, SceneClipRegion region, SceneMesh hit,
                        SceneClipRegion ownClip, SceneTransform local) {
            LayoutBox bounds = hit != null ? SceneGeometryView.bounds(hit)
                    : matrix.identity()
                    ? layoutBox
                    : SceneGeometryView.bounds(SceneMesh.rectangle(layoutBox.x, layoutBox.y,
                            layoutBox.width, layoutBox.height).transformed(matrix));
            return new Entry(node, layoutBox, bounds, matrix, region, bounds, region, text,
                    scrollOffset, scrollMaximum, hit, ownClip, local);
        }

        /**
         * Returns a view whose bounds and clip are expressed in the frame given by {@code frameInverse}.
         */
        public Entry in(SceneTransform frameInverse, boolean self) {
            // Without a frame, the world values are kept, box falls back to layoutBox and
            // shapeClip is unbounded.
            if (frameInverse == null) {
                return new Entry(node, layoutBox, worldBounds, transform, worldClip, layoutBox,
                        SceneClipRegion.UNBOUNDED, text,
                        scrollOffset, scrollMaximum, hitMesh, ownWorldClip, localTransform);
            }
            // relative maps local layout coordinates into the target frame; when the frame is this
            // node's own inverse the product is skipped and identity used.
            SceneTransform relative = frameInverse.equals(inverse)
                    ? SceneTransform.IDENTITY
                    : frameInverse.multiply(transform);
            // self keeps the untransformed layoutBox. A hit mesh is already in world space, so it
            // is mapped by frameInverse alone rather than by relative.
            LayoutBox bounds = self ? layoutBox
                    : hitMesh != null ? SceneGeometryView.bounds(hitMesh.transformed(frameInverse))
                    : relative.identity()
                    ? layoutBox
                    : SceneGeometryView.bounds(SceneMesh.rectangle(layoutBox.x, layoutBox.y,
                            layoutBox.width, layoutBox.height).transformed(relative));
            return new Entry(node, layoutBox, worldBounds, transform, worldClip, bounds,
                    worldClip.transformed(frameInverse), text,
                    scrollOffset, scrollMaximum, hitMesh, ownWorldClip, localTransform);
        }

        /**
         * Copies every field and replaces only the text layout.
         */
        public Entry withText(TextLayout value) {
            return new Entry(node, layoutBox, worldBounds, transform, worldClip, box, shapeClip, value,
                    scrollOffset, scrollMaximum, hitMesh, ownWorldClip, localTransform);
        }
        /**
         * Returns the world-space outline: the hit mesh, or the layout rectangle carried through
         * transform.
         */
        public SceneMesh worldShape() {
            return hitMesh != null ? hitMesh
                    : SceneMesh.rectangle(layoutBox.x, layoutBox.y, layoutBox.width, layoutBox.height).transformed(transform);
        }
    }

    /**
     * Returns the view that holds the world geometry.
     */
    default SceneGeometryView world() {
        // The base view holds world geometry itself; wrapper views return the view they wrap.
        return this;
    }
    default SceneTransform coordinateTransform() {
        // Identity means points passed to queries are already world coordinates.
        return SceneTransform.IDENTITY;
    }
    /**
     * Presents this view to {@code consumer}'s coordinate system. An untransformed node whose box
     * matches its layout box gets this same view; otherwise an adapter is returned.
     */
    default SceneGeometryView asControl(SceneNode consumer) {
        SceneGeometryView world = world();
        // Delegating to the world view keeps adapters from wrapping other adapters.
        if (world != this) {
            return world.asControl(consumer);
        }
        Entry entry = get(consumer);
        // An unknown node, or one with identity transform and box equal to layoutBox, needs no
        // adaptation.
        return entry == null
                || (entry.transform.identity()
                        && sameBox(entry.box, entry.layoutBox))
                        ? this : new SceneControlGeometry(this, consumer);
    }
    default double mapX(SceneNode node, double x, double y) {
        Entry entry = world().get(node);
        if (entry == null || entry.inverse == null) return Double.NaN;
        SceneTransform frame = coordinateTransform();
        // The point goes from this view's frame to world coordinates via coordinateTransform, then
        // into the node's local frame via its inverse; mapY follows the same path.
        return entry.inverse.x(frame.x(x, y), frame.y(x, y));
    }
    default double mapY(SceneNode node, double x, double y) {
        Entry entry = world().get(node);
        if (entry == null || entry.inverse == null) return Double.NaN;
        SceneTransform frame = coordinateTransform();
        return entry.inverse.y(frame.x(x, y), frame.y(x, y));
    }
    default boolean clipContains(SceneNode node, double x, double y) {
        Entry entry = world().get(node);
        if (entry == null || entry.inverse == null) return false;
        SceneTransform frame = coordinateTransform();
        // The clip is stored in world space, so it is tested against the world point, not the
        // local one.
        return entry.worldClip.contains(frame.x(x, y), frame.y(x, y));
    }
    /**
     * Tests whether the point passes the node's clip and falls inside its hit mesh, or inside its
     * layout box when it has no hit mesh.
     */
    default boolean contains(SceneNode node, double x, double y) {
        // Passing the clip check also guarantees the entry exists and is invertible before it is
        // dereferenced below.
        if (!clipContains(node, x, y)) return false;
        Entry entry = world().get(node);
        double px = mapX(node, x, y), py = mapY(node, x, y);
        // The box is half-open: with x=0 and width=10, px=9.99 is inside and px=10 is outside. The
        // double cast keeps x+width from overflowing int.
        boolean box = px >= entry.layoutBox.x && py >= entry.layoutBox.y
                && px < (double) entry.layoutBox.x + entry.layoutBox.width
                && py < (double) entry.layoutBox.y + entry.layoutBox.height;
        SceneTransform frame = coordinateTransform();
        // The hit mesh is tested with the world point, because the mesh is stored in world
        // coordinates.
        return entry.hitMesh != null ? entry.hitMesh.contains(frame.x(x, y), frame.y(x, y)) : box;
    }
    /**
     * Returns the part of a node's shape inside its world clip and the viewport, in this view's
     * coordinate frame.
     */
    default SceneMesh visibleRegion(SceneNode node) {
        Entry entry = world().get(node);
        if (entry == null) return SceneMesh.EMPTY;
        if (entry.inverse == null) return SceneMesh.EMPTY;
        LayoutBox viewport = world().viewport();
        // The visible part is the world clip, narrowed to the viewport, applied to the world
        // shape.
        SceneMesh visible = entry.worldClip
                .intersect(SceneClipRegion.rectangle(viewport))
                .clip(entry.worldShape());
        SceneTransform inverse = coordinateTransform().inverse();
        // The result is mapped back from world coordinates into this view's frame; a
        // non-invertible view transform yields an empty mesh.
        return inverse == null ? SceneMesh.EMPTY : visible.transformed(inverse);
    }

    static boolean sameBox(LayoutBox a, LayoutBox b) {
        return a.x == b.x && a.y == b.y && a.width == b.width && a.height == b.height;
    }
    /**
     * Rounds outward with floor and ceil, so minX 1.2 and maxX 3.7 give x=1 and width=3. An empty
     * mesh gives a zero box at the origin.
     */
    static LayoutBox bounds(SceneMesh mesh) {
        if (mesh.empty()) return new LayoutBox(0, 0, 0, 0);
        // Computing in long lets edges and spans beyond int range be detected and rejected with
        // IllegalArgumentException instead of wrapping.
        long left = (long) Math.floor(mesh.minX), top = (long) Math.floor(mesh.minY);
        long right = (long) Math.ceil(mesh.maxX), bottom = (long) Math.ceil(mesh.maxY);
        if (left < Integer.MIN_VALUE || top < Integer.MIN_VALUE
                || right > Integer.MAX_VALUE || bottom > Integer.MAX_VALUE
                || right - left > Integer.MAX_VALUE || bottom - top > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("呈现边界超出scene整数范围");
        }
        return new LayoutBox((int) left, (int) top, (int) (right - left), (int) (bottom - top));
    }

    /** World coordinate range covering all root entries. */
    default LayoutBox viewport() {
        // Only parentless entries count, and the origin is fixed at 0,0, so negative coordinates
        // never enlarge the viewport; with no entries it is 0 by 0.
        int width = 0, height = 0;
        for (Entry entry : ordered()) {
            if (entry.node.parent() == null) {
                width = Math.max(width, entry.box.x + entry.box.width);
                height = Math.max(height, entry.box.y + entry.box.height);
            }
        }
        return new LayoutBox(0, 0, width, height);
    }
    /** 同一layer中连续绘制的条目。 */
    final class Group {
        public final SceneNode root;
        public final SceneNode layer;
        public final SceneNode scope;
        public final SceneLayer.Policy policy;
        public final List<Entry> entries;

        public Group(SceneNode root, SceneNode layer, SceneNode scope,
                     SceneLayer.Policy policy, List<Entry> entries) {
            this.root = root;
            this.layer = layer;
            this.scope = scope;
            this.policy = policy;
            // Copying before wrapping means later changes to the caller's list do not reach the
            // group.
            this.entries = Collections.unmodifiableList(new ArrayList<Entry>(entries));
        }
    }
    /** 默认将全部条目作为一个组返回。 */
    default List<Group> groups() {
        // Root, layer, scope and policy are all null in this single group.
        return Collections.singletonList(new Group(null, null, null, null, ordered()));
    }
    default SceneNode layerBoundary(SceneNode node) {
        // These defaults report no layer boundary, scope, policy, modal node or layer source;
        // layered views override them.
        return null;
    }
    default SceneNode logicalScope(SceneNode node) {
        return null;
    }
    default SceneLayer.Policy layerPolicy(SceneNode node) {
        return null;
    }
    default boolean layerSourceAvailable(SceneNode layer) {
        return false;
    }
    default SceneNode activeModal() {
        return null;
    }

    /**
     * Callers treat a null result as a node with no geometry.
     */
    Entry get(SceneNode node);
    List<Entry> ordered();
    /**
     * Returns the paint order of entries; defaults to {@link #ordered()}.
     */
    default List<Entry> sourceOrdered() {
        // Views whose paint order differs from ordered() override this.
        return ordered();
    }
}
