/*
 * Computes highlight rectangles over a TextLayout for the selection or, while composing, for the
 * preedit range, clipped to the padded box and the entry's clip. prepare must run before paint,
 * which only replays the cached commands. A composition is drawn as a one-pixel underline in the
 * focus colour; a selection fills each line's height in the hover colour. On each line, the
 * extents of clusters that overlap the range are packed into longs, sorted and merged into
 * rectangles, and the whole result is reused while the inputs stay the same.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.scene.edit.SceneEditState;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.text.TextLayout;

import java.util.Arrays;
import java.util.List;

/** 按真实行盒、字形边界和剪切区绘制选区或预编辑范围。 */
final class SceneEditRangePaint {
    /**
     * When true, a selected line-ending break character extends the highlight to the box edge.
     */
    private final boolean hardBreaks;
    /**
     * Each entry packs the left x into the high 32 bits and the right x into the low 32 bits, so
     * sorting the longs orders spans by left edge.
     */
    private long[] spans = new long[16];
    /**
     * Only indices below count are valid; later slots are set to null so old commands are not
     * kept.
     */
    private PaintCommand[] commands = new PaintCommand[8];
    private int spanCount;
    private int count;
    private TextLayout layout;
    /**
     * Inputs of the last prepare, compared to decide whether the cached commands can be reused.
     */
    private int start, end, color, originX, originY, width, left, top, right, bottom;
    private boolean underline;
    private LayoutBox clip;

    SceneEditRangePaint(boolean hardBreaks) {
        this.hardBreaks = hardBreaks;
    }

