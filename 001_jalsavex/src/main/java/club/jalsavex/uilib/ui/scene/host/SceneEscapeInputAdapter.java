/*
 * Applies the single-press edge filter unchanged to the Escape key.
 */
package club.jalsavex.uilib.ui.scene.host;

/** Escape 键的单次按下边缘适配器。*/
public final class SceneEscapeInputAdapter extends SceneKeyPressInputAdapter {
    public SceneEscapeInputAdapter(Runnable sink) {
        super(sink);
    }
}
