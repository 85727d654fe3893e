/*
 * Supplies the sortable control's own node behaviour and builds the floating drag preview layer.
 * The layer follows model.motion.preview. While a feedback value is present, the layer is visible,
 * sized to the feedback box, and placed at that box, and it holds one preview node keyed by the
 * feedback token. When the value is null, the layer hides and shrinks to zero. Cancelling an input
 * frame clears interaction and motion state, and layout is delegated to flow layout.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneFlowLayout;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.Collections;

final class SceneSortablePresentation<T, K, C> implements SceneControl {
    private final SceneSortableModel<T, K, C> model;

    SceneSortablePresentation(SceneSortableModel<T, K, C> model) {
        this.model = model;
    }

    static <T, K, C> SceneNode layer(SceneSortableModel<T, K, C> model) {
        // Creates a passive layer at policy level 0, with the preview signal passed as the
        // placement callback's only listed dependency.
        SceneNode layer = SceneLayer.create(model.context, () -> new SceneLayer.Policy(0,
                        SceneLayer.Participation.PASSIVE), (node, source, viewport, measured) -> {
            SceneSortableInteraction.Feedback<T, K, C> feedback = model.motion.preview.get();
            // With no feedback the layer keeps the source box; otherwise it follows the dragged
            // box. Each axis is passed through SceneDragSupport.clamp with the measured extent and
            // the viewport span.
            LayoutBox box = feedback == null ? source : feedback.box;
            return new LayoutBox(SceneDragSupport.clamp(box.x, measured.width, viewport.x, viewport.width),
                    SceneDragSupport.clamp(box.y, measured.height, viewport.y, viewport.height),
                    measured.width, measured.height);
        }, Collections.singletonList(model.motion.preview));
        layer.bind(NodeBinding.value(() -> model.motion.preview.get() != null, SceneNode::visible));
        layer.bind(NodeBinding.value(model.motion.preview, (node, feedback) -> {
            int width = feedback == null ? 0 : feedback.box.width;
            int height = feedback == null ? 0 : feedback.box.height;
            // Calls size() only when the width is not yet fixed or either value differs, so an
            // unchanged preview does not resize the node again; null feedback yields a fixed 0 by
            // 0 size.
            if (node.width().mode != Size.Mode.FIXED || node.width().value != width
                    || node.height().value != height) {
                node.size(Size.fixed(width), Size.fixed(height));
            }
        }));
        // Repeats over a list of zero or one feedback keyed by its token, so a new token builds a
        // fresh preview cell and an unchanged token keeps the existing one.
        layer.bind(NodeBinding.repeat(() -> {
            SceneSortableInteraction.Feedback<T, K, C> feedback = model.motion.preview.get();
            return feedback == null ? Collections.<SceneSortableInteraction.Feedback<T, K, C>>emptyList()
                    : Collections.singletonList(feedback);
        }, feedback -> feedback.token, cell -> {
            SceneSortableInteraction.Feedback<T, K, C> feedback = cell.get();
            // The preview content comes from the caller's previewFactory for the dragged row's
            // value. It is tagged with the row key and wrapped in a shadowed preview driven by the
            // elevation signal.
            SceneNode content = model.previewFactory.apply(feedback.row.value);
            SceneSortableDeclarations.fresh(content, "preview " + feedback.row.key);
            return SceneSortablePreview.create(content, model.motion.elevation);
        }));
        return layer;
    }

    @Override
    public void inputFrameCancelled(SceneNode node) {
        // Interaction is cleared before motion, so a cancelled frame drops any drag in progress
        // together with its preview.
        model.interaction.clear();
        model.motion.clear();
    }

    @Override
    public MeasuredSize measure(SceneNode self, Constraints c, SceneTextMeasurer t) {
        // The leaf overload reports zero; real sizing goes through the child-aware overload below,
        // which uses flow layout.
        return new MeasuredSize(0, 0);
    }

    @Override
    public MeasuredSize measure(SceneNode self, Constraints c, SceneTextMeasurer t,
                                SceneChildMeasurer m) {
        return SceneFlowLayout.measure(self, c, m);
    }

    @Override
    public ChildPlacements arrange(SceneNode self, LayoutBox b, SceneChildMeasurer m) {
        return SceneFlowLayout.arrange(self, b, m);
    }

    @Override
    public void paint(SceneNode self, SceneGeometryView g, PaintPlanBuilder p) {
    }

}
