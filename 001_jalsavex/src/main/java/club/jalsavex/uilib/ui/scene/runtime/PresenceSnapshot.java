/*
 * Records where a node's parent was laid out when a paint snapshot was taken, then replays that
 * paint relative to the parent's current geometry. The constructor stores the parent's layout box,
 * transform and effective scroll. append compares them with the current geometry to get an offset.
 * It then emits the parts as a translated, faded, clipped presentation, or as an affine
 * transformation when transforms or a non-rectangular clip are involved.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.scene.geometry.SceneClipRegion;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlan;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;

import java.util.function.ToDoubleFunction;

final class PresenceSnapshot {
    private final PresencePaint paint;
    private final SceneNode parent;
    private final LayoutBox parentBox;
    private final int scroll;
    private final SceneTransform parentTransform;

    PresenceSnapshot(SceneRuntime runtime, SceneNode node, PresencePaint paint,
                     SceneGeometryView geometry) {
        this.paint = paint;
        parent = node.parent();
        SceneGeometryView.Entry entry = parent == null ? null : geometry.get(parent);
        parentBox = entry == null ? null : entry.layoutBox;
        parentTransform = entry == null ? SceneTransform.IDENTITY : entry.transform;
        // The effective scroll is the geometry scroll offset minus the runtime's presentation
        // offset. With no parent entry, it is 0 and the transform is identity.
        scroll = entry == null ? 0 : entry.scrollOffset - runtime.scrollPresentationOffset(parent);
    }

    boolean descendedFrom(SceneNode node) {
        // Walks upward starting at the recorded parent itself, so this is true when node is that
        // parent or any ancestor of it.
        for (SceneNode ancestor = parent; ancestor != null; ancestor = ancestor.parent()) if (ancestor == node) return true;
        return false;
    }

    boolean available(SceneRuntime runtime) {
        for (SceneNode ancestor = parent; ancestor != null; ancestor = ancestor.parent()) {
            // Every ancestor must still belong to this runtime, be visible and not be destroyed;
            // one failing ancestor suppresses the whole snapshot.
            if (ancestor.runtime() != runtime || !ancestor.visible() || ancestor.destroyed()) return false;
        }
        return true;
    }

    void append(SceneRuntime runtime, PaintPlanBuilder target, double factor,
                SceneGeometryView geometry, java.util.function.ToDoubleFunction<SceneNode> opacityOf) {
        if (!available(runtime)) return;
        // The factor is clamped to 0..1, for example 1.4 becomes 1 and -0.2 becomes 0.
        float opacity = (float) Math.max(0, Math.min(1, factor));
        LayoutBox viewport = geometry.viewport();
        // With no parent there is no layout to follow, so parts draw unshifted, clipped to the
        // viewport, without inherited opacity.
        if (parent == null) { appendParts(target, 0, 0, opacity, viewport, viewport); return; }
        SceneGeometryView.Entry current = geometry.get(parent);
        if (current == null || parentBox == null) return;
        // The offset is the current parent position minus the recorded one, plus any scroll shift.
        // Example: recorded x 100, now 130, no row scrolling, gives dx 30.
        int dx = current.layoutBox.x - parentBox.x
                + scrollShift(runtime, current, SceneNode.Axis.ROW);
        int dy = current.layoutBox.y - parentBox.y
                + scrollShift(runtime, current, SceneNode.Axis.COLUMN);
        // 裁剪区限制在视口内；可滚动的父级再叠加其自身布局框
        SceneClipRegion clip = current.worldClip
                .intersect(SceneClipRegion.rectangle(viewport));
        if (parent.scrollable()) {
            clip = clip.intersect(SceneClipRegion.rectangle(current.layoutBox).transformed(current.transform));
        }
        // The fast path applies when both transforms are identity and the clip is rectangular;
        // integer offsets and the clip bounds are enough.
        if (parentTransform.identity() && current.transform.identity() && clip.rectangular()) {
            appendParts(target, dx, dy, inheritedOpacity(opacity, opacityOf), clip.bounds(), viewport);
            return;
        }
        SceneTransform inverse = parentTransform.inverse();
        // A non-invertible recorded transform leaves no way to map the snapshot, so nothing is
        // drawn.
        if (inverse == null) return;
        // Undoes the recorded parent transform, shifts by dx and dy, then applies the current
        // parent transform.
        SceneTransform relative = current.transform.multiply(SceneTransform.translation(dx, dy)).multiply(inverse);
        double beforeX = parentTransform.x(parentBox.x, parentBox.y);
        double beforeY = parentTransform.y(parentBox.x, parentBox.y);
        double afterX = current.transform.x(parentBox.x + dx, parentBox.y + dy);
        double afterY = current.transform.y(parentBox.x + dx, parentBox.y + dy);
        // 只受视口裁剪的部分仅随父级原点在世界坐标中的位移平移
        SceneTransform escaped = SceneTransform.translation(afterX - beforeX, afterY - beforeY);
        appendAffine(target, relative, escaped, inheritedOpacity(opacity, opacityOf), clip, SceneClipRegion.rectangle(viewport));
    }

    /**
     * The shift is non-zero only along a scrollable parent's own axis. Example: recorded scroll
     * 40, current offset 100 with presentation 0, gives 40 - 100 = -60.
     */
    private int scrollShift(SceneRuntime runtime, SceneGeometryView.Entry current, SceneNode.Axis axis) {
        return parent.scrollable() && parent.axis() == axis
                ? scroll - (current.scrollOffset - runtime.scrollPresentationOffset(parent)) : 0;
    }

    private float inheritedOpacity(float opacity, java.util.function.ToDoubleFunction<SceneNode> opacityOf) {
        for (SceneNode ancestor = parent; ancestor != null; ancestor = ancestor.parent()) {
            // Each ancestor multiplies in its own opacity and the supplied extra factor. Example:
            // 0.8 with one ancestor at 0.5 and factor 1 gives 0.4.
            opacity *= ancestor.opacity() * (float) opacityOf.applyAsDouble(ancestor);
        }
        return opacity;
    }

    private void appendAffine(PaintPlanBuilder target, SceneTransform relative,
                              SceneTransform escaped, float opacity, SceneClipRegion clip,
                              SceneClipRegion viewport) {
        PaintPlan.Transformation ordinary = PaintPlan.transformation(relative, clip);
        PaintPlan.Transformation outside = PaintPlan.transformation(escaped, viewport);
        PaintPlan.Presentation fade = PaintPlan.presentation(0, 0, opacity, null);
        for (PresencePaint.Part part : paint.parts) {
            // The fade is applied before the projection. Viewport-clipped parts only follow the
            // parent origin's world displacement and keep the viewport clip. The other parts get
            // the full relative transform and the combined clip.
            PaintPlan.Transformation projection = part.viewportClipped ? outside : ordinary;
            for (PaintCommand command : projection.apply(fade.apply(part.paint)).commands()) target.add(command);
        }
    }

    private void appendParts(PaintPlanBuilder target, int dx, int dy,
                             float opacity, LayoutBox clip, LayoutBox viewport) {
        PaintPlan.Presentation ordinary = PaintPlan.presentation(dx, dy, opacity, clip);
        PaintPlan.Presentation escaped = PaintPlan.presentation(dx, dy, opacity, viewport);
        for (PresencePaint.Part part : paint.parts) {
            // This is the same split as the affine path, using integer offsets and rectangular
            // clips.
            PaintPlan.Presentation projection = part.viewportClipped ? escaped : ordinary;
            for (PaintCommand command : projection.apply(part.paint).commands()) target.add(command);
        }
    }
}
