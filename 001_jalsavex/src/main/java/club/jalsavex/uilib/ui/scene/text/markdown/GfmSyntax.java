/*
 * Restricts GFM table parsing so that a table starts only when the paragraph before it is one line
 * and the separator row has as many columns as that header line. The table also ends at a blank
 * line or at any line that would open a block quote, heading, fenced code, HTML block, thematic
 * break or list. extension() registers StrictTableFactory. The factory first lets the stock table
 * factory decide, then compares column counts through two private TableBlockParser methods reached
 * by reflection. On success it wraps the stock parser in TableBoundaryParser, which forwards
 * content callbacks to it and decides on its own only whether each later line continues the table.
 */
package club.jalsavex.uilib.ui.scene.text.markdown;

import club.jalsavex.uilib.shadow.org.commonmark.Extension;
import club.jalsavex.uilib.shadow.org.commonmark.ext.gfm.tables.internal.TableBlockParser;
import club.jalsavex.uilib.shadow.org.commonmark.internal.BlockQuoteParser;
import club.jalsavex.uilib.shadow.org.commonmark.internal.BlockStartImpl;
import club.jalsavex.uilib.shadow.org.commonmark.internal.FencedCodeBlockParser;
import club.jalsavex.uilib.shadow.org.commonmark.internal.HeadingParser;
import club.jalsavex.uilib.shadow.org.commonmark.internal.HtmlBlockParser;
import club.jalsavex.uilib.shadow.org.commonmark.internal.ListBlockParser;
import club.jalsavex.uilib.shadow.org.commonmark.internal.ThematicBreakParser;
import club.jalsavex.uilib.shadow.org.commonmark.node.Block;
import club.jalsavex.uilib.shadow.org.commonmark.parser.InlineParser;
import club.jalsavex.uilib.shadow.org.commonmark.parser.Parser;
import club.jalsavex.uilib.shadow.org.commonmark.parser.SourceLine;
import club.jalsavex.uilib.shadow.org.commonmark.parser.SourceLines;
import club.jalsavex.uilib.shadow.org.commonmark.parser.block.AbstractBlockParser;
import club.jalsavex.uilib.shadow.org.commonmark.parser.block.AbstractBlockParserFactory;
import club.jalsavex.uilib.shadow.org.commonmark.parser.block.BlockContinue;
import club.jalsavex.uilib.shadow.org.commonmark.parser.block.BlockParser;
import club.jalsavex.uilib.shadow.org.commonmark.parser.block.BlockParserFactory;
import club.jalsavex.uilib.shadow.org.commonmark.parser.block.BlockStart;
import club.jalsavex.uilib.shadow.org.commonmark.parser.block.MatchedBlockParser;
import club.jalsavex.uilib.shadow.org.commonmark.parser.block.ParserState;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * 基于 GFM0.21 表格实现的严格表格扩展。
 */
final class GfmSyntax {

    private GfmSyntax() {
    }

    /**
     * 返回 GFM 严格表格扩展。
     */
    static Extension extension() {
        // The lambda is cast to ParserExtension so it is an Extension whose builder callback adds
        // a new StrictTableFactory.
        return (Parser.ParserExtension)builder -> builder.customBlockParserFactory(new StrictTableFactory());
    }

    /**
     * 只在段落仅有一行且分隔行列数与表头一致时开始表格。
     */
    private static final class StrictTableFactory extends AbstractBlockParserFactory {

        /**
         * The stock factory does the real GFM header and separator detection and builds the
         * TableBlockParser that gets wrapped.
         */
        private final TableBlockParser.Factory delegate = new TableBlockParser.Factory();

        /**
         * Private TableBlockParser.split, made accessible below; its result size is the header's
         * cell count.
         */
        private final Method split;

        /**
         * Private TableBlockParser.parseSeparator; its result size is the separator's column
         * count, and a null result means no table.
         */
        private final Method separator;

