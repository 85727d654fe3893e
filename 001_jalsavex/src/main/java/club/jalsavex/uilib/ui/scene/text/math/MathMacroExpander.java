/*
 * Expands TeX-style macros in a math source string into a flat token list, and records macro
 * scopes, tagged rows, environment headers, messages and at most one diagnostic. expand builds a
 * Cursor over the source and runs expandSequence to the end. It then expands any \df@tag still
 * defined into tagTokens. The first MathLexer.Failure stops expansion and is kept as a Diagnostic,
 * while the tokens already produced stay in the result. The Cursor pulls tokens lazily from a
 * MathLexer.Scanner into a deque, keeps the live definitions plus a stack of per-group undo maps,
 * and reports every token movement to a MathExpansionBudget. expandSequence takes fully expanded
 * tokens from nextToken/expandOnce and handles assignments, groups and environment boundaries;
 * commandArguments copies the arguments of catalog commands, expanding them according to their
 * type.
 */
package club.jalsavex.uilib.ui.scene.text.math;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Budgeted expansion of TeX macros in a math source into a token stream. */
public final class MathMacroExpander {
    /**
     * Not instantiable; all expansion state lives in a Cursor.
     */
    private MathMacroExpander() {
    }

    /**
     * Limit on the expansions counted by Cursor.count within one Cursor; it is also the largest
     * argument count \newcommand accepts.
     */
    public static final int MAX_EXPAND = 1000;

    /**
     * One record per row end in a tagging environment (align, alignat, gather, equation and their
     * starred forms), created by EnvironmentScope.endRow; row is the 0-based row index inside the
     * environment, and tokens is the expanded \tag body, or empty when the row has none.
     */
    public static final class RowTag {
        public final String environment;
        public final int environmentStart;
        public final int environmentOrdinal;
        public final int row;
        public final int sourceStart;
        public final int sourceEnd;
        public final boolean automatic;
        public final List<MathLexer.Token> tokens;

        RowTag(String environment, int environmentStart, int environmentOrdinal, int row,
                MathLexer.Token anchor, List<MathLexer.Token> tokens, boolean automatic) {
            this.environment = environment;
            this.environmentStart = environmentStart;
            this.environmentOrdinal = environmentOrdinal;
            this.row = row;
            // The span comes from the anchor: the first tag token when a tag exists, otherwise the
            // row separator or \end token that closed the row.
            this.sourceStart = anchor.sourceStart;
            this.sourceEnd = anchor.sourceEnd;
            this.tokens = immutable(tokens);
            this.automatic = automatic;
        }
    }
    /**
     * Holds the span and message of the MathLexer.Failure caught in expand; because that failure
     * aborts expansion, one call yields at most one Diagnostic.
     */
    public static final class Diagnostic {
        public final int sourceStart;
        public final int sourceEnd;
        public final String message;

        Diagnostic(MathLexer.Token origin, String message) {
            this.sourceStart = origin.sourceStart;
            this.sourceEnd = origin.sourceEnd;
            this.message = message;
        }
    }
    /**
     * Output of \message, \errmessage or \show; command is the text of the triggering token and
     * text is either the joined argument or, for \show, the text of the single token that
     * followed.
     */
    public static final class Message {
        public final String command;
        public final String text;
        public final int sourceStart;
        public final int sourceEnd;

        Message(MathLexer.Token origin, String text) {
            this.command = origin.text;
            this.text = text;
            this.sourceStart = origin.sourceStart;
            this.sourceEnd = origin.sourceEnd;
        }
    }
    /**
     * One per \begin, in opening order, built by arrayHeader; arrayStretchFromMacro is true only
     * when the stretch came from expanding a user-visible \arraystretch.
     */
    public static final class EnvironmentHeader {
        public final String environment;
        public final int environmentOrdinal;
        public final String arrayStretchText;
        public final List<MathLexer.Token> arrayStretchTokens;
        public final boolean arrayStretchFromMacro;

        EnvironmentHeader(String environment, int environmentOrdinal, String arrayStretchText,
                List<MathLexer.Token> arrayStretchTokens, boolean arrayStretchFromMacro) {
            this.environment = environment;
            this.environmentOrdinal = environmentOrdinal;
            this.arrayStretchText = arrayStretchText;
            this.arrayStretchTokens = immutable(arrayStretchTokens);
            this.arrayStretchFromMacro = arrayStretchFromMacro;
        }
    }
    /**
     * Snapshot returned by expand; each list is copied into an unmodifiable list, so later changes
     * to the Cursor's lists do not show through.
     */
    public static final class Result {
        public final List<MathLexer.Token> tokens;
        public final List<MathLexer.Token> tagTokens;
        public final MathMacros nextMacros;
        public final List<Diagnostic> diagnostics;
        public final List<Message> messages;
        public final List<RowTag> rowTags;
        public final List<EnvironmentHeader> environmentHeaders;

        Result(List<MathLexer.Token> tokens, List<MathLexer.Token> tagTokens, MathMacros nextMacros,
                List<Diagnostic> diagnostics, List<Message> messages, List<RowTag> rowTags,
                List<EnvironmentHeader> environmentHeaders) {
            this.tokens = immutable(tokens);
            this.tagTokens = immutable(tagTokens);
            this.nextMacros = nextMacros;
            this.diagnostics = immutable(diagnostics);
            this.messages = immutable(messages);
            this.rowTags = immutable(rowTags);
            this.environmentHeaders = immutable(environmentHeaders);
        }
    }


    /**
     * Copies before wrapping, so the result does not follow later changes to the argument list.
     */
    static <T> List<T> immutable(List<T> values) {
        return Collections.unmodifiableList(new ArrayList<T>(values));
    }

    public static Result expand(String source) { return expand(source, MathMacros.empty()); }

