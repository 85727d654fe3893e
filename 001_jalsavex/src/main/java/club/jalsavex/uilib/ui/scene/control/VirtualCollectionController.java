/*
 * Presents a keyed list of items as a scroll column in which only a window of rows exists as scene
 * nodes. On each run inside a reactive observation, settle turns the source list into keys,
 * updates a height index, picks the keys whose rows must exist, and reconciles the root's children
 * to those rows in list order. arrange stacks the rows at offsets taken from the index and records
 * their measured heights, and the geometry callback writes those heights back and keeps the scroll
 * position anchored. Focus traversal walks logical positions; when it reaches a row that has no
 * node yet, it stores that key and returns waiting until settle builds the row. attach must run
 * before the node is bound, because the binding, the geometry callback and focus traversal all use
 * the positioning helper that attach creates.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.Observation;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.input.SceneFocusTraversal;
import club.jalsavex.uilib.ui.scene.input.SceneNavigationEvent;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.runtime.BindingActivation;
import club.jalsavex.uilib.ui.scene.runtime.SceneFocusRouter;
import club.jalsavex.uilib.ui.scene.runtime.SceneRuntime;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Acts as the control of the root node passed to attach, where T is the item type and K is the
 * business key derived from each item.
 */
final class VirtualCollectionController<T, K> implements SceneControl {
    private final ScenePageContext page;
    private final SceneRuntime runtime;
    private final ReadableSignal<List<T>> source;
    private final Function<T, K> key;
    /**
     * Builds a fresh row node from a per-row signal; the signal is reused across settles so an
     * existing row receives new values without being rebuilt.
     */
    private final Function<ReadableSignal<T>, SceneNode> declaration;
    private final ReadableSignal<SceneVirtualList.Options> options;
    /**
     * Combined with the metrics layout key in settle; any change to the pair discards the measured
     * heights.
     */
    private final ReadableSignal<?> measurementCondition;
    private final ReadableSignal<SceneControlMetrics> controlMetrics;
    /**
     * The condition list applied at the last height reconcile, compared with equals, so a list
     * holding equal elements counts as unchanged.
     */
    private Object measuredCondition;
    /**
     * Pairs a key with the signal that feeds its item and the node built from that signal.
     */
    private static final class Row<T, K> {
        final K key;
        final Signal<T> value;
        final SceneNode node;
        Row(K key, Signal<T> value, SceneNode node) {
            this.key = key;
            this.value = value;
            this.node = node;
        }
    }

    /**
     * Holds the key order, per-key heights and start offsets; the code here treats a negative
     * position as a key that is not in the index.
     */
    private final VirtualHeightIndex<K> heights = new VirtualHeightIndex<>();
    /**
     * Latest item per key, used to detect content changes and to test whether a key still exists.
     */
    private final Map<K, T> values = new HashMap<>();
    /**
     * Instantiated rows, rewritten in logical position order at the end of each successful settle.
     */
    private final Map<K, Row<T, K>> rows = new LinkedHashMap<>();
    /**
     * Read by settle and listed as an arrangement dependency, so every bump re-runs settle and
     * re-arranges the rows.
     */
    private final Signal<Long> viewRevision;
    /**
     * Bumped only when key order changes; readers of positions and counts depend on it, so pure
     * content edits do not refresh semantics.
     */
    private final Signal<Long> logicalRevision;
    private long logicalClock;
    private SceneSemantics.Role semanticRole = SceneSemantics.Role.LIST;
    private SceneSemantics.Role itemSemanticRole = SceneSemantics.Role.LIST_ITEM;
    /**
     * Row node to height from the last arrange; -1 marks a row that was not a flow child, which
     * geometry then omits from the index.
     */
    private final Map<SceneNode, Integer> measured = new HashMap<>();
    private List<K> order = Collections.emptyList();
    private SceneNode root;
    /**
     * Viewport inner size, scroll offset, estimate and gap as last applied; settle compares them
     * to detect a needed height reset.
     */
    private int width;
    private int height;
    private int offset;
    private int estimate;
    private int gap;
    @Override
    public int inspectionLogicalItemCount(SceneNode node) {
        return order.size();
    }
    @Override
    public int inspectionInstantiatedItemCount(SceneNode node) {
        return rows.size();
    }
    /**
     * Long.MIN_VALUE never equals a real metrics revision, so the first settle after binding
     * always resets the heights.
     */
    private long metrics = Long.MIN_VALUE;
    private long revision;
    /**
     * Key kept instantiated because a traversal cursor is waiting for that row.
     */
    private K navigationKey;
    /**
     * Visible keys kept alive while a directional search runs over them as one group.
     */
    private Set<K> directionalEntryKeys = Collections.emptySet();
    private VirtualCollectionPosition<K> positioning;
    /**
     * Set when key order changes and cleared at the end of the next geometry pass; while set,
     * settle and geometry skip beginning a new scroll anchor.
     */
    private boolean dataChanged;
    /**
     * Source list instance last applied; null until the first settle after binding, which makes
     * traversal cursors wait.
     */
    private List<T> published;
    /**
     * -1 never equals a width, so a freshly bound controller always resets heights.
     */
    private int measuredWidth = -1;
    /**
     * Latest geometry that needed no height correction; directional search waits until the
     * geometry it is given matches this same object.
     */
    private SceneGeometryView stableGeometry;
    private boolean active;

