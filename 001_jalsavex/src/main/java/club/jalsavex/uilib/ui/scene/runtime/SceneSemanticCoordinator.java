/*
 * Tracks mounted scene nodes for accessibility, each with a stable id, a reactive observation that
 * recomputes the node's semantics, and lists of default and override semantic sources. mount
 * creates the record, observe wires the recomputation, and bind adds sources. invalidate bumps a
 * per-node clock signal that the observation reads and marks the record dirty. publish refreshes
 * dirty records, then, unless nothing relevant changed, walks the roots to build a snapshot of
 * visible semantic nodes with resolved names, relations, focus, actions and geometry, and diffs it
 * against the previous snapshot. dispatch publishes and then routes a request either to focus
 * navigation or to the runtime's action handler.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.reactive.Observation;
import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.control.SceneLayer;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticId;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticRequest;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticSnapshot;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** 管理无障碍节点绑定、语义求值和发布前的运行时事实刷新。*/
final class SceneSemanticCoordinator {
    private final SceneRuntime runtime;

    private static final class Mounted {
        final SceneNode node;
        /**
         * Created once per mount and indexed in byId so requests can find the record. A remounted
         * node gets a new id.
         */
        final SceneSemanticId id = SceneSemanticId.create();
        final List<ReadableSignal<SceneSemantics>> overrides = new ArrayList<>();
        final List<ReadableSignal<SceneSemantics>> defaults = new ArrayList<>();
        /**
         * The observation reads this signal, so writing a new revision to it is how invalidate
         * forces re-evaluation even when no other dependency changed.
         */
        final Signal<Long> clock;
        long revision;
        SceneSemantics value;
        /**
         * Record of the node that this node's focus redirect resolved to in the last publish, or
         * null.
         */
        Mounted preparedFocus;
        Observation observation;

        Mounted(SceneNode node, SceneRuntime runtime) {
            this.node = node;
            this.clock = runtime.domain().signal(0L);
        }
    }

    private final Map<SceneNode, Mounted> mounted = new IdentityHashMap<>();
    private final Map<SceneSemanticId, Mounted> byId = new HashMap<>();
    /**
     * Records whose observation must be refreshed before the next snapshot, refreshed in insertion
     * order.
     */
    private final Set<Mounted> dirty = new LinkedHashSet<>();
    private SceneSemanticSnapshot snapshot = SceneSemanticSnapshot.EMPTY;
    private SceneGeometryView geometry;
    private SceneNode focus;
    private SceneNode modal;
    /**
     * Starts at Long.MIN_VALUE so the first publish cannot match the runtime revision and always
     * rebuilds.
     */
    private long factRevision = Long.MIN_VALUE;
    /**
     * Set whenever mounts, semantics or bindings change. publish clears it after rebuilding.
     */
    private boolean changed;

    SceneSemanticCoordinator(SceneRuntime runtime) {
        this.runtime = runtime;
    }

    SceneSemanticId id(SceneNode node) {
        Mounted m = mounted.get(node);
        return m == null ? null : m.id;
    }

    /**
     * Returns the node itself when it has no focus redirect, and otherwise the redirect target
     * recorded by the last publish. It returns null when that target is gone or its record has
     * been replaced by an unmount and remount.
     */
    SceneNode preparedFocusTarget(SceneNode node) {
        Mounted source = mounted.get(node);
        if (source == null) return null;
        if (source.value == null || source.value.focusTarget == null) return node;
        Mounted target = source.preparedFocus;
        return target == null || mounted.get(target.node) != target ? null : target.node;
    }

    void mount(SceneNode node) {
        Mounted m = new Mounted(node, runtime);
        mounted.put(node, m);
        byId.put(m.id, m);
        changed = true;
    }

