/*
 * Computes where a hover tooltip sits next to its anchor and paints it. Layout.prepare keeps the
 * wrapped body and shortcut text between calls. It lays them out again only when content,
 * layout-affecting style, available width, measurer revision or direction change, and only
 * recolors them when nothing but colors differ. It then sizes the box from the text plus padding,
 * places it on the requested side, flips to the opposite side when that fits or leaves more room,
 * and clamps it into the viewport. The resulting frame can be compared with same, and paint emits
 * its background, arrow and text commands.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.scene.control.SceneControlMetrics;
import club.jalsavex.uilib.ui.scene.control.SceneTheme;
import club.jalsavex.uilib.ui.scene.control.SceneTooltip;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.paint.ScenePaintShapes;
import club.jalsavex.uilib.ui.scene.text.AttributedText;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;
import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.TextPolicy;
import club.jalsavex.uilib.ui.scene.text.TextStyle;
import club.jalsavex.uilib.ui.scene.text.font.UiFontSources;

/**
 * Snapshot of one placed tooltip; all boxes share the viewport's coordinate space, and the
 * viewport is used as the clip for every paint command.
 */
final class SceneTooltipFrame {
    final LayoutBox anchor;
    final LayoutBox box;
    final LayoutBox viewport;
    final SceneTooltip.Side side;
    final TextLayout body;
    final TextLayout shortcut;
    /**
     * Background fill, taken from theme.tooltip, shared by the rounded body and the arrow strips.
     */
    final int color;
    final int padding;
    final int gap;
    /**
     * Arrow depth in pixels; zero means no arrow is painted.
     */
    final int arrow;
    /**
     * Requested corner radius, capped to half the shorter box side at paint time.
     */
    final int radius;

    SceneTooltipFrame(
            LayoutBox anchor,
            LayoutBox box,
            LayoutBox viewport,
            SceneTooltip.Side side,
            TextLayout body,
            TextLayout shortcut,
            int color,
            int padding,
            int gap,
            int arrow,
            int radius
    ) {
        this.anchor = anchor;
        this.box = box;
        this.viewport = viewport;
        this.side = side;
        this.body = body;
        this.shortcut = shortcut;
        this.color = color;
        this.padding = padding;
        this.gap = gap;
        this.arrow = arrow;
        this.radius = radius;
    }

    /**
     * Boxes are compared by value but the text layouts by reference, so only frames built from the
     * same cached layouts match; an identical but newly laid out text makes them differ.
     */
    boolean same(SceneTooltipFrame other) {
        return other != null
                && same(box, other.box)
                && same(anchor, other.anchor)
                && same(viewport, other.viewport)
                && side == other.side
                && body == other.body
                && shortcut == other.shortcut
                && color == other.color
                && padding == other.padding
                && gap == other.gap
                && arrow == other.arrow
                && radius == other.radius;
    }

    /**
     * Compares only position and size; both arguments must be non-null.
     */
    private static boolean same(LayoutBox first, LayoutBox second) {
        return first.x == second.x
                && first.y == second.y
                && first.width == second.width
                && first.height == second.height;
    }

    void paint(PaintPlanBuilder target) {
        // Keeps the corners from overlapping, e.g. radius 8 on a 40x10 box becomes 5.
        int radius = Math.min(this.radius, Math.min(box.width, box.height) / 2);
        ScenePaintShapes.rounded(target, box, viewport, color, radius);
        paintArrow(target);
        int bodyHeight = body.height;
        // Content area inside the padding; sizes are floored at zero when padding exceeds half the
        // box.
        LayoutBox inner = new LayoutBox(
                box.x + padding,
                box.y + padding,
                Math.max(0, box.width - padding * 2),
                Math.max(0, box.height - padding * 2)
        );
        // Body text starts at the top of the content area and is clipped to the part of it inside
        // the viewport.
        target.add(PaintCommand.text(inner, inner.intersect(viewport), body));
        if (shortcut != null) {
            // Shortcut row sits below the body plus gap and takes whatever height remains, e.g.
            // inner y 10, body height 14 and gap 4 give y 28.
            LayoutBox key = new LayoutBox(
                    inner.x,
                    inner.y + bodyHeight + gap,
                    inner.width,
                    Math.max(0, inner.height - bodyHeight - gap)
            );
            target.add(PaintCommand.text(key, key.intersect(viewport), shortcut));
        }
    }

