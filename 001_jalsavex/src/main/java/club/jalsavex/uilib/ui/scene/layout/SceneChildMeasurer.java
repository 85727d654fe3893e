/*
 * Supplies the flow layout with its children, their per-axis size intents and their measurements.
 */
package club.jalsavex.uilib.ui.scene.layout;

import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.List;

/** Child measurement used by the flow layout. */
public interface SceneChildMeasurer {
    List<SceneNode> flowChildren();

    /**
     * ROW reads the child's width intent; any other axis reads its height intent.
     */
    default Size sizeIntent(SceneNode child, SceneNode.Axis axis) {
        return axis == SceneNode.Axis.ROW
                ? child.width() : child.height();
    }

    MeasuredSize measureChild(SceneNode child, Constraints constraints);
}
