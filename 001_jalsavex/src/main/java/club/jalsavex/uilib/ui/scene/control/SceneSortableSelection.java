/*
 * Works out where a dragged row may land among the sortable containers, both for pointer drags and
 * for arrow-key moves. `containers` keeps only the drag scope's candidates that map to registered
 * containers. `pointer` picks the nearest interactive container under the pointer and, if it is
 * legal, gets a before-key from `insertion`, which uses a midpoint test along the list axis or a
 * band search for grids. `valid` and `occupies` recheck a stored position against current
 * geometry. `step` runs a `Navigation` pass that scores the rows of every legal container by
 * direction from the source's box.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** 计算重排时可见容器中的合法插入点及按方向键的导航目标。 */
final class SceneSortableSelection<T, K, C> {
    /**
     * Shared model: supplies the drag scope, the container and row registries, and the runtime's
     * interactivity check.
     */
    private final SceneSortableModel<T, K, C> model;

    /**
     * Drop target: a container plus the key of the row to insert before, where null means append
     * at the end.
     */
    static final class Position<T, K, C> {
        final SceneSortableModel.ContainerEntry<T, K, C> container;
        final K before;

        Position(SceneSortableModel.ContainerEntry<T, K, C> container, K before) {
            this.container = container;
            this.before = before;
        }

        /**
         * Containers are compared by identity and keys by equals; a null other never matches.
         */
        boolean same(Position<T, K, C> other) {
            return other != null && container == other.container && Objects.equals(before, other.before);
        }
    }

    /**
     * Null-tolerant form: two nulls count as the same, but one null against one non-null does not.
     */
    static boolean same(Position<?, ?, ?> a, Position<?, ?, ?> b) {
        return a == b || (a != null && b != null
                && a.container == b.container && Objects.equals(a.before, b.before));
    }

    SceneSortableSelection(SceneSortableModel<T, K, C> model) { this.model = model; }

    /**
     * Keeps the scope's candidate order and drops any candidate that is not a container target or
     * whose key has no registered container.
     */
    List<SceneSortableModel.ContainerEntry<T, K, C>> containers(
            SceneSortableModel.RowEntry<T, K, C> source, SceneGeometryView geometry) {
        List<SceneSortableModel.ContainerEntry<T, K, C>> result = new ArrayList<>();
        for (SceneDragDrop.Candidate<Object> candidate
                : model.scope.candidates(new SceneSortableKeys.SourceKey<>(source.key), source.node, geometry)) {
            if (candidate.key instanceof SceneSortableKeys.ContainerTarget) {
                SceneSortableModel.ContainerEntry<T, K, C> container = model.containers.get(
                        ((SceneSortableKeys.ContainerTarget) candidate.key).key);
                if (container != null) result.add(container);
            }
        }
        return result;
    }

    /**
     * The nearest container is chosen before legality is checked, so a nearer illegal container
     * hides a legal one behind it and the result is null.
     */
    Position<T, K, C> pointer(SceneSortableModel.RowEntry<T, K, C> source, SceneGeometryView geometry, int x, int y) {
        List<SceneSortableModel.ContainerEntry<T, K, C>> legal = containers(source, geometry);
        SceneSortableModel.ContainerEntry<T, K, C> target = nearestContainer(geometry, x, y);
        return target == null || !legal.contains(target) ? null : insertion(source, target, geometry, x, y);
    }

