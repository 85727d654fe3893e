/*
 * accepts tests an owner node and repeat takes an edit event; each returns a boolean.
 */
package club.jalsavex.uilib.ui.scene.input;

import club.jalsavex.uilib.ui.scene.node.SceneNode;

/** 宿主按键/Repeat 时让原生编辑控制器把它变成同语义连续操作。 */
public interface SceneEditContinuation {
    boolean accepts(SceneNode owner);
    boolean repeat(SceneEditEvent event);
}
