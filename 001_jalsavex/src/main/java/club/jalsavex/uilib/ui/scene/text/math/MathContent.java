/*
 * Turns math source into an immutable result in two stages: macro expansion runs first, and
 * MathParser builds a Node tree from the expanded tokens only when expansion reports no
 * diagnostics. Expansion diagnostics become "macro"-stage layout diagnostics, and a parser Failure
 * becomes a single diagnostic; in both of these cases root stays null. The expansion outputs are
 * stored on every result, whether or not parsing succeeded. ParserBridge maps positions in the
 * concatenated token text back to source spans, and Node with its Payload classes forms the tree
 * held in root.
 */
package club.jalsavex.uilib.ui.scene.text.math;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Parsed math source: the macro expansion results, diagnostics and the AST root.
 */
public final class MathContent {
    public final String source;
    /**
     * Built by the constructor as an unmodifiable copy; parse passes an empty list only on the
     * path where the parser returned a root.
     */
    public final List<MathLayout.Diagnostic> diagnostics;
    /**
     * This field and the five below are assigned straight from the expansion result without
     * copying here, unlike diagnostics, and they are set even when root is null.
     */
    public final List<MathLexer.Token> expandedTokens;
    public final List<MathLexer.Token> tagTokens;
    public final MathMacros nextMacros;
    public final List<MathMacroExpander.RowTag> rowTags;
    public final List<MathMacroExpander.EnvironmentHeader> environmentHeaders;
    public final List<MathMacroExpander.Message> macroMessages;
    /**
     * Null whenever parse produced diagnostics, from either expansion or the parser.
     */
    final Node root;

    private MathContent(String source, Node root, List<MathLayout.Diagnostic> diagnostics,
                        MathMacroExpander.Result expansion) {
        this.source = source;
        this.root = root;
        this.expandedTokens = expansion.tokens;
        this.tagTokens = expansion.tagTokens;
        this.nextMacros = expansion.nextMacros;
        this.rowTags = expansion.rowTags;
        this.environmentHeaders = expansion.environmentHeaders;
        this.macroMessages = expansion.messages;
        this.diagnostics = Collections.unmodifiableList(new ArrayList<>(diagnostics));
    }

    /**
     * Same as the two-argument form, starting from MathMacros.empty().
     */
    public static MathContent parse(String source) { return parse(source, MathMacros.empty()); }

    public static MathContent parse(String source, MathMacros macros) {
        // The null check runs before any expansion, so a null source fails at once with a
        // NullPointerException naming "source".
        Objects.requireNonNull(source, "source"); MathMacroExpander.Result expansion = MathMacroExpander.expand(source, macros);
        // Any expansion diagnostic stops here without running the parser; each one keeps its
        // source span and message but is relabelled with stage "macro".
        if (!expansion.diagnostics.isEmpty()) {
            List<MathLayout.Diagnostic> out = new ArrayList<>(); for (MathMacroExpander.Diagnostic d : expansion.diagnostics) out.add(new MathLayout.Diagnostic("macro", d.sourceStart, d.sourceEnd, d.message));
            return new MathContent(source, null, out, expansion);
        }
        // The parser gets the expanded tokens, the source length, and the row tags and environment
        // headers that the expander collected; the tag tokens go to parse itself.
        MathParser parser = new MathParser(expansion.tokens, source.length(), expansion.rowTags, expansion.environmentHeaders);
        // Only MathParser.Failure is caught; its diagnostic is rebuilt with the same stage, span
        // and message as the single entry, and any other exception propagates out of parse.
        try { return new MathContent(source, parser.parse(expansion.tagTokens), Collections.emptyList(), expansion); }
        catch (MathParser.Failure failure) { MathLayout.Diagnostic d = failure.diagnostic; int[] span = {d.start, d.end}; return new MathContent(source, null, Collections.singletonList(new MathLayout.Diagnostic(d.stage, span[0], span[1], d.message)), expansion); }
    }

