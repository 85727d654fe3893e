/*
 * Immutable multi-selection state holding the selected keys in insertion order, the active key and
 * the anchor used for range selection. Each select or retain call returns a new instance and
 * leaves the old one unchanged.
 */
package club.jalsavex.uilib.ui.scene.control;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * 集合选择模型。
 */
public final class SceneSelection<K> {
    /** 选择替换、切换或范围选择的输入模型。 */
    public enum Mode { REPLACE, TOGGLE, RANGE }

    private final Set<K> selected;
    private final K active;
    private final K anchor;

    private SceneSelection(Set<K> selected, K active, K anchor) {
        // The set is copied and wrapped unmodifiable, so neither the caller's set nor the
        // selected() view can change this state.
        this.selected = Collections.unmodifiableSet(new LinkedHashSet<>(selected));
        this.active = active;
        this.anchor = anchor;
    }

    public static <K> SceneSelection<K> empty() {
        return new SceneSelection<>(Collections.emptySet(), null, null);
    }

    public Set<K> selected() { return selected; }
    public K active() { return active; }
    public K anchor() { return anchor; }

    /** 按当前可见顺序应用选择输入；不可见键保持状态不变。 */
    public SceneSelection<K> select(K key, Mode mode, List<K> order) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(order, "order");
        int target = order.indexOf(key);
        // A key absent from the visible order leaves the selection unchanged and returns this same
        // instance.
        if (target < 0) return this;
        Set<K> next = new LinkedHashSet<>();
        K nextAnchor = key;
        if (mode == Mode.TOGGLE) {
            next.addAll(selected);
            // Toggle removes the key if it was selected and adds it otherwise; the anchor moves to
            // the key.
            if (!next.remove(key)) next.add(key);
        } else if (mode == Mode.RANGE) {
            // A range replaces the earlier selection; with order [a,b,c,d], anchor b and key d the
            // result is {b,c,d}, active d and anchor still b. A missing or invisible anchor
            // selects just the key and makes it the anchor.
            int start = anchor == null ? -1 : order.indexOf(anchor);
            if (start < 0) start = target;
            else nextAnchor = anchor;
            for (int i = Math.min(start, target); i <= Math.max(start, target); i++) {
                next.add(order.get(i));
            }
        } else {
            next.add(key);
        }
        return new SceneSelection<>(next, key, nextAnchor);
    }

    /** 移除数据源已经不存在的选择和锚点。 */
    public SceneSelection<K> retain(Set<K> keys) {
        Objects.requireNonNull(keys, "keys");
        Set<K> next = new LinkedHashSet<>(selected);
        next.retainAll(keys);
        // Active and anchor become null when the new key set no longer holds them.
        return new SceneSelection<>(next, active != null && keys.contains(active) ? active : null,
                anchor != null && keys.contains(anchor) ? anchor : null);
    }
}
