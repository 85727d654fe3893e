/*
 * Runtime model behind a sortable control: it turns a signal of declared groups into row entries
 * keyed by row key and container entries keyed by container key, and mounts each container's root
 * plus an overlay layer under one ROW-axis root node. Each groups change runs apply, which builds
 * a plan, lets motion capture layout, moves row nodes into their containers in plan order, swaps
 * in the new maps and bumps revision. The rows and containers maps are shared with the
 * interaction, motion and projection helpers, which all receive this model. Cleanup registered on
 * the root clears interaction, motion and both maps.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.BindingActivation;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.runtime.SceneRuntime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * 排序控件的运行时模型，持有行槽、容器槽，并把分组声明同步到场景节点。
 */
final class SceneSortableModel<T, K, C> {
    /**
     * Per-row slot that survives regrouping; node stays unset until buildRow runs, and relocateAll
     * and reconcileRows dereference it, so it must be built before a plan reaches them.
     */
    static final class RowEntry<T, K, C> {
        final K key;
        final Signal<T> value;
        final Signal<ContainerEntry<T, K, C>> container;

        /**
         * Seeded from container's value at construction and reset to the same entry in
         * relocateAll; buildRow reads placed, not container, for layout, source anchor and drop
         * acceptance.
         */
        final Signal<ContainerEntry<T, K, C>> placed;
        final Signal<SceneSortableMotion.Offset> offset;
        final SceneSortable.Row declaration;
        SceneNode node;

        RowEntry(ReactiveDomain domain, K key, Signal<T> value, Signal<ContainerEntry<T, K, C>> container, SceneSortable.Row declaration) {
            this.key = key; this.value = value; this.container = container; this.declaration = declaration;
            placed = domain.signal(container.get()); offset = domain.signal(SceneSortableMotion.Offset.ZERO);
        }
    }

    /**
     * After reconcileRows, rows and displayed both point at the same ordered list taken from the
     * plan.
     */
    static final class ContainerEntry<T, K, C> {
        final C key;

        final SceneSortable.Container declaration;
        List<RowEntry<T, K, C>> rows = new ArrayList<>();
        List<RowEntry<T, K, C>> displayed = new ArrayList<>();
        ContainerEntry(C key, SceneSortable.Container declaration) { this.key = key; this.declaration = declaration; }
    }

    final ScenePageContext context; final SceneRuntime runtime; final SceneNode root;
    final ReadableSignal<SceneSortable.Options<T, C>> options; final Function<T, K> key; final Function<C, SceneSortable.Container> containerFactory;
    final Function<ReadableSignal<T>, SceneSortable.Row> rowFactory; final Function<ReadableSignal<T>, SceneNode> previewFactory; final Consumer<SceneSortable.Move<K, C>> onMove;
    /**
     * Insertion-ordered maps, so iterating containers yields the order in which they were put in.
     */
    final Map<K, RowEntry<T, K, C>> rows = new LinkedHashMap<>(); final Map<C, ContainerEntry<T, K, C>> containers = new LinkedHashMap<>();
    final SceneDragDrop<Object> scope; final SceneSortableInteraction<T, K, C> interaction; final SceneSortableMotion<T, K, C> motion; final SceneSortableProjection<T, K, C> projection;
    /**
     * modelRevision is the private counter; revision publishes it after each successful apply, so
     * the projection binding re-runs after a regroup even when feedback is unchanged.
     */
    final Signal<Long> revision; private long modelRevision; final SceneNode layer;