    BindingActivation observe(SceneNode node, Owner owner) {
        Mounted m = mounted.get(node);
        // The body reads the clock so that invalidate reaches it, then evaluates describe in
        // read-only mode. The second callback only queues the record as dirty and sets changed,
        // and recomputation waits for refresh.
        m.observation = runtime.domain().observe(owner, () -> {
            m.clock.get();
            SceneSemantics next = runtime.domain().readOnly(() -> describe(m));
            if (!Objects.equals(m.value, next)) {
                // Focus targets are compared by identity. If the semantics appear, disappear or
                // redirect elsewhere, the cached target is stale, so it is dropped and the node is
                // repainted.
                if (m.preparedFocus != null && (next == null || m.value == null
                                                || m.value.focusTarget != next.focusTarget)) {
                    m.preparedFocus = null;
                    runtime.invalidatePaint(m.node);
                }
                m.value = next;
                changed = true;
            }
        }, () -> {
            dirty.add(m);
            changed = true;
        });
        // A new observation starts dirty so that the first refresh evaluates it.
        dirty.add(m);
        return new BindingActivation() {
            @Override public void refresh() { SceneSemanticCoordinator.this.refresh(m); }
            // Stops the observation and drops any pending refresh, but leaves the record mounted.
            @Override public void close() {
                m.observation.close();
                dirty.remove(m);
            }
        };
    }

    BindingActivation bind(SceneNode node, ReadableSignal<SceneSemantics> source, boolean defaults) {
        Mounted m = mounted.get(node);
        Objects.requireNonNull(source, "语义来源");
        // Close removes this same source instance and invalidates, so the node re-evaluates
        // without it.
        List<ReadableSignal<SceneSemantics>> declarations = defaults ? m.defaults : m.overrides;
        declarations.add(source);
        invalidate(node);
        return new BindingActivation() {
            @Override public void refresh() { }
            @Override public void close() {
                declarations.remove(source);
                invalidate(node);
            }
        };
    }

    /**
     * Starts from the control's semantics. With none, it falls back to a button named by the node
     * text when the node is clickable, or to a group when it is modal. It then merges every
     * default source and after them every override source, in binding order.
     */
    private SceneSemantics describe(Mounted m) {
        SceneNode node = m.node;
        SceneSemantics value = node.control() == null ? null : node.control().semantics(node);
        if (value == null && node.clickAction() != null) {
            value = SceneSemantics.builder(SceneSemantics.Role.BUTTON).name(node.text()).build();
        }
        if (value == null && node.modal()) value = SceneSemantics.builder(SceneSemantics.Role.GROUP).build();
        for (ReadableSignal<SceneSemantics> source : m.defaults) value = SceneSemantics.merge(value, source.get());
        for (ReadableSignal<SceneSemantics> source : m.overrides) value = SceneSemantics.merge(value, source.get());
        return value;
    }

    void invalidate(SceneNode node) {
        Mounted m = mounted.get(node);
        if (m == null) return;
        // Increments the revision and writes it to the clock, so the observation sees a new value;
        // for example, revision 3 becomes 4.
        m.clock.set(m.revision += 1L);
        dirty.add(m);
        changed = true;
    }

    void unmount(SceneNode node) {
        Mounted m = mounted.remove(node);
        if (m == null) return;
        byId.remove(m.id);
        dirty.remove(m);
        changed = true;
    }

    private void refresh(Mounted m) {
        // Only records that are still dirty and still the current mount for their node are
        // refreshed. Removing from dirty first makes a re-entrant refresh of the same record a
        // no-op.
        if (!dirty.remove(m) || mounted.get(m.node) != m) return;
        m.observation.refresh();
    }

    private void refresh() {
        // Iterates over a copy because refreshing mutates dirty.
        for (Mounted m : new ArrayList<>(dirty)) refresh(m);
    }

