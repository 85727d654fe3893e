/*
 * Adds dollar math to CommonMark parsing: an inline parser for $...$ and $$...$$, and a $$ display
 * block that may span lines. Display blocks are settled in two kinds of parse. completePairs
 * repeatedly parses the Markdown with a recording BlockFactory, collecting each block's opening
 * and end offsets, and rejects openings whose block never closed until none are left. A parse
 * built with the map-taking BlockFactory constructor starts blocks only at recorded openings and
 * checks that each block ends at the recorded offset. Offsets are line-start offsets from starts
 * plus a column.
 */
package club.jalsavex.uilib.ui.scene.text.markdown;

import club.jalsavex.uilib.shadow.org.commonmark.internal.InlineParserImpl;
import club.jalsavex.uilib.shadow.org.commonmark.internal.inline.InlineContentParser;
import club.jalsavex.uilib.shadow.org.commonmark.internal.inline.InlineParserState;
import club.jalsavex.uilib.shadow.org.commonmark.internal.inline.ParsedInline;
import club.jalsavex.uilib.shadow.org.commonmark.internal.inline.Position;
import club.jalsavex.uilib.shadow.org.commonmark.internal.inline.Scanner;
import club.jalsavex.uilib.shadow.org.commonmark.internal.util.Parsing;
import club.jalsavex.uilib.shadow.org.commonmark.node.Block;
import club.jalsavex.uilib.shadow.org.commonmark.node.CustomBlock;
import club.jalsavex.uilib.shadow.org.commonmark.node.CustomNode;
import club.jalsavex.uilib.shadow.org.commonmark.node.FencedCodeBlock;
import club.jalsavex.uilib.shadow.org.commonmark.node.IndentedCodeBlock;
import club.jalsavex.uilib.shadow.org.commonmark.node.SourceSpan;
import club.jalsavex.uilib.shadow.org.commonmark.parser.IncludeSourceSpans;
import club.jalsavex.uilib.shadow.org.commonmark.parser.InlineParser;
import club.jalsavex.uilib.shadow.org.commonmark.parser.InlineParserContext;
import club.jalsavex.uilib.shadow.org.commonmark.parser.Parser;
import club.jalsavex.uilib.shadow.org.commonmark.parser.SourceLine;
import club.jalsavex.uilib.shadow.org.commonmark.parser.block.AbstractBlockParser;
import club.jalsavex.uilib.shadow.org.commonmark.parser.block.AbstractBlockParserFactory;
import club.jalsavex.uilib.shadow.org.commonmark.parser.block.BlockContinue;
import club.jalsavex.uilib.shadow.org.commonmark.parser.block.BlockStart;
import club.jalsavex.uilib.shadow.org.commonmark.parser.block.MatchedBlockParser;
import club.jalsavex.uilib.shadow.org.commonmark.parser.block.ParserState;

import java.lang.reflect.Field;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 基于 CommonMark0.21 的美元数学语法：行内解析与 $$ 显示块。
 */
final class MathSyntax {

    /**
     * 行内美元数学节点。
     */
    static final class MathInline extends CustomNode {

        /**
         * 美元内部 LaTeX 源码。
         */
        final String source;

        /**
         * 是否为双美元显示数学。
         */
        final boolean display;

        MathInline(String source, boolean display) {
            this.source = source;
            this.display = display;
        }
    }

    /**
     * $$ 显示数学块。
     */
    static final class MathBlock extends CustomBlock {

        /**
         * 数学块内部的源码。
         */
        String source;

        /**
         * 是否已闭合。
         */
        boolean closed;
    }

