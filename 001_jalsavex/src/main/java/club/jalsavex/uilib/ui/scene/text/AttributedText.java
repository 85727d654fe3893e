/*
 * Pairs a TextInput with style spans that must tile its text end to end, plus diagnostics and
 * inline-object boxes, and checks all of it once in the private constructor that the public ones
 * funnel into. Each list is copied and kept as an unmodifiable view, so later edits to a caller's
 * list do not show through. styleAt answers per-offset style lookups by binary search over the
 * spans. positionKey builds and caches an equality key with colour stripped, so two texts can be
 * compared for layout purposes. withInlineBoxes returns a new instance instead of changing this
 * one.
 */
package club.jalsavex.uilib.ui.scene.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Immutable display-source text plus a half-open style coverage for every character. */
public final class AttributedText {
    /**
     * originalText may be null, as plain passes null; trailingStyle is what styleAt returns at the
     * end offset, where no span covers a character.
     */
    public final TextInput input; public final String originalText; public final TextStyle baseStyle, trailingStyle;
    private final List<StyleSpan> spans;
    private final List<TextLayout.Diagnostic> diagnostics;
    private final List<InlineBox> inlineBoxes;
    /**
     * Filled on first call to positionKey; volatile so a key built on one thread is seen whole by
     * others, and two threads racing each build an equal key from the same unchanging data.
     */
    private volatile PositionKey positionKey;

    public AttributedText(TextInput input, String original, TextStyle base, List<StyleSpan> spans) {
        // Trailing style defaults to the last span's style, or to base when there are no spans, as
        // with empty text.
        this(input, original, base, spans, spans.isEmpty() ? base : spans.get(spans.size() - 1).style,
                Collections.emptyList());
    }

    public AttributedText(TextInput input, String original, TextStyle base, List<StyleSpan> spans,
                          TextStyle trailing, List<TextLayout.Diagnostic> diagnostics) {
        this(input, original, base, spans, trailing, diagnostics, Collections.emptyList());
    }

    private AttributedText(TextInput input, String original, TextStyle base, List<StyleSpan> spans,
                           TextStyle trailing, List<TextLayout.Diagnostic> diagnostics,
                           List<InlineBox> inlineBoxes) {
        this.input = Objects.requireNonNull(input, "input"); originalText = original;
        baseStyle = Objects.requireNonNull(base, "base"); trailingStyle = Objects.requireNonNull(trailing, "trailing");
        // Spans are checked in list order: each must start where the previous ended, beginning at
        // 0, so gaps, overlaps and out-of-order spans all fail. Example: for length 7, [0,3),[3,7)
        // passes while [0,3),[4,7) fails at the second span.
        List<StyleSpan> copy = new ArrayList<>(spans);
        int expected = 0;
        for (StyleSpan span : copy) {
            // An end landing on a low surrogate would split a surrogate pair between two styles;
            // an end equal to the length skips the charAt test, which would be out of range.
            if (span.logicalStart != expected || span.logicalEnd > input.text.length()
                    || (span.logicalEnd < input.text.length() && Character.isLowSurrogate(input.text.charAt(span.logicalEnd)))) {
                throw new IllegalArgumentException("属性范围必须完整覆盖且不切代理对"); }
            expected = span.logicalEnd;
        }
        // Catches spans that stop short of the text end, including no spans at all for non-empty
        // text.
        if (expected != input.text.length()) throw new IllegalArgumentException("属性范围没有覆盖文本");
        this.spans = Collections.unmodifiableList(copy);
        this.diagnostics = Collections.unmodifiableList(new ArrayList<>(diagnostics));
        // Each box must sit on a U+FFFC placeholder inside the text; negative offsets are already
        // refused by InlineBox itself.
        List<InlineBox> boxClone = new ArrayList<>(Objects.requireNonNull(inlineBoxes, "boxes"));
        for (InlineBox box : boxClone) {
            Objects.requireNonNull(box, "inline box");
            if (box.offset >= input.text.length() || input.text.charAt(box.offset) != '\uFFFC') {
                throw new IllegalArgumentException("行内对象必须指向 U+FFFC"); }
        }
        // Sorting first lets the duplicate check compare neighbours only, and lets callers pass
        // boxes in any order.
        boxClone.sort(Comparator.comparingInt(box -> box.offset));
        int last = -1;
        for (InlineBox box : boxClone) {
            if (box.offset == last) throw new IllegalArgumentException("行内对象位置重复");
            last = box.offset;
        }
        this.inlineBoxes = Collections.unmodifiableList(boxClone);
    }

    public static AttributedText plain(TextInput input, TextStyle style) {
        // Empty text gets no spans, so the four-argument constructor falls back to style as the
        // trailing style.
        return new AttributedText(input, null, style,
                input.text.isEmpty() ? Collections.emptyList() : Collections.singletonList(
                        new StyleSpan(0, input.text.length(), style)));
    }

