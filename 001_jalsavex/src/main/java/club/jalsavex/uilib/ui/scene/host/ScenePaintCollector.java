/*
 * Builds one PaintPlan per frame by walking the scene's geometry groups, painting each node's
 * content, children and overlays, and applying that node's world transform, clip and accumulated
 * opacity. prepareFragments decides whether the cached ScenePaintFragments can be reused; per-node
 * paint is cached there in node-local coordinates and placed in the world again on every
 * collection. collectEntries does the walk, and captureFallback re-enters it for a control's
 * fallback subtree. Presence capture runs the same walk once per capture root and stores the
 * results in presenceSnapshots. The shared state is the fragments cache, capturePresenceRoot (read
 * by projection) and nextPaintNanos (lowered by visible controls).
 */
package club.jalsavex.uilib.ui.scene.host;

import club.jalsavex.uilib.ui.scene.control.SceneLayer;
import club.jalsavex.uilib.ui.scene.geometry.SceneClipRegion;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometry;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.SceneLayoutEngine;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlan;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.runtime.PresencePaint;
import club.jalsavex.uilib.ui.scene.runtime.SceneRuntime;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// 节点提供零散绘制片段；采集器绑定其世界变换、不透明度和裁剪，最后合并为一份最终 PaintPlan。
final class ScenePaintCollector {
    /**
     * Keyed by node identity. Filled by capturePreparedPresence and emptied whenever the fragments
     * are rebuilt, so an entry always belongs to the current fragments.
     */
    private final Map<SceneNode, PresencePaint> presenceSnapshots = new IdentityHashMap<>();
    /**
     * Non-null only while one capture root is being collected. While it is set, projection leaves
     * out that root's own presence opacity so the snapshot does not include its fade.
     */
    private SceneNode capturePresenceRoot;
    /**
     * Null until the first prepareFragments and again after clear(). collect and
     * capturePreparedPresence read it without a null check, so prepareFragments must run first.
     */
    private ScenePaintFragments fragments;

    Map<SceneNode, PresencePaint> presenceSnapshots() {
        return presenceSnapshots;
    }

    void clear() {
        presenceSnapshots.clear();
        capturePresenceRoot = null;
        fragments = null;
    }

    /**
     * Earliest time any visible control asked to be painted again. Long.MAX_VALUE means no control
     * asked.
     */
    long nextPaintNanos() {
        return nextPaintNanos;
    }

    /**
     * True when fragments were prepared, for example by capturePresence alone, but collect has not
     * yet finished a plan from them.
     */
    boolean pendingMainPlan() {
        return fragments != null && !fragments.mainPlanCollected;
    }

    private final SceneRuntime runtime;
    private final SceneLayoutEngine layout;
    private final SceneTextMeasurer text;
    private long nextPaintNanos = Long.MAX_VALUE;

    ScenePaintCollector(
            SceneRuntime runtime,
            SceneLayoutEngine layout,
            SceneTextMeasurer text
    ) {
        this.runtime = runtime;
        this.layout = layout;
        this.text = text;
    }

    /**
     * The captured set is shared across all groups, so a node excluded in an earlier group, as a
     * fallback child or as a child of a node that does not paint its children, stays excluded in
     * later groups. Each group's content goes in behind its own order barrier. Retained presence
     * paint follows, and all overlays together come last, so overlays draw above every content
     * group.
     */
    PaintPlan collect(SceneGeometryView geometry, long metricsRevision, long paintTime) {
        prepareFragments(geometry, metricsRevision, paintTime);
        PaintPlanBuilder content = new PaintPlanBuilder();
        PaintPlanBuilder overlay = new PaintPlanBuilder();
        Set<SceneNode> captured = identitySet();
        for (SceneGeometryView.Group group : fragments.groups) {
            PaintLayers layers = collectEntries(group.entries, geometry, metricsRevision, captured);
            appendGroup(content, layers.content);
            appendGroup(overlay, layers.overlay);
        }
        // Does nothing if capturePresence already ran for these fragments, because
        // presenceCaptured is then set.
        capturePreparedPresence(geometry, metricsRevision);
        appendGroup(content, runtime.retainedPresencePaint(geometry));
        appendGroup(content, overlay.build());
        PaintPlan plan = content.build();
        // Set only after the plan is built, so an exception leaves pendingMainPlan true.
        fragments.mainPlanCollected = true;
        return plan;
    }