    /**
     * 通过反射在 CommonMark 行内解析器中为 $ 注册数学解析。
     */
    static InlineParser inlineParser(InlineParserContext context) {
        // Each call builds a new InlineParserImpl, maps '$' to DollarParser alone in its private
        // parser map, and marks '$' as special so scanning stops there; any reflective or runtime
        // failure becomes IllegalStateException.
        InlineParserImpl parser = new InlineParserImpl(context);
        try {
            Field parsers = InlineParserImpl.class.getDeclaredField("inlineParsers");
            Field special = InlineParserImpl.class.getDeclaredField("specialCharacters");
            parsers.setAccessible(true);
            special.setAccessible(true);
            @SuppressWarnings("unchecked") Map<Character, List<InlineContentParser>> map = (Map<Character, List<InlineContentParser>>)parsers.get(parser);
            map.put('$', Collections.<InlineContentParser>singletonList(new DollarParser()));
            ((BitSet)special.get(parser)).set('$');
        } catch (ReflectiveOperationException | RuntimeException failure) {
            throw new IllegalStateException("固定 CommonMark0.21 数学注册接缝不匹配", failure);
        }
        return parser;
    }

    /**
     * 是否为 ASCII 字母、数字或下划线。
     */
    private static boolean word(int c) {
        // Used on both sides of a delimiter so a dollar touching a word char is not math; for
        // example "x$y$" stays text.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
    }

    /**
     * 解析行内 $...$ 与 $$...$$ 数学。
     */
    private static final class DollarParser implements InlineContentParser {

        @Override
        public ParsedInline tryParse(InlineParserState state) {
            Scanner scanner = state.scanner();
            Position start = scanner.position();
            int before = scanner.peekPreviousCodePoint();
            // A dollar right after another dollar, a backslash or a word char never opens math.
            if (before == '$' || before == '\\' || word(before)) {
                return ParsedInline.none();
            }
            scanner.next();
            // The first dollar is consumed; a second one right after it makes this display math.
            boolean display = scanner.next('$');
            // Three dollars in a row never open math.
            if (display && scanner.peek() == '$') {
                return ParsedInline.none();
            }
            Position content = scanner.position();
            boolean escaped = false;
            // peek returns '\0' at the end of the input, which ends the search.
            while (scanner.peek() != '\0') {
                char c = scanner.peek();
                if (c == '$' && !escaped) {
                    Position close = scanner.position();
                    scanner.next();
                    // In display mode a lone dollar is content, so the search continues past it.
                    if (display && !scanner.next('$')) {
                        escaped = false;
                        continue;
                    }
                    int after = scanner.peekCodePoint();
                    // A close followed by a dollar or word char ends the attempt instead of
                    // looking for a later close; for example "$a$b" fails.
                    if (after == '$' || word(after)) {
                        break;
                    }
                    String source = scanner.getSource(content, close).getContent();
                    // Empty math is rejected.
                    if (source.isEmpty()) {
                        break;
                    }
                    // Parsing resumes after the closing delimiter.
                    return ParsedInline.of(new MathInline(source, display), scanner.position());
                }
                // A backslash escapes the next char and two backslashes cancel out: in "\\$" the
                // dollar is a valid close.
                escaped = c == '\\' && !escaped;
                if (c != '\\') {
                    escaped = false;
                }
                scanner.next();
            }
            // On any failure the scanner rewinds to the first dollar so it is handled as plain
            // text.
            scanner.setPosition(start);
            return ParsedInline.none();
        }
    }

    /**
     * 返回每个闭合显示数学块的开始坐标到结束坐标的映射；未闭合的开始点被排除后重新识别。
     */
    static Map<Integer, Integer> completePairs(String raw, int[] starts) {
        // Openings rejected in earlier passes, shared with every BlockFactory built in the loop.
        Set<Integer> rejected = new HashSet<>();
        while (true) {
            Scan scan = new Scan();
            // Recording parse: block source spans are kept so closeBlock can compute offsets, the
            // strict table extension takes part in block structure, and inline parsing does
            // nothing.
            Parser.builder()
                    .includeSourceSpans(IncludeSourceSpans.BLOCKS)
                    .extensions(Collections.singletonList(GfmSyntax.extension()))
                    .inlineParserFactory(context -> (source, node) -> {
                    })
                    .customBlockParserFactory(new BlockFactory(starts, rejected, scan))
                    .build()
                    .parse(raw);
            if (scan.unclosed.isEmpty()) {
                return scan.closed;
            }
            // Rejected openings are skipped in the next pass, which can change how later $$ lines
            // pair up; if nothing new was rejected, another pass would give the same result, so it
            // throws.
            if (!rejected.addAll(scan.unclosed)) {
                throw new IllegalStateException("数学完整配对识别没有收敛");
            }
        }
    }

