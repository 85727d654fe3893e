/*
 * Holds a paint snapshot as an ordered list of paint plans, each flagged as clipped by the
 * viewport or not. The list is copied and wrapped at construction, so later edits to the argument
 * list are not seen.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.scene.paint.PaintPlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 内容快照绘制戳
 */
public final class PresencePaint {
    public static final class Part {
        public final PaintPlan paint;
        public final boolean viewportClipped;
        public Part(PaintPlan paint, boolean viewportClipped) {
            this.paint = paint;
            this.viewportClipped = viewportClipped;
        }
    }

    public final List<Part> parts;

    public PresencePaint(List<Part> parts) { this.parts = Collections.unmodifiableList(new ArrayList<Part>(parts)); }
}