    /**
     * Only controlMetrics is checked for null here; both revision signals start at 0 in the page's
     * domain.
     */
    VirtualCollectionController(
            ScenePageContext page,
            ReadableSignal<List<T>> source,
            Function<T, K> key,
            Function<ReadableSignal<T>, SceneNode> declaration,
            ReadableSignal<SceneVirtualList.Options> options,
            ReadableSignal<?> measurementCondition,
            ReadableSignal<SceneControlMetrics> controlMetrics
    ) {
        this.page = page;
        this.runtime = page.runtime();
        this.source = source;
        this.key = key;
        this.declaration = declaration;
        this.options = options;
        this.measurementCondition = measurementCondition;
        this.controlMetrics = Objects.requireNonNull(controlMetrics, "集合角色度量");
        viewRevision = page.domain().signal(0L);
        logicalRevision = page.domain().signal(0L);
    }

    /**
     * Passing null for either role suppresses that level of semantics: semantics returns null for
     * the collection, itemSemantics returns null for rows.
     */
    void semanticRoles(SceneSemantics.Role collection, SceneSemantics.Role item) {
        this.semanticRole = collection;
        this.itemSemanticRole = item;
    }

    /**
     * Reading logicalRevision subscribes the caller to order changes; the result is 1-based, e.g.
     * index 2 gives 3, and an absent key's -1 gives 0.
     */
    int logicalPosition(K identity) {
        logicalRevision.get();
        return heights.position(identity) + 1;
    }

    int logicalCount() {
        logicalRevision.get();
        return order.size();
    }

    /**
     * Reports the collection role together with the full logical count, not the number of
     * instantiated rows.
     */
    @Override
    public SceneSemantics semantics(SceneNode node) {
        logicalRevision.get();
        return semanticRole == null ? null
                : SceneSemantics.builder(semanticRole).count(order.size()).build();
    }

    /**
     * If the row's own control declares a role other than LABEL, the item role is dropped and only
     * the position is contributed, e.g. index 4 of 10 yields position(5, 10) with no role.
     */
    private SceneSemantics itemSemantics(K identity, SceneNode node) {
        int position = logicalPosition(identity);
        if (itemSemanticRole == null || position <= 0) return null;
        SceneSemantics content = node.control() == null ? null : node.control().semantics(node);
        SceneSemantics.Role role = content == null ? null : content.values.role;
        return SceneSemantics.builder(role != null && role != SceneSemantics.Role.LABEL
                ? null : itemSemanticRole).position(position, order.size()).build();
    }

    /**
     * The own call ties dispose to the node's lifetime; the bind callback runs on each activation
     * and clears published and metrics so the first settle rebuilds everything.
     */
    void attach(SceneNode node) {
        root = node;
        positioning = new VirtualCollectionPosition<K>(runtime, root, heights);
        node.own(this::dispose);
        node.bind((ownerRuntime, self, owner) -> {
            active = true;
            published = null;
            metrics = Long.MIN_VALUE;
            // settle runs inside this observation, so each signal it reads becomes a dependency; a
            // change invalidates the root binding instead of running settle directly.
            Observation observation = page.domain().observe(
                    owner,
                    this::settle,
                    () -> runtime.invalidateBinding(root)
            );
            // Registering the geometry callback through owner closes it together with the binding.
            owner.own(runtime.observeGeometry(root, this::geometry));
            return new BindingActivation() {
                @Override public void refresh() { observation.refresh(); }

                // Rows, values and order survive close, so a later activation reuses non-destroyed
                // rows; the width reset and measuredWidth -1 force a height reset then.
                @Override
                public void close() {
                    active = false;
                    navigationKey = null;
                    directionalEntryKeys = Collections.emptySet();
                    positioning.reset();
                    observation.close();
                    width = height = offset = 0;
                    measured.clear();
                    measuredWidth = -1;
                    stableGeometry = null;
                }
            };
        });
    }

