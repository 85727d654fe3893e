/*
 * Builds a depth-first list of focus targets from the given roots and steps through it in either
 * direction, wrapping at the ends unless built as non-cyclic. A target is either a focusable node
 * or a node whose control supplies its own focus traversal; the latter is entered lazily through a
 * nested cursor whose results must stay inside that node's subtree. prepare resumes from the saved
 * index and open cursor, so a WAITING result can be retried by calling prepare again.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.scene.input.SceneFocusTraversal;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps through focusable nodes in logical order. Regular nodes contribute
 * themselves; nodes with their own focus traversal own their scope and are
 * walked through that traversal's cursor.
 */
final class SceneLogicalNavigation implements SceneFocusTraversal.Cursor {
  /**
   * Pairs a node with null, meaning the node itself is a candidate, or with a traversal that
   * yields candidates inside the node's subtree.
   */
  private static final class Target {
    final SceneNode node;
    final SceneFocusTraversal traversal;

    Target(SceneNode node, SceneFocusTraversal traversal) {
      this.node = node;
      this.traversal = traversal;
    }
  }

  private final SceneRuntime runtime;
  private final List<Target> targets = new ArrayList<>();
  private final boolean backward;
  private final boolean cyclic;
  private final int limit;
  private int index;
  private int visited;
  /**
   * The starting node handed to the first begin of the scope that contains it; cleared once used
   * so later scopes begin from their own ends.
   */
  private SceneNode from;
  private SceneFocusTraversal.Cursor cursor;
  /**
   * Node whose traversal cursor is open; READY results from that cursor are accepted only inside
   * its subtree.
   */
  private SceneNode boundary;

  /** Creates a wrapping traversal. */
  SceneLogicalNavigation(SceneRuntime runtime, List<SceneNode> roots, SceneNode current, boolean backward) {
    this(runtime, roots, current, backward, true);
  }

  /**
   * Creates a traversal whose ends are hard bounds when {@code cyclic} is false.
   */
  SceneLogicalNavigation(SceneRuntime runtime, List<SceneNode> roots, SceneNode current, boolean backward,
                         boolean cyclic) {
    this.runtime = runtime;
    this.backward = backward;
    this.cyclic = cyclic;
    for (SceneNode root : roots) collect(root);
    int currentIndex = -1;
    boolean inside = false;
    if (current != null) {
      for (int i = 0; i < targets.size(); i++) {
        Target target = targets.get(i);
        // A plain target must be the current node itself, while a traversal target matches when
        // the current node lies strictly inside it.
        if (target.traversal == null && target.node == current) {
          currentIndex = i;
          break;
        }
        if (target.traversal != null && target.node != current && contains(target.node, current)) {
          currentIndex = i;
          inside = true;
          from = current;
          break;
        }
      }
    }
    // Inside a scope, start at that scope so its cursor moves on from the current node; an unknown
    // current starts at the first or last target; otherwise start one step past the current node.
    if (inside) {
      index = currentIndex;
    } else if (currentIndex < 0) {
      index = backward ? targets.size() - 1 : 0;
    } else {
      index = wrap(currentIndex + (backward ? -1 : 1));
    }
    // One extra step lets the containing scope be visited again after a full lap, e.g. three
    // targets with current inside index 1 allow visiting 1, 2, 0, 1.
    limit = targets.size() + (inside ? 1 : 0);
  }

  private void collect(SceneNode node) {
    // A node that is not locally interactive removes its whole subtree.
    if (!runtime.locallyInteractive(node)) return;
    if (node.focusable() && runtime.interactive(node)) targets.add(new Target(node, null));
    SceneFocusTraversal traversal = node.control() == null ? null : node.control().focusTraversal(node);
    // A node with its own traversal owns its scope, so its children are not collected here; it can
    // still appear first as a plain target.
    if (traversal != null) {
      targets.add(new Target(node, traversal));
    } else {
      for (SceneNode child : node.children()) collect(child);
    }
  }

  private static boolean contains(SceneNode root, SceneNode node) {
    for (SceneNode cursor = node; cursor != null; cursor = cursor.parent()) {
      if (cursor == root) return true;
    }
    return false;
  }

  @Override
  public SceneFocusTraversal.Result prepare() {
    // Ends once the step budget is spent or, without wrapping, the index has left the list.
    while (visited < limit && index >= 0 && index < targets.size()) {
      Target target = targets.get(index);
      // Targets may have been moved to another runtime or become non-interactive since collection.
      if (target.node.runtime() != runtime || !runtime.interactive(target.node)) {
        advance();
        continue;
      }
      if (target.traversal == null) {
        if (target.node.focusable()) return SceneFocusTraversal.Result.ready(target.node);
        advance();
        continue;
      }
      if (cursor == null) {
        boundary = target.node;
        cursor = target.traversal.begin(from, backward);
        from = null;
      }
      SceneFocusTraversal.Result result = cursor.prepare();
      // These are returned without advancing, so the next prepare call resumes the same cursor.
      if (result.status == SceneFocusTraversal.Result.Status.WAITING
          || result.status == SceneFocusTraversal.Result.Status.CANCELLED) {
        return result;
      }
      if (result.status == SceneFocusTraversal.Result.Status.READY) {
        SceneNode ready = result.target;
        // A READY node that fails these checks, or an END, closes this scope and moves to the next
        // target.
        if (ready.runtime() == runtime && ready.focusable() && runtime.interactive(ready)
            && contains(boundary, ready)) return result;
      }
      advance();
    }
    return SceneFocusTraversal.Result.end();
  }

  private int wrap(int value) {
    // Without wrapping the index may become -1 or the list size, which stops the prepare loop.
    if (!cyclic || targets.isEmpty()) return value;
    return (value + targets.size()) % targets.size();
  }

  private void advance() {
    if (cursor != null) cursor.close();
    cursor = null;
    boundary = null;
    from = null;
    index = wrap(index + (backward ? -1 : 1));
    visited++;
  }

  @Override
  public void close() {
    if (cursor != null) cursor.close();
    cursor = null;
    // Clearing the targets makes any later prepare return end immediately.
    targets.clear();
  }
}
