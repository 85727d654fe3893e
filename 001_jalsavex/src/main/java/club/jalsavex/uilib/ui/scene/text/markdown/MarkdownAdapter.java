/*
 * Converts Markdown text from a TextInput into a DocumentContent tree of blocks, tables, formulas
 * and inline objects, keeping for every output character the raw range it came from. The
 * constructor builds a table of line starts and records input diagnostics. parse then handles
 * front matter, runs a CommonMark parser with source spans, and walks the node tree through blocks
 * and inline, sending embedded HTML through a jsoup-based path. All inline text goes through a
 * ParagraphBuilder, while an InlineHtmlSession per paragraph tracks HTML tags that arrive as
 * separate inline tokens. Formulas are parsed in document order through one shared math context,
 * so macro definitions carry forward.
 */
package club.jalsavex.uilib.ui.scene.text.markdown;

import club.jalsavex.uilib.shadow.org.commonmark.ext.gfm.strikethrough.Strikethrough;
import club.jalsavex.uilib.shadow.org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import club.jalsavex.uilib.shadow.org.commonmark.ext.gfm.tables.TableBlock;
import club.jalsavex.uilib.shadow.org.commonmark.ext.gfm.tables.TableCell;
import club.jalsavex.uilib.shadow.org.commonmark.ext.gfm.tables.TableRow;
import club.jalsavex.uilib.shadow.org.commonmark.internal.util.Html5Entities;
import club.jalsavex.uilib.shadow.org.commonmark.node.BlockQuote;
import club.jalsavex.uilib.shadow.org.commonmark.node.Code;
import club.jalsavex.uilib.shadow.org.commonmark.node.Emphasis;
import club.jalsavex.uilib.shadow.org.commonmark.node.FencedCodeBlock;
import club.jalsavex.uilib.shadow.org.commonmark.node.HardLineBreak;
import club.jalsavex.uilib.shadow.org.commonmark.node.Heading;
import club.jalsavex.uilib.shadow.org.commonmark.node.HtmlBlock;
import club.jalsavex.uilib.shadow.org.commonmark.node.HtmlInline;
import club.jalsavex.uilib.shadow.org.commonmark.node.Image;
import club.jalsavex.uilib.shadow.org.commonmark.node.IndentedCodeBlock;
import club.jalsavex.uilib.shadow.org.commonmark.node.Link;
import club.jalsavex.uilib.shadow.org.commonmark.node.LinkReferenceDefinition;
import club.jalsavex.uilib.shadow.org.commonmark.node.ListBlock;
import club.jalsavex.uilib.shadow.org.commonmark.node.ListItem;
import club.jalsavex.uilib.shadow.org.commonmark.node.Node;
import club.jalsavex.uilib.shadow.org.commonmark.node.OrderedList;
import club.jalsavex.uilib.shadow.org.commonmark.node.Paragraph;
import club.jalsavex.uilib.shadow.org.commonmark.node.SoftLineBreak;
import club.jalsavex.uilib.shadow.org.commonmark.node.SourceSpan;
import club.jalsavex.uilib.shadow.org.commonmark.node.StrongEmphasis;
import club.jalsavex.uilib.shadow.org.commonmark.node.Text;
import club.jalsavex.uilib.shadow.org.commonmark.node.ThematicBreak;
import club.jalsavex.uilib.shadow.org.commonmark.parser.IncludeSourceSpans;
import club.jalsavex.uilib.shadow.org.commonmark.parser.InlineParser;
import club.jalsavex.uilib.shadow.org.commonmark.parser.Parser;
import club.jalsavex.uilib.shadow.org.jsoup.nodes.Attribute;
import club.jalsavex.uilib.shadow.org.jsoup.nodes.Element;
import club.jalsavex.uilib.shadow.org.jsoup.nodes.Range;
import club.jalsavex.uilib.shadow.org.jsoup.nodes.TextNode;
import club.jalsavex.uilib.shadow.org.jsoup.parser.ParseError;
import club.jalsavex.uilib.shadow.org.nibor.autolink.LinkExtractor;
import club.jalsavex.uilib.shadow.org.nibor.autolink.LinkSpan;
import club.jalsavex.uilib.shadow.org.nibor.autolink.LinkType;
import club.jalsavex.uilib.ui.scene.image.ImageOptions;
import club.jalsavex.uilib.ui.scene.text.DocumentContent;
import club.jalsavex.uilib.ui.scene.text.InlineContent;
import club.jalsavex.uilib.ui.scene.text.ParagraphContent;
import club.jalsavex.uilib.ui.scene.text.StyledText;
import club.jalsavex.uilib.ui.scene.text.TableContent;
import club.jalsavex.uilib.ui.scene.text.TextContent;
import club.jalsavex.uilib.ui.scene.text.TextInput;
import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.TextSemanticSpan;
import club.jalsavex.uilib.ui.scene.text.TextStyleOverride;
import club.jalsavex.uilib.ui.scene.text.TextStyleOverrideSpan;
import club.jalsavex.uilib.ui.scene.text.math.MathContent;
import club.jalsavex.uilib.ui.scene.text.math.MathMacros;
import club.jalsavex.uilib.ui.scene.text.math.MathStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance converts one input. The diagnostics list is filled by the constructor and during
 * conversion and is never cleared, so calling parse twice hands the same, growing list object to
 * each DocumentContent.
 */
public final class MarkdownAdapter {
    private final TextInput input;
    private final String raw;
    /**
     * Collected in the order problems are found; conversion helpers append here either through
     * diagnose or directly.
     */
    private final List<TextLayout.Diagnostic> diagnostics = new ArrayList<>();
    /**
     * Raw offset of the first character of each line; lines[i] plus a span's column gives a raw
     * offset, as computed in at.
     */
    private final int[] lines;