    SceneSemanticSnapshot publish(SceneGeometryView next) {
        refresh();
        SceneNode focused = runtime.focusRouter().focused().get();
        SceneNode active = runtime.activeModal();
        // Fast path: the previous snapshot is returned when no semantics changed and the geometry
        // object, focus, active modal and runtime revision all equal those seen at the last
        // publish.
        if (!changed && geometry == next && focus == focused && modal == active
                && factRevision == runtime.revision()) {
            return snapshot;
        }
        Map<SceneNode, SceneSemantics> visible = new IdentityHashMap<>();
        List<SceneNode> order = new ArrayList<>();
        Map<SceneNode, List<SceneNode>> relationTargets = new IdentityHashMap<>();
        // Fills the visible semantics and the pre-order node order, and records for every visited
        // node which nodes a relation pointing at it resolves to.
        for (SceneNode root : runtime.roots()) collect(root, next, visible, order, relationTargets);
        Map<SceneNode, String> names = new IdentityHashMap<>();
        // Each node gets a fresh visiting set, so labelledBy cycles end with an empty part instead
        // of recursing. Results are memoised in names across nodes.
        for (SceneNode n : order) {
            resolveName(n, visible, relationTargets, names,
                    Collections.newSetFromMap(new IdentityHashMap<>()));
        }
        // Maps each redirect target to the first node in order that redirects focus to it, so that
        // only one node reports focus when that target is focused.
        Map<SceneNode, SceneNode> focusRepresentatives = new IdentityHashMap<>();
        for (SceneNode n : order) {
            SceneSemantics s = visible.get(n);
            SceneNode target = focusTarget(n, s);
            Mounted m = mounted.get(n);
            Mounted prepared = s.focusTarget == null || target == null
                    ? null : mounted.get(target);
            // Repaints only when the prepared target differs from the last publish.
            if (m.preparedFocus != prepared) {
                m.preparedFocus = prepared;
                runtime.invalidatePaint(n);
            }
            if (s.focusTarget != null && target != null) focusRepresentatives.putIfAbsent(target, n);
        }
        List<SceneSemanticSnapshot.Entry> entries = new ArrayList<>();
        SceneSemanticId focusId = null;
        SceneSemanticId modalId = null;
        for (SceneNode node : order) {
            Mounted m = mounted.get(node);
            SceneSemantics s = visible.get(node);
            SceneNode actual = focusTarget(node, s);
            SceneNode parent = node.parent();
            while (parent != null && !visible.containsKey(parent)) parent = parent.parent();
            List<SceneNode> labelNodes = relationNodes(s.labelledBy, relationTargets);
            List<SceneNode> descriptionNodes = relationNodes(s.describedBy, relationTargets);
            List<SceneSemanticId> labels = relations(labelNodes);
            List<SceneSemanticId> descriptions = relations(descriptionNodes);
            SceneSemantics.Builder values = s.toBuilder();
            // An explicit name or description wins. Otherwise the name is the labelledBy text
            // resolved earlier, and the description joins the names of the describedBy nodes.
            if (s.values.name == null && s.labelledBy != null) values.name(names.get(node));
            if (s.values.description == null && s.describedBy != null) {
                values.description(relationText(descriptionNodes, names));
            }
            boolean enabled = enabled(node);
            boolean interactive = runtime.interactive(node);
            boolean focusable = actual != null && actual.focusable();
            EnumSet<SceneSemantics.Action> actions = actions(node, s);
            // Non-interactive nodes keep their entry but expose no actions.
            if (!interactive) actions.clear();
            SceneGeometryView.Entry entry = next.get(node);
            LayoutBox box = entry == null ? null : entry.box;
            LayoutBox clip = entry == null ? null : entry.clip;
            // A node is offscreen when the geometry has no box for it or its visible region is
            // empty.
            boolean offscreen = box == null || next.visibleRegion(node).empty();
            // A node reports focus when it or its redirect target holds focus, unless an earlier
            // node already represents that target. For example, if two nodes redirect to the same
            // field, only the first reports focus.
            boolean isFocused = (focused == node || actual != null && focused == actual)
                    && (!focusRepresentatives.containsKey(focused)
                    || focusRepresentatives.get(focused) == node);
            if (isFocused) focusId = m.id;
            if (node == active) modalId = m.id;
            entries.add(new SceneSemanticSnapshot.Entry(m.id,
                    parent == null ? null : mounted.get(parent).id, values.build().values,
                    enabled, focusable, isFocused, interactive, offscreen, box, clip,
                    labels, descriptions, actions));
        }
        List<SceneSemanticId> added = new ArrayList<>();
        List<SceneSemanticId> updated = new ArrayList<>();
        List<SceneSemanticId> removed = new ArrayList<>();
        Set<SceneSemanticId> present = new LinkedHashSet<>();
        // Diffs by id: ids not in the previous snapshot are added, changed entries are updated,
        // and previous ids now absent are removed.
        for (SceneSemanticSnapshot.Entry entry : entries) {
            present.add(entry.id);
            SceneSemanticSnapshot.Entry old = snapshot.get(entry.id);
            if (old == null) added.add(entry.id);
            else if (!old.equals(entry)) updated.add(entry.id);
        }
        for (SceneSemanticSnapshot.Entry old : snapshot.entries) {
            if (!present.contains(old.id)) removed.add(old.id);
        }
        // A new snapshot with an incremented revision is built only when something differs,
        // including a pure reordering. Otherwise the previous snapshot object is returned
        // unchanged.
        if (!added.isEmpty() || !updated.isEmpty() || !removed.isEmpty()
                || !Objects.equals(snapshot.focused, focusId)
                || !Objects.equals(snapshot.currentModal, modalId)
                || !sameOrder(snapshot.entries, entries)) {
            snapshot = new SceneSemanticSnapshot(snapshot.revision + 1L, entries, focusId, modalId,
                    added, updated, removed);
        }
        // Records the inputs that the next fast-path check compares against.
        geometry = next;
        focus = focused;
        modal = active;
        factRevision = runtime.revision();
        changed = false;
        return snapshot;
    }