    /**
     * Runs under the observation; the order of steps matters: keys and heights first, then the
     * needed key set, then building rows and reconciling children.
     */
    private void settle() {
        // Read only to register the dependency, so each revision bump re-runs this method.
        viewRevision.get();
        // Focus and pressed targets are read here so a row holding either stays alive and a change
        // re-runs settle.
        List<SceneNode> retainedFocus = runtime.focusRouter().retainedFocus().get();
        SceneNode pressed = runtime.pointerRouter().pressedTarget().get();
        SceneVirtualList.Options policy = Objects.requireNonNull(options.get(), "集合选项");
        SceneControlMetrics currentMetrics = controlMetrics.get();
        // A positive option wins, e.g. estimate 0 with a metrics estimate of 24 uses 24.
        int nextEstimate = policy.estimate > 0 ? policy.estimate : currentMetrics.rowHeightEstimate;
        long nextMetrics = runtime.metricsRevision().get();
        List<T> current = Objects.requireNonNull(source.get(), "集合数据");
        // Compared by reference, so any new list instance triggers a key rebuild even when its
        // contents are equal.
        boolean changed = current != published;
        Object nextCondition = Arrays.asList(
                measurementCondition.get(),
                currentMetrics.layoutKey()
        );
        boolean conditionChanged = !Objects.equals(measuredCondition, nextCondition);
        // Heights are reset when the metrics revision, estimate or measurement condition changes,
        // or when the width has changed since the last reconcile.
        boolean reset = nextMetrics != metrics || estimate != nextEstimate
                || measuredWidth != width || conditionChanged;
        boolean spacingChanged = gap != root.gap();
        boolean contentChanged = false;
        boolean orderChanged = false;
        // Rebuilds the key order, rejecting null and duplicate keys, and marks keys whose item
        // changed by equals as stale in the height index.
        if (changed) {
            List<K> next = new ArrayList<>(current.size());
            Map<K, T> nextValues = new HashMap<>();
            for (T value : current) {
                K identity = Objects.requireNonNull(key.apply(value), "集合键");
                if (nextValues.containsKey(identity)) {
                    throw new IllegalArgumentException("集合业务键重复: " + root.id() + " / " + identity);
                }
                nextValues.put(identity, value);
                next.add(identity);
                T before = values.get(identity);
                if (!Objects.equals(before, value)) {
                    heights.stale(identity);
                    contentChanged = true;
                }
            }
            orderChanged = !order.equals(next);
            dataChanged |= orderChanged;
            // A reorder hands scrolling to the reorder path; otherwise a content-only change
            // anchors at the current offset so re-measured rows do not move the view.
            if (orderChanged) positioning.dataReordered(); else if (contentChanged && !dataChanged) positioning.beginAnchor(offset);
            values.clear(); values.putAll(nextValues); order = next; published = current;
        }
        // Index changes are applied in one reconcile; the applied values are recorded afterwards
        // so the same state does not reset twice.
        if (orderChanged || reset || spacingChanged) {
            if (!dataChanged && (reset || spacingChanged)) positioning.beginAnchor(offset);
            heights.reconcile(order, nextEstimate, root.gap(), reset);
            metrics = nextMetrics; estimate = nextEstimate; gap = root.gap(); measuredWidth = width; measuredCondition = nextCondition;
        }
        // A viewRevision bump makes this settle run again once; the second run sees nothing
        // changed and stops.
        if (contentChanged || orderChanged || reset || spacingChanged) viewRevision.set(++revision);
        if (orderChanged) logicalRevision.set(++logicalClock);
        positioning.validate();
        Set<K> needed = new LinkedHashSet<>();
        // A negative overscan means one viewport height, e.g. offset 1000, height 400 and overscan
        // -1 gives the range 600 to 1800.
        int prefetch = policy.overscan >= 0 ? policy.overscan : height;
        // long arithmetic keeps offset minus prefetch and offset plus height plus prefetch from
        // overflowing int.
        int from = heights.at(Math.max(0, (long) offset - prefetch));
        long end = (long) offset + height + prefetch;
        for (int i = from; i < heights.size() && heights.start(i) < end; i++) {
            needed.add(heights.key(i));
        }
        // positioning sees the visible window before the extra keys below are added.
        positioning.retain(needed);
        // Keys are added only while still present in values, so removed items never keep a row
        // alive.
        if (navigationKey != null && values.containsKey(navigationKey)) needed.add(navigationKey);
        for (K identity : directionalEntryKeys) {
            if (values.containsKey(identity)) needed.add(identity);
        }
        // Keeps any row that contains the pressed target or a retained focus node, so focus and
        // press are not lost when the row scrolls out of range.
        for (Row<T, K> row : rows.values()) {
            boolean retained = contains(row.node, pressed);
            for (SceneNode focused : retainedFocus) retained |= contains(row.node, focused);
            if (values.containsKey(row.key) && retained) needed.add(row.key);
        }
        List<SceneNode> nextNodes = new ArrayList<>();
        Map<K, Row<T, K>> nextRows = new LinkedHashMap<>();
        // Nodes created in this pass; on failure those not yet attached are destroyed.
        List<SceneNode> acquired = new ArrayList<>();
        try {
            for (K identity : needed) {
                Row<T, K> row = rows.get(identity);
                // A reused row is fed the new item through its signal; a destroyed row is rebuilt
                // under the same key.
                if (row != null && !row.node.destroyed()) {
                    row.value.set(values.get(identity));
                } else {
                    Signal<T> value = page.domain().signal(values.get(identity));
                    SceneNode child = Objects.requireNonNull(declaration.apply(value), "集合行声明");
                    // The declaration must return a fresh, unbound node with no parent.
                    if (child.destroyed() || child.runtime() != null || child.parent() != null) {
                        throw new IllegalArgumentException("集合行不能重复拥有: " + identity);
                    }
                    acquired.add(child);
                    // Each row gets item semantics computed lazily, so its position follows later
                    // reorders.
                    child.bind((ownerRuntime, self, owner) -> ownerRuntime.bindDefaultSemantics(
                            self,
                            () -> itemSemantics(identity, self)
                    ));
                    row = new Row<>(identity, value, child);
                }
                nextRows.put(identity, row);
            }
            // Sorting by index position makes child order match logical order regardless of the
            // order the needed set was filled in.
            List<K> sorted = new ArrayList<>(nextRows.keySet());
            sorted.sort((left, right) -> Integer.compare(
                    heights.position(left),
                    heights.position(right)
            ));
            for (K identity : sorted) nextNodes.add(nextRows.get(identity).node);
            // rows is replaced only after reconcile succeeds, so a failure leaves the previous
            // mapping intact.
            runtime.reconcile(root, nextNodes, this, true);
            rows.clear();
            for (K identity : sorted) rows.put(identity, nextRows.get(identity));
        } catch (RuntimeException | Error failure) {
            for (SceneNode child : acquired) {
                if (child.runtime() == null && child.parent() == null) {
                    try {
                        child.destroy();
                    } catch (RuntimeException | Error cleanup) {
                        if (cleanup != failure) failure.addSuppressed(cleanup);
                    }
                }
            }
            throw failure;
        }
    }

