/*
 * Defines the hooks a SceneNode hands its behaviour to, and passes that node as self to every hook
 * that takes a node. Only three methods are abstract; all the others return a neutral default such
 * as null, false, -1, an empty list, Long.MAX_VALUE, the identity transform or the input
 * unchanged, or they do nothing. Overloads that add context, such as a child measurer, a viewport,
 * geometry or a fallback plan, pass by default to the shorter form and drop the extra arguments.
 * An implementation can therefore override whichever form it needs and callers of the other form
 * still reach it.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.geometry.SceneShape;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.input.SceneEditContinuation;
import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.input.SceneFocusTraversal;
import club.jalsavex.uilib.ui.scene.input.ScenePointerEvent;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlan;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticRequest;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;
import club.jalsavex.uilib.ui.scene.text.TextLayout;

import java.util.Collections;
import java.util.List;

/// Control hooks for a SceneNode: measurement, arrangement, paint, input, scrolling and semantics.
/// Only measure, arrange and paint have to be implemented.
public interface SceneControl {
    /// Inspection hook; a negative value declines this optional count.
    default int inspectionLogicalItemCount(SceneNode self) {
        return -1;
    }

    /// Inspection counterpart to #inspectionLogicalItemCount(SceneNode).
    default int inspectionInstantiatedItemCount(SceneNode self) {
        return -1;
    }

    /**
     * Returns no shape by default; a control that wants its own hit shape overrides this.
     */
    default SceneShape hitShape(SceneNode self) {
        return null;
    }

    default SceneSemantics semantics(SceneNode self) {
        return null;
    }

    default boolean semanticAction(SceneNode self, SceneSemanticRequest request) {
        return false;
    }

    default SceneFocusTraversal focusTraversal(SceneNode self) {
        return null;
    }

    default SceneLayer.Policy layerPolicy(SceneNode self) {
        return null;
    }

    /**
     * Returns null by default. The entry-based overload below passes here, so overriding this one
     * covers both forms.
     */
    default LayoutBox placeLayer(SceneNode self, LayoutBox source, LayoutBox viewport, MeasuredSize size) {
        return null;
    }

    /// Geometry-entry variant; defaults to placing against the entry's box.
    default LayoutBox placeLayer(SceneNode self, SceneGeometryView.Entry source, LayoutBox viewport,
        MeasuredSize size) {
        // Reads the entry's box field directly, so a null source throws NullPointerException here.
        return placeLayer(self, source.box, viewport, size);
    }

    default void preparePointerRelease(SceneNode self, ScenePointerEvent event, SceneGeometryView geometry) {}

    /**
     * Long.MAX_VALUE is the largest long, so this default never comes before a real deadline that
     * another node reports.
     */
    default long nextInputNanos(SceneNode self) {
        return Long.MAX_VALUE;
    }

    default void inputFrame(SceneNode self, SceneGeometryView geometry, long now) {}

    default void inputGeometryChanged(SceneNode self, SceneGeometryView geometry) {}

    default void inputFrameCancelled(SceneNode self) {}

    default SceneNode capturedPointerScope(SceneNode self) {
        return null;
    }

    default Object pointerActivator(SceneNode self, SceneNode hit, SceneGeometryView geometry, int x, int y) {
        return null;
    }

    default boolean navigateScope(SceneNode self, boolean backward) {
        return false;
    }

    default boolean editActivator(SceneNode self, SceneNode focused, SceneEditEvent event) {
        return false;
    }

    /// Signals read by measurement.
    default List<ReadableSignal<?>> measureDependencies(SceneNode self) {
        // Collections.emptyList is a shared immutable list, so callers must not add to the
        // returned value; the arrangement and paint lists below behave the same way.
        return Collections.emptyList();
    }

    /// Signals read by arrangement.
    default List<ReadableSignal<?>> arrangementDependencies(SceneNode self) {
        return Collections.emptyList();
    }

    /// Signals read by paint.
    default List<ReadableSignal<?>> paintDependencies(SceneNode self) {
        return Collections.emptyList();
    }

    /**
     * Same rule as nextInputNanos: Long.MAX_VALUE never wins against a real time.
     */
    default long nextPaintNanos(SceneNode self) {
        return Long.MAX_VALUE;
    }

    default TextLayout layoutText(SceneNode self, SceneTextMeasurer text, int width) {
        // Lays out the node's own text, style and text policy at the given width through the
        // measurer. The overload that takes a child measurer passes here and ignores the children.
        return text.layout(self.text(), self.style(), width, self.textPolicy());
    }

    default TextLayout layoutText(SceneNode self, SceneTextMeasurer text, int width, SceneChildMeasurer children) {
        return layoutText(self, text, width);
    }

    /// Resolves a pointer target; #pointerTargetValid(SceneNode,Object) decides whether it may be activated.
    default Object pointerTarget(SceneNode self, SceneGeometryView geometry, int windowX, int windowY) {
        return null;
    }
    /**
     * Rejects every target by default, which matches pointerTarget returning null.
     */
    default boolean pointerTargetValid(SceneNode self, Object target) { return false; }
    default void activatePointer(SceneNode self, Object target) {}

    /**
     * The basic abstract measurement. The four-argument overload passes here and drops the child
     * measurer.
     */
    MeasuredSize measure(SceneNode self, Constraints constraints, SceneTextMeasurer text);

    default MeasuredSize measure(
        SceneNode self,
        Constraints constraints,
        SceneTextMeasurer text,
        SceneChildMeasurer children) {
        return measure(self, constraints, text);
    }

    /**
     * Abstract arrangement. The five-argument overload drops parentAllocation and viewport and
     * calls this.
     */
    ChildPlacements arrange(SceneNode self, LayoutBox bounds, SceneChildMeasurer children);

    default ChildPlacements arrange(SceneNode self, LayoutBox bounds, SceneChildMeasurer children,
        LayoutBox parentAllocation, LayoutBox viewport) {
        return arrange(self, bounds, children);
    }

    default SceneTransform presentationTransform(SceneNode self, LayoutBox bounds) {
        // The identity transform leaves the arranged bounds exactly where layout put them.
        return SceneTransform.IDENTITY;
    }

    default TextLayout presentText(SceneNode self, TextLayout layout, int viewportWidth, int viewportHeight,
        SceneTextMeasurer text) {
        // Returns the given layout unchanged, and the overload that takes a child measurer passes
        // here.
        return layout;
    }

    default TextLayout presentText(SceneNode self, TextLayout layout, int viewportWidth, int viewportHeight,
        SceneTextMeasurer text, SceneChildMeasurer children) {
        return presentText(self, layout, viewportWidth, viewportHeight, text);
    }

    /**
     * Abstract paint. The four-argument overload below ignores fallbackPaint and calls this.
     */
    void paint(SceneNode self, SceneGeometryView geometry, PaintPlanBuilder paint);

    default boolean paintChildren(SceneNode self) {
        return true;
    }

    /// Runs after the children have been painted.
    default void paintAfterChildren(SceneNode self, SceneGeometryView geometry, PaintPlanBuilder paint) {}

    default void preparePaint(SceneNode self, SceneGeometryView geometry, SceneTextMeasurer text,
        long metricsRevision) {}

    default SceneNode paintFallbackChild(SceneNode self) {
        return null;
    }

    default void paint(SceneNode self, SceneGeometryView geometry, PaintPlanBuilder paint, PaintPlan fallbackPaint) {
        paint(self, geometry, paint);
    }

    /**
     * Returns false by default. The geometry-aware overload passes here, so overriding only this
     * form still handles both kinds of call.
     */
    default boolean edit(SceneNode self, SceneEditEvent event) {
        return false;
    }

    /// Geometry-aware variant; defaults to edit(self, event).
    default boolean edit(SceneNode self, SceneEditEvent event, SceneGeometryView geometry) {
        return edit(self, event);
    }

    default boolean editFallback(SceneNode self, SceneNode focused, SceneEditEvent event,
        SceneGeometryView geometry) {
        return false;
    }

    default SceneEditContinuation editContinuation(
        SceneNode self, SceneNode focused, SceneEditEvent event) {
        return null;
    }

    /**
     * Takes no node argument, so the answer is fixed per control instance and cannot vary by node.
     */
    default boolean capturesPointer() {
        return false;
    }

    default boolean scrollsWithWheel(SceneNode self) {
        // Defaults to true, as paintChildren does. Every other boolean hook here defaults to
        // false.
        return true;
    }

    /**
     * Like capturesPointer, this takes no node and so answers once for the whole control.
     */
    default boolean scrollableContent() {
        return false;
    }

    default SceneScrollArea.Axes scrollbarAxes(SceneNode self) {
        // NONE by default, so a control shows no scrollbars unless it overrides this.
        return SceneScrollArea.Axes.NONE;
    }

    default LayoutBox placeScrollDecoration(SceneNode self, SceneGeometryView geometry) { return null; }
    default SceneScrollViewport.Snapshot scrollViewport(
        SceneNode self, SceneNode.Axis axis, SceneGeometryView geometry) { return null; }
    /**
     * Default scrolls nothing and returns 0 for any axis or pixel count.
     */
    default int scrollByPixels(SceneNode self, SceneNode.Axis axis, int pixels,
        SceneGeometryView geometry) { return 0; }
    default void scrollPositionRequested(SceneNode self, SceneNode.Axis axis, int requested,
        SceneScrollViewport.Snapshot previous) {}
    /**
     * Defaults to the node itself, unlike capturedPointerScope and paintFallbackChild, which
     * default to null.
     */
    default SceneNode scrollMotionViewport(SceneNode self) { return self; }

    /// Defaults to adapting the boolean result of #scroll.
    default SceneScrollResult scrollResult(SceneNode self, ScenePointerEvent event, SceneGeometryView geometry) {
        // An override of scroll alone is enough, because true maps to CHANGED and false to
        // IGNORED. Overriding scrollResult directly bypasses scroll.
        return scroll(self, event, geometry) ? SceneScrollResult.CHANGED : SceneScrollResult.IGNORED;
    }
    default boolean scroll(SceneNode self, ScenePointerEvent event, SceneGeometryView geometry) {
        return false;
    }

    default boolean prepareNavigation(SceneNode self, SceneGeometryView geometry) {
        return false;
    }

    default LayoutBox navigationRegion(SceneNode self, SceneGeometryView geometry) {
        return null;
    }

    default boolean acceptsTextInput(SceneNode self) {
        return false;
    }

    default void captureLost(SceneNode self) {}

    default boolean cancelCaptureOnEscape(SceneNode self) { return false; }

    default void pointer(SceneNode self, ScenePointerEvent event, SceneGeometryView geometry) {}

    default void focusChanged(SceneNode self, boolean focused, boolean eligible) {}

    /**
     * Takes no node argument, so it is fixed per control instance.
     */
    default boolean passiveHover() { return false; }

    default SceneTooltip.Hint tooltip(SceneNode self, SceneGeometryView geometry) { return null; }

    /**
     * Runs with the text measurer available, unlike paint and paintAfterChildren; the default
     * draws nothing.
     */
    default void paintOverlay(SceneNode self, SceneGeometryView geometry, PaintPlanBuilder paint, SceneTextMeasurer text) {}
}