    /**
     * Reuse needs the same geometry object (compared by identity), the same runtime and metrics
     * revisions, and paintTime strictly before nextPaintNanos. Example: with nextPaintNanos 1000,
     * paintTime 999 reuses the fragments and 1000 rebuilds them.
     */
    private void prepareFragments(SceneGeometryView geometry, long metricsRevision, long paintTime) {
        long revision = runtime.revision();
        if (fragments != null
                && fragments.geometry == geometry
                && fragments.revision == revision
                && fragments.metrics == metricsRevision
                && paintTime < nextPaintNanos) {
            return;
        }

        // Reset before rebuilding because collectEntries can only lower this value through
        // Math.min.
        nextPaintNanos = Long.MAX_VALUE;
        // Snapshots describe the old fragments and would be stale.
        presenceSnapshots.clear();
        fragments = new ScenePaintFragments(
                geometry,
                revision,
                metricsRevision,
                runtime.presenceCaptureNodes()
        );
    }

    /**
     * Lets presence snapshots be taken without building the main plan. A later collect on the same
     * fragments skips the capture.
     */
    void capturePresence(SceneGeometryView geometry, long metricsRevision, long paintTime) {
        prepareFragments(geometry, metricsRevision, paintTime);
        capturePreparedPresence(geometry, metricsRevision);
    }

    /**
     * Each capture root gets intrinsic geometry and a fresh captured set, so exclusions made in
     * the main pass do not hide its nodes. The opacity stop is the root's parent, so only the
     * opacity of the root and its descendants applies. All content parts are added before all
     * overlay parts, which keeps overlays on top. A part is marked escaped when its group's layer
     * lies inside the root's subtree.
     */
    private void capturePreparedPresence(SceneGeometryView geometry, long metricsRevision) {
        if (fragments.presenceCaptured) {
            return;
        }
        for (ScenePaintFragments.Capture capture : fragments.captures) {
            SceneNode node = capture.root;
            SceneGeometryView intrinsic = intrinsicCapture(node, capture.source, geometry);
            List<PresencePaint.Part> parts = new ArrayList<>();
            List<PresencePaint.Part> overlays = new ArrayList<>();
            // Cleared in finally so that an exception does not leave projection skipping this node
            // later.
            capturePresenceRoot = node;
            try {
                Set<SceneNode> capturedPresence = identitySet();
                for (Map.Entry<SceneGeometryView.Group, List<SceneGeometryView.Entry>> group
                        : capture.groups.entrySet()) {
                    PaintLayers layer = collectEntries(
                            group.getValue(),
                            intrinsic,
                            metricsRevision,
                            capturedPresence,
                            node.parent()
                    );
                    boolean escaped = group.getKey().layer != null
                            && inSubtree(group.getKey().layer, node);
                    parts.add(new PresencePaint.Part(separated(layer.content), escaped));
                    overlays.add(new PresencePaint.Part(separated(layer.overlay), escaped));
                }
                parts.addAll(overlays);
                presenceSnapshots.put(node, new PresencePaint(parts));
            } finally {
                capturePresenceRoot = null;
            }
        }
        // Set only after every root succeeds. If one root throws, the next call captures all of
        // them again.
        fragments.presenceCaptured = true;
    }

    private static final class PaintLayers {
        final PaintPlan content;
        final PaintPlan overlay;

        PaintLayers(PaintPlan content, PaintPlan overlay) {
            this.content = content;
            this.overlay = overlay;
        }
    }