    /** 根据快照与剪切区准备范围矩形，输入未变时复用上次结果。 */
    void prepare(SceneGeometryView.Entry entry, int padding, SceneEditState.Snapshot value, SceneTheme theme) {
        // A missing layout or snapshot clears the cache and paints nothing.
        TextLayout text = entry.text;
        if (text == null || value == null) {
            layout = null;
            clip = null;
            Arrays.fill(commands, 0, count, null);
            spanCount = 0;
            count = 0;
            return;
        }
        int rangeStart = Math.min(value.anchor, value.caret);
        // The composition range starts at the selection start and spans the composition's length.
        int rangeEnd = value.composing
            ? rangeStart + value.composition.length() : Math.max(value.anchor, value.caret);
        int tint = value.composing ? theme.focus : theme.hover;
        int x = entry.box.x + padding;
        int y = entry.box.y + padding;
        int boxWidth = Math.max(0, entry.box.width - padding * 2);
        int boxHeight = Math.max(0, entry.box.height - padding * 2);
        int clipLeft = entry.clip == null ? x : Math.max(x, entry.clip.x);
        int clipTop = entry.clip == null ? y : Math.max(y, entry.clip.y);
        int clipRight = entry.clip == null ? x + boxWidth
            : Math.min(x + boxWidth, entry.clip.x + entry.clip.width);
        int clipBottom = entry.clip == null ? y + boxHeight
            : Math.min(y + boxHeight, entry.clip.y + entry.clip.height);
        // The layout is compared by identity, so an equal but new layout object forces a rebuild.
        if (layout == text && start == rangeStart && end == rangeEnd && color == tint
            && underline == value.composing && originX == x && originY == y
            && width == boxWidth && left == clipLeft && top == clipTop
            && right == clipRight && bottom == clipBottom) {
            return;
        }
        // layout stays null until the rebuild finishes, so a rebuild that throws cannot match the
        // cache next time.
        layout = null; start = rangeStart; end = rangeEnd; color = tint; underline = value.composing;
        originX = x; originY = y; width = boxWidth; left = clipLeft; top = clipTop;
        right = clipRight; bottom = clipBottom;
        int previous = count; spanCount = 0; count = 0; clip = null;
        // Nothing is built for an empty range, a tint whose alpha byte is zero, or an empty clip.
        if (rangeStart != rangeEnd && (tint >>> 24) != 0
            && clipRight > clipLeft && clipBottom > clipTop) {
            clip = new LayoutBox(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            build(text);
        }
        if (count < previous) {
            Arrays.fill(commands, count, previous, null);
        }
        layout = text;
    }

    void paint(PaintPlanBuilder target) {
        for (int i = 0; i < count; i++) {
            target.add(commands[i]);
        }
    }

    private void build(TextLayout text) {
        List<TextLayout.Line> lines = text.lines();
        for (int i = 0; i < lines.size(); i++) {
            TextLayout.Line line = lines.get(i);
            // The underline row is 1 px at floor(baseline + descent); a selection row runs from
            // the line top for ceil(lineHeight) and is capped at the next line's y so rows do not
            // overlap.
            int y = underline ? (int) Math.floor(line.baseline + line.descent) : line.y;
            int endY = y + (underline ? 1 : (int) Math.ceil(line.lineHeight));
            if (!underline && i + 1 < lines.size()) {
                endY = Math.min(endY, lines.get(i + 1).y);
            }
            int rowTop = Math.max(top, originY + y);
            int rowBottom = Math.min(bottom, originY + endY);
            if (rowBottom <= rowTop) {
                continue;
            }
            spanCount = 0;
            List<TextLayout.Cluster> clusters = line.clusters();
            // Tracks the line's furthest edge in reading direction: the largest x for
            // left-to-right text and the smallest for right-to-left.
            float visualEnd = line.x;
            for (int j = 0; j < clusters.size(); j++) {
                TextLayout.Cluster cluster = clusters.get(j);
                float edge = line.paragraphRtl
                    ? Math.min(cluster.leadingX(), cluster.trailingX())
                    : Math.max(cluster.leadingX(), cluster.trailingX());
                if (j == 0 || (line.paragraphRtl ? edge < visualEnd : edge > visualEnd)) {
                    visualEnd = edge;
                }
                // Clusters with zero or negative advance add no span.
                if (cluster.sourceEnd > start && cluster.sourceStart < end && !(cluster.advance <= 0)) {
                    span(originX + (int) Math.floor(cluster.x),
                        originX + (int) Math.ceil(cluster.x + cluster.advance));
                }
            }
            // For example, in LTR with visualEnd 40.6 and width 200, the span runs from originX+40
            // to originX+200; in RTL it runs from the origin to the visual end. Either way it is
            // at least 1 px wide.
            if (hardBreaks && line.sourceEnd >= start && line.sourceEnd < end
                && line.sourceEnd < text.originalText.length()
                && hardBreak(text.originalText.charAt(line.sourceEnd))) {
                int x = (int) Math.floor(visualEnd);
                if (line.paragraphRtl) {
                    span(originX, originX + Math.max(1, x));
                } else {
                    span(originX + x, originX + Math.max(x + 1, width));
                }
            }
            if (spanCount == 0) {
                continue;
            }
            // Overlapping or touching spans merge; for example, (10,20), (18,30) and (35,40) give
            // the rectangles 10–30 and 35–40.
            Arrays.sort(spans, 0, spanCount);
            int from = (int) (spans[0] >> 32);
            int to = (int) spans[0];
            for (int j = 1; j < spanCount; j++) {
                int next = (int) (spans[j] >> 32);
                int limit = (int) spans[j];
                if (next <= to) {
                    to = Math.max(to, limit);
                } else {
                    rectangle(from, to, rowTop, rowBottom);
                    from = next;
                    to = limit;
                }
            }
            rectangle(from, to, rowTop, rowBottom);
        }
    }

    /**
     * Clamps horizontally to the clip, drops empty spans, and doubles the buffer when it is full.
     */
    private void span(int from, int to) {
        from = Math.max(left, from);
        to = Math.min(right, to);
        if (to <= from) {
            return;
        }
        if (spanCount == spans.length) {
            spans = Arrays.copyOf(spans, spans.length * 2);
        }
        // The mask stops a negative right edge from sign-extending over the left edge in the high
        // bits.
        spans[spanCount++] = ((long) from << 32) | (to & 0xffff_ffffL);
    }

    private void rectangle(int from, int to, int rowTop, int rowBottom) {
        if (count == commands.length) {
            commands = Arrays.copyOf(commands, commands.length * 2);
        }
        commands[count++] = PaintCommand.rect(
            new LayoutBox(from, rowTop, to - from, rowBottom - rowTop), clip, color);
    }

    /**
     * Newline, line separator and paragraph separator count as hard breaks.
     */
    private static boolean hardBreak(char value) {
        return value == '\n' || value == '\u2028' || value == '\u2029';
    }
}
