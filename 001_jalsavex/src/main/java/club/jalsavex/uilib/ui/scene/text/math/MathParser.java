/*
 * Builds a tree of MathContent.Node values, each with a source span, from a lexer token list by
 * recursive descent. row() gathers items until a boundary set by an immutable Context. atom()
 * picks a brace group, a symbol, a literal glyph or a catalog function, and postfix() attaches
 * scripts. Functions read their arguments from the catalog registration and go to one builder per
 * type; \begin reads cells and rows and joins on the tags and headers from the macro expander,
 * matched by environment ordinal. The index cursor and the embeds set are shared mutable state,
 * and every error is thrown as a Failure carrying a parse diagnostic.
 */
package club.jalsavex.uilib.ui.scene.text.math;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MathParser {
    /**
     * Unchecked exception thrown by error() for every parse problem. It stops the whole parse and
     * carries a "parse" diagnostic over the start and end source offsets of the offending token.
     */
    static final class Failure extends RuntimeException {
        final MathLayout.Diagnostic diagnostic;

        Failure(int start, int end, String message) {
            super(message);
            this.diagnostic = new MathLayout.Diagnostic("parse", start, end, message);
        }
    }

    /**
     * SCRIPT_TOKENS and SCRIPT_BASES are read in parallel by index: postfix swaps the character at
     * position i of SCRIPT_TOKENS for the character at position i of SCRIPT_BASES, so both must
     * keep the same order and length when edited. A character that is also in SUBSCRIPTS starts a
     * subscript run; any other SCRIPT_TOKENS character starts a superscript run.
     */
    private static final String SCRIPT_TOKENS = "\u208a\u208b\u208c\u208d\u208e\u2080\u2081\u2082\u2083\u2084\u2085\u2086\u2087\u2088\u2089\u2090\u2091\u2095\u1d62\u2c7c\u2096\u2097\u2098\u2099\u2092\u209a\u1d63\u209b\u209c\u1d64\u1d65\u2093\u1d66\u1d67\u1d68\u1d69\u1d6a\u207a\u207b\u207c\u207d\u207e\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079\u1d2c\u1d2e\u1d30\u1d31\u1d33\u1d34\u1d35\u1d36\u1d37\u1d38\u1d39\u1d3a\u1d3c\u1d3e\u1d3f\u1d40\u1d41\u2c7d\u1d42\u1d43\u1d47\u1d9c\u1d48\u1d49\u1da0\u1d4d\u02b0\u2071\u02b2\u1d4f\u02e1\u1d50\u207f\u1d52\u1d56\u02b3\u02e2\u1d57\u1d58\u1d5b\u02b7\u02e3\u02b8\u1dbb\u1d5d\u1d5e\u1d5f\u1d60\u1d61\u1dbf";
    private static final String SCRIPT_BASES = "+-=()0123456789aehijklmnoprstuvx\u03b2\u03b3\u03c1\u03d5\u03c7+-=()0123456789ABDEGHIJKLMNOPRTUVWabcdefghijklmnoprstuvwxyz\u03b2\u03b3\u03b4\u03d5\u03c7\u03b8";
    private static final String SUBSCRIPTS = "\u208a\u208b\u208c\u208d\u208e\u2080\u2081\u2082\u2083\u2084\u2085\u2086\u2087\u2088\u2089\u2090\u2091\u2095\u1d62\u2c7c\u2096\u2097\u2098\u2099\u2092\u209a\u1d63\u209b\u209c\u1d64\u1d65\u2093\u1d66\u1d67\u1d68\u1d69\u1d6a";

    private final List<MathLexer.Token> tokens;
    private final int sourceLength;
    /**
     * Set of \embed identifiers seen so far. It is passed unchanged to every subparser, so an id
     * must be unique across the main parse, tag parses and Unicode-script parses together.
     */
    private final Set<String> embeds;
    private final List<MathMacroExpander.RowTag> rowTags;
    private final List<MathMacroExpander.EnvironmentHeader> environmentHeaders;
    /**
     * Cursor into tokens. Only take() moves it, and it never goes past tokens.size(); node() uses
     * the value at entry and at exit of a construct to compute source spans.
     */
    private int index;

    /**
     * Immutable parse state; each helper returns a copy with one change. mode is "math" or "text".
     * stop is the token that closes the current group, where empty means none. cell makes & and
     * \end end the row, and \\ as well unless singleCell. left makes \right end the row. leftDepth
     * counts open \left fences so \middle is accepted, and depth is the recursion level checked in
     * nested().
     */
    private static final class Context {
        final String mode;
        final String stop;
        final boolean cell;
        final boolean left;
        final boolean singleCell;
        final int leftDepth;
        final int depth;

        Context() {
            this("math", "", false, false, false, 0, 0);
        }

        private Context(String mode, String stop, boolean cell, boolean left, boolean singleCell,
                int leftDepth, int depth) {
            this.mode = mode;
            this.stop = stop;
            this.cell = cell;
            this.left = left;
            this.singleCell = singleCell;
            this.leftDepth = leftDepth;
            this.depth = depth;
        }

        Context nested() {
            return new Context(mode, stop, cell, left, singleCell, leftDepth, depth + 1);
        }

        Context mode(String value) {
            return new Context(value, stop, cell, left, singleCell, leftDepth, depth);
        }

        /**
         * A brace or bracket group clears cell and left, so an & or \right inside braces does not
         * end the surrounding cell or fence. leftDepth is kept, so \middle is still accepted
         * inside braces within a \left group.
         */
        Context group(String end) {
            return new Context(mode, end, false, false, singleCell, leftDepth, depth);
        }

        Context fence() {
            return new Context(mode, stop, cell, true, singleCell, leftDepth + 1, depth);
        }

        /**
         * Cell contexts drop any outer stop token and the fence flag, so only cell boundaries end
         * a cell. leftDepth is carried over unchanged.
         */
        Context cell(boolean singleRow) {
            return new Context(mode, "", true, false, singleRow, leftDepth, depth);
        }
    }

    // 每次进入分组都限制公式树深度，避免畸形输入耗尽线程栈。
    private Context nested(Context context) {
        // The root Context has depth 0 and each row() or unbraced argument adds one. 64 levels are
        // allowed and level 65 fails, at the token about to be read.
        Context child = context.nested();
        if (child.depth > 64) {
            throw error(peek(), "公式嵌套超过64层");
        }
        return child;
    }

    /**
     * Entry point for formulas without environment tags or headers: a fresh embeds set and empty
     * tag and header lists.
     */
    MathParser(List<MathLexer.Token> tokens, int sourceLength) {
        this(tokens, sourceLength, new HashSet<String>(),
                Collections.<MathMacroExpander.RowTag>emptyList(),
                Collections.<MathMacroExpander.EnvironmentHeader>emptyList());
    }

    MathParser(List<MathLexer.Token> tokens, int sourceLength, List<MathMacroExpander.RowTag> rowTags,
            List<MathMacroExpander.EnvironmentHeader> headers) {
        this(tokens, sourceLength, new HashSet<String>(), rowTags, headers);
    }

    private MathParser(List<MathLexer.Token> tokens, int sourceLength, Set<String> embeds,
            List<MathMacroExpander.RowTag> rowTags,
            List<MathMacroExpander.EnvironmentHeader> headers) {
        this.tokens = tokens;
        this.sourceLength = sourceLength;
        this.embeds = embeds;
        this.rowTags = rowTags;
        this.environmentHeaders = headers;
    }

    /**
     * The root context has no stop token and is neither a cell nor a fence, so the top row should
     * run to the end; any leftover token means it stopped early. A non-empty tagTokens list is
     * parsed on its own and wrapped with the body in a TAG node. The final copy stretches the root
     * span to 0..sourceLength, so leading and trailing spaces are covered.
     */
    MathContent.Node parse(List<MathLexer.Token> tagTokens) {
        MathContent.Node result = row(new Context(), false);
        if (index != tokens.size()) {
            throw error(peek(), "多余的结构终点");
        }
        if (!tagTokens.isEmpty()) {
            MathContent.Node tag = subparse(tagTokens);
            result = new MathContent.Node(MathContent.Kind.TAG, 0, sourceLength, "", null,
                    result, tag, null, new MathContent.TagSpec(true, false));
        }
        return new MathContent.Node(result.kind, 0, sourceLength,
                result.value, result.children, result.first, result.second, result.third, result.payload);
    }

    /**
     * A subparser starts at index 0 of its own list but shares embeds, rowTags and
     * environmentHeaders. Its spans come from the given tokens' offsets, while EOF tokens use the
     * same sourceLength.
     */
    private MathContent.Node subparse(List<MathLexer.Token> values) {
        MathParser p = new MathParser(values, sourceLength, embeds, rowTags, environmentHeaders);
        return p.row(new Context(), false);
    }

    /**
     * Past the end, a synthetic token with text "EOF" and a zero-width span at sourceLength is
     * returned. Boundary checks can then compare text() without range tests.
     */
    private MathLexer.Token peek() {
        return index < tokens.size() ? tokens.get(index) : new MathLexer.Token("EOF", sourceLength, sourceLength, "");
    }

    private String text() {
        return peek().text;
    }

    private MathLexer.Token take() {
        MathLexer.Token t = peek();
        if (index < tokens.size()) {
            index++;
        }
        return t;
    }

    /**
     * Spaces arrive as tokens whose text is a single " ". Math-mode boundaries and argument
     * readers skip them; text-mode rows keep them as atoms.
     */
    private void spaces() {
        while (text().equals(" ")) {
            take();
        }
    }

    private Failure error(MathLexer.Token token, String message) {
        return new Failure(token.sourceStart, token.sourceEnd, message);
    }

    private void expect(String value) {
        if (!text().equals(value)) {
            throw error(peek(), "Expected " + value + ", got " + text());
        }
        take();
    }

    /**
     * Span of a node built from tokens[from, index). It starts at token from's start, or at
     * sourceLength if from is at the end, and widens over every consumed token. For example,
     * from=3 with tokens 3 (10..11) and 4 (11..14) consumed gives 10..14; if nothing was consumed
     * the span is zero-width at that start.
     */
    private MathContent.Node node(MathContent.Kind kind, int from, String value,
            List<MathContent.Node> children, MathContent.Node first, MathContent.Node second,
            MathContent.Node third, MathContent.Payload payload) {
        int lo = from < tokens.size() ? tokens.get(from).sourceStart : sourceLength;
        int hi = lo;
        for (int n = from; n < index && n < tokens.size(); n++) {
            lo = Math.min(lo, tokens.get(n).sourceStart);
            hi = Math.max(hi, tokens.get(n).sourceEnd);
        }
        return new MathContent.Node(kind, lo, hi, value, children, first, second, third, payload);
    }

    // row 持有分组词法状态；单元格边界不吞掉 &、\\、\end 等交给外层环境处理。
    private MathContent.Node row(Context context, boolean stopInfix) {
        // Each pass checks the boundary, then whether the next token is infix; any other token
        // becomes a \middle delimiter or a scripted atom. With stopInfix false, an infix turns
        // everything read so far into a numerator. With stopInfix true (a denominator or a
        // declaration body), the row ends just before the infix so the caller sees it. Text-mode
        // rows get hyphen and quote ligatures afterwards.
        context = nested(context);
        int from = index;
        List<MathContent.Node> body = new ArrayList<>();
        while (!rowBoundary(context)) {
            if (rowInfix(context) == null) {
                if (!consumeMiddle(context, body)) {
                    body.add(rowAtom(context));
                }
                continue;
            }
            if (!stopInfix) {
                reduceInfix(context, from, body);
            }
            break;
        }
        if (context.mode.equals("text")) {
            formLigatures(body);
        }
        return node(MathContent.Kind.ROW, from, "", body, null, null, null, null);
    }

    /**
     * Math mode drops spaces before testing, so they never end up in the body. A "}" that is not
     * the active stop token has no open group to close, so it is an error here, even inside a
     * bracket group that stops on "]".
     */
    private boolean rowBoundary(Context context) {
        if (context.mode.equals("math")) {
            spaces();
        }
        String t = text();
        if (t.equals("EOF") || (!context.stop.isEmpty() && t.equals(context.stop))
                || context.cell && cellBoundary(context, t)
                || context.left && t.equals("\\right")) {
            return true;
        }
        if (t.equals("}")) {
            throw error(peek(), "多余的闭合分组");
        }
        return false;
    }

    /**
     * & and \end always end a cell. \\ ends it only in multi-row environments; in a single-row
     * environment the \\ token reaches atom() instead.
     */
    private boolean cellBoundary(Context context, String t) {
        return t.equals("&") || !context.singleCell && t.equals("\\\\") || t.equals("\\end");
    }

    /**
     * The mode check runs before anything is consumed, so a disallowed infix is reported at its
     * own token.
     */
    private MathCommandCatalog.Function rowInfix(Context context) {
        MathCommandCatalog.Function f = MathCommandCatalog.findFunction(text());
        if (f != null && f.infix) {
            requireFunctionMode(context, peek(), f);
            return f;
        }
        return null;
    }

    /**
     * \above also reads a size right after the token. The numerator keeps the items read so far,
     * but its span runs from the row start to the current index, so it includes the infix token.
     * The denominator row stops at a second infix, which is then rejected. The body is replaced by
     * a single fraction node.
     */
    private void reduceInfix(Context context, int from, List<MathContent.Node> body) {
        String t = take().text;
        MathDimension size = t.equals("\\above") ? dimension(false) : null;
        MathContent.Node numerator = node(MathContent.Kind.ROW, from, "", body, null, null, null, null);
        MathContent.Node denominator = row(context, true);
        MathCommandCatalog.Function following = MathCommandCatalog.findFunction(text());
        if (following != null && following.infix) {
            throw error(peek(), "同一分组只能有一个 infix 分式");
        }
        body.clear();
        body.add(fraction(from, infixName(t), numerator, denominator, size, null, null, "auto", false));
    }

    /**
     * Any infix token other than the five named ones maps to "above", which is the case for \above
     * itself.
     */
    private String infixName(String token) {
        switch (token) {
            case "\\over": return "frac";
            case "\\choose": return "binom";
            case "\\atop": return "atop";
            case "\\brace": return "brace";
            case "\\brack": return "brack";
            default: return "above";
        }
    }

    /**
     * Accepted only inside at least one \left (leftDepth > 0); otherwise atom() later rejects
     * \middle as a structural token. The delimiter after it is given the "rel" group and size 0.
     */
    private boolean consumeMiddle(Context context, List<MathContent.Node> body) {
        if (context.leftDepth == 0 || !text().equals("\\middle")) {
            return false;
        }
        MathCommandCatalog.Function f = MathCommandCatalog.findFunction(text());
        if (context.mode.equals("text") && !f.allowedInText) {
            throw error(peek(), "命令不允许在 text mode: " + text());
        }
        int from = index;
        take();
        MathContent.Node delimiter = delimiter(from, MathContent.Kind.MIDDLE, "rel", 0);
        body.add(delimiter);
        return true;
    }

    /**
     * Text mode reads plain atoms with no scripts. In math mode a leading ^, _ or ' gets an empty
     * zero-width ROW as its base, since atom() rejects ^ and _, so input like "^2" still parses.
     */
    private MathContent.Node rowAtom(Context context) {
        if (!context.mode.equals("math")) {
            return atom(context);
        }
        String t = text();
        MathContent.Node base = t.equals("^") || t.equals("_") || t.equals("'")
                ? new MathContent.Node(MathContent.Kind.ROW, peek().sourceStart, peek().sourceStart,
                        "", null, null, null, null)
                : atom(context);
        return postfix(context, base);
    }

    /**
     * Joins adjacent GLYPH nodes whose original tokens are the same "-", "'" or "`". Three hyphens
     * in a row form "---", other pairs form a doubled token, and this happens only if the text
     * symbol table has that sequence. A joined node's original token is the sequence itself, so it
     * never joins again. For example, four hyphens give "---" followed by "-".
     */
    private void formLigatures(List<MathContent.Node> body) {
        for (int n = 0; n + 1 < body.size(); n++) {
            MathContent.Node a = body.get(n);
            MathContent.Node b = body.get(n + 1);
            if (a.kind != MathContent.Kind.GLYPH || b.kind != MathContent.Kind.GLYPH) {
                continue;
            }
            String token = original(a);
            if (!token.equals("-") && !token.equals("'") && !token.equals("`") || !original(b).equals(token)) {
                continue;
            }
            int count = token.equals("-") && n + 2 < body.size()
                    && body.get(n + 2).kind == MathContent.Kind.GLYPH
                    && original(body.get(n + 2)).equals("-") ? 3 : 2;
            String sequence = count == 3 ? "---" : token + token;
            MathSymbols.Entry e = MathSymbols.find("text", sequence);
            if (e == null) {
                continue;
            }
            int lo = a.start;
            int hi = a.end;
            for (int part = 1; part < count; part++) {
                MathContent.Node component = body.get(n + part);
                lo = Math.min(lo, component.start);
                hi = Math.max(hi, component.end);
            }
            MathContent.Node joined = new MathContent.Node(MathContent.Kind.GLYPH, lo, hi,
                    e.replace, null, null, null, null,
                    new MathContent.GlyphSpec(sequence, "text", e.group, e.font, e.replace, null));
            body.subList(n, n + count).clear();
            body.add(n, joined);
        }
    }

    /**
     * An optional argument that does not start with "[" returns null without consuming anything. A
     * braced or bracketed argument is parsed as a group and rebuilt so its span covers the
     * delimiters. An unbraced argument is one atom at one more depth level; catalog commands not
     * allowed as arguments must be grouped. A "primitive" argument is that atom itself, other
     * types wrap it in a one-child ROW, and "hbox" parses as text and wraps the result in a
     * textstyle STYLE.
     */
    private MathContent.Node argument(Context context, String type, boolean optional) {
        spaces();
        if (optional && !text().equals("[")) {
            return null;
        }
        if (type.equals("math") || type.equals("text") || type.equals("hbox")) {
            context = context.mode(type.equals("hbox") ? "text" : type);
        }
        int from = index;
        MathContent.Node n;
        if (text().equals(optional ? "[" : "{")) {
            take();
            n = row(context.group(optional ? "]" : "}"), false);
            expect(optional ? "]" : "}");
            n = node(MathContent.Kind.ROW, from, "", n.children, null, null, null, null);
        } else {
            if (text().equals("EOF")) {
                throw error(peek(), "缺少命令参数");
            }
            MathCommandCatalog.Function f = MathCommandCatalog.findFunction(text());
            if (f != null && !f.allowedInArgument) {
                throw error(peek(), "命令参数需要分组: " + text());
            }
            n = atom(nested(context));
            if (!type.equals("primitive")) {
                n = node(MathContent.Kind.ROW, from, "", Collections.singletonList(n), null, null, null, null);
            }
        }
        if (type.equals("hbox")) {
            n = node(MathContent.Kind.STYLE, from, "textstyle", null, n, null, null,
                    new MathContent.StyleSpec("text"));
        }
        return n;
    }

    /**
     * Returns the raw token texts joined together, without parsing. An absent optional argument
     * gives null, and an unbraced argument gives one token's text. nesting counts the argument's
     * own bracket kind. In an optional argument, braces counts {} pairs and a "]" inside braces
     * does not close. For example, "[a{]}b]" yields "a{]}b". The combined depth is capped at 64,
     * and running out of tokens is reported at the opening token.
     */
    private String literal(boolean optional) {
        spaces();
        if (optional && !text().equals("[")) {
            return null;
        }
        String open = optional ? "[" : "{";
        String close = optional ? "]" : "}";
        if (!text().equals(open)) {
            if (text().equals("EOF") || text().equals("}") || text().equals("&")) {
                throw error(peek(), "缺少字面参数");
            }
            // 未加分组的字面参数只取单个 token 的原文。
            return take().text;
        }
        MathLexer.Token start = take();
        int nesting = 1;
        int braces = 0;
        StringBuilder value = new StringBuilder();
        while (index < tokens.size()) {
            MathLexer.Token t = take();
            if (optional) {
                // 可选参数的内容可以包含配对花括号，闭合方括号必须在该花括号层级外。
                if (t.text.equals("{")) {
                    ++braces;
                } else if (t.text.equals("}")) {
                    if (--braces < 0) {
                        throw error(t, "字面参数分组错配");
                    }
                }
            }
            if (!optional || braces == 0) {
                if (t.text.equals(open)) {
                    ++nesting;
                }
                if (t.text.equals(close) && --nesting == 0) {
                    return value.toString();
                }
            }
            if (nesting + braces > 64) {
                throw error(t, "字面参数嵌套超过64层");
            }
            value.append(t.text);
        }
        throw error(start, "字面参数分组未闭合");
    }

    /**
     * Optional or braced sizes are read as literal text. Otherwise tokens are added while the
     * joined text still looks like sign, digits or dot, at most two letters, and spaces. Reading
     * stops right after the second letter. For tokens "3", ".", "5", "p", "t", "x" this yields
     * "3.5pt" and leaves "x". Parse errors are reported at the first token of the size.
     */
    private MathDimension dimension(boolean optional) {
        spaces();
        int from = index;
        String value;
        if (optional || text().equals("{")) {
            value = literal(optional);
        } else {
            StringBuilder s = new StringBuilder();
            while (index < tokens.size()) {
                String next = s.toString() + text();
                if (!next.matches("[+-]? *[0-9.]* *[a-z]{0,2} *")) {
                    break;
                }
                s.append(take().text);
                if (s.toString().matches(".*[a-z]{2} *")) {
                    break;
                }
            }
            value = s.toString();
        }
        if (value == null) {
            return null;
        }
        try {
            return MathDimension.parse(value, !optional);
        } catch (IllegalArgumentException e) {
            throw error(from < tokens.size() ? tokens.get(from) : peek(), e.getMessage());
        }
    }

    /**
     * Holds one parsed argument. Only the field for the argument's type is set; all stay null for
     * an absent optional argument.
     */
    private static final class Arg {
        MathContent.Node node;
        String literal;
        MathDimension dimension;
    }

    /**
     * "size" gives a dimension, "raw", "url" and "color" give literal text, and every other type
     * gives a parsed node.
     */
    private Arg arg(Context context, String type, boolean optional) {
        Arg a = new Arg();
        if (type.equals("size")) {
            a.dimension = dimension(optional);
        } else if (type.equals("raw") || type.equals("url") || type.equals("color")) {
            a.literal = literal(optional);
            // 颜色参数接受 #rgb、可省略 # 的 6 位十六进制和颜色名；裸 6 位十六进制补上 #。
            if (type.equals("color") && a.literal != null) {
                // For example, "ff8800" becomes "#ff8800" and "#abc" is kept. "abc" passes as a
                // colour name rather than as hex, while "123" and "#abcd" are rejected.
                if (!a.literal.matches("(?i)(#[a-f0-9]{3}|#?[a-f0-9]{6}|[a-z]+)")) {
                    throw error(peek(), "Invalid color: " + a.literal);
                }
                if (a.literal.matches("(?i)[a-f0-9]{6}")) {
                    a.literal = "#" + a.literal;
                }
            }
        } else {
            a.node = argument(context, type, optional);
        }
        return a;
    }

    /**
     * The order of checks matters. A "{" starts a group, and the tokens that cannot begin an atom
     * are rejected before anything is consumed. After take(), the special \embed and \verb tokens
     * and text-mode math shifts come before the catalog lookup. Structural tokens are rejected
     * only when the catalog has no function for them, and then come control-sequence symbols and
     * literal characters.
     */
    private MathContent.Node atom(Context context) {
        int from = index;
        MathLexer.Token token = peek();
        String t = token.text;
        if (t.equals("{")) {
            return argument(context, "primitive", false);
        }
        if (t.equals("EOF") || t.equals("}") || t.equals("^") || t.equals("_")) {
            throw error(token, "数学原子缺失");
        }
        take();
        // The id is a literal argument. It must be non-empty and not yet in the shared embeds set,
        // so a repeated id fails even if its first use was in a tag or script subparse.
        if (t.equals("\\embed")) {
            String id = literal(false);
            if (id.isEmpty()) {
                throw error(token, "嵌入标识为空");
            }
            if (!embeds.add(id)) {
                throw error(token, "重复嵌入标识: " + id);
            }
            return node(MathContent.Kind.EMBED, from, id, null, null, null, null, null);
        }
        // The token holds the whole verbatim form: a \verb or \verb* prefix (p characters), one
        // delimiter, the content and a closing delimiter. For "\verb|ab|" (length 9), p=5 and
        // substring(6, 8) gives "ab". A bare "\verb" skips this branch and reaches the catalog.
        if (t.startsWith("\\verb") && !t.equals("\\verb")) {
            boolean star = t.startsWith("\\verb*");
            int p = star ? 6 : 5;
            if (t.length() <= p + 1) {
                throw error(token, "verb 缺少定界文本");
            }
            return node(MathContent.Kind.VERB, from, t.substring(p + 1, t.length() - 1), null,
                    null, null, null, new MathContent.VerbSpec(star));
        }
        // In text mode, $ or \( opens an inline math row that stops on the matching closer. The
        // result is wrapped in a textstyle STYLE node.
        if (context.mode.equals("text") && (t.equals("$") || t.equals("\\("))) {
            MathContent.Node body = row(context.mode("math").group(t.equals("$") ? "$" : "\\)"), false);
            expect(t.equals("$") ? "$" : "\\)");
            return node(MathContent.Kind.STYLE, from, "textstyle", null, body, null, null,
                    new MathContent.StyleSpec("text"));
        }
        MathCommandCatalog.Function f = MathCommandCatalog.findFunction(t);
        if (f != null) {
            return function(context, from, token, f);
        }
        if (t.equals("&") || t.equals("\\\\") || t.equals("#") || t.equals("$")
                || t.equals("\\right") || t.equals("\\middle")) {
            throw error(token, "结构 token 不在有效上下文: " + t);
        }
        if (t.startsWith("\\")) {
            MathSymbols.Entry symbol = MathSymbols.find(context.mode, t);
            if (symbol == null) {
                throw error(token, "Undefined control sequence: " + t);
            }
            return glyph(context, from, t, symbol);
        }
        // A lone surrogate half cannot form a full code point, so codePointAt returns it unchanged
        // and this range check catches it.
        int cp = t.codePointAt(0);
        if (cp >= 0xD800 && cp <= 0xDFFF) {
            throw error(token, "孤立UTF-16代理项");
        }
        return literalGlyph(context, from, t);
    }

    /**
     * Characters that are neither symbols nor styled letters are NFD-decomposed, and trailing
     * chars in 0x0300..0x036F are split off as accents. With no marks, an ASCII character needs a
     * symbol entry, while other characters become anonymous text. A character that is only marks
     * has no base. Bases i and j are swapped for fixed alternative characters before lookup.
     */
    private MathContent.Node literalGlyph(Context context, int from, String original) {
        String normalized = original;
        if (MathSymbols.find(context.mode, original) == null && styledFont(original) == null) {
            normalized = Normalizer.normalize(original, Normalizer.Form.NFD);
        }
        int baseEnd = normalized.length();
        while (baseEnd > 0 && normalized.charAt(baseEnd - 1) >= 0x0300
                && normalized.charAt(baseEnd - 1) <= 0x036F) {
            --baseEnd;
        }
        if (baseEnd == normalized.length()) {
            MathSymbols.Entry e = MathSymbols.find(context.mode, original);
            if (e == null && original.codePointAt(0) < 0x80) {
                throw error(tokens.get(from), "Unexpected character: " + original);
            }
            return glyph(context, from, original, e);
        }
        if (baseEnd == 0) {
            throw error(tokens.get(from), "组合重音缺少base");
        }
        String base = normalized.substring(0, baseEnd);
        if (base.equals("i")) {
            base = "\u0131";
        } else if (base.equals("j")) {
            base = "\u0237";
        }
        MathContent.Node result = glyph(context, from, base, MathSymbols.find(context.mode, base));
        // 带重音的原文字保留为 originalToken。
        MathContent.GlyphSpec facts = (MathContent.GlyphSpec) result.payload;
        result = new MathContent.Node(result.kind, result.start, result.end, result.value, result.children,
                result.first, result.second, result.third,
                new MathContent.GlyphSpec(original, facts.mode, facts.atomGroup,
                        facts.catalogFont, facts.replacement, facts.styledFont));
        // marks, math and text are parallel by index: the mark at position k maps to math[k] or
        // text[k], depending on mode.
        String marks = "\u0301\u0300\u0308\u0303\u0304\u0306\u030C\u0302\u0307\u030A\u030B\u0327";
        String[] math = {"acute", "grave", "ddot", "tilde", "bar", "breve", "check",
                "hat", "dot", "mathring", "H", "c"};
        String[] text = {"'", "`", "\"", "~", "=", "u", "v", "^", ".", "r", "H", "c"};
        // Each mark wraps the result in another ACCENT node, so the first mark after the base is
        // innermost. A mark not in the list fails the whole character.
        for (int n = baseEnd; n < normalized.length(); n++) {
            int mark = marks.indexOf(normalized.charAt(n));
            if (mark < 0) {
                throw error(tokens.get(from), "Unknown accent: " + normalized.charAt(n));
            }
            String command = context.mode.equals("text") ? text[mark] : math[mark];
            result = node(MathContent.Kind.ACCENT, from, command, null, result, null, null,
                    new MathContent.DecorationSpec(command, false, false, true));
        }
        return result;
    }

    /**
     * Chooses the atom group. Non-ASCII characters with no entry and no styled font become
     * "textord" and their spec mode is "text". Other unknown characters are "mathord" if they are
     * letters outside text mode, else "textord". Known symbols use their entry's group. A
     * styled-font character keeps its own text as the value. "spacing" gives a SPACE node, with a
     * no-break flag for \nobreak, "\ " and ~, and "op-token" gives a one-token OPERATOR.
     */
    private MathContent.Node glyph(Context context, int from, String t, MathSymbols.Entry e) {
        boolean anonymousText = e == null && t.codePointAt(0) >= 0x80 && styledFont(t) == null;
        String group = anonymousText ? "textord"
                : e == null ? (!context.mode.equals("text")
                        && Character.isLetter(t.codePointAt(0)) ? "mathord" : "textord") : e.group;
        String value = styledFont(t) == null && e != null && e.replace != null ? e.replace : t;
        MathContent.GlyphSpec spec = new MathContent.GlyphSpec(
                t, anonymousText ? "text" : context.mode, group,
                e == null ? null : e.font, e == null ? t : e.replace, styledFont(t));
        if (group.equals("spacing")) {
            return node(MathContent.Kind.SPACE, from, value, null, null, null, null,
                    new MathContent.SpaceSpec(null, t.equals("\\nobreak") || t.equals("\\ ") || t.equals("~"),
                            t.equals("\\allowbreak"), spec));
        }
        if (group.equals("op-token")) {
            return node(MathContent.Kind.OPERATOR, from, value, null, null, null, null,
                    new MathContent.OperatorSpec(t, "default", true, true, false, spec));
        }
        return node(MathContent.Kind.GLYPH, from, value, null, null, null, null, spec);
    }

    /**
     * Each font covers a fixed stride of code points: 52 in the first range, 58 in the second, 10
     * in the third. For example, 0x1D400 + 52 gives index 1, "mathit". The upper bounds keep
     * indexes inside each array: 676/52 tops out at 12 of 13 entries, 290/58 at 4 of 5, and 49/10
     * at 4 of 5. Gaps between ranges give null.
     */
    private String styledFont(String text) {
        int cp = text.codePointAt(0);
        if (cp >= 0x1D400 && cp < 0x1D6A4) {
            String[] fonts = {"mathbf", "mathit", "boldsymbol", "mathscr", "mathboldscr", "mathfrak", "mathbb",
                    "mathboldfrak", "mathsf", "mathboldsf", "mathsfit", "mathboldsfit", "mathtt"};
            return fonts[(cp - 0x1D400) / 52];
        }
        if (cp >= 0x1D6A8 && cp < 0x1D7CA) {
            return (new String[]{"mathbf", "mathit", "boldsymbol", "mathboldsf", "mathboldsfit"})[(cp - 0x1D6A8) / 58];
        }
        if (cp >= 0x1D7CE && cp <= 0x1D7FF) {
            return (new String[]{"mathbf", "mathbb", "mathsf", "mathboldsf", "mathtt"})[(cp - 0x1D7CE) / 10];
        }
        return null;
    }

    // 后缀脚本按原顺序扫描，重复的同类脚本报错而不是静默覆盖。
    private MathContent.Node postfix(Context context, MathContent.Node base) {
        // ^ and _ take a primitive argument each, in either order. A run of primes becomes \prime
        // glyphs in one superscript row, and a ^ right after it joins that row. A prime after ^ is
        // a double superscript, and ^ after primes is a duplicate. A run of Unicode script
        // characters of one kind is mapped to base characters and parsed by a subparser.
        int scriptFrom = index;
        MathContent.Node upper = null;
        MathContent.Node lower = null;
        String limits = "default";
        boolean changed = false;
        while (true) {
            spaces();
            String t = text();
            if (t.equals("^") || t.equals("_")) {
                MathLexer.Token mark = take();
                if (t.equals("^") && upper != null || t.equals("_") && lower != null) {
                    throw error(mark, "重复的同类脚本");
                }
                MathContent.Node n = argument(context, "primitive", false);
                if (t.equals("^")) {
                    upper = n;
                } else {
                    lower = n;
                }
                changed = true;
            } else if (t.equals("'")) {
                if (upper != null) {
                    throw error(peek(), "Double superscript");
                }
                int from = index;
                List<MathContent.Node> primes = new ArrayList<>();
                while (text().equals("'")) {
                    int p = index;
                    take();
                    primes.add(glyph(context, p, "\\prime", MathSymbols.find("math", "\\prime")));
                }
                if (text().equals("^")) {
                    take();
                    primes.add(argument(context, "primitive", false));
                }
                upper = node(MathContent.Kind.ROW, from, "", primes, null, null, null, null);
                changed = true;
            } else if (t.length() == 1 && SCRIPT_TOKENS.indexOf(t) >= 0) {
                int from = index;
                boolean isSub = SUBSCRIPTS.indexOf(t) >= 0;
                List<MathLexer.Token> script = new ArrayList<>();
                while (text().length() == 1 && SCRIPT_TOKENS.indexOf(text()) >= 0
                        && SUBSCRIPTS.indexOf(text()) >= 0 == isSub) {
                    MathLexer.Token original = take();
                    String baseToken = String.valueOf(SCRIPT_BASES.charAt(SCRIPT_TOKENS.indexOf(original.text)));
                    script.add(new MathLexer.Token(baseToken, original.sourceStart, original.sourceEnd, ""));
                }
                MathContent.Node n = subparse(script);
                if (isSub) {
                    lower = n;
                } else {
                    upper = n;
                }
                changed = true;
            } else if (t.equals("\\limits") || t.equals("\\nolimits")) {
                MathLexer.Token mark = take();
                if (base.kind != MathContent.Kind.OPERATOR) {
                    throw error(mark, "上下限指令只能跟随算子");
                }
                MathContent.OperatorSpec op = (MathContent.OperatorSpec) base.payload;
                if (op.originalToken.equals("\\operatorname@") && !op.alwaysHandleSupSub) {
                    continue;
                }
                limits = t.substring(1);
                changed = true;
            } else if (!changed) {
                return base;
            } else {
                MathContent.OperatorSpec op = base.payload instanceof MathContent.OperatorSpec
                        ? (MathContent.OperatorSpec) base.payload : null;
                int lo = base.start;
                int hi = base.end;
                for (int n = scriptFrom; n < index; n++) {
                    lo = Math.min(lo, tokens.get(n).sourceStart);
                    hi = Math.max(hi, tokens.get(n).sourceEnd);
                }
                return new MathContent.Node(MathContent.Kind.SCRIPTS, lo, hi, limits, null,
                        base, upper, lower, op == null ? null : new MathContent.OperatorSpec(
                                op.originalToken, limits, op.symbol, op.defaultLimits, op.alwaysHandleSupSub,
                                op.symbolFacts));
            }
        }
    }

    /**
     * Mode is checked first. Structural commands and scope declarations return before any
     * arguments are read, and declarations take the rest of the row as their body. All other
     * functions read their arguments, and the list is split with optional arguments first, as
     * readFunctionArguments orders them.
     */
    private MathContent.Node function(Context context, int from, MathLexer.Token token,
            MathCommandCatalog.Function f) {
        requireFunctionMode(context, token, f);
        String name = functionName(token.text);
        MathContent.Node structure = structuralCommand(context, from, token, name, f.type);
        if (structure != null) {
            return structure;
        }
        if (scopeDeclaration(f)) {
            return declarationScope(context, from, name, f.type);
        }
        List<Arg> parameters = readFunctionArguments(context, f);
        return functionFamily(context, from, token, name, f,
                parameters.subList(0, f.numOptionalArgs),
                parameters.subList(f.numOptionalArgs, parameters.size()));
    }

    private void requireFunctionMode(Context context, MathLexer.Token token, MathCommandCatalog.Function f) {
        if (context.mode.equals("text") ? !f.allowedInText : !f.allowedInMath) {
            throw error(token, "命令不允许在 " + context.mode + " mode: " + token.text);
        }
    }

    /**
     * A token starting with two backslashes loses both, so the line-break token itself gives an
     * empty name. Other control sequences lose one backslash, and plain tokens are returned as
     * they are.
     */
    private String functionName(String token) {
        if (token.startsWith("\\\\")) {
            return token.substring(2);
        }
        return token.startsWith("\\") ? token.substring(1) : token;
    }

    /**
     * \begin starts an environment. A stray \end, \middle or \right-type token has no matching
     * opener here. \hline and \hdashline are consumed by horizontalLines inside arrays, so meeting
     * them here means they are outside one. A null result tells function() to go on.
     */
    private MathContent.Node structuralCommand(Context context, int from, MathLexer.Token token,
            String name, String type) {
        String t = token.text;
        if (t.equals("\\begin")) {
            return environment(context, from, token);
        }
        if (t.equals("\\end") || type.equals("middle") || type.equals("leftright-right")) {
            throw error(token, "错配结构命令: " + t);
        }
        switch (type) {
            case "leftright":
                return delimitedGroup(context, from, token);
            case "delimsizing":
                return sizedDelimiter(from, name);
            case "internal":
                return internalCommand(from, token, name);
            default:
                if (t.equals("\\hline") || t.equals("\\hdashline")) {
                    throw error(token, t + " valid only within array environment");
                }
                if (t.equals("\\]") || t.equals("\\)")) {
                    throw error(token, "Unexpected closing math delimiter: " + t);
                }
                return null;
        }
    }

    /**
     * from points at the \left token, so the DELIMITED span starts there. The body row is a fence,
     * so only \right ends it at this level; a missing \right is reported at the \left token.
     */
    private MathContent.Node delimitedGroup(Context context, int from, MathLexer.Token left) {
        MathContent.Node opening = delimiter(from, MathContent.Kind.DELIMITER, "open", 0);
        MathContent.Node body = row(context.fence(), false);
        if (!text().equals("\\right")) {
            throw error(left, "left 缺少同组 right");
        }
        int rightFrom = index;
        take();
        MathContent.Node closing = delimiter(rightFrom, MathContent.Kind.DELIMITER, "close", 0);
        return node(MathContent.Kind.DELIMITED, from, "", null, opening, body, closing, null);
    }

    /**
     * The longer prefixes are tested first because "Big" also prefixes "Bigg". For example,
     * "Biggl" gives size 4 and group open, "bigm" gives 1 and rel, and "Big" gives 2 and ord.
     */
    private MathContent.Node sizedDelimiter(int from, String name) {
        int size = name.startsWith("Bigg") ? 4 : name.startsWith("bigg") ? 3
                : name.startsWith("Big") ? 2 : 1;
        String group = name.endsWith("l") ? "open" : name.endsWith("r") ? "close"
                : name.endsWith("m") ? "rel" : "ord";
        return delimiter(from, MathContent.Kind.DELIMITER, group, size);
    }

    /**
     * Only \relax may reach the parser as an internal command. Any other internal command should
     * have been handled during macro expansion and is reported here.
     */
    private MathContent.Node internalCommand(int from, MathLexer.Token token, String name) {
        if (!name.equals("relax")) {
            throw error(token, "宏执行命令未在展开层消费: " + token.text);
        }
        return node(MathContent.Kind.INTERNAL, from, name, null, null, null, null, null);
    }

    /**
     * Styling, sizing and zero-argument font commands act on the rest of the row instead of taking
     * an argument.
     */
    private boolean scopeDeclaration(MathCommandCatalog.Function f) {
        return f.type.equals("styling")
                || f.type.equals("sizing")
                || f.type.equals("font") && f.numArgs == 0;
    }

    /**
     * The body stops before an infix token, so in "{\small a \over b}" the size covers only "a"
     * and the outer row builds the fraction. "displaystyle" becomes style "display", and a
     * zero-argument font such as "rm" becomes "mathrm".
     */
    private MathContent.Node declarationScope(Context context, int from, String name, String type) {
        MathContent.Node body = row(context, true);
        switch (type) {
            case "styling":
                return node(MathContent.Kind.STYLE, from, name, null, body, null, null,
                        new MathContent.StyleSpec(name.replace("style", "")));
            case "sizing":
                return node(MathContent.Kind.SIZE, from, name, null, body, null, null,
                        new MathContent.SizeSpec(sizeIndex(name)));
            default:
                return node(MathContent.Kind.FONT, from, "math" + name, null, body, null, null,
                        new MathContent.FontSpec("math" + name, context.mode));
        }
    }

    private List<Arg> readFunctionArguments(Context context, MathCommandCatalog.Function f) {
        List<Arg> parameters = new ArrayList<>();
        // Optional arguments are read first, up to numOptionalArgs; the rest are required.
        for (int n = 0; n < f.numArgs + f.numOptionalArgs; n++) {
            boolean optional = n < f.numOptionalArgs;
            // 未登记参数类型时，按 primitive 标记选择 primitive 或 original。
            String type = n < f.argTypes.size() ? f.argTypes.get(n)
                    : (f.primitive ? "primitive" : "original");
            // parameters.get(0) is \sqrt's optional index. When it was absent, the radicand is
            // read as a primitive argument.
            if (f.type.equals("sqrt") && !optional && parameters.get(0).node == null) {
                type = "primitive"; // \sqrt4 这种裸数字根式保留 KaTeX 的 primitive 参数语义。
            }
            parameters.add(arg(context, type, optional));
        }
        return parameters;
    }

    /**
     * Each builder accepts only the types listed in its switch. A registered type with no case
     * here is reported at the command token.
     */
    private MathContent.Node functionFamily(Context context, int from, MathLexer.Token token,
            String name, MathCommandCatalog.Function f, List<Arg> optional, List<Arg> args) {
        String t = token.text;
        // 按函数类型分派到各语义组。
        switch (f.type) {
            case "genfrac":
            case "sqrt": return structureFunction(from, token, name, f.type, optional, args);
            case "font":
            case "text":
            case "hbox":
            case "textord": return textFunction(context, from, token, name, f.type, args);
            case "op":
            case "operatorname":
            case "mclass": return atomFunction(context, from, t, name, f.type, args);
            case "accent":
            case "accentUnder":
            case "overline":
            case "underline":
            case "horizBrace":
            case "xArrow":
            case "cdlabel":
            case "cdlabelparent": return decorationFunction(from, name, f.type, optional, args);
            case "color":
            case "kern":
            case "cr": return scopeFunction(context, from, name, f.type, args);
            case "rule":
            case "raisebox":
            case "phantom":
            case "hphantom":
            case "vphantom":
            case "smash":
            case "lap":
            case "pmb":
            case "vcenter":
            case "enclose": return boxFunction(from, name, f.type, optional, args);
            case "mathchoice":
            case "htmlmathml":
            case "includegraphics":
            case "href":
            case "html":
            case "verb": return contentFunction(from, token, name, f.type, optional, args);
            default: throw error(token, "未实现登记函数类型: " + f.type);
        }
    }

    private MathContent.Node structureFunction(int from, MathLexer.Token token, String name,
            String type, List<Arg> optional, List<Arg> args) {
        MathContent.Node a = args.isEmpty() ? null : args.get(0).node;
        MathContent.Node b = args.size() < 2 ? null : args.get(1).node;
        switch (type) {
            case "genfrac":
                // \genfrac arguments: 0 and 1 are the left and right delimiters, 2 is the bar
                // size, 3 is a style digit, and 4 and 5 are the numerator and denominator. The
                // style must be a textord glyph; "0".."3" select display, text, script or
                // scriptscript, and an empty style means auto. For example, "1" gives "text".
                if (name.equals("genfrac")) {
                    String l = fractionalDelimiter(args.get(0).node, "open");
                    String r = fractionalDelimiter(args.get(1).node, "close");
                    MathContent.Node styleArgument = args.get(3).node;
                    MathContent.Node styleToken = styleArgument.children.isEmpty() ? null : styleArgument.children.get(0);
                    String s = "";
                    if (styleToken != null) {
                        if (!(styleToken.payload instanceof MathContent.GlyphSpec)
                                || !((MathContent.GlyphSpec) styleToken.payload).atomGroup.equals("textord")) {
                            throw error(token, "Expected textord in fraction style");
                        }
                        s = styleToken.value;
                    }
                    return fraction(from, name, args.get(4).node, args.get(5).node, args.get(2).dimension,
                            l, r, s.matches("[0-3]") ? (new String[]{"display", "text", "script", "scriptscript"})
                                    [Integer.parseInt(s)] : "auto", false);
                }
                // \abovefrac arguments: 0 is the numerator, 1 the bar size, 2 the denominator.
                if (name.equals("abovefrac")) {
                    return fraction(from, "above", a, args.get(2).node, args.get(1).dimension, null,
                            null, "auto", false);
                }
                // cfrac is display and continued. Other names starting with "d" are display and
                // names starting with "t" are text, as in dfrac and tfrac; everything else is
                // auto.
                return fraction(from, name, a, b, null, null, null,
                        name.equals("cfrac") || name.startsWith("d") ? "display"
                                : name.startsWith("t") ? "text" : "auto",
                        name.equals("cfrac"));
            case "sqrt":
                // The radicand goes in first and the optional index in second, which is null when
                // absent.
                return node(MathContent.Kind.ROOT, from, name, null, a, optional.get(0).node, null, null);
            default:
                throw new IllegalArgumentException("命令类型不属于当前语义组: " + type);
        }
    }

    private MathContent.Node textFunction(Context context, int from, MathLexer.Token token, String name,
            String type, List<Arg> args) {
        MathContent.Node a = args.isEmpty() ? null : args.get(0).node;
        switch (type) {
            case "font":
                // Three alias names map to their long forms before the FONT node is built; other
                // names pass through.
                name = name.equals("Bbb") ? "mathbb" : name.equals("bold") ? "mathbf"
                        : name.equals("frak") ? "mathfrak" : name;
                return node(MathContent.Kind.FONT, from, name, null, normalize(a), null, null,
                        new MathContent.FontSpec(name, context.mode));
            case "text":
                return node(MathContent.Kind.TEXT, from, plain(a), null, a, null, null,
                        new MathContent.FontSpec(name.equals("textnormal") ? "textrm" : name, "text"));
            case "hbox":
                return node(MathContent.Kind.TEXT, from, plain(a), null, a, null, null,
                        new MathContent.FontSpec("textrm", "text"));
            case "textord":
                // The argument's plain text must be decimal digits. Too many digits overflow
                // parseInt and are reported as an invalid code the same way, as are values outside
                // the code-point range and surrogates. For example, "99999999999" fails.
                String code = plain(a);
                if (!code.matches("[0-9]+")) {
                    throw error(token, "Invalid character code");
                }
                int cp;
                try {
                    cp = Integer.parseInt(code);
                } catch (NumberFormatException ex) {
                    throw error(token, "Invalid character code");
                }
                if (!Character.isValidCodePoint(cp) || cp >= 0xD800 && cp <= 0xDFFF) {
                    throw error(token, "Invalid character code");
                }
                return glyph(context, from, new String(Character.toChars(cp)), null);
            default:
                throw new IllegalArgumentException("命令类型不属于当前语义组: " + type);
        }
    }

    private MathContent.Node atomFunction(Context context, int from, String t, String name,
            String type, List<Arg> args) {
        MathContent.Node a = args.isEmpty() ? null : args.get(0).node;
        MathContent.Node b = args.size() < 2 ? null : args.get(1).node;
        switch (type) {
            case "op":
            case "operatorname":
                // An operator counts as a symbol if the math table has its token or the token is
                // not a control sequence. Limits default on for operatornamewithlimits, for symbol
                // operators whose names are not integral forms, and for the listed names. For
                // example, \lim gets limits and \sin does not.
                MathSymbols.Entry e = MathSymbols.find("math", t);
                boolean symbol = e != null || !t.startsWith("\\");
                boolean defaultLimits = name.equals("operatornamewithlimits") || symbol
                        && !name.matches("(?:i{1,3}nt|oi{1,3}nt|smallint|[\u222b\u222c\u222d\u222e\u222f\u2230])")
                        || Arrays.asList("det", "gcd", "inf", "lim", "max", "min", "Pr", "sup").contains(name);
                // The value is the plain text of the argument if one was given, else the symbol's
                // replacement, else the command name.
                String value = a != null ? plain(a) : e != null && e.replace != null ? e.replace : name;
                return node(MathContent.Kind.OPERATOR, from, value, null, a, null, null,
                        new MathContent.OperatorSpec(t, "default", symbol, defaultLimits,
                                type.equals("operatorname") && defaultLimits,
                                e == null ? null : new MathContent.GlyphSpec(t, "math", e.group,
                                        e.font, e.replace, styledFont(t))));
            case "mclass":
                // The annotation is argument a and the base is argument b. The base goes into
                // first and the annotation into second.
                if (name.equals("overset") || name.equals("underset") || name.equals("stackrel")) {
                    return node(MathContent.Kind.OVERUNDER, from, name, null, b, a, null,
                            new MathContent.DecorationSpec(name, name.equals("underset"), false, false));
                }
                // The bold FONT node is wrapped in a CLASSIFY node whose class comes from the
                // inner glyph's bin/rel group.
                if (name.equals("boldsymbol") || name.equals("bm")) {
                    MathContent.Node font = node(MathContent.Kind.FONT, from, "boldsymbol", null, a,
                            null, null, new MathContent.FontSpec("boldsymbol", context.mode));
                    return node(MathContent.Kind.CLASSIFY, from, "", null, font, null, null,
                            new MathContent.ClassSpec(binrel(a), character(a)));
                }
                // @binrel takes its class from argument a and applies it to b. The other class
                // commands drop their first four characters, so "mathrel" gives class "rel".
                return node(MathContent.Kind.CLASSIFY, from, "", null, name.equals("@binrel") ? b : a,
                        null, null, new MathContent.ClassSpec(name.equals("@binrel") ? binrel(a) : name.substring(4),
                                character(name.equals("@binrel") ? b : a)));
            default:
                throw new IllegalArgumentException("命令类型不属于当前语义组: " + type);
        }
    }

    private MathContent.Node decorationFunction(int from, String name, String type,
            List<Arg> optional, List<Arg> args) {
        MathContent.Node a = args.isEmpty() ? null : args.get(0).node;
        switch (type) {
            case "accent":
            case "accentUnder":
            case "overline":
            case "underline":
            case "horizBrace":
                // For example, "widehat" is above, stretchy and has the last flag set. "hat" is
                // above and not stretchy, with the last flag set. "overrightarrow" is stretchy
                // with the last flag cleared, and "underbrace" is below.
                boolean below = type.equals("accentUnder") || type.equals("underline")
                        || name.equals("underbrace");
                boolean stretch = type.equals("accentUnder") || name.startsWith("wide")
                        || name.startsWith("over") || name.startsWith("under");
                MathContent.Kind kind = type.equals("horizBrace") ? MathContent.Kind.HORIZBRACE
                        : MathContent.Kind.ACCENT;
                return node(kind, from, name, null, normalize(a), null, null,
                        new MathContent.DecorationSpec(name, below, stretch, !stretch || name.startsWith("wide")));
            // The upper label is the required argument, in first; the optional lower label goes in
            // second and is null when absent.
            case "xArrow":
                return node(MathContent.Kind.XARROW, from, name, null, a, optional.get(0).node, null,
                        new MathContent.DecorationSpec(name, false, true, false));
            case "cdlabel":
                return node(MathContent.Kind.LAP, from, name, null, a, null, null,
                        new MathContent.DecorationSpec(name, false, false, false));
            case "cdlabelparent":
                return node(MathContent.Kind.VCENTER, from, name, null, a, null, null, null);
            default:
                throw new IllegalArgumentException("命令类型不属于当前语义组: " + type);
        }
    }

    private MathContent.Node scopeFunction(Context context, int from, String name, String type,
            List<Arg> args) {
        MathContent.Node b = args.size() < 2 ? null : args.get(1).node;
        switch (type) {
            case "color":
                String color = args.get(0).literal;
                // With two arguments the second is the coloured body. Otherwise the colour is a
                // declaration that takes the rest of the row, stopping before an infix.
                b = args.size() == 2 ? b : row(context, true);
                return node(MathContent.Kind.COLOR, from, name, null, b, null, null,
                        new MathContent.ColorSpec(color));
            case "kern":
                MathDimension dim = args.get(0).dimension;
                return node(MathContent.Kind.SPACE, from, name, null, null, null, null,
                        new MathContent.SpaceSpec(dim, false, false));
            case "cr":
                // The optional gap after a line break is read here, not through the catalog
                // arguments.
                return node(MathContent.Kind.LINEBREAK, from, name, null, null, null, null,
                        new MathContent.SpaceSpec(dimension(true), false, false));
            default:
                throw new IllegalArgumentException("命令类型不属于当前语义组: " + type);
        }
    }

    private MathContent.Node boxFunction(int from, String name, String type, List<Arg> optional,
            List<Arg> args) {
        MathContent.Node a = args.isEmpty() ? null : args.get(0).node;
        MathContent.Node b = args.size() < 2 ? null : args.get(1).node;
        switch (type) {
            case "rule":
                // Argument 0 is the width, argument 1 the height, and the optional argument the
                // vertical shift.
                return node(MathContent.Kind.RULE, from, name, null, null, null, null,
                        new MathContent.BoxSpec(args.get(0).dimension, args.get(1).dimension,
                                optional.get(0).dimension, null, null, true, true, true, true));
            case "raisebox":
                return node(MathContent.Kind.RAISE, from, name, null, b, null, null,
                        new MathContent.BoxSpec(null, null, args.get(0).dimension, null, null,
                                true, true, true, true));
            case "phantom":
            case "hphantom":
            case "vphantom":
                return node(MathContent.Kind.PHANTOM, from, name, null, a, null, null,
                        new MathContent.BoxSpec(null, null, null, null, null,
                                !name.equals("vphantom"), !name.equals("hphantom"),
                                !name.equals("hphantom"), false));
            case "smash":
                // Only "t" and "b" are valid flags. With no option, both box flags are false.
                // "[t]" clears only the first flag and "[b]" only the second. Any other text
                // leaves both true.
                MathContent.Node sm = optional.get(0).node;
                String flags = sm == null ? "tb" : plain(sm);
                boolean valid = flags.matches("[tb]*");
                return node(MathContent.Kind.SMASH, from, name, null, a, null, null,
                        new MathContent.BoxSpec(null, null, null, null, null, true,
                                !valid || !flags.contains("t"), !valid || !flags.contains("b"), true));
            case "lap":
                return node(MathContent.Kind.LAP, from, name, null, a, null, null,
                        new MathContent.DecorationSpec(name, false, false, false));
            case "pmb":
                return node(MathContent.Kind.PMB, from, name, null, a, null, null, null);
            case "vcenter":
                return node(MathContent.Kind.VCENTER, from, name, null, a, null, null, null);
            case "enclose":
                // colorbox takes a colour and a body. fcolorbox takes the border colour, the fill
                // colour and then the body.
                if (name.equals("colorbox") || name.equals("fcolorbox")) {
                    boolean border = name.equals("fcolorbox");
                    return node(MathContent.Kind.BOX, from, name, null, args.get(border ? 2 : 1).node, null,
                            null, new MathContent.BoxSpec(null, null, null, args.get(border ? 1 : 0).literal,
                                    border ? args.get(0).literal : null, true, true, true, true));
                }
                return node(MathContent.Kind.ENCLOSE, from, name, null, a, null, null,
                        new MathContent.DecorationSpec(name, false, false, false));
            default:
                throw new IllegalArgumentException("命令类型不属于当前语义组: " + type);
        }
    }

    private MathContent.Node contentFunction(int from, MathLexer.Token token, String name,
            String type, List<Arg> optional, List<Arg> args) {
        String t = token.text;
        MathContent.Node a = args.isEmpty() ? null : args.get(0).node;
        MathContent.Node b = args.size() < 2 ? null : args.get(1).node;
        switch (type) {
            case "mathchoice":
                List<MathContent.Node> choices = new ArrayList<>();
                for (Arg choice : args) {
                    choices.add(choice.node);
                }
                return node(MathContent.Kind.MATHCHOICE, from, name, choices, null, null, null, null);
            case "htmlmathml":
                return node(MathContent.Kind.HTMLMATHML, from, name, null, a, b, null, null);
            case "includegraphics":
                validateGraphics(optional.get(0).literal, token);
                break;
            case "href":
                break;
            case "html":
                if (name.equals("htmlData")) {
                    // Every comma-separated piece must hold exactly one "=". For example, "a=1,b"
                    // fails on "b". The command still becomes an UNSUPPORTED node.
                    for (String pair : args.get(0).literal.split(",", -1)) {
                        if (pair.split("=", -1).length != 2) {
                            throw error(token, "Error parsing key-value for htmlData");
                        }
                    }
                }
                return node(MathContent.Kind.UNSUPPORTED, from, t, null, null, null, null,
                        new MathContent.UnsupportedSpec(t));
            case "verb":
                // Only a bare \verb with no attached delimited text reaches this case; a
                // well-formed \verb token is handled in atom().
                throw error(token, "verb 缺少定界文本");
            default:
                throw new IllegalArgumentException("命令类型不属于当前语义组: " + type);
        }
        // includegraphics and href are checked or passed through and then kept only as UNSUPPORTED
        // nodes that hold the command token.
        return node(MathContent.Kind.UNSUPPORTED, from, t, null, null, null, null,
                new MathContent.UnsupportedSpec(t));
    }

    /**
     * Size indexes are 1-based in list order, so "small" is 5; an unknown name gives 0.
     */
    private int sizeIndex(String name) {
        return Arrays.asList("tiny", "sixptsize", "scriptsize", "footnotesize", "small",
                "normalsize", "large", "Large", "LARGE", "huge", "Huge").indexOf(name) + 1;
    }

    /**
     * Pieces without exactly one "=" are skipped and "alt" is ignored. Only width, height and
     * totalheight are allowed, and a bare number gets "bp" added. For example, "width=2" is
     * checked as "2bp".
     */
    private void validateGraphics(String options, MathLexer.Token token) {
        if (options == null) {
            return;
        }
        for (String pair : options.split(",")) {
            String[] v = pair.split("=", -1);
            if (v.length != 2) {
                continue;
            }
            String key = v[0].trim();
            String value = v[1].trim();
            if (key.equals("alt")) {
                continue;
            }
            if (!key.equals("width") && !key.equals("height") && !key.equals("totalheight")) {
                throw error(token, "Invalid key: " + key);
            }
            if (value.matches("[+-]? *([0-9]+(\\.[0-9]*)?|\\.[0-9]+)")) {
                value += "bp";
            }
            try {
                MathDimension.parse(value, false);
            } catch (IllegalArgumentException ex) {
                throw error(token, ex.getMessage());
            }
        }
    }

    /**
     * Unwraps a one-child ROW so single-token arguments can be checked as the token itself.
     */
    private MathContent.Node normalize(MathContent.Node n) {
        return n != null && n.kind == MathContent.Kind.ROW && n.children.size() == 1
                ? n.children.get(0) : n;
    }

    private boolean character(MathContent.Node n) {
        n = normalize(n);
        return n != null && n.kind == MathContent.Kind.GLYPH;
    }

    /**
     * After unwrapping, a ROW with several children is judged by its first child. Only the glyph
     * groups "bin" and "rel" are kept; anything else is "ord".
     */
    private String binrel(MathContent.Node n) {
        n = normalize(n);
        if (n != null && n.kind == MathContent.Kind.ROW && !n.children.isEmpty()) {
            n = n.children.get(0);
        }
        if (n != null && n.payload instanceof MathContent.GlyphSpec) {
            String group = ((MathContent.GlyphSpec) n.payload).atomGroup;
            if (group.equals("bin") || group.equals("rel")) {
                return group;
            }
        }
        return "ord";
    }

    /**
     * Leaf text comes from glyph, verb and space values. Other nodes join their children, or use
     * their first slot when they have no children, so a FONT or TEXT wrapper is read through.
     */
    private String plain(MathContent.Node n) {
        if (n == null) {
            return "";
        }
        if (n.kind == MathContent.Kind.GLYPH || n.kind == MathContent.Kind.VERB
                || n.kind == MathContent.Kind.SPACE) {
            return n.value;
        }
        StringBuilder s = new StringBuilder();
        for (MathContent.Node c : n.children) {
            s.append(plain(c));
        }
        if (n.children.isEmpty() && n.first != null) {
            s.append(plain(n.first));
        }
        return s.toString();
    }

    /**
     * The node must be a glyph in the given group; "." means no delimiter. For example, "(" with
     * group "open" returns "(", while "(" with group "close" returns null.
     */
    private String fractionalDelimiter(MathContent.Node n, String group) {
        n = normalize(n);
        if (n == null || !(n.payload instanceof MathContent.GlyphSpec)
                || !((MathContent.GlyphSpec) n.payload).atomGroup.equals(group)) {
            return null;
        }
        return n.value.equals(".") ? null : n.value;
    }

    private MathContent.Node fraction(int from, String name, MathContent.Node numerator,
            MathContent.Node denominator, MathDimension thickness, String left, String right,
            String style, boolean continued) {
        // The delimiters a name implies override the passed ones. For example, dbinom gets "(" and
        // ")".
        if (name.contains("binom") || name.equals("choose")) {
            left = "(";
            right = ")";
        }
        if (name.contains("brace")) {
            left = "{";
            right = "}";
        }
        if (name.contains("brack")) {
            left = "[";
            right = "]";
        }
        // frac 类（不含 atop/brace/brack）以及 over、above 默认带分数线；给出线宽时由线宽决定。
        boolean bar = name.contains("frac") && !name.contains("atop")
                && !name.contains("brace") && !name.contains("brack") || name.equals("over")
                || name.equals("above");
        // A given size decides the bar: a positive size, or a blank size on \genfrac. For example,
        // \above with size 0 has no bar.
        if (thickness != null) {
            bar = thickness.blank && name.equals("genfrac") || thickness.number > 0;
        }
        // Only the three plain frac names give FRAC and only "binom" gives BINOM. Every other
        // name, such as dbinom or cfrac, gives GENFRAC.
        MathContent.Kind kind = name.equals("frac") || name.equals("dfrac") || name.equals("tfrac")
                ? MathContent.Kind.FRAC
                : (name.equals("binom") ? MathContent.Kind.BINOM : MathContent.Kind.GENFRAC);
        return node(kind, from, name, null, numerator, denominator, null,
                new MathContent.FractionSpec(left, right, style, "c", bar, continued, thickness));
    }

    private MathContent.Node delimiter(int from, MathContent.Kind kind, String group, int size) {
        spaces();
        // Reads the next non-space token. Its symbol replacement, if any, is checked against the
        // allowed delimiter set, and two replacements are mapped to the forms the set lists. "."
        // means an empty delimiter.
        MathLexer.Token t = take();
        String raw = t.text;
        MathSymbols.Entry e = MathSymbols.find("math", raw);
        String value = e != null && e.replace != null ? e.replace : raw;
        if (value.equals("\u2223")) {
            value = "|";
        }
        if (value.equals("\u2225")) {
            value = "\u2016";
        }
        boolean allowed = raw.equals(".")
                || "()[]{}|\u2016\u27e8\u27e9\u230a\u230b\u2308\u2309\u2191\u2193\u2195\u21d1\u21d3\u21d5/\\\u27ee\u27ef\u23b0\u23b1"
                        .contains(value);
        // "<", ">", \lt and \gt are allowed and shown as the angle brackets.
        if (raw.equals("<") || raw.equals("\\lt")) {
            value = "\u27e8";
        }
        if (raw.equals(">") || raw.equals("\\gt")) {
            value = "\u27e9";
        }
        allowed = allowed || raw.equals("<") || raw.equals(">")
                || raw.equals("\\lt") || raw.equals("\\gt");
        // Bare braces are rejected even if their replacement is in the set. A missing token (EOF)
        // is rejected too.
        if (!allowed || raw.equals("{") || raw.equals("}") || raw.equals("EOF")) {
            throw error(t, "Invalid delimiter: " + raw);
        }
        return node(kind, from, value, null, null, null, null,
                new MathContent.DelimiterSpec(raw, group, size));
    }

    /**
     * Flags computed once from the environment name and its spec; they steer column reading, row
     * splitting, default columns and stretch. Starred names are compared without the star.
     */
    private static final class EnvironmentPolicy {
        final String name;
        final MathEnvironmentSpec spec;
        final boolean columnDeclaration;
        final boolean subarray;
        final boolean matrixAlignment;
        final boolean alignatCount;
        final boolean pairedColumns;
        final boolean casesColumns;
        final boolean cd;
        final boolean keepEmptyRow;
        final boolean fixedStretch;

        EnvironmentPolicy(String name, MathEnvironmentSpec spec) {
            this.name = name;
            this.spec = spec;
            String base = name.replace("*", "");
            this.subarray = base.equals("subarray");
            this.columnDeclaration = base.equals("array") || base.equals("darray") || subarray;
            this.matrixAlignment = name.endsWith("*") && base.endsWith("matrix");
            this.alignatCount = base.equals("alignat") || base.equals("alignedat");
            this.pairedColumns = spec.separation.equals("align") || spec.separation.equals("alignat");
            this.casesColumns = spec.separation.equals("cases");
            this.cd = base.equals("CD");
            this.keepEmptyRow = spec.tags || base.equals("split") || base.equals("aligned")
                    || base.equals("alignedat") || base.equals("gathered");
            this.fixedStretch = spec.separation.equals("small") || spec.separation.equals("subarray")
                    || casesColumns || cd;
        }
    }

    /**
     * limit is the most cells a row may hold and is checked only when constrained. declared is the
     * column count the alignat parameter implies. inserts holds the @-groups that INSERT columns
     * refer to by index.
     */
    private static final class EnvironmentColumns {
        final List<MathContent.ColumnSpec> columns;
        final List<MathContent.Node> inserts;
        final String alignment;
        final int limit;
        final int declared;
        final boolean constrained;

        EnvironmentColumns(List<MathContent.ColumnSpec> columns,
                List<MathContent.Node> inserts, String alignment, int limit, int declared,
                boolean constrained) {
            this.columns = columns;
            this.inserts = inserts;
            this.alignment = alignment;
            this.limit = limit;
            this.declared = declared;
            this.constrained = constrained;
        }
    }

    /**
     * A row's cells plus the gap after its \\. ended is true when \end closed it.
     */
    private static final class EnvironmentRow {
        final List<MathContent.Node> cells;
        final MathDimension gapAfter;
        final boolean ended;

        EnvironmentRow(List<MathContent.Node> cells, MathDimension gapAfter, boolean ended) {
            this.cells = cells;
            this.gapAfter = gapAfter;
            this.ended = ended;
        }

        /**
         * A row that is one empty ROW cell; an ended row like this is dropped.
         */
        boolean empty() {
            return cells.size() == 1 && cells.get(0).kind == MathContent.Kind.ROW
                    && cells.get(0).children.isEmpty();
        }
    }

    /**
     * flat holds every cell in row order. Each RowSpec refers to its cells by first index and
     * count, and INSERT columns and tag nodes are added after the cells later.
     */
    private static final class EnvironmentBody {
        final List<MathContent.Node> flat;
        final List<MathContent.RowSpec> rows;
        final List<MathContent.LineSpec> lines;
        final int maxColumns;

        EnvironmentBody(List<MathContent.Node> flat, List<MathContent.RowSpec> rows,
                List<MathContent.LineSpec> lines, int maxColumns) {
            this.flat = flat;
            this.rows = rows;
            this.lines = lines;
            this.maxColumns = maxColumns;
        }
    }

    private MathContent.Node environment(Context context, int from, MathLexer.Token begin) {
        // The name is read as raw text, and an unknown environment is reported at \begin.
        // Environment arguments follow the same optional-first order as function arguments.
        String name = literal(false);
        MathCommandCatalog.Environment registration = MathCommandCatalog.findEnvironment(name);
        MathEnvironmentSpec spec = MathEnvironmentSpec.find(name);
        if (spec == null) {
            throw error(begin, "No such environment: " + name);
        }
        if (context.mode.equals("text") && !registration.allowedInText) {
            throw error(begin, "环境不允许在text mode: " + name);
        }
        List<Arg> parameters = new ArrayList<>();
        for (int n = 0; n < registration.numArgs + registration.numOptionalArgs; n++) {
            parameters.add(arg(context, n < registration.argTypes.size()
                    ? registration.argTypes.get(n) : "original",
                    n < registration.numOptionalArgs));
        }
        EnvironmentPolicy policy = new EnvironmentPolicy(name, spec);
        EnvironmentColumns declaration = readEnvironmentColumns(policy, parameters, begin);
        // The cells are parsed in a cell context with no outer stop token or fence, so only &, \\
        // and \end end them.
        EnvironmentBody body = readEnvironmentBody(context.cell(spec.singleRow),
                policy, declaration, begin);
        List<MathContent.ColumnSpec> columns = defaultEnvironmentColumns(policy, declaration,
                body.maxColumns);
        return finishEnvironment(from, begin, policy, declaration, body, columns);
    }

    private EnvironmentColumns readEnvironmentColumns(EnvironmentPolicy policy,
            List<Arg> parameters, MathLexer.Token begin) {
        List<MathContent.ColumnSpec> columns = new ArrayList<>();
        List<MathContent.Node> inserts = new ArrayList<>();
        String alignment = "c";
        // Array-type environments take their columns from the first argument; a starred matrix
        // takes an optional single l, c or r.
        if (policy.columnDeclaration) {
            readColumnDeclaration(policy, parameters.get(0).node, begin, columns, inserts);
        } else if (policy.matrixAlignment) {
            String opt = literal(true);
            if (opt != null) {
                alignment = opt.trim();
                if (!alignment.matches("[lcr]")) {
                    throw error(begin, "Expected l or c or r");
                }
            }
        }
        int limit = policy.spec.maxColumns;
        int declared = 0;
        boolean constrained = limit > 0;
        // alignat 的参数是列对数，声明 2n 列。
        if (policy.alignatCount) {
            // For example, 1.25 pairs gives 2.5: declared becomes 3 and limit 2.
            double pairs = alignatPairs(parameters.get(0).node, begin);
            declared = (int) Math.ceil(pairs * 2.0);
            limit = (int) Math.floor(pairs * 2.0);
            // 计数为 0 时视为没有有效列数，不限制列数。
            constrained = pairs != 0.0;
        }
        return new EnvironmentColumns(columns, inserts, alignment, limit, declared, constrained);
    }

    private void readColumnDeclaration(EnvironmentPolicy policy, MathContent.Node declaration,
            MathLexer.Token begin, List<MathContent.ColumnSpec> columns,
            List<MathContent.Node> inserts) {
        // For example, "c|@{x}l" gives ALIGN c, SOLID, INSERT 0 and ALIGN l. @ must be followed by
        // a braced group. subarray allows only l and c, no rules or inserts, and one column at
        // most.
        List<MathContent.Node> parts = declaration.kind == MathContent.Kind.ROW
                ? declaration.children : Collections.singletonList(declaration);
        for (int n = 0; n < parts.size(); n++) {
            String ch = original(parts.get(n));
            if (ch.equals("@") && !policy.subarray) {
                if (n + 1 >= parts.size() || parts.get(n + 1).kind != MathContent.Kind.ROW) {
                    throw error(begin, "@ 列插入需要分组");
                }
                inserts.add(parts.get(++n));
                columns.add(new MathContent.ColumnSpec(MathContent.ColumnSpec.Type.INSERT,
                        null, 0, 0, inserts.size() - 1));
            } else if ((policy.subarray ? "lc" : "lcr").contains(ch) && ch.length() == 1) {
                columns.add(new MathContent.ColumnSpec(MathContent.ColumnSpec.Type.ALIGN,
                        ch, Double.NaN, Double.NaN, -1));
            } else if (!policy.subarray && (ch.equals("|") || ch.equals(":"))) {
                columns.add(new MathContent.ColumnSpec(ch.equals("|")
                        ? MathContent.ColumnSpec.Type.SOLID : MathContent.ColumnSpec.Type.DASHED,
                        null, 0, 0, -1));
            } else {
                throw error(begin, "Unknown column alignment: " + ch);
            }
        }
        if (policy.subarray && columns.size() > 1) {
            throw error(begin, "subarray can contain only one column");
        }
    }

    private double alignatPairs(MathContent.Node parameter, MathLexer.Token begin) {
        // Each character of the count must be a textord glyph. Empty, unparsable or NaN values
        // count as 0, and an infinite count or more than 8192 pairs is rejected.
        for (MathContent.Node part : parameter.children) {
            if (!(part.payload instanceof MathContent.GlyphSpec)
                    || !((MathContent.GlyphSpec) part.payload).atomGroup.equals("textord")) {
                throw error(begin, "Expected textord in alignat column count");
            }
        }
        String value = plain(parameter).trim();
        double pairs;
        // 空值或无法解析的计数按 0 处理；无穷或过大的计数报错。
        try {
            pairs = value.isEmpty() ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException ex) {
            pairs = 0;
        }
        if (Double.isNaN(pairs)) {
            pairs = 0;
        }
        if (Double.isInfinite(pairs) || pairs * 2.0 > 16384) {
            throw error(begin, "Invalid alignat column count: " + value);
        }
        return pairs;
    }

    private EnvironmentBody readEnvironmentBody(Context cellContext,
            EnvironmentPolicy policy, EnvironmentColumns declaration, MathLexer.Token begin) {
        List<MathContent.Node> flat = new ArrayList<>();
        List<MathContent.RowSpec> rows = new ArrayList<>();
        List<MathContent.LineSpec> lines = new ArrayList<>();
        int maxColumns = 0;
        // Rules before the first row are stored at row 0, and rules after each \\ at the index of
        // the next row.
        horizontalLines(lines, 0, policy.cd);
        while (true) {
            EnvironmentRow current = readEnvironmentRow(cellContext, policy, declaration,
                    rows.size(), begin);
            // 结尾的空行不入表，除非它是首行且环境保留空行。
            if (!current.ended || !current.empty() || rows.isEmpty() && policy.keepEmptyRow) {
                // For example, "a\\b\\" followed by \end gives an empty ended third row that is
                // dropped, so two rows remain.
                int firstCell = flat.size();
                flat.addAll(current.cells);
                rows.add(new MathContent.RowSpec(firstCell, current.cells.size(), current.gapAfter,
                        -1, policy.spec.automaticTags));
                maxColumns = Math.max(maxColumns, current.cells.size());
            }
            if (current.ended) {
                return new EnvironmentBody(flat, rows, lines, maxColumns);
            }
            horizontalLines(lines, rows.size(), policy.cd);
        }
    }

    private EnvironmentRow readEnvironmentRow(Context cellContext,
            EnvironmentPolicy policy, EnvironmentColumns declaration, int rowIndex,
            MathLexer.Token begin) {
        List<MathContent.Node> cells = new ArrayList<>();
        while (true) {
            // Cells are read until the next token is not &. In CD environments one content row can
            // become several cells.
            MathContent.Node content = row(cellContext, false);
            if (policy.cd) {
                cells.addAll(cdCells(content, rowIndex, begin));
            } else {
                // In align-style environments, cells at odd index get an empty leading item.
                if (policy.pairedColumns && cells.size() % 2 == 1) {
                    content = prefixAlignmentCell(content);
                }
                cells.add(content);
            }
            // The limit is checked after each cell, so the error fires at the first cell over the
            // limit.
            if (declaration.constrained && cells.size() > declaration.limit) {
                throw error(begin, "Too many columns in " + policy.name);
            }
            if (!text().equals("&")) {
                break;
            }
            take();
        }
        // Single-row environments do not accept \\ here; they must go straight to \end or fail. A
        // bracket right after \\ is read as the row gap.
        if (text().equals("\\\\") && !policy.spec.singleRow) {
            take();
            MathDimension gap = text().equals("[") ? dimension(true) : null;
            return new EnvironmentRow(cells, gap, false);
        }
        if (text().equals("\\end")) {
            take();
            // The \end name must equal the \begin name exactly, star included; a mismatch is
            // reported at \begin.
            String endName = literal(false);
            if (!endName.equals(policy.name)) {
                throw error(begin, "环境不匹配: " + policy.name + " / " + endName);
            }
            return new EnvironmentRow(cells, null, true);
        }
        throw error(peek(), "Expected & or \\\\ or \\end in " + policy.name);
    }

    private MathContent.Node prefixAlignmentCell(MathContent.Node content) {
        List<MathContent.Node> prefixed = new ArrayList<>();
        // 奇数列的内容前插入一个空 ROW 占位。
        prefixed.add(new MathContent.Node(MathContent.Kind.ROW, content.start, content.start,
                "", null, null, null, null));
        prefixed.addAll(content.children);
        return new MathContent.Node(MathContent.Kind.ROW, content.start, content.end,
                "", prefixed, null, null, null);
    }

    private List<MathContent.ColumnSpec> defaultEnvironmentColumns(EnvironmentPolicy policy,
            EnvironmentColumns declaration, int maxColumns) {
        // Declared columns win. Without them, the column count comes from the widest row, or for
        // align-style environments from declared if that is larger.
        List<MathContent.ColumnSpec> columns = new ArrayList<>(declaration.columns);
        if (!columns.isEmpty()) {
            return columns;
        }
        if (policy.pairedColumns) {
            // 不限制列数时，每对列之间加默认的前置间隔。
            boolean aligned = !declaration.constrained;
            // For example, 4 columns unconstrained give r, l, r with pre-gap 1, then l.
            maxColumns = Math.max(maxColumns, declaration.declared);
            for (int n = 0; n < maxColumns; n++) {
                columns.add(new MathContent.ColumnSpec(MathContent.ColumnSpec.Type.ALIGN,
                        n % 2 == 0 ? "r" : "l", n > 0 && n % 2 == 0 && aligned ? 1 : 0, 0, -1));
            }
        } else if (policy.casesColumns) {
            // Cases environments always get two left columns, the first with post-gap 1, whatever
            // the row width.
            columns.add(new MathContent.ColumnSpec(MathContent.ColumnSpec.Type.ALIGN,
                    "l", 0, 1, -1));
            columns.add(new MathContent.ColumnSpec(MathContent.ColumnSpec.Type.ALIGN,
                    "l", 0, 0, -1));
        } else {
            for (int n = 0; n < maxColumns; n++) {
                // CD columns get gaps of 0.25 on both sides; other environments leave the gaps as
                // NaN.
                columns.add(new MathContent.ColumnSpec(MathContent.ColumnSpec.Type.ALIGN,
                        declaration.alignment, policy.cd ? 0.25 : Double.NaN,
                        policy.cd ? 0.25 : Double.NaN, -1));
            }
        }
        return columns;
    }

    private MathContent.Node finishEnvironment(int from, MathLexer.Token begin,
            EnvironmentPolicy policy, EnvironmentColumns declaration, EnvironmentBody body,
            List<MathContent.ColumnSpec> columns) {
        // @ 插入追加到平面子节点表，列记录其索引。
        for (int n = 0; n < columns.size(); n++) {
            MathContent.ColumnSpec column = columns.get(n);
            if (column.type == MathContent.ColumnSpec.Type.INSERT) {
                // Insert nodes go after every cell, and each column is rebuilt with the new flat
                // index.
                int child = body.flat.size();
                body.flat.add(declaration.inserts.get(column.insertChild));
                columns.set(n, new MathContent.ColumnSpec(column.type, column.align,
                        column.preGap, column.postGap, child));
            }
        }
        // Tags are attached after the inserts, so tag nodes come last in the flat list.
        attachEnvironmentTags(begin, policy.name, body);
        MathEnvironmentSpec spec = policy.spec;
        return node(MathContent.Kind.ARRAY, from, policy.name, body.flat, null, null, null,
                new MathContent.ArraySpec(policy.name, spec.style,
                        !declaration.constrained && policy.alignatCount ? "align"
                                : spec.separation, spec.left,
                        spec.right, body.rows, columns, body.lines,
                        arrayStretch(begin, policy), spec.displayRequired, spec.inlineAutoDisplay,
                        spec.addJot, spec.outerSpacing, spec.singleRow));
    }

    private void attachEnvironmentTags(MathLexer.Token begin, String name,
            EnvironmentBody body) {
        for (MathMacroExpander.RowTag tag : rowTags) {
            // A tag applies only to the environment with the same ordinal and name, and only to an
            // existing row; others are skipped.
            if (tag.environmentOrdinal != begin.environmentOrdinal
                    || !tag.environment.equals(name) || tag.row >= body.rows.size()) {
                continue;
            }
            MathContent.RowSpec previous = body.rows.get(tag.row);
            int child = -1;
            // A tag with no tokens still updates the row's automatic flag but has no child (-1).
            // Otherwise its tokens are parsed into a TAG node added to flat.
            if (!tag.tokens.isEmpty()) {
                MathContent.Node tagBody = subparse(tag.tokens);
                child = body.flat.size();
                body.flat.add(new MathContent.Node(MathContent.Kind.TAG, tag.sourceStart, tag.sourceEnd,
                        "", null, tagBody, null, null, new MathContent.TagSpec(true, false)));
            }
            body.rows.set(tag.row, new MathContent.RowSpec(previous.firstCell,
                    previous.cellCount, previous.gapAfter, child, tag.automatic));
        }
    }

    private double arrayStretch(MathLexer.Token begin, EnvironmentPolicy policy) {
        MathEnvironmentSpec spec = policy.spec;
        // For small, subarray, cases and CD separations the spec's stretch is used and headers are
        // ignored.
        if (policy.fixedStretch) {
            return spec.stretch;
        }
        for (MathMacroExpander.EnvironmentHeader header : environmentHeaders) {
            if (header.environmentOrdinal != begin.environmentOrdinal) {
                continue;
            }
            // The first header with this environment's ordinal decides. If its stretch did not
            // come from a macro the stretch is 1. Otherwise the leading number of its text is used
            // and must be positive and finite. For example, "1.5em" gives 1.5 and "-1" is
            // rejected.
            if (!header.arrayStretchFromMacro) {
                return 1;
            }
            Matcher m = Pattern.compile(
                    "^\\s*([+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?)")
                    .matcher(header.arrayStretchText);
            if (!m.find()) {
                throw error(begin, "Invalid arraystretch: " + header.arrayStretchText);
            }
            double value = Double.parseDouble(m.group(1));
            if (value <= 0 || Double.isInfinite(value)) {
                throw error(begin, "Invalid arraystretch: " + header.arrayStretchText);
            }
            return value;
        }
        return spec.stretch;
    }

    private void horizontalLines(List<MathContent.LineSpec> lines, int row, boolean cd) {
        spaces();
        // One \relax before the rules is skipped. CD diagrams allow no rules at all.
        if (text().equals("\\relax")) {
            take();
            spaces();
        }
        while (text().equals("\\hline") || text().equals("\\hdashline")) {
            if (cd) {
                throw error(peek(), "hline不在CD语法");
            }
            lines.add(new MathContent.LineSpec(row, take().text.equals("\\hdashline")));
            spaces();
        }
    }

    /**
     * Compares glyphs by source token, not by replacement value, so checks for "-", "@" or
     * direction letters still work after a symbol is replaced.
     */
    private String original(MathContent.Node n) {
        return n.payload instanceof MathContent.GlyphSpec
                ? ((MathContent.GlyphSpec) n.payload).originalToken : n.value;
    }

    /**
     * A built node plus the index of the first part after it.
     */
    private static final class CdPart {
        final MathContent.Node node;
        final int next;

        CdPart(MathContent.Node node, int next) {
            this.node = node;
            this.next = next;
        }
    }

    private List<MathContent.Node> cdCells(MathContent.Node body, int row,
            MathLexer.Token start) {
        // The items between @-arrows become ROW cells, each spanning the whole content row. In odd
        // rows the first and last cells are dropped. For example, "A @>>> B" gives cells A, arrow,
        // B, while an odd row "@VVV" gives only the arrow.
        List<MathContent.Node> cells = new ArrayList<>();
        List<MathContent.Node> current = new ArrayList<>();
        List<MathContent.Node> parts = body.children;
        int next = 0;
        while (next < parts.size()) {
            MathContent.Node part = parts.get(next);
            if (!original(part).equals("@")) {
                current.add(part);
                ++next;
                continue;
            }
            cells.add(new MathContent.Node(MathContent.Kind.ROW, body.start, body.end,
                    "", current, null, null, null));
            current = new ArrayList<>();
            CdPart arrow = cdArrow(parts, next, start);
            cells.add(arrow.node);
            next = arrow.next;
        }
        cells.add(new MathContent.Node(MathContent.Kind.ROW, body.start, body.end,
                "", current, null, null, null));
        if (row % 2 != 0) {
            if (!cells.isEmpty()) {
                cells.remove(0);
            }
            if (!cells.isEmpty()) {
                cells.remove(cells.size() - 1);
            }
        }
        return cells;
    }

    // @ 后紧跟方向符；<>AV 方向还要读取上下两个标签。
    private CdPart cdArrow(List<MathContent.Node> parts, int at, MathLexer.Token start) {
        // Directions <, >, A and V read two labels, each ending at the next copy of the direction
        // character. For example, "@>a>b>" gives labels "a" and "b", and "@>>>" gives two empty
        // labels. The arrow spans from @ to the last part read.
        int next = at + 1;
        if (next == parts.size()) {
            throw error(start, "CD箭头缺少方向");
        }
        String direction = original(parts.get(next));
        if (direction.length() != 1 || "<>AV=|.".indexOf(direction) < 0) {
            throw error(start, "Expected one of <>AV=|. after @");
        }
        MathContent.Node marker = parts.get(at);
        MathContent.Node first = null;
        MathContent.Node second = null;
        ++next;
        if ("<>AV".contains(direction)) {
            CdPart label = cdLabel(parts, next, marker.start, direction, start);
            first = label.node;
            label = cdLabel(parts, label.next, marker.start, direction, start);
            second = label.node;
            next = label.next;
        }
        String command = cdCommand(direction);
        MathContent.Node arrow = new MathContent.Node(MathContent.Kind.XARROW, marker.start,
                parts.get(next - 1).end, command, null, first, second, null,
                new MathContent.DecorationSpec(command, false, true, false));
        return new CdPart(arrow, next);
    }

    private CdPart cdLabel(List<MathContent.Node> parts, int next, int sourceStart,
            String direction, MathLexer.Token start) {
        // The label span starts at the @ marker and ends at the closing direction character.
        // Meeting another @ first, or running out of parts, is an error.
        List<MathContent.Node> values = new ArrayList<>();
        while (next < parts.size()) {
            MathContent.Node part = parts.get(next++);
            if (original(part).equals(direction)) {
                return new CdPart(new MathContent.Node(MathContent.Kind.ROW, sourceStart,
                        part.end, "", values, null, null, null), next);
            }
            if (original(part).equals("@")) {
                throw error(start, "CD label缺少结束 " + direction);
            }
            values.add(part);
        }
        throw error(start, "CD label缺少结束 " + direction);
    }

    /**
     * Maps a CD direction character to its arrow command; "." and any other character give
     * "cdnone".
     */
    private static String cdCommand(String direction) {
        switch (direction) {
            case ">": return "cdrightarrow";
            case "<": return "cdleftarrow";
            case "A": return "cduparrow";
            case "V": return "cddownarrow";
            case "=": return "cdequal";
            case "|": return "cdparallel";
            default: return "cdnone";
        }
    }

}
