/*
 * Builds the geometry for a list of root nodes in several stages. Measurement sizes nodes
 * bottom-up through a memo, and arrangement assigns boxes top-down, adding one entry per node.
 * Projection then turns those entries into world geometry. Owned layers are measured against the
 * viewport and placed next to their parent's projected entry, then everything is published in
 * presentation order. The layout overloads decide which per-node caches survive from the last
 * cycle before running arrangeRoots. refreshTextStyles depends on the styles recorded by the last
 * published geometry. Every entry point ends the cycle's child measurers and measure requests in a
 * finally block, even when a control throws.
 */
package club.jalsavex.uilib.ui.scene.layout;

import club.jalsavex.uilib.ui.scene.control.SceneLayer;
import club.jalsavex.uilib.ui.scene.geometry.SceneClipRegion;
import club.jalsavex.uilib.ui.scene.geometry.SceneMesh;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;
import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.TextStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

/**
 * 布局引擎。它产生新 geometry 与缓存，但不更新节点、列表或控件。
 * <p>普通控件布局只循环直属非 layer 子节点，并委托所属控件完成；layer 由父几何投影，
 * 其锚点来自同根投影 geometry。
 */
public final class SceneLayoutEngine {
    /**
     * Shared by every BatchTextMeasurer that textFor creates.
     */
    private final SceneTextMeasurer text;
    /**
     * Gives the raw scroll offset for a scrollable node; arrange caps it at the computed scroll
     * maximum.
     */
    private final ToIntFunction<SceneNode> scrollOffsets;
    /**
     * Optional per-node revision. When it is null, textFor prepares batches with revision 0 and
     * retainMounted clears the measure dependencies instead of updating them.
     */
    private final ToLongFunction<SceneNode> nodeMeasureRevision;

    // 非 null 时 size/place 改读 presentation；null 时读节点自身的 width/height。
    private SceneLayoutPresentation presentation;
    /**
     * Box each node received in the current arrangement, after presentation placement and
     * translation. Controls get their parent's box from this map. It is cleared at the start of
     * arrangeRoots and of subtree capture.
     */
    private final Map<SceneNode, LayoutBox> allocatedBoxes = new IdentityHashMap<>();
    /**
     * Viewport handed to control arrange rules: the full viewport in arrangeRoots and the local
     * viewport during a subtree capture.
     */
    private LayoutBox arrangementViewport;

    /**
     * ROW reads the width intent and COLUMN reads the height intent, taken from the presentation
     * whenever one is set.
     */
    private Size size(SceneNode node, SceneNode.Axis axis) {
        return presentation == null
                ? (axis == SceneNode.Axis.ROW ? node.width() : node.height())
                : presentation.size(node, axis);
    }
    /**
     * Memo of measure results keyed by node and available size. request and remember wrap
     * measureUncached, and positioned answers text-refresh queries without measuring again.
     */
    private final SceneMeasureDependencies measureDependencies = new SceneMeasureDependencies();
    /**
     * Text layouts per node, keyed by content width. arrangeRoots empties this map, so layouts are
     * only reused within one arrangement.
     */
    private final Map<SceneNode, Map<Integer, TextLayout>> textCache = new IdentityHashMap<>();
    // 文字缓存对应的 style；style 变化时丢弃该节点的文字缓存。
    private final Map<SceneNode, TextStyle> textCacheStyles = new IdentityHashMap<>();
    /**
     * One batch text measurer per node, kept across cycles unless the metrics, measure revision or
     * viewport change, or the node is no longer mounted.
     */
    private final Map<SceneNode, BatchTextMeasurer> batchText = new IdentityHashMap<>();
    // 上一已提交 geometry 中每节点的 style。
    private final Map<SceneNode, TextStyle> presentedStyles = new IdentityHashMap<>();
    /**
     * Child measurer per parent, whose flow list is fixed when it is created. It is cleared in
     * each entry point's finally block so a later cycle sees current children.
     */
    private final Map<SceneNode, SceneChildMeasurer> batchChildren = new IdentityHashMap<>();
    // 上次布局的测量版本与视窗尺寸；不变时复用度量缓存。
    private boolean metricsKnown;
    private long metricsRevision;
    private long measureRevision;
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Optional callbacks: measuredWork runs once per uncached measure of a visible node, and
     * arrangedWork runs once per node that arrange visits.
     */
    private Runnable measuredWork;
    private Runnable arrangedWork;

    /**
     * Either argument may be null, which turns that callback off.
     */
    public void inspectionWork(Runnable measured, Runnable arranged) {
        measuredWork = measured;
        arrangedWork = arranged;
    }