    /**
     * Walks up from target, so it is true when target is the row itself or inside it, and false
     * for a null target.
     */
    private static boolean contains(SceneNode row, SceneNode target) {
        for (SceneNode cursor = target; cursor != null; cursor = cursor.parent()) {
            if (cursor == row) return true;
        }
        return false;
    }

    @Override
    public List<ReadableSignal<?>> arrangementDependencies(SceneNode node) {
        return Arrays.asList(viewRevision, runtime.metricsRevision());
    }

    /**
     * Reports zero; the content height comes from arrange, which returns the full extent.
     */
    @Override
    public MeasuredSize measure(SceneNode node, Constraints body, SceneTextMeasurer text) {
        return new MeasuredSize(0, 0);
    }

    /**
     * Measures each instantiated row at the inner width with unbounded height and places it at
     * padding plus its index start, e.g. padding 8 and start 120 give y 128.
     */
    @Override
    public ChildPlacements arrange(SceneNode node, LayoutBox allocated, SceneChildMeasurer children) {
        int padding = node.padding();
        int available = Math.max(0, allocated.width - padding * 2);
        // Cleared first so only rows measured in this pass are fed back to the index.
        measured.clear();
        List<ChildPlacements.Entry> result = new ArrayList<>();
        Set<SceneNode> flow = new HashSet<>(children.flowChildren());
        for (Row<T, K> row : rows.values()) {
            int position = heights.position(row.key);
            if (position < 0) continue;
            if (!flow.contains(row.node)) {
                measured.put(row.node, -1);
                continue;
            }
            MeasuredSize actual = children.measureChild(
                    row.node,
                    new Constraints(available, Integer.MAX_VALUE)
            );
            // A FILL row takes the constrained inner width; others keep their measured width.
            int rowWidth = row.node.width().mode == Size.Mode.FILL
                    ? row.node.width().constrain(available) : actual.width;
            measured.put(row.node, actual.height);
            long y = padding + heights.start(position);
            if (y > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("集合行位置超出scene范围: " + row.key);
            }
            result.add(new ChildPlacements.Entry(
                    row.node,
                    new LayoutBox(padding, (int) y, rowWidth, actual.height)
            ));
        }
        // Computed as long so a total beyond int range is rejected instead of wrapping.
        long extent = heights.extent() + padding * 2L;
        if (extent > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("集合内容高度超出scene范围");
        }
        return new ChildPlacements(result, new MeasuredSize(allocated.width, (int) extent));
    }

