/*
 * Gates presses per key: a press is accepted only while available and ready, and a key pressed
 * while gated stays blocked until it is released. Only historyDrained sets ready. It also drops
 * keys that are no longer physically down and, on first readiness, blocks keys still held.
 */
package club.jalsavex.uilib.ui.scene.host;

import java.util.HashSet;
import java.util.Set;

/** 将原生按键事件门禁为逐键状态，并由平台历史回放结束 fallback 旧缓冲边界。*/
public final class SceneEditInputAdapter {
    private final Set<Integer> held = new HashSet<>();
    private final Set<Integer> blocked = new HashSet<>();
    private boolean available = true;
    private boolean ready;

    public void availability(boolean value) {
        // Keys held when availability is lost stay blocked, and readiness must be earned again.
        if (available && !value) {
            blocked.addAll(held);
            ready = false;
        }
        available = value;
    }

    /** 返回该按键是否允许进入编辑。*/
    public boolean key(int key, boolean down, boolean repeat) {
        if (!down) {
            held.remove(key);
            blocked.remove(key);
            return false;
        }
        held.add(key);
        if (!available || !ready) {
            blocked.add(key);
            return false;
        }
        return !blocked.contains(key);
    }

    /** 以平台历史回放结束时的物理按键清理 fallback 阶段的释放边缘。*/
    public void historyDrained(Set<Integer> physical) {
        blocked.retainAll(physical);
        held.retainAll(physical);
        if (available) {
            if (!ready) blocked.addAll(physical);
            ready = true;
        }
    }

    public boolean available() {
        return available && ready && blocked.isEmpty();
    }
}
