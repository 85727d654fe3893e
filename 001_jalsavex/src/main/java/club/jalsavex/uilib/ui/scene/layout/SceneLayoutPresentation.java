package club.jalsavex.uilib.ui.scene.layout;

import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

public interface SceneLayoutPresentation {
    Size size(SceneNode node, SceneNode.Axis axis);
    /**
     * Returns the box the node occupies within the given box.
     */
    LayoutBox place(SceneNode node, LayoutBox box);
    default boolean transformed() {
        return false;
    }
    /**
     * Returns the transform of a node laid out in {@code allocated}; by default the local transform.
     */
    default SceneTransform transform(SceneNode node, LayoutBox allocated,
                                     SceneTransform parent,
                                     SceneTransform local) {
        // The allocated box and parent transform are ignored by default.
        return local;
    }
}