    private SceneSortableModel.ContainerEntry<T, K, C> nearestContainer(SceneGeometryView geometry, int x, int y) {
        // Container roots are keyed by identity, so each geometry entry is matched by node
        // instance, not by equals.
        Map<SceneNode, SceneSortableModel.ContainerEntry<T, K, C>> roots = new IdentityHashMap<>();
        for (SceneSortableModel.ContainerEntry<T, K, C> container : model.containers.values()) {
            roots.put(container.declaration.root, container);
        }
        SceneSortableModel.ContainerEntry<T, K, C> chosen = null;
        double best = Double.POSITIVE_INFINITY;
        List<SceneGeometryView.Entry> ordered = geometry.ordered();
        // Walks the geometry order from last to first with a strict comparison, so when scores tie
        // the entry later in `ordered()` wins.
        for (int index = ordered.size() - 1; index >= 0; index--) {
            SceneGeometryView.Entry entry = ordered.get(index);
            SceneSortableModel.ContainerEntry<T, K, C> container = roots.get(entry.node);
            if (container == null || !model.runtime.interactive(entry.node)) continue;
            LayoutBox box = SceneDragSupport.visibleBox(geometry, entry);
            // Skips zero-area boxes, and for clips that are neither unbounded nor rectangular,
            // skips containers whose clip does not hold the point.
            if (box == null || box.width == 0 || box.height == 0
                    || !entry.worldClip.unbounded() && !entry.worldClip.rectangular()
                    && !geometry.clipContains(entry.node, x, y)) continue;
            double score = distance(box, x, y);
            if (score < best) {
                best = score;
                chosen = container;
            }
        }
        return chosen;
    }

    /**
     * Squared distance from the point to the box, 0 when inside; e.g. box x 10..30, y 0..10 and
     * point (40,15) give dx 10, dy 5, score 125.
     */
    private static double distance(LayoutBox box, int x, int y) {
        double dx = Math.max(Math.max((double) box.x - x, x - ((double) box.x + box.width)), 0.0);
        double dy = Math.max(Math.max((double) box.y - y, y - ((double) box.y + box.height)), 0.0);
        return dx * dx + dy * dy;
    }

    /**
     * True only when the position is still valid, the source is still a child of that container's
     * items node, and the pointer is over the source itself.
     */
    boolean occupies(SceneSortableModel.RowEntry<T, K, C> source, Position<T, K, C> position,
            SceneGeometryView geometry, int x, int y) {
        return valid(source, position, geometry) && source.node.parent() == position.container.declaration.items
                && geometry.contains(source.node, x, y);
    }

    /**
     * Follows displayed order and leaves out the excluded row, rows without geometry and invisible
     * rows.
     */
    private List<SceneSortableModel.RowEntry<T, K, C>> rows(
            SceneSortableModel.ContainerEntry<T, K, C> container,
            SceneGeometryView geometry, SceneSortableModel.RowEntry<T, K, C> excluded) {
        List<SceneSortableModel.RowEntry<T, K, C>> result = new ArrayList<>();
        for (SceneSortableModel.RowEntry<T, K, C> row : container.displayed) {
            if (row != excluded && geometry.get(row.node) != null && row.node.visible()) result.add(row);
        }
        return result;
    }

    private Position<T, K, C> insertion(SceneSortableModel.RowEntry<T, K, C> source,
            SceneSortableModel.ContainerEntry<T, K, C> container, SceneGeometryView geometry, int x, int y) {
        // The pointer is mapped into the items node's local space while `geometry` still refers to
        // the original view; it is only swapped to that node's control view afterwards.
        int localX = (int) Math.round(geometry.mapX(container.declaration.items, x, y));
        int localY = (int) Math.round(geometry.mapY(container.declaration.items, x, y));
        geometry = geometry.world().asControl(container.declaration.items);
        x = localX;
        y = localY;
        if (container.declaration.layout == SceneSortable.Layout.GRID) {
            return gridInsertion(source, container, geometry, x, y);
        }
        boolean horizontal = container.declaration.layout == SceneSortable.Layout.HORIZONTAL;
        // The source is excluded, and the first row whose axis midpoint lies beyond the pointer
        // becomes the before-row; e.g. a vertical row at y 100 with height 40 has midpoint 120, so
        // y 110 lands before it and y 130 moves on to the next row.
        for (SceneSortableModel.RowEntry<T, K, C> row : rows(container, geometry, source)) {
            LayoutBox box = geometry.get(row.node).box;
            if ((horizontal ? x : y) < (horizontal
                    ? box.x + box.width / 2.0 : box.y + box.height / 2.0)) {
                return new Position<>(container, row.key);
            }
        }
        // The pointer is past every midpoint, so the row goes to the end.
        return new Position<>(container, null);
    }