    /**
     * A null opacity stop makes projection multiply opacity all the way up to the tree root.
     */
    private PaintLayers collectEntries(
            List<SceneGeometryView.Entry> ordered,
            SceneGeometryView geometry,
            long metricsRevision,
            Set<SceneNode> captured
    ) {
        return collectEntries(ordered, geometry, metricsRevision, captured, null);
    }

    /**
     * Two passes over the same order. The first emits content and uses paintStack to emit each
     * control's after-children paint once the walk leaves its subtree. Example: for A, A/B, C, the
     * walk pushes A, then pushes B; at C it pops B and then A, emitting their after-children
     * paint, and pushes C; the final loop pops C. The second pass emits tooltips and overlays.
     */
    private PaintLayers collectEntries(
            List<SceneGeometryView.Entry> ordered,
            SceneGeometryView geometry,
            long metricsRevision,
            Set<SceneNode> captured,
            SceneNode opacityStop
    ) {
        PaintPlanBuilder content = new PaintPlanBuilder();
        PaintPlanBuilder overlay = new PaintPlanBuilder();
        Map<SceneNode, PaintPlan> childOverlays = new IdentityHashMap<>();
        ArrayDeque<SceneNode> paintStack = new ArrayDeque<>();
        for (SceneGeometryView.Entry candidate : ordered) {
            // The entry comes from world geometry. The candidate supplies only the node and the
            // order, and nodes without world geometry are skipped.
            SceneGeometryView.Entry entry = geometry.world().get(candidate.node);
            // insideCaptured checks every ancestor, so excluding a node excludes its whole
            // subtree.
            if (entry == null || insideCaptured(entry.node, captured)) {
                continue;
            }
            while (!paintStack.isEmpty()
                    && !inSubtree(entry.node, paintStack.peek())) {
                paintAfterChildren(paintStack.pop(), geometry, content, opacityStop);
            }
            paintStack.push(entry.node);
            // A fragment's null fields mean not yet computed. Content is painted against local
            // geometry, so the cached result can be reused by the main pass and by capture passes
            // that use different world geometry.
            ScenePaintFragments.Fragment fragment = fragments.get(entry.node);
            if (fragment.content == null) {
                SceneGeometryView local = fragments.local(entry.node, geometry);
                PaintPlanBuilder own = new PaintPlanBuilder();
                // A node without a control paints only its background and text, and its children
                // are always painted.
                if (entry.node.control() == null) {
                    paintUncontrolled(local.get(entry.node), own);
                    fragment.paintChildren = true;
                } else {
                    // Order matters here: preparePaint, then paintFallbackChild, then fallback
                    // collection, then paint. The fallback's content is built before paint so it
                    // can be passed in, or null when there is no fallback child.
                    entry.node.control().preparePaint(
                            entry.node,
                            local,
                            text,
                            metricsRevision
                    );
                    fragment.fallbackChild = entry.node.control().paintFallbackChild(entry.node);
                    PaintLayers fallback = captureFallback(
                            local.get(entry.node),
                            local,
                            metricsRevision,
                            captured,
                            fragment.fallbackChild
                    );
                    entry.node.control().paint(
                            entry.node,
                            local,
                            own,
                            fallback == null ? null : fallback.content
                    );
                    fragment.paintChildren = entry.node.control().paintChildren(entry.node);
                    // A branch overlay is built only when the fallback produced overlay commands.
                    if (fallback != null && !fallback.overlay.commands().isEmpty()) {
                        fragment.childOverlay = branchOverlay(own.build(), fallback);
                    }
                }
                fragment.content = own.build();
            }
            // Repeated on every pass, including passes that reuse cached content, so the fallback
            // subtree is never painted again as ordinary entries.
            if (fragment.fallbackChild != null) {
                captured.add(fragment.fallbackChild);
            }
            // Marking direct children is enough, because insideCaptured then covers their
            // descendants too.
            if (!fragment.paintChildren) {
                for (SceneNode child : entry.node.children()) {
                    captured.add(child);
                }
            }
            // Opacity is applied to the local plan first, and the result is then placed by the
            // world transform and clipped.
            PaintPlan.Transformation affine =
                    PaintPlan.transformation(entry.transform, entry.worldClip);
            PaintPlan.Presentation projection = projection(entry.node, opacityStop);
            append(content, affine.apply(projection.apply(fragment.content)));
            // Kept per node so that the second pass can emit this overlay right after the node's
            // own overlay.
            if (fragment.childOverlay != null) {
                childOverlays.put(entry.node, affine.apply(projection.apply(fragment.childOverlay)));
            }
        }
        // Emits after-children paint for every node still open at the end of the walk.
        while (!paintStack.isEmpty()) {
            paintAfterChildren(paintStack.pop(), geometry, content, opacityStop);
        }
        for (SceneGeometryView.Entry candidate : ordered) {
            SceneGeometryView.Entry entry = geometry.world().get(candidate.node);
            // Uses the captured set as the first pass left it, so later exclusions also suppress
            // overlays of entries seen earlier.
            if (entry == null || insideCaptured(entry.node, captured)) {
                continue;
            }
            ScenePaintFragments.Fragment fragment = fragments.get(entry.node);
            if (fragment.tooltip == null) {
                PaintPlanBuilder tooltip = new PaintPlanBuilder();
                if (entry.node.runtime() != null) {
                    // The tooltip plan is appended as painted, with no world transform, clip or
                    // opacity applied, unlike the control overlay below.
                    entry.node.runtime().paintTooltip(entry.node, tooltip);
                }
                fragment.tooltip = tooltip.build();
            }
            append(overlay, fragment.tooltip);

            // Nodes without a control contribute only a tooltip.
            if (entry.node.control() == null) {
                continue;
            }
            if (fragment.overlay == null) {
                PaintPlanBuilder ownOverlay = new PaintPlanBuilder();
                entry.node.control().paintOverlay(
                        entry.node,
                        fragments.local(entry.node, geometry),
                        ownOverlay,
                        text
                );
                fragment.overlay = ownOverlay.build();
            }
            append(
                    overlay,
                    worldPlan(entry, opacity(entry.node, fragment.overlay, opacityStop))
            );
            PaintPlan childOverlay = childOverlays.get(entry.node);
            if (childOverlay != null) {
                append(overlay, childOverlay);
            }
            // Only visible controls can set the next paint time. Example: box 0,0,100,20 with a
            // clip of width 0 gives a zero-width intersection, so that control's request is
            // ignored.
            LayoutBox visible = entry.clip == null
                    ? entry.box
                    : entry.box.intersect(entry.clip);
            if (visible.width > 0 && visible.height > 0) {
                nextPaintNanos = Math.min(
                        nextPaintNanos,
                        entry.node.control().nextPaintNanos(entry.node)
                );
            }
        }
        return new PaintLayers(content.build(), overlay.build());
    }

