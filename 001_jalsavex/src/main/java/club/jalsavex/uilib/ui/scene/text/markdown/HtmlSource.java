/*
 * Keeps a piece of HTML text together with each character's start and end offset in the Markdown
 * it came from, so nodes jsoup parses from that text can be mapped back to Markdown ranges.
 * sliceOriginal narrows a source to a Markdown range by binary search over the offset arrays.
 * parse runs jsoup's fragment parser with position tracking and stores its diagnostics for
 * errors(). The start and end overloads turn jsoup positions and node ranges into Markdown
 * offsets, using fallbackStart or fallbackEnd outside the arrays. Decoder separately drives
 * jsoup's private character-reference consumer over a given string.
 */
package club.jalsavex.uilib.ui.scene.text.markdown;

import club.jalsavex.uilib.shadow.org.jsoup.nodes.Element;
import club.jalsavex.uilib.shadow.org.jsoup.nodes.Node;
import club.jalsavex.uilib.shadow.org.jsoup.nodes.Range;
import club.jalsavex.uilib.shadow.org.jsoup.parser.CharacterReader;
import club.jalsavex.uilib.shadow.org.jsoup.parser.ParseError;
import club.jalsavex.uilib.shadow.org.jsoup.parser.Parser;
import club.jalsavex.uilib.shadow.org.jsoup.parser.Tag;

import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 保存 HTML 文本与每个字符在原 Markdown 中的源码坐标。
 */
final class HtmlSource {

    /**
     * 待解析的 HTML 文本，NUL 已替换为替换字符。
     */
    final String text;

    /**
     * 每个出现字符在原 Markdown 中的起始坐标。
     */
    private final int[] starts;

    /**
     * 每个出现字符在原 Markdown 中的结束坐标。
     */
    private final int[] ends;

    /**
     * 坐标无法映射时使用的起点。
     */
    final int fallbackStart;

    /**
     * 坐标到达文本末尾时使用的终点。
     */
    final int fallbackEnd;

    /**
     * 最近一次 HTML 解析同时产出的 jsoup 诊断。
     */
    private final ArrayList<ParseError> errors = new ArrayList<>();

    HtmlSource(String text, int[] starts, int[] ends, int fallbackStart, int fallbackEnd) {
        // The replacement swaps one char for one char, so index i in text still lines up with
        // starts[i] and ends[i].
        this.text = text.replace('\0', '\uFFFD');
        this.starts = starts;
        this.ends = ends;
        this.fallbackStart = fallbackStart;
        this.fallbackEnd = fallbackEnd;
    }

    /**
     * 二分切出覆盖给定原始源码范围的子来源。
     *
     * @param start 原始源码范围起点
     * @param end 原始源码范围终点
     * @return 只保留该范围内 HTML 字符的独立来源
     */
    HtmlSource sliceOriginal(int start, int end) {
        // first is the first char whose end is greater than start; last is the first char whose
        // start is at least end. Example: starts {2,4,6}, ends {3,5,8}, range [5,8): the char
        // ending at 5 is excluded, first is 2, last is 3, so one char remains.
        int first = boundary(ends, start, true);
        // Math.max keeps the slice length non-negative when no char falls in the range.
        int last = Math.max(first, boundary(starts, end, false));
        int[] slicedStarts = Arrays.copyOfRange(starts, first, last);
        int[] slicedEnds = Arrays.copyOfRange(ends, first, last);
        // The requested range becomes the slice's fallbacks, so unmapped positions in the slice
        // resolve to its own bounds.
        return new HtmlSource(text.substring(first, last), slicedStarts, slicedEnds, start, end);
    }

