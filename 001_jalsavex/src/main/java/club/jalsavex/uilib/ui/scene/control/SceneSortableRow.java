/*
 * Controls the node of one sortable row. It lays the row's children out with flow layout and then
 * shifts every placement by the row's motion offset. The offset signal is an arrangement
 * dependency, so offset changes rearrange the children. The preview signal is a paint dependency
 * because whether children are painted depends on motion.ghost for this row.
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
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class SceneSortableRow<T, K, C> implements SceneControl {
    private final SceneSortableModel<T, K, C> model;
    private final SceneSortableModel.RowEntry<T, K, C> row;

    SceneSortableRow(SceneSortableModel<T, K, C> model, SceneSortableModel.RowEntry<T, K, C> row) {
        this.model = model;
        this.row = row;
    }

    @Override
    public List<ReadableSignal<?>> arrangementDependencies(SceneNode self) {
        return Arrays.<ReadableSignal<?>>asList(row.offset);
    }

    @Override
    public List<ReadableSignal<?>> paintDependencies(SceneNode self) {
        return Arrays.<ReadableSignal<?>>asList(model.motion.preview);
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
        // Each child's flow position is moved by the offset, with the sum built in long arithmetic
        // and passed through SceneDragSupport.integer. For example, x 10 with offset.x -24 gives
        // -14, while width and height stay unchanged.
        SceneSortableMotion.Offset offset = row.offset.get();
        List<ChildPlacements.Entry> shifted = new ArrayList<>();
        for (ChildPlacements.Entry entry : SceneFlowLayout.arrange(self, b, m).entries()) {
            LayoutBox source = entry.relativeBox;
            shifted.add(new ChildPlacements.Entry(entry.child, new LayoutBox(SceneDragSupport
                    .integer(source.x + (long) offset.x),
                    SceneDragSupport.integer(source.y + (long) offset.y), source.width,
                    source.height)));
        }
        return new ChildPlacements(shifted);
    }

    @Override
    public boolean paintChildren(SceneNode self) {
        // When motion.ghost reports this row, its children are skipped in painting, which leaves
        // an empty slot while the node keeps its arranged size.
        return !model.motion.ghost(row);
    }

    @Override
    public void paint(SceneNode self, SceneGeometryView g, PaintPlanBuilder p) {
    }

}
