/*
 * Builds a Plan of container and row declarations for a list of sortable groups. validate checks
 * the groups and item keys and records each item value. declareContainers then reuses containers
 * already in the model or asks the container factory for new ones. declareRows reuses or creates
 * row entries in group order, and bindDeclarations binds drop targets for new containers and
 * builds new rows. Each factory-returned root or content node must be unowned and form a
 * well-formed subtree that no other declaration in the same preparation shares. If any step
 * throws, created nodes that are still unattached are destroyed and the original failure is
 * rethrown.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 为排序 group 准备 container 与 row 声明，并校验 factory 返回节点的所有权与子树结构。
 */
final class SceneSortableDeclarations {
    private SceneSortableDeclarations() {
    }

    /** 单次准备的完整节点清单；只有失败路径会释放 unattached 节点。 */
    static final class Plan<T, K, C> {
        /**
         * Container entries keyed by group key in input order, holding both reused model entries
         * and freshly declared ones.
         */
        final Map<C, SceneSortableModel.ContainerEntry<T, K, C>> containers = new LinkedHashMap<>();
        final Map<K, SceneSortableModel.RowEntry<T, K, C>> rows = new LinkedHashMap<>();
        final Map<K, T> values = new LinkedHashMap<>();
        /**
         * Row entries per group key, in the same order as that group's items.
         */
        final Map<C, List<SceneSortableModel.RowEntry<T, K, C>>> order = new LinkedHashMap<>();
        /**
         * Nodes made during this preparation, in creation order: container roots, row contents,
         * and row nodes built in bindDeclarations.
         */
        final List<SceneNode> created = new ArrayList<>();

        /**
         * Destroys only created nodes that are not yet destroyed and have no runtime and no
         * parent, so nodes already attached somewhere are left alone. A cleanup failure is added
         * as suppressed to the original failure unless it is that same object, and the loop goes
         * on to the next node.
         */
        void releaseUnattached(Throwable failure) {
            for (SceneNode node : created) {
                if (!node.destroyed() && node.runtime() == null && node.parent() == null) {
                    try {
                        node.destroy();
                    } catch (RuntimeException | Error cleanup) {
                        if (cleanup != failure) {
                            failure.addSuppressed(cleanup);
                        }
                    }
                }
            }
        }
    }

    static <T, K, C> Plan<T, K, C> prepare(
            SceneSortableModel<T, K, C> model,
            List<SceneSortable.Group<C, T>> groups
    ) {
        Plan<T, K, C> plan = new Plan<>();
        // Works on a copy so the loops below see a fixed list; validate runs outside the try
        // because it creates no nodes.
        List<SceneSortable.Group<C, T>> snapshot = new ArrayList<>(Objects.requireNonNull(groups, "groups value"));
        Map<C, List<K>> identities = validate(model, snapshot, plan.values);
        // Shared across all containers and rows and compared by identity, so the same node object
        // used by two declarations is rejected by tree.
        Set<SceneNode> nodes = Collections.newSetFromMap(new IdentityHashMap<>());
        try {
            declareContainers(model, snapshot, plan, nodes);
            List<SceneSortableModel.RowEntry<T, K, C>> freshRows = declareRows(model, identities, plan, nodes);
            bindDeclarations(model, plan, freshRows);
            return plan;
        } catch (RuntimeException | Error failure) {
            // The original failure is rethrown unchanged after cleanup.
            plan.releaseUnattached(failure);
            throw failure;
        }
    }

    private static <T, K, C> void declareContainers(
            SceneSortableModel<T, K, C> model,
            List<SceneSortable.Group<C, T>> groups,
            Plan<T, K, C> plan,
            Set<SceneNode> nodes
    ) {
        for (SceneSortable.Group<C, T> group : groups) {
            // The container factory is called only for group keys the model does not already hold.
            SceneSortableModel.ContainerEntry<T, K, C> container = model.containers.get(group.key);
            if (container == null) {
                SceneSortable.Container declaration = Objects.requireNonNull(
                        model.containerFactory.apply(group.key),
                        "container: " + group.key
                );
                fresh(declaration.root, "container " + group.key);
                plan.created.add(declaration.root);
                tree(declaration.root, nodes, "container " + group.key);
                if (!SceneDragSupport.within(declaration.items, declaration.root) || !declaration.items.children().isEmpty()) {
                    throw new IllegalArgumentException("排序 items 必须是 root 内的空子树: " + group.key);
                }
                container = new SceneSortableModel.ContainerEntry<>(group.key, declaration);
            }
            // Reused and new containers both go into the plan, so every group key from validate
            // has an entry here.
            plan.containers.put(group.key, container);
        }
    }

    private static <T, K, C> List<SceneSortableModel.RowEntry<T, K, C>> declareRows(
            SceneSortableModel<T, K, C> model,
            Map<C, List<K>> identities,
            Plan<T, K, C> plan,
            Set<SceneNode> nodes
    ) {
        List<SceneSortableModel.RowEntry<T, K, C>> freshRows = new ArrayList<>();
        for (Map.Entry<C, List<K>> group : identities.entrySet()) {
            // Never null, because identities and plan.containers come from the same group
            // snapshot.
            SceneSortableModel.ContainerEntry<T, K, C> container = plan.containers.get(group.getKey());
            List<SceneSortableModel.RowEntry<T, K, C>> ordered = new ArrayList<>();
            for (K key : group.getValue()) {
                // Rows already in model.rows are reused as they are. Only missing keys go to the
                // factory and into freshRows, e.g. with model rows a and b and items a and c, only
                // c is declared.
                SceneSortableModel.RowEntry<T, K, C> row = model.rows.get(key);
                if (row == null) {
                    row = declareRow(model, key, container, plan, nodes);
                    freshRows.add(row);
                }
                plan.rows.put(key, row);
                ordered.add(row);
            }
            plan.order.put(group.getKey(), ordered);
        }
        return freshRows;
    }

