/*
 * Identifier backed by a process-wide counter; equality and hash depend only on the number.
 */
package club.jalsavex.uilib.ui.scene.semantics;

import java.util.concurrent.atomic.AtomicLong;

/** 语义节点的不透明标识；每次挂载取一个新的 */
public final class SceneSemanticId {
  private static final AtomicLong NEXT = new AtomicLong();

  private final long value;

  private SceneSemanticId(long value) {
    this.value = value;
  }

  public static SceneSemanticId create() {
    // AtomicLong keeps ids unique across threads; the first id is 1 because the counter starts at
    // 0 and is incremented before use.
    return new SceneSemanticId(NEXT.incrementAndGet());
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof SceneSemanticId && ((SceneSemanticId) other).value == value;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(value);
  }

  @Override
  public String toString() {
    return "SceneSemanticId#" + value;
  }
}