        StrictTableFactory() {
            // Lookup runs once per factory, so a missing or changed private method fails
            // construction with IllegalStateException instead of failing mid-parse.
            try {
                split = TableBlockParser.class.getDeclaredMethod("split", SourceLine.class);
                separator = TableBlockParser.class.getDeclaredMethod("parseSeparator", CharSequence.class);
                split.setAccessible(true);
                separator.setAccessible(true);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("固定 GFM0.21 表格接缝不匹配", failure);
            }
        }

        @Override
        public BlockStart tryStart(ParserState state, MatchedBlockParser matched) {
            List<SourceLine> lines = matched.getParagraphLines().getLines();
            // A header must be the only line of its paragraph, so a paragraph of two or more lines
            // followed by a separator is not turned into a table.
            if (lines.size() != 1) {
                return BlockStart.none();
            }
            // The stock factory must accept the line first; a null result means it declined.
            BlockStart start = delegate.tryStart(state, matched);
            if (start == null) {
                return BlockStart.none();
            }
            try {
                // The separator is read from the parser's current index to the end of the line, so
                // container prefixes already consumed are excluded. Example: header "| a | b |"
                // splits into 2 cells; "|---|---|" gives 2 columns and starts the table, while
                // "|---|" gives 1 and is rejected.
                List<?> columns = (List<?>)separator.invoke(null,
                        state.getLine().getContent().subSequence(state.getIndex(), state.getLine().getContent().length()));
                if (columns == null || columns.size() != ((List<?>)split.invoke(null, lines.get(0))).size()) {
                    return BlockStart.none();
                }
                // Assumes the stock start is a BlockStartImpl whose first parser is the
                // TableBlockParser; its new index is kept and the paragraph holding the header is
                // replaced.
                BlockStartImpl result = (BlockStartImpl)start;
                return BlockStart.of(new TableBoundaryParser((TableBlockParser)result.getBlockParsers()[0]))
                        .atIndex(result.getNewIndex())
                        .replaceActiveBlockParser();
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("固定 GFM0.21 表格接缝不匹配", failure);
            }
        }
    }

    /**
     * 委托原版表格实现，遇到空行或其他块起点时结束表格。
     */
    private static final class TableBoundaryParser extends AbstractBlockParser {

        /**
         * Factories whose start on a line ends the table; each is only asked whether it would
         * start, never used to open a block here.
         */
        private static final List<BlockParserFactory> TERMINATORS = Arrays.asList(
                new BlockQuoteParser.Factory(),
                new HeadingParser.Factory(),
                new FencedCodeBlockParser.Factory(),
                new HtmlBlockParser.Factory(),
                new ThematicBreakParser.Factory(),
                new ListBlockParser.Factory()
        );

        private final TableBlockParser delegate;

        TableBoundaryParser(TableBlockParser delegate) {
            this.delegate = delegate;
        }

        @Override
        public Block getBlock() {
            return delegate.getBlock();
        }

        @Override
        public void addLine(SourceLine line) {
            delegate.addLine(line);
        }

        @Override
        public void closeBlock() {
            delegate.closeBlock();
        }

        @Override
        public void parseInlines(InlineParser parser) {
            delegate.parseInlines(parser);
        }

        @Override
        public BlockContinue tryContinue(ParserState state) {
            // A blank line closes the table.
            if (state.isBlank()) {
                return BlockContinue.none();
            }
            // Context naming this table as the matched parser with no paragraph lines, so
            // factories that inspect paragraph text see none.
            MatchedBlockParser matched = new MatchedBlockParser() {
                @Override
                public BlockParser getMatchedBlockParser() {
                    return TableBoundaryParser.this;
                }

                @Override
                public SourceLines getParagraphLines() {
                    return SourceLines.empty();
                }
            };
            for (BlockParserFactory factory : TERMINATORS) {
                // Only non-null matters; the returned BlockStart is discarded.
                if (factory.tryStart(state, matched) != null) {
                    return BlockContinue.none();
                }
            }
            // Any other line continues the table from the current index.
            return BlockContinue.atIndex(state.getIndex());
        }
    }
}