    /**
     * Feeds measured heights back into the index, updates the viewport, then lets positioning
     * finish an end scroll, a reveal, or an anchor correction.
     */
    private void geometry(SceneGeometryView payload) {
        SceneGeometryView geometry = payload == null ? null : payload.asControl(root);
        // Ignored while inactive or after the root moved to another runtime.
        if (!active || root.runtime() != runtime) return;
        if (geometry == null) {
            stableGeometry = null;
            positioning.unavailable();
            return;
        }
        SceneGeometryView.Entry view = geometry.get(root);
        if (view == null) {
            positioning.unavailable();
            return;
        }
        positioning.validate();
        int nextWidth = Math.max(0, view.box.width - root.padding() * 2);
        int nextHeight = Math.max(0, view.box.height - root.padding() * 2);
        int nextOffset = view.scrollOffset;
        // Recording the scroll intent revision lets anchoring tell whether a user scroll happened
        // since it was last observed.
        long intent = runtime.scrollIntentRevision(root);
        positioning.observeIntent(intent);
        // A width change re-wraps rows, so the offset is anchored before heights change, unless a
        // reorder is still pending.
        if (nextWidth != width && !dataChanged) positioning.beginAnchor(offset);
        boolean changed = nextWidth != width || nextHeight != height || nextOffset != offset
                || gap != root.gap();
        boolean corrected = false;
        // Non-flow rows are omitted from the index; others get their measured height, and
        // corrected is set if anything moved.
        for (Row<T, K> row : rows.values()) {
            Integer actual = measured.get(row.node);
            if (actual == null) continue;
            corrected |= actual < 0 ? heights.omit(row.key) : heights.measure(row.key, actual);
        }
        // Corrections anchor the view only when no new scroll intent arrived.
        if (corrected && !dataChanged && intent == positioning.observedIntent()) positioning.beginAnchor(offset);
        width = nextWidth; height = nextHeight; offset = nextOffset;
        // An end scroll takes precedence over a reveal, and the offset is re-read after
        // positioning may have adjusted it.
        if (positioning.endPending()) {
            positioning.correctEnd(view);
            offset = runtime.scrollOffset(root);
            SceneNode last = rowNode(positioning.endKey());
            changed |= positioning.finishEnd(geometry, last, Integer.valueOf(-1).equals(measured.get(last)),
                    !corrected && rangePrepared(), offset);
        } else if (positioning.revealPending()) {
            SceneNode row = rowNode(positioning.revealKey());
            changed |= positioning.advanceReveal(geometry, row, Integer.valueOf(-1).equals(measured.get(row)),
                    !corrected && rangePrepared());
        } else {
            positioning.correctAnchor();
            offset = runtime.scrollOffset(root);
        }
        positioning.remember(offset);
        dataChanged = false;
        // A corrected pass is not stable, so directional search waits for the next geometry.
        stableGeometry = corrected ? null : geometry;
        if (changed || corrected) viewRevision.set(++revision);
    }

    private SceneNode rowNode(K key) { Row<T, K> row = rows.get(key); return row == null ? null : row.node; }

