/*
 * Lock-guarded one-shot flag: only the first beginOnce call on an instance returns true.
 */
package club.jalsavex.uilib.ui.scene.input;

/** 输入法合成会话；beginOnce 只在首次调用时返回 true。 */
public final class SceneCompositionSource {
    private boolean begun;

    public synchronized boolean beginOnce() {
        if (begun) return false;
        begun = true;
        return true;
    }
}
