/*
 * Contract for containers that run their own focus traversal: begin opens a cursor for next or
 * previous, and beginDirection opens one for a direction from an origin box. Callers poll prepare,
 * which yields READY with a non-null target, or WAITING, END or CANCELLED with none. Both cursor
 * types narrow close to throw no checked exception, so they fit try-with-resources without a
 * catch.
 */
package club.jalsavex.uilib.ui.scene.input;

import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.Objects;

/** 复杂容器的本地遍历游标；导航器只询问 ready target。 */
public interface SceneFocusTraversal {
    final class Result {
        public enum Status { READY, WAITING, END, CANCELLED }
        public final Status status;
        public final SceneNode target;
        private Result(Status status, SceneNode target) { this.status = status; this.target = target; }
        public static Result ready(SceneNode target) { return new Result(Status.READY, Objects.requireNonNull(target)); }
        public static Result waiting() { return new Result(Status.WAITING, null); }
        public static Result end() { return new Result(Status.END, null); }
        public static Result cancelled() { return new Result(Status.CANCELLED, null); }
    }

    interface Cursor extends AutoCloseable {
        Result prepare();
        @Override void close();
    }

    /** @param forward true = next，false = previous */
    Cursor begin(SceneNode focused, boolean forward);


    /** 方向遍历游标；prepare 接收当前几何。 */
    interface DirectionalCursor extends AutoCloseable {
        Result prepare(SceneGeometryView geometry);
        @Override void close();
    }

    default DirectionalCursor beginDirection(SceneNode from, SceneNavigationEvent direction, LayoutBox origin) {
        // By default no directional cursor is offered and null is returned.
        return null;
    }
}
