/*
 * Answers pointer queries by walking the geometry view's ordered entries from last to first,
 * treating later entries as higher. target finds the topmost interactive node whose control
 * reports an internal pointer target or that has a click action, and the non-scroll hit returns
 * just that node. passiveTargets stops at the first click or passive-hover control and also
 * records the first interested node at or above it. The scroll path climbs parent chains inside a
 * layer boundary to find a scrollable node.
 */
package club.jalsavex.uilib.ui.scene.input;

import club.jalsavex.uilib.ui.scene.control.SceneLayer;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.SceneRuntime;

import java.util.List;
import java.util.function.Predicate;

/** 指针命中测试：从最上层几何条目向下查找。 */
public final class SceneHitTester {
    public SceneNode hit(SceneRuntime runtime, SceneGeometryView geometry, int x, int y) {
        return hit(runtime, geometry, x, y, false);
    }
    public SceneNode hitScroll(SceneRuntime runtime, SceneGeometryView geometry, int x, int y) {
        return hit(runtime, geometry, x, y, true);
    }
    /** 只返回被动命中的控件目标。 */
    public SceneNode passive(SceneRuntime runtime, SceneGeometryView geometry, int x, int y) {
        // The predicate never matches, so within can only be the control itself, and only control
        // is returned.
        return passiveTargets(runtime, geometry, x, y, node -> false).control;
    }

    public static final class PassiveTargets {
        /** 最上层可点击或支持被动悬停的控件。 */
        public final SceneNode control;
        /** 最上层的控件或感兴趣节点，可能位于 control 之上。 */
        public final SceneNode within;
        PassiveTargets(SceneNode control, SceneNode within) {
            this.control = control;
            this.within = within;
        }
    }

    /** 自顶向下查找：遇到控件即停止，期间记录第一个控件或感兴趣节点。 */
    public PassiveTargets passiveTargets(SceneRuntime runtime, SceneGeometryView geometry, int x, int y,
                                         Predicate<SceneNode> interested) {
        SceneNode within = null;
        List<SceneGeometryView.Entry> entries = geometry.ordered();
        for (int i = entries.size() - 1; i >= 0; i--) {
            SceneGeometryView.Entry entry = entries.get(i);
            // A non-interactive node on top is skipped rather than blocking the nodes below it.
            if (geometry.contains(entry.node, x, y) && runtime.interactive(entry.node)) {
                // A node counts as a control if it has a click action or its control opts into
                // passive hover.
                boolean control = entry.node.clickAction() != null
                        || entry.node.control() != null && entry.node.control().passiveHover();
                if (within == null && (control || interested.test(entry.node))) within = entry.node;
                // Returns at the first control, so within is either this node or an interested
                // node found above it.
                if (control) return new PassiveTargets(entry.node, within);
            }
        }
        // With no control found, control is null but within may still hold an interested node.
        return new PassiveTargets(null, within);
    }

    /** 命中节点与其指针目标 identity（控件内部目标或节点本身）。 */
    public static final class Target {
        public final SceneNode node;
        public final Object identity;
        Target(SceneNode node, Object identity) {
            this.node = node;
            this.identity = identity;
        }
    }

    public Target target(SceneRuntime runtime, SceneGeometryView geometry, int x, int y) {
        List<SceneGeometryView.Entry> entries = geometry.ordered();
        for (int i = entries.size() - 1; i >= 0; i--) {
            SceneGeometryView.Entry entry = entries.get(i);
            // Clip containment gates the query to the control; the click-action fallback below
            // also needs contains.
            if (!runtime.interactive(entry.node) || !geometry.clipContains(entry.node, x, y)) continue;
            // The point is mapped into the node's local space and rounded to ints before the
            // control is asked for an internal target.
            Object internal = entry.node.control() == null ? null : entry.node.control().pointerTarget(
                    entry.node, geometry.asControl(entry.node),
                    (int) Math.round(geometry.mapX(entry.node, x, y)),
                    (int) Math.round(geometry.mapY(entry.node, x, y)));
            // An internal target takes precedence over the node's own click action and becomes the
            // hit identity.
            if (internal != null) return new Target(entry.node, internal);
            if (geometry.contains(entry.node, x, y) && entry.node.clickAction() != null) {
                return new Target(entry.node, entry.node);
            }
        }
        return null;
    }

    private SceneNode hit(SceneRuntime runtime, SceneGeometryView geometry, int x, int y, boolean scroll) {
        if (!scroll) {
            Target target = target(runtime, geometry, x, y);
            return target == null ? null : target.node;
        }
        List<SceneGeometryView.Entry> entries = geometry.ordered();
        for (int i = entries.size() - 1; i >= 0; i--) {
            SceneGeometryView.Entry entry = entries.get(i);
            if (!geometry.contains(entry.node, x, y)) continue;
            // Inside a layer boundary, the node and each ancestor up to and including the boundary
            // are tested for scrollability.
            if (runtime.interactive(entry.node) && geometry.layerBoundary(entry.node) != null) {
                // 在所属层边界内沿父链查找可滚动节点
                SceneNode boundary = geometry.layerBoundary(entry.node);
                for (SceneNode node = entry.node; node != null; node = node.parent()) {
                    if (node.scrollable() || node.scrollAction() != null
                            || node.control() != null && node.control().scrollableContent()) return node;
                    if (node == boundary) break;
                }
                // If nothing scrollable was found and the layer is interactive, the search ends
                // with null so entries below never get the scroll; otherwise it moves on to lower
                // entries.
                if (geometry.layerPolicy(boundary).participation == SceneLayer.Participation.INTERACTIVE) {
                    return null;
                }
                continue;
            }
            // Without a layer boundary, the point must also lie in the raw box, and only the node
            // itself is tested, not its parents.
            if (!entry.box.contains(x, y) || !runtime.interactive(entry.node)) continue;
            boolean boundary = entry.node.scrollable() || entry.node.scrollAction() != null
                    || entry.node.control() != null && entry.node.control().scrollableContent();
            if (boundary) return entry.node;
        }
        return null;
    }
}
