/*
 * Paints a scrollbar into a paint plan: first a flat track rectangle from the geometry, then, only
 * when the geometry can scroll, a thumb made of stacked rectangles that approximate rounded ends.
 * The thumb colour comes from the options or the theme, and its alpha is scaled by the given
 * opacity unless the bar is active.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;

/** 绘制滚动条轨道和圆角滑块。 */
final class SceneScrollbarPaint {
    private SceneScrollbarPaint() {}

    static void paint(SceneScrollbarGeometry geometry, SceneScrollbar.Options options, SceneTheme theme, boolean active, float opacity, PaintPlanBuilder target) {
        if (!geometry.visible()) return;
        target.add(PaintCommand.rect(geometry.track, geometry.clip, options.trackColor == null ? 0 : options.trackColor));
        if (!geometry.scrollable()) return;
        int base = color(options, theme, active);
        // Only the alpha byte is scaled, for example base alpha 128 with opacity 0.5 gives 64,
        // while an active bar keeps 128.
        int alpha = Math.round((base >>> 24) * (active ? 1F : opacity));
        rounded(target, geometry.thumb, geometry.clip, base & 0x00ffffff | alpha << 24, theme.metrics(SceneControlMetrics.Kind.SCROLLBAR).radius);
    }

    private static int color(SceneScrollbar.Options options, SceneTheme theme, boolean active) {
        if (active) return options.activeColor == null ? theme.focus : options.activeColor;
        // The fallback thumb reuses the theme text colour with its alpha replaced by 0x80.
        return options.thumbColor == null ? theme.textStyle.color & 0x00ffffff | 0x80000000 : options.thumbColor;
    }

    private static void rounded(PaintPlanBuilder target, LayoutBox box, LayoutBox clip, int color, int requestedRadius) {
        if (color >>> 24 == 0 || box.width == 0 || box.height == 0) return;
        // The radius is capped at half the shorter side, so width 6, height 40 and a requested 8
        // give 3.
        int radius = Math.min(requestedRadius, Math.min(box.width, box.height) / 2);
        target.add(PaintCommand.rect(new LayoutBox(box.x, box.y + radius, box.width, box.height - radius * 2), clip, color));
        for (int y = 0; y < radius; y++) {
            double dy = radius - y - 0.5D;
            // Each edge row is inset by the circle equation sampled at the pixel centre, which
            // narrows the rows toward both ends of the thumb.
            int inset = (int) Math.ceil(radius - Math.sqrt(radius * radius - dy * dy));
            target.add(PaintCommand.rect(new LayoutBox(box.x + inset, box.y + y, box.width - inset * 2, 1), clip, color));
            target.add(PaintCommand.rect(new LayoutBox(box.x + inset, box.y + box.height - y - 1, box.width - inset * 2, 1), clip, color));
        }
    }
}