    private static <T, K, C> SceneSortableModel.RowEntry<T, K, C> declareRow(
            SceneSortableModel<T, K, C> model,
            K key,
            SceneSortableModel.ContainerEntry<T, K, C> container,
            Plan<T, K, C> plan,
            Set<SceneNode> nodes
    ) {
        // The factory receives a signal whose initial value is the item recorded for this key by
        // validate.
        Signal<T> cell = model.context.domain().signal(plan.values.get(key));
        SceneSortable.Row declaration = Objects.requireNonNull(model.rowFactory.apply(cell), "row: " + key);
        fresh(declaration.content, "row " + key);
        plan.created.add(declaration.content);
        tree(declaration.content, nodes, "row " + key);
        // Each handle must lie inside this row's content and appear once by identity; a repeated
        // handle object fails the add and throws.
        Set<SceneNode> handles = Collections.newSetFromMap(new IdentityHashMap<>());
        for (SceneNode handle : declaration.handles) {
            if (!SceneDragSupport.within(handle, declaration.content) || !handles.add(handle)) {
                throw new IllegalArgumentException("排序把手必须是当前行内的唯一节点: " + key + " / " + handle.id());
            }
        }
        return new SceneSortableModel.RowEntry<>(
                model.context.domain(),
                key,
                cell,
                model.context.domain().signal(container),
                declaration
        );
    }

    private static <T, K, C> void bindDeclarations(
            SceneSortableModel<T, K, C> model,
            Plan<T, K, C> plan,
            List<SceneSortableModel.RowEntry<T, K, C>> freshRows
    ) {
        for (SceneSortableModel.ContainerEntry<T, K, C> container : plan.containers.values()) {
            // Containers reused from the model are skipped. New ones are bound as targets keyed by
            // ContainerTarget, with acceptance delegated to model.accepts.
            if (!model.containers.containsKey(container.key)) {
                model.bindTarget(
                        container.declaration.root,
                        new SceneSortableKeys.ContainerTarget<>(container.key),
                        source -> model.accepts(container, source)
                );
            }
        }
        for (SceneSortableModel.RowEntry<T, K, C> row : freshRows) {
            // Rows are built only after every declaration has passed its checks. The resulting
            // node is recorded so a later failure can release it.
            model.buildRow(row);
            plan.created.add(row.node);
        }
    }

    /**
     * Rejects a null group, a null group key, a repeated group key, a null item or a null derived
     * key. Item keys must be unique across all groups, e.g. if group A holds x and group B holds
     * an item with the same key, the error names B. The values map is filled as a side effect.
     */
    private static <T, K, C> Map<C, List<K>> validate(
            SceneSortableModel<T, K, C> model,
            List<SceneSortable.Group<C, T>> groups,
            Map<K, T> values
    ) {
        Map<C, List<K>> result = new LinkedHashMap<>();
        Set<K> keys = new HashSet<>();
        for (SceneSortable.Group<C, T> group : groups) {
            Objects.requireNonNull(group, "group");
            Objects.requireNonNull(group.key, "group key");
            if (result.containsKey(group.key)) {
                throw new IllegalArgumentException("排序 group 键重复: " + group.key);
            }
            List<K> ordered = new ArrayList<>();
            for (T value : group.items) {
                Objects.requireNonNull(value, "item: " + group.key);
                K key = Objects.requireNonNull(model.key.apply(value), "sortable key: " + group.key);
                if (!keys.add(key)) {
                    throw new IllegalArgumentException("排序 scope 条目键重复: group=" + group.key + ", key=" + key);
                }
                values.put(key, value);
                ordered.add(key);
            }
            result.put(group.key, ordered);
        }
        return result;
    }

    /**
     * A usable node is non-null, not destroyed, has no runtime, no parent and no logical owner.
     */
    static void fresh(SceneNode node, String role) {
        if (node == null
                || node.destroyed()
                || node.runtime() != null
                || node.parent() != null
                || node.logicalOwner() != null) {
            throw new IllegalArgumentException("排序 factory 返回不可拥有的节点: " + role + " / " + (node == null ? "null" : node.id()));
        }
    }

    /**
     * Walks the subtree depth-first. It throws when a node is destroyed, already has a runtime, or
     * was already seen in this preparation, or when a child's parent is not the node listing it.
     */
    private static void tree(SceneNode node, Set<SceneNode> seen, String role) {
        if (node.destroyed() || node.runtime() != null || !seen.add(node)) {
            throw new IllegalArgumentException("排序 factory 子树身份冲突: " + role + " / " + node.id());
        }
        for (SceneNode child : node.children()) {
            if (child.parent() != node) {
                throw new IllegalArgumentException("排序 factory 子树归属冲突: " + role + " / " + child.id());
            }
            tree(child, seen, role);
        }
    }
}
