/*
 * Answers geometry queries over a single TextLayout: which line holds a source offset or a y
 * position, where a caret sits and which caret boundary is nearest an x. `sameGeometry` compares
 * two layouts field by field, down to each line and each cluster. The caret math itself is handed
 * to SceneCaretBoundary, which works on the line picked here.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.TextPolicy;

import java.util.List;
import java.util.Objects;

final class SceneTextAreaGeometry {
  final TextLayout text;
  SceneTextAreaGeometry(TextLayout text, TextPolicy policy) { this.text = text; }

  boolean sameGeometry(TextLayout other) { return sameGeometry(text, other); }

  /**
   * Layouts match only if generation, size, both texts, font (style is compared only through
   * sameFont) and every line and cluster position agree; the same instance short-circuits to true.
   */
  static boolean sameGeometry(TextLayout a, TextLayout b) {
    if (a == b) return true;
    if (a == null || b == null || a.generation != b.generation || a.width != b.width
        || a.height != b.height || !a.logicalText.equals(b.logicalText)
        || !Objects.equals(a.originalText, b.originalText)
        || !a.style.sameFont(b.style) || a.lines().size() != b.lines().size()) return false;
    for (int i = 0; i < a.lines().size(); i++) {
      TextLayout.Line left = a.lines().get(i), right = b.lines().get(i);
      if (left.x != right.x || left.y != right.y || left.logicalStart != right.logicalStart
          || left.logicalEnd != right.logicalEnd || left.sourceStart != right.sourceStart
          || left.sourceEnd != right.sourceEnd || left.advance != right.advance
          || left.baseline != right.baseline || left.ascent != right.ascent
          || left.descent != right.descent || left.lineHeight != right.lineHeight
          || left.paragraphRtl != right.paragraphRtl || left.clusters().size() != right.clusters().size()) return false;
      for (int j = 0; j < left.clusters().size(); j++) {
        TextLayout.Cluster x = left.clusters().get(j), y = right.clusters().get(j);
        if (x.logicalStart != y.logicalStart || x.logicalEnd != y.logicalEnd
            || x.sourceStart != y.sourceStart || x.sourceEnd != y.sourceEnd || x.x != y.x
            || x.advance != y.advance || x.rtl != y.rtl) return false;
      }
    }
    return true;
  }

  int lineAt(int offset, int hint) {
    List<TextLayout.Line> lines = text.lines();
    if (hint >= 0 && hint < lines.size()) {
      var line = lines.get(hint);
      if (offset >= line.sourceStart && offset <= line.sourceEnd) return hint;
    }
    int best = -1, delta = Integer.MAX_VALUE;
    for (int i = 0; i < lines.size(); i++) {
      var line = lines.get(i);
      if (offset == line.sourceStart) return i;
      if (offset > line.sourceStart && offset < line.sourceEnd) return i;
      int distance = offset < line.sourceStart ? line.sourceStart - offset
          : Math.max(0, offset - line.sourceEnd);
      // Strict less-than keeps the earliest line on ties.
      if (distance < delta) { best = i; delta = distance; }
    }
    return best;
  }

  /**
   * A y inside [line.y, line.y + lineHeight] scores 0; otherwise the gap to the nearer edge
   * counts. For y=25 and a line at y=10 with height 12, the score is 25-10-12=3. An empty layout
   * gives -1, and ties keep the earlier line.
   */
  int lineAtY(float y) {
    int best = -1; float delta = Float.POSITIVE_INFINITY;
    for (int i = 0; i < text.lines().size(); i++) {
      var line = text.lines().get(i);
      float value = y < line.y ? line.y - y : Math.max(0, y - line.y - line.lineHeight);
      if (value < delta) { best = i; delta = value; }
    }
    return best;
  }

  float edge(int line, TextLayout.Cluster cluster, boolean leading) {
    return leading ? cluster.leadingX() : cluster.trailingX();
  }

  float caretX(int line, int offset) { return caretX(line, offset, null); }
  float caretX(int line, int offset, SceneCaretBoundary preferred) {
    return SceneCaretBoundary.caretX(text.lines().get(line), offset, preferred);
  }
  SceneCaretBoundary nearest(int line, float x) {
    return SceneCaretBoundary.nearest(text.lines().get(line), x);
  }

  /**
   * Takes the rightmost (end) or leftmost edge over all clusters, using both leadingX and
   * trailingX because their order flips for RTL clusters. It then snaps that x to the nearest
   * caret boundary. With no clusters, line.x is used.
   */
  SceneCaretBoundary visualEnd(int li, boolean end) {
    var line = text.lines().get(li); float x = line.x; boolean first = true;
    for (var cluster : line.clusters()) {
      float edge = end ? Math.max(cluster.leadingX(), cluster.trailingX())
          : Math.min(cluster.leadingX(), cluster.trailingX());
      if (first || (end ? edge > x : edge < x)) { x = edge; first = false; }
    }
    return nearest(li, x);
  }

  boolean paragraphRtl(int line) { return text.lines().get(line).paragraphRtl; }

  /**
   * The layout is shifted by the negated x and y.
   */
  static TextLayout translate(TextLayout layout, int x, int y) {
    return SceneTextPresentation.translate(layout, -x, -y);
  }
}