    /**
     * Returns the node's batch, creating it on first use, and prepares it again with the node's
     * current measure revision on every call.
     */
    private BatchTextMeasurer textFor(SceneNode node) {
        BatchTextMeasurer batch = batchText.computeIfAbsent(node, ignored -> new BatchTextMeasurer(text));
        batch.prepareRevision(nodeMeasureRevision == null ? 0L : nodeMeasureRevision.applyAsLong(node));
        return batch;
    }

    /**
     * A node counts as an owned layer only when its control returns a non-null policy, so a node
     * without a control is never a layer.
     */
    private static SceneLayer.Policy layerPolicy(SceneNode node) {
        return node.control() == null ? null : node.control().layerPolicy(node);
    }

    /**
     * measureChild accepts only direct, non-layer children and goes through the cached measure, so
     * repeated requests with the same constraints reuse one result.
     */
    private SceneChildMeasurer childrenFor(SceneNode parent) {
        return batchChildren.computeIfAbsent(parent, key -> new SceneChildMeasurer() {
            // Captured once, when this parent's measurer is first built in the cycle.
            private final List<SceneNode> flow = flowFor(key);

            @Override
            public List<SceneNode> flowChildren() {
                return flow;
            }

            @Override
            public Size sizeIntent(SceneNode child, SceneNode.Axis axis) {
                return size(child, axis);
            }

            @Override
            public MeasuredSize measureChild(SceneNode child, Constraints constraints) {
                // Compared by identity, so a child of another parent with the same id is still
                // rejected.
                if (child.parent() != key) {
                    throw new IllegalArgumentException(
                            "只能测量直属子内容: parent=" + key.id() + " child=" + child.id());
                }
                if (layerPolicy(child) != null) {
                    throw new IllegalArgumentException(
                            "普通流不能测量所属层: parent=" + key.id() + " child=" + child.id());
                }
                // measure returns its result as {width, height}.
                int[] size = measure(child, constraints.availableWidth, constraints.availableHeight);
                return new MeasuredSize(size[0], size[1]);
            }
        });
    }

    /**
     * Keeps visible, non-layer children in child order and returns them unmodifiable. Hidden
     * children and layers take no part in flow measure or arrangement.
     */
    private static List<SceneNode> flowFor(SceneNode parent) {
        List<SceneNode> flow = new ArrayList<>();
        for (SceneNode child : parent.children()) {
            if (child.visible() && layerPolicy(child) == null) {
                flow.add(child);
            }
        }
        return Collections.unmodifiableList(flow);
    }

    public SceneLayoutEngine(SceneTextMeasurer text) {
        // 默认优先读 runtime 的滚动偏移，没有 runtime 时读节点自身的偏移。
        this(text, node -> node.runtime() == null ? node.scrollOffset() : node.runtime().scrollOffset(node));
    }

    public SceneLayoutEngine(SceneTextMeasurer text, ToIntFunction<SceneNode> scrollOffsets) {
        this(text, scrollOffsets, null);
    }

    public SceneLayoutEngine(SceneTextMeasurer text, ToIntFunction<SceneNode> scrollOffsets,
                             ToLongFunction<SceneNode> nodeMeasureRevision) {
        this.text = text;
        this.scrollOffsets = Objects.requireNonNull(scrollOffsets, "scrollOffsets");
        this.nodeMeasureRevision = nodeMeasureRevision;
    }

    /**
     * Empties every cache and marks metrics as unknown, so the next incremental layout takes its
     * metrics-changed branch.
     */
    public void clearCaches() {
        batchText.clear();
        allocatedBoxes.clear();
        arrangementViewport = null;
        presentedStyles.clear();
        measureDependencies.clear();
        textCache.clear();
        textCacheStyles.clear();
        batchChildren.clear();
        metricsKnown = false;
    }

    /**
     * Gathers every node reachable from the roots, then prunes the per-node caches to that set.
     * When revisions are available, it also updates the dependencies against the current
     * presentation and prepares surviving batches again. textCache needs no pruning here because
     * arrangeRoots clears it.
     */
    private void retainMounted(List<SceneNode> roots) {
        Set<SceneNode> mounted = Collections.newSetFromMap(new IdentityHashMap<>());
        for (SceneNode root : roots) {
            collectMounted(root, mounted);
        }
        if (nodeMeasureRevision == null) {
            measureDependencies.clear();
        } else {
            measureDependencies.update(mounted, presentation, nodeMeasureRevision);
        }
        batchText.keySet().retainAll(mounted);
        presentedStyles.keySet().retainAll(mounted);
        if (nodeMeasureRevision != null) {
            for (Map.Entry<SceneNode, BatchTextMeasurer> entry : batchText.entrySet()) {
                entry.getValue().prepareRevision(nodeMeasureRevision.applyAsLong(entry.getKey()));
            }
        }
    }

