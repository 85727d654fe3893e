/*
 * Builds an immutable geometry catalog from ordered groups of entries. Each node is indexed by
 * identity to its entry, and to the group that supplies its layer boundary, logical scope and
 * layer policy. The constructor flattens the groups into one catalog and rejects any node that
 * appears twice. It also keeps a separate input order that is filtered to the indexed instances,
 * and withText returns a rebuilt catalog instead of changing this one. The static reveal helpers
 * work together: revealWindow narrows an ancestor's content area, revealTarget clips the target's
 * box and visible mesh on the way up, and revealDelta turns the two into a move along one axis.
 */
package club.jalsavex.uilib.ui.scene.layout;

import club.jalsavex.uilib.ui.scene.control.SceneLayer;
import club.jalsavex.uilib.ui.scene.geometry.SceneClipRegion;
import club.jalsavex.uilib.ui.scene.geometry.SceneMesh;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.text.TextLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * 由分组条目组成的不可变几何目录，所有映射均通过 {@code IdentityHashMap}
 * 按节点身份查询，避免节点的 {@code equals/hashCode} 影响结果。
 */
public final class SceneGeometry implements SceneGeometryView {
    // 全局几何目录，外部不可修改
    private final List<Entry> entries;
    // 保留调用方给出的输入顺序，与分组展开顺序相互独立
    private final List<Entry> sourceEntries;
    /**
     * Node-to-entry lookup by identity; it holds exactly the entries flattened from the groups.
     */
    private final Map<SceneNode, Entry> index;
    private final LayoutBox viewport;
    private final List<Group> groups;
    /**
     * Node-to-owning-group lookup, used to answer the layer, scope and policy queries.
     */
    private final Map<SceneNode, Group> presentation;
    /**
     * Tells whether each layer node has an available source; only a stored TRUE counts as
     * available.
     */
    private final java.util.Map<SceneNode, Boolean> sources;
    /**
     * The active modal node, or null when there is none.
     */
    private final SceneNode modal;
    // 每个带自身坐标上下文的控件只缓存一份按身份查找的视图
    private final Map<SceneNode, SceneGeometryView> controls = new IdentityHashMap<>();

    /**
     * Returns this catalog when the node is unknown, or when its transform is identity and its box
     * matches its layout box. Otherwise it returns a per-node SceneControlGeometry that is created
     * once and then reused from the cache.
     */
    @Override
    public SceneGeometryView asControl(SceneNode node) {
        Entry entry = get(node);
        return entry == null || entry.transform.identity()
                && SceneGeometryView.sameBox(entry.box, entry.layoutBox)
                ? this : controls.computeIfAbsent(node, key -> new SceneControlGeometry(this, key));
    }

    public SceneGeometry(List<Entry> entries) {
        this(entries, null);
    }

    /**
     * Wraps all entries in one group whose root, layer, scope and policy are null, so the layer
     * and scope queries return null for every node, and the input order equals the given order.
     */
    public SceneGeometry(List<Entry> entries, LayoutBox viewport) {
        this(Collections.singletonList(new Group(null, null, null, null, entries)),
                viewport, Collections.emptyMap(), null, entries);
    }

    SceneGeometry(List<Group> groups, LayoutBox viewport,
                  Map<SceneNode, Boolean> sources, SceneNode modal,
                  List<Entry> sourceOrdered) {
        this.viewport = viewport;
        this.groups = Collections.unmodifiableList(new ArrayList<>(groups));
        this.sources = Collections.unmodifiableMap(new IdentityHashMap<>(sources));
        this.modal = modal;
        List<Entry> ordered = new ArrayList<>();
        Map<SceneNode, Entry> map = new IdentityHashMap<>();
        Map<SceneNode, Group> relation = new IdentityHashMap<>();
        for (Group group : groups) {
            for (Entry entry : group.entries) {
                // A non-null previous value means the node was already indexed by this or an
                // earlier group; the message identifies it by its id.
                if (map.put(entry.node, entry) != null) {
                    throw new IllegalArgumentException("同批几何节点重复: node=" + entry.node.id());
                }
                // The group recorded here answers layerBoundary, logicalScope and layerPolicy for
                // this node.
                relation.put(entry.node, group);
                ordered.add(entry);
            }
        }
        entries = Collections.unmodifiableList(ordered);
        List<Entry> source = new ArrayList<>();
        // Keeps only input-order entries that are the exact instance indexed for their node,
        // compared by identity, so entries absent from every group are dropped.
        for (Entry entry : sourceOrdered) if (map.get(entry.node) == entry) source.add(entry);
        this.sourceEntries = Collections.unmodifiableList(source);
        // 对外只暴露只读视图，内部用 IdentityHashMap 做 O(1) 查询
        index = Collections.unmodifiableMap(map);
        presentation = Collections.unmodifiableMap(relation);
    }