    /**
     * 返回第一个坐标不小于给定值的下标；exclusive 时要求严格大于。
     */
    private static int boundary(int[] positions, int value, boolean exclusive) {
        // Requires positions in ascending order. Example: positions {2,5,5,7} and value 5 give 1
        // normally and 3 when exclusive.
        int low = 0;
        int high = positions.length;
        while (low < high) {
            int middle = low + (high - low) / 2;
            if (positions[middle] < value || exclusive && positions[middle] == value) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    /**
     * 使用 jsoup 的 HTML fragment 语义解析本来源的文本。
     */
    List<Node> parse() {
        // Position tracking fills the node source ranges read by start(Node) and end(Node); at
        // most 32 errors are kept.
        Parser parser = Parser.htmlParser()
                .setTrackPosition(true)
                .setTrackErrors(32);
        // Text is parsed as a fragment inside a body element with an empty base URI.
        List<Node> nodes = parser.parseFragmentInput(text, new Element(Tag.valueOf("body"), ""), "");
        // The errors are replaced only after parsing returns, so a parse that throws leaves the
        // previous errors in place.
        errors.clear();
        errors.addAll(parser.getErrors());
        return nodes;
    }

    /**
     * 返回最近一次解析的诊断。
     */
    List<ParseError> errors() {
        // Returns the live list, which the next parse() clears and refills.
        return errors;
    }

    /**
     * 基于给定文本重建 jsoup 的字符引用消费状态。
     */
    static final class Decoder implements AutoCloseable {

        /**
         * 以 Reader 初始化 jsoup TreeBuilder 的解析状态。
         */
        private static final Method INITIALISE;

        /**
         * 消费一个完整命名或数字字符引用。
         */
        private static final Method REFERENCE;

        /**
         * 读取当前 tokenizer。
         */
        private static final Field TOKENISER;

        /**
         * 取回 TreeBuilder 持有的实际 Reader。
         */
        private static final Field READER;

        /**
         * 解码所用的字符读取器。
         */
        final CharacterReader reader;

        /**
         * 消费字符引用的 tokenizer。
         */
        private final Object tokeniser;

        static {
            try {
                // The TreeBuilder class is taken from getTreeBuilder's declared return type; the
                // consumer method is then looked up on the declared type of its tokeniser field.
                // Any mismatch fails class initialisation with IllegalStateException.
                Class<?> treeBuilder = Parser.class.getMethod("getTreeBuilder").getReturnType();
                TOKENISER = treeBuilder.getDeclaredField("tokeniser");
                READER = treeBuilder.getDeclaredField("reader");
                INITIALISE = treeBuilder.getDeclaredMethod("initialiseParse", Reader.class, String.class, Parser.class);
                REFERENCE = Decoder.TOKENISER.getType()
                        .getDeclaredMethod("consumeCharacterReference", Character.class, boolean.class);
                Decoder.INITIALISE.setAccessible(true);
                Decoder.REFERENCE.setAccessible(true);
                Decoder.TOKENISER.setAccessible(true);
                Decoder.READER.setAccessible(true);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("固定 jsoup1.19.1 实体来源接缝不匹配", failure);
            }
        }

        Decoder(String text) {
            try {
                // Each Decoder gets its own parser, so reader and tokenizer state are never shared
                // between instances.
                Parser parser = Parser.htmlParser();
                Object builder = parser.getTreeBuilder();
                // Initialising the parse sets up the reader over text; the exposed reader lets
                // callers position it before each reference() call.
                INITIALISE.invoke(builder, new StringReader(text), "", parser);
                reader = (CharacterReader)READER.get(builder);
                tokeniser = TOKENISER.get(builder);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("固定 jsoup1.19.1 实体来源接缝不匹配", failure);
            }
        }

        /**
         * 让 jsoup 消费一个字符引用；没有识别出引用时返回 &。
         */
        String reference() {
            try {
                // Consumes from the reader's current position; the result is an array of code
                // points.
                int[] points = (int[])REFERENCE.invoke(tokeniser, null, false);
                // When nothing is recognised, the literal "&" is returned so the ampersand stays
                // as text.
                if (points == null || points.length == 0) return "&";
                StringBuilder value = new StringBuilder();
                // appendCodePoint turns supplementary code points into surrogate pairs.
                for (int point : points) value.appendCodePoint(point);
                return value.toString();
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("固定 jsoup1.19.1 实体来源接缝不匹配", failure);
            }
        }

        @Override
        public void close() {
            reader.close();
        }
    }

    /**
     * 把 HTML 坐标映射回原始 Markdown 坐标。
     */
    int start(int position) {
        // An index inside the text gives that char's start, the index equal to the length gives
        // fallbackEnd, and any other index gives fallbackStart. Example: with 3 chars, start(3) is
        // fallbackEnd and start(5) is fallbackStart.
        return (position >= 0 && position < starts.length) ? starts[position]
                : position == starts.length ? fallbackEnd : fallbackStart;
    }

    int end(int position) {
        // position is an exclusive end, so the end of char position - 1 is used; 0 or an
        // out-of-range value gives fallbackStart.
        return (position > 0 && position <= ends.length) ? ends[position - 1] : fallbackStart;
    }

    int start(Node node) {
        Range range = node.sourceRange();
        return range.isTracked() ? start(range.start().pos()) : fallbackStart;
    }

    int end(Node node) {
        if (node instanceof Element) {
            Range closing = ((Element)node).endSourceRange();
            // A tracked closing tag marks the element's end directly.
            if (closing.isTracked()) return end(closing.end().pos());
        }
        Range range = node.sourceRange();
        // Otherwise the own range end, or the node start when untracked, is raised to the farthest
        // descendant end by recursion, which covers elements whose closing tag is implied.
        int end = range.isTracked() ? end(range.end().pos()) : start(node);
        for (Node child : node.childNodes()) {
            end = Math.max(end, end(child));
        }
        return end;
    }
}
