/*
 * Emits paint commands that draw rounded rectangles into a PaintPlanBuilder, either filled or as a
 * one-pixel outline. Both public methods first drop boxes that are empty, fully transparent or
 * fully clipped, and clamp the radius to half the shorter side. They then add the straight runs as
 * wide rects and the corner pixels one at a time. Each corner pixel is antialiased by testing a
 * 4×4 grid of sub-samples and scaling the color's alpha by the covered share. It is computed once
 * and mirrored to all four corners.
 */
package club.jalsavex.uilib.ui.scene.paint;

import club.jalsavex.uilib.ui.scene.layout.LayoutBox;

/** 圆角形状的几何规则。 */
public final class ScenePaintShapes {
    /**
     * Sub-samples per axis, so 16 per pixel; coverage alpha moves in steps of one sixteenth of the
     * source alpha.
     */
    private static final int SAMPLES = 4;

    private ScenePaintShapes() {}

    public static void roundedOutline(PaintPlanBuilder paint, LayoutBox box, LayoutBox clip,
            int solid, int requested) {
        if (!paintable(paint, box, clip, solid)) {
            return;
        }
        int radius = radius(box, requested);
        // A zero radius means square corners, so only the straight edges are drawn and no corner
        // is sampled.
        if (radius == 0) {
            edge(paint, box, clip, solid);
            return;
        }
        // The top and bottom runs span the width between the two corner squares; when the width
        // equals 2*radius there is no run and the corners meet.
        if (box.width > radius * 2) {
            paint.add(PaintCommand.rect(new LayoutBox(box.x + radius, box.y, box.width - radius * 2, 1),
                    clip, solid));
            paint.add(PaintCommand.rect(new LayoutBox(box.x + radius, box.y + box.height - 1,
                    box.width - radius * 2, 1), clip, solid));
        }
        if (box.height > radius * 2) {
            paint.add(PaintCommand.rect(new LayoutBox(box.x, box.y + radius, 1, box.height - radius * 2),
                    clip, solid));
            paint.add(PaintCommand.rect(new LayoutBox(box.x + box.width - 1, box.y + radius, 1,
                    box.height - radius * 2), clip, solid));
        }
        // The squared outer and inner radii bound a ring one pixel thick; comparing squared
        // distances saves a square root per sample.
        double outer = (double) radius * radius;
        double inner = (double) (radius - 1) * (radius - 1);
        for (int y = 0; y < radius; y++) {
            for (int x = 0; x < radius; x++) {
                int in = 0;
                for (int sy = 0; sy < SAMPLES; sy++) {
                    for (int sx = 0; sx < SAMPLES; sx++) {
                        // The offset from the corner circle's centre, which sits radius pixels in
                        // from the box corner, to the sample centre; sample offsets are 0.125,
                        // 0.375, 0.625 and 0.875.
                        double dx = radius - x - (sx + 0.5) / SAMPLES;
                        double dy = radius - y - (sy + 0.5) / SAMPLES;
                        double distance = dx * dx + dy * dy;
                        if (distance <= outer && distance >= inner) {
                            in++;
                        }
                    }
                }
                // Source alpha times the covered share, rounded to nearest: alpha 255 with 6 of 16
                // samples gives (1530 + 8) / 16 = 96.
                int alpha = ((solid >>> 24) * in + SAMPLES * SAMPLES / 2) / (SAMPLES * SAMPLES);
                if (alpha == 0) {
                    continue;
                }
                // Keeps the RGB bits and replaces the top byte with the coverage-scaled alpha.
                int pixel = (solid & 0x00ff_ffff) | (alpha << 24);
                paint.add(PaintCommand.rect(new LayoutBox(box.x + x, box.y + y, 1, 1), clip, pixel));
                paint.add(PaintCommand.rect(new LayoutBox(box.x + box.width - x - 1, box.y + y, 1, 1),
                        clip, pixel));
                paint.add(PaintCommand.rect(new LayoutBox(box.x + x, box.y + box.height - y - 1, 1, 1),
                        clip, pixel));
                paint.add(PaintCommand.rect(new LayoutBox(box.x + box.width - x - 1,
                        box.y + box.height - y - 1, 1, 1), clip, pixel));
            }
        }
    }

