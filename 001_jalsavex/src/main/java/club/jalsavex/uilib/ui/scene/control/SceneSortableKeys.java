/*
 * Three key wrappers that let source rows, row targets and container targets share one
 * drag-and-drop key space without colliding.
 */
package club.jalsavex.uilib.ui.scene.control;

import java.util.Objects;

/** 可排序列表在共享拖放域中的键：来源行、落到行、落到容器，按类与键比较 */
final class SceneSortableKeys {
  private SceneSortableKeys() {}

  static final class SourceKey<K> {
    final K key;

    SourceKey(K key) { this.key = key; }

    @Override public boolean equals(Object other) {
      // Equality requires the same wrapper class, so a SourceKey and a RowTarget over the same key
      // stay distinct; a null key is allowed and equals only another null key.
      return other instanceof SourceKey && Objects.equals(key, ((SourceKey<?>) other).key);
    }

    /**
     * Each wrapper has its own seed, 31, 37 or 41, so equal keys in different wrappers usually
     * hash apart; a null key hashes to the seed alone.
     */
    @Override public int hashCode() { return 31 + Objects.hashCode(key); }
  }

  static final class RowTarget<K> {
    final K key;

    RowTarget(K key) { this.key = key; }

    @Override public boolean equals(Object other) {
      return other instanceof RowTarget && Objects.equals(key, ((RowTarget<?>) other).key);
    }

    @Override public int hashCode() { return 37 + Objects.hashCode(key); }
  }

  static final class ContainerTarget<K> {
    final K key;

    ContainerTarget(K key) { this.key = key; }

    @Override public boolean equals(Object other) {
      return other instanceof ContainerTarget && Objects.equals(key, ((ContainerTarget<?>) other).key);
    }

    @Override public int hashCode() { return 41 + Objects.hashCode(key); }
  }
}
