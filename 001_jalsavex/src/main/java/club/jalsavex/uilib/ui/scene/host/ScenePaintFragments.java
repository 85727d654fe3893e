/*
 * Caches per-node paint plans for one frame and splits the frame's geometry entries among capture
 * roots. The constructor keeps only the roots that have an entry in the given geometry. It then
 * walks the source-ordered entries and each group's entries, adding every entry to each capture
 * whose root is the entry's node or one of its ancestors, found through the memoised owners
 * lookup. get creates a Fragment per node on first request. local builds and caches a
 * control-relative geometry view whose own entry is clipped again with ownClip. revision and
 * metrics are stored as given, and the two flags are never set in this class.
 */
package club.jalsavex.uilib.ui.scene.host;

import club.jalsavex.uilib.ui.scene.control.SceneLayer;
import club.jalsavex.uilib.ui.scene.geometry.SceneClipRegion;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 一帧内复用的绘制碎片：按节点缓存各阶段绘制计划，并记录各捕获根所辖的几何条目。
 */
final class ScenePaintFragments {
    /** 以某根节点为界的子树条目，按源顺序与分组分别记录。 */
    final static class Capture {
        /**
         * Capture boundary: an entry belongs here when this node is the entry's node or lies on
         * its parent chain.
         */
        final SceneNode root;
        /**
         * Entries of this root's subtree, in the geometry's sourceOrdered order.
         */
        final List<SceneGeometryView.Entry> source = new ArrayList<>();
        /**
         * Insertion order follows the geometry's groups() order; a group with no entry under this
         * root gets no key.
         */
        final Map<SceneGeometryView.Group, List<SceneGeometryView.Entry>> groups =
                new LinkedHashMap<>();

        Capture(SceneNode root) { this.root = root; }
    }

    /**
     * Per-node plans for each paint phase plus a fallback child and a children flag; all start
     * null or false and are filled outside this class.
     */
    static final class Fragment {
        PaintPlan content;
        PaintPlan childOverlay;
        PaintPlan after;
        PaintPlan overlay;
        PaintPlan tooltip;
        SceneNode fallbackChild;
        boolean paintChildren;
    }

    /**
     * Identity keys give each node instance its own fragment, even if two nodes compare equal.
     */
    private final Map<SceneNode, Fragment> fragments = new IdentityHashMap<>();
    final SceneGeometryView geometry;
    final long revision;
    final long metrics;
    final List<SceneGeometryView.Group> groups;
    /** 在几何中存在的捕获根，按候选顺序排列。 */
    final List<Capture> captures = new ArrayList<>();
    boolean presenceCaptured;
    boolean mainPlanCollected;
    /**
     * Memo from node to every capture that contains it, outermost first.
     */
    private final Map<SceneNode, List<Capture>> owners = new IdentityHashMap<>();
    private final Map<SceneNode, Capture> roots = new IdentityHashMap<>();
    private final Map<SceneNode, SceneGeometryView> locals = new IdentityHashMap<>();

    ScenePaintFragments(SceneGeometryView geometry, long revision, long metrics,
             List<SceneNode> roots) {
        this.geometry = geometry;
        this.revision = revision;
        this.metrics = metrics;
        groups = geometry.groups();
        // Roots without an entry in this frame's geometry are dropped, so captures and the roots
        // map hold only roots that are present.
        for (SceneNode root : roots) {
            if (geometry.get(root) == null) continue;
            Capture capture = new Capture(root);
            this.roots.put(root, capture);
            captures.add(capture);
        }
        // With no captures, both walks are skipped and the owners memo stays empty.
        if (captures.isEmpty()) return;
        // Nested roots both collect the inner subtree's entries, because owners returns the whole
        // ancestor chain of captures.
        for (SceneGeometryView.Entry entry : geometry.sourceOrdered()) {
            for (Capture capture : owners(entry.node)) capture.source.add(entry);
        }
        for (SceneGeometryView.Group group : groups) {
            for (SceneGeometryView.Entry entry : group.entries) {
                for (Capture capture : owners(entry.node)) {
                    capture.groups.computeIfAbsent(group, ignored -> new ArrayList<>()).add(entry);
                }
            }
        }
    }