    SceneSortableModel(ScenePageContext context, ReadableSignal<List<SceneSortable.Group<C, T>>> groups, Function<T, K> key, Function<C, SceneSortable.Container> containerFactory, Function<ReadableSignal<T>, SceneSortable.Row> rowFactory, Function<ReadableSignal<T>, SceneNode> previewFactory, Consumer<SceneSortable.Move<K, C>> onMove, ReadableSignal<SceneSortable.Options<T, C>> options) {
        this.context = context; runtime = context.runtime(); this.key = key; this.containerFactory = containerFactory; this.rowFactory = rowFactory; this.previewFactory = previewFactory;
        // The drag scope uses closest-center collision with an empty drop callback.
        this.onMove = onMove; this.options = options; scope = SceneDragDrop.create(context, SceneDragDrop.Collision.CLOSEST_CENTER, drag -> { });
        root = new SceneNode().axis(SceneNode.Axis.ROW).size(Size.fill(1), Size.natural());
        // Motion's constructor calls options(), so options must already be assigned, as it is
        // above.
        revision = context.domain().signal(0L); interaction = new SceneSortableInteraction<>(this); motion = new SceneSortableMotion<>(this);
        projection = new SceneSortableProjection<>(this); root.control(new SceneSortablePresentation(this)); layer = SceneSortablePresentation.layer(this); root.add(layer);
        // Reading motionPolicy inside the supplier makes this binding fire when the motion policy
        // changes even if options stay the same.
        root.bind(SceneControlBindings.declaration(() -> { context.motionPolicy().get(); return options(); }, (_node, value) -> motion.policyChanged(value)));
        root.bind(SceneControlBindings.declaration(groups, (_node, value) -> apply(value)));
        root.bind(SceneControlBindings.declaration(() -> { revision.get(); return interaction.feedback.get(); }, (_node, value) -> projection.apply(value)));
        // The activation does nothing itself; it only registers teardown of interaction and motion
        // with the binding owner.
        root.bind((_runtime, _node, owner) -> { owner.own(() -> { interaction.clear(); motion.clear(); }); return new BindingActivation() { public void refresh() { } public void close() { } }; });
        root.own(() -> { rows.clear(); containers.clear(); });
    }
    SceneSortable.Options<T, C> options() { return Objects.requireNonNull(options.get(), "sortable options"); }
    /**
     * Yields null for any carrier that is not a SourceKey and for a key no longer in rows.
     */
    RowEntry<T, K, C> source(Object carrier) { return carrier instanceof SceneSortableKeys.SourceKey<?> ? rows.get(((SceneSortableKeys.SourceKey<?>) carrier).key) : null; }
    boolean accepts(ContainerEntry<T, K, C> container, Object carrier) {
        RowEntry<T, K, C> row = source(carrier);
        // Options are re-read on every call, so both the draggable and accepts predicates see the
        // current values.
        return row != null && options().draggable.test(row.value.get()) && options().accepts.test(container.key, row.value.get());
    }
    void bindTarget(SceneNode node, Object docking, Predicate<Object> candidate) {
        // Each read builds fresh droppable options around the given candidate predicate.
        ReadableSignal<SceneDroppable.Options<Object>> policy = () -> new SceneDroppable.Options<Object>().accepts(candidate);
        // The target registration is owned by the binding owner, so it is released together with
        // the binding.
        node.bind((_runtime, target, owner) -> { owner.own(scope.target(_runtime, docking, target, policy)); return new BindingActivation() { public void refresh() { } public void close() { } }; });
    }
    void buildRow(RowEntry<T, K, C> row) {
        SceneDraggable.State state = SceneDraggable.state(context.domain());
        // Reads options and row.placed, so the drag policy is rebuilt when either changes; the
        // source anchor is the placed container's root.
        ReadableSignal<SceneDraggable.Options> policy = () -> { SceneSortable.Options<T, C> current = options();
            SceneDraggable.Options base = scope.draggable(new SceneSortableKeys.SourceKey<>(row.key), new SceneDraggable.Options().handles(row.declaration.handles).sourceContent(row.declaration.content).preserveSlot().sourceAnchor(row.placed.get().declaration.root).autoScroll(current.autoScroll).autoScrollSpeed(current.autoScrollSpeed));
            // The interaction observer wraps the base observer, so the interaction sees drag
            // events and can pass them on.
            return base.observer(interaction.observer(row, base.observer())); };
        SceneNode visual = new SceneNode().size(Size.fill(1), Size.natural()).control(new SceneSortableRow(this, row)).add(row.declaration.content);
        // Horizontal layout gives natural width, any other layout fills the width; the outer node
        // below gets the same rule.
        visual.bind(NodeBinding.value(() -> row.placed.get().declaration.layout, (node, layout) -> node.size(layout == SceneSortable.Layout.HORIZONTAL
            ? Size.natural()
            : Size.fill(1), Size.natural())));
        row.node = SceneDraggable.create(context, visual, state, policy);
        // Sets the initial size directly before the same rule is bound.
        row.node.size(row.placed.get().declaration.layout == SceneSortable.Layout.HORIZONTAL ? Size.natural() : Size.fill(1), Size.natural());
        row.node.bind(NodeBinding.value(() -> options().draggable.test(row.value.get()), SceneNode::enabled));
        row.node.bind(NodeBinding.value(() -> row.placed.get().declaration.layout, (node, layout) -> node.size(layout == SceneSortable.Layout.HORIZONTAL
            ? Size.natural()
            : Size.fill(1), Size.natural())));
        // Each row is also a drop target keyed by RowTarget, accepting whatever its placed
        // container accepts.
        bindTarget(row.node, new SceneSortableKeys.RowTarget<>(row.key), carrier -> accepts(row.placed.get(), carrier));
    }