    private void paintArrow(PaintPlanBuilder target) {
        // Zero when the options turn the arrow off.
        if (arrow == 0) {
            return;
        }
        boolean vertical = side == SceneTooltip.Side.TOP || side == SceneTooltip.Side.BOTTOM;
        // Arrow center is the anchor's midpoint on the cross axis, clamped so the widest strip
        // stays on the box edge; e.g. box x 100, width 80, arrow 6 gives range 106 to 174, so an
        // anchor centered at 50 yields 106.
        int center = vertical
                ? clamp(anchor.x + anchor.width / 2, box.x + arrow, box.x + box.width - arrow)
                : clamp(anchor.y + anchor.height / 2, box.y + arrow, box.y + box.height - arrow);
        // Builds a triangle from one-pixel strips: the first, 2*arrow long, touches the box, and
        // each row is 2 pixels shorter, so arrow 3 gives lengths 6, 4, 2.
        for (int row = 0; row < arrow; row++) {
            int half = arrow - row;
            LayoutBox strip;
            // TOP means the tooltip is above the anchor, so the arrow hangs below the box; BOTTOM
            // grows upward above the box top, LEFT grows right of the box, and the remaining RIGHT
            // case grows left of it.
            if (side == SceneTooltip.Side.TOP) {
                strip = new LayoutBox(center - half, box.y + box.height + row, half * 2, 1);
            } else if (side == SceneTooltip.Side.BOTTOM) {
                strip = new LayoutBox(center - half, box.y - row - 1, half * 2, 1);
            } else if (side == SceneTooltip.Side.LEFT) {
                strip = new LayoutBox(box.x + box.width + row, center - half, 1, half * 2);
            } else {
                strip = new LayoutBox(box.x - row - 1, center - half, 1, half * 2);
            }
            target.add(PaintCommand.rect(strip, viewport, color));
        }
    }

    /**
     * Accepts a long so placement coordinates computed in long are clamped before narrowing; if
     * max is below min it is raised to min, so the result is min, e.g. value 500, min 0, max 300
     * gives 300.
     */
    static int clamp(long value, int min, int max) {
        return (int) Math.max(min, Math.min(Math.max(min, max), value));
    }

    /**
     * Per-tooltip cache reused across prepare calls; the fields record the inputs the cached body
     * and shortcut were laid out with.
     */
    static final class Layout {
        private SceneTooltip.Content content;
        private TextStyle style;
        private TextPolicy.Direction direction;
        /**
         * -1 never equals a computed width, which is floored at zero.
         */
        private int width = -1;
        /**
         * Measurer revision from the last layout; a different revision forces a new layout.
         */
        private long metrics = -1L;
        private TextLayout body;
        private TextLayout shortcut;