    /**
     * True when every key overlapping the viewport has a row and a known height, which is when end
     * and reveal scrolling may settle.
     */
    private boolean rangePrepared() {
        for (int i = heights.at(offset); i < heights.size() && heights.start(i) < (long) offset + height; i++) {
            if (!rows.containsKey(heights.key(i)) || !heights.known(heights.key(i))) return false;
        }
        return true;
    }

    /**
     * Depth-first search that prunes any subtree whose root is not interactive and returns the
     * first focusable node found.
     */
    private SceneNode firstFocusable(SceneNode node) {
        if (!runtime.interactive(node)) return null;
        if (node.focusable() && runtime.interactive(node)) return node;
        for (SceneNode child : node.children()) {
            SceneNode found = firstFocusable(child);
            if (found != null) return found;
        }
        return null;
    }

    @Override
    public SceneFocusTraversal focusTraversal(SceneNode node) {
        return new SceneFocusTraversal() {
            @Override
            public Cursor begin(SceneNode from, boolean backward) {
                return beginTraversal(from, backward);
            }

            @Override
            public DirectionalCursor beginDirection(
                    SceneNode from,
                    SceneNavigationEvent direction,
                    LayoutBox origin
            ) {
                return beginDirectional(from, direction, origin);
            }
        };
    }

    /**
     * Starts from the row that contains from, or from the list edge when none does.
     */
    private SceneFocusTraversal.Cursor beginTraversal(SceneNode from, boolean backward) {
        K initialKey = null;
        for (Row<T, K> row : rows.values()) {
            if (contains(row.node, from)) { initialKey = row.key; break; }
        }
        return beginTraversal(from, backward, initialKey);
    }

    SceneFocusTraversal.Cursor beginAt(K key, boolean backward) {
        return beginAt(key, backward, true);
    }

    /**
     * When the cursor finds a ready target, it asks the runtime to scroll that target into view if
     * reveal is set.
     */
    SceneFocusTraversal.Cursor beginAt(K key, boolean backward, boolean reveal) {
        SceneFocusTraversal.Cursor delegate = beginTraversal(
                null,
                backward,
                Objects.requireNonNull(key, "起点键")
        );
        return new SceneFocusTraversal.Cursor() {
            @Override public SceneFocusTraversal.Result prepare() {
                SceneFocusTraversal.Result result = delegate.prepare();
                if (reveal && result.status == SceneFocusTraversal.Result.Status.READY) {
                    runtime.requestInputReveal(result.target);
                }
                return result;
            }

            @Override public void close() { delegate.close(); }
        };
    }

    /**
     * Cursor that walks logical positions, delegating into each instantiated row; a row without a
     * node is stored in navigationKey and the cursor waits until settle builds it.
     */
    private SceneFocusTraversal.Cursor beginTraversal(SceneNode from, boolean backward, K fromKey) {
        return new SceneFocusTraversal.Cursor() {
            int position;
            SceneNode after = from;
            K candidate;
            SceneFocusTraversal.Cursor rowCursor;
            boolean initialized;
            boolean closed;
            @Override public SceneFocusTraversal.Result prepare() {
                if (closed || !active) return SceneFocusTraversal.Result.end();
                if (published == null) return SceneFocusTraversal.Result.waiting();
                if (!initialized) {
                    initialized = true;
                    // Without a start key it begins at the last index going backward or the first
                    // going forward.
                    position = fromKey == null
                            ? (backward ? heights.size() - 1 : 0)
                            : heights.position(fromKey);
                }
                while (position >= 0 && position < heights.size()) {
                    if (candidate == null) candidate = heights.key(position);
                    // The candidate item was removed while waiting, so traversal is cancelled.
                    if (!values.containsKey(candidate)) return SceneFocusTraversal.Result.cancelled();
                    Row<T, K> row = rows.get(candidate);
                    if (row != null && row.node.runtime() == runtime) {
                        if (rowCursor == null) rowCursor = runtime.beginFocusTraversal(row.node, after, backward);
                        SceneFocusTraversal.Result result = rowCursor.prepare();
                        if (result.status != SceneFocusTraversal.Result.Status.END) return result;
                        rowCursor.close();
                        rowCursor = null;
                        // Position is recomputed from the key because order may have changed while
                        // waiting.
                        position = heights.position(candidate) + (backward ? -1 : 1);
                        candidate = null;
                        // Only the first row traversal starts after from; later rows start at
                        // their edge.
                        after = null;
                        continue;
                    }
                    if (!Objects.equals(navigationKey, candidate)) {
                        navigationKey = candidate;
                        viewRevision.set(++revision);
                    }
                    return SceneFocusTraversal.Result.waiting();
                }
                return SceneFocusTraversal.Result.end();
            }

            // Clearing navigationKey and bumping the revision lets settle drop a row it was only
            // holding for this cursor.
            @Override public void close() {
                if (closed) return;
                closed = true;
                try {
                    if (rowCursor != null) rowCursor.close();
                } finally {
                    rowCursor = null;
                    if (navigationKey != null) {
                        navigationKey = null;
                        viewRevision.set(++revision);
                    }
                }
            }
        };
    }

