/*
 * Reorders flat scene geometry entries so that each attached host's scroll decorations are
 * appended once the entries descending from it end. A stack tracks hosts whose run of descendants
 * is still open. Each decoration is placed by its control and clipped to its host's box.
 */
package club.jalsavex.uilib.ui.scene.layout;

import club.jalsavex.uilib.ui.scene.geometry.SceneClipRegion;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** 层级投影，保证滚动装饰永远晚于已附着宿主 */
final class SceneScrollDecorationLayout {
  private SceneScrollDecorationLayout() {
  }

  /** 在同一父节点内，每个已附着宿主由其层序子树之后注册全部装饰 如此装饰永远晚于宿主，即使宿主有多层后代也不会被祖先装饰覆盖 */
  static List<SceneGeometryView.Entry> project(List<SceneGeometryView.Entry> content,
                                               LayoutBox viewport) {
    SceneGeometryView facts = new SceneGeometry(content, viewport);
    List<SceneGeometryView.Entry> result = new ArrayList<>();
    ArrayDeque<SceneGeometryView.Entry> open = new ArrayDeque<>();
    for (SceneGeometryView.Entry entry : content) {
      // Pops every host the next entry does not descend from. For content [A, B under A, C under
      // A], the result is A, B, B's bars, C, C's bars, A's bars.
      while (!open.isEmpty() && !within(entry.node, open.peek().node)) {
        append(open.pop(), facts, result);
      }
      result.add(entry);
      open.push(entry);
    }
    // Hosts still open at the end are flushed innermost first.
    while (!open.isEmpty()) {
      append(open.pop(), facts, result);
    }
    return result;
  }

  private static void append(SceneGeometryView.Entry host, SceneGeometryView facts,
                             List<SceneGeometryView.Entry> entries) {
    if (host.node.runtime() == null) {
      return;
    }
    for (SceneNode bar : host.node.runtime().scrollDecorations(host.node)) {
      LayoutBox box = bar.control().placeScrollDecoration(bar, facts.asControl(host.node));
      // Bars share the host's transform. They are clipped to the host's world clip intersected
      // with the host's layout box mapped into world space.
      entries.add(new SceneGeometryView.Entry(bar, box, null, null)
          .projected(host.transform, host.worldClip
              .intersect(SceneClipRegion.rectangle(host.layoutBox).transformed(host.transform))));
    }
  }

  private static boolean within(SceneNode node, SceneNode ancestor) {
    // The walk starts at the node itself, so a node counts as within itself.
    for (SceneNode cursor = node; cursor != null; cursor = cursor.parent()) {
      if (cursor == ancestor) {
        return true;
      }
    }
    return false;
  }
}