    /**
     * Adding to an identity set returns false for a node already seen, so a node reachable twice
     * is walked only once.
     */
    private void collectMounted(SceneNode node, Set<SceneNode> mounted) {
        if (!mounted.add(node)) {
            return;
        }
        for (SceneNode child : node.children()) {
            collectMounted(child, mounted);
        }
    }

    public SceneGeometry layout(List<SceneNode> roots, int width, int height) {
        // 无增量上下文的全量排版：旧 metrics 不是可复用事实，任何遗留渲染周期状态都丢弃。
        presentation = null;
        measureDependencies.clear();
        batchText.clear();
        metricsKnown = false;
        return arrangeRoots(roots, width, height);
    }

    /**
     * Same as the incremental overload below, with no presentation.
     */
    public SceneGeometry layout(List<SceneNode> roots, int width, int height,
                                long nextMetrics, long nextMeasure) {
        return layout(roots, width, height, nextMetrics, nextMeasure, null);
    }

    /**
     * Chooses how much to reuse. Changed metrics drop all batches and measurements. With the same
     * metrics, a changed measure revision or viewport size resets measurements and batch requests
     * and then drops the batches. Otherwise everything is reused. For example, same metrics with
     * the width changing from 800 to 1024 takes the second branch.
     */
    public SceneGeometry layout(List<SceneNode> roots, int width, int height,
                                long nextMetrics, long nextMeasure,
                                SceneLayoutPresentation current) {
        presentation = current;
        // 控件内容可以从图中消失；度量缓存按当前挂载集修剪。
        retainMounted(roots);
        // The first call after construction or clearCaches has metricsKnown false, so it always
        // takes this branch.
        if (!metricsKnown || metricsRevision != nextMetrics) {
            // metrics 变了，旧度量不可信。
            batchText.clear();
            measureDependencies.resetMeasurements();
        } else if (measureRevision != nextMeasure
                || measuredWidth != width
                || measuredHeight != height) {
            // measure 版本或视窗变化即失效。
            measureDependencies.resetMeasurements();
            // Each batch has its requests reset before the map is emptied.
            for (BatchTextMeasurer batch : batchText.values()) {
                batch.resetRequests();
            }
            batchText.clear();
        }
        // 无论是否复用，本周期测量事实版本记为 next。
        metricsKnown = true;
        metricsRevision = nextMetrics;
        measureRevision = nextMeasure;
        measuredWidth = width;
        measuredHeight = height;
        return arrangeRoots(roots, width, height);
    }

    /**
     * Each root is measured against the viewport, resolved with cross, and arranged from the
     * origin. All entries are then projected and indexed by node so layers anchor to projected
     * geometry. Layers are placed, scroll decoration is added, and presentation order is
     * published. presentedStyles then records the published styles for refreshTextStyles.
     */
    private SceneGeometry arrangeRoots(List<SceneNode> roots, int width, int height) {
        allocatedBoxes.clear();
        arrangementViewport = new LayoutBox(0, 0, width, height);
        try {
            textCache.clear();
            textCacheStyles.clear();
            List<SceneGeometryView.Entry> entries = new ArrayList<>();
            for (SceneNode root : roots) {
                // A layer needs a parent's entry as its anchor, so it cannot be a root.
                if (layerPolicy(root) != null) {
                    throw new IllegalArgumentException("所属层不能作为无来源根: node=" + root.id());
                }
                int[] desired = measure(root, width, height);
                // cross resolves the size intent against the desired and available sizes through
                // SceneFlowLayout.
                int w = cross(size(root, SceneNode.Axis.ROW), desired[0], width);
                int h = cross(size(root, SceneNode.Axis.COLUMN), desired[1], height);
                arrange(root, new LayoutBox(0, 0, w, h), null, entries);
            }
            LayoutBox viewport = new LayoutBox(0, 0, width, height);
            entries = SceneGeometryProjection.project(entries, viewport, presentation);
            Map<SceneNode, SceneGeometryView.Entry> index = new IdentityHashMap<>();
            for (SceneGeometryView.Entry entry : entries) {
                index.put(entry.node, entry);
            }
            // Records, for each layer reached, whether its anchor was alive. It is handed to
            // publish together with the geometry.
            Map<SceneNode, Boolean> sources = new IdentityHashMap<>();
            for (SceneNode root : roots) {
                projectLayers(root, viewport, entries, index, sources);
            }
            SceneGeometry geometry = ScenePresentationOrder.publish(roots,
                    SceneScrollDecorationLayout.project(entries, viewport),
                    viewport,
                    sources);
            presentedStyles.clear();
            for (SceneGeometryView.Entry entry : geometry.ordered()) {
                presentedStyles.put(entry.node, entry.node.style());
            }
            return geometry;
        } finally {
            // Runs even on failure, so no stale flow lists or open measure requests leak into the
            // next cycle.
            batchChildren.clear();
            measureDependencies.endRequests();
        }
    }

