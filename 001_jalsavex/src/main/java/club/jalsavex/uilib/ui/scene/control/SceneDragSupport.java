/*
 * Static helpers shared by drag-and-drop controls: node eligibility and hit tests, filtering and
 * directional scoring for keyboard drags, saturating int arithmetic, and an auto-scroller for the
 * edges of a view. Observer is the callback set a drag control drives, and its configure and
 * pointerSample methods default to doing nothing. AutoScroll keeps the time between calls. On each
 * advance it asks one AxisScroll per axis to find the nearest scrollable ancestor and to scroll it
 * by an amount based on the time elapsed and the pointer's depth in the edge band. The scrolled
 * amounts then return to the caller's coordinates as a Shift.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.SceneRuntime;

final class SceneDragSupport {
    private SceneDragSupport() {}

    interface Observer {
        boolean same(Observer other);

        default void configure(SceneNode node, Observer next) {
        }

        void attach(SceneRuntime runtime, SceneNode node, Runnable callback);

        void detach(SceneNode node);

        void cancel(SceneNode node);

        default void pointerSample(SceneNode node, int x, int y, long timeNanos) {
        }

        void update(
            SceneNode node,
            SceneGeometryView geometry,
            boolean active,
            LayoutBox box,
            int x,
            int y
        );

        Runnable normalDrop(
            SceneNode node,
            SceneGeometryView geometry,
            boolean active,
            LayoutBox box,
            int x,
            int y
        );

        LayoutBox keyboardTarget(SceneNode node, SceneGeometryView geometry, SceneEditEvent.Command command);

        SceneNode scrollSource(SceneNode node, SceneGeometryView geometry);
    }

    static LayoutBox visibleBox(SceneGeometryView geometry, SceneGeometryView.Entry entry) {
        // A null entry gives a null box; otherwise the box is the bounding box of the node's
        // visible region.
        if (entry == null) {
            return null;
        }
        return SceneGeometryView.bounds(geometry.visibleRegion(entry.node));
    }

    static int centerX(LayoutBox box) {
        // Widening to long keeps x + width/2 from overflowing before integer() saturates it; for
        // x=10 and width=5 the center is 12.
        return integer((long) box.x + box.width / 2);
    }

    static int centerY(LayoutBox box) {
        return integer((long) box.y + box.height / 2);
    }

    static boolean within(SceneNode child, SceneNode parent) {
        // Walks the parent chain from child; a node counts as within itself, and a null child
        // gives false.
        for (SceneNode cursor = child; cursor != null; cursor = cursor.parent()) {
            if (cursor == parent) {
                return true;
            }
        }
        return false;
    }

    static boolean eligible(SceneNode node, SceneNode root) {
        if (node == null || !within(node, root)) {
            return false;
        }
        // The within check above guarantees this walk reaches root, so each node from node up to
        // root must be visible, enabled and not destroyed.
        for (SceneNode cursor = node; cursor != null; cursor = cursor.parent()) {
            if (!cursor.visible() || !cursor.enabled() || cursor.destroyed()) {
                return false;
            }
            if (cursor == root) {
                return true;
            }
        }
        return false;
    }

    static boolean inside(SceneGeometryView.Entry entry, int x, int y) {
        // The point must lie in the box and, when a clip exists, in the clip too.
        return entry != null
            && entry.box.contains(x, y)
            && (entry.clip == null || entry.clip.contains(x, y));
    }

    static boolean visible(SceneGeometryView geometry, SceneNode node) {
        return !geometry.visibleRegion(node).empty();
    }

    static SceneNode handle(
        SceneNode root,
        SceneNode[] handles,
        SceneGeometryView geometry,
        int x,
        int y
    ) {
        // Handles are tried in array order, so where handles overlap the earliest eligible one
        // containing the point wins.
        for (SceneNode handle : handles) {
            if (eligible(handle, root) && geometry.contains(handle, x, y)) {
                return handle;
            }
        }
        return null;
    }

    static boolean handleFocus(SceneNode root, SceneNode[] handles, SceneNode focused) {
        for (SceneNode handle : handles) {
            // True when the focused node is an eligible handle or lies inside one.
            if (eligible(handle, root) && within(focused, handle)) {
                return true;
            }
        }
        return false;
    }

    static boolean dragCommand(SceneEditEvent event) {
        // Commands that arrive during text composition are not treated as drag keys.
        if (event.command == null || event.composing || event.compositionEvent) {
            return false;
        }
        switch (event.command) {
            case ACTIVATE_ONLY:
            case SPACE:
            case ESCAPE:
            case LEFT:
            case RIGHT:
            case UP:
            case DOWN:
                return true;
            default:
                return false;
        }
    }

    // Candidates behind the origin score infinity; cross-axis offset is weighted more than distance.
    static double directionScore(
        LayoutBox origin,
        LayoutBox box,
        boolean horizontal,
        boolean positive
    ) {
        double dx = (double) centerX(box) - centerX(origin);
        double dy = (double) centerY(box) - centerY(origin);
        double primary = horizontal ? dx : dy;
        double cross = horizontal ? dy : dx;
        if (positive ? primary <= 0D : primary >= 0D) {
            return Double.POSITIVE_INFINITY;
        }
        // Example with horizontal=true and positive=true: dx=30 and dy=10 score 900+400=1300,
        // while dx=0 or dx=-5 score infinity.
        return primary * primary + 4D * cross * cross;
    }

    static int integer(long value) {
        // Saturates a long to the int range instead of wrapping.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }

    static int snap(int value, int grid) {
        // A grid of zero or less leaves the value unchanged; with grid 10, 17 becomes 20, 15
        // becomes 20 and -15 becomes -10, since Math.round rounds halves up.
        return grid <= 0 ? value : integer(Math.round((double) value / grid) * grid);
    }

    static int clamp(long wanted, int size, int origin, int available) {
        // The result lies in [origin, origin+available-size]; when size exceeds available, the
        // upper limit falls to origin. Example: origin 0, available 100, size 30 and wanted 90
        // give 70.
        return integer(Math.max(
            origin,
            Math.min(Math.max(origin, (long) origin + available - size), wanted)
        ));
    }

    static LayoutBox inner(SceneGeometryView.Entry entry) {
        // The box shrinks by the padding on each side, with width and height floored at zero, so
        // padding 10 on width 15 gives width 0.
        int padding = entry.node.padding();
        return new LayoutBox(
            integer((long) entry.box.x + padding),
            integer((long) entry.box.y + padding),
            (int) Math.max(0L, entry.box.width - 2L * padding),
            (int) Math.max(0L, entry.box.height - 2L * padding)
        );
    }

    static final class AutoScroll {
        /**
         * Time of the previous sample; sampled tells whether last holds a real time yet.
         */
        private long last;
        private boolean sampled;
        private final AxisScroll horizontal = new AxisScroll(SceneNode.Axis.ROW);
        private final AxisScroll vertical = new AxisScroll(SceneNode.Axis.COLUMN);

        void reset(long now) {
            // Setting sampled means the next advance measures elapsed time from now rather than
            // returning zero.
            last = now;
            sampled = true;
            horizontal.reset();
            vertical.reset();
        }

        static final class Shift {
            /**
             * NONE means nothing scrolled; otherwise it holds the scroller per axis and the shift
             * in the caller's coordinates.
             */
            static final Shift NONE = new Shift(null, null, 0, 0);
            final SceneNode xScroller;
            final SceneNode yScroller;
            final int x;
            final int y;

            Shift(SceneNode xScroller, SceneNode yScroller, int x, int y) {
                this.xScroller = xScroller;
                this.yScroller = yScroller;
                this.x = x;
                this.y = y;
            }
        }

        Shift advance(
            SceneRuntime runtime,
            SceneNode source,
            SceneGeometryView geometry,
            int x,
            int y,
            long now,
            boolean allowX,
            boolean allowY
        ) {
            return advance(runtime, source, geometry, x, y, now, allowX, allowY, 1D);
        }

        Shift advance(
            SceneRuntime runtime,
            SceneNode source,
            SceneGeometryView geometry,
            int x,
            int y,
            long now,
            boolean allowX,
            boolean allowY,
            double speed
        ) {
            // The sample is taken before any early return, so the timing stays current even on
            // frames that do not scroll.
            long elapsed = sample(now);
            if (source == null || !runtime.interactive(source)) {
                horizontal.reset();
                vertical.reset();
                return Shift.NONE;
            }
            // A zero speed clears both axes' remainders and scrollers, just as a missing or
            // non-interactive source does.
            if (speed == 0D) {
                horizontal.reset();
                vertical.reset();
                return Shift.NONE;
            }
            int dx = horizontal.advance(runtime, source, geometry, x, y, elapsed, speed, allowX);
            int dy = vertical.advance(runtime, source, geometry, x, y, elapsed, speed, allowY);
            if (dx == 0 && dy == 0) {
                return Shift.NONE;
            }
            SceneTransform inverse = geometry.coordinateTransform().inverse();
            if (inverse == null) {
                return Shift.NONE;
            }
            // Map the scrolled content offsets back into this geometry's coordinate space.
            double wx = 0D;
            double wy = 0D;
            // Each axis's scrolled amount is negated and mapped through that scroller's world
            // transform, then the sum goes through the inverse coordinate transform to give the
            // caller's offset.
            if (horizontal.previous != null) {
                SceneTransform m = geometry.world().get(horizontal.previous).transform;
                wx -= m.a * dx;
                wy -= m.b * dx;
            }
            if (vertical.previous != null) {
                SceneTransform m = geometry.world().get(vertical.previous).transform;
                wx -= m.c * dy;
                wy -= m.d * dy;
            }
            return new Shift(
                horizontal.previous,
                vertical.previous,
                (int) Math.round(inverse.a * wx + inverse.c * wy),
                (int) Math.round(inverse.b * wx + inverse.d * wy)
            );
        }

        // Elapsed time since the previous sample, capped at 50 ms.
        private long sample(long now) {
            // The first call returns 0, a backwards clock gives 0, and a 120 ms gap counts as 50
            // ms, which keeps a stalled frame from making one large jump.
            long elapsed = sampled ? Math.max(0L, Math.min(50_000_000L, now - last)) : 0L;
            sampled = true;
            last = now;
            return elapsed;
        }

        private static final class AxisScroll {
            private final SceneNode.Axis axis;
            /**
             * Fraction of a pixel carried between frames, together with the scroller and direction
             * it belongs to.
             */
            private double remainder;
            private SceneNode previous;
            private int direction;

            AxisScroll(SceneNode.Axis axis) {
                this.axis = axis;
            }

            void reset() {
                remainder = 0D;
                previous = null;
                direction = 0;
            }

            int advance(
                SceneRuntime runtime,
                SceneNode source,
                SceneGeometryView geometry,
                int x,
                int y,
                long elapsed,
                double speed,
                boolean allowed
            ) {
                // A disallowed axis, or one with no scrollable ancestor, resets its state and
                // scrolls nothing.
                SceneNode scroller = allowed ? nearest(runtime, source, geometry) : null;
                if (scroller == null) {
                    reset();
                    return 0;
                }
                // The pointer goes into world space first, then into the scroller's local space,
                // so it can be compared with the scroller's visible window.
                double worldX = geometry.coordinateTransform().x(x, y);
                double worldY = geometry.coordinateTransform().y(x, y);
                SceneGeometryView local = geometry.world().asControl(scroller);
                SceneScrollViewport.Snapshot view = runtime.scrollSnapshot(scroller, axis, local);
                if (view == null) {
                    reset();
                    return 0;
                }
                // The window is the scroller's box cut down to the local viewport and, if present,
                // the scroller's clip.
                LayoutBox window = view.box.intersect(local.viewport());
                if (view.clip != null) {
                    window = window.intersect(view.clip);
                }
                int px = (int) Math.round(geometry.world().mapX(scroller, worldX, worldY));
                int py = (int) Math.round(geometry.world().mapY(scroller, worldX, worldY));
                double strength = strength(window, px, py);
                return integrate(runtime, scroller, strength, elapsed, speed);
            }

            private SceneNode nearest(SceneRuntime runtime, SceneNode source, SceneGeometryView geometry) {
                // Walks up from source to the layer boundary inclusive, gives null at the first
                // non-interactive node, and returns the first node with a scroll snapshot on this
                // axis.
                SceneNode boundary = geometry.layerBoundary(source);
                for (
                    SceneNode node = source;
                    node != null;
                    node = node == boundary ? null : node.parent()
                ) {
                    if (!runtime.interactive(node)) {
                        return null;
                    }
                    if (runtime.scrollSnapshot(node, axis, geometry) != null) {
                        return node;
                    }
                }
                return null;
            }

            private double strength(LayoutBox window, int x, int y) {
                // Strength is zero for an empty window or when the pointer lies outside the window
                // across the axis.
                if (window.width == 0 || window.height == 0) {
                    return 0D;
                }
                boolean horizontal = axis == SceneNode.Axis.ROW;
                int cross = horizontal ? y : x;
                int start = horizontal ? window.y : window.x;
                int size = horizontal ? window.height : window.width;
                if (cross < start || cross >= (long) start + size) {
                    return 0D;
                }
                return edgeStrength(
                    horizontal ? x : y,
                    horizontal ? window.x : window.y,
                    horizontal ? window.width : window.height
                );
            }

            private int integrate(
                SceneRuntime runtime,
                SceneNode scroller,
                double strength,
                long elapsed,
                double speed
            ) {
                int sign = Double.compare(strength, 0D);
                // A change of scroller or direction drops the leftover fraction so it does not
                // carry into unrelated scrolling.
                if (scroller != previous || sign != direction) {
                    remainder = 0D;
                }
                previous = scroller;
                direction = sign;
                if (sign == 0) {
                    return 0;
                }
                // Full strength scrolls 720 px per second at speed 1; strength 0.5 over 16 ms
                // gives 5.76, so 5 px scroll and 0.76 carries over, and the cast truncates
                // negative values toward zero in the same way.
                double pixels = remainder + (strength * 720D * speed * elapsed / 1_000_000_000D);
                int whole = (int) pixels;
                remainder = pixels - whole;
                int actual = runtime.scrollByPixels(scroller, axis, whole);
                // When the scroller moves less than asked, as at its scroll limit, the carried
                // fraction is dropped.
                if (actual != whole) {
                    remainder = 0D;
                }
                return actual;
            }
        }

        // Ramps from 0 to -1 / +1 across the band near the start / end edge.
        private static double edgeStrength(int point, int start, int size) {
            // The band is 48 px or a third of the size, whichever is smaller; with start 0 and
            // size 300, point 12 gives -0.75 and point 290 gives about 0.79.
            double edge = Math.min(48D, size / 3D);
            if (point < start + edge) {
                return -Math.min(1D, (start + edge - point) / edge);
            }
            if (point > start + size - edge) {
                return Math.min(1D, (point - start - size + edge) / edge);
            }
            return 0D;
        }
    }
}