    /**
     * 用文本排版结果替换对应节点的条目，其余结构、变换和剪切保持不变。
     *
     * @param text 节点的本地排版结果
     * @return 带有文本排版的不可变几何快照；没有文本时返回自身
     */
    SceneGeometry withText(Map<SceneNode, TextLayout> text) {
        // An empty map returns this same instance, so no copy is made.
        if (text.isEmpty()) return this;
        Map<Entry, Entry> replaced = new IdentityHashMap<>();
        List<Group> nextGroups = new ArrayList<>();
        for (Group group : groups) {
            List<Entry> next = new ArrayList<>();
            for (Entry entry : group.entries) {
                Entry updated = text.containsKey(entry.node)
                        ? entry.withText(text.get(entry.node)) : entry;
                // Maps each old instance to its replacement, including unchanged ones, so the
                // input order can be remapped below.
                replaced.put(entry, updated);
                next.add(updated);
            }
            // Only the entry list changes; root, layer, scope and policy carry over unchanged.
            nextGroups.add(new Group(group.root, group.layer, group.scope, group.policy, next));
        }
        // 输入顺序也必须引用替换后的实例，否则与目录中的条目分叉
        List<Entry> source = new ArrayList<>();
        // Every entry in sourceEntries passed the identity filter in the constructor, so each one
        // has a mapping here.
        for (Entry entry : sourceEntries) source.add(replaced.get(entry));
        return new SceneGeometry(nextGroups, viewport, sources, modal, source);
    }

    @Override
    public List<Group> groups() {
        return groups;
    }

    @Override
    public List<Entry> sourceOrdered() {
        return sourceEntries;
    }

    @Override
    public SceneNode layerBoundary(SceneNode node) {
        Group group = presentation.get(node);
        return group == null ? null : group.layer;
    }

    @Override
    public SceneNode logicalScope(SceneNode node) {
        Group group = presentation.get(node);
        return group == null ? null : group.scope;
    }

    @Override
    public SceneLayer.Policy layerPolicy(SceneNode node) {
        Group group = presentation.get(node);
        return group == null ? null : group.policy;
    }

    @Override
    public boolean layerSourceAvailable(SceneNode layer) {
        return Boolean.TRUE.equals(sources.get(layer));
    }

    @Override
    public SceneNode activeModal() {
        return modal;
    }

    @Override
    public LayoutBox viewport() {
        // Falls back to the interface default when no viewport was supplied.
        return viewport == null ? SceneGeometryView.super.viewport() : viewport;
    }

    @Override
    public Entry get(SceneNode node) {
        return index.get(node);
    }

    /** 节点当前盒扣除内边距后的内容区域。 */
    private static LayoutBox innerBox(Entry viewport) {
        // Insets the current box by the padding on every side. Widths are computed in long and
        // clamped at zero. For example, x 10, width 100 and padding 8 give x 18 and width 84,
        // while width 10 with padding 8 gives 0.
        int padding = viewport.node.padding();
        return new LayoutBox(viewport.box.x + padding, viewport.box.y + padding,
                (int) Math.max(0, viewport.box.width - 2L * padding),
                (int) Math.max(0, viewport.box.height - 2L * padding));
    }

    /**
     * 目标在祖先坐标中需要显露的外接盒及其实际可见几何。
     */
    public static final class RevealRegion {
        /**
         * An axis-aligned bounding box in the coordinates of the queried view.
         */
        public final LayoutBox box;
        /** 施加全部父裁剪后仍可见的目标几何主体。 */
        public final SceneMesh subject;

        private RevealRegion(LayoutBox box, SceneMesh subject) {
            this.box = box;
            this.subject = subject;
        }
    }