    public static void rounded(PaintPlanBuilder paint, LayoutBox box, LayoutBox clip,
            int color, int requested) {
        if (!paintable(paint, box, clip, color)) {
            return;
        }
        int radius = radius(box, requested);
        // The middle band spans the full width; with radius 0 it is the whole box and the row loop
        // does not run; its height is never negative because radius is at most height / 2.
        paint.add(PaintCommand.rect(new LayoutBox(box.x, box.y + radius, box.width,
                box.height - radius * 2), clip, color));
        for (int row = 0; row < radius; row++) {
            double far = radius - row;
            double near = radius - row - 1;
            // full is the first column wholly inside the circle across this row and edge is the
            // first column it touches; columns edge..full-1 are sampled. For example, radius 4 at
            // row 0 gives full = ceil(4 - 0) = 4 and edge = floor(4 - sqrt(7)) = 1.
            int full = (int) Math.ceil(radius - Math.sqrt(Math.max(0.0, (double) radius * radius - far * far)));
            int edge = (int) Math.floor(radius - Math.sqrt(Math.max(0.0, (double) radius * radius - near * near)));
            // 整段横向区域合并为一条扫描区，只有边缘像素单独采样。
            if (box.width > full * 2) {
                // The same span is mirrored to the bottom row; it is skipped when the two corners
                // leave no middle.
                paint.add(PaintCommand.rect(new LayoutBox(box.x + full, box.y + row,
                        box.width - full * 2, 1), clip, color));
                paint.add(PaintCommand.rect(new LayoutBox(box.x + full, box.y + box.height - row - 1,
                        box.width - full * 2, 1), clip, color));
            }
            for (int column = edge; column < full; column++) {
                int in = 0;
                for (int sy = 0; sy < SAMPLES; sy++) {
                    for (int sx = 0; sx < SAMPLES; sx++) {
                        double dx = radius - column - (sx + 0.5) / SAMPLES;
                        double dy = radius - row - (sy + 0.5) / SAMPLES;
                        // Fill coverage counts samples inside the whole disc, unlike the outline's
                        // ring test.
                        if (dx * dx + dy * dy <= (double) radius * radius) {
                            in++;
                        }
                    }
                }
                int alpha = ((color >>> 24) * in + SAMPLES * SAMPLES / 2) / (SAMPLES * SAMPLES);
                if (alpha == 0) {
                    continue;
                }
                int pixel = (color & 0x00ff_ffff) | (alpha << 24);
                // 四个角对称，按镜像写入同一覆盖率的像素。
                paint.add(PaintCommand.rect(new LayoutBox(box.x + column, box.y + row, 1, 1), clip, pixel));
                paint.add(PaintCommand.rect(new LayoutBox(box.x + box.width - column - 1, box.y + row, 1, 1), clip, pixel));
                paint.add(PaintCommand.rect(new LayoutBox(box.x + column, box.y + box.height - row - 1, 1, 1), clip, pixel));
                paint.add(PaintCommand.rect(new LayoutBox(box.x + box.width - column - 1, box.y + box.height - row - 1, 1, 1), clip, pixel));
            }
        }
    }

    private static boolean paintable(PaintPlanBuilder paint, LayoutBox box, LayoutBox clip, int color) {
        // color >>> 24 reads the alpha byte; alpha 0, or a zero or negative size, paints nothing.
        if (box.width <= 0 || box.height <= 0 || (color >>> 24) == 0) {
            return false;
        }
        if (clip != null) {
            // A null clip means unclipped; otherwise a box with no area inside the clip is dropped
            // before any command is built.
            LayoutBox visible = box.intersect(clip);
            if (visible.width == 0 || visible.height == 0) {
                return false;
            }
        }
        return true;
    }

    private static int radius(LayoutBox box, int requested) {
        // For example, a 10×6 box with a request of 8 gives min(8, 6 / 2) = 3, and a negative
        // request clamps to 0.
        return Math.max(0, Math.min(requested, Math.min(box.width, box.height) / 2));
    }

    /**
     * Draws a square outline. The bottom row is added only when height > 1, so a one-row box is
     * drawn once. The side columns cover only the height - 2 inner rows, so the corners are not
     * painted twice. The right side is skipped when the width is 1.
     */
    private static void edge(PaintPlanBuilder paint, LayoutBox box, LayoutBox clip, int color) {
        paint.add(PaintCommand.rect(new LayoutBox(box.x, box.y, box.width, 1), clip, color));
        if (box.height > 1) {
            paint.add(PaintCommand.rect(new LayoutBox(box.x, box.y + box.height - 1, box.width, 1),
                    clip, color));
        }
        if (box.height > 2) {
            paint.add(PaintCommand.rect(new LayoutBox(box.x, box.y + 1, 1, box.height - 2), clip, color));
            if (box.width > 1) {
                paint.add(PaintCommand.rect(new LayoutBox(box.x + box.width - 1, box.y + 1,
                        1, box.height - 2), clip, color));
            }
        }
    }
}
