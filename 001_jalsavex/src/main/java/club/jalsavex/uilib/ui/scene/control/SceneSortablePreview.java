/*
 * Wraps drag preview content in a node that fills its parent and paints a layered drop shadow
 * beneath it. Shadow strength follows the elevation signal, which is listed as a paint dependency
 * so that elevation changes trigger repainting. Content is measured and arranged with flow layout,
 * and the shadow is painted from the node's own box and clip.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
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
import club.jalsavex.uilib.ui.scene.paint.ScenePaintShapes;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.Collections;
import java.util.List;

final class SceneSortablePreview implements SceneControl {
    private final ReadableSignal<Float> elevation;

    private SceneSortablePreview(ReadableSignal<Float> elevation) {
        this.elevation = elevation;
    }

    static SceneNode create(SceneNode content, ReadableSignal<Float> elevation) {
        // Both the wrapper and the content are set to fill, so the content takes whatever size the
        // layer assigns to the wrapper.
        return new SceneNode().size(Size.fill(1), Size.fill(1))
                .control(new SceneSortablePreview(elevation))
                .add(content.size(Size.fill(1), Size.fill(1)));
    }

    @Override
    public List<ReadableSignal<?>> paintDependencies(SceneNode self) {
        return Collections.singletonList(elevation);
    }

    @Override
    public MeasuredSize measure(SceneNode self, Constraints c, SceneTextMeasurer t) {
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
        SceneGeometryView.Entry self_e = g.get(self);
        float amount = elevation.get();
        // Paints seven rounded rectangles from the widest to the narrowest. Each grows by idx+1
        // times elevation, is shifted down by 8 times elevation, and puts its opacity in the top
        // byte of the color int with zero colour bits. For example, elevation 1 gives spread 7,
        // opacity 4 and radius 15 at idx 6, and spread 1, opacity 16 and radius 9 at idx 0.
        for (int idx = 6; idx >= 0; idx--) {
            int spread = Math.round((idx + 1) * amount);
            int opacity = Math.round((idx == 0 ? 16 : 4) * amount);
            ScenePaintShapes.rounded(p, new LayoutBox(self_e.box.x - spread,
                    self_e.box.y + Math.round(8 * amount) - spread, self_e.box.width + spread * 2,
                    self_e.box.height + spread * 2), self_e.clip, opacity << 24, 8 + spread);
        }
    }

}