    public MarkdownAdapter(TextInput input) {
        this.input = input;
        this.raw = input.text;
        // Each invalid range of the input becomes an INVALID_INPUT diagnostic before any Markdown
        // is inspected.
        for (TextInput.InvalidRange r : input.invalidRanges()) {
            diagnostics.add(new TextLayout.Diagnostic(TextLayout.Diagnostic.Kind.INVALID_INPUT, r.start, r.end, "原输入含无效编码，保留替代字符及来源"));
        }
        List<Integer> starts = new ArrayList<>();
        starts.add(0);
        // Builds the line starts, treating CRLF as one break and a lone CR or LF as one break
        // each; for "a\r\nb\nc" the table is 0, 3, 5. The last start equals raw.length() when the
        // text ends with a break.
        for (int i = 0; i < raw.length(); i++) {
            // NUL characters are reported here with their source positions; the converters below
            // display them as U+FFFD.
            if (raw.charAt(i) == 0)
                diagnostics.add(new TextLayout.Diagnostic(TextLayout.Diagnostic.Kind.INVALID_INPUT, input.sourceStart(i), input.sourceEnd(i), "Markdown NUL 按 CommonMark 规则显示替代字符"));
            if (raw.charAt(i) == '\r') {
                // Skipping the LF makes the next line start after the whole CRLF pair instead of
                // between its two characters.
                if (i + 1 < raw.length() && raw.charAt(i + 1) == '\n') i++;
                starts.add(i + 1);
            } else if (raw.charAt(i) == '\n') starts.add(i + 1);
        }
        lines = starts.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Runs front matter handling, math pairing, CommonMark parsing and block conversion in that
     * order; front matter blocks come first in the result.
     */
    public DocumentContent parse() {
        FrontMatter frontMatter = FrontMatter.read(input, lines, diagnostics);
        // When front matter exists its masked text is parsed instead of raw, but parser spans are
        // still read against raw and lines, so they only line up when masked keeps raw's layout.
        String markdown = frontMatter == null ? raw : frontMatter.masked;
        // Computed once over the whole text and handed to the math block factory, which works from
        // the same line table.
        Map<Integer, Integer> mathPairs = MathSyntax.completePairs(markdown, lines);
        // Spans are needed for both blocks and inlines, because every offset lookup in this class
        // reads them.
        Parser parser = Parser.builder()
                .includeSourceSpans(IncludeSourceSpans.BLOCKS_AND_INLINES)
                .extensions(Arrays.asList(StrikethroughExtension.builder().requireTwoTildes(true).build(), GfmSyntax.extension()))
                .inlineParserFactory(context -> tableInlineParser(MathSyntax.inlineParser(context)))
                .customBlockParserFactory(new MathSyntax.BlockFactory(lines, mathPairs)).build();
        Node document = parser.parse(markdown);
        List<DocumentContent.Block> content = new ArrayList<>();
        if (frontMatter != null) content.addAll(frontMatter.blocks);
        // One math context for the whole document keeps macros defined in earlier formulas visible
        // to later ones.
        content.addAll(blocks(document, new DocumentMathContext()));
        return new DocumentContent(content, input, diagnostics);
    }

    /**
     * Threads math macros through formulas in conversion order: each parse replaces the macro set
     * with what that formula leaves behind, so the order of calls decides which macros a formula
     * sees.
     */
    private static final class DocumentMathContext {
        private MathMacros macros = MathMacros.empty();

        MathContent parse(String source) {
            MathContent content = MathContent.parse(source, macros);
            macros = content.nextMacros;
            return content;
        }
    }

    /**
     * Converts each child block of parent into a DocumentContent block with source bounds,
     * recursing for quotes, lists and list items with the same math context; an HTML block may
     * expand into several blocks, or none when it holds only blank text.
     */
    private List<DocumentContent.Block> blocks(Node parent, DocumentMathContext math) {
        List<DocumentContent.Block> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNext()) {
            // Link reference definitions only feed link resolution inside the parser and produce
            // no block.
            if (n instanceof LinkReferenceDefinition) continue;
            int s = start(n);
            int e = end(n);
            // Code block sources also cover the line break that ends their last line.
            if (n instanceof FencedCodeBlock || n instanceof IndentedCodeBlock) {
                if (e < raw.length() && raw.charAt(e) == '\r') e++;
                if (e < raw.length() && raw.charAt(e) == '\n') e++;
            }
            // s and e are raw offsets; the positions stored in blocks are converted through the
            // input's source mapping.
            int ss = sourceStart(s);
            int se = sourceEnd(e);
            if (n instanceof Paragraph)
                out.add(DocumentContent.Block.paragraph(paragraph(n, math), ss, se));
            else if (n instanceof Heading)
                out.add(DocumentContent.Block.heading(paragraph(n, math), ((Heading) n).getLevel(), ss, se));
            else if (n instanceof BlockQuote)
                out.add(DocumentContent.Block.quote(blocks(n, math), ss, se));
            else if (n instanceof ListBlock) {
                boolean ordered = n instanceof OrderedList;
                // Bullet lists report start number 1; tightness comes from the parser.
                out.add(DocumentContent.Block.list(blocks(n, math), ordered, ordered ? ((OrderedList) n).getStartNumber() : 1, ((ListBlock) n).isTight(), ss, se));
            } else if (n instanceof ListItem)
                out.add(DocumentContent.Block.listItem(blocks(n, math), ss, se));
            else if (n instanceof ThematicBreak)
                out.add(DocumentContent.Block.rule(ss, se));
            else if (n instanceof MathSyntax.MathBlock) {
                MathSyntax.MathBlock block = (MathSyntax.MathBlock) n;
                // An unclosed math block is shown as its raw text rather than as a formula.
                if (block.closed) out.add(DocumentContent.Block.formula(math.parse(block.source), MathStyle.DISPLAY, ss, se));
                else out.add(DocumentContent.Block.paragraph(literal(n), ss, se));
            } else if (n instanceof FencedCodeBlock) {
                FencedCodeBlock code = (FencedCodeBlock) n;
                String info = code.getInfo();
                // An info string of math in any letter case, ignoring surrounding whitespace,
                // turns the fenced block into a display formula; any other info string is kept on
                // the code block.
                if (info.trim().equalsIgnoreCase("math"))
                    out.add(DocumentContent.Block.formula(math.parse(code.getLiteral()), MathStyle.DISPLAY, ss, se));
                else out.add(DocumentContent.Block.code(code(n, code.getLiteral()), info, ss, se));
            } else if (n instanceof IndentedCodeBlock) out.add(DocumentContent.Block.code(code(n, ((IndentedCodeBlock) n).getLiteral()), "", ss, se));
            else if (n instanceof TableBlock) out.add(DocumentContent.Block.table(table(n, math), ss, se));
            else if (n instanceof HtmlBlock) out.addAll(htmlBlocks(n));
            else {
                // Node types without a case above are reported and kept as literal source text.
                diagnose(s, e, "无法转换的内容，保留原文");
                out.add(DocumentContent.Block.paragraph(literal(n), ss, se));
            }
        }
        return out;
    }

    /**
     * Flattens the table's section nodes into one row list, skipping any section child that is not
     * a row.
     */
    private TableContent table(Node table, DocumentMathContext math) {
        List<TableContent.Row> rows = new ArrayList<>();
        for (Node group = table.getFirstChild(); group != null; group = group.getNext())
            for (Node row = group.getFirstChild(); row != null; row = row.getNext()) {
                if (!(row instanceof TableRow)) continue;
                List<TableContent.Cell> cells = new ArrayList<>();
                for (Node cell = row.getFirstChild(); cell != null; cell = cell.getNext()) {
                    TableCell c = (TableCell) cell;
                    // A cell without spans gets an empty range at its row's end, so it still has a
                    // position.
                    int s = c.getSourceSpans().isEmpty() ? end(row) : start(c);
                    int e = c.getSourceSpans().isEmpty() ? s : end(c);
                    // Alignment maps by constant name into TableContent.Alignment; a null
                    // alignment maps to DEFAULT.
                    TableContent.Alignment alignment = c.getAlignment() == null ? TableContent.Alignment.DEFAULT : TableContent.Alignment.valueOf(c.getAlignment().name());
                    // Each cell holds exactly one paragraph built from its inline children.
                    cells.add(new TableContent.Cell(Collections.singletonList(DocumentContent.Block.paragraph(paragraph(c, math), sourceStart(s), sourceEnd(e))), alignment, c.isHeader(), sourceStart(s), sourceEnd(e)));
                }
                rows.add(new TableContent.Row(cells, sourceStart(start(row)), sourceEnd(end(row))));
            }
        return new TableContent(rows);
    }

    /**
     * Wraps an inline parser so table cells get their descendants' spans rewritten onto raw
     * positions; other nodes, and cells without spans, are parsed unchanged.
     */
    private InlineParser tableInlineParser(InlineParser delegate) {
        return (source, node) -> {
            if (!(node instanceof TableCell) || node.getSourceSpans().isEmpty()) {
                delegate.parse(source, node);
                return;
            }
            SourceSpan cell = node.getSourceSpans().get(0);
            int begin = at(cell);
            int finish = begin + cell.getLength();
            // The projection gives the cell's normalized text plus a map from its indexes back to
            // raw offsets.
            SourceProjection projection = SourceProjection.cell(raw, begin, finish);
            String normalized = projection.text;
            // first and last bound the normalized text with spaces and tabs trimmed from both
            // ends, the range the remapping requires every child span to fall in.
            int first = 0;
            int last = normalized.length();
            while (first < last && (normalized.charAt(first) == ' ' || normalized.charAt(first) == '\t')) first++;
            while (last > first && (normalized.charAt(last - 1) == ' ' || normalized.charAt(last - 1) == '\t')) last--;
            delegate.parse(source, node);
            // Child spans from the delegate are read as starting at begin + first; subtracting
            // virtual and adding first turns them into indexes of the normalized text.
            int virtual = begin + first;
            remapTableChildren(node, projection, first, last, virtual);
        };
    }

