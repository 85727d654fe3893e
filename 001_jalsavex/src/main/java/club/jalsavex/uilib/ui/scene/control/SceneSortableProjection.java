/*
 * Shows where a dragged row would land without changing the model's row lists. apply copies each
 * container's rows, moves the source row to the feedback position, and moves row nodes under the
 * matching container's items node. It then reconciles their child order and stores the result as
 * each container's displayed list. The last model revision, source row and position are cached,
 * and work is skipped when none of them has changed. Null feedback makes the display order match
 * the model order again.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SceneSortableProjection<T, K, C> {
    private final SceneSortableModel<T, K, C> model;
    /**
     * Starts at -1, so the first apply runs unless the model revision also reads -1 with a null
     * row and target.
     */
    private long revision = -1L;
    private SceneSortableModel.RowEntry<T, K, C> source;
    private SceneSortableSelection.Position<T, K, C> position;

    SceneSortableProjection(SceneSortableModel<T, K, C> model) {
        this.model = model;
    }

    void apply(SceneSortableInteraction.Feedback<T, K, C> feedback) {
        long current = model.revision.get();
        SceneSortableModel.RowEntry<T, K, C> row = feedback == null ? null : feedback.row;
        SceneSortableSelection.Position<T, K, C> target =
                feedback == null ? null : feedback.position;
        // Recomputes only when the revision, the source row identity or the target position
        // differs from the last applied state.
        if (!unchanged(current, row, target)) {
            revision = current;
            source = row;
            position = target;
            /*
             *  Display-only order leaves the model's row lists untouched, then relocates
             *  and reconciles the existing row nodes.
             */
            DisplayOrder order = new DisplayOrder();
            order.insertSource(row, target);
            order.relocateAll();
            order.reconcileContainers();
        }
    }

    private boolean unchanged(long current, SceneSortableModel.RowEntry<T, K, C> row,
                              SceneSortableSelection.Position<T, K, C> target) {
        // Positions compare by identity first and then by same(), so a null target matches only a
        // null cached position.
        return revision == current && row == source
                && (target == position || target != null && target.same(position));
    }

    private final class DisplayOrder {
        private final Map<SceneSortableModel.ContainerEntry<T, K, C>,
                List<SceneSortableModel.RowEntry<T, K, C>>> containers = new LinkedHashMap<>();

        DisplayOrder() {
            // Copies each container's rows in model order, so later removals and insertions never
            // touch entry.rows; LinkedHashMap keeps container iteration in the model's order.
            for (SceneSortableModel.ContainerEntry<T, K, C> entry : model.containers.values()) {
                containers.put(entry, new ArrayList<SceneSortableModel.RowEntry<T, K, C>>(entry.rows));
            }
        }

        void insertSource(SceneSortableModel.RowEntry<T, K, C> row,
                          SceneSortableSelection.Position<T, K, C> target) {
            // Returns early for a row no longer mapped under its key, a null target, an unknown
            // container or an anchor missing from the target list. In each of these cases the
            // display order stays equal to the model order.
            if (row == null || model.rows.get(row.key) != row || target == null) return;
            List<SceneSortableModel.RowEntry<T, K, C>> ordered = containers.get(target.container);
            if (ordered == null) return;
            SceneSortableModel.RowEntry<T, K, C> anchor = model.rows.get(target.before);
            if (target.before != null && !ordered.contains(anchor)) return;
            // Preview removes the source first, so insertion needs only the current display order.
            for (List<SceneSortableModel.RowEntry<T, K, C>> all : containers.values()) {
                all.remove(row);
            }
            // A null anchor appends. For example, with rows [a, b, c] and c dropped before b,
            // removal gives [a, b], and insertion at index 1 gives [a, c, b].
            ordered.add(anchor == null ? ordered.size() : ordered.indexOf(anchor), row);
        }

        void relocateAll() {
            for (Map.Entry<SceneSortableModel.ContainerEntry<T, K, C>,
                    List<SceneSortableModel.RowEntry<T, K, C>>> entry : containers.entrySet()) {
                relocateRows(entry.getKey(), entry.getValue());
            }
        }

        private void relocateRows(SceneSortableModel.ContainerEntry<T, K, C> container,
                                  List<SceneSortableModel.RowEntry<T, K, C>> rows) {
            SceneNode parent = container.declaration.items;
            for (SceneSortableModel.RowEntry<T, K, C> row : rows) {
                // Each row's placed signal records the container it is shown in, and the node is
                // relocated only when its current parent differs.
                row.placed.set(container);
                if (row.node.parent() != parent) model.runtime.relocate(row.node, parent);
            }
        }

        void reconcileContainers() {
            for (Map.Entry<SceneSortableModel.ContainerEntry<T, K, C>,
                    List<SceneSortableModel.RowEntry<T, K, C>>> entry : containers.entrySet()) {
                SceneNode parent = entry.getKey().declaration.items;
                List<SceneNode> nodes = new ArrayList<>();
                for (SceneSortableModel.RowEntry<T, K, C> row : entry.getValue()) {
                    nodes.add(row.node);
                }
                // Reconcile aligns the items node's children with the preview list, and the
                // container's displayed list is then replaced by that same list.
                model.runtime.reconcile(parent, nodes, parent, true);
                entry.getKey().displayed = entry.getValue();
            }
        }
    }
}