    /**
     * Returns null when there is no fallback child. Otherwise the child must be a direct child of
     * the control, and the layout engine checks the pair. A child already in the geometry reuses
     * its entries; otherwise its subtree is laid out in the control's layout box with the
     * control's transform and world clip.
     */
    private PaintLayers captureFallback(
            SceneGeometryView.Entry entry,
            SceneGeometryView geometry,
            long metricsRevision,
            Set<SceneNode> captured,
            SceneNode child
    ) {
        if (child == null) {
            return null;
        }
        if (child.parent() != entry.node) {
            throw new IllegalArgumentException("占位必须是控件直属逻辑子树");
        }
        SceneLayoutEngine.rejectContentLayers(entry.node, child, "image fallback");
        // Adds the child to the caller's set, so the outer walk skips the fallback subtree.
        captured.add(child);
        SceneGeometryView context = geometry;
        List<SceneGeometryView.Entry> source = geometry.sourceOrdered();
        boolean worldCapture = geometry.get(child) != null;
        if (!worldCapture) {
            SceneGeometry local = layout.captureSubtree(
                    child,
                    entry.layoutBox,
                    geometry.world().viewport(),
                    entry.transform,
                    entry.worldClip
            );
            source = local.ordered();
            context = fallbackGeometry(local, geometry);
        }
        List<SceneGeometryView.Entry> entries = new ArrayList<>();
        // Only the fallback child's subtree is kept from the source order.
        for (SceneGeometryView.Entry candidate : source) {
            if (inSubtree(candidate.node, child)) {
                entries.add(candidate);
            }
        }
        context = intrinsicCapture(child, entries, context);
        // Clears the presence-root exemption so nodes inside the fallback get their full presence
        // opacity. The finally block restores it even if collection throws.
        SceneNode captureRoot = capturePresenceRoot;
        capturePresenceRoot = null;
        PaintLayers result;
        try {
            result = collectEntries(
                    entries,
                    context,
                    metricsRevision,
                    identitySet(),
                    entry.node
            );
        } finally {
            capturePresenceRoot = captureRoot;
        }
        // Fragment content is transformed to world space again in collectEntries, so the fallback
        // is mapped back through the inverse to the control's local space. Without this the
        // transform would be applied twice.
        if (entry.inverse != null && !entry.transform.identity()) {
            PaintPlan.Transformation local = PaintPlan.transformation(
                    entry.inverse,
                    SceneClipRegion.UNBOUNDED
            );
            return new PaintLayers(
                    local.apply(result.content),
                    local.apply(result.overlay)
            );
        }
        return result;
    }