    private Position<T, K, C> gridInsertion(SceneSortableModel.RowEntry<T, K, C> source,
            SceneSortableModel.ContainerEntry<T, K, C> container,
            SceneGeometryView geometry, int x, int y) {
        // The source stays in `all` so bands are grouped as they are drawn; it is only skipped
        // when picking the target.
        List<SceneSortableModel.RowEntry<T, K, C>> all = rows(container, geometry, null);
        List<SceneSortableModel.RowEntry<T, K, C>> band = nearestBand(all, geometry, y);
        for (SceneSortableModel.RowEntry<T, K, C> row : band) {
            if (row == source) continue;
            LayoutBox box = geometry.get(row.node).box;
            if (x < box.x + box.width / 2.0) return new Position<>(container, row.key);
        }
        if (band.isEmpty()) return new Position<>(container, null);
        // The pointer is right of every midpoint in the band, so the row goes before whatever
        // follows the band's last row in `all`, skipping the source, or to the end.
        int index = all.indexOf(band.get(band.size() - 1)) + 1;
        while (index < all.size() && all.get(index) == source) index++;
        return new Position<>(container, index < all.size() ? all.get(index).key : null);
    }

    /**
     * Groups consecutive rows that share the first row's top y, with the band bottom taken as the
     * largest bottom. A band scores 0 when y is inside it, otherwise the gap; e.g. top 50 and
     * bottom 90 give 10 for y 40 and 5 for y 95. Ties keep the earlier band, and an empty input
     * gives an empty list.
     */
    private List<SceneSortableModel.RowEntry<T, K, C>> nearestBand(
            List<SceneSortableModel.RowEntry<T, K, C>> all, SceneGeometryView geometry, int y) {
        List<SceneSortableModel.RowEntry<T, K, C>> chosen = new ArrayList<>();
        double best = Double.POSITIVE_INFINITY;
        for (int start = 0; start < all.size();) {
            LayoutBox first = geometry.get(all.get(start).node).box;
            int end = start + 1;
            // The bottom is summed in long so that y plus height cannot overflow int.
            long bottom = (long) first.y + first.height;
            while (end < all.size() && geometry.get(all.get(end).node).box.y == first.y) {
                LayoutBox box = geometry.get(all.get(end).node).box;
                bottom = Math.max(bottom, (long) box.y + box.height);
                end++;
            }
            double score = y < first.y ? first.y - (double) y : Math.max(0.0, y - (double) bottom);
            if (score < best) { best = score; chosen = all.subList(start, end); }
            start = end;
        }
        return chosen;
    }

    /**
     * The container must still be legal, and a before-key must name a known row that is not the
     * source, belongs to that same container instance and still has geometry.
     */
    boolean valid(SceneSortableModel.RowEntry<T, K, C> source, Position<T, K, C> position, SceneGeometryView geometry) {
        if (position == null || !containers(source, geometry).contains(position.container)) return false;
        if (position.before == null) return true;
        SceneSortableModel.RowEntry<T, K, C> before = model.rows.get(position.before);
        return before != null && before != source && before.container.get() == position.container && geometry.get(before.node) != null;
    }

    /**
     * Every legal container is offered to one `Navigation`; when nothing is chosen, the current
     * position is returned unchanged.
     */
    Position<T, K, C> step(SceneSortableModel.RowEntry<T, K, C> source, Position<T, K, C> current,
            SceneGeometryView geometry, SceneEditEvent.Command direction) {
        Navigation navigation = new Navigation(source, current, geometry, direction);
        for (SceneSortableModel.ContainerEntry<T, K, C> container : containers(source, geometry)) navigation.consider(container);
        return navigation.position(current);
    }

