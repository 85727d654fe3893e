/*
 * Outcomes of a scroll handler: consumed says the event was handled, viewChanged says visible
 * pixels moved.
 */
package club.jalsavex.uilib.ui.scene.control;

/** 滚轮宿主的处理结果；只有可见像素真正变化时 {@link #viewChanged} 才为真。 */
public enum SceneScrollResult {
    IGNORED(false, false),
    CONSUMED(true, false),
    CHANGED(true, true);

    public final boolean consumed;
    public final boolean viewChanged;

    SceneScrollResult(boolean consumed, boolean viewChanged) {
        this.consumed = consumed;
        this.viewChanged = viewChanged;
    }

    public static SceneScrollResult moved(int pixels) {
        // A zero move maps to IGNORED rather than CONSUMED; any nonzero move of either sign maps
        // to CHANGED.
        return pixels == 0 ? IGNORED : CHANGED;
    }
}