    // 捕获子树属于局部几何；边界外裁剪只裁父层片段，不能把已捕获节点投影出容器。
    private static SceneGeometryView intrinsicCapture(
            SceneNode root,
            List<SceneGeometryView.Entry> entries,
            SceneGeometryView current
    ) {
        // For each entry, the loop walks from the node up to the root, inclusive. The clip is
        // built only from ancestors that clip, scroll or have a shape clip, and the walk stops at
        // the node's layer boundary. The entry keeps its transform, but this clip replaces the one
        // inherited from outside the root.
        Map<SceneNode, SceneGeometryView.Entry> intrinsic = new IdentityHashMap<>();
        for (SceneGeometryView.Entry entry : entries) {
            SceneClipRegion clip = SceneClipRegion.UNBOUNDED;
            SceneNode boundary = current.layerBoundary(entry.node);
            for (SceneNode at = entry.node;
                    at != null && at != root.parent();
                    at = at.parent()) {
                if (!at.clip() && !at.scrollable() && at.shapeClip() == null) {
                    if (at == boundary) {
                        break;
                    }
                    continue;
                }
                SceneGeometryView.Entry ancestor = current.get(at);
                // Ancestors with no geometry entry add no clip.
                if (ancestor == null) {
                    continue;
                }
                clip = clip.intersect(ancestor.ownWorldClip);
                // A scrollable ancestor also limits to its layout box, placed in world space.
                if (at.scrollable()) {
                    clip = clip.intersect(
                            SceneClipRegion.rectangle(ancestor.layoutBox)
                                    .transformed(ancestor.transform)
                    );
                }
                if (at == boundary) {
                    break;
                }
            }
            intrinsic.put(entry.node, entry.projected(entry.transform, clip));
        }
        return new SceneGeometryView() {
            private final Map<SceneNode, SceneGeometryView> views = new IdentityHashMap<>();
            private List<SceneGeometryView.Entry> source;

            @Override
            public SceneGeometryView asControl(SceneNode node) {
                // One control view is kept per node, so repeated calls return the same object.
                return views.computeIfAbsent(node, key -> SceneGeometryView.super.asControl(key));
            }

            @Override
            public SceneGeometryView.Entry get(SceneNode node) {
                SceneGeometryView.Entry own = intrinsic.get(node);
                // Entries built here take precedence; other nodes fall back to the wrapped view.
                return own == null ? current.get(node) : own;
            }

            @Override public List<SceneGeometryView.Entry> ordered() {
                return current.ordered();
            }

            @Override public List<SceneGeometryView.Entry> sourceOrdered() {
                // Built on first use from the wrapped view's order, routed through get so captured
                // entries carry their intrinsic clips.
                if (source == null) {
                    List<SceneGeometryView.Entry> entries = new ArrayList<>();
                    for (SceneGeometryView.Entry entry : current.sourceOrdered()) {
                        entries.add(get(entry.node));
                    }
                    source = Collections.unmodifiableList(entries);
                }
                return source;
            }
            @Override public LayoutBox viewport() { return current.viewport(); }
            @Override public SceneNode activeModal() { return current.activeModal(); }
            @Override public SceneNode layerBoundary(SceneNode node) {
                return current.layerBoundary(node);
            }
            @Override public SceneNode logicalScope(SceneNode node) {
                return current.logicalScope(node);
            }
            @Override public boolean layerSourceAvailable(SceneNode node) {
                return current.layerSourceAvailable(node);
            }
            @Override public SceneLayer.Policy layerPolicy(SceneNode node) {
                return current.layerPolicy(node);
            }
        };
    }