    /**
     * Flattens a token list into one string whose characters each remember a source span, so that
     * positions in that string can be turned back into source offsets.
     */
    static final class ParserBridge {
        /**
         * text, starts and ends always have the same length: starts[i] and ends[i] are the span of
         * the token that produced text.charAt(i).
         */
        final String text; final int[] starts, ends; final int sourceLength;
        ParserBridge(List<MathLexer.Token> tokens, int sourceLength) {
            // sourceLength is kept so that span can answer even when there are no characters at
            // all.
            this.sourceLength = sourceLength; StringBuilder value = new StringBuilder(); List<Integer> startList = new ArrayList<>(); List<Integer> endList = new ArrayList<>();
            for (int i = 0; i < tokens.size(); i++) {
                MathLexer.Token token = tokens.get(i); String tokenText = token.text;
                // Every character of a token gets the whole token's span, so a six-character token
                // spanning source 3..9 adds six entries of 3 and 9.
                for (int n = 0; n < tokenText.length(); n++) { value.append(tokenText.charAt(n)); startList.add(token.sourceStart); endList.add(token.sourceEnd); }
                // The inserted space is given the control word's own span, so text stays aligned
                // with starts and ends; a following token with empty text never triggers the
                // insertion.
                if (tokenText.matches("\\\\[A-Za-z@]+") && i + 1 < tokens.size() && !tokens.get(i + 1).text.isEmpty() && MathLexer.letter(tokens.get(i + 1).text.charAt(0))) {
                    // A control-word token followed by a letter must not lex as one name (`\sinx`).
                    value.append(' '); startList.add(token.sourceStart); endList.add(token.sourceEnd);
                }
            }
            // The boxed lists are unpacked into plain int arrays once, so that span can index into
            // them directly.
            text = value.toString(); starts = new int[startList.size()]; ends = new int[endList.size()];
            for (int i = 0; i < starts.length; i++) { starts[i] = startList.get(i); ends[i] = endList.get(i); }
        }
        /**
         * Maps a half-open range of text positions to a source span. For example, with starts
         * {0,0,4} and ends {3,3,5}, span(1,3) takes the minimum start 0 and the maximum end 5,
         * giving {0,5}, while span(3,3) gives the point {5,5}.
         */
        int[] span(int start, int end) {
            // With no characters every range maps to the end of the source. Otherwise s is clamped
            // into 0..length and e into s..length, so a reversed or out-of-range request becomes
            // an empty range.
            if (starts.length == 0) return new int[] {sourceLength, sourceLength}; int s = Math.max(0, Math.min(start, starts.length)), e = Math.max(s, Math.min(end, starts.length));
            // An empty range becomes a zero-width point: the start of the character at s, or the
            // last character's end when s is at the end of the text.
            if (s == e) { int p = s == starts.length ? ends[s - 1] : starts[s]; return new int[] {p, p}; }
            // The minimum and maximum are taken over every covered character rather than the first
            // and last alone.
            int lo = starts[s], hi = ends[s]; for (int i = s + 1; i < e; i++) { lo = Math.min(lo, starts[i]); hi = Math.max(hi, ends[i]); }
            return new int[] {lo, hi};
        }
        /**
         * Rebuilds the tree so that every node's start and end pass through span; kind, value and
         * payload are reused, while the children and the first, second and third slots are
         * remapped recursively.
         */
        Node remap(Node node) {
            // A null slot returns null, so absent children stay absent. The recursion goes as deep
            // as the tree.
            if (node == null) return null; List<Node> children = new ArrayList<>(); for (Node child : node.children) children.add(remap(child)); int[] range = span(node.start, node.end);
            return new Node(node.kind, range[0], range[1], node.value, children, remap(node.first), remap(node.second), remap(node.third), node.payload);
        }
    }

