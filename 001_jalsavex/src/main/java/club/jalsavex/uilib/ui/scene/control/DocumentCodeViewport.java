/*
 * A control that shows one code child and scrolls it along the row axis only. measure gives the
 * child unbounded width and reports the full available width with the child's height. arrange
 * re-measures the child, clamps the stored offset against how far the child overflows the padded
 * width, and shifts the child left by that offset. The scroll methods read the laid-out geometry
 * and move the same offset, which the next arrange applies.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.scene.input.ScenePointerEvent;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.SceneLayoutEngine;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.Collections;

final class DocumentCodeViewport implements SceneControl {
    /**
     * Horizontal scroll position in pixels, shared by arrange and the scroll methods and
     * re-clamped on every arrange.
     */
    private int offset;

    @Override
    public MeasuredSize measure(
            SceneNode self, Constraints limits, SceneTextMeasurer measurer, SceneChildMeasurer children) {
        SceneLayoutEngine.rejectContentLayers(self, self, "document code");
        // Only the first flow child is measured; with no child the control takes no space.
        if (children.flowChildren().isEmpty()) return new MeasuredSize(0, 0);
        MeasuredSize content = children.measureChild(
                children.flowChildren().get(0), new Constraints(Integer.MAX_VALUE, limits.availableHeight));
        return new MeasuredSize(limits.availableWidth, content.height);
    }

    /**
     * The form without a child measurer always reports zero size.
     */
    @Override
    public MeasuredSize measure(SceneNode self, Constraints limits, SceneTextMeasurer text) {
        return new MeasuredSize(0, 0);
    }

    @Override
    public ChildPlacements arrange(SceneNode self, LayoutBox box, SceneChildMeasurer children) {
        if (children.flowChildren().isEmpty()) return new ChildPlacements(Collections.<ChildPlacements.Entry>emptyList());
        SceneNode code = children.flowChildren().get(0);
        // Inner width after padding on both sides; a box 300 wide with padding 8 gives 284.
        int available = Math.max(0, box.width - self.padding() * 2);
        MeasuredSize measured = children.measureChild(code, new Constraints(Integer.MAX_VALUE, Integer.MAX_VALUE));
        // How far the child extends past the inner width; a child 500 wide gives a maximum of 216.
        int maximum = Math.max(0, measured.width - available);
        offset = SceneControlViewport.clamp(offset, maximum);
        // The child box is at least the inner width, so short code still fills the viewport, and
        // its x is padding minus offset.
        return new ChildPlacements(
                Collections.singletonList(
                        new ChildPlacements.Entry(
                                code,
                                new LayoutBox(
                                        self.padding() - offset,
                                        self.padding(),
                                        Math.max(available, measured.width),
                                        measured.height))));
    }

    @Override
    public void paint(SceneNode self, SceneGeometryView geometry, PaintPlanBuilder plan) {
        SceneGeometryView.Entry node = geometry.get(self);
        // Background is painted only when this node has geometry and a nonzero background value.
        if (node != null && self.background() != 0) {
            plan.add(PaintCommand.rect(node.box, node.clip, self.background()));
        }
    }

    @Override
    public boolean scrollableContent() {
        return true;
    }

    @Override
    public SceneScrollArea.Axes scrollbarAxes(SceneNode self) {
        return SceneScrollArea.Axes.HORIZONTAL;
    }

    @Override
    public SceneScrollViewport.Snapshot scrollViewport(
            SceneNode self, SceneNode.Axis axis, SceneGeometryView geometry) {
        // Scrolling exists only along the row axis and only once this node and its first child
        // have been laid out.
        if (axis != SceneNode.Axis.ROW
                || geometry.get(self) == null
                || self.children().isEmpty()) {
            return null;
        }
        SceneGeometryView.Entry content = geometry.get(self.children().get(0));
        if (content == null) {
            return null;
        }
        SceneGeometryView.Entry viewport = geometry.get(self);
        LayoutBox inner = SceneControlPaint.inner(viewport.box, self.padding());
        // The maximum comes from the child's laid-out box, not a fresh measure, so it matches what
        // was last arranged.
        return new SceneScrollViewport.Snapshot(
                inner,
                viewport.clip,
                offset,
                Math.max(0, content.box.width - inner.width),
                inner.width);
    }

    @Override
    public int scrollByPixels(SceneNode self, SceneNode.Axis axis, int pixels, SceneGeometryView geometry) {
        SceneScrollViewport.Snapshot before = scrollViewport(self, axis, geometry);
        if (before == null) {
            return 0;
        }
        int previous = offset;
        offset = SceneControlViewport.moved(offset, before.maximum, pixels);
        return offset - previous;
    }

    @Override
    public SceneScrollResult scrollResult(
            SceneNode self, ScenePointerEvent event, SceneGeometryView geometry) {
        // Wheel delta is scaled by the node's scroll step and always applied on the row axis.
        return SceneScrollResult.moved(
                scrollByPixels(
                        self,
                        SceneNode.Axis.ROW,
                        SceneControlViewport.wheelPixels(event.delta, self.scrollStep()),
                        geometry));
    }

    @Override
    public boolean scroll(SceneNode self, ScenePointerEvent event, SceneGeometryView geometry) {
        return scrollResult(self, event, geometry).consumed;
    }
}