    /**
     * Directional cursor: with no start row it searches the visible rows as one group first, then
     * scans beyond them one row at a time.
     */
    private SceneFocusTraversal.DirectionalCursor beginDirectional(
            SceneNode from,
            SceneNavigationEvent direction,
            LayoutBox origin
    ) {
        K initial = null;
        for (Row<T, K> row : rows.values()) {
            if (contains(row.node, from)) { initial = row.key; break; }
        }
        K fromKey = initial;
        boolean layoutVertical = direction == SceneNavigationEvent.UP
                || direction == SceneNavigationEvent.DOWN;
        return new SceneFocusTraversal.DirectionalCursor() {
            // With no start row it begins at the row at the current scroll offset, capped to the
            // last index.
            int position = fromKey == null
                    ? Math.min(heights.size() - 1, heights.at(offset))
                    : heights.position(fromKey);
            K candidate;
            boolean first = true;
            boolean closed;
            final Set<K> visibleKeys = new LinkedHashSet<>();
            SceneFocusTraversal.DirectionalCursor search;

            @Override
            public SceneFocusTraversal.Result prepare(SceneGeometryView worldGeometry) {
                SceneGeometryView geometry = worldGeometry.world();
                // Cancels when the start row's item has been removed.
                if (closed || !active || !runtime.interactive(root)) return SceneFocusTraversal.Result.cancelled();
                if (fromKey != null && !values.containsKey(fromKey)) return SceneFocusTraversal.Result.cancelled();
                // Waits until geometry has settled without height corrections, so rows are
                // compared at final positions.
                if (geometry.asControl(root) != stableGeometry) return SceneFocusTraversal.Result.waiting();
                // 按根节点变换把导航方向投影到集合纵轴上，决定步进方向。
                SceneTransform frame = geometry.get(root).transform;
                double projection = direction == SceneNavigationEvent.UP ? -frame.d
                        : direction == SceneNavigationEvent.DOWN ? frame.d
                        : direction == SceneNavigationEvent.LEFT ? -frame.c : frame.c;
                // With an identity transform the event direction decides; otherwise the projection
                // must exceed four ulps of the largest scale.
                boolean vertical = frame.identity() ? layoutVertical
                        : Math.abs(projection) > Math.ulp(frame.maximumScale()) * 4.0;
                int step = projection < 0.0 ? -1 : 1;
                LayoutBox start = geometry.get(from) == null ? origin : geometry.get(from).box;
                // Keeps the visible rows alive via directionalEntryKeys during the group search,
                // then releases them; a backward scan restarts at the row at the viewport bottom.
                if (first && fromKey == null) {
                    if (search == null) {
                        List<SceneNode> visible = new ArrayList<>();
                        for (Row<T, K> row : rows.values()) {
                            SceneGeometryView.Entry entry = geometry.get(row.node);
                            if (entry != null && !geometry.visibleRegion(row.node).empty()) {
                                visible.add(row.node);
                                visibleKeys.add(row.key);
                            }
                        }
                        directionalEntryKeys = visibleKeys;
                        if (!visibleKeys.isEmpty()) viewRevision.set(++revision);
                        search = runtime.beginDirectionalTraversal(visible, from, direction, start);
                    }
                    SceneFocusTraversal.Result result = search.prepare(geometry);
                    // The search may close this cursor while preparing.
                    if (closed) return SceneFocusTraversal.Result.cancelled(); // 搜索过程中游标可能已被关闭。
                    if (result.status != SceneFocusTraversal.Result.Status.END) return result;
                    search.close();
                    search = null;
                    directionalEntryKeys = Collections.emptySet();
                    if (!visibleKeys.isEmpty()) viewRevision.set(++revision);
                    if (step < 0) {
                        position = Math.min(heights.size() - 1,
                                heights.at((long) offset + height));
                    }
                }
                first = false;
                while (position >= 0 && position < heights.size()) {
                    if (candidate == null) candidate = heights.key(position);
                    if (!values.containsKey(candidate)) return SceneFocusTraversal.Result.cancelled();
                    if (visibleKeys.contains(candidate)) {
                        // 已观察区的 row 子树验证完成后，搜索必须继续越过它，不能把它伪装成新的真实起点。
                        position = heights.position(candidate) + step;
                        candidate = null;
                        continue;
                    }
                    Row<T, K> row = rows.get(candidate);
                    if (!Objects.equals(navigationKey, candidate)) {
                        navigationKey = candidate;
                        viewRevision.set(++revision);
                    }
                    // The candidate row is stored for settle to build; the cursor waits until it
                    // exists in this runtime.
                    if (row == null || row.node.runtime() != runtime) return SceneFocusTraversal.Result.waiting();
                    // Waits for geometry of the row unless it was measured as non-flow, which
                    // never gets geometry.
                    if (geometry.get(row.node) == null
                            && !Integer.valueOf(-1).equals(measured.get(row.node))) {
                        return SceneFocusTraversal.Result.waiting();
                    }
                    if (search == null) {
                        search = runtime.beginDirectionalTraversal(
                                Collections.singletonList(row.node), from, direction, start);
                    }
                    SceneFocusTraversal.Result result = search.prepare(geometry);
                    if (closed) return SceneFocusTraversal.Result.cancelled();
                    if (result.status != SceneFocusTraversal.Result.Status.END) return result;
                    search.close();
                    search = null;
                    // A sideways move from inside a row stops after that row instead of scanning
                    // further.
                    if (fromKey != null && !vertical) return SceneFocusTraversal.Result.end();
                    position = heights.position(candidate) + step;
                    candidate = null;
                }
                return SceneFocusTraversal.Result.end();
            }

            // Releases retained visible keys and the navigation key, bumping the revision for each
            // so settle can drop those rows.
            @Override
            public void close() {
                if (closed) return;
                closed = true;
                try { if (search != null) search.close(); }
                finally {
                    search = null;
                    if (!directionalEntryKeys.isEmpty()) {
                        directionalEntryKeys = Collections.emptySet();
                        viewRevision.set(++revision);
                    }
                    if (navigationKey != null) {
                        navigationKey = null;
                        viewRevision.set(++revision);
                    }
                }
            }
        };
    }

