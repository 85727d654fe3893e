/*
 * Records a caret tied to one text-layout cluster: its source index, the cluster's source range
 * and direction, and whether the caret sits on the leading or trailing edge. nearest turns an x
 * coordinate into such a boundary, and lineAt finds the line that still holds the same cluster.
 * caretX turns a source position back into an x, preferring the recorded boundary so that a
 * position shared by two clusters keeps its visual side.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.scene.edit.SceneEditState;
import club.jalsavex.uilib.ui.scene.text.TextLayout;

/** 光标方向、源索引和双向 run 共同定义一个视觉边界。 */
final class SceneCaretBoundary {
    /**
     * The caret's source index: the cluster's sourceStart when leading, its sourceEnd when
     * trailing.
     */
    final int position;
    private final int start;
    private final int end;
    private final boolean leading;
    private final boolean rtl;

    private SceneCaretBoundary(int position, int start, int end, boolean leading, boolean rtl) {
        this.position = position;
        this.start = start;
        this.end = end;
        this.leading = leading;
        this.rtl = rtl;
    }

    private static SceneCaretBoundary of(TextLayout.Cluster c, boolean leading) {
        return new SceneCaretBoundary(leading ? c.sourceStart : c.sourceEnd, c.sourceStart,
                c.sourceEnd, leading, c.rtl);
    }

    /**
     * True when a is null, or when both snapshots share revision, composing flag and composition.
     * While b is composing, anchor and caret must match as well. For example, equal revisions with
     * no composition and different carets still count as the same.
     */
    static boolean sameProjection(SceneEditState.Snapshot a, SceneEditState.Snapshot b) {
        return a == null || a.revision == b.revision && a.composing == b.composing
                && a.composition.equals(b.composition)
                && (!b.composing || a.anchor == b.anchor && a.caret == b.caret);
    }

    /**
     * Identity is the source range plus direction only, so the same cluster matches after being
     * laid out on another line or at another x.
     */
    private boolean matches(TextLayout.Cluster c) {
        return c.sourceStart == start && c.sourceEnd == end && c.rtl == rtl;
    }

    /** 在当前布局中寻找包含该边界的行，找不到时返回 -1。 */
    int lineAt(TextLayout text) {
        for (int i = 0; i < text.lines().size(); i++) {
            for (TextLayout.Cluster c : text.lines().get(i).clusters()) {
                if (matches(c)) return i;
            }
        }
        return -1;
    }

    /**
     * The associated boundary wins only if its position equals pos and its cluster is on this
     * line. Otherwise a cluster starting at pos gives its leading x; failing that, the nearest
     * start or end edge wins, and strict comparison keeps the earlier candidate. For example, with
     * clusters [0,2) and [2,4) and pos 3, the end of the first cluster (distance 1) wins, giving
     * its trailing x. A line with no clusters yields line.x.
     */
    static float caretX(TextLayout.Line line, int pos, SceneCaretBoundary associated) {
        if (associated != null && associated.position == pos) {
            for (TextLayout.Cluster c : line.clusters()) {
                if (associated.matches(c)) return associated.leading ? c.leadingX() : c.trailingX();
            }
        }
        float best = line.x; int distance = Integer.MAX_VALUE;
        for (TextLayout.Cluster c : line.clusters()) {
            if (c.sourceStart == pos) return c.leadingX();
            int d = Math.abs(pos - c.sourceStart);
            if (d < distance) { distance = d; best = c.leadingX(); }
            d = Math.abs(pos - c.sourceEnd);
            if (d < distance) { distance = d; best = c.trailingX(); }
        }
        return best;
    }

    /**
     * The starting guess uses the line start with range -1, so it matches no cluster; it is
     * returned only when the line has no clusters. Each cluster's leading and trailing edges are
     * compared, and ties keep the earlier edge.
     */
    static SceneCaretBoundary nearest(TextLayout.Line line, float x) {
        SceneCaretBoundary best = new SceneCaretBoundary(line.sourceStart, -1, -1, true, false);
        float distance = Float.POSITIVE_INFINITY;
        for (TextLayout.Cluster c : line.clusters()) {
            float d = Math.abs(c.leadingX() - x);
            if (d < distance) { distance = d; best = of(c, true); }
            d = Math.abs(c.trailingX() - x);
            if (d < distance) { distance = d; best = of(c, false); }
        }
        return best;
    }
}
