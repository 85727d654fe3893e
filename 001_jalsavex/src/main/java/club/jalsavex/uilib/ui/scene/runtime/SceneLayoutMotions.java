/*
 * Animates layout changes: each registered node's size, and the position of each child of a
 * registered parent. prepareSizes moves width and height motions toward new layout boxes, and
 * preparePositions moves each child's offset from its place in its parent toward zero.
 * presentation then gives layout the animated sizes, offset boxes and the extra transforms for
 * sub-pixel or reparenting motion, and published records the resulting world positions for the
 * next reparent. As a transitions step, advance moves every motion and invalidates geometry when a
 * visible value changes. schedule keeps the step running only while some motion is active.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.SceneLayoutPresentation;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.motion.MotionSpec;
import club.jalsavex.uilib.ui.scene.motion.MotionValue;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SceneLayoutMotions implements SceneTransitions.Step {
    /**
     * Settings for one parent whose children animate position. order keeps the last child list
     * seen, so reordered is true only in the pass where that list changed.
     */
    private static final class Scope {
        MotionSpec spec;
        List<SceneNode> order = new ArrayList<>();
        boolean reordered;
        boolean resizing;

        Scope(MotionSpec spec) {
            this.spec = spec;
        }

        void order(List<SceneNode> next) {
            reordered = !order.equals(next);
            if (reordered) {
                order = new ArrayList<>(next);
            }
        }
    }

    /**
     * Animated width and height of one node. The first retarget snaps to the layout box, so a new
     * node starts at its size instead of growing from zero.
     */
    private static final class Dimensions {
        final MotionValue width = new MotionValue();
        final MotionValue height = new MotionValue();
        boolean initialized;

        void retarget(SceneNode node, LayoutBox box, MotionSpec spec, long now) {
            if (!initialized) {
                width.snap(box.width, now);
                height.snap(box.height, now);
                initialized = true;
            }
            // A value outside the node's current min/max is snapped to the clamped value before
            // retargeting. For example, width 300 with a max of 200 snaps to 200 and animates from
            // there.
            projectBound(width, node.width(), now);
            projectBound(height, node.height(), now);
            width.retarget(box.width, spec, now);
            height.retarget(box.height, spec, now);
        }

        /**
         * True while the clamped, rounded motion is not yet at the layout size, meaning layout
         * must use the overridden size.
         */
        boolean differs(SceneNode node, LayoutBox box) {
            return current(width, node.width()) != box.width || current(height, node.height()) != box.height;
        }

        Size size(SceneNode.Axis axis, Size original) {
            return Size.fixed(current(axis == SceneNode.Axis.ROW ? width : height, original))
                    .bounds(original.min, original.max);
        }

        /**
         * Reports a change only when a rounded value changes, so sub-pixel progress does not
         * invalidate geometry.
         */
        boolean advance(long now) {
            long w = Math.round(width.value());
            long h = Math.round(height.value());
            width.advance(now);
            height.advance(now);
            return w != Math.round(width.value()) || h != Math.round(height.value());
        }

        boolean active() {
            return width.active() || height.active();
        }
    }

    /**
     * Offset of a child from its laid-out position, animated toward zero. baseX/baseY are its last
     * position relative to its parent. The published fields keep its last world position and the
     * parent frame, which are used to carry the motion across a reparent.
     */
    private static final class Position {
        final MotionValue x = new MotionValue();
        final MotionValue y = new MotionValue();
        SceneNode parent;
        int baseX;
        int baseY;
        double publishedX;
        double publishedY;
        double worldVelocityX;
        double worldVelocityY;
        SceneTransform publishedFrame = SceneTransform.IDENTITY;
        MotionSpec spec;
        boolean published;
        boolean rebasing;
        boolean precise;

        Position(SceneNode parent, int x, int y, long now) {
            this.parent = parent;
            baseX = x;
            baseY = y;
            this.x.snap(0, now);
            this.y.snap(0, now);
        }

        /**
         * On a new parent, rebasing starts only if the node was published before. The velocity is
         * turned into world space with the old frame's linear part, and the offsets restart at
         * zero. On the same parent with rebase, the offset shifts by base minus next: base 40,
         * next 100 gives -60, so the child starts where it was and glides back to zero.
         */
        void retarget(SceneNode parent, int nextX, int nextY, boolean rebase, MotionSpec spec, long now) {
            this.spec = spec;
            if (this.parent != parent) {
                // Reparented: keep the velocity in world space and continue from the last published position.
                rebasing = published;
                precise |= published;
                worldVelocityX = publishedFrame.a * x.velocity() + publishedFrame.c * y.velocity();
                worldVelocityY = publishedFrame.b * x.velocity() + publishedFrame.d * y.velocity();
                x.snap(0, now);
                y.snap(0, now);
                this.parent = parent;
            } else if (rebase && !rebasing) {
                x.shift(baseX - nextX);
                y.shift(baseY - nextY);
            }
            baseX = nextX;
            baseY = nextY;
            // While rebasing, the move toward zero waits for published, which releases the motion
            // from the old world position.
            if (!rebasing) {
                x.retarget(0, spec, now);
                y.retarget(0, spec, now);
            }
        }

        LayoutBox place(LayoutBox box) {
            return new LayoutBox(
                    box.x + (int) Math.round(x.value()),
                    box.y + (int) Math.round(y.value()),
                    box.width,
                    box.height);
        }

        /**
         * A transform is needed while rebasing, or in precise mode when an offset has a fractional
         * part that the rounded box cannot show.
         */
        boolean transformed() {
            return rebasing || precise && (x.value() != Math.round(x.value()) || y.value() != Math.round(y.value()));
        }

        private boolean immediate() {
            return spec.kind == MotionSpec.Kind.INSTANT
                    || spec.kind == MotionSpec.Kind.TWEEN && spec.durationNanos == 0;
        }

        /**
         * While rebasing, the last published world position is mapped into the parent frame, and
         * the node is translated there from its box and local translation. Without an inverse
         * frame or with an immediate spec it is left untranslated. In precise mode only the
         * fractional offset is added here, because place already applied the rounded part.
         */
        SceneTransform transform(LayoutBox box, SceneTransform frame, SceneTransform local) {
            if (rebasing) {
                SceneTransform inverse = frame.inverse();
                if (inverse == null || immediate()) {
                    return local;
                }
                double dx = inverse.x(publishedX, publishedY) - box.x - local.tx;
                double dy = inverse.y(publishedX, publishedY) - box.y - local.ty;
                return SceneTransform.translation(dx, dy).multiply(local);
            }
            return precise
                    ? SceneTransform.translation(
                                    x.value() - Math.round(x.value()),
                                    y.value() - Math.round(y.value()))
                            .multiply(local)
                    : local;
        }

        /**
         * Ends a rebase by releasing x and y from the displacement that keeps the old world
         * position, using the world velocity mapped back through the inverse frame. It then stores
         * the box origin's world position and the frame for the next reparent.
         */
        void published(SceneGeometryView.Entry entry, SceneTransform frame, long now) {
            if (rebasing) {
                SceneTransform inverse = frame.inverse();
                if (inverse != null && !immediate()) {
                    LayoutBox box = entry.layoutBox;
                    double dx = inverse.x(publishedX, publishedY) - box.x - entry.localTransform.tx;
                    double dy = inverse.y(publishedX, publishedY) - box.y - entry.localTransform.ty;
                    x.release(dx, inverse.a * worldVelocityX + inverse.c * worldVelocityY, 0, spec, now);
                    y.release(dy, inverse.b * worldVelocityX + inverse.d * worldVelocityY, 0, spec, now);
                }
                rebasing = false;
            }
            publishedX = entry.transform.x(entry.layoutBox.x, entry.layoutBox.y);
            publishedY = entry.transform.y(entry.layoutBox.x, entry.layoutBox.y);
            publishedFrame = frame;
            published = true;
        }

        boolean displaced() {
            return rebasing || x.value() != 0 || y.value() != 0;
        }

        /**
         * Precise offsets count any change; otherwise only a change in the rounded value counts.
         */
        boolean advance(long now) {
            double beforeX = precise ? x.value() : Math.round(x.value());
            double beforeY = precise ? y.value() : Math.round(y.value());
            x.advance(now);
            y.advance(now);
            return beforeX != (precise ? x.value() : Math.round(x.value()))
                    || beforeY != (precise ? y.value() : Math.round(y.value()));
        }

        boolean active() {
            return x.active() || y.active();
        }
    }

    /**
     * Keyed by parent: which parents animate their children's positions.
     */
    private final Map<SceneNode, Scope> positions = new IdentityHashMap<>();
    /**
     * Keyed by node: size motion spec; dimensions holds the running state for each.
     */
    private final Map<SceneNode, MotionSpec> sizes = new IdentityHashMap<>();
    private final Map<SceneNode, Dimensions> dimensions = new IdentityHashMap<>();
    /**
     * Keyed by child node: position state, kept only for children seen in the last
     * preparePositions.
     */
    private final Map<SceneNode, Position> offsets = new IdentityHashMap<>();

    SceneLayoutMotions(SceneRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * Changing the spec keeps an existing scope's stored child order. Geometry is invalidated so
     * the next layout uses the new configuration.
     */
    void configure(SceneNode node, boolean size, MotionSpec spec) {
        if (size) {
            sizes.put(node, spec);
        } else {
            Scope scope = positions.get(node);
            if (scope == null) {
                positions.put(node, new Scope(spec));
            } else {
                scope.spec = spec;
            }
        }
        runtime.invalidateGeometry();
    }

    /**
     * Removing a position scope drops the offsets of the node's current children.
     */
    void remove(SceneNode node, boolean size) {
        if (size) {
            sizes.remove(node);
            dimensions.remove(node);
        } else {
            positions.remove(node);
            offsets.entrySet().removeIf(entry -> entry.getKey().parent() == node);
        }
        schedule();
    }

    void release(SceneNode node) {
        remove(node, true);
        remove(node, false);
        offsets.remove(node);
    }

    boolean declared() {
        return !positions.isEmpty() || !sizes.isEmpty();
    }

    /**
     * Sized nodes missing from the target lose their state. The return value tells whether any
     * size still differs from its layout box.
     */
    boolean prepareSizes(SceneGeometryView target) {
        long now = runtime.inputNanos();
        boolean overrides = false;
        for (Map.Entry<SceneNode, MotionSpec> entry : sizes.entrySet()) {
            SceneNode node = entry.getKey();
            SceneGeometryView.Entry box = target.get(node);
            if (box == null) {
                dimensions.remove(node);
                continue;
            }
            Dimensions state = dimensions.computeIfAbsent(node, ignored -> new Dimensions());
            state.retarget(node, box.layoutBox, entry.getValue(), now);
            overrides |= state.differs(node, box.layoutBox);
        }
        schedule();
        return overrides;
    }

    private static void projectBound(MotionValue value, Size bound, long now) {
        if (value.value() < bound.min || value.value() > bound.max) {
            value.snap(current(value, bound), now);
        }
    }

    /**
     * True when any child's size is still animating.
     */
    private boolean sizeMoves(SceneNode parent) {
        for (SceneNode child : parent.children()) {
            Dimensions state = dimensions.get(child);
            if (state != null && state.active()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each scope's order and resizing flags are updated first, so every child in the pass sees
     * them. Offsets of nodes not reached this pass are dropped. The return value tells whether any
     * child is still away from its layout position.
     */
    boolean preparePositions(SceneGeometryView current) {
        long now = runtime.inputNanos();
        for (Map.Entry<SceneNode, Scope> entry : positions.entrySet()) {
            Scope scope = entry.getValue();
            scope.order(entry.getKey().children());
            scope.resizing = sizeMoves(entry.getKey());
        }
        Set<SceneNode> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (SceneGeometryView.Entry entry : current.sourceOrdered()) {
            preparePosition(entry, current, seen, now);
        }
        offsets.keySet().retainAll(seen);
        schedule();
        for (Position state : offsets.values()) {
            if (state.displaced()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles only children of a position scope that are not their own layer boundary and whose
     * parent has geometry. The base is the child's box minus the parent's box and its own rounded
     * translation: a parent at x 10 and a child at 50 gives 40. The scroll difference is added
     * along the parent's axis. Offsets shift only when children were reordered or no sibling is
     * resizing.
     */
    private void preparePosition(
            SceneGeometryView.Entry entry, SceneGeometryView geometry, Set<SceneNode> seen, long now) {
        SceneNode node = entry.node;
        SceneNode parent = node.parent();
        Scope scope = positions.get(parent);
        if (scope != null && geometry.layerBoundary(node) != node) {
            SceneGeometryView.Entry parentBox = geometry.get(parent);
            if (parentBox == null) {
                return;
            }
            seen.add(node);
            int scroll = parentBox.scrollOffset - runtime.scrollPresentationOffset(parent);
            int x = entry.layoutBox.x - parentBox.layoutBox.x - Math.round(node.translationX());
            int y = entry.layoutBox.y - parentBox.layoutBox.y - Math.round(node.translationY());
            if (parent.scrollable()) {
                if (parent.axis() == SceneNode.Axis.ROW) {
                    x += scroll;
                } else {
                    y += scroll;
                }
            }
            Position state = offsets.get(node);
            if (state == null) {
                state = new Position(parent, x, y, now);
                offsets.put(node, state);
            }
            state.retarget(parent, x, y, scope.reordered || !scope.resizing, scope.spec, now);
            return;
        }
    }

    /**
     * The frame is the parent's world transform, or identity for a layer boundary or a missing
     * parent. A node without geometry is marked unpublished, so a later reparent will not rebase
     * it.
     */
    void published(SceneGeometryView geometry) {
        long now = runtime.inputNanos();
        for (Map.Entry<SceneNode, Position> entry : offsets.entrySet()) {
            SceneNode node = entry.getKey();
            SceneGeometryView.Entry box = geometry.get(node);
            SceneGeometryView.Entry parent = geometry.get(node.parent());
            if (box == null) {
                entry.getValue().published = false;
                continue;
            }
            SceneTransform frame =
                    parent == null || geometry.layerBoundary(node) == node ? SceneTransform.IDENTITY : parent.transform;
            entry.getValue().published(box, frame, now);
        }
        schedule();
    }

    /**
     * With place false, position offsets and transforms are left out and only size overrides
     * apply. transformed is computed once when the presentation is created.
     */
    SceneLayoutPresentation presentation(boolean place) {
        boolean transformed = false;
        if (place) {
            for (Position state : offsets.values()) {
                if (state.transformed()) {
                    transformed = true;
                    break;
                }
            }
        }
        boolean projected = transformed;
        return new SceneLayoutPresentation() {
            @Override
            public boolean transformed() {
                return projected;
            }

            @Override
            public SceneTransform transform(SceneNode node, LayoutBox box, SceneTransform parent, SceneTransform local) {
                Position state = place ? offsets.get(node) : null;
                return state == null ? local : state.transform(box, parent, local);
            }

            @Override
            public Size size(SceneNode node, SceneNode.Axis axis) {
                Size original = axis == SceneNode.Axis.ROW ? node.width() : node.height();
                Dimensions state = dimensions.get(node);
                return state == null ? original : state.size(axis, original);
            }

            @Override
            public LayoutBox place(SceneNode node, LayoutBox box) {
                Position state = place ? offsets.get(node) : null;
                return state == null ? box : state.place(box);
            }
        };
    }

    /**
     * Rounds the motion value and clamps it to the size's min/max.
     */
    private static int current(MotionValue value, Size size) {
        return (int) Math.max(size.min, Math.min(size.max, Math.round(value.value())));
    }

    /**
     * Returns whether any motion is still active, which keeps the step running.
     */
    @Override
    public boolean advance(long now) {
        boolean changed = false;
        for (Dimensions state : dimensions.values()) {
            changed |= state.advance(now);
        }
        for (Position state : offsets.values()) {
            changed |= state.advance(now);
        }
        if (changed) {
            runtime.invalidateGeometry();
        }
        return active();
    }

    private boolean active() {
        for (Dimensions state : dimensions.values()) {
            if (state.active()) {
                return true;
            }
        }
        for (Position state : offsets.values()) {
            if (state.active()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the transitions step while any motion is active and stops it otherwise.
     */
    private void schedule() {
        if (active()) {
            runtime.transitions().start(this);
        } else {
            runtime.transitions().stop(this);
        }
    }

    private final SceneRuntime runtime;
}
