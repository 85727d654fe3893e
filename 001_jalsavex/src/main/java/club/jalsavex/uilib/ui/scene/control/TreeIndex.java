/*
 * Builds a tree from a flat list using a key function and a parent function, keeping the list's
 * order for roots and children. The constructor rejects null or duplicate keys, unknown parents
 * and parent cycles, and records each item's 1-based sibling position. project walks that
 * structure depth-first, descending only into expanded branches, to produce the visible rows with
 * their depths.
 */
package club.jalsavex.uilib.ui.scene.control;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * 保持原始树顺序并为展开状态提供可见投影。
 */
final class TreeIndex<T, K> {
    /** 树加入时求值一次的不可变身份、父项和投影元数据。 */
    static final class Item<T, K> {
        final T value;
        final K key;
        final K parent;
        final List<K> children = new ArrayList<>();
        /** 在兄弟中从1开始的序号，以及兄弟总数。 */
        int position;
        int siblingCount;

        Item(T value, K key, K parent) {
            this.value = value;
            this.key = key;
            this.parent = parent;
        }
    }

    /**
     * Insertion order follows the source list, and that order fixes the order of roots and of each
     * child list.
     */
    final Map<K, Item<T, K>> items = new LinkedHashMap<>();
    private final List<K> roots = new ArrayList<>();

    /**
     * All items are registered before any parent is linked, so a child may come before its parent
     * in the source; a null parent marks a root.
     */
    TreeIndex(List<T> source, Function<T, K> key, Function<T, K> parent) {
        for (T value : Objects.requireNonNull(source, "树来源")) {
            K identity = Objects.requireNonNull(key.apply(value), "树条目键");
            if (items.containsKey(identity)) {
                throw new IllegalArgumentException("树条目键重复: " + identity);
            }
            items.put(identity, new Item<>(value, identity, parent.apply(value)));
        }
        for (Item<T, K> item : items.values()) {
            if (item.parent == null) {
                roots.add(item.key);
            } else {
                Item<T, K> ancestor = items.get(item.parent);
                if (ancestor == null) {
                    throw new IllegalArgumentException("树条目缺少父项: "
                        + item.key + " -> " + item.parent);
                }
                ancestor.children.add(item.key);
            }
        }
        indexSiblings(roots);
        for (Item<T, K> item : items.values()) {
            indexSiblings(item.children);
        }
        // Walks each parent chain, remembering nodes already proven to end at a root so no chain
        // is walked twice. For A->B->A the walk from A adds A, then B, then fails to re-add A and
        // throws. Cycle members never become roots, so without this check they would silently
        // never be projected.
        Set<K> checked = new HashSet<>();
        for (K identity : items.keySet()) {
            Set<K> path = new HashSet<>();
            K cursor = identity;
            while (cursor != null && !checked.contains(cursor)) {
                if (!path.add(cursor)) {
                    throw new IllegalArgumentException("树父子关系循环: " + cursor);
                }
                // Never null here, because every non-null parent was resolved above.
                cursor = items.get(cursor).parent;
            }
            checked.addAll(path);
        }
    }

    private void indexSiblings(List<K> siblings) {
        for (int i = 0; i < siblings.size(); i++) {
            Item<T, K> item = items.get(siblings.get(i));
            item.position = i + 1;
            item.siblingCount = siblings.size();
        }
    }

    private static final class Visit<K> {
        final K key;
        final int depth;
        Visit(K key, int depth) { this.key = key; this.depth = depth; }
    }

    /**
     * 按原始顺序生成当前展开集合的可见条目；根及多根兄弟顺序保持原样。
     */
    List<SceneTreeView.Entry<T, K>> project(Set<K> expanded) {
        Objects.requireNonNull(expanded, "展开键集合");
        List<SceneTreeView.Entry<T, K>> result = new ArrayList<>();
        ArrayDeque<Visit<K>> pending = new ArrayDeque<>();
        // Roots are pushed in reverse so the stack pops them in source order.
        for (int i = roots.size() - 1; i >= 0; i--) {
            pending.push(new Visit<>(roots.get(i), 0));
        }
        while (!pending.isEmpty()) {
            Visit<K> visit = pending.pop();
            Item<T, K> item = items.get(visit.key);
            boolean branch = !item.children.isEmpty();
            // Only items with children can be open, so an expanded key on a leaf has no effect.
            boolean open = branch && expanded.contains(item.key);
            result.add(new SceneTreeView.Entry<>(
                item.value, item.key, item.parent, visit.depth, branch, open));
            // Children of an open item are pushed reversed at depth+1, while collapsed subtrees
            // are skipped even if they hold expanded keys. For roots R1 and R2, with R1 expanded
            // over C1 and C2, the result is R1(0), C1(1), C2(1), R2(0).
            if (open) {
                for (int i = item.children.size() - 1; i >= 0; i--) {
                    pending.push(new Visit<>(item.children.get(i), visit.depth + 1));
                }
            }
        }
        return Collections.unmodifiableList(result);
    }
}
