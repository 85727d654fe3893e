/*
 * Tracks per-key row heights for a virtual collection in key order and answers pixel queries
 * through a Fenwick tree of row weights. A row's weight is its measured height, or the estimate if
 * unmeasured, plus the gap, and omitted rows weigh 0. reconcile sets the order and rebuilds the
 * tree, while measure, omit and invalidate adjust single rows incrementally. start gives a row's
 * top pixel, and at finds the row covering a pixel, both in logarithmic time. Stale rows keep
 * their measured height but are not known, so they cannot serve as anchors.
 */
package club.jalsavex.uilib.ui.scene.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 按键记录集合行高，并以Fenwick索引由像素定位行。
 */
final class VirtualHeightIndex<K> {
    private List<K> keys = Collections.emptyList();
    private final Map<K, Integer> positions = new HashMap<>();
    private final Map<K, Integer> measured = new HashMap<>();
    private final Set<K> stale = new HashSet<>();
    private final Set<K> omitted = new HashSet<>();
    /**
     * 1-based Fenwick array of length size+1; slot 0 is unused.
     */
    private long[] sums = new long[1];
    private int estimate = 1;
    /**
     * Added after every non-omitted row; total removes one trailing gap.
     */
    private int gap;

    /**
     * Rebuilds the whole tree each call. For example, with estimate 20, gap 4 and keys a, b, c
     * where only b is measured at 30, the weights are 24, 34, 24, so start(2)=58 and total=78.
     */
    void reconcile(List<K> order, int estimatedHeight, int spacing,
        boolean invalidate) {
        if (estimatedHeight <= 0 || spacing < 0) {
            throw new IllegalArgumentException("集合估算行高须为正，"
                + "间距不能为负");
        }
        List<K> next = new ArrayList<>(order);
        Set<K> unique = new HashSet<>();
        for (K key : next) {
            if (!unique.add(Objects.requireNonNull(key, "集合键"))) {
                throw new IllegalArgumentException("集合业务键重复: " + key);
            }
        }
        // 显式失效或估算行高变化时丢弃全部测量结果。
        if (invalidate || estimate != estimatedHeight) {
            measured.clear();
            stale.clear();
            omitted.clear();
        } else {
            // 保留仍存在的键的测得高度。
            measured.keySet().retainAll(unique);
            stale.retainAll(unique);
            omitted.retainAll(unique);
        }
        estimate = estimatedHeight;
        gap = spacing;
        keys = Collections.unmodifiableList(next);
        positions.clear();
        sums = new long[keys.size() + 1];
        for (int i = 0; i < keys.size(); i++) {
            positions.put(keys.get(i), i);
            add(i, weight(i));
        }
    }

    int size() { return keys.size(); }

    K key(int index) { return keys.get(index); }

    int position(K key) {
        Integer value = positions.get(key);
        return value == null ? -1 : value;
    }

    /**
     * Omitted rows have height 0 and unmeasured rows have the estimate.
     */
    int height(int index) {
        K key = keys.get(index);
        if (omitted.contains(key)) {
            return 0;
        }
        Integer value = measured.get(key);
        return value == null ? estimate : value;
    }

    private long weight(int index) {
        return omitted.contains(keys.get(index)) ? 0L
            : (long) height(index) + gap;
    }

    /** 已测未过期，或由业务显式省略；只有它们能作为锚点。 */
    boolean known(K key) {
        return !stale.contains(key)
            && (measured.containsKey(key) || omitted.contains(key));
    }

    /** 记录完整高度；返回滚动内容总高是否变化。 */
    boolean measure(K key, int height) {
        if (height < 0) {
            throw new IllegalArgumentException("集合行高不能为负: " + key);
        }
        int index = position(key);
        if (index < 0) {
            return false;
        }
        long previous = weight(index);
        stale.remove(key);
        omitted.remove(key);
        measured.put(key, height);
        long next = (long) height + gap;
        if (previous == next) {
            return false;
        }
        add(index, next - previous);
        return true;
    }

    /** 标记无实例；返回其前一个非零权重是否改变总高。 */
    boolean omit(K key) {
        int index = position(key);
        if (index < 0 || omitted.contains(key)) {
            return false;
        }
        long previous = weight(index);
        stale.remove(key);
        omitted.add(key);
        measured.remove(key);
        add(index, -previous);
        return previous != 0L;
    }

    /** 保留正的已测高度但标记为过期；否则恢复为估算高度。 */
    void stale(K key) {
        Integer previous = measured.get(key);
        if (previous == null || previous <= 0) {
            invalidate(key);
            return;
        }
        stale.add(key);
    }

    void invalidate(K key) {
        int index = position(key);
        if (index < 0) {
            return;
        }
        long previous = weight(index);
        stale.remove(key);
        // The non-short-circuit | makes sure both removals run even when the first one succeeds.
        boolean changed = omitted.remove(key) | measured.remove(key) != null;
        if (changed) {
            add(index, (long) estimate + gap - previous);
        }
    }

    /**
     * Sums the weights of rows before index, clamped to [0, size], which is the top pixel of row
     * index, gaps included.
     */
    long start(int index) {
        long value = 0L;
        for (int i = Math.max(0, Math.min(keys.size(), index)); i > 0; i -= i & -i) {
            value += sums[i];
        }
        return value;
    }

    long total() {
        // max guards cases such as all rows omitted, where 0 - gap would go negative.
        return keys.isEmpty() ? 0L : Math.max(0L, start(keys.size()) - gap);
    }

    int extent() {
        long total = total();
        if (total > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("集合内容高度超出scene像素范围: "
                + total);
        }
        return (int) total;
    }

    /**
     * Binary descent finds the largest prefix whose sum is at most pixel. With weights 24, 34, 24,
     * pixel 30 skips sums[2]=58, takes sums[1]=24 and returns 1. A gap belongs to the row above
     * it, negative pixels give 0, and pixel >= total gives size.
     */
    int at(long pixel) {
        if (keys.isEmpty() || pixel >= total()) {
            return keys.size();
        }
        long target = Math.max(0L, pixel);
        int position = 0;
        for (int step = Integer.highestOneBit(keys.size()); step != 0; step >>= 1) {
            int next = position + step;
            if (next <= keys.size() && sums[next] <= target) {
                position = next;
                target -= sums[next];
            }
        }
        return position;
    }

    /**
     * Point update at the 1-based slot index+1.
     */
    private void add(int index, long delta) {
        for (int i = index + 1; i < sums.length; i += i & -i) {
            sums[i] += delta;
        }
    }

    /**
     * The estimate and gap are kept; only the keys and measurements are reset.
     */
    void clear() {
        keys = Collections.emptyList();
        positions.clear();
        measured.clear();
        stale.clear();
        omitted.clear();
        sums = new long[1];
    }
}