    /**
     * Recursively rewrites the spans of every descendant from cell-relative positions to raw line
     * and column spans.
     */
    private void remapTableChildren(Node parent, SourceProjection projection, int first, int last, int virtual) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNext()) {
            List<SourceSpan> mapped = new ArrayList<>();
            for (SourceSpan span : child.getSourceSpans()) {
                // Example: with begin 10 and first 1, virtual is 11; a span at raw offset 13 gives
                // from = 13 - 11 + 1 = 3, index 3 of the normalized text.
                int from = at(span) - virtual + first;
                int to = from + span.getLength();
                // Spans outside the trimmed cell cannot be mapped through the projection, so
                // conversion stops with an exception.
                if (from < first || to > last)
                    throw new IllegalStateException("GFM 行内来源超出单元格");
                int s = projection.start(from);
                int e = projection.start(to);
                // The new span keeps the line index but takes its column from the projected raw
                // start, so at() of it returns s; its length is the raw width e - s, which can
                // differ from the normalized length.
                mapped.add(SourceSpan.of(span.getLineIndex(), s - lines[span.getLineIndex()], e - s));
            }
            child.setSourceSpans(mapped);
            remapTableChildren(child, projection, first, last, virtual);
        }
    }

    /**
     * Raw offset of a span: its line's start plus its column.
     */
    private int at(SourceSpan span) { return lines[span.getLineIndex()] + span.getColumnIndex(); }
    /**
     * A node without spans takes the start of its first descendant that has one, or 0 when none
     * does.
     */
    private int start(Node n) { if (!n.getSourceSpans().isEmpty()) return at(n.getSourceSpans().get(0)); return n.getFirstChild() == null ? 0 : start(n.getFirstChild()); }
    /**
     * A node without spans takes the end of its last child, or falls back to its own start, giving
     * an empty range.
     */
    private int end(Node n) { List<SourceSpan> s = n.getSourceSpans(); if (!s.isEmpty()) { SourceSpan last = s.get(s.size() - 1); return at(last) + last.getLength(); } return n.getLastChild() == null ? start(n) : end(n.getLastChild()); }

    /**
     * Raw offsets are converted to input source positions only where they are stored in content or
     * diagnostics.
     */
    private int sourceStart(int p) { return input.sourceRight(p); }
    private int sourceEnd(int p) { return input.sourceLeft(p); }
    private void diagnose(int start, int end, String message) { diagnostics.add(new TextLayout.Diagnostic(TextLayout.Diagnostic.Kind.UNSUPPORTED, sourceStart(start), sourceEnd(end), message)); }

    /**
     * Builds one paragraph from a node's inline children with a fresh HTML session, so HTML tags
     * never stay open across paragraphs.
     */
    private TextContent paragraph(Node n, DocumentMathContext math) {
        ParagraphBuilder b = new ParagraphBuilder();
        InlineHtmlSession session = new InlineHtmlSession(n, b);
        inline(n, session, MarkdownStyleIntent.INHERIT, null, math);
        // Flushes a <code> capture left open at the paragraph end, using the node's end as the
        // capture limit.
        session.finishHtml(end(n));
        // Closes the semantics of HTML tags that got no closing tag inside this paragraph.
        session.endSemantics();
        return b.finish();
    }
    /**
     * Copies each span of the node as raw text, joined by the line break found right after each
     * earlier span, with NUL shown as U+FFFD.
     */
    private TextContent literal(Node n) {
        ParagraphBuilder b = new ParagraphBuilder();
        List<SourceSpan> spans = n.getSourceSpans();
        for (int i = 0; i < spans.size(); i++) {
            SourceSpan sp = spans.get(i);
            if (i != 0) newlineBetween(b, spans.get(i - 1), sp, "\n", MarkdownStyleIntent.INHERIT, null);
            verbatim(b, at(sp), at(sp) + sp.getLength(), MarkdownStyleIntent.INHERIT, null);
        }
        return b.finish();
    }

    /**
     * Walks inline nodes depth first, passing down the Markdown style and the innermost Markdown
     * link; HTML inline tokens go to the session, which changes style and link for everything
     * after them until their closing token.
     */
    private void inline(Node parent, InlineHtmlSession session, MarkdownStyleIntent style, TextContent.Link link, DocumentMathContext math) {
        ParagraphBuilder b = session.output;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNext()) {
            if (n instanceof HtmlInline) {
                session.token((HtmlInline) n, style, link);
                continue;
            }
            // While script or style content is open, or a <code> capture is collecting source,
            // only nested HTML tokens are processed; text is not emitted here, and captured text
            // is re-emitted from source by finishHtml.
            if (session.htmlSuppressed() || session.capture != null) {
                inline(n, session, style, link, math);
                continue;
            }
            // Autolink detection runs only outside both Markdown and HTML links, so a URL inside
            // an explicit link is not linked a second time.
            if (n instanceof Text) text(b, n, session.style(style, link), session.link(link), link == null && session.htmlLink() == null);
            else if (n instanceof Code) inlineCode(b, n, ((Code) n).getLiteral(), session.style(style, link), session.link(link));
            else if (n instanceof SoftLineBreak || n instanceof HardLineBreak) {
                int s = start(n), e = end(n);
                // A break without its own width borrows the gap between its neighbours, or the
                // parent's edges, to find the line break characters.
                if (s == e) {
                    Node prev = n.getPrevious(), next = n.getNext();
                    s = prev == null ? start(parent) : end(prev);
                    e = next == null ? end(parent) : start(next);
                }
                final int p0 = s;
                final int limit = e;
                int p = p0;
                while (p < limit && raw.charAt(p) != '\r' && raw.charAt(p) != '\n') p++;
                // Only the line break characters are mapped: a hard break, even one written with
                // trailing spaces or a backslash, outputs a newline tied to its CR, LF or CRLF,
                // and a soft break outputs a space; if no break character is found nothing is
                // appended.
                if (p < raw.length() && (raw.charAt(p) == '\r' || raw.charAt(p) == '\n')) {
                    int q = p + 1;
                    if (raw.charAt(p) == '\r' && q < raw.length() && raw.charAt(q) == '\n') q++;
                    b.append(n instanceof SoftLineBreak ? " " : "\n", p, q, session.style(style, link), session.link(link));
                }
            } else if (n instanceof Image) {
                Image image = (Image) n;
                int offset = b.value.length();
                int s = start(n), e = end(n);
                // U+FFFC holds the image's place in the text, and the object records that text
                // offset so layout can match the two.
                b.append("\uFFFC", s, e, session.style(style, link), session.link(link));
                b.objects.add(InlineContent.image(offset, sourceStart(s), sourceEnd(e), image.getDestination(), alt(n), null, null, ImageOptions.Fit.CONTAIN, title(image.getTitle())));
            } else if (n instanceof MathSyntax.MathInline) {
                // The inline math's display flag picks DISPLAY or TEXT style; the formula goes
                // through the shared math context like block formulas.
                int offset = b.value.length();
                int s = start(n), e = end(n);
                b.append("\uFFFC", s, e, session.style(style, link), session.link(link));
                b.objects.add(InlineContent.formula(offset, sourceStart(s), sourceEnd(e), math.parse(inlineMathSource((MathSyntax.MathInline) n)), ((MathSyntax.MathInline) n).display ? MathStyle.DISPLAY : MathStyle.TEXT));
            }
            else if (n instanceof Link) inline(n, session, style.underline(), new TextContent.Link(((Link) n).getDestination(), title(((Link) n).getTitle())), math);
            else if (n instanceof Emphasis) { SemanticRun semantic = b.begin(TextSemanticSpan.Kind.EMPHASIS); inline(n, session, style.italic(), link, math); session.endSemantic(semantic); }
            else if (n instanceof StrongEmphasis) { SemanticRun semantic = b.begin(TextSemanticSpan.Kind.IMPORTANCE); inline(n, session, style.bold(), link, math); session.endSemantic(semantic); }
            else if (n instanceof Strikethrough) { SemanticRun semantic = b.begin(TextSemanticSpan.Kind.NO_LONGER_ACCURATE); inline(n, session, style.strike(), link, math); session.endSemantic(semantic); }
            else inline(n, session, style, link, math);
        }
    }

    /**
     * Matches a whole closing tag such as "</em>" or "</ em >" and captures its name; opening tags
     * never match.
     */
    private static final Pattern HTML_CLOSE = Pattern.compile("^</\\s*([A-Za-z][A-Za-z0-9:-]*)\\s*>$");
    /**
     * One open inline HTML tag: its lowercase name, the link it started and its semantic run;
     * script and style frames hide everything after them until they close.
     */
    private static final class HtmlFrame {
        final String tag;
        final TextContent.Link link;
        final boolean suppressed;
        final SemanticRun semantic;
        HtmlFrame(String tag, TextContent.Link link, SemanticRun semantic) {
            this.tag = tag;
            this.link = link;
            this.semantic = semantic;
            suppressed = tag.equals("script") || tag.equals("style");
        }
    }
    /**
     * Tags without a semantic kind return null, which ParagraphBuilder.begin turns into no run.
     */
    private static TextSemanticSpan.Kind htmlSemantic(String tag) {
        switch (tag) {
            case "em": return TextSemanticSpan.Kind.EMPHASIS;
            case "strong": return TextSemanticSpan.Kind.IMPORTANCE;
            case "i": return TextSemanticSpan.Kind.ALTERNATE_VOICE;
            case "b": return TextSemanticSpan.Kind.ATTENTION;
            case "u": return TextSemanticSpan.Kind.ANNOTATION;
            case "s": return TextSemanticSpan.Kind.NO_LONGER_ACCURATE;
            case "del": return TextSemanticSpan.Kind.DELETION;
            default: return null;
        }
    }
    /**
     * Unlisted tags keep the incoming style; a is underlined here even without href.
     */
    private static MarkdownStyleIntent htmlStyle(String tag, MarkdownStyleIntent style) {
        switch (tag) {
            case "strong": case "b": return style.bold();
            case "em": case "i": return style.italic();
            case "u": case "a": return style.underline();
            case "s": case "del": return style.strike();
            case "code": case "pre": return style.mono();
            default: return style;
        }
    }
    /**
     * Tags that make htmlBlocks start a block of their own instead of adding to the current
     * paragraph.
     */
    private static boolean htmlBlockTag(String tag) {
        return tag.equals("p") || tag.equals("hr") || tag.matches("h[1-6]") || tag.equals("ul") || tag.equals("ol") || tag.equals("li") || tag.equals("blockquote") || tag.equals("pre") || tag.equals("table");
    }
    /**
     * Content of tags outside this list is still kept, but the tag raises an unknown-container
     * diagnostic.
     */
    private static boolean htmlSupported(String tag) {
        return htmlBlockTag(tag) || tag.equals("strong") || tag.equals("b") || tag.equals("em") || tag.equals("i") || tag.equals("u") || tag.equals("s") || tag.equals("del") || tag.equals("br") || tag.equals("code") || tag.equals("a") || tag.equals("img") || tag.equals("thead") || tag.equals("tbody") || tag.equals("tfoot") || tag.equals("tr") || tag.equals("th") || tag.equals("td");
    }
    /**
     * Projects the node's raw range, line breaks included, into an HtmlSource whose start and end
     * methods map its text positions back to raw offsets.
     */
    private HtmlSource htmlSource(Node node) { return SourceProjection.of(node, raw, lines, true).html(start(node), end(node)); }
    private void htmlParseDiagnostics(HtmlSource source) {
        for (ParseError parseError : source.errors()) {
            // Error positions are clamped into the text so one reported past the end still maps to
            // a raw offset; each error becomes an empty-range diagnostic.
            int pos = Math.max(0, Math.min(source.text.length(), parseError.getPosition()));
            int original = source.start(pos);
            diagnose(original, original, "HTML 解析器容错: " + parseError.getErrorMessage());
        }
    }
    /**
     * Parses an HTML block node with jsoup, reports parse errors, and converts the resulting nodes
     * from the inherited style with no link.
     */
    private List<DocumentContent.Block> htmlBlocks(Node node) {
        HtmlSource source = htmlSource(node);
        List<club.jalsavex.uilib.shadow.org.jsoup.nodes.Node> nodes = source.parse();
        htmlParseDiagnostics(source);
        return htmlBlocks(nodes, source, MarkdownStyleIntent.INHERIT, null);
    }
    /**
     * Groups consecutive inline nodes into paragraphs and emits separate blocks for block-level
     * elements, so text on either side of a <p> becomes its own paragraphs.
     */
    private List<DocumentContent.Block> htmlBlocks(List<club.jalsavex.uilib.shadow.org.jsoup.nodes.Node> nodes, HtmlSource source, MarkdownStyleIntent style, TextContent.Link link) {
        List<DocumentContent.Block> out = new ArrayList<>();
        ParagraphBuilder paragraph = new ParagraphBuilder();
        int paragraphStart = -1, paragraphEnd = -1;
        for (club.jalsavex.uilib.shadow.org.jsoup.nodes.Node node : nodes) {
            // Blank text is dropped only while no paragraph content has started; inside a
            // paragraph it collapses to a space in htmlDecoded.
            if (node instanceof TextNode && ((TextNode) node).isBlank() && paragraph.value.length() == 0) continue;
            if (node instanceof Element && htmlBlockTag(((Element) node).normalName())) {
                if (paragraph.value.length() > 0) {
                    out.add(DocumentContent.Block.paragraph(paragraph.finish(), sourceStart(paragraphStart), sourceEnd(paragraphEnd)));
                    paragraph = new ParagraphBuilder(); paragraphStart = -1;
                }
                out.addAll(htmlBlock((Element) node, source, style, link));
            } else if (node instanceof Element && !htmlSupported(((Element) node).normalName()) && htmlContainsBlock((Element) node)
                    && !((Element) node).normalName().equals("script") && !((Element) node).normalName().equals("style")) {
                if (paragraph.value.length() > 0) {
                    out.add(DocumentContent.Block.paragraph(paragraph.finish(), sourceStart(paragraphStart), sourceEnd(paragraphEnd)));
                    paragraph = new ParagraphBuilder(); paragraphStart = -1;
                }
                // An unknown element that wraps block tags is unwrapped: it and its attributes are
                // reported and its children are converted as if they stood here.
                Element element = (Element) node;
                htmlAttributes(element, source);
                diagnose(source.start(node), source.end(node), "忽略未知 HTML 容器，保留正文");
                out.addAll(htmlBlocks(element.childNodes(), source, style, link));
            } else {
                // The paragraph's range runs from its first inline node's start to its latest
                // node's end; -1 marks that no node has started it yet.
                if (paragraphStart < 0) paragraphStart = source.start(node);
                paragraphEnd = source.end(node);
                htmlInline(node, source, paragraph, style, link, false);
            }
        }
        if (paragraph.value.length() > 0) out.add(DocumentContent.Block.paragraph(paragraph.finish(), sourceStart(paragraphStart), sourceEnd(paragraphEnd)));
        return out;
    }
    /**
     * Searches all descendants depth first for any block tag.
     */
    private static boolean htmlContainsBlock(Element element) {
        for (Element child : element.children()) if (htmlBlockTag(child.normalName()) || htmlContainsBlock(child)) return true;
        return false;
    }
    /**
     * Converts one block-level element after reporting its unsupported attributes; tags without a
     * case fall through to converting their children.
     */
    private List<DocumentContent.Block> htmlBlock(Element element, HtmlSource source, MarkdownStyleIntent style, TextContent.Link link) {
        htmlAttributes(element, source);
        String tag = element.normalName();
        int s = sourceStart(source.start(element)), e = sourceEnd(source.end(element));
        if (tag.equals("hr")) return Collections.singletonList(DocumentContent.Block.rule(s, e));
        if (tag.equals("table")) return Collections.singletonList(DocumentContent.Block.table(htmlTable(element, source, style, link), s, e));
        if (tag.equals("blockquote")) return Collections.singletonList(DocumentContent.Block.quote(htmlBlocks(element.childNodes(), source, style, link), s, e));
        if (tag.equals("ul") || tag.equals("ol")) {
            List<DocumentContent.Block> items = htmlBlocks(element.childNodes(), source, style, link);
            // Only ol makes the list ordered; the start attribute may be signed and falls back to
            // 1 when missing or invalid. HTML lists are never tight.
            return Collections.singletonList(DocumentContent.Block.list(items, tag.equals("ol"), htmlNumber(element, "start", source, 1, true), false, s, e));
        }
        if (tag.equals("li")) return Collections.singletonList(DocumentContent.Block.listItem(htmlBlocks(element.childNodes(), source, style, link), s, e));
        // pre content keeps whitespace and gets no semantic runs because it is converted in code
        // mode with the mono style and no link.
        if (tag.equals("pre")) {
            ParagraphBuilder b = new ParagraphBuilder();
            for (club.jalsavex.uilib.shadow.org.jsoup.nodes.Node child : element.childNodes()) htmlInline(child, source, b, CODE_STYLE, null, true);
            return Collections.singletonList(DocumentContent.Block.code(b.finish(), "", s, e));
        }
        if (tag.equals("p") || tag.matches("h[1-6]")) {
            ParagraphBuilder b = new ParagraphBuilder();
            for (club.jalsavex.uilib.shadow.org.jsoup.nodes.Node child : element.childNodes()) htmlInline(child, source, b, style, link, false);
            // The heading level comes from the tag's digit, 1 to 6 as guaranteed by the h[1-6]
            // match.
            return Collections.singletonList(tag.equals("p") ? DocumentContent.Block.paragraph(b.finish(), s, e) : DocumentContent.Block.heading(b.finish(), tag.charAt(1) - '0', s, e));
        }
        return htmlBlocks(element.childNodes(), source, style, link);
    }
    private TableContent htmlTable(Element table, HtmlSource source, MarkdownStyleIntent style, TextContent.Link link) {
        List<TableContent.Row> rows = new ArrayList<>();
        htmlRows(table, source, style, link, rows);
        return new TableContent(rows);
    }
    /**
     * Collects tr rows from the table and from thead, tbody and tfoot sections in document order;
     * other children, such as caption, add no rows.
     */
    private void htmlRows(Element parent, HtmlSource source, MarkdownStyleIntent style, TextContent.Link link, List<TableContent.Row> rows) {
        for (Element element : parent.children()) {
            String tag = element.normalName();
            htmlAttributes(element, source);
            if (tag.equals("tr")) {
                List<TableContent.Cell> cells = new ArrayList<>();
                for (Element cell : element.children()) {
                    String name = cell.normalName();
                    // Only th and td count as cells; th marks a header cell, and HTML cells always
                    // take default alignment.
                    if (!name.equals("th") && !name.equals("td")) continue;
                    htmlAttributes(cell, source);
                    cells.add(new TableContent.Cell(htmlBlocks(cell.childNodes(), source, style, link), TableContent.Alignment.DEFAULT, name.equals("th"), sourceStart(source.start(cell)), sourceEnd(source.end(cell))));
                }
                rows.add(new TableContent.Row(cells, sourceStart(source.start(element)), sourceEnd(source.end(element))));
            } else if (tag.equals("thead") || tag.equals("tbody") || tag.equals("tfoot")) htmlRows(element, source, style, link, rows);
        }
    }
    /**
     * Appends one HTML node's inline content; code mode keeps whitespace, suppresses semantic runs
     * and is passed to all descendants once a code tag is seen.
     */
    private void htmlInline(club.jalsavex.uilib.shadow.org.jsoup.nodes.Node node, HtmlSource source, ParagraphBuilder b, MarkdownStyleIntent style, TextContent.Link link, boolean code) {
        if (node instanceof TextNode) {
            Range range = node.sourceRange();
            // Without a tracked source range the text cannot be mapped to raw offsets, so it is
            // reported and dropped.
            if (!range.isTracked()) { diagnose(source.start(node), source.end(node), "HTML 文本缺少解析器来源"); return; }
            htmlDecoded(source, range.start().pos(), range.end().pos(), b, style, link, code, ((TextNode) node).getWholeText());
            return;
        }
        if (!(node instanceof Element)) return;
        Element element = (Element) node;
        String tag = element.normalName();
        htmlAttributes(element, source);
        // Script and style content is never shown.
        if (tag.equals("script") || tag.equals("style")) {
            diagnose(source.start(node), source.end(node), "HTML 非正文内容不显示");
            return;
        }
        // Unknown tags are reported but their children are still converted.
        if (!htmlSupported(tag)) diagnose(source.start(node), source.end(node), "忽略未知 HTML 容器，保留正文");
        if (tag.equals("br")) {
            b.append("\n", source.start(node), source.end(node), style, link);
            return;
        }
        if (tag.equals("img")) {
            htmlImage(element, source, b, style, link);
            return;
        }
        // begin yields null in code mode and for tags without a semantic kind, and end ignores
        // null.
        SemanticRun semantic = b.begin(code ? null : htmlSemantic(tag));
        style = htmlStyle(tag, style);
        TextContent.Link child = link;
        // An a without href passes the enclosing link down unchanged.
        if (tag.equals("a") && element.hasAttr("href")) child = new TextContent.Link(element.attr("href"), element.attr("title"));
        for (club.jalsavex.uilib.shadow.org.jsoup.nodes.Node grand : element.childNodes()) htmlInline(grand, source, b, style, child, code || tag.equals("code"));
        b.end(semantic);
    }
    /**
     * Re-decodes a text node straight from source so each output character carries the raw range
     * of the character or entity it came from, then checks the rebuilt text against jsoup's text
     * in expected.
     */
    private void htmlDecoded(HtmlSource source, int begin, int end, ParagraphBuilder b, MarkdownStyleIntent style, TextContent.Link link, boolean code, String expected) {
        StringBuilder decoded = new StringBuilder();
        try (HtmlSource.Decoder decoder = new HtmlSource.Decoder(source.text.substring(begin, end))) {
            while (!decoder.reader.isEmpty()) {
                // p indexes source.text, while the decoder reads a substring that starts at begin.
                int p = begin + decoder.reader.pos();
                int point = source.text.codePointAt(p);
                decoder.reader.advance();
                final String value;
                // The reader is already past '&', so the decoder reads the entity from there.
                if (point == '&') value = decoder.reference();
                else {
                    if (Character.charCount(point) == 2) decoder.reader.advance();
                    value = new String(Character.toChars(point));
                }
                // CR outputs LF and NUL outputs U+FFFD; a CRLF pair is consumed together just
                // below.
                String decodedValue = point == '\r' ? "\n" : point == 0 ? "\uFFFD" : value;
                if (point == '\r' && !decoder.reader.isEmpty() && decoder.reader.current() == '\n') decoder.reader.advance();
                int q = begin + decoder.reader.pos();
                // decoded keeps the raw CR or CRLF for the comparison with expected, while the
                // output receives the converted value.
                decoded.append(point == '\r' ? source.text.substring(p, q) : decodedValue);
                if (point == '&') {
                    StringBuilder valid = new StringBuilder();
                    boolean invalid = false;
                    // Entity results containing NUL or surrogate code points are replaced by
                    // U+FFFD and reported over the entity's whole range.
                    for (int i = 0; i < decodedValue.length(); ) {
                        int cp = decodedValue.codePointAt(i);
                        if (cp == 0 || cp >= 0xD800 && cp <= 0xDFFF) { valid.append('\uFFFD'); invalid = true; }
                        else valid.appendCodePoint(cp);
                        i += Character.charCount(cp);
                    }
                    if (invalid) {
                        diagnostics.add(new TextLayout.Diagnostic(TextLayout.Diagnostic.Kind.INVALID_INPUT,
                                sourceStart(source.start(p)), sourceEnd(source.end(q)),
                                "HTML 实体含无效 Unicode，保留替代字符及实体来源"));
                    }
                    decodedValue = valid.toString();
                }
                // Outside code, whitespace absorbs all following spaces, tabs and line breaks and
                // becomes one space tied to the whole run, or nothing when the output already ends
                // with a space; "a \n  b" yields "a b".
                if (!code && decodedValue.matches("[\\t\\n\\r ]+")) {
                    while (!decoder.reader.isEmpty() && "\t\n\r ".indexOf(decoder.reader.current()) >= 0) {
                        decoded.append(decoder.reader.current());
                        decoder.reader.advance();
                    }
                    q = begin + decoder.reader.pos();
                    if (b.value.length() > 0 && b.value.charAt(b.value.length() - 1) == ' ') continue;
                    b.append(" ", source.start(p), source.end(q), style, link);
                    continue;
                }
                b.append(decodedValue, source.start(p), source.end(q), style, link);
            }
        }
        // A mismatch means the ranges attached above do not describe jsoup's text, so conversion
        // stops.
        if (expected != null && !decoded.toString().equals(expected))
            throw new IllegalStateException("固定 jsoup TextNode 来源解码不一致: " + begin + ".." + end);
    }
    /**
     * Uses the same placeholder scheme as Markdown images; width and height are null unless they
     * are non-negative integers.
     */
    private void htmlImage(Element element, HtmlSource source, ParagraphBuilder b, MarkdownStyleIntent style, TextContent.Link link) {
        int s = source.start(element), e = source.end(element);
        int offset = b.value.length();
        b.append("\uFFFC", s, e, style, link);
        Integer width = htmlDimension(element, "width", source);
        Integer height = htmlDimension(element, "height", source);
        b.objects.add(InlineContent.image(offset, sourceStart(s), sourceEnd(e), element.attr("src"), element.attr("alt"), width, height, ImageOptions.Fit.CONTAIN, element.attr("title")));
    }
    private Integer htmlDimension(Element element, String name, HtmlSource source) {
        if (!element.hasAttr(name)) return null;
        int value = htmlNumber(element, name, source, -1, false);
        return value < 0 ? null : Integer.valueOf(value);
    }
    /**
     * Accepts digits, with an optional sign only when signed, after trimming; values too large for
     * int also fail in parseInt. Any failure reports the attribute and returns fallback, so "+3"
     * gives 3 while "12px" gives fallback.
     */
    private int htmlNumber(Element element, String name, HtmlSource source, int fallback, boolean signed) {
        if (!element.hasAttr(name)) return fallback;
        String text = element.attr(name).trim();
        try {
            if (!text.matches(signed ? "[+-]?[0-9]+" : "[0-9]+")) throw new NumberFormatException();
            int number = Integer.parseInt(text);
            if (!signed && number < 0) throw new NumberFormatException();
            return number;
        } catch (NumberFormatException invalid) {
            htmlAttributeDiagnostic(element, name, source, "无效 HTML 属性 " + name + "，按未声明处理");
            return fallback;
        }
    }
    /**
     * Reports every attribute outside the small allow list; reported attributes have no other
     * effect here.
     */
    private void htmlAttributes(Element element, HtmlSource source) {
        String tag = element.normalName();
        for (Attribute attribute : element.attributes()) {
            String name = attribute.getKey();
            boolean allowed = tag.equals("a") && (name.equals("href") || name.equals("title"))
                    || tag.equals("img") && (name.equals("src") || name.equals("alt") || name.equals("title") || name.equals("width") || name.equals("height"))
                    || tag.equals("ol") && name.equals("start");
            if (!allowed) htmlAttributeDiagnostic(element, name, source, "忽略未支持的 HTML 属性 " + name);
        }
    }
    /**
     * Points the diagnostic at the attribute value, else at the attribute name, else at the
     * element, depending on which ranges the parser tracked.
     */
    private void htmlAttributeDiagnostic(Element element, String name, HtmlSource source, String message) {
        Attribute attribute = element.attributes().attribute(name);
        Range range = attribute == null ? element.sourceRange() : attribute.sourceRange().valueRange();
        if (!range.isTracked() && attribute != null) range = attribute.sourceRange().nameRange();
        diagnose(range.isTracked() ? source.start(range.start().pos()) : source.start(element),
                range.isTracked() ? source.end(range.end().pos()) : source.end(element), message);
    }
    /**
     * Non-display inline math wrapped in backticks and longer than two characters loses one
     * backtick at each end; "`a+b`" becomes "a+b".
     */
    private static String inlineMathSource(MathSyntax.MathInline math) {
        String source = math.source;
        return !math.display && source.length() > 2 && source.charAt(0) == '`' && source.charAt(source.length() - 1) == '`' ? source.substring(1, source.length() - 1) : source;
    }

    /**
     * Missing titles become empty strings.
     */
    private static String title(String value) { return value == null ? "" : value; }
    /**
     * Builds alt text from all descendant text and code, with line breaks as spaces and formatting
     * dropped.
     */
    private String alt(Node n) {
        StringBuilder s = new StringBuilder();
        for (Node c = n.getFirstChild(); c != null; c = c.getNext())
            if (c instanceof Text) s.append(((Text) c).getLiteral());
            else if (c instanceof Code) s.append(((Code) c).getLiteral());
            else if (c instanceof SoftLineBreak || c instanceof HardLineBreak) s.append(' ');
            else s.append(alt(c));
        return s.toString();
    }

    /**
     * Raw offset where a line's content ends, before its LF, CR or CRLF; for a line "ab\r\n"
     * starting at 0 it returns 2.
     */
    private int lineEnd(int line) {
        int e = line + 1 < lines.length ? lines[line + 1] : raw.length();
        if (e > lines[line] && raw.charAt(e - 1) == '\n') e--;
        if (e > lines[line] && raw.charAt(e - 1) == '\r') e--;
        return e;
    }

    /**
     * Monospace style shared by code blocks and HTML pre content.
     */
    private static final MarkdownStyleIntent CODE_STYLE = MarkdownStyleIntent.INHERIT.mono();

    /**
     * Rebuilds a code block's literal with raw positions: each literal line is matched to its
     * source line, characters are copied verbatim and mapped one to one, and the line break after
     * each line is appended.
     */
    private TextContent code(Node n, String literal) {
        ParagraphBuilder b = new ParagraphBuilder();
        List<SourceSpan> spans = n.getSourceSpans();
        if (spans.isEmpty()) return b.finish();
        // Fenced blocks start their content on the line after the opening fence.
        int first = spans.get(0).getLineIndex() + (n instanceof FencedCodeBlock ? 1 : 0);
        Map<Integer, SourceSpan> byLine = new HashMap<>();
        // Keyed by line index; a later span on the same line replaces an earlier one.
        for (SourceSpan sp : spans) byLine.put(sp.getLineIndex(), sp);
        // The -1 limit keeps a trailing empty element, which the loop bound leaves out, so a
        // literal ending in a newline yields one row per line.
        String[] output = literal.split("\n", -1);
        for (int row = 0; row < output.length - 1; row++) {
            int lineIndex = first + row;
            int e = lineEnd(lineIndex);
            SourceSpan sp = byLine.get(lineIndex);
            int pos = sp == null ? e : at(sp);
            String source = raw.substring(pos, e).replace('\0', '\uFFFD');
            String target = output[row];
            // Matching from the end finds the part of the line copied unchanged; whatever target
            // has before that part must come from a tab the parser expanded into spaces.
            int suffix = 0;
            while (suffix < source.length() && suffix < target.length()
                    && source.charAt(source.length() - suffix - 1) == target.charAt(target.length() - suffix - 1)) suffix++;
            int consumed = source.length() - suffix;
            int expanded = target.length() - suffix;
            if (expanded > 0) {
                int tab = consumed - 1;
                // Example: source "\tx" and target "  x" share suffix "x", so consumed is 1 and
                // expanded 2; the tab at index 0 becomes the two spaces, both mapped to that tab.
                // Any other mismatch stops conversion.
                if (tab < 0 || source.charAt(tab) != '\t' || !target.substring(0, expanded).matches(" +"))
                    throw new IllegalStateException("CommonMark code缩进来源不一致");
                b.append(target.substring(0, expanded), pos + tab, pos + tab + 1, CODE_STYLE, null);
            }
            verbatim(b, pos + consumed, e, CODE_STYLE, null);
            // The newline appended after each line maps to that line's LF, CR or CRLF; a last line
            // without a break gets none.
            if (e < raw.length() && (raw.charAt(e) == '\n' || raw.charAt(e) == '\r')) {
                int q = e + 1;
                if (raw.charAt(e) == '\r' && q < raw.length() && raw.charAt(q) == '\n') q++;
                b.append("\n", e, q, CODE_STYLE, null);
            }
        }
        return b.finish();
    }

    /**
     * A piece of output text and the raw range it stands for.
     */
    private static final class Unit { final String text; final int start, end; Unit(String text, int start, int end) { this.text = text; this.start = start; this.end = end; } }

    /**
     * Splits the node's projected raw text into one unit per code point; with breaks true, each
     * line break, CRLF counted once, becomes a single space unit spanning it, as code spans need.
     */
    private List<Unit> rawUnits(Node node, boolean breaks) {
        SourceProjection projection = SourceProjection.of(node, raw, lines, breaks);
        List<Unit> out = new ArrayList<>();
        for (int p = 0; p < projection.text.length(); ) {
            int q = p + Character.charCount(projection.text.codePointAt(p));
            String value = projection.text.substring(p, q);
            if (breaks && (value.equals("\r") || value.equals("\n"))) {
                q = SourceProjection.newlineEnd(projection.text, p);
                value = " ";
            }
            out.add(new Unit(value, projection.start(p), projection.end(q)));
            p = q;
        }
        return out;
    }

    /**
     * Copies raw[s, e) one code point at a time, each mapped to its own range, with NUL shown as
     * U+FFFD.
     */
    private void verbatim(ParagraphBuilder output, int s, int e, MarkdownStyleIntent style, TextContent.Link link) {
        for (int p = s; p < e; ) {
            int q = p + Character.charCount(raw.codePointAt(p));
            output.append(raw.substring(p, q).replace('\0', '\uFFFD'), p, q, style, link);
            p = q;
        }
    }

    /**
     * Appends text only when a line break directly follows prev, mapped to that LF, CR or CRLF.
     */
    private void newlineBetween(ParagraphBuilder output, SourceSpan prev, SourceSpan next, String text, MarkdownStyleIntent style, TextContent.Link link) {
        int p = at(prev) + prev.getLength();
        if (p < raw.length() && (raw.charAt(p) == '\r' || raw.charAt(p) == '\n')) {
            int e = p + 1;
            if (raw.charAt(p) == '\r' && e < raw.length() && raw.charAt(e) == '\n') e++;
            output.append(text, p, e, style, link);
        }
    }

    /**
     * Re-derives a Text node's literal from raw units, undoing escapes and entities so each output
     * unit keeps its raw range, checks the result against the parser's literal, then emits it with
     * autolinks.
     */
    private void text(ParagraphBuilder output, Node n, MarkdownStyleIntent style, TextContent.Link link, boolean auto) {
        List<Unit> units = rawUnits(n, false);
        List<Unit> decoded = new ArrayList<>();
        for (int i = 0; i < units.size(); ) {
            Unit u = units.get(i);
            // NUL becomes U+FFFD over its own raw character.
            if (u.text.equals("\0")) { decoded.add(new Unit("\uFFFD", u.start, u.end)); i++; continue; }
            // A backslash before ASCII punctuation merges into one unit holding only the
            // punctuation, so "\*" outputs "*" over both raw characters; before letters, digits or
            // spaces the backslash stays.
            if (u.text.equals("\\") && i + 1 < units.size() && units.get(i + 1).text.length() == 1
                    && units.get(i + 1).text.charAt(0) >= '!' && units.get(i + 1).text.charAt(0) <= '~'
                    && !Character.isLetterOrDigit(units.get(i + 1).text.charAt(0))) {
                Unit next = units.get(i + 1);
                decoded.add(new Unit(next.text, u.start, next.end));
                i += 2;
                continue;
            }
            if (u.text.equals("&")) {
                int j = i + 1;
                StringBuilder entity = new StringBuilder("&");
                // Gathers at most 49 following units that are contiguous in raw, stopping at the
                // first ';', so an entity never spans a gap in the projection.
                while (j < units.size() && j - i < 50 && units.get(j).start == units.get(j - 1).end) {
                    entity.append(units.get(j).text);
                    if (units.get(j).text.equals(";")) break;
                    j++;
                }
                String named = entity.toString();
                // Only well-formed entity syntax reaches the decoder; if the text comes back
                // unchanged the '&' stays literal and later units are decoded normally. "&amp;"
                // becomes one "&" unit spanning five raw characters.
                String expanded = named.matches("&(?:#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[A-Za-z][A-Za-z0-9]*);")
                        ? Html5Entities.entityToString(named) : named;
                if (!expanded.equals(named)) {
                    decoded.add(new Unit(expanded, u.start, units.get(j).end));
                    i = j + 1;
                    continue;
                }
            }
            decoded.add(u); i++;
        }
        String expected = ((Text) n).getLiteral();
        int decodedLength = 0;
        for (Unit u : decoded) decodedLength += u.text.length();
        // The parser's literal can lack trailing spaces or tabs that raw still has, so trailing
        // whitespace units are dropped while the decoded text is longer.
        while (decodedLength > expected.length() && !decoded.isEmpty()) {
            Unit last = decoded.get(decoded.size() - 1);
            if (!last.text.equals(" ") && !last.text.equals("\t")) break;
            decoded.remove(decoded.size() - 1);
            decodedLength -= last.text.length();
        }
        StringBuilder s = new StringBuilder();
        for (Unit u : decoded) s.append(u.text);
        // Any remaining difference means the units and the literal disagree, and conversion stops
        // rather than emit misplaced positions.
        if (!s.toString().equals(((Text) n).getLiteral()))
            throw new IllegalStateException("CommonMark Text 来源解码不一致: " + n.getSourceSpans());
        List<LinkSpan> autoLinks = new ArrayList<>();
        // Autolink offsets index the decoded string s, whose length equals the summed unit lengths
        // walked below.
        if (auto) for (LinkSpan a : AUTOLINK.extractLinks(s)) autoLinks.add(a);
        int logical = 0, ai = 0;
        TextContent.Link active = null;
        for (Unit u : decoded) {
            // logical is the decoded offset of the current unit; passing a link's end moves to the
            // next link and drops the current Link object.
            while (ai < autoLinks.size() && logical >= autoLinks.get(ai).getEndIndex()) { ai++; active = null; }
            TextContent.Link current = link;
            if (ai < autoLinks.size()) {
                LinkSpan a = autoLinks.get(ai);
                if (logical >= a.getBeginIndex() && logical < a.getEndIndex()) {
                    if (active == null) {
                        // One Link object is reused for the whole span, so ParagraphBuilder merges
                        // it into a single link span; email targets gain a mailto: prefix.
                        String target = s.substring(a.getBeginIndex(), a.getEndIndex());
                        active = new TextContent.Link(a.getType() == LinkType.EMAIL ? "mailto:" + target : target);
                    }
                    current = active;
                }
            }
            // Autolinked or explicitly linked text is underlined.
            MarkdownStyleIntent resolved = current == null ? style : style.underline();
            output.append(u.text, u.start, u.end, resolved, current);
            logical += u.text.length();
        }
    }

    /**
     * Reconstructs a code span from raw units with line breaks as spaces, removes the backtick
     * fences and the single padding space, then checks the result against the parser's literal.
     */
    private void inlineCode(ParagraphBuilder output, Node n, String literal, MarkdownStyleIntent style, TextContent.Link link) {
        style = style.mono();
        List<Unit> units = rawUnits(n, true);
        // Backtick units are stripped from both ends without comparing fence lengths, so the
        // literal check below is what rejects a wrong split.
        int begin = 0, end = units.size();
        while (begin < end && units.get(begin).text.equals("`")) begin++;
        while (end > begin && units.get(end - 1).text.equals("`")) end--;
        // One space comes off each side only when both ends are spaces and some unit is not a
        // space; for "`` ` ``" the inner units " ` " become "`".
        if (end - begin >= 3 && units.get(begin).text.equals(" ") && units.get(end - 1).text.equals(" ")) {
            boolean nonspace = false;
            for (int i = begin; i < end; i++) if (!units.get(i).text.equals(" ")) nonspace = true;
            if (nonspace) { begin++; end--; }
        }
        StringBuilder decoded = new StringBuilder();
        for (int i = begin; i < end; i++) decoded.append(units.get(i).text);
        if (!decoded.toString().equals(literal)) throw new IllegalStateException("CommonMark Code 来源解码不一致");
        for (int i = begin; i < end; i++) { Unit u = units.get(i); output.append(u.text, u.start, u.end, style, link); }
    }

    /**
     * Per-paragraph state for HTML tags that CommonMark hands over as separate inline tokens: a
     * stack of open tag frames that change style, link and semantics for later nodes, and an
     * optional <code> capture parsed as HTML when it closes.
     */
    private final class InlineHtmlSession {
        private final Node contentNode;
        final ParagraphBuilder output;
        private final List<HtmlFrame> htmlFrames = new ArrayList<>();
        /**
         * Built on first need from the whole content node and reused for every capture in the
         * paragraph.
         */
        private HtmlSource contentSource;
        /**
         * Non-null from an opening <code> until its closing tag or the paragraph end.
         */
        private HtmlCodeCapture capture;

        InlineHtmlSession(Node contentNode, ParagraphBuilder output) {
            this.contentNode = contentNode;
            this.output = output;
        }

        /**
         * True when any open frame is script or style, which hides all content after it.
         */
        boolean htmlSuppressed() {
            for (HtmlFrame frame : htmlFrames) if (frame.suppressed) return true;
            return false;
        }

        /**
         * Innermost open HTML link, or null.
         */
        TextContent.Link htmlLink() {
            for (int i = htmlFrames.size() - 1; i >= 0; i--) if (htmlFrames.get(i).link != null) return htmlFrames.get(i).link;
            return null;
        }

        /**
         * A Markdown link takes precedence over any HTML link around it.
         */
        TextContent.Link link(TextContent.Link markdown) {
            return markdown == null ? htmlLink() : markdown;
        }

        /**
         * Applies every open frame's style from outermost to innermost, then underlines when any
         * link applies.
         */
        MarkdownStyleIntent style(MarkdownStyleIntent markdown, TextContent.Link link) {
            MarkdownStyleIntent style = markdown;
            for (HtmlFrame frame : htmlFrames) style = htmlStyle(frame.tag, style);
            return link(link) == null ? style : style.underline();
        }

        void endSemantic(SemanticRun semantic) {
            if (capture == null) output.end(semantic);
            // While an HTML code span is being captured, the semantic ends once the capture is flushed.
            else capture.endingSemantics.add(semantic);
        }

        /**
         * Frames still open at paragraph end get their semantics closed at the current text end;
         * the frame list itself is left as is.
         */
        void endSemantics() {
            for (HtmlFrame frame : htmlFrames) output.end(frame.semantic);
        }

        /**
         * Parses the captured source, from the end of the opening <code> up to end, as HTML and
         * appends it in code mode with the style and link the capture began with; semantics whose
         * end was deferred are closed after that text.
         */
        void finishHtml(int end) {
            if (capture == null) return;
            if (contentSource == null) contentSource = htmlSource(contentNode);
            // Takes the captured raw range out of the paragraph's HTML source.
            HtmlSource source = contentSource.sliceOriginal(capture.start, end);
            List<club.jalsavex.uilib.shadow.org.jsoup.nodes.Node> nodes = source.parse();
            htmlParseDiagnostics(source);
            for (club.jalsavex.uilib.shadow.org.jsoup.nodes.Node node : nodes)
                htmlInline(node, source, output, style(capture.style, capture.link), link(capture.link), true);
            for (SemanticRun semantic : capture.endingSemantics) output.end(semantic);
            capture = null;
        }

        /**
         * Handles one inline HTML token: closing tags pop frames, opening tags push a frame or act
         * at once for br and img, and a token jsoup turns into no element is reported and kept as
         * text unless it is a comment.
         */
        void token(HtmlInline token, MarkdownStyleIntent style, TextContent.Link link) {
            int s = MarkdownAdapter.this.start(token), e = MarkdownAdapter.this.end(token);
            String literal = token.getLiteral();
            Matcher closing = HTML_CLOSE.matcher(literal);
            if (closing.matches()) {
                String tag = closing.group(1).toLowerCase(Locale.ROOT);
                // During a capture every closing tag other than </code> belongs to the captured
                // source; </code> ends the capture just before itself.
                if (capture != null) {
                    if (!tag.equals("code")) return;
                    finishHtml(s);
                }
                // Searches from the innermost frame; an unmatched closing tag changes nothing.
                for (int i = htmlFrames.size() - 1; i >= 0; i--)
                    if (htmlFrames.get(i).tag.equals(tag)) {
                        // Close the matching frame together with every frame opened after it.
                        for (int j = i; j < htmlFrames.size(); j++)
                            output.end(htmlFrames.get(j).semantic);
                        htmlFrames.subList(i, htmlFrames.size()).clear();
                        break;
                    }
                return;
            }
            // Opening tags inside a capture are left for finishHtml to parse with the captured
            // text.
            if (capture != null) return;
            HtmlSource source = htmlSource(token);
            List<club.jalsavex.uilib.shadow.org.jsoup.nodes.Node> nodes = source.parse();
            Element element = null;
            for (club.jalsavex.uilib.shadow.org.jsoup.nodes.Node node : nodes) if (node instanceof Element) { element = (Element) node; break; }
            if (element == null) {
                // Comments are dropped silently; other unparsable tokens stay visible unless
                // hidden by script or style.
                if (!literal.startsWith("<!--")) {
                    diagnose(s, e, "无法解释的 HTML 行内内容，保留原文");
                    if (!htmlSuppressed()) verbatim(output, s, e, style(style, link), link(link));
                }
                return;
            }
            String tag = element.normalName();
            htmlAttributes(element, source);
            if (tag.equals("script") || tag.equals("style")) diagnose(s, e, "HTML 非正文内容不显示");
            else if (!htmlSupported(tag)) diagnose(s, e, "忽略未知 HTML 容器，保留正文");
            // Inside hidden content, tags still push frames so their closing tags pair up, but
            // those frames carry no link or semantic.
            if (htmlSuppressed()) htmlFrames.add(new HtmlFrame(tag, null, null));
            else if (tag.equals("br")) output.append("\n", s, e, style(style, link), link(link));
            else if (tag.equals("img")) htmlImage(element, source, output, style(style, link), link(link));
            else {
                TextContent.Link target = tag.equals("a") && element.hasAttr("href")
                        ? new TextContent.Link(element.attr("href"), element.attr("title")) : null;
                // An opening tag is a leaf of its own; the frame stays open until the matching closing tag.
                htmlFrames.add(new HtmlFrame(tag, target, output.begin(htmlSemantic(tag))));
                // The capture begins at the raw end of this opening tag.
                if (tag.equals("code")) capture = new HtmlCodeCapture(e, htmlStyle("code", style), link);
                // Void elements and tokens ending in "/>" close their frame at once, leaving an
                // empty semantic run that finish drops.
                if (element.tag().isEmpty() || literal.endsWith("/>")) {
                    output.end(htmlFrames.get(htmlFrames.size() - 1).semantic);
                    htmlFrames.remove(htmlFrames.size() - 1);
                }
            }
        }
    }

    /**
     * Where a <code> capture began, the Markdown style and link in force then, and the semantics
     * that close only after the captured text is flushed.
     */
    private static final class HtmlCodeCapture {
        final int start;
        final MarkdownStyleIntent style;
        final TextContent.Link link;
        final List<SemanticRun> endingSemantics = new ArrayList<>();
        HtmlCodeCapture(int start, MarkdownStyleIntent style, TextContent.Link link) {
            this.start = start;
            this.style = style;
            this.link = link;
        }
    }

    /**
     * A range of output text sharing one style and one link.
     */
    private static final class StyleRun { final int start; int end; final MarkdownStyleIntent style; final TextContent.Link link; StyleRun(int start, int end, MarkdownStyleIntent style, TextContent.Link link) { this.start = start; this.end = end; this.style = style; this.link = link; } }
    /**
     * An output range for one semantic kind; end stays at start until closed, and finished stops
     * later end calls from moving it.
     */
    private static final class SemanticRun { final int start; int end; final TextSemanticSpan.Kind kind; boolean finished; SemanticRun(int start, TextSemanticSpan.Kind kind) { this.start = start; end = start; this.kind = kind; } }
    /**
     * Accumulates output text with a raw start and end for every UTF-16 character, plus style
     * runs, link spans, inline objects and semantic runs, and turns them into a TextContent mapped
     * back to the input.
     */
    private final class ParagraphBuilder {
        final StringBuilder value = new StringBuilder(); final List<Integer> starts = new ArrayList<>(); final List<Integer> ends = new ArrayList<>();
        final List<StyleRun> styleRuns = new ArrayList<>(); final List<TextContent.LinkSpan> links = new ArrayList<>(); final List<InlineContent> objects = new ArrayList<>();
        final List<SemanticRun> semantics = new ArrayList<>();

        SemanticRun begin(TextSemanticSpan.Kind kind) {
            if (kind == null) return null;
            SemanticRun run = new SemanticRun(value.length(), kind);
            semantics.add(run);
            return run;
        }

        /**
         * Closing is idempotent: only the first call sets the end, and null runs are ignored.
         */
        void end(SemanticRun run) { if (run != null && !run.finished) { run.end = value.length(); run.finished = true; } }

        /**
         * Every character of text gets the same raw range [s, e), so a multi-character replacement
         * such as an entity maps as a whole; empty text adds nothing.
         */
        void append(String text, int s, int e, MarkdownStyleIntent style, TextContent.Link link) {
            if (text.isEmpty()) return;
            int p = value.length(); value.append(text);
            for (int i = 0; i < text.length(); i++) { starts.add(s); ends.add(e); }
            StyleRun previous = styleRuns.isEmpty() ? null : styleRuns.get(styleRuns.size() - 1);
            // Adjacent text with the same style key and the same Link object extends the last run
            // instead of starting a new one.
            if (previous != null && previous.style.key == style.key && previous.link == link && previous.end == p) previous.end = value.length();
            else styleRuns.add(new StyleRun(p, value.length(), style, link));
            if (link != null) {
                int last = links.size() - 1;
                // Link spans merge only when contiguous and sharing the same Link object, so two
                // separate links to one target stay separate.
                if (last >= 0 && links.get(last).end == p && links.get(last).link == link) {
                    TextContent.LinkSpan old = links.remove(last); links.add(new TextContent.LinkSpan(old.start, value.length(), link));
                } else links.add(new TextContent.LinkSpan(p, value.length(), link));
            }
        }

        /**
         * Builds the mapped input from the per-character ranges, records as gaps the raw ranges no
         * output character covers, then attaches styles, links, objects and non-empty semantic
         * spans.
         */
        TextContent finish() {
            int[] ss = starts.stream().mapToInt(Integer::intValue).toArray();
            int[] es = ends.stream().mapToInt(Integer::intValue).toArray();
            List<TextInput.SourceSegment> gaps = new ArrayList<>();
            int p = 0;
            // Steps by code point so a surrogate pair is checked once, through its first
            // character's range.
            for (int i = 0; i < ss.length; ) {
                int next = i + Character.charCount(value.codePointAt(i));
                // A gap is an empty output position covering skipped raw text; for raw "*x*" with
                // output "x" mapped to 1..2, the gaps are 0..1 before index 0 and 2..3 after the
                // end.
                if (ss[i] > p) gaps.add(new TextInput.SourceSegment(i, i, p, ss[i], true));
                p = es[i];
                i = next;
            }
            if (p < raw.length()) gaps.add(new TextInput.SourceSegment(value.length(), value.length(), p, raw.length(), true));
            TextInput mapped = TextInput.fromMapped(input, value.toString(), ss, es, gaps);
            List<TextStyleOverrideSpan> styles = new ArrayList<>();
            for (StyleRun run : styleRuns) styles.add(new TextStyleOverrideSpan(run.start, run.end, run.style.declaration));
            StyledText styled = new StyledText(mapped, raw, styles, TextStyleOverride.INHERIT, Collections.emptyList());
            List<TextSemanticSpan> semanticSpans = new ArrayList<>();
            // Runs never closed end at the text end; runs covering no text are dropped.
            for (SemanticRun run : semantics) {
                end(run);
                if (run.end > run.start) semanticSpans.add(new TextSemanticSpan(run.start, run.end, run.kind));
            }
            return TextContent.paragraph(new ParagraphContent(styled, links, objects, semanticSpans));
        }
    }

    /**
     * Detects bare URLs and email addresses in plain text; no other link types are extracted.
     */
    private static final LinkExtractor AUTOLINK = LinkExtractor.builder().linkTypes(EnumSet.of(LinkType.URL, LinkType.EMAIL)).build();
}