    /**
     * Used only during text refresh. Child sizes come solely from positions recorded in
     * measureDependencies, and constraints that were never measured raise an error, so a refresh
     * never starts new measurement.
     */
    private SceneChildMeasurer positionedChildrenFor(SceneNode parent) {
        SceneChildMeasurer measured = childrenFor(parent);
        return new SceneChildMeasurer() {
            @Override public List<SceneNode> flowChildren() { return measured.flowChildren(); }
            @Override
            public MeasuredSize measureChild(SceneNode child, Constraints constraints) {
                if (child.parent() != parent || layerPolicy(child) != null) {
                    throw new IllegalArgumentException("纯绘制只能读取直属普通流子内容度量");
                }
                int[] size = measureDependencies.positioned(child,
                        constraints.availableWidth, constraints.availableHeight);
                if (size == null) {
                    throw new IllegalStateException("纯绘制投影请求了未定位的子度量: node=" + child.id());
                }
                return new MeasuredSize(size[0], size[1]);
            }
        };
    }

    // 只在 style 变化不影响文字布局时刷新文字；否则要求先重新布局。
    public SceneGeometry refreshTextStyles(SceneGeometry geometry) {
        // Walks entries in source order and skips nodes whose style is unchanged. Other nodes must
        // have a presented style with the same layout, and their text is redone for the inner size
        // of the stored box. Control nodes lay out and then present text through their control.
        Map<SceneNode, TextLayout> updated = new IdentityHashMap<>();
        try {
            for (SceneGeometryView.Entry entry : geometry.sourceOrdered()) {
                SceneNode node = entry.node;
                TextStyle previous = presentedStyles.get(node);
                if (node.style().equals(previous)) continue;
                // A null previous style means the node was not in the last published geometry, so
                // only a full layout can place it.
                if (previous == null || !previous.sameLayout(node.style())) {
                    throw new IllegalStateException("文字几何样式变化必须先重新布局: node=" + node.id());
                }
                textCache.remove(node);
                // Padding is taken from both sides and clamped at zero; a width of 10 with padding
                // 8 gives 0.
                int innerWidth = Math.max(0, entry.layoutBox.width - node.padding() * 2);
                int innerHeight = Math.max(0, entry.layoutBox.height - node.padding() * 2);
                TextLayout lines = node.control() == null
                        ? textFor(node).layout(node.text(), node.style(), innerWidth, node.textPolicy())
                        : node.control().layoutText(
                        node, textFor(node), innerWidth, positionedChildrenFor(node));
                if (node.control() != null) {
                    lines = node.control().presentText(
                            node, lines, innerWidth, innerHeight, textFor(node), positionedChildrenFor(node));
                }
                updated.put(node, lines);
            }
            SceneGeometry refreshed = geometry.withText(updated);
            // Styles are recorded only after withText succeeds, so a failure leaves the previous
            // record intact.
            for (SceneNode node : updated.keySet()) {
                presentedStyles.put(node, node.style());
            }
            return refreshed;
        } finally {
            batchChildren.clear();
            measureDependencies.endRequests();
        }
    }

