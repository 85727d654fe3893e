/*
 * Turns one flat list of arrangement entries into ordered geometry groups. publish indexes the
 * entries by node and rejects duplicates, then collects modal nodes in depth-first tree order. It
 * partitions entries by their nearest layer-or-modal ancestor, drops layered parts unrelated to
 * the last modal, and sorts parts by modal scope and then unlayered before layered. Each part
 * becomes a group, and the groups are passed to SceneGeometry together with that modal and all
 * entries.
 */
package club.jalsavex.uilib.ui.scene.layout;

import club.jalsavex.uilib.ui.scene.control.SceneLayer;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 将同一批排列结果按层与 modal 作用域分组并排序。
 */
final class ScenePresentationOrder {

    /**
     * A group under construction: root is the boundary node that gathers the entries, layer is the
     * nearest ancestor with a layer policy, and scope is the nearest modal ancestor.
     */
    private static final class Part {
        final SceneNode root;
        final SceneNode layer;
        final SceneNode scope;
        final SceneLayer.Policy policy;
        final List<SceneGeometryView.Entry> entries = new ArrayList<>();

        Part(SceneNode root, SceneNode layer, SceneNode scope, SceneLayer.Policy policy) {
            this.root = root;
            this.layer = layer;
            this.scope = scope;
            this.policy = policy;
        }
    }

    /** 由排列条目生成分组几何；最后收集到的 modal 作为当前 modal。 */
    static SceneGeometry publish(List<SceneNode> roots, List<SceneGeometryView.Entry> entries,
                                 LayoutBox viewport, Map<SceneNode, Boolean> sources) {
        Map<SceneNode, SceneGeometryView.Entry> index = new IdentityHashMap<>();
        for (SceneGeometryView.Entry entry : entries) {
            // A node arranged twice in the same batch throws instead of being silently overwritten
            // in the index.
            if (index.put(entry.node, entry) != null) throw new IllegalArgumentException(
                    "\u540c\u6279\u6392\u5217\u91cd\u590d: node=" + entry.node.id());
        }
        List<SceneNode> modalOrder = new ArrayList<>();
        // Each root starts as non-passive; modals are appended in depth-first order, so a nested
        // modal comes after its ancestors.
        for (SceneNode root : roots) collectModals(root, index, false, modalOrder);
        Set<SceneNode> modals = Collections.newSetFromMap(new IdentityHashMap<>());
        modals.addAll(modalOrder);
        Map<SceneNode, Integer> scopeRanks = new IdentityHashMap<>();
        // Entries outside any modal get rank 0 and sort first; the i-th collected modal gets rank
        // i + 1.
        scopeRanks.put(null, 0);
        for (int i = 0; i < modalOrder.size(); i++) scopeRanks.put(modalOrder.get(i), i + 1);
        SceneNode modal = modalOrder.isEmpty() ? null : modalOrder.get(modalOrder.size() - 1);
        List<Part> parts = new ArrayList<>();
        partition(entries, parts, modals);
        // 存在 modal 时，丢弃与其不在同一祖先链上的层；不属于任何层的部分保留。
        SceneNode active = modal;
        // While a modal is present, a layer is kept only if it lies inside the modal or contains
        // it; parts with no layer always remain.
        parts.removeIf(candidate -> candidate.layer != null
                && active != null && !inside(candidate.layer, active)
                && !inside(active, candidate.layer));
        // The list sort is stable, so parts with equal scope rank and layer flag keep the order in
        // which partition first met them.
        parts.sort(Comparator
                .comparingInt((Part candidate) -> scopeRanks.get(candidate.scope))
                .thenComparingInt(candidate -> candidate.layer == null ? 0 : 1));
        List<SceneGeometryView.Group> groups = new ArrayList<>();
        for (Part part : parts) if (!part.entries.isEmpty()) {
            groups.add(new SceneGeometryView.Group(part.root, part.layer, part.scope,
                    part.policy, part.entries));
        }
        return new SceneGeometry(groups, viewport, sources, modal, entries);
    }

    private static void collectModals(SceneNode node, Map<SceneNode, SceneGeometryView.Entry> index,
                                      boolean passive, List<SceneNode> modals) {
        // A node that was not arranged, or is hidden, disabled or destroyed, cuts off its whole
        // subtree from modal collection.
        if (!index.containsKey(node) || !node.visible() || !node.enabled() || node.destroyed()) return;
        SceneLayer.Policy policy = policy(node);
        // Once a PASSIVE layer is passed, every descendant is treated as passive.
        passive |= policy != null && policy.participation == SceneLayer.Participation.PASSIVE;
        // A modal inside a PASSIVE layer throws rather than being collected.
        if (passive && node.modal()) throw new IllegalArgumentException(
                "PASSIVE \u6240\u5c5e\u5c42\u4e0d\u80fd\u5d4c\u5957 modal: node=" + node.id());
        if (node.modal()) modals.add(node);
        for (SceneNode child : node.children()) collectModals(child, index, passive, modals);
    }

    private static void partition(List<SceneGeometryView.Entry> entries,
                                  List<Part> parts, Set<SceneNode> modals) {
        Map<SceneNode, Part> groups = new IdentityHashMap<>();
        for (SceneGeometryView.Entry entry : entries) {
            SceneNode boundary = null, layer = null, scope = null, root = entry.node;
            // The walk goes from the entry's node to the tree root. The nearest node with a layer
            // policy becomes layer, the nearest modal becomes scope, and the nearest node that is
            // either becomes boundary.
            for (SceneNode cursor = entry.node; cursor != null; cursor = cursor.parent()) {
                root = cursor;
                SceneLayer.Policy own = policy(cursor);
                if (layer == null && own != null) layer = cursor;
                if (scope == null && modals.contains(cursor)) scope = cursor;
                if (boundary == null && (own != null || modals.contains(cursor))) boundary = cursor;
            }
            // An entry with no layer or modal above it is grouped by its tree root.
            if (boundary == null) boundary = root;
            Part part = groups.get(boundary);
            if (part == null) {
                // The policy is read from the layer node, which may sit above the boundary when a
                // modal is nearer than the layer.
                part = new Part(boundary, layer, scope, layer == null ? null : policy(layer));
                groups.put(boundary, part); parts.add(part);
            }
            part.entries.add(entry);
        }
    }

    private static SceneLayer.Policy policy(SceneNode node) {
        // A node without a control has no layer policy.
        return node.control() == null ? null : node.control().layerPolicy(node);
    }

    /**
     * A node counts as inside itself, so a layer that is itself the active modal is kept.
     */
    private static boolean inside(SceneNode node, SceneNode root) {
        for (SceneNode cursor = node; cursor != null; cursor = cursor.parent())
            if (cursor == root) return true;
        return false;
    }
}