    private static SceneGeometryView fallbackGeometry(
            SceneGeometry local,
            SceneGeometryView geometry
    ) {
        return new SceneGeometryView() {
            private final Map<SceneNode, SceneGeometryView> views = new IdentityHashMap<>();

            @Override
            public SceneGeometryView asControl(SceneNode node) {
                return views.computeIfAbsent(
                        node,
                        key -> SceneGeometryView.super.asControl(key)
                );
            }

            @Override public SceneGeometryView.Entry get(SceneNode node) {
                // Entries from the local layout take precedence over world entries. ordered and
                // viewport come from world geometry, while source order comes from the local
                // layout.
                SceneGeometryView.Entry value = local.get(node);
                return value == null ? geometry.world().get(node) : value;
            }
            @Override public List<SceneGeometryView.Entry> ordered() {
                return geometry.world().ordered();
            }
            @Override public List<SceneGeometryView.Entry> sourceOrdered() {
                return local.sourceOrdered();
            }
            @Override public LayoutBox viewport() {
                return geometry.world().viewport();
            }
        };
    }

    /**
     * Looks for the image command whose pending and failed paints are both this fallback's content
     * plan, compared by identity because paint received that same object. The overlay is tied to
     * that image command as its branch overlay. If no such command exists, the overlay is returned
     * unconditionally.
     */
    private static PaintPlan branchOverlay(PaintPlan own, PaintLayers fallback) {
        for (PaintCommand command : own.commands()) {
            if (command.kind == PaintCommand.Kind.IMAGE
                    && command.pendingPaint == fallback.content
                    && command.failedPaint == fallback.content) {
                return new PaintPlanBuilder()
                        .add(PaintCommand.imageBranchOverlay(
                                command,
                                fallback.overlay,
                                fallback.overlay
                        ))
                        .build();
            }
        }
        return fallback.overlay;
    }

    private static void paintUncontrolled(
            SceneGeometryView.Entry entry,
            PaintPlanBuilder target
    ) {
        // Checks the top byte of an ARGB colour: 0x00FFFFFF is skipped and 0x80FFFFFF is painted.
        if (entry.node.background() >>> 24 != 0) {
            target.add(PaintCommand.rect(
                    entry.box,
                    entry.clip,
                    entry.node.background()
            ));
        }
        if (entry.text.lines().isEmpty()) {
            return;
        }
        // Padding is removed from every side and each side is clamped at zero. Example: width 10
        // with padding 8 gives max(0, -6) = 0.
        int padding = entry.node.padding();
        target.add(PaintCommand.text(
                new LayoutBox(
                        entry.box.x + padding,
                        entry.box.y + padding,
                        Math.max(0, entry.box.width - padding * 2),
                        Math.max(0, entry.box.height - padding * 2)
                ),
                entry.clip,
                entry.text
        ));
    }