    // 遍历已投影父节点；每个 layer 在此排列并投影自己的子树。
    private void projectLayers(SceneNode node, LayoutBox viewport,
                               List<SceneGeometryView.Entry> entries,
                               Map<SceneNode, SceneGeometryView.Entry> index,
                               Map<SceneNode, Boolean> sources) {
        // For each layer child, this records whether its source is alive and, if placed, arranges
        // it clipped to the viewport. Only the new entries are projected; they are written back in
        // place and indexed. The recursion then reaches the layer through the index, so nested
        // layers anchor to it.
        for (SceneNode child : node.children()) {
            SceneLayer.Policy policy = layerPolicy(child);
            if (policy != null) {
                // The anchor is the parent node's projected entry.
                SceneGeometryView.Entry source = index.get(node);
                // 锚点节点须可见、可用且在视口内可见，层才会被放置。
                boolean anchorAlive = source != null && sourceVisible(node, source, viewport);
                sources.put(child, anchorAlive);
                if (!anchorAlive || !child.visible()) {
                    continue;
                }
                // A layer is measured against the whole viewport, not its parent's box.
                int[] desired = measure(child, viewport.width, viewport.height);
                int w = cross(size(child, SceneNode.Axis.ROW), desired[0], viewport.width);
                int h = cross(size(child, SceneNode.Axis.COLUMN), desired[1], viewport.height);
                LayoutBox preferred = child.control().placeLayer(
                        child, source, viewport, new MeasuredSize(w, h));
                // placeLayer may return null to use the default placement, or a position whose
                // size must equal the measured one.
                if (preferred != null && (preferred.width != w || preferred.height != h)) {
                    throw new IllegalArgumentException("所属层定位不能替换测量尺寸: node=" + child.id());
                }
                // By default the layer sits at the anchor's left edge, below it by policy.gap,
                // computed in long before clamping. For example, an anchor at y=100 with height 20
                // and gap 4 gives 124, which anchored then fits into the viewport.
                int x = anchored(preferred == null ? (long) source.box.x : preferred.x, w, viewport.x, viewport.width);
                int y = anchored(preferred == null ? (long) source.box.y + source.box.height + policy.gap : preferred.y,
                        h, viewport.y, viewport.height);
                LayoutBox placed = new LayoutBox(x, y, w, h);
                // Marks where this layer's entries begin so only they are projected.
                int begin = entries.size();
                arrange(child, placed, viewport, entries);
                List<SceneGeometryView.Entry> projected = SceneGeometryProjection.project(
                        new ArrayList<>(entries.subList(begin, entries.size())), viewport, presentation);
                for (int i = 0; i < projected.size(); i++) {
                    entries.set(begin + i, projected.get(i));
                    index.put(projected.get(i).node, projected.get(i));
                }
            }
            // Nodes missing from the index, because they were hidden or never arranged, are not
            // descended into. Their layers get no source flag.
            if (index.containsKey(child)) {
                projectLayers(child, viewport, entries, index, sources);
            }
        }
    }

    /**
     * Every node from the anchor up to its root must be visible, enabled and not destroyed. The
     * entry also needs an inverse transform, and its world clip, cut to the viewport, must overlap
     * its world shape.
     */
    private static boolean sourceVisible(SceneNode node, SceneGeometryView.Entry entry, LayoutBox viewport) {
        for (SceneNode cursor = node; cursor != null; cursor = cursor.parent()) {
            if (!cursor.visible() || !cursor.enabled() || cursor.destroyed()) return false;
        }
        return entry.inverse != null
                && entry.worldClip.intersect(SceneClipRegion.rectangle(viewport)).intersects(entry.worldShape());
    }

    // 在视口内夹取位置；尺寸超过视口时贴齐起点。
    private static int anchored(long preferred, int size, int start, int available) {
        // With start 0, available 100 and size 30, preferred 90 becomes min(70, 90) = 70. A size
        // of 120 returns 0.
        return size > available ? start
                : (int) Math.max(start, Math.min((long) start + available - size, preferred));
    }

    /**
     * 递归检查整棵内容子树，从根遍历到叶子，不允许出现所属层。
     */
    public static void rejectContentLayers(SceneNode boundary, SceneNode content, String kind) {
        // The content node itself is checked too, not only its descendants.
        if (layerPolicy(content) != null) {
            throw new IllegalArgumentException(
                    "内容分支不支持所属层: boundary=" + boundary.id() + " kind=" + kind + " layer=" + content.id());
        }
        for (SceneNode child : content.children()) {
            rejectContentLayers(boundary, child, kind);
        }
    }

    private int cross(Size size, int desired, int available) {
        return SceneFlowLayout.cross(size, desired, available);
    }

    /**
     * Within one arrangement, text is cached per node and width. Flow nodes use the plain text
     * layout, and control nodes let their control lay out text.
     */
    private TextLayout textLayout(SceneNode node, int width) {
        if (!node.style().equals(textCacheStyles.get(node))) {
            // style 变化时丢弃该节点所有宽度下的文字缓存。
            textCache.remove(node);
            textCacheStyles.put(node, node.style());
        }
        return textCache.computeIfAbsent(node, ignored -> new HashMap<>())
                .computeIfAbsent(width, ignored -> node.control() == null
                        ? textFor(node).layout(node.text(), node.style(), width, node.textPolicy())
                        : node.control().layoutText(node, textFor(node), width, childrenFor(node)));
    }

    /**
     * Returns a remembered result for the same node and available size when one exists. Otherwise
     * it measures and stores the result.
     */
    private int[] measure(SceneNode node, int availableWidth, int availableHeight) {
        int[] cached = measureDependencies.request(node, availableWidth, availableHeight);
        if (cached != null) return cached;
        int[] measured = measureUncached(node, availableWidth, availableHeight);
        measureDependencies.remember(node, availableWidth, availableHeight, measured);
        return measured;
    }