    /**
     * Holds a single best candidate across all containers; a destination with a null `chosen`
     * means the end of an empty container.
     */
    private final class Navigation {
        private final SceneSortableModel.RowEntry<T, K, C> source;
        private final SceneSortableModel.ContainerEntry<T, K, C> current;
        private final SceneGeometryView geometry;
        private final LayoutBox origin;
        private final boolean horizontal;
        private final boolean positive;
        private SceneSortableModel.RowEntry<T, K, C> chosen;
        private SceneSortableModel.ContainerEntry<T, K, C> destination;
        private double best = Double.POSITIVE_INFINITY;

        Navigation(SceneSortableModel.RowEntry<T, K, C> source, Position<T, K, C> position,
                SceneGeometryView geometry, SceneEditEvent.Command direction) {
            this.source = source;
            this.geometry = geometry;
            // With no current position, navigation starts from the source's own container.
            this.current = position == null ? source.container.get() : position.container;
            SceneGeometryView.Entry entry = geometry.get(source.node);
            // If the source has no geometry entry, the starting container's root box serves as the
            // origin.
            this.origin = entry == null ? geometry.get(current.declaration.root).box : entry.box;
            this.horizontal = direction == SceneEditEvent.Command.LEFT
                    || direction == SceneEditEvent.Command.RIGHT;
            this.positive = direction == SceneEditEvent.Command.RIGHT
                    || direction == SceneEditEvent.Command.DOWN;
        }

        void consider(SceneSortableModel.ContainerEntry<T, K, C> container) {
            SceneTransform frame = geometry.get(container.declaration.items).transform;
            // The current container's own rows count only when its items frame is transformed, it
            // is a grid, or the key axis matches the layout axis; e.g. LEFT in an untransformed
            // vertical list skips its own rows.
            boolean localAxis = !frame.identity() || container.declaration.layout == SceneSortable.Layout.GRID
                    || horizontal == (container.declaration.layout == SceneSortable.Layout.HORIZONTAL);
            if (container != current || localAxis) considerRows(container);
            // A foreign container with no rows other than the source is offered as a whole, using
            // its root box.
            if (container != current && rows(container, geometry, source).isEmpty()) {
                offer(container, null, geometry.get(container.declaration.root).box);
            }
        }

        private void considerRows(SceneSortableModel.ContainerEntry<T, K, C> container) {
            for (SceneSortableModel.RowEntry<T, K, C> row : rows(container, geometry, source)) {
                offer(container, row, geometry.get(row.node).box);
            }
        }

        private void offer(SceneSortableModel.ContainerEntry<T, K, C> container,
                SceneSortableModel.RowEntry<T, K, C> row, LayoutBox box) {
            double score = SceneDragSupport.directionScore(origin, box, horizontal, positive);
            // A strict comparison means the first candidate offered wins a tie.
            if (score < best) { best = score; chosen = row; destination = container; }
        }

        Position<T, K, C> position(Position<T, K, C> fallback) {
            if (destination == null) return fallback;
            if (chosen == null) return new Position<>(destination, null);
            SceneTransform frame = geometry.get(destination.declaration.items).transform;
            // Picks the items frame component for the key axis and layout axis; its sign, combined
            // with the direction, tells whether the move runs forward in displayed order.
            boolean row = destination.declaration.layout == SceneSortable.Layout.HORIZONTAL
                    || destination.declaration.layout == SceneSortable.Layout.GRID && horizontal;
            double along = horizontal ? (row ? frame.a : frame.c) : (row ? frame.b : frame.d);
            boolean forward = (positive ? along : -along) > 0;
            // When the move runs backward the row goes before the chosen row; when it runs forward
            // it goes before the next non-source row after it, or to the end, e.g. along = 1 with
            // DOWN.
            if (!forward) return new Position<>(destination, chosen.key);
            List<SceneSortableModel.RowEntry<T, K, C>> ordered = destination.displayed;
            int index = ordered.indexOf(chosen) + 1;
            while (index < ordered.size() && ordered.get(index) == source) index++;
            return new Position<>(destination, index < ordered.size() ? ordered.get(index).key : null);
        }
    }
}