    /** 节点所属的全部捕获根；沿父链惰性求出并缓存。 */
    private List<Capture> owners(SceneNode node) {
        // A null parent ends the recursion above the topmost node with the shared immutable empty
        // list.
        if (node == null) return Collections.emptyList();
        List<Capture> inherited = owners.get(node);
        if (inherited != null) return inherited;
        inherited = owners(node.parent());
        Capture own = roots.get(node);
        // Example: for the chain A(root) -> B -> C(root), owners(B) is the same list instance as
        // owners(A) = [capA], and owners(C) copies it and adds capC, giving [capA, capC]. Because
        // lists are shared between nodes, they are only read after this point.
        List<Capture> values = own == null ? inherited
                : new ArrayList<>(inherited);
        if (own != null) values.add(own);
        owners.put(node, values);
        return values;
    }

    Fragment get(SceneNode node) {
        return fragments.computeIfAbsent(node, ignored -> new Fragment());
    }

    /** 以控件自身为坐标原点的几何视图，按控件缓存。 */
    SceneGeometryView local(SceneNode control, SceneGeometryView source) {
        // The cache is keyed only by control, so a later call with a different source returns the
        // view built on the first call.
        SceneGeometryView cached = locals.get(control);
        if (cached != null) return cached;
        // A control missing from this frame's geometry is looked up in the world view of the
        // supplied source instead.
        SceneGeometryView base = geometry.get(control) == null
                ? source.world() : geometry.world();
        SceneGeometryView local = base.asControl(control);
        SceneGeometryView.Entry entry = base.get(control);
        // The control's own entry is projected with its own transform and ownClip, then expressed
        // through its inverse transform, so the control sees itself in its own coordinates.
        SceneGeometryView.Entry ownEntry = entry.projected(
                entry.transform, ownClip(entry)).in(entry.inverse, true);
        // Delegates to the local view except for three members: the control's own entry, world()
        // returning base, and asControl on the same control returning this view, so a repeated
        // conversion keeps the re-clipped entry.
        SceneGeometryView value = new SceneGeometryView() {
            @Override public SceneGeometryView.Entry get(SceneNode node) {
                return node == control ? ownEntry : local.get(node);
            }
            @Override public SceneGeometryView world() { return base; }
            @Override public SceneTransform coordinateTransform() {
                return local.coordinateTransform();
            }
            @Override public SceneGeometryView asControl(SceneNode node) {
                return node == control ? this : base.asControl(node);
            }
            @Override public List<SceneGeometryView.Entry> ordered() {
                return local.ordered();
            }
            @Override public List<SceneGeometryView.Entry> sourceOrdered() {
                return local.sourceOrdered();
            }
            @Override public List<SceneGeometryView.Group> groups() { return local.groups(); }
            @Override public LayoutBox viewport() { return local.viewport(); }
            @Override public SceneNode activeModal() { return local.activeModal(); }
            @Override public SceneNode layerBoundary(SceneNode node) {
                return local.layerBoundary(node);
            }
            @Override public SceneNode logicalScope(SceneNode node) {
                return local.logicalScope(node);
            }
            @Override public boolean layerSourceAvailable(SceneNode node) {
                return local.layerSourceAvailable(node);
            }
            @Override public SceneLayer.Policy layerPolicy(SceneNode node) {
                return local.layerPolicy(node);
            }
        };
        locals.put(control, value);
        return value;
    }

    /** 节点自身的世界剪裁；可滚动节点再与其变换后的布局盒相交。 */
    static SceneClipRegion ownClip(SceneGeometryView.Entry entry) {
        // For a scrollable node, content scrolled past its layout box is cut, because the clip is
        // narrowed to that box mapped into world space.
        SceneClipRegion clip = entry.ownWorldClip;
        return entry.node.scrollable()
                ? clip.intersect(SceneClipRegion.rectangle(entry.layoutBox)
                        .transformed(entry.transform))
                : clip;
    }
}