    /**
     * The proposed width is the fixed value or the available width, passed through the axis
     * constraint. The height is fixed, or the available height for FILL when bounded, and
     * otherwise unbounded. Padding is removed from both sides to form the content constraints. The
     * content result has padding added back, unless the axis is fixed, and is then constrained.
     */
    private int[] measureUncached(SceneNode node, int availableWidth, int availableHeight) {
        // Hidden nodes measure as zero without running measuredWork.
        if (!node.visible()) return new int[]{0, 0};
        if (measuredWork != null) measuredWork.run();
        int measuredWidth = size(node, SceneNode.Axis.ROW).mode == Size.Mode.FIXED
                ? size(node, SceneNode.Axis.ROW).constrain(size(node, SceneNode.Axis.ROW).value)
                : size(node, SceneNode.Axis.ROW).constrain(availableWidth);
        int contentWidth = Math.max(0, measuredWidth - node.padding() * 2);
        int measuredHeight = size(node, SceneNode.Axis.COLUMN).mode == Size.Mode.FIXED
                ? size(node, SceneNode.Axis.COLUMN).constrain(size(node, SceneNode.Axis.COLUMN).value)
                : size(node, SceneNode.Axis.COLUMN).mode == Size.Mode.FILL && availableHeight != Integer.MAX_VALUE
                ? size(node, SceneNode.Axis.COLUMN).constrain(availableHeight) : Integer.MAX_VALUE;
        // Integer.MAX_VALUE is passed through unchanged as the unbounded marker rather than
        // reduced by padding.
        int contentHeight = measuredHeight == Integer.MAX_VALUE
                ? Integer.MAX_VALUE : Math.max(0, measuredHeight - node.padding() * 2);
        // A control replaces both text and flow measurement, and its result must be non-null.
        if (node.control() != null) {
            MeasuredSize custom = requireControlResult(node, "measure",
                    node.control().measure(node, new Constraints(contentWidth, contentHeight),
                            textFor(node), childrenFor(node)));
            return new int[]{
                    size(node, SceneNode.Axis.ROW).constrain(size(node, SceneNode.Axis.ROW).mode == Size.Mode.FIXED
                            ? size(node, SceneNode.Axis.ROW).value : custom.width + node.padding() * 2),
                    size(node, SceneNode.Axis.COLUMN).constrain(size(node, SceneNode.Axis.COLUMN).mode == Size.Mode.FIXED
                            ? size(node, SceneNode.Axis.COLUMN).value : custom.height + node.padding() * 2)
            };
        }
        TextLayout lines = textLayout(node, contentWidth);
        // Flow nodes take the larger of text and flow on each axis. Text 40x12 with flow 30x50 and
        // padding 4 gives 48x58 before constraints.
        MeasuredSize flow = SceneFlowLayout.measure(node, new Constraints(contentWidth, contentHeight), childrenFor(node)); int w = Math.max(lines.width, flow.width); int h = Math.max(lines.height, flow.height);
        return new int[]{
                size(node, SceneNode.Axis.ROW).constrain(size(node, SceneNode.Axis.ROW).mode == Size.Mode.FIXED
                        ? size(node, SceneNode.Axis.ROW).value : w + node.padding() * 2),
                size(node, SceneNode.Axis.COLUMN).constrain(size(node, SceneNode.Axis.COLUMN).mode == Size.Mode.FIXED
                        ? size(node, SceneNode.Axis.COLUMN).value : h + node.padding() * 2)
        };
    }

    /**
     * 子树捕获：排列并投影单个子树的几何，不发布到整体场景。
     */
    public SceneGeometry captureSubtree(SceneNode root, LayoutBox allocated,
                                        LayoutBox ancestorClip, LayoutBox viewport) {
        // Uses the identity transform, with ancestorClip as both local and world clip and viewport
        // as both local and world viewport.
        return captureSubtree(root, allocated, ancestorClip, viewport,
                SceneTransform.IDENTITY, SceneClipRegion.rectangle(ancestorClip), viewport);
    }

    /**
     * When the inherited transform has no inverse, there is no local clip and the world viewport
     * is used as the local one.
     */
    public SceneGeometry captureSubtree(SceneNode root, LayoutBox allocated, LayoutBox viewport,
                                        SceneTransform inherited, SceneClipRegion externalWorldClip) {
        // 捕获时布局仍在局部坐标：把外部世界裁剪与视口经逆变换转到局部坐标系。
        SceneTransform inverse = inherited.inverse();
        LayoutBox localClip = inverse == null ? null : externalWorldClip.transformed(inverse).bounds();
        LayoutBox localViewport = inverse == null ? viewport
                : SceneGeometryView.bounds(SceneMesh.rectangle(
                viewport.x, viewport.y, viewport.width, viewport.height).transformed(inverse));
        return captureSubtree(root, allocated, localClip, localViewport, inherited, externalWorldClip, viewport);
    }

