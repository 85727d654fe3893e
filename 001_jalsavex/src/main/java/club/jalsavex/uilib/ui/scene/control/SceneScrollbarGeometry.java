/*
 * Computes where the track and thumb of one scrollbar axis sit, and maps between content offsets
 * and pointer coordinates along that axis. The constructor derives thumb length and travel from
 * the viewport snapshot, and the query methods reuse them for hit tests, dragging, paging
 * direction and key commands.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

/** 单轴滚动条的几何快照，由滚动条布局盒、视口范围和配置求出轨道与滑块位置。 */
final class SceneScrollbarGeometry {
    final LayoutBox track;
    final LayoutBox thumb;
    final LayoutBox clip;
    final SceneScrollViewport.Snapshot view;
    private final boolean horizontal;
    private final boolean forced;
    private final int start;
    private final int thumbStart;
    private final int length;
    private final int travel;

    SceneScrollbarGeometry(SceneGeometryView.Entry bar, SceneScrollViewport.Snapshot view,
                           SceneNode.Axis axis, SceneScrollbar.Options options) {
        this.view = view;
        horizontal = axis == SceneNode.Axis.ROW;
        forced = options.forceVisible;
        track = bar == null ? new LayoutBox(0, 0, 0, 0) : bar.box;
        clip = bar == null ? null : bar.clip;
        // start is the track's first usable pixel, and the inset applies at both ends. For a track
        // 104 long with inset 2, available is 100.
        start = (horizontal ? track.x : track.y) + options.inset;
        int available = Math.max(0, (horizontal ? track.width : track.height)
                - options.inset * 2);
        length = thumbLength(view, available, options.minimumThumb);
        travel = available - length;
        // With extent 100, maximum 300 and available 100, the length is 25 and travel 75. Offset
        // 150 gives thumbStart = start + round(37.5) = start + 38.
        thumbStart = start + (view == null || view.maximum == 0 ? 0
                : (int) Math.round((double) view.offset * travel / view.maximum));
        int cross = Math.max(0, (horizontal ? track.height : track.width)
                - options.inset * 2);
        thumb = horizontal
                ? new LayoutBox(thumbStart, track.y + options.inset, length, cross)
                : new LayoutBox(track.x + options.inset, thumbStart, cross, length);
    }

    /**
     * 按可见内容占完整内容的比例计算滑块长度，并保留交互所需的最小长度。
     */
    private static int thumbLength(SceneScrollViewport.Snapshot view, int available, int minimum) {
        if (view == null || view.maximum == 0 || view.extent == 0) return 0;
        // Long arithmetic avoids overflow. The outer min keeps even a large minimum thumb inside
        // the track, and a zero extent or maximum gives no thumb.
        return Math.min(available, Math.max(minimum,
                (int) ((long) available * view.extent / ((long) view.extent + view.maximum))));
    }

    boolean scrollable() {
        return view != null && view.maximum > 0 && length > 0 && thumb.width > 0 && thumb.height > 0;
    }

    boolean visible() {
        return view != null && track.width > 0 && track.height > 0 && (view.maximum > 0 || forced);
    }

    boolean contains(int x, int y) {
        return visible() && track.contains(x, y) && (clip == null || clip.contains(x, y));
    }

    boolean onThumb(int coordinate) {
        return coordinate >= thumbStart && coordinate < thumbStart + length;
    }

    int coordinate(int x, int y) {
        return horizontal ? x : y;
    }

    int grab(int coordinate) {
        return coordinate - thumbStart;
    }

    /**
     * 根据点击点位于滑块前后决定单页移动方向；返回 -1 表示向上/向左，1 表示向下/向右。
     */
    int direction(int coordinate) {
        return coordinate < thumbStart ? -1 : 1;
    }

    int offset(int coordinate, int grab) {
        // This inverts the thumb placement. From the example above, coordinate start+50 with grab
        // 12 gives 38 * 300 / 75 = 152. When there is no travel, the current offset is kept.
        return travel <= 0 ? view.offset : (int) Math.round(
                Math.max(0, Math.min(travel, (double) coordinate - grab - start))
                        * view.maximum / travel);
    }

    /**
     * 将可映射的键盘编辑命令转换为滚动轴上的像素位移。
     */
    Integer command(SceneEditEvent.Command command, int step) {
        if (view == null || command == null) return null;
        return switch (command) {
            // Arrow keys across the axis return null, so they are left unhandled.
            case LEFT -> horizontal ? -step : null;
            case RIGHT -> horizontal ? step : null;
            case UP -> horizontal ? null : -step;
            case DOWN -> horizontal ? null : step;
            case PAGE_UP -> -view.extent;
            case PAGE_DOWN -> view.extent;
            // Home moves back by the whole offset to reach 0; End moves forward by the remaining
            // maximum - offset.
            case HOME, DOCUMENT_HOME -> -view.offset;
            case END, DOCUMENT_END -> view.maximum - view.offset;
            default -> null;
        };
    }
}