    /**
     * 一次识别 parse 中记录各显示数学块的闭合结果。
     */
    private static final class Scan {

        /**
         * 显示数学开始源码点到对应结束源码点。
         */
        final Map<Integer, Integer> closed = new HashMap<>();

        /**
         * 未闭合的显示数学开始源码点。
         */
        final Set<Integer> unclosed;

        Scan() {
            unclosed = new HashSet<>();
        }
    }

    /**
     * 在行首 $$ 处开始显示数学块。
     */
    static final class BlockFactory extends AbstractBlockParserFactory {

        /**
         * Offset of each Markdown line's start, indexed by source-span line index.
         */
        private final int[] starts;

        /**
         * Recorded opening-to-end pairs; null in recording mode.
         */
        private final Map<Integer, Integer> complete;

        /**
         * 需要跳过的开始源码点。
         */
        private final Set<Integer> rejected;

        /**
         * 识别 parse 记录开闭结果的容器；正式 parse 时为 null。
         */
        private final Scan scan;

        BlockFactory(int[] starts, Map<Integer, Integer> complete) {
            this.starts = starts;
            this.complete = complete;
            rejected = Collections.emptySet();
            scan = null;
        }

        private BlockFactory(int[] starts, Set<Integer> rejected, Scan scan) {
            this.starts = starts;
            complete = null;
            this.rejected = rejected;
            this.scan = scan;
        }

        @Override
        public BlockStart tryStart(ParserState state, MatchedBlockParser matched) {
            // Lines indented as code, or inside fenced or indented code, never open math.
            if (state.getIndent() >= Parsing.CODE_BLOCK_INDENT || state.getActiveBlockParser().getBlock() instanceof FencedCodeBlock || state.getActiveBlockParser().getBlock() instanceof IndentedCodeBlock) {
                return BlockStart.none();
            }
            CharSequence line = state.getLine().getContent();
            int p = state.getNextNonSpaceIndex();
            // Exactly two dollars must sit at the first non-space char, so a lone "$" and a "$$$"
            // line both fail.
            if (p + 1 >= line.length() || line.charAt(p) != '$' || line.charAt(p + 1) != '$' || (p + 2 < line.length() && line.charAt(p + 2) == '$')) {
                return BlockStart.none();
            }
            SourceSpan span = state.getLine().getSourceSpan();
            // Without a source span no offset can be computed, so no block starts.
            if (span == null) {
                return BlockStart.none();
            }
            // Example: a line starting at offset 50 with content "  $$x" gives p 2 and opening 52.
            int opening = starts[span.getLineIndex()] + p;
            // Rejected openings are skipped; outside recording mode so are openings that no
            // recording pass found closed.
            if (rejected.contains(opening) || scan == null && !complete.containsKey(opening)) {
                return BlockStart.none();
            }
            String tail = line.subSequence(p + 2, line.length()).toString();
            // Text after the opening $$ is the first content line. Example: "$$x^2$$" gives tail
            // "x^2$$", close 3 and content "x^2" in a single-line block; the whole line is
            // consumed.
            int close = closing(tail);
            return BlockStart.of(new DollarBlock(close < 0 ? tail : tail.substring(0, close), close >= 0, opening, scan == null ? complete.get(opening) : -1, starts, scan)).atIndex(line.length());
        }
    }

