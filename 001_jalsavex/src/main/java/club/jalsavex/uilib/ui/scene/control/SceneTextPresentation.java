/*
 * Reshapes an already built TextLayout for display without running the full layout again.
 * translate shifts every line, glyph, cluster and decoration by an offset. align moves lines to
 * the right or to the center inside a width. fit drops lines that fall below a height and shortens
 * lines that are too wide with a trailing ellipsis. Shortening goes through FinalLine, which
 * reshapes a prefix of one line plus U+2026 with the measurer and maps the result back onto the
 * original line's position and its logical and source offsets. right and bottom measure the ink
 * extents that fit, align and shortening compare against.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.scene.text.AttributedText;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;
import club.jalsavex.uilib.ui.scene.text.StyleSpan;
import club.jalsavex.uilib.ui.scene.text.TableContent;
import club.jalsavex.uilib.ui.scene.text.TextInput;
import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.TextPolicy;
import club.jalsavex.uilib.ui.scene.text.TextStyle;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;

/** Presentation-only final-layout projections. */
final class SceneTextPresentation {
    private SceneTextPresentation() {
    }

    /**
     * A zero offset returns the same instance. Clusters store only x, so they get dx alone. The
     * layout's outer width and height are copied unchanged.
     */
    static TextLayout translate(TextLayout full, int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return full;
        }
        List<TextLayout.Line> lines = new ArrayList<>();
        for (TextLayout.Line line : full.lines()) {
            List<TextLayout.Glyph> glyphs = new ArrayList<>();
            for (TextLayout.Glyph g : line.glyphs()) {
                glyphs.add(move(g, dx, dy, g.clusterIndex, g.logicalStart, g.logicalEnd,
                        g.sourceStart, g.sourceEnd));
            }
            List<TextLayout.Cluster> clusters = new ArrayList<>();
            for (TextLayout.Cluster c : line.clusters()) {
                clusters.add(new TextLayout.Cluster(c.logicalStart, c.logicalEnd, c.sourceStart,
                        c.sourceEnd, c.glyphIndexStart, c.glyphIndexEnd, c.x + dx, c.advance,
                        c.style, c.rtl));
            }
            List<TextLayout.Decoration> decorations = new ArrayList<>();
            for (TextLayout.Decoration d : line.decorations()) {
                decorations.add(new TextLayout.Decoration(d.kind, d.x + dx, d.y + dy, d.width,
                        d.height, d.color, d.logicalStart, d.logicalEnd, d.sourceStart, d.sourceEnd));
            }
            lines.add(new TextLayout.Line(line.text, line.x + dx, line.y + dy, line.logicalStart,
                    line.logicalEnd, line.sourceStart, line.sourceEnd, line.advance, line.baseline + dy,
                    line.ascent, line.descent, line.lineHeight, glyphs, clusters, decorations,
                    line.paragraphRtl));
        }
        // withPolicy reattaches the source TextPolicy, so later fit calls and FinalLine still see
        // the paragraph settings.
        return new TextLayout(full.width, full.height, full.advanceWidth, full.advanceHeight,
                full.style, lines, full.logicalText, full.originalText, full.generation,
                full.diagnostics(), full.input).withPolicy(full.policy());
    }

    /**
     * OVERFLOW returns the layout untouched. Otherwise lines are kept in order until one's bottom
     * passes height. ELLIPSIS_SINGLE_LINE keeps at most the first line. If even the first line is
     * too tall, nothing is kept.
     */
    static TextLayout fit(TextLayout full, int width, int height, SceneTextPolicy policy,
                          SceneTextMeasurer measurer) {
        if (policy == SceneTextPolicy.OVERFLOW) {
            return full;
        }
        List<TextLayout.Line> visible = new ArrayList<>();
        for (TextLayout.Line line : full.lines()) {
            // Example: with ELLIPSIS_SINGLE_LINE and three lines, the first is added and the
            // second iteration breaks, so hidden becomes true.
            if (policy == SceneTextPolicy.ELLIPSIS_SINGLE_LINE && !visible.isEmpty()
                    || bottom(line) > height) {
                break;
            }
            visible.add(line);
        }
        boolean hidden = visible.size() < full.lines().size();
        boolean wide = false;
        for (TextLayout.Line line : visible) {
            wide = wide || right(line) > width;
        }
        if (!hidden && !wide) {
            return full;
        }
        List<TextLayout.Diagnostic> diagnostics = new ArrayList<>(full.diagnostics());
        // A line is shortened when it is too wide. The last kept line is also shortened when lines
        // after it were hidden, so the ellipsis marks the cut text. If shortening returns null,
        // that line and every later one are removed.
        for (int i = 0; i < visible.size(); i++) {
            TextLayout.Line line = visible.get(i);
            if (right(line) > width || hidden && i == visible.size() - 1) {
                TextLayout.Line shortened = shorten(full, line, width, height, measurer, diagnostics);
                if (shortened == null) {
                    visible.subList(i, visible.size()).clear();
                    break;
                }
                visible.set(i, shortened);
            }
        }
        // Bounds are recomputed from the surviving lines and rounded up to whole pixels. For
        // example, a right edge of 99.2 gives a width of 100.
        float w = 0, h = 0;
        for (TextLayout.Line line : visible) {
            w = Math.max(w, right(line));
            h = Math.max(h, bottom(line));
        }
        return new TextLayout((int) Math.ceil(w), (int) Math.ceil(h), w, h, full.style, visible,
                full.logicalText, full.originalText, full.generation, diagnostics,
                full.input).withPolicy(full.policy());
    }

    /**
     * Only CENTER and RIGHT change anything. Each line's free space is width minus its right edge,
     * floored at zero. Example: width 100 and right 60 give extra 40, so dx is 20 for CENTER and
     * 40 for RIGHT. Glyphs, clusters and decorations move while the line's own x stays put, and
     * the layout's width grows to at least width.
     */
    static TextLayout align(TextLayout full, int width, TableContent.Alignment alignment) {
        if (alignment != TableContent.Alignment.CENTER && alignment != TableContent.Alignment.RIGHT) {
            return full;
        }
        List<TextLayout.Line> lines = new ArrayList<>();
        for (TextLayout.Line line : full.lines()) {
            float extra = Math.max(0, width - right(line));
            float dx = alignment == TableContent.Alignment.CENTER ? extra / 2 : extra;
            List<TextLayout.Glyph> glyphs = new ArrayList<>();
            for (TextLayout.Glyph glyph : line.glyphs()) {
                glyphs.add(move(glyph, dx, 0, glyph.clusterIndex, glyph.logicalStart,
                        glyph.logicalEnd, glyph.sourceStart, glyph.sourceEnd));
            }
            List<TextLayout.Cluster> clusters = new ArrayList<>();
            for (TextLayout.Cluster cluster : line.clusters()) {
                clusters.add(new TextLayout.Cluster(cluster.logicalStart, cluster.logicalEnd,
                        cluster.sourceStart, cluster.sourceEnd, cluster.glyphIndexStart,
                        cluster.glyphIndexEnd, cluster.x + dx, cluster.advance, cluster.style,
                        cluster.rtl));
            }
            List<TextLayout.Decoration> decorations = new ArrayList<>();
            for (TextLayout.Decoration decoration : line.decorations()) {
                decorations.add(new TextLayout.Decoration(decoration.kind, decoration.x + dx,
                        decoration.y, decoration.width, decoration.height, decoration.color,
                        decoration.logicalStart, decoration.logicalEnd, decoration.sourceStart,
                        decoration.sourceEnd));
            }
            lines.add(new TextLayout.Line(line.text, line.x, line.y, line.logicalStart,
                    line.logicalEnd, line.sourceStart, line.sourceEnd, line.advance + dx,
                    line.baseline, line.ascent, line.descent, line.lineHeight, glyphs, clusters,
                    decorations, line.paragraphRtl));
        }
        return new TextLayout(Math.max(full.width, width), full.height,
                Math.max(full.advanceWidth, width), full.advanceHeight, full.style, lines,
                full.logicalText, full.originalText, full.generation, full.diagnostics(),
                full.input).withPolicy(full.policy());
    }

    /**
     * The right edge is the largest of the line advance, each glyph's ink right (or its xAdvance
     * when the ink is unknown) and each decoration's right edge, clamped at zero. Example: a glyph
     * at x 10 with ink right 7 gives 17.
     */
    static float right(TextLayout.Line line) {
        float right = line.advance;
        for (TextLayout.Glyph g : line.glyphs()) {
            right = Math.max(right, g.x + (g.inkBounds.known ? g.inkBounds.right : g.xAdvance));
        }
        for (TextLayout.Decoration d : line.decorations()) {
            right = Math.max(right, d.x + d.width);
        }
        return Math.max(0, right);
    }

    /**
     * Starts from the lower of the line box bottom and baseline plus descent. Only glyphs with
     * known ink bounds can extend it. Unlike right, the result is not clamped.
     */
    static float bottom(TextLayout.Line line) {
        float bottom = Math.max(line.y + line.lineHeight, line.baseline + line.descent);
        for (TextLayout.Glyph g : line.glyphs()) {
            if (g.inkBounds.known) {
                bottom = Math.max(bottom, g.y + g.inkBounds.bottom);
            }
        }
        for (TextLayout.Decoration d : line.decorations()) {
            bottom = Math.max(bottom, d.y + d.height);
        }
        return bottom;
    }

    /**
     * Copies a glyph with an offset applied and with the given cluster index and logical and
     * source ranges. Every other glyph property is carried over.
     */
    private static TextLayout.Glyph move(TextLayout.Glyph g, float dx, float dy, int cluster,
                                         int logicalStart, int logicalEnd, int sourceStart,
                                         int sourceEnd) {
        return new TextLayout.Glyph(g.source, g.size, g.glyphId, logicalStart, logicalEnd,
                sourceStart, sourceEnd, g.x + dx, g.y + dy, g.xAdvance, g.yAdvance, g.color,
                g.replacement, g.inkBounds, g.logicalEm, g.rasterToLayout, g.rasterStyle,
                g.resolvedStyle, cluster, g.paintClip, g.xExtension);
    }

    /**
     * Collects candidate cut offsets at cluster ends, in logical order, each with its cumulative
     * advance. It drops cuts that fall inside a multi-character glyph or cluster, picks the
     * furthest cut whose advance fits the room left after the ellipsis, then reshapes and adjusts.
     * Returns null when the ellipsis alone cannot be shaped, or when even cut 0 does not fit.
     */
    private static TextLayout.Line shorten(TextLayout full, TextLayout.Line line, int width,
                                           int height, SceneTextMeasurer measurer,
                                           List<TextLayout.Diagnostic> diagnostics) {
        FinalLine request = new FinalLine(full, line, measurer);
        // Shaping at the line start gives the ellipsis with no text; its width is reserved from
        // the budget.
        TextLayout marker = request.shape(line.logicalStart);
        if (marker.lines().isEmpty()) {
            return null;
        }
        List<Integer> cuts = new ArrayList<>();
        List<Float> advances = new ArrayList<>();
        // Bits mark offsets strictly inside multi-character glyphs or clusters. A glyph covering
        // 4..7 sets 5 and 6, so a cut is never placed there, while 4 and 7 stay allowed.
        BitSet unsafe = new BitSet();
        for (TextLayout.Glyph g : line.glyphs()) {
            if (g.logicalEnd > g.logicalStart + 1) {
                unsafe.set(g.logicalStart + 1, g.logicalEnd);
            }
        }
        float advance = 0;
        // Cut 0 is the line start with advance 0, meaning the ellipsis only. The removal loop
        // stops before index 0, so this cut always survives.
        cuts.add(line.logicalStart);
        advances.add(0f);
        for (TextLayout.Cluster cluster : request.logicalClusters) {
            if (cluster.logicalEnd > cluster.logicalStart + 1) {
                unsafe.set(cluster.logicalStart + 1, cluster.logicalEnd);
            }
            advance += cluster.advance;
            cuts.add(cluster.logicalEnd);
            advances.add(advance);
        }
        // If the clusters do not reach the line end, the end is added with the line's full
        // advance.
        if (cuts.get(cuts.size() - 1) != line.logicalEnd) {
            cuts.add(line.logicalEnd);
            advances.add(line.advance);
        }
        // The list is walked backwards so removing by index does not shift entries not yet
        // checked.
        for (int i = cuts.size() - 1; i > 0; i--) {
            if (unsafe.get(cuts.get(i))) {
                cuts.remove(i);
                advances.remove(i);
            }
        }
        // Example: width 100, line.x 10 and an ellipsis 12 wide give a budget of 78. Advances 0,
        // 30, 60, 90 then select choice 2.
        float budget = width - line.x - right(marker.lines().get(0));
        int choice = 0;
        while (choice + 1 < cuts.size() && advances.get(choice + 1) <= budget) {
            choice++;
        }
        TextLayout shaped = request.shape(cuts.get(choice));
        TextLayout.Line result = request.project(shaped, cuts.get(choice));
        // The estimate uses the original cluster advances, but the reshaped prefix plus ellipsis
        // can measure differently. So it steps back until the projected line really fits inside
        // width and height.
        while (!fits(result, width, height)) {
            if (choice == 0) {
                return null;
            }
            choice--;
            shaped = request.shape(cuts.get(choice));
            result = request.project(shaped, cuts.get(choice));
        }
        // The estimate can also be too cautious, so it steps forward while the next reshaped cut
        // still fits.
        while (choice + 1 < cuts.size()) {
            TextLayout next = request.shape(cuts.get(choice + 1));
            TextLayout.Line nextLine = request.project(next, cuts.get(choice + 1));
            if (!fits(nextLine, width, height)) {
                break;
            }
            choice++;
            shaped = next;
            result = nextLine;
        }
        // Only the diagnostics of the shaping that was finally chosen are merged into the result.
        request.diagnostics(shaped, cuts.get(choice), diagnostics);
        return result;
    }

    /**
     * A null line, from a shaping with no lines, never fits.
     */
    private static boolean fits(TextLayout.Line line, int width, int height) {
        return line != null && right(line) <= width && bottom(line) <= height;
    }

    /**
     * Holds the context for reshaping prefixes of one line. The policy copies language, tab size
     * and line height from the full layout, uses the line's paragraph direction, turns wrapping
     * off and keeps hard breaks as markers. Clusters are sorted by logical start so shape and
     * source can walk them in text order.
     */
    private static final class FinalLine {
        private final TextLayout full;
        private final TextLayout.Line original;
        private final SceneTextMeasurer measurer;
        private final TextPolicy policy;
        private final List<TextLayout.Cluster> logicalClusters;

        FinalLine(TextLayout full, TextLayout.Line line, SceneTextMeasurer measurer) {
            this.full = full;
            this.original = line;
            this.measurer = measurer;
            TextPolicy source = full.policy();
            policy = source == null ? null
                    : new TextPolicy(line.paragraphRtl ? TextPolicy.Direction.RTL : TextPolicy.Direction.LTR,
                    TextPolicy.Wrap.NONE, source.language, source.tabSize, source.lineHeight,
                    TextPolicy.HardBreak.MARKER);
            logicalClusters = new ArrayList<>(line.clusters());
            logicalClusters.sort(Comparator.comparingInt(c -> c.logicalStart));
        }

        /**
         * The text is the line's characters up to end plus U+2026, measured at unbounded width so
         * it stays on one line. end must lie inside the line, because the length indexes
         * line.text. Without a policy, a single base style is used.
         */
        TextLayout shape(int end) {
            int length = end - original.logicalStart;
            String value = original.text.substring(0, length) + '\u2026';
            if (policy == null) {
                return measurer.layout(value, full.style, Integer.MAX_VALUE);
            }
            List<StyleSpan> spans = new ArrayList<>();
            int cursor = original.logicalStart;
            // Gaps between clusters take the base style. Each cluster takes its own style, clipped
            // at end, and cursor never moves backwards, so the spans never overlap.
            for (TextLayout.Cluster c : logicalClusters) {
                if (c.logicalStart >= end) {
                    break;
                }
                if (c.logicalStart > cursor) {
                    span(spans, cursor, c.logicalStart, full.style);
                }
                int next = Math.min(end, c.logicalEnd);
                if (next > cursor) {
                    span(spans, Math.max(cursor, c.logicalStart), next, c.style);
                }
                cursor = Math.max(cursor, next);
            }
            if (cursor < end) {
                span(spans, cursor, end, full.style);
            }
            // The ellipsis inherits the style of the last text span. With no text it takes the
            // first cluster's style, or the base style when there are no clusters.
            TextStyle markerStyle = spans.isEmpty()
                    ? (logicalClusters.isEmpty() ? full.style : logicalClusters.get(0).style)
                    : spans.get(spans.size() - 1).style;
            span(spans, end, end + 1, markerStyle);
            // With only one span, the whole string has one style and the simpler plain-string
            // layout call is enough.
            if (spans.size() == 1) {
                return measurer.layout(value, spans.get(0).style, Integer.MAX_VALUE, policy);
            }
            return measurer.layout(new AttributedText(TextInput.string(value), value, full.style, spans),
                    Integer.MAX_VALUE, policy);
        }

        /**
         * Converts absolute logical offsets to line-relative ones. A span is merged into the
         * previous one when they touch and their styles are equal. Example: an existing [0,3) in
         * style A plus span(3,5,A) becomes [0,5).
         */
        void span(List<StyleSpan> spans, int start, int end, TextStyle style) {
            int a = start - original.logicalStart;
            int b = end - original.logicalStart;
            if (!spans.isEmpty()) {
                StyleSpan last = spans.get(spans.size() - 1);
                if (last.logicalEnd == a && last.style.equals(style)) {
                    spans.set(spans.size() - 1, new StyleSpan(last.logicalStart, b, style));
                    return;
                }
            }
            spans.add(new StyleSpan(a, b, style));
        }

        /**
         * Maps an offset in the shaped string back to an absolute logical offset, capped at end.
         * Example: with logicalStart 20 and end 25, the ellipsis at 5..6 maps to 25..25, an empty
         * range.
         */
        int logical(int offset, int end) {
            return Math.min(end, original.logicalStart + offset);
        }

        /**
         * When end is true, this gives the source boundary on the left of offset; otherwise the
         * one on the right. Without input, it uses the cluster containing the offset, half-open on
         * the matching side. Otherwise it falls back to a one-to-one offset from the line's
         * sourceStart.
         */
        int source(int offset, boolean end) {
            if (full.input != null) {
                return end ? full.input.sourceLeft(offset) : full.input.sourceRight(offset);
            }
            for (TextLayout.Cluster c : logicalClusters) {
                if (end
                        ? c.logicalStart < offset && offset <= c.logicalEnd
                        : c.logicalStart <= offset && offset < c.logicalEnd) {
                    return end ? c.sourceEnd : c.sourceStart;
                }
            }
            return original.sourceStart + offset - original.logicalStart;
        }

        /**
         * Takes the first shaped line, shifts it by original.x and moves it vertically so the
         * baselines match. It keeps the original line's text, position and ranges, but takes the
         * advance, ascent and descent from the shaped line.
         */
        TextLayout.Line project(TextLayout shaped, int end) {
            if (shaped.lines().isEmpty()) {
                return null;
            }
            TextLayout.Line line = shaped.lines().get(0);
            // Example: an original baseline of 40 and a shaped baseline of 14 give dy 26.
            float dy = original.baseline - line.baseline;
            List<TextLayout.Glyph> glyphs = new ArrayList<>();
            for (TextLayout.Glyph g : line.glyphs()) {
                int a = logical(g.logicalStart, end);
                int b = logical(g.logicalEnd, end);
                // An empty range, such as the ellipsis glyph, uses the end-side mapping for both
                // bounds, giving an empty source range at the cut.
                glyphs.add(move(g, original.x, dy, g.clusterIndex, a, b,
                        a == b ? source(a, true) : source(a, false), source(b, true)));
            }
            List<TextLayout.Cluster> clusters = new ArrayList<>();
            for (TextLayout.Cluster c : line.clusters()) {
                int a = logical(c.logicalStart, end);
                int b = logical(c.logicalEnd, end);
                clusters.add(new TextLayout.Cluster(a, b, a == b ? source(a, true) : source(a, false),
                        source(b, true), c.glyphIndexStart, c.glyphIndexEnd, c.x + original.x,
                        c.advance, c.style, c.rtl));
            }
            List<TextLayout.Decoration> decorations = new ArrayList<>();
            for (TextLayout.Decoration d : line.decorations()) {
                int a = logical(d.logicalStart, end);
                int b = logical(d.logicalEnd, end);
                decorations.add(new TextLayout.Decoration(d.kind, d.x + original.x, d.y + dy,
                        d.width, d.height, d.color, a, b, a == b ? source(a, true) : source(a, false),
                        source(b, true)));
            }
            return new TextLayout.Line(original.text, original.x, original.y, original.logicalStart,
                    original.logicalEnd, original.sourceStart, original.sourceEnd, line.advance,
                    original.baseline, line.ascent, line.descent, Math.max(original.lineHeight,
                    line.lineHeight), glyphs, clusters, decorations, original.paragraphRtl);
        }

        /**
         * Shaped diagnostic offsets are mapped like glyph ranges. An entry is added only when no
         * entry with the same kind, range and message is already present.
         */
        void diagnostics(TextLayout shaped, int end, List<TextLayout.Diagnostic> target) {
            for (TextLayout.Diagnostic d : shaped.diagnostics()) {
                int a = logical(d.sourceStart, end);
                int b = logical(d.sourceEnd, end);
                int start = a == b ? source(a, true) : source(a, false);
                int stop = source(b, true);
                boolean present = false;
                for (TextLayout.Diagnostic old : target) {
                    present = present || old.kind == d.kind && old.sourceStart == start
                            && old.sourceEnd == stop && old.message.equals(d.message);
                }
                if (!present) {
                    target.add(new TextLayout.Diagnostic(d.kind, start, stop, d.message));
                }
            }
        }
    }
}