    /**
     * Only controls paint after their children. The result is cached in the fragment and then
     * placed with the node's world transform and opacity.
     */
    private void paintAfterChildren(
            SceneNode node,
            SceneGeometryView geometry,
            PaintPlanBuilder target,
            SceneNode opacityStop
    ) {
        if (node.control() != null) {
            ScenePaintFragments.Fragment fragment = fragments.get(node);
            if (fragment.after == null) {
                PaintPlanBuilder own = new PaintPlanBuilder();
                node.control().paintAfterChildren(
                        node,
                        fragments.local(node, geometry),
                        own
                );
                fragment.after = own.build();
            }
            SceneGeometryView.Entry entry = geometry.get(node);
            append(target, worldPlan(
                    entry,
                    opacity(node, fragment.after, opacityStop)
            ));
        }
    }

    private static PaintPlan transform(
            PaintPlan.Transformation transform,
            PaintPlan plan
    ) {
        return transform.apply(plan);
    }

    private static PaintPlan worldPlan(
            SceneGeometryView.Entry entry,
            PaintPlan plan
    ) {
        return plan.transformed(entry.transform, entry.worldClip);
    }

    private PaintPlan opacity(SceneNode node, PaintPlan plan, SceneNode stop) {
        return projection(node, stop).apply(plan);
    }

    /**
     * Multiplies each node's own opacity, entrance opacity and presence opacity from the node up
     * to the stop, excluding the stop itself. Example: node 0.5 under a parent of 0.8 gives 0.5
     * when the stop is the parent and 0.4 when the stop is null, with other factors at 1.
     */
    private PaintPlan.Presentation projection(SceneNode node, SceneNode stop) {
        float opacity = 1;
        for (SceneNode at = node; at != stop && at != null; at = at.parent()) {
            opacity *= at.opacity()
                    * runtime.entranceOpacity(at)
                    * (at == capturePresenceRoot ? 1f : runtime.presenceOpacity(at));
        }
        return PaintPlan.presentation(0, 0, opacity, null);
    }

    /**
     * An empty plan adds nothing, not even a barrier.
     */
    private static void appendGroup(PaintPlanBuilder target, PaintPlan plan) {
        if (plan.commands().isEmpty()) {
            return;
        }
        target.add(PaintCommand.orderBarrier());
        append(target, plan);
    }

    /**
     * Returns the same plan when it is empty; otherwise returns a copy that starts with an order
     * barrier.
     */
    private static PaintPlan separated(PaintPlan plan) {
        if (plan.commands().isEmpty()) {
            return plan;
        }
        PaintPlanBuilder result = new PaintPlanBuilder();
        appendGroup(result, plan);
        return result.build();
    }

    private static void append(PaintPlanBuilder target, PaintPlan plan) {
        for (PaintCommand command : plan.commands()) {
            target.add(command);
        }
    }

    private static Set<SceneNode> identitySet() {
        // Nodes are compared by reference, not by equals.
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    private static boolean insideCaptured(
            SceneNode node,
            Set<SceneNode> captured
    ) {
        // An empty set skips walking up the ancestors.
        if (captured.isEmpty()) {
            return false;
        }
        for (SceneNode current = node; current != null; current = current.parent()) {
            if (captured.contains(current)) {
                return true;
            }
        }
        return false;
    }

    private static boolean inSubtree(
            SceneNode node,
            SceneNode root
    ) {
        // A node counts as part of its own subtree.
        for (SceneNode current = node; current != null; current = current.parent()) {
            if (current == root) {
                return true;
            }
        }
        return false;
    }
}