    /**
     * 查找行尾闭合 $$ 的起点。
     *
     * @param text 一行内容
     * @return 闭合美元对的起点；没有合法闭合时返回-1
     */
    private static int closing(String text) {
        // Trailing spaces and tabs are ignored before looking for the closing pair.
        int e = text.length();
        while (e > 0 && (text.charAt(e - 1) == ' ' || text.charAt(e - 1) == '\t')) --e;
        if (e < 2 || text.charAt(e - 1) != '$' || text.charAt(e - 2) != '$') return -1;
        int p = e - 2;
        // A third dollar before the pair rules it out.
        if (p > 0 && text.charAt(p - 1) == '$') return -1;
        int slash = p - 1;
        while (slash >= 0 && text.charAt(slash) == '\\') --slash;
        // An even number of backslashes before the pair leaves it unescaped. Example: "x\$$" has
        // one backslash and gives -1, while "x\\$$" has two and gives 3.
        return (p - 1 - slash) % 2 == 0 ? p : -1;
    }

    /**
     * $$ 显示数学块解析器。
     */
    private static final class DollarBlock extends AbstractBlockParser {

        /**
         * 解析出的数学块。
         */
        private final MathBlock block = new MathBlock();

        /**
         * 累积的数学源码。
         */
        private final StringBuilder source = new StringBuilder();

        /**
         * 开始行上是否已闭合。
         */
        private final boolean single;

        /**
         * 开始 $$ 在原 Markdown 中的坐标。
         */
        private final int opening;

        /**
         * 识别阶段得到的结束坐标；识别 parse 时为 -1。
         */
        private final int expectedEnd;

        private final int[] starts;

        /**
         * 识别 parse 时记录结果，正式 parse 时为 null。
         */
        private final Scan scan;

        /**
         * The opening line's content is already in source via the constructor's initial text.
         */
        private boolean first = true;

        DollarBlock(String initial, boolean single, int opening, int expectedEnd, int[] starts, Scan scan) {
            source.append(initial);
            this.single = single;
            this.opening = opening;
            this.expectedEnd = expectedEnd;
            this.starts = starts;
            this.scan = scan;
            block.closed = single;
        }

        @Override
        public Block getBlock() {
            return block;
        }

        @Override
        public BlockContinue tryContinue(ParserState state) {
            // A block closed on an earlier line takes no further lines.
            if (single || block.closed) return BlockContinue.none();
            // Content is read from the current index, after container prefixes.
            String line = state.getLine().getContent().subSequence(state.getIndex(), state.getLine().getContent().length()).toString();
            int close = closing(line);
            if (close >= 0) {
                // The block finishes on this line, so its text before the closing $$ is appended
                // here as the last content line.
                source.append('\n').append(line.substring(0, close));
                block.closed = true;
                return BlockContinue.finished();
            }
            // Lines without a closing $$ keep the block open.
            return BlockContinue.atIndex(-1);
        }

        @Override
        public void addLine(SourceLine line) {
            // 开始行的内容已在构造时加入
            if (first) {
                first = false;
            } else {
                // Later lines are joined with newlines.
                source.append('\n').append(line.getContent());
            }
        }

        @Override
        public void closeBlock() {
            block.source = source.toString();
            List<SourceSpan> spans = block.getSourceSpans();
            SourceSpan last = spans.get(spans.size() - 1);
            // The end is just past the last char of the last span: line start plus column plus
            // length. Example: a line starting at 80 with column 0 and length 6 gives 86.
            int end = starts[last.getLineIndex()] + last.getColumnIndex() + last.getLength();
            // Recording mode stores the result; otherwise the block must be closed and end exactly
            // at the recorded offset, or IllegalStateException is thrown.
            if (scan != null) {
                if (block.closed) {
                    scan.closed.put(opening, end);
                } else {
                    scan.unclosed.add(opening);
                }
            } else if (!block.closed || end != expectedEnd) {
                throw new IllegalStateException("数学正式parse与成熟配对识别的来源边界不一致");
            }
        }
    }
}