    /**
     * Runs a whole expansion starting from the given definitions; both arguments must be non-null.
     */
    public static Result expand(String source, MathMacros initial) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(initial, "macros");
        Cursor cursor = null;
        List<MathLexer.Token> output = new ArrayList<MathLexer.Token>();
        List<MathLexer.Token> tagTokens = new ArrayList<MathLexer.Token>();
        List<Diagnostic> diagnostics = new ArrayList<Diagnostic>();
        try {
            // The length limit is checked in UTF-16 units before any scanning, and the failure
            // token spans the whole source; no Cursor exists then, so the result keeps the initial
            // macros and has no row tags or headers.
            if (source.length() > 16384) {
                throw failure(new MathLexer.Token("", 0, source.length(), source),
                        "公式超过16384个UTF-16单位");
            }
            cursor = new Cursor(source, initial);
            cursor.expandSequence(output, null);
            // A \tag still defined once the whole source has been read (for example one given
            // outside a tagging environment, where endRow never clears it) is expanded here with
            // full assignment and group handling.
            MathMacros.Definition tag = cursor.lookup("\\df@tag");
            if (tag != null) {
                List<MathLexer.Token> tagSource = cursor.expandList(tag.body, false, false);
                // eof serves as the budget origin here because no token is active once the main
                // loop has finished.
                cursor.appendAll(tagTokens, tagSource, cursor.eof);
            }
        } catch (MathLexer.Failure error) {
            diagnostics.add(new Diagnostic(error.token, error.getMessage()));
        } finally {
            // Unwinding every open group restores the values that were set locally, so only
            // top-level and global definitions remain in current.
            if (cursor != null) cursor.endGroups();
        }
        MathMacros next = initial;
        List<Message> messages = Collections.emptyList();
        if (cursor != null) {
            // Tag and color state are dropped so they do not leak into the macros used for the
            // next expansion.
            cursor.current.remove("\\df@tag");
            cursor.current.remove("\\current@color");
            cursor.current.remove("\\color");
            next = new MathMacros(cursor.current);
            messages = cursor.messages;
        }
        return new Result(output, tagTokens, next, diagnostics, messages,
                cursor == null ? Collections.<RowTag>emptyList() : cursor.rowTags,
                cursor == null ? Collections.<EnvironmentHeader>emptyList() : cursor.environmentHeaders);
    }

    /**
     * Token stream with macro state for one source; the public methods (future, popToken,
     * pushToken, nextToken, consumeArg, assignment, group control, switchMode) give a
     * parser-facing view of the same stream that expand drives internally.
     */
    public static final class Cursor {
        /**
         * Receives enqueue for every token pushed, release for every token popped or discarded,
         * work weighted by token for every copy, and generate for newly created tokens, each with
         * the active token as origin.
         */
        private final MathExpansionBudget budget = new MathExpansionBudget();
        /**
         * The first element is the next token; expandList and expandString swap in a private deque
         * for the duration of a nested expansion.
         */
        private Deque<MathLexer.Token> input = new ArrayDeque<MathLexer.Token>();
        /**
         * Null while a detached token list is being expanded, so once that list is drained future
         * returns eof instead of reading further source.
         */
        private MathLexer.Scanner scanner;
        /**
         * True while a "url" argument is read; the scanner is then called with false, and lookup
         * leaves "~" undefined.
         */
        private boolean urlMode;
        /**
         * Live definitions seen by lookup; they shadow catalog macros of the same name.
         */
        private final Map<String, MathMacros.Definition> current =
                new LinkedHashMap<String, MathMacros.Definition>();
        /**
         * Stack of undo maps, innermost first; each maps a name to the value it had before its
         * first local change in that group, with null meaning it was absent.
         */
        private final Deque<Map<String, MathMacros.Definition>> groups =
                new ArrayDeque<Map<String, MathMacros.Definition>>();
        private final List<Message> messages = new ArrayList<Message>();
        private final List<RowTag> rowTags = new ArrayList<RowTag>();
        private final List<EnvironmentHeader> environmentHeaders = new ArrayList<EnvironmentHeader>();
        /**
         * Stack of bar replacements for nested braket expansions; expandOnce consults only the top
         * one.
         */
        private final Deque<Middle> middles = new ArrayDeque<Middle>();
        private int expansions;
        /**
         * Nesting depth of expandList calls, limited to 64.
         */
        private int expansionDepth;
        /**
         * Source of environment ordinals, increased once per EnvironmentScope, so environments are
         * numbered 0, 1, 2 in \begin order.
         */
        private int environmentSerial;
        private boolean textMode;
        /**
         * Token currently being expanded or assigned; failures and budget charges are attributed
         * to it instead of the token at hand, so cost lands on the macro that caused it.
         */
        private MathLexer.Token active;
        /**
         * Last token consumed by consumeArg; argumentTokens reads it to place the closing bracket
         * of a copied argument.
         */
        private MathLexer.Token argumentEnd;
        /**
         * Sentinel with text "EOF" positioned at the end of the source, returned whenever no input
         * is left.
         */
        private final MathLexer.Token eof;
        // Open environments, innermost first.
        private final Deque<EnvironmentScope> environments =
                new ArrayDeque<EnvironmentScope>();

        public Cursor(String source, MathMacros initial) {
            Objects.requireNonNull(source, "source");
            current.putAll(Objects.requireNonNull(initial, "macros").definitions);
            // A \tag left over from a previous expansion is discarded, so every run starts without
            // one.
            current.remove("\\df@tag");
            eof = new MathLexer.Token("EOF", source.length(), source.length(), source);
            scanner = new MathLexer.Scanner(source);
        }


        /**
         * The mode decides which branch \TextOrMath takes and whether $ or \( opens an inline math
         * span in expandSequence.
         */
        public void switchMode(boolean newMode) { textMode = newMode; }

        /**
         * Peeks without consuming; when the deque is empty it pulls one scanner token through
         * pushToken, so scanned tokens are also reported to the budget.
         */
        public MathLexer.Token future() {
            if (input.isEmpty() && scanner != null) {
                MathLexer.Token token = scanner.next(!urlMode);
                if (token != null) pushToken(token);
            }
            return input.isEmpty() ? eof : input.peekFirst();
        }

        /**
         * future is called first so a token still in the scanner is loaded; at end of input eof is
         * returned without any budget charge, otherwise the token is charged by weight and one
         * queued slot is released.
         */
        public MathLexer.Token popToken() {
            MathLexer.Token token = future();
            if (input.isEmpty()) return eof;
            budget.work(MathExpansionBudget.weight(token), origin(token));
            budget.release(1);
            return input.removeFirst();
        }

        /**
         * Puts a token back in front, as done after a peek-by-pop such as expandOnce declining to
         * expand.
         */
        public void pushToken(MathLexer.Token token) {
            budget.enqueue(1, origin(token));
            input.addFirst(token);
        }

        /**
         * Tokens are added back to front so tokens.get(0) becomes next; pushing [a, b, c] onto [x]
         * gives a, b, c, x.
         */
        private void push(List<MathLexer.Token> tokens) {
            budget.enqueue(tokens.size(), origin(tokens.isEmpty() ? eof : tokens.get(0)));
            for (int i = tokens.size() - 1; i >= 0; i--) input.addFirst(tokens.get(i));
        }

        /**
         * Uses the active token when one exists, so work is charged to the macro being expanded
         * rather than to the individual token.
         */
        private MathLexer.Token origin(MathLexer.Token fallback) {
            return active == null ? fallback : active;
        }

        private void append(List<MathLexer.Token> output, MathLexer.Token token) {
            budget.work(MathExpansionBudget.weight(token), origin(token));
            output.add(token);
        }

        /**
         * copyCost charges one unit per token itself; the returned weight is then charged as well
         * before the tokens are added.
         */
        private void appendAll(List<MathLexer.Token> output, List<MathLexer.Token> tokens,
                MathLexer.Token fallback) {
            budget.work(copyCost(tokens, fallback), origin(fallback));
            output.addAll(tokens);
        }

        /**
         * Charges the token count immediately and returns the summed weights for the caller to
         * charge, letting reserveSubstitution price each argument once and reuse the figure.
         */
        private long copyCost(List<MathLexer.Token> tokens, MathLexer.Token fallback) {
            budget.work(tokens.size(), origin(fallback));
            long weight = 0;
            for (MathLexer.Token token : tokens) {
                weight += MathExpansionBudget.weight(token);
            }
            return weight;
        }

        /**
         * Space tokens have the text " "; skipping them lets undelimited arguments and optional
         * brackets follow whitespace.
         */
        public void consumeSpaces() {
            while (future().text.equals(" ")) popToken();
        }

        /**
         * At most 64 groups may be open; the failure points at the active token, or at the next
         * token when nothing is being expanded.
         */
        public void beginGroup() {
            if (groups.size() >= 64) {
                throw failure(active == null ? future() : active, "宏作用域嵌套超过64层");
            }
            groups.push(new LinkedHashMap<String, MathMacros.Definition>());
        }

        /**
         * Replays the innermost undo map: a null entry removes the name, any other entry restores
         * the earlier definition; ending with no open group fails.
         */
        public void endGroup() {
            if (groups.isEmpty()) throw failure(active == null ? future() : active, "多余的宏作用域结束");
            for (Map.Entry<String, MathMacros.Definition> change : groups.pop().entrySet()) {
                if (change.getValue() == null) current.remove(change.getKey());
                else current.put(change.getKey(), change.getValue());
            }
        }

        /**
         * Cannot fail, since endGroup is only called while a group is open.
         */
        public void endGroups() { while (!groups.isEmpty()) endGroup(); }

        /**
         * A global set erases the name from every undo map so no group end brings the old value
         * back; a local set records the prior value only on the first change in the innermost
         * group. Example: inside one group, set x to A then to B; the map keeps x as absent, so
         * endGroup removes x. At top level nothing is recorded.
         */
        private void set(String name, MathMacros.Definition definition, boolean global) {
            if (global) {
                for (Map<String, MathMacros.Definition> group : groups) group.remove(name);
            } else if (!groups.isEmpty() && !groups.peek().containsKey(name)) {
                groups.peek().put(name, current.get(name));
            }
            if (definition == null) current.remove(name);
            else current.put(name, definition);
        }

        /**
         * Current definitions win over the catalog; catalog macros of kind "string" become string
         * definitions, and all other catalog macros become empty definitions whose function field
         * is the name, which sends expandOnce to function().
         */
        private MathMacros.Definition lookup(String name) {
            if (urlMode && name.equals("~")) return null;
            if (current.containsKey(name)) return current.get(name);
            MathCommandCatalog.Macro compiled = MathCommandCatalog.findMacro(name);
            if (compiled == null) return null;
            if ("string".equals(compiled.kind)) return MathMacros.Definition.string(compiled.expansion);
            return new MathMacros.Definition(Collections.<MathLexer.Token>emptyList(), 0,
                    null, name, false);
        }

        /**
         * Used for the undefined-control-sequence check and for the \newcommand and \renewcommand
         * existence tests; it also accepts catalog functions, symbols in math or text mode,
         * implicit commands and the listed primitives.
         */
        private boolean defined(String name) {
            return lookup(name) != null || catalogDefined(name)
                    || name.equals("^") || name.equals("_") || name.equals("\\limits")
                    || name.equals("\\nolimits") || name.equals("\\embed");
        }

        /**
         * A defined name is expandable unless its definition is marked unexpandable; otherwise a
         * catalog function counts as expandable when it is not primitive.
         */
        private boolean expandable(String name) {
            MathMacros.Definition definition = lookup(name);
            return definition != null ? !definition.unexpandable : catalogExpandable(name);
        }

        /**
         * Each macro or middle-bar expansion adds one, and strict expandList adds its output size;
         * crossing MAX_EXPAND fails at the given token.
         */
        private void count(int amount, MathLexer.Token token) {
            expansions += amount;
            if (expansions > MAX_EXPAND) {
                throw failure(token, "Too many expansions: infinite loop or "
                        + "need to increase maxExpand setting");
            }
        }

        /**
         * Reads one undelimited argument: a single token, or a braced group with the outer braces
         * removed.
         */
        public List<MathLexer.Token> consumeArg() {
            return consumeArg(Collections.<String>emptyList());
        }

        /**
         * Without delimiters, leading spaces are skipped and reading stops after one token at
         * depth 0 or when braces balance again. With delimiters, reading continues until the whole
         * sequence has matched at depth 0, and the matched tokens are then removed. Example:
         * delimiters [".", "."] on "a..b" return [a] and leave b. Brace depth above 64, an extra
         * "}" or end of input fails.
         */
        private List<MathLexer.Token> consumeArg(List<String> delimiters) {
            boolean delimited = !delimiters.isEmpty();
            if (!delimited) consumeSpaces();
            List<MathLexer.Token> output = new ArrayList<MathLexer.Token>();
            MathLexer.Token first = future();
            int depth = 0;
            int delimiter = 0;
            do {
                MathLexer.Token token = popToken();
                if (token.text.equals("EOF")) {
                    throw failure(active == null ? token : active,
                            "Unexpected end of input in a macro argument");
                }
                append(output, token);
                argumentEnd = token;
                if (token.text.equals("{")) depth++;
                else if (token.text.equals("}")) depth--;
                if (depth < 0) throw failure(token, "Extra }");
                if (depth > 64) {
                    throw failure(token, "宏参数嵌套超过64层");
                }
                if (delimited) {
                    // A "{" delimiter (from a "#{" parameter) is matched at depth 1 because the
                    // brace itself has already raised the depth.
                    boolean match = (depth == 0 || (depth == 1 && delimiters.get(delimiter).equals("{")))
                            && token.text.equals(delimiters.get(delimiter));
                    if (!match) {
                        delimiter = 0;
                    } else if (++delimiter == delimiters.size()) {
                        // delimiter equals the delimiter length here, so exactly the matched
                        // tokens are cut from the tail.
                        output.subList(output.size() - delimiter, output.size()).clear();
                        break;
                    }
                }
            } while (depth != 0 || delimited);
            // Outer braces are stripped only when the argument both began with "{" and ended with
            // "}"; "{ab}" gives [a, b], while a single token x stays [x].
            if (!output.isEmpty() && first.text.equals("{") && output.get(output.size() - 1).text.equals("}")) {
                output.remove(output.size() - 1);
                output.remove(0);
            }
            return output;
        }

        /**
         * delimiters.get(0) lists tokens that must literally precede the first argument, and
         * delimiters.get(i + 1) ends argument i; an empty list means every argument is
         * undelimited. Example: \def\f#1.#2;{...} gives [[], ["."], [";"]].
         */
        private List<List<MathLexer.Token>> args(int count, List<List<String>> delimiters) {
            if (!delimiters.isEmpty()) {
                for (String expected : delimiters.get(0)) {
                    MathLexer.Token token = popToken();
                    if (!token.text.equals(expected)) {
                        throw failure(token, "Use of the macro doesn't match its definition");
                    }
                }
            }
            List<List<MathLexer.Token>> result = new ArrayList<List<MathLexer.Token>>();
            for (int i = 0; i < count; i++) {
                result.add(consumeArg(delimiters.isEmpty()
                        ? Collections.<String>emptyList() : delimiters.get(i + 1)));
            }
            return result;
        }

        /**
         * Reads the arguments, prices the result through reserveSubstitution, then copies the body
         * with "#n" replaced by argument n and "##" by a single "#"; body tokens are repositioned
         * at the origin via at(origin), while argument tokens keep their own positions.
         */
        private List<MathLexer.Token> substitute(MathMacros.Definition definition,
                MathLexer.Token origin) {
            List<List<MathLexer.Token>> arguments = args(definition.numArgs, definition.delimiters);
            List<MathLexer.Token> expanded = new ArrayList<MathLexer.Token>(
                    reserveSubstitution(definition, arguments, origin));
            for (int i = 0; i < definition.body.size(); i++) {
                MathLexer.Token token = definition.body.get(i);
                // "#" is a parameter marker only when the macro takes arguments; with zero
                // arguments it is copied as an ordinary token.
                if (definition.numArgs > 0 && token.text.equals("#")) {
                    MathLexer.Token parameter = definition.body.get(++i);
                    if (parameter.text.equals("#")) {
                        expanded.add(parameter.at(origin));
                    } else {
                        int number = argumentNumber(parameter, arguments.size(), origin);
                        expanded.addAll(arguments.get(number));
                    }
                } else {
                    expanded.add(token.at(origin));
                }
            }
            return expanded;
        }

        /**
         * Dry run of substitute that totals the tokens to be produced and their copy work before
         * anything is built, so the budget sees the cost first and the output list gets an exact
         * capacity. Example: body "#1+#1" with a 3-token argument gives generated = 3 + 1 + 3 = 7.
         */
        private int reserveSubstitution(MathMacros.Definition definition,
                List<List<MathLexer.Token>> arguments, MathLexer.Token origin) {
            budget.work(definition.body.size(), origin);
            long[] argumentWork = new long[arguments.size()];
            for (int i = 0; i < arguments.size(); i++) {
                argumentWork[i] = copyCost(arguments.get(i), origin);
            }
            long generated = 0;
            long work = 0;
            for (int i = 0; i < definition.body.size(); i++) {
                MathLexer.Token token = definition.body.get(i);
                if (definition.numArgs > 0 && token.text.equals("#")) {
                    i++;
                    // A trailing "#" is rejected here, so substitute can read the following body
                    // token without a bounds check.
                    if (i == definition.body.size()) {
                        throw failure(token.at(origin), "Incomplete placeholder at end of macro body");
                    }
                    MathLexer.Token parameter = definition.body.get(i);
                    if (parameter.text.equals("#")) {
                        generated++;
                        work++;
                    } else {
                        int number = argumentNumber(parameter, arguments.size(), origin);
                        generated += arguments.get(number).size();
                        work += argumentWork[number];
                    }
                } else {
                    generated++;
                    work += MathExpansionBudget.weight(token);
                }
            }
            budget.generate(generated, origin);
            budget.work(work, origin);
            return (int) generated;
        }

        /**
         * Accepts only one character from '1' to '9' that refers to an argument actually read;
         * "#3" in a two-argument macro fails, as does "#0".
         */
        private int argumentNumber(MathLexer.Token token, int argumentCount,
                MathLexer.Token origin) {
            if (token.text.length() == 1) {
                int index = token.text.charAt(0) - '1';
                if (index >= 0 && index < 9 && index < argumentCount) return index;
            }
            throw failure(token.at(origin), "Not a valid argument number");
        }

        /**
         * Pops one token and either pushes its replacement and returns true, or pushes it back and
         * returns false. An active braket bar replacement takes precedence over definitions. In
         * strict mode (throwUndefined) an unexpandable definition is left alone and an undefined
         * control sequence fails; in normal mode such definitions are still substituted.
         */
        private boolean expandOnce(boolean throwUndefined) {
            MathLexer.Token token = popToken();
            MathLexer.Token previous = active;
            // The previous active token is restored in finally, so nested expansions attribute
            // failures to the innermost macro and then restore the outer one.
            active = token;
            try {
                MathMacros.Definition definition = token.noexpand ? null : lookup(token.text);
                Middle middle = !token.noexpand && !middles.isEmpty() ? middles.peek() : null;
                if (middle != null && middle.applies(token.text)) {
                    count(1, token);
                    push(middle.expand(token));
                    return true;
                }
                // Tokens flagged noexpand never reach lookup, so \noexpand output passes through
                // unexpanded exactly once.
                if (definition == null || throwUndefined && definition.unexpandable) {
                    if (throwUndefined && !token.noexpand && definition == null
                            && token.text.startsWith("\\") && !defined(token.text)) {
                        throw failure(token, "Undefined control sequence: " + token.text);
                    }
                    pushToken(token);
                    return false;
                }
                count(1, token);
                // Definitions with a function name are handled by function(); all others
                // substitute their body.
                push(definition.function == null
                        ? substitute(definition, token)
                        : function(definition.function, token));
                return true;
            } finally {
                active = previous;
            }
        }

        /**
         * Expands the head of the input until it stops expanding, then returns it; tokens flagged
         * treatAsRelax come out with the text \relax.
         */
        public MathLexer.Token nextToken() {
            while (expandOnce(false)) {
            }
            MathLexer.Token token = popToken();
            return token.treatAsRelax ? token.text("\\relax") : token;
        }

        private List<MathLexer.Token> generated(String value, MathLexer.Token origin) {
            List<MathLexer.Token> tokens = new ArrayList<MathLexer.Token>();
            MathLexer.Scanner stream = new MathLexer.Scanner(value);
            for (MathLexer.Token token; (token = stream.next(true)) != null; ) {
                budget.generate(1, origin);
                append(tokens, token.at(origin));
            }
            return tokens;
        }

        /**
         * Runs the value through substitute as a string definition, so any arguments that
         * definition takes are read from the input after origin.
         */
        private List<MathLexer.Token> stringExpansion(String value, MathLexer.Token origin) {
            return substitute(MathMacros.Definition.string(value), origin);
        }

        /**
         * Carries out the catalog macros that compute their replacement instead of substituting a
         * body; an unknown name fails.
         */
        private List<MathLexer.Token> function(String name, MathLexer.Token origin) {
            if (name.equals("\\noexpand")) {
                MathLexer.Token token = popToken();
                return Collections.singletonList(expandable(token.text)
                        ? token.flags(true, true) : token);
            }
            // Holds the next token, expands the one after it once in strict mode, then returns the
            // held token, which push places ahead of that expansion.
            if (name.equals("\\expandafter")) {
                MathLexer.Token token = popToken();
                expandOnce(true);
                return Collections.singletonList(token);
            }
            if (name.equals("\\@firstoftwo") || name.equals("\\@secondoftwo")
                    || name.equals("\\TextOrMath")) {
                List<List<MathLexer.Token>> arguments = args(2, Collections.<List<String>>emptyList());
                // Example: \TextOrMath{a}{b} in math mode yields b; \@firstoftwo always yields its
                // first argument.
                return arguments.get(name.equals("\\@secondoftwo") || name.equals("\\TextOrMath") && !textMode ? 1 : 0);
            }
            if (name.equals("\\@ifnextchar")) {
                List<List<MathLexer.Token>> arguments = args(3, Collections.<List<String>>emptyList());
                consumeSpaces();
                // The branch is chosen after all three arguments are read and spaces skipped;
                // \@ifnextchar[{x}{y} followed by "[" yields x, and a first argument longer than
                // one token always yields the false branch.
                return arguments.get(arguments.get(0).size() == 1 && arguments.get(0).get(0).text.equals(future().text) ? 1 : 2);
            }
            if (name.equals("\\char")) return character(origin);
            if (name.equals("\\newcommand") || name.equals("\\renewcommand") || name.equals("\\providecommand")) {
                newcommand(name, origin);
                return Collections.emptyList();
            }
            if (name.equals("\\message") || name.equals("\\errmessage") || name.equals("\\show")) {
                messages.add(new Message(origin, name.equals("\\show")
                        ? popToken().text : join(consumeArg())));
                return Collections.emptyList();
            }
            if (name.equals("\\dots")) {
                // One expansion step lets a macro following \dots be judged by what it expands to.
                expandOnce(false);
                return generated(dots(future().text), origin);
            }
            if (name.equals("\\dotso") || name.equals("\\dotsc") || name.equals("\\cdots")) {
                // \dotsc adds no thin space before a comma; the other two add "\," before any
                // closing token listed in spaceAfterDots.
                boolean space = spaceAfterDots(future().text)
                        && (!name.equals("\\dotsc") || !future().text.equals(","));
                return generated((name.equals("\\cdots") ? "\\@cdots" : "\\ldots")
                        + (space ? "\\," : ""), origin);
            }
            if (name.equals("\\tag@literal")) {
                // A second \tag fails while the first is still defined, that is within the same
                // row or anywhere outside a tagging environment.
                if (lookup("\\df@tag") != null) throw failure(origin, "Multiple \\tag");
                return stringExpansion("\\gdef\\df@tag{\\text{#1}}", origin);
            }
            if (name.equals("\\bra@ket") || name.equals("\\bra@set")) {
                return braket(name.equals("\\bra@set"), origin);
            }
            throw failure(origin, "未实现的 catalog 函数宏: " + name);
        }

        /**
         * The name argument must be a single token. \newcommand fails on a defined name and
         * \renewcommand on an undefined one, while \providecommand keeps an existing definition.
         * The definition is always local, and any optional default-argument syntax beyond the
         * count is not handled.
         */
        private void newcommand(String name, MathLexer.Token origin) {
            List<MathLexer.Token> nameArgument = consumeArg();
            if (nameArgument.size() != 1) {
                throw failure(origin, "\\newcommand's first argument must be a macro name");
            }
            String commandName = nameArgument.get(0).text;
            boolean exists = defined(commandName);
            if (exists && name.equals("\\newcommand")) {
                throw failure(origin, "\\newcommand attempting to redefine " + commandName);
            }
            if (!exists && name.equals("\\renewcommand")) {
                throw failure(origin, "\\renewcommand when command does not yet exist: " + commandName);
            }
            int arguments = 0;
            // When an argument count follows, consumeArg returns just the lone "[" token, which is
            // how the bracket is recognised below.
            List<MathLexer.Token> body = consumeArg();
            // An optional "[n]" is read through nextToken, so macros in it are expanded. n must be
            // decimal digits and at most MAX_EXPAND.
            if (body.size() == 1 && body.get(0).text.equals("[")) {
                StringBuilder number = new StringBuilder();
                for (MathLexer.Token token = nextToken(); !token.text.equals("]") && !token.text.equals("EOF"); token = nextToken()) {
                    number.append(token.text);
                }
                // Tokens are joined before trimming, so "[ 2 ]" reads as 2 and "[x]" fails.
                String text = number.toString().trim();
                if (!text.matches("[0-9]+")) {
                    throw failure(origin, "Invalid number of arguments: " + text);
                }
                try {
                    // The regex admits digit strings too large for an int; those fail with the
                    // same message as malformed counts.
                    arguments = Integer.parseInt(text);
                } catch (NumberFormatException numberNotRepresentableByJavaInteger) {
                    throw failure(origin, "Invalid number of arguments: " + text);
                }
                if (arguments > MAX_EXPAND) {
                    throw failure(origin, "宏参数数目超过展开资源界限");
                }
                body = consumeArg();
            }
            if (!exists || !name.equals("\\providecommand")) {
                budget.work(body.size(), origin);
                set(commandName, new MathMacros.Definition(body, arguments, null, null, false), false);
            }
        }

        private List<MathLexer.Token> character(MathLexer.Token origin) {
            MathLexer.Token token = popToken();
            int radix = 10;
            if (token.text.equals("'") ) {
                radix = 8;
                token = popToken();
            } else if (token.text.equals("\"")) {
                radix = 16;
                token = popToken();
            } else if (token.text.equals(String.valueOf('`'))) {
                token = popToken();
                if (token.text.equals("EOF")) throw failure(origin, "char missing argument");
                long code = token.text.charAt(token.text.startsWith("\\") ? 1 : 0);
                return generated("\\@char{" + code + "}", origin);
            }
            int digit = digit(token.text);
            if (digit < 0 || digit >= radix) {
                throw failure(origin, "Invalid base-" + radix + " digit " + token.text);
            }
            long code = digit;
            while ((digit = digit(future().text)) >= 0 && digit < radix) {
                // Checking before multiplying keeps code at or below 0x10FFFF: with radix 10, code
                // 111411 and digit 2, (1114111 - 2) / 10 is 111410, below 111411, so it fails.
                if (code > (0x10FFFFL - digit) / radix) {
                    throw failure(origin, "char codepoint 超出 Unicode 范围");
                }
                code = code * radix + digit;
                popToken();
            }
            return generated("\\@char{" + code + "}", origin);
        }

        /**
         * Only one-character tokens count as digits, with values 0 to 15; callers compare the
         * value against the radix, so "8" is rejected in octal.
         */
        private static int digit(String text) {
            return text.length() == 1 && "0123456789abcdefABCDEF".indexOf(text.charAt(0)) >= 0
                    ? Character.digit(text.charAt(0), 16) : -1;
        }

        /**
         * Returns true when the token was an assignment and has been fully consumed; the caller
         * then emits nothing for it.
         */
        public boolean assignment(MathLexer.Token token) { return assignment(token, false); }

        private boolean assignment(MathLexer.Token token, boolean global) {
            String name = token.text;
            MathLexer.Token previous = active;
            active = token;
            try {
                // \global and \long must be followed by another prefix or a definer after
                // expansion; \global makes the eventual assignment global, and \long has no other
                // effect.
                if (name.equals("\\global") || name.equals("\\long")) {
                    consumeSpaces();
                    MathLexer.Token prefixed = nextToken();
                    if (!prefixTarget(prefixed.text)) {
                        throw failure(prefixed, "Invalid token after macro prefix");
                    }
                    return assignment(prefixed, global || name.equals("\\global"));
                }
                if (name.equals("\\def") || name.equals("\\gdef") || name.equals("\\edef") || name.equals("\\xdef")) {
                    define(name, token, global);
                    return true;
                }
                // \let\a=b accepts an optional "=" and one space after it; \futurelet\a\b\c gives
                // \a the meaning of \c and then leaves \b \c in the input.
                if (name.equals("\\let") || name.equals("\\futurelet")) {
                    String commandName = control(popToken());
                    MathLexer.Token middle = null;
                    MathLexer.Token target;
                    if (name.equals("\\let")) {
                        consumeSpaces();
                        target = popToken();
                        if (target.text.equals("=")) {
                            target = popToken();
                            if (target.text.equals(" ")) target = popToken();
                        }
                    } else {
                        middle = popToken();
                        target = popToken();
                    }
                    // A defined target shares its definition object; any other target becomes a
                    // one-token body holding the flagged token, marked unexpandable when the
                    // target is not expandable.
                    MathMacros.Definition value = lookup(target.text);
                    if (value == null) {
                        value = new MathMacros.Definition(
                                Collections.singletonList(target.flags(true, false)),
                                0, null, null, !expandable(target.text));
                    }
                    set(commandName, value, global);
                    if (middle != null) {
                        // Pushing target before middle leaves them in their original order, middle
                        // first.
                        pushToken(target);
                        pushToken(middle);
                    }
                    return true;
                }
                return false;
            } finally {
                active = previous;
            }
        }

        private static boolean prefixTarget(String name) {
            return name.equals("\\global") || name.equals("\\long") || name.equals("\\def")
                    || name.equals("\\gdef") || name.equals("\\edef") || name.equals("\\xdef")
                    || name.equals("\\let") || name.equals("\\futurelet");
        }

        /**
         * Rejects end of input and single special characters such as braces, "$", "&", "#", "^"
         * and "_" as macro names.
         */
        private String control(MathLexer.Token token) {
            if (token.text.matches("[\\\\{}$&#^_]") || token.text.equals("EOF")) {
                throw failure(token, "Expected a control sequence");
            }
            return token.text;
        }

        /**
         * Parses the parameter text up to "{". Tokens before #1 go to delimiters[0] and tokens
         * after #n go to delimiters[n]. Parameters must be numbered 1, 2, 3 in order. A "#{" ends
         * the parameter text: the brace delimits the last argument and is appended to the body so
         * it is emitted again. \edef and \xdef expand the body strictly before storing, and \gdef,
         * \xdef or a \global prefix make the definition global.
         */
        private void define(String command, MathLexer.Token origin, boolean global) {
            String name = control(popToken());
            int arguments = 0;
            MathLexer.Token insert = null;
            List<List<String>> delimiters = new ArrayList<List<String>>();
            delimiters.add(new ArrayList<String>());
            while (!future().text.equals("{")) {
                MathLexer.Token token = popToken();
                if (token.text.equals("#")) {
                    if (future().text.equals("{")) {
                        // The "{" stays in the input, so the following consumeArg reads it as the
                        // opening brace of the body.
                        insert = future();
                        delimiters.get(arguments).add("{");
                        break;
                    }
                    token = popToken();
                    if (!token.text.matches("[1-9]")) throw failure(token, "Invalid argument number");
                    if (Integer.parseInt(token.text) != arguments + 1) {
                        throw failure(token, "Argument number out of order");
                    }
                    arguments++;
                    delimiters.add(new ArrayList<String>());
                } else if (token.text.equals("EOF")) {
                    throw failure(origin, "Expected a macro definition");
                } else {
                    delimiters.get(arguments).add(token.text);
                }
            }
            List<MathLexer.Token> body = consumeArg();
            if (insert != null) append(body, insert);
            if (command.equals("\\edef") || command.equals("\\xdef")) {
                body = expandList(body, true, false);
            }
            budget.work(body.size(), origin);
            set(name, new MathMacros.Definition(body, arguments, delimiters, null, false),
                    global || command.equals("\\gdef") || command.equals("\\xdef"));
        }

        /**
         * Expands a detached token list inside a fresh deque with no scanner, so it cannot read
         * past its own end into the source; input, scanner and depth are restored and unread
         * tokens released even on failure. Strict mode (expandingOnly) only expands macros, clears
         * treatAsRelax flags and counts its output against MAX_EXPAND; otherwise the list goes
         * through expandSequence with assignments and groups. nested wraps the work in its own
         * macro scope.
         */
        private List<MathLexer.Token> expandList(List<MathLexer.Token> source,
                boolean expandingOnly, boolean nested) {
            if (++expansionDepth > 64) {
                throw failure(active == null ? eof : active, "宏递归嵌套超过64层");
            }
            Deque<MathLexer.Token> oldInput = input;
            MathLexer.Scanner oldScanner = scanner;
            budget.enqueue(source.size(), origin(source.isEmpty() ? eof : source.get(0)));
            input = new ArrayDeque<MathLexer.Token>(source);
            scanner = null;
            List<MathLexer.Token> output = new ArrayList<MathLexer.Token>();
            if (nested) beginGroup();
            try {
                if (expandingOnly) {
                    while (!input.isEmpty()) {
                        if (expandOnce(true)) continue;
                        MathLexer.Token token = popToken();
                        append(output, token.treatAsRelax ? token.flags(false, false) : token);
                    }
                    // Every emitted token counts as one expansion, so an \edef body that expands
                    // to 50 tokens adds 50 toward MAX_EXPAND.
                    count(output.size(), active == null ? eof : active);
                } else {
                    expandSequence(output, null);
                }
                return output;
            } finally {
                if (nested) endGroup();
                budget.release(input.size());
                input = oldInput;
                scanner = oldScanner;
                expansionDepth--;
            }
        }

        /**
         * Main loop, appending expanded tokens to output until end of input or until the closer
         * given by open; "}" and \endgroup are closed by the group branch, while "$" and "\)" end
         * the inline math opened in text mode. Reaching end of input with a closer still pending
         * fails.
         */
        private void expandSequence(List<MathLexer.Token> output, String open) {
            for (;;) {
                MathLexer.Token token = future();
                // Checking future first avoids expanding at end of input; the second check covers
                // macros that expand to nothing at the very end.
                if (token.text.equals("EOF")) break;
                token = nextToken();
                if (token.text.equals("EOF")) break;
                if (open != null && token.text.equals(open)
                        && !open.equals("}") && !open.equals("\\endgroup")) {
                    append(output, token);
                    return;
                }
                // In text mode "$" or "\(" opens inline math that runs until the matching closer;
                // text mode is restored even on failure.
                if (textMode && (token.text.equals("$") || token.text.equals("\\("))) {
                    append(output, token);
                    textMode = false;
                    try {
                        expandSequence(output, token.text.equals("$") ? "$" : "\\)");
                    } finally {
                        textMode = true;
                    }
                } else if (assignment(token)) {
                    continue;
                } else if (token.text.equals("{") || token.text.equals("\\begingroup")) {
                    beginGroup();
                    append(output, token);
                    expandSequence(output, token.text.equals("{") ? "}" : "\\endgroup");
                } else if (token.text.equals("}") || token.text.equals("\\endgroup")) {
                    // The closer must match the innermost opener, so "{" closed by \endgroup
                    // fails, as does a closer with nothing open.
                    if (open == null || !token.text.equals(open)) throw failure(token, "分组闭合符不匹配");
                    append(output, token);
                    endGroup();
                    return;
                } else if (environmentBoundary(token, output)) {
                    continue;
                } else {
                    append(output, token);
                    // Commands from the catalog have their arguments copied right after them.
                    commandArguments(this, token, output);
                }
            }
            if (open != null) throw failure(output.isEmpty() ? eof : output.get(output.size() - 1), "分组未闭合");
        }

        /**
         * Bookkeeping for one open environment. cellDepth is the group depth at which its
         * separators apply. Only the align, alignat, gather and equation families (starred or not)
         * record row tags, and only the unstarred ones number rows automatically. equation and
         * equation* form a single row, so \\ does not end a row there.
         */
        private final class EnvironmentScope {
            final String name;
            final int cellDepth;
            final boolean singleRow;
            final boolean tags;
            final boolean autoTag;
            final MathLexer.Token start;
            final int ordinal;
            int row;

            EnvironmentScope(String name, MathLexer.Token start) {
                this.name = name;
                this.start = start;
                // arrayHeader receives environmentSerial just before this increment, so a header
                // and its scope share an ordinal.
                this.ordinal = environmentSerial++;
                // Group depth at which cell and row separators of this environment apply.
                this.cellDepth = groups.size();
                this.singleRow = name.equals("equation") || name.equals("equation*");
                this.tags = contains("align align* alignat alignat* gather gather* equation equation*", name);
                this.autoTag = tags && !name.endsWith("*");
                beginRow();
            }

            void beginRow() {
                if (autoTag) set("\\@eqnsw", MathMacros.Definition.string("1"), true);
            }

            void endRow(MathLexer.Token anchor) {
                if (!tags) return;
                MathMacros.Definition custom = lookup("\\df@tag");
                List<MathLexer.Token> tag = custom == null ? Collections.<MathLexer.Token>emptyList()
                        : Cursor.this.expandList(custom.body, false, false);
                MathMacros.Definition switchState = lookup("\\@eqnsw");
                boolean automatic = custom == null && autoTag && switchState != null
                        && join(switchState.body).equals("1");
                MathLexer.Token at = tag.isEmpty() ? anchor : tag.get(0);
                rowTags.add(new RowTag(name, start.sourceStart, ordinal, row++,
                        at, tag, automatic));
                if (custom != null) set("\\df@tag", null, true);
            }
        }

        /**
         * The stretch is fixed at 0.5 for smallmatrix and subarray, 1.2 for the cases family, and
         * 1 for CD or when \arraystretch is undefined; otherwise it is the joined strict expansion
         * of \arraystretch.
         */
        private EnvironmentHeader arrayHeader(String name, MathLexer.Token origin,
                int ordinal) {
            if (contains("smallmatrix subarray", name)) {
                return new EnvironmentHeader(name, ordinal, "0.5",
                        Collections.<MathLexer.Token>emptyList(), false);
            }
            if (contains("cases dcases rcases drcases", name)) {
                return new EnvironmentHeader(name, ordinal, "1.2",
                        Collections.<MathLexer.Token>emptyList(), false);
            }
            if (name.equals("CD")) {
                return new EnvironmentHeader(name, ordinal, "1",
                        Collections.<MathLexer.Token>emptyList(), false);
            }
            if (lookup("\\arraystretch") == null) {
                return new EnvironmentHeader(name, ordinal, "1",
                        Collections.<MathLexer.Token>emptyList(), false);
            }
            // A user-defined \arraystretch is expanded strictly.
            List<MathLexer.Token> value = expandList(generated("\\arraystretch", origin),
                    true, false);
            return new EnvironmentHeader(name, ordinal, join(value), value, true);
        }

        /**
         * Starred matrix environments may take a "[...]" spec, copied through nextToken so macros
         * inside it expand; spaces before it are dropped, and a non-"[" token is pushed back.
         */
        private void matrixHeader(List<MathLexer.Token> output, MathLexer.Token origin) {
            MathLexer.Token token = nextToken();
            while (token.text.equals(" ")) token = nextToken();
            if (!token.text.equals("[")) {
                pushToken(token);
                return;
            }
            append(output, token);
            do {
                token = nextToken();
                if (token.text.equals("EOF")) {
                    throw failure(origin, "matrix可选头部未闭合");
                }
                append(output, token);
            } while (!token.text.equals("]"));
        }

        /**
         * Returns true when the token was fully handled here. Outside \begin and \end it watches
         * the innermost environment: an "&" (except in CD) or a row-ending \\ at exactly the cell
         * depth closes the cell's scope and opens a fresh one. A \\ is also appended, takes its
         * optional size outside CD, and ends the row. An "&" returns false after the reset, so
         * expandSequence appends it normally; separators nested inside braces are ignored.
         */
        private boolean environmentBoundary(MathLexer.Token token,
                List<MathLexer.Token> output) {
            if (!token.text.equals("\\begin") && !token.text.equals("\\end")) {
                if (!environments.isEmpty()) {
                    EnvironmentScope scope = environments.peek();
                    boolean row = token.text.equals("\\\\") && !scope.singleRow;
                    if ((token.text.equals("&") && !scope.name.equals("CD") || row)
                            && groups.size() == scope.cellDepth) {
                        // Each cell gets a fresh macro scope.
                        endGroup();
                        beginGroup();
                        if (row) {
                            append(output, token);
                            if (!scope.name.equals("CD")) rowSize(output, token);
                            scope.endRow(token);
                            scope.beginRow();
                            return true;
                        }
                    }
                }
                return false;
            }
            // The \begin or \end token is appended first and later replaced by a copy carrying the
            // environment ordinal; its name argument is copied as text, so output holds "{", the
            // name tokens and "}", and the name is the joined tokens between the braces.
            int index = output.size();
            append(output, token);
            int start = output.size();
            argumentTokens("text", false, token, output);
            String name = join(output.subList(start + 1, output.size() - 1));
            if (token.text.equals("\\begin")) {
                MathCommandCatalog.Environment compiled = MathCommandCatalog.findEnvironment(name);
                if (compiled == null) throw failure(token, "No such environment: " + name);
                // Each catalog argument is read with its declared type, or with a null type when
                // the list is shorter than the argument count.
                for (int i = 0; i < compiled.numOptionalArgs + compiled.numArgs; i++) {
                    argumentTokens(i < compiled.argTypes.size() ? compiled.argTypes.get(i) : null,
                            i < compiled.numOptionalArgs, token, output);
                }
                if (contains("matrix* pmatrix* bmatrix* Bmatrix* vmatrix* Vmatrix*", name)) {
                    matrixHeader(output, token);
                }
                // One scope for the whole environment, then one for its first cell.
                beginGroup();
                if (!name.equals("equation") && !name.equals("equation*")) {
                    set("\\cr", MathMacros.Definition.string("\\\\\\relax"), false);
                }
                // The header is built before the scope exists, so it is given the current serial,
                // which the scope then takes as its ordinal.
                EnvironmentHeader header = arrayHeader(name, token, environmentSerial);
                beginGroup();
                EnvironmentScope scope = new EnvironmentScope(name, token);
                environmentHeaders.add(header);
                environments.push(scope);
                output.set(index, token.environment(scope.ordinal));
            } else if (!environments.isEmpty()) {
                EnvironmentScope scope = environments.peek();
                if (!scope.name.equals(name)) {
                    throw failure(token, "Mismatch environment: " + scope.name + " / " + name);
                }
                // Closing requires every brace opened inside the current cell to be closed; \end
                // then ends the cell scope, records the last row and ends the environment scope.
                if (groups.size() != scope.cellDepth) {
                    throw failure(token, "环境内分组未闭合");
                }
                output.set(index, token.environment(scope.ordinal));
                endGroup();
                scope.endRow(token);
                endGroup();
                environments.pop();
            }
            return true;
        }

        /**
         * Copies an optional "[size]" following a row break.
         */
        private void rowSize(List<MathLexer.Token> output, MathLexer.Token origin) {
            if (future().text.equals("[")) argumentTokens("size", true, origin, output);
        }

        /**
         * Like a non-strict expandList, but without the depth limit, scope or assignment handling:
         * tokens pass through nextToken, so macros expand while assignments, braces and
         * environment names are copied as plain tokens.
         */
        private List<MathLexer.Token> expandString(List<MathLexer.Token> source) {
            Deque<MathLexer.Token> oldInput = input;
            MathLexer.Scanner oldScanner = scanner;
            budget.enqueue(source.size(), origin(source.isEmpty() ? eof : source.get(0)));
            input = new ArrayDeque<MathLexer.Token>(source);
            scanner = null;
            List<MathLexer.Token> output = new ArrayList<MathLexer.Token>();
            try {
                while (!future().text.equals("EOF")) {
                    MathLexer.Token token = nextToken();
                    if (!token.text.equals("EOF")) append(output, token);
                }
                return output;
            } finally {
                budget.release(input.size());
                input = oldInput;
                scanner = oldScanner;
            }
        }

        /**
         * Reads one argument of the given type and appends it wrapped in "{...}" or "[...]";
         * returns false only for an optional argument not followed by "[". "embed" is copied
         * unexpanded, raw, color, url and size go through expandString, and all others through a
         * scoped expandList. text and hbox switch text mode on, math switches it off, and both
         * modes are restored afterwards.
         */
        private boolean argumentTokens(String type, boolean optional, MathLexer.Token origin,
                List<MathLexer.Token> output) {
            boolean oldUrl = urlMode;
            boolean oldText = textMode;
            if ("url".equals(type)) urlMode = true;
            try {
                consumeSpaces();
                if (optional && !future().text.equals("[")) return false;
                // A braced primitive argument is expanded in place as a group; a single token is
                // copied together with its own arguments.
                if ("primitive".equals(type)) {
                    MathLexer.Token token = nextToken();
                    if (token.text.equals("EOF")) throw failure(origin, "缺少命令参数");
                    if (token.text.equals("{")) {
                        beginGroup();
                        append(output, token);
                        expandSequence(output, "}");
                    } else {
                        append(output, token);
                        commandArguments(this, token, output);
                    }
                    return true;
                }
                // Unbraced size: take tokens while they still form a valid measure;
                // the first rejected token is pushed back.
                if ("size".equals(type) && !optional && !future().text.equals("{")) {
                    String collected = "";
                    MathLexer.Token token;
                    for (;;) {
                        token = nextToken();
                        // Charged by combined length because each regex test rescans the whole
                        // collected text.
                        budget.work((long) collected.length() + token.text.length(), origin);
                        String next = collected + token.text;
                        if (token.text.equals("EOF")
                                || !next.matches("[-+]? *(?:[0-9]*|[0-9]+\\.[0-9]*|\\.[0-9]*) *[a-z]{0,2} *")) {
                            break;
                        }
                        append(output, token);
                        collected = next;
                    }
                    pushToken(token);
                    if (collected.isEmpty()) throw failure(origin, "Invalid size");
                    return true;
                }
                MathLexer.Token first = future();
                List<MathLexer.Token> value;
                if (optional) {
                    popToken();
                    value = consumeArg(Collections.singletonList("]"));
                } else {
                    value = consumeArg();
                }
                // Captured now, since the nested expansion below can overwrite the field.
                MathLexer.Token argumentEnd = Cursor.this.argumentEnd;
                boolean raw = "raw".equals(type) || "color".equals(type)
                        || "url".equals(type) || "size".equals(type);
                if ("text".equals(type) || "hbox".equals(type)) textMode = true;
                else if ("math".equals(type)) textMode = false;
                List<MathLexer.Token> expanded = "embed".equals(type) ? value
                        : raw ? expandString(value)
                        : expandList(value, false, true);
                // The two brackets count as generated tokens: the opener reuses the position of
                // the argument's first token and the closer that of its last, so a bare argument x
                // gives both brackets x's position.
                budget.generate(2, origin);
                first = first.text(optional ? "[" : "{");
                append(output, first);
                appendAll(output, expanded, origin);
                append(output, argumentEnd.text(optional ? "]" : "}"));
                return true;
            } finally {
                urlMode = oldUrl;
                textMode = oldText;
            }
        }

        /**
         * Replacement for bars met while a braket body expands: "|" becomes single, and "\|" or
         * "||" becomes doubled when doubled is non-empty; with one set, only the first bar is
         * replaced.
         */
        private final class Middle {
            final List<MathLexer.Token> single;
            final List<MathLexer.Token> doubled;
            final boolean one;
            boolean used;

            Middle(List<MathLexer.Token> single, List<MathLexer.Token> doubled, boolean one) {
                this.single = single;
                this.doubled = doubled;
                this.one = one;
            }

            boolean applies(String name) {
                return (!one || !used)
                        && (name.equals("|") || !doubled.isEmpty() && name.equals("\\|"));
            }

            List<MathLexer.Token> expand(MathLexer.Token token) {
                used = true;
                boolean pair = token.text.equals("\\|");
                // A "|" directly following another "|" is taken as a pair when a doubled
                // replacement exists.
                if (!pair && !doubled.isEmpty() && future().text.equals("|")) {
                    popToken();
                    pair = true;
                }
                return pair ? doubled : single;
            }
        }

        /**
         * Reads five arguments, uses the second and third as the single and doubled bar
         * replacements, joins the first, fifth and fourth arguments in that order and expands them
         * strictly inside a scope with the Middle active; the scope and the Middle are removed
         * even on failure.
         */
        private List<MathLexer.Token> braket(boolean set, MathLexer.Token origin) {
            List<MathLexer.Token> leftGroup = consumeArg();
            List<MathLexer.Token> leftDelimiter = consumeArg();
            List<MathLexer.Token> rightDelimiter = consumeArg();
            List<MathLexer.Token> rightGroup = consumeArg();
            List<MathLexer.Token> body = consumeArg();
            long generated = (long) leftGroup.size() + body.size() + rightGroup.size();
            budget.generate(generated, origin);
            budget.work(copyCost(leftGroup, origin) + copyCost(body, origin)
                    + copyCost(rightGroup, origin), origin);
            List<MathLexer.Token> source = new ArrayList<MathLexer.Token>((int) generated);
            source.addAll(leftGroup);
            source.addAll(body);
            source.addAll(rightGroup);
            middles.push(new Middle(leftDelimiter, rightDelimiter, set));
            beginGroup();
            try {
                return expandList(source, true, false);
            } finally {
                endGroup();
                middles.pop();
            }
        }
    }

    /**
     * Only builds the exception; callers throw it so the compiler sees the branch end.
     */
    private static MathLexer.Failure failure(MathLexer.Token token, String message) {
        return new MathLexer.Failure(token, message);
    }

    private static String join(List<MathLexer.Token> tokens) {
        StringBuilder value = new StringBuilder();
        for (MathLexer.Token token : tokens) value.append(token.text);
        return value.toString();
    }

    /**
     * Tokens after which \cdots, \dotso and \dotsc add a thin space.
     */
    private static boolean spaceAfterDots(String token) {
        return contains(") ] \\rbrack \\} \\rbrace \\rangle \\rceil \\rfloor \\rgroup \\rmoustache \\right "
                + "\\bigr \\biggr \\Bigr \\Biggr $ ; . ,", token);
    }

    /**
     * Exact match against space-separated words: contains("a b", "a") is true, while contains("a
     * b", "a b") is false.
     */
    private static boolean contains(String words, String token) {
        for (String word : words.split(" ")) {
            if (word.equals(token)) return true;
        }
        return false;
    }

    /**
     * Chooses the \dots variant from the following token: comma gives \dotsc, integrals or \DOTSI
     * give \dotsi, \DOTSX gives \dotsx, \not forms and binary or relation tokens give \dotsb, and
     * anything else gives \dotso.
     */
    private static String dots(String next) {
        if (next.equals(",")) return "\\dotsc";
        if (next.equals("\\DOTSI") || contains("\\int \\oint \\iint \\iiint \\iiiint \\idotsint", next)) {
            return "\\dotsi";
        }
        if (next.equals("\\DOTSX")) return "\\dotsx";
        if (next.startsWith("\\not") || catalogDotsBinary(next)) return "\\dotsb";
        return "\\dotso";
    }

    private static boolean catalogDefined(String name) {
        return MathCommandCatalog.findFunction(name) != null
                || MathSymbols.find("math", name) != null
                || MathSymbols.find("text", name) != null
                || MathCommandCatalog.implicitCommands().contains(name);
    }

    private static boolean catalogExpandable(String name) {
        MathCommandCatalog.Function function = MathCommandCatalog.findFunction(name);
        return function != null && !function.primitive;
    }

    /**
     * True for the listed operators and arrows, or for any math symbol whose group is bin or rel.
     */
    private static boolean catalogDotsBinary(String name) {
        if (contains("+ = < > - * : \\DOTSB \\coprod \\bigvee \\bigwedge \\biguplus \\bigcap "
                + "\\bigcup \\prod \\sum \\bigotimes \\bigoplus \\bigodot \\bigsqcup \\And "
                + "\\longrightarrow \\Longrightarrow \\longleftarrow \\Longleftarrow "
                + "\\longleftrightarrow \\Longleftrightarrow \\mapsto \\longmapsto "
                + "\\hookrightarrow \\doteq \\mathbin \\mathrel \\relbar \\Relbar "
                + "\\xrightarrow \\xleftarrow", name)) return true;
        MathSymbols.Entry symbol = MathSymbols.find("math", name);
        return symbol != null
                && (symbol.group.equals("bin") || symbol.group.equals("rel"));
    }

    /**
     * Copies the arguments of a just-appended command according to its catalog signature. \embed
     * takes one unexpanded argument, \\ an optional size, and \verb tokens longer than the bare
     * name take none here. Commands without a catalog function take none, and untyped arguments of
     * primitive functions are read as primitive.
     */
    private static void commandArguments(Cursor cursor, MathLexer.Token token,
            List<MathLexer.Token> output) {
        if (token.text.equals("\\embed")) {
            cursor.argumentTokens("embed", false, token, output);
            return;
        }
        if (token.text.equals("\\\\")) {
            cursor.rowSize(output, token);
            return;
        }
        if (token.text.startsWith("\\verb") && token.text.length() > 5) return;
        MathCommandCatalog.Function function = MathCommandCatalog.findFunction(token.text);
        if (function == null) return;
        int colorStart = output.size();
        boolean optionalParsed = false;
        for (int i = 0; i < function.numOptionalArgs + function.numArgs; i++) {
            boolean optional = i < function.numOptionalArgs;
            String type = i < function.argTypes.size() ? function.argTypes.get(i) : null;
            if (type == null && function.primitive
                    || function.type.equals("sqrt") && i == 1 && !optionalParsed) {
                type = "primitive";
            }
            boolean parsed = cursor.argumentTokens(type, optional, token, output);
            if (optional) optionalParsed = parsed;
        }
        // \color records the copied argument between its brackets as the local \current@color; a
        // six-hex-digit value gets a "#" prefix, so \color{FF0000} is stored as #FF0000.
        if (token.text.equals("\\color") && output.size() > colorStart + 1) {
            cursor.budget.work(output.size() - colorStart - 2, token);
            List<MathLexer.Token> value = new ArrayList<MathLexer.Token>(
                    output.subList(colorStart + 1, output.size() - 1));
            String text = join(value);
            if (text.matches("[a-fA-F0-9]{6}")) value.add(0, token.text("#"));
            cursor.set("\\current@color",
                    new MathMacros.Definition(value, 0, null, null, false), false);
        }
    }
}
