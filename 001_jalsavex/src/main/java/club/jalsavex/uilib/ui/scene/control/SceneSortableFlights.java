/*
 * Animates rows sliding into new slots after a reorder. remember captures each row's content box
 * from a geometry view, and prepare snapshots those boxes as pending before the order changes. On
 * the next geometry, synchronize starts a Flight for each row whose slot moved, then advances all
 * flights and writes the remaining displacement into the row offset as local integers. policy
 * retargets running flights under a new strategy, while clear drops every flight and resets
 * offsets to zero.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * 排序让位动画：记录行的旧位置，并按新布局槽位把剩余位移写入行偏移。
 */
final class SceneSortableFlights<T, K, C> {
    /**
     * Two tracks hold a row's remaining world-space displacement, each starting at the initial gap
     * and retargeted toward zero. The anchor, base and world fields remember the last slot so a
     * later relayout can be rebased.
     */
    private static final class Flight {
        final SceneSortableTrack x;
        final SceneSortableTrack y;
        private SceneNode anchor;
        private double baseX;
        private double baseY;
        private double worldX;
        private double worldY;
        private SceneTransform inverse = SceneTransform.IDENTITY;

        Flight(int x, int y, SceneSortableTrack.Strategy strategy, long now) {
            this.x = new SceneSortableTrack(x, 0.0, 0.0, strategy, now);
            this.y = new SceneSortableTrack(y, 0.0, 0.0, strategy, now);
        }

        /**
         * The slot is mapped into the anchor's local space and made relative to its layout origin
         * plus scroll. If the anchor has no inverse, the method returns before updating any state
         * and localX and localY then yield zero.
         */
        void locate(
                SceneNode nextAnchor,
                SceneGeometryView geometry,
                LayoutBox slot,
                long now,
                boolean rebase
        ) {
            SceneGeometryView.Entry parent = geometry.get(nextAnchor);
            inverse = parent.inverse;
            if (inverse == null) {
                return;
            }
            double nextBaseX = inverse.x(slot.x, slot.y)
                    - parent.layoutBox.x + scrollX(parent);
            double nextBaseY = inverse.y(slot.x, slot.y)
                    - parent.layoutBox.y + scrollY(parent);
            // On rebase, the tracks are advanced to now. The old base is then re-projected through
            // the previous anchor's current layout, scroll and transform, falling back to the
            // stored world position when that anchor is absent.
            if (rebase) {
                x.advance(now);
                y.advance(now);
                SceneGeometryView.Entry previousParent = geometry.get(anchor);
                double previousX = worldX;
                double previousY = worldY;
                if (previousParent != null) {
                    double px = previousParent.layoutBox.x
                            - scrollX(previousParent) + baseX;
                    double py = previousParent.layoutBox.y
                            - scrollY(previousParent) + baseY;
                    previousX = previousParent.transform.x(px, py);
                    previousY = previousParent.transform.y(px, py);
                }
                // Shifts the displacement so the drawn position stays continuous, e.g. previous
                // world x 100 and new slot x 80 adds 20 to x.
                x.shift(previousX - slot.x);
                y.shift(previousY - slot.y);
            }
            anchor = nextAnchor;
            baseX = nextBaseX;
            baseY = nextBaseY;
            worldX = slot.x;
            worldY = slot.y;
        }

        void retarget(SceneSortableTrack.Strategy strategy, long now) {
            x.retarget(0.0, strategy, now);
            y.retarget(0.0, strategy, now);
        }

        boolean active() {
            return x.active() || y.active();
        }

        /**
         * Applies only the linear part of the inverse to the world displacement, then rounds, e.g.
         * a=1, c=0 and track value 12.4 give 12.
         */
        int localX() {
            return inverse == null ? 0
                    : (int) Math.round(inverse.a * x.value()
                    + inverse.c * y.value());
        }

        int localY() {
            return inverse == null ? 0
                    : (int) Math.round(inverse.b * x.value()
                    + inverse.d * y.value());
        }
    }

    private final SceneSortableModel<T, K, C> model;
    private final Map<SceneSortableModel.RowEntry<T, K, C>, Flight> flights = new IdentityHashMap<>();
    private Map<SceneSortableModel.RowEntry<T, K, C>, LayoutBox> previous = new IdentityHashMap<>();
    private Map<SceneSortableModel.RowEntry<T, K, C>, LayoutBox> pending;

    SceneSortableFlights(SceneSortableModel<T, K, C> model) {
        this.model = model;
    }

    /**
     * Replaces the snapshot with boxes for rows whose content appears in the geometry; absent rows
     * get no flight later.
     */
    void remember(SceneGeometryView geometry) {
        Map<SceneSortableModel.RowEntry<T, K, C>, LayoutBox> visible = new IdentityHashMap<>();
        for (SceneSortableModel.RowEntry<T, K, C> row : model.rows.values()) {
            SceneGeometryView.Entry entry = geometry.get(row.declaration.content);
            if (entry != null) {
                visible.put(row, entry.box);
            }
        }
        previous = visible;
    }

    /**
     * Only the first call before a synchronize takes the snapshot, so the earliest positions win.
     * The copy is unaffected when forget clears previous.
     */
    void prepare() {
        if (pending == null) {
            pending = new IdentityHashMap<>(previous);
        }
    }

    boolean active() {
        // A pending snapshot counts as active so the caller keeps synchronizing until it is
        // launched.
        return pending != null || !flights.isEmpty();
    }