        /**
         * Returns a new frame on every call while reusing cached text whenever the inputs allow;
         * hint and its theme and options must be non-null.
         */
        SceneTooltipFrame prepare(
                LayoutBox anchor,
                LayoutBox viewport,
                SceneTooltip.Hint hint,
                SceneTextMeasurer text,
                long revision
        ) {
            SceneTooltip.Options options = hint.options;
            SceneTheme theme = hint.theme;
            SceneControlMetrics sizing = theme.metrics(SceneControlMetrics.Kind.TOOLTIP);
            TextStyle next = UiFontSources.style(sizing.textStyle).withColor(theme.tooltipText);
            // Padding is capped at half the smaller viewport side, e.g. padding 10 in a 12-high
            // viewport becomes 6.
            int padding = Math.min(sizing.padding, Math.min(viewport.width, viewport.height) / 2);
            // Wrap width is the smaller of the viewport minus both paddings and maxWidthEm ems
            // rounded up; e.g. 20 em at logicalEm 12 is 240, but a 200-wide viewport with padding
            // 8 gives 184.
            int available = Math.max(0, Math.min(
                    viewport.width - padding * 2,
                    (int) Math.ceil(options.maxWidthEm * next.logicalEm)
            ));
            // A null body forces the first layout, and any change in content, layout-relevant
            // style, width, revision or direction lays out both texts again.
            if (body == null
                    || !hint.content.same(content)
                    || !next.sameLayout(style)
                    || available != width
                    || metrics != revision
                    || direction != options.direction) {
                content = hint.content;
                style = next;
                width = available;
                metrics = revision;
                direction = options.direction;
                // Emergency wrapping with the undetermined language tag "und".
                TextPolicy policy = new TextPolicy(direction, TextPolicy.Wrap.EMERGENCY, "und", 0f, 0f);
                // Plain text is laid out with the tooltip style; rich text is first resolved
                // against that style.
                body = content.plainText == null
                        ? text.layout(content.text.resolve(style).text, available, policy)
                        : text.layout(content.plainText, style, available, policy);
                // An empty shortcut becomes null, which later also removes the gap; otherwise it
                // uses 0.9 of the body em.
                shortcut = content.shortcut.isEmpty()
                        ? null
                        : text.layout(content.shortcut, style.withEm(style.logicalEm * 0.9f), available, policy);
            } else if (!next.equals(style)) {
                if (content.plainText != null) {
                    body = body.withStyle(next);
                } else {
                    AttributedText resolved = content.text.resolve(next).text;
                    AttributedText previous = content.text.resolve(style).text;
                    // When the resolved rich text keeps the same position key, only colors are
                    // reapplied per offset; otherwise it is laid out again at the cached width.
                    body = resolved.positionKey().equals(previous.positionKey())
                            ? body.withColors(resolved.baseStyle, offset -> resolved.styleAt(offset).color)
                            : text.layout(
                            resolved,
                            available,
                            new TextPolicy(direction, TextPolicy.Wrap.EMERGENCY, "und", 0f, 0f)
                    );
                }
                if (shortcut != null) {
                    // Keeps the 0.9 em ratio when restyling the shortcut.
                    shortcut = shortcut.withStyle(next.withEm(next.logicalEm * 0.9f));
                }
                // Assigned last because the rich-text branch above resolves the previous text with
                // the old style.
                style = next;
            }

            int gap = shortcut == null ? 0 : sizing.gap;
            // Width is the wider text plus both paddings; height stacks body, gap and shortcut
            // plus paddings; both are capped at the viewport size.
            int w = Math.min(viewport.width, Math.max(body.width, shortcut == null ? 0 : shortcut.width) + padding * 2);
            int h = Math.min(viewport.height, body.height + (shortcut == null ? 0 : shortcut.height + gap) + padding * 2);
            // Arrow size is a quarter em rounded, kept between 2 and 12, e.g. em 16 gives 4 and em
            // 60 gives 12.
            int arrow = options.arrow ? Math.max(2, Math.min(12, Math.round(next.logicalEm * 0.25f))) : 0;
            SceneTooltip.Side actual = options.side;
            long[] point = place(anchor, w, h, actual, options, body);
            // Flips to the opposite side if it fits fully or, even when neither fits, offers more
            // room between anchor and viewport edge; otherwise the requested side stays.
            if (!fits(point, w, h, viewport)) {
                SceneTooltip.Side opposite = opposite(actual);
                long[] alternate = place(anchor, w, h, opposite, options, body);
                if (fits(alternate, w, h, viewport)
                        || room(anchor, viewport, opposite) > room(anchor, viewport, actual)) {
                    actual = opposite;
                    point = alternate;
                }
            }
            // Final clamp into the viewport; w and h never exceed the viewport size, so the clamp
            // range is valid.
            LayoutBox box = new LayoutBox(
                    clamp(point[0], viewport.x, viewport.x + viewport.width - w),
                    clamp(point[1], viewport.y, viewport.y + viewport.height - h),
                    w,
                    h
            );
            return new SceneTooltipFrame(
                    anchor,
                    box,
                    viewport,
                    actual,
                    body,
                    shortcut,
                    theme.tooltip,
                    padding,
                    gap,
                    arrow,
                    sizing.radius
            );
        }