    /**
     * Only column-axis requests matter, and only while active; a pending end scroll bumps the
     * revision so settle re-runs.
     */
    @Override
    public void scrollPositionRequested(
            SceneNode node,
            SceneNode.Axis axis,
            int requested,
            SceneScrollViewport.Snapshot previous
    ) {
        if (axis != SceneNode.Axis.COLUMN || !active) return;
        positioning.scrollRequested(requested, previous);
        if (positioning.endPending()) viewRevision.set(++revision);
    }

    /**
     * Focus targets the first interactive focusable node in the row by default.
     */
    boolean request(K identity, boolean focus) { return request(identity, focus, this::firstFocusable); }

    boolean request(K identity, boolean focus, Function<SceneNode, SceneNode> focusTarget) {
        return request(identity, focus, focusTarget, null);
    }

    boolean continueFocus(K identity, SceneFocusRouter.IntentHandle intent) {
        return request(identity, true, this::firstFocusable, intent);
    }

    /**
     * Requires write access; returns false when inactive, not interactive, the key is absent, or
     * the intent handle reports false.
     */
    private boolean request(
            K identity,
            boolean focus,
            Function<SceneNode, SceneNode> focusTarget,
            SceneFocusRouter.IntentHandle intent
    ) {
        page.domain().checkWrite();
        Objects.requireNonNull(identity, "key");
        if (!active || !runtime.interactive(root) || !values.containsKey(identity)
                || intent != null && !intent.getAsBoolean()) return false;
        positioning.request(identity, focus, focusTarget, intent);
        viewRevision.set(++revision);
        return true;
    }

    /**
     * Draws nothing itself.
     */
    @Override public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder target) {}
    /**
     * Clears all collection state and resets positioning when the root releases what it owns.
     */
    private void dispose() {
        rows.clear(); values.clear(); measured.clear(); heights.clear(); order = Collections.emptyList(); published = null;
        directionalEntryKeys = Collections.emptySet();
        positioning.reset();
    }
}