    void synchronize(
            SceneGeometryView geometry,
            Predicate<SceneSortableModel.RowEntry<T, K, C>> ghost,
            SceneSortableTrack.Strategy strategy,
            long now
    ) {
        // A reorder, or an explicit strategy, makes running flights rebase onto their new slots.
        boolean reordering = pending != null;
        if (reordering) {
            launchPending(geometry, ghost, strategy, now);
        }
        Iterator<Map.Entry<SceneSortableModel.RowEntry<T, K, C>, Flight>> iterator = flights.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<SceneSortableModel.RowEntry<T, K, C>, Flight> entry = iterator.next();
            SceneSortableModel.RowEntry<T, K, C> row = entry.getKey();
            Flight flight = entry.getValue();
            LayoutBox slot = slot(row, geometry, ghost);
            // Without a slot the row's offset is reset and its flight dropped.
            if (slot == null) {
                offset(row, 0, 0);
                iterator.remove();
                continue;
            }
            // The flight is anchored to the items node of the container the row is currently
            // placed in.
            flight.locate(row.placed.get().declaration.items, geometry, slot, now, reordering || strategy.explicit);
            flight.retarget(strategy, now);
            offset(row, flight.localX(), flight.localY());
            if (!flight.active()) {
                iterator.remove();
            }
        }
    }

    private void launchPending(
            SceneGeometryView geometry,
            Predicate<SceneSortableModel.RowEntry<T, K, C>> ghost,
            SceneSortableTrack.Strategy strategy,
            long now
    ) {
        for (Map.Entry<SceneSortableModel.RowEntry<T, K, C>, LayoutBox> entry : pending.entrySet()) {
            SceneSortableModel.RowEntry<T, K, C> row = entry.getKey();
            LayoutBox slot = slot(row, geometry, ghost);
            // Rows already flying are skipped here; the loop in synchronize rebases them instead.
            if (slot == null || flights.containsKey(row)) {
                continue;
            }
            // Old position minus new, computed in long before SceneDragSupport.integer turns it
            // back into an int, e.g. old y 40 and new y 100 start the track at -60.
            int x = SceneDragSupport.integer((long) entry.getValue().x - slot.x);
            int y = SceneDragSupport.integer((long) entry.getValue().y - slot.y);
            if (x == 0 && y == 0) {
                continue;
            }
            Flight flight = new Flight(x, y, strategy, now);
            // No rebase, because the starting displacement already comes from the pending box.
            flight.locate(row.placed.get().declaration.items, geometry, slot, now, false);
            flights.put(row, flight);
        }
        pending = null;
    }

    private LayoutBox slot(
            SceneSortableModel.RowEntry<T, K, C> row,
            SceneGeometryView geometry,
            Predicate<SceneSortableModel.RowEntry<T, K, C>> ghost
    ) {
        SceneGeometryView.Entry entry = geometry.get(row.node);
        // No slot when the node is missing from the geometry, the model now maps the key to
        // another entry, or the row is the ghost.
        return entry == null || model.rows.get(row.key) != row || ghost.test(row)
                ? null
                : entry.box;
    }

    /**
     * Scroll applies only along the anchor's axis: x for ROW, y otherwise.
     */
    private static int scrollX(SceneGeometryView.Entry entry) {
        return entry.node.axis() == SceneNode.Axis.ROW ? entry.scrollOffset : 0;
    }

    private static int scrollY(SceneGeometryView.Entry entry) {
        return entry.node.axis() == SceneNode.Axis.ROW ? 0 : entry.scrollOffset;
    }

    /**
     * Changes easing for running flights without relocating them; finished flights are removed
     * after their final offset is written.
     */
    void policy(SceneSortableTrack.Strategy strategy, long now) {
        Iterator<Map.Entry<SceneSortableModel.RowEntry<T, K, C>, Flight>> iterator = flights.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<SceneSortableModel.RowEntry<T, K, C>, Flight> entry = iterator.next();
            Flight flight = entry.getValue();
            flight.retarget(strategy, now);
            offset(entry.getKey(), flight.localX(), flight.localY());
            if (!flight.active()) {
                iterator.remove();
            }
        }
    }

    /**
     * Writes only on change to avoid redundant signal updates, and uses the shared ZERO for a zero
     * offset.
     */
    private static <T, K, C> void offset(SceneSortableModel.RowEntry<T, K, C> row, int x, int y) {
        SceneSortableMotion.Offset old = row.offset.get();
        if (old.x != x || old.y != y) {
            row.offset.set(x == 0 && y == 0 ? SceneSortableMotion.Offset.ZERO : new SceneSortableMotion.Offset(x, y));
        }
    }

    void forget() {
        previous.clear();
    }

    void clear() {
        // State is reset before offsets so it is cleared even if an offset write throws. Every row
        // is still attempted, the first failure is rethrown and later ones are suppressed, and a
        // checked throwable is wrapped.
        List<SceneSortableModel.RowEntry<T, K, C>> rows = new ArrayList<>(flights.keySet());
        flights.clear();
        forget();
        pending = null;
        Throwable failure = null;
        for (SceneSortableModel.RowEntry<T, K, C> row : rows) {
            try {
                offset(row, 0, 0);
            } catch (Throwable next) {
                if (failure == null) {
                    failure = next;
                } else if (next != failure) {
                    failure.addSuppressed(next);
                }
            }
        }
        if (failure instanceof Error) {
            throw (Error) failure;
        }
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
        if (failure != null) {
            throw new IllegalStateException("排序让位释放失败", failure);
        }
    }
}