    /**
     * Arranges one subtree from the given box and projects it with the inherited transform and
     * external clip, then adds scroll decoration. It places no layers, publishes no presentation
     * order and records no presented styles.
     */
    private SceneGeometry captureSubtree(SceneNode root, LayoutBox allocated,
                                         LayoutBox ancestorClip, LayoutBox viewport,
                                         SceneTransform inherited, SceneClipRegion externalWorldClip,
                                         LayoutBox worldViewport) {
        // 子树捕获同样不接受所属层。
        rejectContentLayers(root, root, "paint capture");
        // Cleared so control arrange rules see only boxes from this capture; the capture root's
        // parent has no recorded box.
        allocatedBoxes.clear();
        arrangementViewport = viewport;
        try {
            List<SceneGeometryView.Entry> entries = new ArrayList<>();
            // 捕获根即使不可见也会被排列。
            arrange(root, allocated, ancestorClip, entries, true);
            entries = SceneGeometryProjection.project(entries, worldViewport, inherited, externalWorldClip, presentation);
            return new SceneGeometry(
                    SceneScrollDecorationLayout.project(entries, worldViewport), worldViewport);
        } finally {
            batchChildren.clear();
            measureDependencies.endRequests();
        }
    }

    /**
     * The normal path skips hidden nodes together with their whole subtree.
     */
    private void arrange(SceneNode node, LayoutBox box, LayoutBox ancestorClip,
                         List<SceneGeometryView.Entry> entries) {
        arrange(node, box, ancestorClip, entries, false);
    }

    /**
     * The box may be rewritten by the presentation, and the node's rounded translation is added. A
     * placeholder entry is added before the children so the node precedes its descendants; it is
     * replaced once the scroll range is known, and the children are then arranged inside this
     * node's clip.
     */
    private void arrange(SceneNode node, LayoutBox box, LayoutBox ancestorClip,
                         List<SceneGeometryView.Entry> entries, boolean captureRoot) {
        if (!captureRoot && !node.visible()) {
            return;
        }
        if (arrangedWork != null) {
            arrangedWork.run();
        }
        if (presentation != null) {
            // presentation 可改写分配框。
            box = presentation.place(node, box);
        }
        // 叠加节点自身的平移。
        box = new LayoutBox(box.x + Math.round(node.translationX()),
                box.y + Math.round(node.translationY()), box.width, box.height);
        allocatedBoxes.put(node, box);
        LayoutBox clip = clipFor(node, box, ancestorClip);
        TextLayout lines = presentedText(node, box);
        int entryIndex = entries.size();
        entries.add(new SceneGeometryView.Entry(node, box, clip, lines));
        ChildPlacements arrangement = childArrangement(node, box);
        List<ChildPlacements.Entry> placements = arrangement.entries();
        // Furthest end of any placement along the node's axis, held in long.
        long extent = validateArrangement(node, placements);
        // 控件声明的内容尺寸也计入滚动范围。
        if (arrangement.contentSize() != null) {
            extent = Math.max(extent, node.axis() == SceneNode.Axis.ROW
                    ? (long) arrangement.contentSize().width : arrangement.contentSize().height);
        }
        int maximum = scrollMaximum(node, box, placements, extent);
        // Non-scrollable nodes always use offset 0.
        int scroll = node.scrollable()
                ? Math.min(scrollOffsets.applyAsInt(node), maximum) : 0;
        entries.set(entryIndex, new SceneGeometryView.Entry(node, box, clip, lines, scroll, maximum));
        arrangePlacedChildren(node, box, clip, placements, scroll, entries);
    }

    /**
     * With an ancestor clip of 0,0,100,100 and a clipping node box of 50,50,100,100, the result is
     * their intersection. A node that neither clips nor scrolls inherits the ancestor clip
     * unchanged.
     */
    private static LayoutBox clipFor(SceneNode node, LayoutBox box, LayoutBox ancestorClip) {
        // 裁剪或可滚动节点以自身框收窄祖先裁剪。
        LayoutBox own = node.clip() || node.scrollable() ? box : null;
        return ancestorClip == null ? own : own == null ? ancestorClip : ancestorClip.intersect(own);
    }

    /**
     * Text is laid out at content width, and a control may then adjust it using the content
     * height.
     */
    private TextLayout presentedText(SceneNode node, LayoutBox box) {
        int width = Math.max(0, box.width - node.padding() * 2);
        int height = Math.max(0, box.height - node.padding() * 2);
        TextLayout lines = textLayout(node, width);
        return node.control() == null ? lines
                : node.control().presentText(node, lines, width, height,
                textFor(node), childrenFor(node));
    }