        /**
         * Uses long arithmetic so edges near the int limits do not overflow.
         */
        private static boolean fits(long[] point, int w, int h, LayoutBox bounds) {
            return point[0] >= bounds.x
                    && point[1] >= bounds.y
                    && point[0] + w <= (long) bounds.x + bounds.width
                    && point[1] + h <= (long) bounds.y + bounds.height;
        }

        /**
         * Distance from the anchor edge to the viewport edge on that side; negative when the
         * anchor reaches past the viewport.
         */
        private static long room(LayoutBox anchor, LayoutBox bounds, SceneTooltip.Side side) {
            switch (side) {
                case TOP: return (long) anchor.y - bounds.y;
                case BOTTOM: return (long) bounds.y + bounds.height - anchor.y - anchor.height;
                case LEFT: return (long) anchor.x - bounds.x;
                default: return (long) bounds.x + bounds.width - anchor.x - anchor.width;
            }
        }

        private static SceneTooltip.Side opposite(SceneTooltip.Side side) {
            switch (side) {
                case TOP: return SceneTooltip.Side.BOTTOM;
                case BOTTOM: return SceneTooltip.Side.TOP;
                case LEFT: return SceneTooltip.Side.RIGHT;
                default: return SceneTooltip.Side.LEFT;
            }
        }

        /**
         * Returns the unclamped top-left corner as {x, y} in long.
         */
        private static long[] place(
                LayoutBox anchor,
                int w,
                int h,
                SceneTooltip.Side side,
                SceneTooltip.Options options,
                TextLayout body
        ) {
            boolean vertical = side == SceneTooltip.Side.TOP || side == SceneTooltip.Side.BOTTOM;
            // RTL is set explicitly or, with AUTO, taken from the first line's paragraph
            // direction; && binds tighter than ||.
            boolean rtl = options.direction == TextPolicy.Direction.RTL
                    || options.direction == TextPolicy.Direction.AUTO
                    && !body.lines().isEmpty()
                    && body.lines().get(0).paragraphRtl;
            SceneTooltip.Align align = options.align;
            // Only top and bottom placements mirror START and END under RTL; side placements keep
            // their vertical alignment.
            if (vertical && rtl && align != SceneTooltip.Align.CENTER) {
                align = align == SceneTooltip.Align.START ? SceneTooltip.Align.END : SceneTooltip.Align.START;
            }
            long cross = vertical ? anchor.x : anchor.y;
            int span = vertical ? anchor.width : anchor.height;
            int size = vertical ? w : h;
            // START aligns near edges, END far edges, CENTER midpoints; e.g. anchor x 100 width 40
            // and tooltip width 100 centered gives 100 + (40 - 100) / 2 = 70.
            cross += align == SceneTooltip.Align.CENTER
                    ? (span - size) / 2L
                    : align == SceneTooltip.Align.END ? (long) span - size : 0L;
            // alignOffset shifts along the anchor edge, while sideOffset below pushes the tooltip
            // away from the anchor.
            cross += options.alignOffset;
            switch (side) {
                case TOP:
                    return new long[] {cross, (long) anchor.y - h - options.sideOffset};
                case BOTTOM:
                    return new long[] {cross, (long) anchor.y + anchor.height + options.sideOffset};
                case LEFT:
                    return new long[] {(long) anchor.x - w - options.sideOffset, cross};
                default:
                    return new long[] {(long) anchor.x + anchor.width + options.sideOffset, cross};
            }
        }
    }
}
