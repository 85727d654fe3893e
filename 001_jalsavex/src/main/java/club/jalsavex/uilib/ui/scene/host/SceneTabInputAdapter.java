/*
 * Turns Tab key events into NEXT or PREVIOUS navigation, choosing by whether either Shift key is
 * held. Tab presses do nothing until availability(true) has been called and historyDrained has
 * later seen Tab released. Making the adapter unavailable resets everything to the suspended
 * state. Each physical Tab press emits once on its first down event and then only on repeats of
 * that same press.
 */
package club.jalsavex.uilib.ui.scene.host;

import club.jalsavex.uilib.ui.scene.input.SceneNavigationEvent;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * 把 Tab 与 Shift 按键转换为导航事件。启用后先处于挂起状态，
 * 直到按键历史排空且 Tab 已松开才开始响应。
 */
public final class SceneTabInputAdapter {
    private final Consumer<SceneNavigationEvent> sink;
    private boolean available;
    /**
     * Cleared only by historyDrained while Tab is up; availability(false) sets it again.
     */
    private boolean suspended = true;
    /**
     * True while the current Tab press has produced navigation; a release clears it.
     */
    private boolean owned;
    private boolean leftShift;
    private boolean rightShift;

    public SceneTabInputAdapter(Consumer<SceneNavigationEvent> sink) {
        this.sink = Objects.requireNonNull(sink, "sink");
    }

    public void availability(boolean value) {
        // Enabling alone does not lift suspension.
        available = value;
        if (!value) {
            suspended = true;
            owned = false;
            leftShift = false;
            rightShift = false;
        }
    }

    public void shift(boolean left, boolean down) {
        if (left) leftShift = down;
        else rightShift = down;
    }

    public void tab(boolean down, boolean repeat) {
        if (!down) {
            owned = false;
            return;
        }
        // 重复事件只在本次按下已被接管时继续导航；首次按下只在尚未接管时触发。
        if (!available || suspended || (repeat ? !owned : owned)) return;
        owned = true;
        // Either Shift key held selects PREVIOUS.
        sink.accept(!leftShift && !rightShift
                ? SceneNavigationEvent.NEXT : SceneNavigationEvent.PREVIOUS);
    }

    /** 按键历史排空后同步 Shift 的实际状态；Tab 已松开时解除挂起。 */
    public void historyDrained(boolean tabDown, boolean liveLeftShift,
            boolean liveRightShift) {
        // Ignored while unavailable, so Shift state is not refreshed then.
        if (!available) return;
        leftShift = liveLeftShift;
        rightShift = liveRightShift;
        if (!tabDown) {
            suspended = false;
            owned = false;
        }
    }
}