    /** Kinds of AST node. */
    enum Kind { ROW, GLYPH, TEXT, EMBED, FRAC, BINOM, GENFRAC, DELIMITED, DELIMITER, MIDDLE, ROOT, SCRIPTS, FONT, STYLE, SPACE, OPERATOR,
                ARRAY, ACCENT, OVERUNDER, XARROW, HORIZBRACE, COLOR, SIZE, CLASSIFY, PHANTOM, BOX, RAISE, RULE, MATHCHOICE, VCENTER,
                LAP, SMASH, ENCLOSE, PMB, HTMLMATHML, VERB, UNSUPPORTED, TAG, LINEBREAK, INTERNAL }

    /**
     * Immutable tree node. children is an ordered list, first, second and third are optional
     * single-node slots, and payload carries kind-specific data and may be null.
     */
    static final class Node {
        final Kind kind; final int start, end; final String value; final List<Node> children; final Node first, second, third; final Payload payload;
        /**
         * Convenience form that leaves payload null.
         */
        Node(Kind kind, int start, int end, String value, List<Node> children, Node first, Node second, Node third) { this(kind, start, end, value, children, first, second, third, null); }
        /**
         * A null children list is stored as an empty list; any other list is copied into an
         * unmodifiable snapshot.
         */
        Node(Kind kind, int start, int end, String value, List<Node> children, Node first, Node second, Node third, Payload payload) { this.kind = kind; this.start = start; this.end = end; this.value = value; this.children = immutable(children == null ? Collections.emptyList() : children); this.first = first; this.second = second; this.third = third; this.payload = payload; }
    }

