/*
 * directional is true only for LEFT, RIGHT, UP and DOWN; SceneFocusGeometry.ordered rejects the
 * other three.
 */
package club.jalsavex.uilib.ui.scene.input;

/** 核心焦点导航意图；平台修饰键和原始按键由接线层先降级为这些意图。 */
public enum SceneNavigationEvent {
    NEXT, PREVIOUS, ACTIVATE, LEFT, RIGHT, UP, DOWN;

    public boolean directional() {
        return this == LEFT || this == RIGHT || this == UP || this == DOWN;
    }
}
