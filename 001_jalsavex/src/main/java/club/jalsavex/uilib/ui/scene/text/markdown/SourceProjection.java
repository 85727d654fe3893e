/*
 * Converts a markdown node's source spans, or a single table-cell range, into the text shown on
 * screen, and records for each shown character the raw index where it starts and the exclusive raw
 * index where it ends. With this record, offsets in the shown text map back to the raw input. Both
 * factories pass ranges in order to a Builder, which unescapes "\|" inside table cells and turns
 * NUL into U+FFFD. The start and end methods then translate shown offsets. Past either end they
 * fall back to the bounds of the first and last ranges.
 */
package club.jalsavex.uilib.ui.scene.text.markdown;

import club.jalsavex.uilib.shadow.org.commonmark.ext.gfm.tables.TableCell;
import club.jalsavex.uilib.shadow.org.commonmark.node.Node;
import club.jalsavex.uilib.shadow.org.commonmark.node.SourceSpan;

import java.util.ArrayList;
import java.util.List;

final class SourceProjection {
    final String text;
    /**
     * Parallel to text: for an unescaped "\|" at raw 10, starts holds 10 and ends holds 12, so the
     * one shown pipe covers both raw characters.
     */
    private final int[] starts;
    private final int[] ends;
    /**
     * Start of the first range and end of the last range added; start and end return these for
     * offsets outside the mapped characters.
     */
    final int fallbackStart;
    final int fallbackEnd;

    private SourceProjection(String text, int[] starts, int[] ends, int fallbackStart, int fallbackEnd) {
        this.text = text;
        this.starts = starts;
        this.ends = ends;
        this.fallbackStart = fallbackStart;
        this.fallbackEnd = fallbackEnd;
    }

    static SourceProjection of(Node node, String raw, int[] lineStarts, boolean preserveLineBreaks) {
        // A TableCell at any ancestor level turns on unescaping, since GFM table cells write a
        // literal pipe as "\|".
        boolean unescapePipe = false;
        for (Node parent = node; parent != null; parent = parent.getParent())
            if (parent instanceof TableCell)
                unescapePipe = true;

        Builder builder = new Builder(raw, unescapePipe);
        List<SourceSpan> spans = node.getSourceSpans();
        for (int i = 0; i < spans.size(); i++) {
            SourceSpan span = spans.get(i);
            // Spans give line and column; lineStarts turns them into an absolute offset, e.g.
            // lineStarts[2] = 40 and column 3 give 43.
            int start = lineStarts[span.getLineIndex()] + span.getColumnIndex();

            // Between spans, the line break right after the previous span is copied. If no break
            // follows it, newlineEnd returns the same index and the range is empty.
            if (preserveLineBreaks && i > 0) {
                SourceSpan previous = spans.get(i - 1);
                int previousEnd = lineStarts[previous.getLineIndex()] + previous.getColumnIndex() + previous.getLength();
                builder.range(previousEnd, newlineEnd(raw, previousEnd));
            }

            builder.range(start, start + span.getLength());
        }
        return builder.finish();
    }

    static SourceProjection cell(String raw, int start, int end) {
        Builder builder = new Builder(raw, true);
        builder.range(start, end);
        return builder.finish();
    }

    /**
     * Returns the index just past one line terminator at index, counting "\r\n" as one. Otherwise,
     * including at the end of the string, it returns index unchanged.
     */
    static int newlineEnd(String raw, int index) {
        if (index >= raw.length() || (raw.charAt(index) != '\r' && raw.charAt(index) != '\n')) return index;
        int end = index + 1;
        if (raw.charAt(index) == '\r' && end < raw.length() && raw.charAt(end) == '\n') end++;
        return end;
    }

    /**
     * An index at or past the text length maps to fallbackEnd, so a caret after the last character
     * lands at the end of the last range.
     */
    int start(int index) {
        return index < starts.length ? starts[index] : fallbackEnd;
    }

    /**
     * Takes an exclusive shown end and uses the raw end of the character before it; zero maps to
     * fallbackStart.
     */
    int end(int exclusive) {
        return exclusive > 0 ? ends[exclusive - 1] : fallbackStart;
    }

    HtmlSource html(int offset, int localStart) {
        return new HtmlSource(text, starts, ends, offset, localStart);
    }

    private static final class Builder {
        private final String raw;
        private final boolean unescapePipe;
        private final StringBuilder text = new StringBuilder();
        private final List<Integer> starts = new ArrayList<>(), ends = new ArrayList<>();
        private int fallbackStart = -1, fallbackEnd;

        Builder(String raw, boolean unescapePipe) {
            this.raw = raw;
            this.unescapePipe = unescapePipe;
        }

        void range(int start, int end) {
            // Only the first range sets fallbackStart, while every range moves fallbackEnd, even
            // an empty one.
            if (fallbackStart < 0) fallbackStart = start;
            fallbackEnd = end;
            for (int i = start; i < end; i++) {
                int original = i;
                int mapped = i;
                // The i + 1 < end check keeps the pipe inside this range, so a trailing backslash
                // is copied as is. Setting i to mapped makes the loop step past the pipe.
                if (unescapePipe && raw.charAt(i) == '\\' && i + 1 < end && raw.charAt(i + 1) == '|') {
                    mapped = i + 1;
                    i = mapped;
                }

                char value = raw.charAt(mapped);
                // Each pass appends exactly one character and one entry in each list, which keeps
                // text, starts and ends the same length.
                text.append(value == '\0' ? '\uFFFD' : value);
                starts.add(original);
                ends.add(mapped + 1);
            }
        }

        SourceProjection finish() {
            // If no range was added, fallbackStart becomes 0 and fallbackEnd keeps its default 0.
            return new SourceProjection(text.toString(), starts.stream().mapToInt(Integer::intValue).toArray(),
                    ends.stream().mapToInt(Integer::intValue).toArray(), fallbackStart < 0 ? 0 : fallbackStart,
                    fallbackEnd);
        }
    }
}