    /**
     * 计算目标相对祖先需要显露的外接范围；不可达时返回 {@code null}。
     */
    public static LayoutBox revealRegion(SceneNode target, SceneNode ancestor, SceneGeometryView geometry) {
        RevealRegion result = revealTarget(target, ancestor, geometry);
        return result == null ? null : result.box;
    }

    /**
     * 从目标向祖先逐层累积裁剪，同时保留外接盒和实际可见几何。
     *
     * <p>旋转内容的外接盒可能包含不可见区域，因此另外保留裁剪后的几何主体。</p>
     */
    public static RevealRegion revealTarget(SceneNode target, SceneNode ancestor, SceneGeometryView geometry) {
        Entry entry = geometry.get(target);
        if (entry == null) return null;
        // Maps world-space geometry back into this view's coordinates; it is null when the view
        // transform cannot be inverted.
        SceneTransform inverse = geometry.coordinateTransform().inverse();
        // The visible subject is the entry's world shape cut by its own world clip. It is empty
        // when there is no inverse.
        SceneMesh subject = inverse == null ? SceneMesh.EMPTY
                : entry.ownWorldClip.clip(entry.worldShape()).transformed(inverse);
        LayoutBox region = entry.box;
        LayoutBox window = revealWindow(ancestor, geometry);
        // 超出窗口的控件在超出的轴上改用其导航焦点区
        if (target.control() != null && (region.width > window.width || region.height > window.height)) {
                SceneGeometryView local = geometry.asControl(target);
                LayoutBox focus = target.control().navigationRegion(target, local);
                if (focus != null && inverse != null) {
                    SceneTransform relative = geometry.coordinateTransform()
                            .equals(local.coordinateTransform()) ? SceneTransform.IDENTITY : inverse.multiply(local.coordinateTransform());
                    SceneMesh focusShape = rectangle(focus).transformed(relative);
                    focus = SceneGeometryView.bounds(focusShape);
                    boolean oversizedX = region.width > window.width;
                    boolean oversizedY = region.height > window.height;
                    // Axes are mixed independently. With a window 200 wide and a region 500 wide
                    // and 40 high, only X is oversized, so x and width come from the focus while y
                    // and height stay as they were.
                    region = new LayoutBox(
                            oversizedX ? focus.x : region.x,
                            oversizedY ? focus.y : region.y,
                            oversizedX ? focus.width : region.width,
                            oversizedY ? focus.height : region.height);
                    // When both axes are oversized, the exact focus shape is used, which keeps
                    // rotation. Otherwise the mixed rectangle is used.
                    subject = subject.intersection(oversizedX && oversizedY
                            ? focusShape : rectangle(region));
                }
        }
        // Walks the parents up to, but not including, the ancestor. Reaching the root without
        // meeting the ancestor, or meeting a parent that has no entry, means the target is
        // unreachable and null is returned.
        for (SceneNode node = target.parent(); node != ancestor; node = node.parent()) {
            if (node == null) return null;
            Entry clip = geometry.get(node);
            if (clip == null) return null;
            if (node.scrollable()) {
                // 可滚动祖先使用布局盒上的内容视口，而不是当前 box
                region = region.intersect(innerBox(clip, geometry));
                subject = subject.intersection(innerShape(clip, geometry));
            }
            if (inverse == null) continue; // 没有可逆坐标变换时无法换算世界裁剪
            // Unbounded clips add nothing. A bounded clip narrows the box to the bounds of the
            // clipped rectangle and cuts the subject by the same clip.
            if (!clip.ownWorldClip.unbounded()) {
                SceneClipRegion own = clip.ownWorldClip.transformed(inverse);
                region = SceneGeometryView.bounds(own.clip(rectangle(region)));
                subject = own.clip(subject);
            }
        }
        return new RevealRegion(region, subject);
    }

    private static SceneMesh rectangle(LayoutBox box) {
        return SceneMesh.rectangle(box.x, box.y, box.width, box.height);
    }

