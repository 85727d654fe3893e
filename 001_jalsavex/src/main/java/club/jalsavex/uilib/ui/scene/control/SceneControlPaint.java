/*
 * Small drawing helpers that turn boxes into plain paint commands: an inset box, a rounded focus
 * outline and a one-pixel rectangular border.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.paint.ScenePaintShapes;

/// 内部绘制原语，只产生普通绘制命令。
final class SceneControlPaint {
    private SceneControlPaint() {}

    static LayoutBox inner(LayoutBox box, int px) {
        // Shrinks the box by px on each side and clamps the size at 0. A box 10 wide inset by 6
        // starts at x + 6 with width 0.
        return new LayoutBox(
            box.x + px,
            box.y + px,
            Math.max(0, box.width - px * 2),
            Math.max(0, box.height - px * 2));
    }

    static void focus(PaintPlanBuilder plan, LayoutBox body, LayoutBox raw, int color, int radius) {
        ScenePaintShapes.roundedOutline(plan, body, raw, color, radius);
    }

    static void border(PaintPlanBuilder plan, LayoutBox box, LayoutBox raw, int color) {
        // An empty box draws nothing. For a box one pixel wide or high, the strips overlap on the
        // same pixels.
        if (box.width == 0 || box.height == 0) {
            return;
        }
        // Adds the top, bottom, left and right strips in that order. Each is one pixel thick and
        // lies inside the box edges, and raw is passed through to every command.
        plan.add(PaintCommand.rect(new LayoutBox(box.x, box.y, box.width, 1), raw, color));
        plan.add(PaintCommand.rect(
            new LayoutBox(box.x, box.y + box.height - 1, box.width, 1), raw, color));
        plan.add(PaintCommand.rect(new LayoutBox(box.x, box.y, 1, box.height), raw, color));
        plan.add(PaintCommand.rect(
            new LayoutBox(box.x + box.width - 1, box.y, 1, box.height), raw, color));
    }
}