    public AttributedText withInlineBoxes(List<InlineBox> boxes) {
        return new AttributedText(input, originalText, baseStyle, spans, trailingStyle, diagnostics, boxes);
    }

    public List<InlineBox> inlineBoxes() { return inlineBoxes; }
    public List<StyleSpan> spans() { return spans; }
    public List<TextLayout.Diagnostic> diagnostics() { return diagnostics; }

    /** Lazily built key describing positions, independent of colour. */
    public PositionKey positionKey() { PositionKey key = positionKey; return key == null ? (positionKey = new PositionKey(this)) : key; }

    public static final class PositionKey {
        final List<Object> facts = new ArrayList<>();
        private PositionKey(AttributedText value) {
            // Facts are appended in a fixed order (original text, input mapping, colour-free base
            // and trailing styles, merged spans, diagnostics, boxes), so list equality compares
            // like with like.
            facts.add(value.originalText); facts.add(new InputKey(value.input));
            facts.add(value.baseStyle.withColor(0)); facts.add(value.trailingStyle.withColor(0));
            List<Object> spans = new ArrayList<>(); TextStyle last = null;
            // Colour is zeroed before comparing, and neighbours whose colour-free styles match are
            // merged by overwriting the stored end. Example: red [0,2) and blue [2,5) in the same
            // font become the single pair (style, 5).
            for (StyleSpan source : value.spans()) { StyleSpan span = new StyleSpan(source.logicalStart, source.logicalEnd, source.style.withColor(0));
                if (span.style.equals(last)) spans.set(spans.size() - 1, span.logicalEnd);
                else { spans.add(span.style); spans.add(span.logicalEnd); last = span.style; } }
            facts.add(spans);
            for (TextLayout.Diagnostic d : value.diagnostics()) facts.add(Arrays.asList(d.kind, d.sourceStart, d.sourceEnd, d.message));
            // Boxes come from the already sorted list, so equal box sets give equal keys whatever
            // order they were passed in.
            for (InlineBox box : value.inlineBoxes()) facts.add(Arrays.asList(box.offset, box.width, box.height, box.baseline));
        }
        @Override public boolean equals(Object o) { return o instanceof PositionKey && facts.equals(((PositionKey) o).facts); }
        @Override public int hashCode() { return facts.hashCode(); }
    }

    private static final class InputKey {
        final TextInput input; final int[] offsets, segments, invalid; private final int hash;
        /**
         * Flattens the per-character source mapping into int arrays so equality is by value: three
         * ints per char (source offset, start, end) plus the source offset at the end, five per
         * segment, two per invalid range. Example: text of length 2 gives an offsets array of
         * length 7.
         */
        InputKey(TextInput input) { this.input = input; int length = input.text.length();
            offsets = new int[length * 3 + 1];
            for (int i = 0; i < length; i++) { offsets[i * 3] = input.sourceOffset(i);
                offsets[i * 3 + 1] = input.sourceStart(i); offsets[i * 3 + 2] = input.sourceEnd(i); }
            offsets[length * 3] = input.sourceOffset(length);
            segments = new int[input.sourceSegments().size() * 5]; int point = 0;
            for (TextInput.SourceSegment s : input.sourceSegments()) { segments[point++] = s.logicalStart;
                segments[point++] = s.logicalEnd; segments[point++] = s.sourceStart; segments[point++] = s.sourceEnd;
                segments[point++] = s.syntax ? 1 : 0; }
            invalid = new int[input.invalidRanges().size() * 2]; point = 0;
            for (TextInput.InvalidRange s : input.invalidRanges()) { invalid[point++] = s.start; invalid[point++] = s.end; }
            // Hash is computed once here since none of these fields change afterwards.
            hash = Objects.hash(input.text, input.sourceUnit, Arrays.hashCode(offsets),
                    Arrays.hashCode(segments), Arrays.hashCode(invalid));
        }
        @Override public boolean equals(Object o) {
            if (!(o instanceof InputKey)) return false; InputKey other = (InputKey) o;
            return input.sourceUnit == other.input.sourceUnit && input.text.equals(other.input.text)
                    && Arrays.equals(offsets, other.offsets) && Arrays.equals(segments, other.segments)
                    && Arrays.equals(invalid, other.invalid);
        }
        @Override public int hashCode() { return hash; }
    }

    public TextStyle styleAt(int offset) {
        if (offset < 0 || offset > input.text.length()) throw new IndexOutOfBoundsException();
        // Offset equal to the length, including 0 on empty text, has no span and uses
        // trailingStyle.
        if (offset == input.text.length()) return trailingStyle;
        // Finds the first span whose end exceeds offset. Example: spans [0,3),[3,7), offset 3:
        // mid=1 has end 7 so high=1; mid=0 has end 3 so low=1; the second span's style is
        // returned.
        int low = 0, high = spans.size();
        while (low < high) { int mid = (low + high) >>> 1;
            if (spans.get(mid).logicalEnd <= offset) low = mid + 1; else high = mid; }
        return spans.get(low).style;
    }
}