    /**
     * Flow nodes use SceneFlowLayout. A control also gets its parent's recorded box, which is null
     * for roots and for a capture root, plus the current arrangement viewport, and its result must
     * be non-null.
     */
    private ChildPlacements childArrangement(SceneNode node, LayoutBox box) {
        return node.control() == null
                ? SceneFlowLayout.arrange(node, box, childrenFor(node))
                : requireControlResult(node, "arrange", node.control().arrange(
                        node, box, childrenFor(node), allocatedBoxes.get(node.parent()), arrangementViewport));
    }

    /**
     * Each placement must be a distinct direct child that is not a layer. Placements that are not
     * content boxes must also match the child's declared size. Returns the largest end on the main
     * axis; in ROW, a child at x=10 with width 30 gives 40.
     */
    private long validateArrangement(SceneNode node, List<ChildPlacements.Entry> placements) {
        Set<SceneNode> placed = Collections.newSetFromMap(new IdentityHashMap<>());
        boolean row = node.axis() == SceneNode.Axis.ROW;
        long extent = 0;
        for (ChildPlacements.Entry child : placements) {
            if (child.child.parent() != node || !placed.add(child.child)) {
                throw new IllegalArgumentException("控件排列包含非逻辑子节点或重复节点: parent="
                        + node.id() + " child=" + child.child.id());
            }
            if (layerPolicy(child.child) != null) {
                throw new IllegalArgumentException("普通排列不能包含所属层: parent=" + node.id()
                        + " control=" + (node.control() == null ? "flow" : node.control().getClass().getName())
                        + " child=" + child.child.id());
            }
            if (!child.contentBox) {
                validatePlacement(node, child.child, "width", child.relativeBox.width, size(child.child, SceneNode.Axis.ROW));
                validatePlacement(node, child.child, "height", child.relativeBox.height, size(child.child, SceneNode.Axis.COLUMN));
            }
            extent = Math.max(extent, row ? (long) child.relativeBox.x + child.relativeBox.width
                    : (long) child.relativeBox.y + child.relativeBox.height);
        }
        return extent;
    }

    /**
     * The maximum is extent, plus trailing padding for flow or layer nodes with placements, minus
     * the box's main size, clamped to between 0 and Integer.MAX_VALUE. Extent 500, padding 8 and
     * height 300 give 208.
     */
    private int scrollMaximum(SceneNode node, LayoutBox box,
                              List<ChildPlacements.Entry> placements, long views) {
        if (!node.scrollable()) return 0;
        boolean flow = node.control() == null || layerPolicy(node) != null;
        int padding = flow && !placements.isEmpty() ? node.padding() : 0;
        int available = node.axis() == SceneNode.Axis.ROW ? box.width : box.height;
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, views + padding - available));
    }

    /**
     * Children shift along the main axis only, by scroll minus the runtime's presentation offset.
     * Scroll 50 with offset 10 moves them back 40.
     */
    private void arrangePlacedChildren(SceneNode node, LayoutBox box, LayoutBox clip,
                                       List<ChildPlacements.Entry> placements, int scroll,
                                       List<SceneGeometryView.Entry> entries) {
        boolean row = node.axis() == SceneNode.Axis.ROW;
        int bounce = node.runtime() == null ? 0 : node.runtime().scrollPresentationOffset(node);
        for (ChildPlacements.Entry child : placements) {
            LayoutBox relative = child.relativeBox;
            arrange(child.child, new LayoutBox(box.x + relative.x - (row ? scroll - bounce : 0),
                    box.y + relative.y - (row ? 0 : scroll - bounce),
                    relative.width, relative.height), clip, entries);
        }
    }

    // 控件布局规则返回 null 视为错误。
    private static <T> T requireControlResult(SceneNode node, String rule, T result) {
        if (result == null) {
            throw new IllegalArgumentException("控件布局规则返回null: node=" + node.id()
                    + " control=" + node.control().getClass().getName() + " rule=" + rule);
        }
        return result;
    }

    // 校验排列给子节点的尺寸符合其声明的范围与固定值。
    private static void validatePlacement(SceneNode parent, SceneNode child, String axis, int actual, Size declared) {
        // Fails when the size is outside [min, max], or when the mode is FIXED and the size
        // differs from the constrained fixed value. For example, min 20 and max 200 reject an
        // actual size of 10.
        if (actual < declared.min || actual > declared.max
                || declared.mode == Size.Mode.FIXED && actual != declared.constrain(declared.value)) {
            throw new IllegalArgumentException("控件排列尺寸非法: parent=" + parent.id()
                    + " control=" + (parent.control() == null ? "flow" : parent.control().getClass().getName())
                    + " child=" + child.id() + " axis=" + axis + " actual=" + actual
                    + " declared=" + declared.mode + "(value=" + declared.value
                    + ", min=" + declared.min + ", max=" + declared.max + ")");
        }
    }

}