    private static SceneMesh innerShape(Entry entry, SceneGeometryView geometry) {
        // Uses the untransformed layout box inset by padding. It is mapped through the view
        // inverse times the entry transform unless the view inverse already equals the entry's
        // inverse, or the view has no inverse.
        LayoutBox raw = entry.layoutBox;
        int padding = entry.node.padding();
        SceneMesh inner = SceneMesh.rectangle(raw.x + padding, raw.y + padding,
                Math.max(0, raw.width - padding * 2), Math.max(0, raw.height - padding * 2));
        SceneTransform inverse = geometry.coordinateTransform().inverse();
        return inverse == null || inverse.equals(entry.inverse) ? inner
                : inner.transformed(inverse.multiply(entry.transform));
    }

    private static LayoutBox innerBox(Entry entry, SceneGeometryView geometry) {
        return SceneGeometryView.bounds(innerShape(entry, geometry));
    }

    /**
     * 以祖先内容区域为基础，向上叠加到层边界为止的各级裁剪盒和视口。
     *
     * <p>已被可滚动祖先移动的轴不再受外层裁剪限制。</p>
     */
    public static LayoutBox revealWindow(SceneNode ancestor, SceneGeometryView geometry) {
        // Starts from the ancestor's current box minus its padding.
        LayoutBox window = innerBox(geometry.get(ancestor));
        boolean movableX = false;
        boolean movableY = false;
        SceneNode boundary = geometry.layerBoundary(ancestor);
        // Starts from the ancestor's parent, unless the ancestor is itself the boundary, and stops
        // after processing the boundary. A null boundary walks all the way to the root.
        for (SceneNode node = ancestor == boundary ? null : ancestor.parent();
             node != null; node = node == boundary ? null : node.parent()) {
            Entry entry = geometry.get(node);
            if (node.scrollable() && entry != null) {
                SceneTransform inverse = geometry.coordinateTransform().inverse();
                // 只把相对当前坐标系真实移动的轴记为可滚动
                if (inverse != null) {
                    SceneTransform relative = inverse.equals(entry.inverse) ? SceneTransform.IDENTITY
                            : inverse.multiply(entry.transform);
                    // Each scrollable ancestor marks an axis as movable when its relative
                    // transform component for that axis (a and b for ROW, c and d otherwise)
                    // exceeds four ulps of the maximum scale.
                    boolean row = node.axis() == SceneNode.Axis.ROW;
                    double tolerance = Math.ulp(relative.maximumScale()) * 4.0;
                    movableX |= Math.abs(row ? relative.a : relative.c) > tolerance;
                    movableY |= Math.abs(row ? relative.b : relative.d) > tolerance;
                }
            }
            if (entry != null && (node.clip() || node.scrollable())) {
                LayoutBox clip = node.scrollable() ? innerBox(entry, geometry) : entry.box;
                // Clipping and scrollable ancestors narrow the window only on axes that are not
                // yet movable; scrollable ones use their padded content area.
                window = limitWindow(window, clip, !movableX, !movableY);
            }
        }
        // The viewport is applied last with the same per-axis flags.
        return limitWindow(window, geometry.viewport(), !movableX, !movableY);
    }

    private static LayoutBox limitWindow(LayoutBox window, LayoutBox clip, boolean x, boolean y) {
        // Intersects only on the flagged axes, with edge sums in long. For example, a window at x
        // 0 with width 300 and a clip at x 50 with width 100 give left 50, right 150 and width
        // 100. A disjoint pair clamps to width 0.
        int left = x ? Math.max(window.x, clip.x) : window.x;
        int top = y ? Math.max(window.y, clip.y) : window.y;
        long right = x ? Math.min((long) window.x + window.width, (long) clip.x + clip.width)
                : (long) window.x + window.width;
        long bottom = y ? Math.min((long) window.y + window.height, (long) clip.y + clip.height)
                : (long) window.y + window.height;
        return new LayoutBox(left, top, (int) Math.max(0, right - left), (int) Math.max(0, bottom - top));
    }

    /** 返回让目标在该轴上进入窗口的最小移动量；超大目标在已覆盖窗口时不移动，否则对齐起点。 */
    public static long revealDelta(long start, long size, long windowStart, long windowSize) {
        long end = start + size;
        long windowEnd = windowStart + windowSize;
        if (size > windowSize) {
            return start <= windowStart && end >= windowEnd ? 0 : start - windowStart;
        }
        if (start < windowStart) return start - windowStart;
        return end > windowEnd ? end - windowEnd : 0;
    }

    @Override
    public List<Entry> ordered() {
        return entries;
    }
}