    /**
     * Compares ids position by position.
     */
    private boolean sameOrder(List<SceneSemanticSnapshot.Entry> a, List<SceneSemanticSnapshot.Entry> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) if (!a.get(i).id.equals(b.get(i).id)) return false;
        return true;
    }

    /**
     * Skips unmounted, hidden, destroyed or retired nodes, and whole subtrees under passive
     * layers, layers whose source is unavailable, or excluded semantics. A node with a role is
     * added and becomes its own relation target, while a node without one passes up its
     * descendants' targets. Scroll decorations are collected, but their targets are not passed up.
     */
    private List<SceneNode> collect(SceneNode node,
                                    SceneGeometryView geometry,
                                    Map<SceneNode, SceneSemantics> output,
                                    List<SceneNode> order,
                                    Map<SceneNode, List<SceneNode>> relationTargets) {
        if (!mounted.containsKey(node) || !node.visible()
                || node.destroyed() || node.retired()) {
            return Collections.emptyList();
        }
        SceneLayer.Policy layer = node.control() == null ? null
                : node.control().layerPolicy(node);
        if (layer != null && (layer.participation == SceneLayer.Participation.PASSIVE
                || !geometry.layerSourceAvailable(node))) return Collections.emptyList();
        SceneSemantics value = mounted.get(node).value;
        if (value != null && Boolean.TRUE.equals(value.excluded)) return Collections.emptyList();
        boolean semantic = value != null && value.values.role != null;
        if (semantic) {
            output.put(node, value);
            order.add(node);
        }
        List<SceneNode> content = new ArrayList<>();
        for (SceneNode child : node.children()) {
            content.addAll(collect(child, geometry, output, order, relationTargets));
        }
        for (SceneNode child : runtime.scrollDecorations(node)) {
            collect(child, geometry, output, order, relationTargets);
        }
        List<SceneNode> targets = semantic ? Collections.singletonList(node) : content;
        relationTargets.put(node, targets);
        return targets;
    }

    /**
     * Expands each referenced node to its relation targets in first-seen order. It drops
     * duplicates and references that were not collected in this publish.
     */
    private List<SceneNode> relationNodes(List<SceneNode> nodes,
                                          Map<SceneNode, List<SceneNode>> targets) {
        Set<SceneNode> result = new LinkedHashSet<>();
        if (nodes != null) for (SceneNode node : nodes) {
            List<SceneNode> actual = targets.get(node);
            if (actual != null) result.addAll(actual);
        }
        return new ArrayList<>(result);
    }

    private List<SceneSemanticId> relations(List<SceneNode> nodes) {
        List<SceneSemanticId> result = new ArrayList<>();
        for (SceneNode node : nodes) result.add(mounted.get(node).id);
        return result;
    }

    /**
     * Uses the explicit name first, then the labelledBy names joined by single spaces with empty
     * ones skipped, then the node text, then an empty string. When labelledBy is set but yields
     * nothing, the result is empty rather than the node text.
     */
    private String resolveName(SceneNode node,
                               Map<SceneNode, SceneSemantics> visible,
                               Map<SceneNode, List<SceneNode>> targets,
                               Map<SceneNode, String> names,
                               Set<SceneNode> visiting) {
        if (names.containsKey(node)) return names.get(node);
        SceneSemantics s = visible.get(node);
        if (s == null || !visiting.add(node)) return "";
        String value = s.values.name;
        if (value == null && s.labelledBy != null) {
            StringBuilder text = new StringBuilder();
            for (SceneNode label : relationNodes(s.labelledBy, targets)) {
                String part = resolveName(label, visible, targets, names, visiting);
                if (part.isEmpty()) continue;
                if (text.length() > 0) text.append(' ');
                text.append(part);
            }
            value = text.toString();
        }
        if (value == null) value = node.text();
        if (value == null) value = "";
        visiting.remove(node);
        names.put(node, value);
        return value;
    }

    /**
     * Joins the non-empty resolved names with single spaces.
     */
    private String relationText(List<SceneNode> nodes, Map<SceneNode, String> names) {
        StringBuilder value = new StringBuilder();
        for (SceneNode node : nodes) {
            String text = names.get(node);
            if (text == null || text.isEmpty()) continue;
            if (value.length() > 0) value.append(' ');
            value.append(text);
        }
        return value.toString();
    }

    /**
     * Returns the redirect target, or the node itself, only when it is mounted and is the node or
     * one of its descendants. Otherwise it returns null.
     */
    private SceneNode focusTarget(SceneNode node, SceneSemantics s) {
        SceneNode target = s.focusTarget == null ? node : s.focusTarget;
        if (!mounted.containsKey(target)) return null;
        for (SceneNode parent = target; parent != null; parent = parent.parent()) {
            if (parent == node) return target;
        }
        return null;
    }

    /**
     * Declared actions, plus FOCUS when the resolved target is focusable and interactive, plus
     * ACTIVATE when the node is clickable. All of them are cleared if the node or any ancestor is
     * disabled.
     */
    private EnumSet<SceneSemantics.Action> actions(SceneNode node, SceneSemantics s) {
        EnumSet<SceneSemantics.Action> actions = EnumSet.noneOf(SceneSemantics.Action.class);
        if (s.actions != null) actions.addAll(s.actions);
        SceneNode target = focusTarget(node, s);
        if (target != null && target.focusable() && runtime.interactive(target)) {
            actions.add(SceneSemantics.Action.FOCUS);
        }
        if (node.clickAction() != null) actions.add(SceneSemantics.Action.ACTIVATE);
        if (!enabled(node)) actions.clear();
        return actions;
    }

    private static boolean enabled(SceneNode node) {
        for (SceneNode n = node; n != null; n = n.parent()) if (!n.enabled()) return false;
        return true;
    }

    /**
     * Publishes first so the request is checked against current entries. It rejects unknown ids,
     * actions the entry does not list, and non-interactive nodes, and it refuses text setting and
     * submit while composition is active.
     */
    boolean dispatch(SceneSemanticRequest request, SceneGeometryView geometry) {
        publish(geometry);
        Mounted m = byId.get(request.target);
        SceneSemanticSnapshot.Entry entry = snapshot.get(request.target);
        if (m == null || entry == null || !entry.actions.contains(request.action)
                || !runtime.interactive(m.node)) return false;
        SceneSemantics s = m.value;
        if ((request.action == SceneSemantics.Action.SET_TEXT
                || request.action == SceneSemantics.Action.SUBMIT)
                && runtime.semanticCompositionActive(m.node)) return false;
        if (request.action == SceneSemantics.Action.FOCUS) {
            SceneNode target = focusTarget(m.node, s);
            return target != null && target.focusable()
                    && runtime.focusRouter().navigateTo(runtime.captureMount(target));
        }
        return runtime.invokeSemanticAction(m.node, request);
    }

    /**
     * Drops all records and cached inputs, and returns the cleared snapshot, which also becomes
     * the current one.
     */
    SceneSemanticSnapshot clear() {
        mounted.clear();
        byId.clear();
        dirty.clear();
        geometry = null;
        modal = null;
        focus = null;
        return snapshot = snapshot.cleared();
    }
}
