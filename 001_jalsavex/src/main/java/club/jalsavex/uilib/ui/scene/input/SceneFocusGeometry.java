/*
 * Ranks nodes that lie ahead of an origin box in one of four directions, scoring each by its
 * distance along and across the movement axis. ordered skips nodes with no geometry entry or an
 * empty box, builds a Candidate for each remaining node, keeps those with positive forward, and
 * sorts them by ascending priority.
 */
package club.jalsavex.uilib.ui.scene.input;

import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayList;
import java.util.List;

/** 方向焦点只查询几何，不移动焦点，不安装监听器。 */
public final class SceneFocusGeometry {
    private SceneFocusGeometry() {}

    private static final class Candidate {
        final SceneNode node;
        final long priority;
        final long forward;

        Candidate(SceneNode node, LayoutBox from, LayoutBox to, SceneNavigationEvent direction) {
            this.node = node;
            boolean vertical = direction == SceneNavigationEvent.UP || direction == SceneNavigationEvent.DOWN;
            boolean positive = direction == SceneNavigationEvent.RIGHT || direction == SceneNavigationEvent.DOWN;
            long a = vertical ? from.y : from.x;
            long b = vertical ? to.y : to.x;
            long as = vertical ? from.height : from.width;
            long bs = vertical ? to.height : to.width;
            long ca = vertical ? from.x : from.y;
            long cb = vertical ? to.x : to.y;
            long cas = vertical ? from.width : from.height;
            long cbs = vertical ? to.width : to.height;
            // forward compares doubled centers along the axis, with the sign flipped for LEFT and
            // UP: moving RIGHT from x=0,w=10 to x=20,w=10 gives 2*20+10-0-10 = 40, so the target
            // counts as ahead.
            forward = (2L * b + bs - 2L * a - as) * (positive ? 1 : -1);
            long overlap = Math.max(0L, Math.min(ca + cas, cb + cbs) - Math.max(ca, cb));
            // Adjacent means the cross-axis overlap covers at least one fifth of the origin's
            // cross-axis size.
            boolean adjacent = overlap > 0L && overlap * 5L >= cas;
            // main is the gap between the facing edges; abs turns the negative gap of overlapping
            // boxes positive.
            long main = Math.abs(positive ? b - a - as : a - b - bs);
            // cross is the smallest distance between any edge of the target and any edge of the
            // origin on the cross axis.
            long cross = Math.min(Math.min(Math.abs(cb - ca), Math.abs(cb - ca - cas)),
                    Math.min(Math.abs(cb + cbs - ca), Math.abs(cb + cbs - ca - cas)));
            // Example: adjacent with main 2 and cross 3 scores 2*5+3+1 = 14, while non-adjacent
            // with cross 0 and main 2 scores (0+2+1)*5 = 15.
            priority = adjacent ? main * 5L + cross + 1L : (cross * 5L + main + 1L) * 5L;
        }
    }

    /** 返回未过不可见/裁剪测试的所有前向候选；调用方需要可聚焦终点时应按顺序做二次过滤。 */
    public static List<SceneNode> ordered(SceneGeometryView geometry, LayoutBox origin,
                                          SceneNavigationEvent direction, Iterable<SceneNode> nodes) {
        // NEXT, PREVIOUS and ACTIVATE are rejected here.
        if (!direction.directional()) throw new IllegalArgumentException("需要四方向意图");
        List<Candidate> candidates = new ArrayList<>();
        for (SceneNode node : nodes) {
            SceneGeometryView.Entry entry = geometry.get(node);
            if (entry == null || entry.box.width <= 0 || entry.box.height <= 0) continue;
            Candidate candidate = new Candidate(node, origin, entry.box, direction);
            if (candidate.forward > 0L) candidates.add(candidate);
        }
        // List.sort is stable, so candidates with equal priority keep the order in which nodes
        // were supplied.
        candidates.sort((left, right) -> Long.compare(left.priority, right.priority));
        List<SceneNode> result = new ArrayList<>(candidates.size());
        for (Candidate candidate : candidates) result.add(candidate.node);
        return result;
    }
}
