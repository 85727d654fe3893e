/*
 * Lets a scene node hand out the edit state that holds its input-method composition.
 */
package club.jalsavex.uilib.ui.scene.edit;

/**
 * 暴露输入法组合编辑状态的场景节点。
 */
public interface SceneCompositionTarget {

  SceneEditState compositionState();

}