    /**
     * Returns an unmodifiable copy, so later changes to the argument do not show through; a null
     * argument fails when the copy is made.
     */
    static <T> List<T> immutable(List<T> values) { return Collections.unmodifiableList(new ArrayList<>(values)); }
    /**
     * Marker interface with no methods, implemented by each Spec class here except ColumnSpec,
     * RowSpec and LineSpec, which are only held inside ArraySpec.
     */
    interface Payload { }
    static final class GlyphSpec implements Payload { final String originalToken, mode, atomGroup, catalogFont, replacement, styledFont; GlyphSpec(String token, String mode, String group, String font, String replacement, String styledFont) { originalToken = token; this.mode = mode; atomGroup = group; catalogFont = font; this.replacement = replacement; this.styledFont = styledFont; } }
    static final class FractionSpec implements Payload { final String leftDelimiter, rightDelimiter, style, align; final boolean hasBar, continued; final MathDimension thickness; FractionSpec(String left, String right, String style, String align, boolean bar, boolean continued, MathDimension thickness) { leftDelimiter=left; rightDelimiter=right; this.style=style; this.align=align; hasBar=bar; this.continued=continued; this.thickness=thickness; } }
    static final class DelimiterSpec implements Payload { final String originalToken, atomGroup; final int size; DelimiterSpec(String token, String group, int size) { originalToken = token; atomGroup = group; this.size = size; } }
    static final class OperatorSpec implements Payload { final String originalToken, limits; final boolean symbol, defaultLimits, alwaysHandleSupSub; final GlyphSpec symbolFacts; OperatorSpec(String token, String limits, boolean symbol, boolean defaultLimits, boolean always) { this(token, limits, symbol, defaultLimits, always, null); } OperatorSpec(String token, String limits, boolean symbol, boolean defaultLimits, boolean always, GlyphSpec symbolFacts) { originalToken=token; this.limits=limits; this.symbol=symbol; this.defaultLimits=defaultLimits; alwaysHandleSupSub=always; this.symbolFacts=symbolFacts; } }
    static final class FontSpec implements Payload { final String font, mode; FontSpec(String font, String mode) { this.font=font; this.mode=mode; } }
    static final class StyleSpec implements Payload { final String style; StyleSpec(String style) { this.style=style; } }
    static final class SizeSpec implements Payload { final int size; SizeSpec(int size) { this.size=size; } }
    static final class ColorSpec implements Payload { final String css; ColorSpec(String css) { this.css=css; } }
    static final class ClassSpec implements Payload { final String atomGroup; final boolean characterBox; ClassSpec(String group, boolean characterBox) { atomGroup=group; this.characterBox=characterBox; } }
    static final class SpaceSpec implements Payload { final MathDimension dimension; final boolean nonBreaking, allowBreak; final GlyphSpec symbolFacts; SpaceSpec(MathDimension dimension, boolean nonBreaking, boolean allowBreak) { this(dimension, nonBreaking, allowBreak, null); } SpaceSpec(MathDimension dimension, boolean nonBreaking, boolean allowBreak, GlyphSpec symbolFacts) { this.dimension=dimension; this.nonBreaking=nonBreaking; this.allowBreak=allowBreak; this.symbolFacts=symbolFacts; } }
    static final class DecorationSpec implements Payload { final String command; final boolean below, stretchy, shifty; DecorationSpec(String command, boolean below, boolean stretchy, boolean shifty) { this.command=command; this.below=below; this.stretchy=stretchy; this.shifty=shifty; } }
    static final class BoxSpec implements Payload { final MathDimension width, height, shift; final String background, border; final boolean keepWidth, keepHeight, keepDepth, visible; BoxSpec(MathDimension width, MathDimension height, MathDimension shift, String background, String border, boolean keepWidth, boolean keepHeight, boolean keepDepth, boolean visible) { this.width=width; this.height=height; this.shift=shift; this.background=background; this.border=border; this.keepWidth=keepWidth; this.keepHeight=keepHeight; this.keepDepth=keepDepth; this.visible=visible; } }
    static final class VerbSpec implements Payload { final boolean starred; VerbSpec(boolean starred) { this.starred=starred; } }
    /**
     * reason is always the fixed text "trust=false", whatever command is given.
     */
    static final class UnsupportedSpec implements Payload { final String command, reason; UnsupportedSpec(String command) { this.command=command; reason="trust=false"; } }
    static final class TagSpec implements Payload { final boolean displayRequired, parenthesized; TagSpec(boolean displayRequired, boolean parenthesized) { this.displayRequired=displayRequired; this.parenthesized=parenthesized; } }
    static final class ColumnSpec { enum Type { ALIGN, SOLID, DASHED, INSERT } final Type type; final String align; final double preGap, postGap; final int insertChild; ColumnSpec(Type type, String align, double preGap, double postGap, int insertChild) { this.type=type; this.align=align; this.preGap=preGap; this.postGap=postGap; this.insertChild=insertChild; } }
    static final class RowSpec { final int firstCell, cellCount, tagChild; final MathDimension gapAfter; final boolean automaticTag; RowSpec(int firstCell, int count, MathDimension gapAfter, int tagChild, boolean automaticTag) { this.firstCell=firstCell; cellCount=count; this.gapAfter=gapAfter; this.tagChild=tagChild; this.automaticTag=automaticTag; } }
    static final class LineSpec { final int beforeRow; final boolean dashed; LineSpec(int beforeRow, boolean dashed) { this.beforeRow=beforeRow; this.dashed=dashed; } }
    /**
     * rows, columns and lines are stored through immutable, so they are snapshots and must not be
     * null.
     */
    static final class ArraySpec implements Payload { final String environment, cellStyle, separation, leftDelimiter, rightDelimiter; final List<RowSpec> rows; final List<ColumnSpec> columns; final List<LineSpec> lines; final double stretch; final boolean displayRequired, inlineAutoDisplay, addJot, outerSpacing, singleRow;
        ArraySpec(String environment, String cellStyle, String separation, String left, String right, List<RowSpec> rows, List<ColumnSpec> columns, List<LineSpec> lines, double stretch, boolean displayRequired, boolean inlineAutoDisplay, boolean addJot, boolean outerSpacing, boolean singleRow) { this.environment=environment; this.cellStyle=cellStyle; this.separation=separation; leftDelimiter=left; rightDelimiter=right; this.rows=immutable(rows); this.columns=immutable(columns); this.lines=immutable(lines); this.stretch=stretch; this.displayRequired=displayRequired; this.inlineAutoDisplay=inlineAutoDisplay; this.addJot=addJot; this.outerSpacing=outerSpacing; this.singleRow=singleRow; }
    }
}