    private void apply(List<SceneSortable.Group<C, T>> declaredGroups) {
        SceneSortableDeclarations.Plan<T, K, C> plan = SceneSortableDeclarations.prepare(this, declaredGroups);
        // Layout is only captured while a preview is showing.
        motion.prepareIfShowing();
        try {
            mountDestinations(plan);
            // Order matters: new container roots are mounted first so moved rows have an attached
            // parent, and removed containers are dropped only at the end; on failure,
            // plan.releaseUnattached gets the error, revision is not bumped and the error is
            // rethrown.
            syncValues(plan); relocateAll(plan); reconcileRows(plan); finishContainers(plan);
            revision.set(modelRevision += 1L);
        } catch (RuntimeException | Error failure) { plan.releaseUnattached(failure); throw failure; }
    }
    private void mountDestinations(SceneSortableDeclarations.Plan<T, K, C> plan) {
        List<SceneNode> mounted = new ArrayList<>();
        for (ContainerEntry<T, K, C> value : containers.values()) mounted.add(value.declaration.root);
        for (ContainerEntry<T, K, C> value : plan.containers.values()) if (!containers.containsKey(value.key)) mounted.add(value.declaration.root);
        // Current container roots come first, then roots new in the plan, with layer last.
        mounted.add(layer); runtime.reconcile(root, mounted, root, true);
    }
    private void syncValues(SceneSortableDeclarations.Plan<T, K, C> plan) {
        // The rows map is replaced by the plan's rows; every key in plan.values must exist there,
        // since get is dereferenced directly.
        rows.clear(); rows.putAll(plan.rows); for (Map.Entry<K, T> value : plan.values.entrySet()) rows.get(value.getKey()).value.set(value.getValue());
    }
    private void relocateAll(SceneSortableDeclarations.Plan<T, K, C> plan) {
        for (ContainerEntry<T, K, C> container : plan.containers.values()) for (RowEntry<T, K, C> row : plan.order.get(container.key)) {
            // Only nodes attached to a runtime and under a different items node are relocated;
            // others are placed by reconcileRows.
            row.container.set(container); row.placed.set(container); if (row.node.runtime() != null && row.node.parent() != container.declaration.items) runtime.relocate(row.node, container.declaration.items);
        }
    }
    private void reconcileRows(SceneSortableDeclarations.Plan<T, K, C> plan) {
        for (ContainerEntry<T, K, C> container : plan.containers.values()) {
            List<RowEntry<T, K, C>> ordered = plan.order.get(container.key); List<SceneNode> children = new ArrayList<>();
            // Reconciling sets each container's children to exactly the plan order.
            for (RowEntry<T, K, C> row : ordered) children.add(row.node); runtime.reconcile(container.declaration.items, children, container.declaration.items, true);
            container.rows = ordered; container.displayed = ordered;
        }
    }
    private void finishContainers(SceneSortableDeclarations.Plan<T, K, C> plan) {
        containers.clear(); containers.putAll(plan.containers); List<SceneNode> finalRoots = new ArrayList<>();
        // Re-reconciles the root in plan order with layer last, which drops roots of containers
        // absent from the plan.
        for (ContainerEntry<T, K, C> container : containers.values()) finalRoots.add(container.declaration.root); finalRoots.add(layer); runtime.reconcile(root, finalRoots, root, true);
    }
    /**
     * Key of the row after source in its logical container: for rows [a, b, c], b gives c, while c
     * or a row not in the list gives null.
     */
    K successor(RowEntry<T, K, C> source) { List<RowEntry<T, K, C>> rows = source.container.get().rows; int index = rows.indexOf(source); return index >= 0 && index + 1 < rows.size() ? rows.get(index + 1).key : null; }
}
