/*
 * Turns a parsed formula tree into positioned boxes, using the constants of an OpenType MATH font.
 * The public layout method checks its inputs and creates a Session. The Session owns the style,
 * the text measurer, the embed metrics, the diagnostics list, a font cache keyed by style and the
 * running equation number. It walks the tree through box and boxValue, handling most node kinds
 * itself and passing arrays and decorations to MathArrayLayout and MathDecorations. Rows are
 * flattened into RowItem lists, binary atoms are normalized, and items are spaced by atom class,
 * or stacked as lines when the root row holds line breaks. A LayoutFailure raised during the walk
 * becomes a diagnostic, and the raw source is then laid out as plain text.
 */
package club.jalsavex.uilib.ui.scene.text.math;

import club.jalsavex.uilib.ui.scene.text.FontStyle;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;
import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.TextPolicy;
import club.jalsavex.uilib.ui.scene.text.TextStyle;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.InkBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/** 公式AST的确定性净布局器。 */
public final class MathLayoutEngine {
    public MathLayout layout(MathContent content, TextStyle style, MathStyle mathStyle,
                             SceneTextMeasurer text, Map<String, MathEmbedMetrics> embeds) {
        return layout(content, style, mathStyle, text, embeds, 1);
    }

    /**
     * Lays out content with numbering starting at initialEquationNumber; a zero or negative start
     * is rejected before any of the null checks run.
     */
    public MathLayout layout(MathContent content, TextStyle style, MathStyle mathStyle,
                             SceneTextMeasurer text, Map<String, MathEmbedMetrics> embeds,
                             int initialEquationNumber) {
        if (initialEquationNumber < 1) {
            throw new IllegalArgumentException("公式初始编号必须为正整数");
        }
        Objects.requireNonNull(content, "content");
        Objects.requireNonNull(style, "style");
        Objects.requireNonNull(mathStyle, "mathStyle");
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(embeds, "embeds");
        // Parser diagnostics are copied first, so layout and font warnings are appended after them
        // in the one list that both the normal and the fallback result carry.
        List<MathLayout.Diagnostic> diagnostics = new ArrayList<>(content.diagnostics);
        // Without a root there is nothing to lay out, so the source text is shown as plain text.
        if (content.root == null) {
            return fallback(content, style, text, diagnostics, initialEquationNumber);
        }
        // An empty top-level row returns an empty layout without asking the measurer for a math
        // font, so empty input cannot fail on a missing MATH font.
        if (content.root.kind == MathContent.Kind.ROW && content.root.children.isEmpty()) {
            return new MathBox().finish(diagnostics, initialEquationNumber);
        }
        try {
            // Building the Session already queries the root math font and may throw LayoutFailure,
            // which is why it sits inside the try.
            Session session = new Session(style, text, embeds, diagnostics, content.root);
            // Tags consumed while boxing advance nextTag from the caller's starting number.
            session.nextTag = initialEquationNumber;
            // TEXT content is promoted to DISPLAY when the source holds a display environment such
            // as \begin{align}, matched case-insensitively anywhere in the string; DISPLAY and the
            // script styles are kept as given.
            MathStyle effectiveStyle = mathStyle == MathStyle.TEXT
                    && INLINE_DISPLAY.matcher(content.source).find() ? MathStyle.DISPLAY : mathStyle;
            MathBox result = session.box(content.root, session.context(effectiveStyle));
            // Testing ascent plus descent catches an overflow in either part; non-finite geometry
            // sends the content to the fallback path.
            if (!Float.isFinite(result.width) || !Float.isFinite(result.ascent + result.descent)) {
                throw new LayoutFailure("layout", content.root, "公式几何超出有限范围");
            }
            // Each embed id may own only one rectangle in the final entries; a second entry with
            // the same id, for example the same identifier written twice, fails the whole layout.
            Set<String> spatialIds = new HashSet<>();
            for (MathLayout.Entry entry : result.entries) {
                if (entry.embed != null && !spatialIds.add(entry.embed.id)) {
                    throw new LayoutFailure("layout", entry.embed.sourceStart, entry.embed.sourceEnd,
                            "同一嵌入标识不能拥有多个空间: " + entry.embed.id);
                }
            }
            // finish receives the first unused equation number, so a following formula can
            // continue from it; the fallback path passes the unchanged starting number instead,
            // dropping tags from the failed attempt.
            return result.finish(diagnostics, session.nextTag);
        } catch (LayoutFailure failure) {
            // The failure's diagnostic lands after any warnings collected before the throw, so the
            // list records progress up to the failing node.
            diagnostics.add(failure.diagnostic);
            return fallback(content, style, text, diagnostics, initialEquationNumber);
        }
    }

    /**
     * Only the environment name after \begin is tested; no matching \end is required.
     */
    private static final Pattern INLINE_DISPLAY = Pattern.compile(
            "\\\\begin\\{(align|equation|gather|cd|alignat)\\}", Pattern.CASE_INSENSITIVE);

    /**
     * Lays out the whole source string in the base text style on one unwrapped line and returns it
     * as the only text entry, spanning the full source range and bound to the inherited color.
     */
    private static MathLayout fallback(MathContent content, TextStyle style, SceneTextMeasurer text,
                                       List<MathLayout.Diagnostic> diagnostics, int initialEquationNumber) {
        // A width of Integer.MAX_VALUE together with NO_WRAP keeps the source on a single line
        // whatever its length.
        TextLayout source = text.layout(content.source, style, Integer.MAX_VALUE, TextPolicy.NO_WRAP);
        // The first line's baseline becomes the formula baseline; an empty source has no lines and
        // uses 0.
        float baseline = source.lines().isEmpty() ? 0 : source.lines().get(0).baseline;
        // Warnings from the text measurer are relabelled with stage "text" but keep their own
        // source offsets.
        for (TextLayout.Diagnostic warning : source.diagnostics()) {
            diagnostics.add(new MathLayout.Diagnostic("text", warning.sourceStart, warning.sourceEnd, warning.message));
        }
        return new MathLayout(source.advanceWidth, source.advanceHeight, baseline,
                Collections.singletonList(MathLayout.Entry.text(
                        new MathLayout.TextPiece(source, 0, 0, 0, content.source.length())).bindColor(true)),
                diagnostics, true, source, initialEquationNumber);
    }


    /**
     * Unchecked exception that carries a ready-made diagnostic from any depth of the recursive
     * layout up to the catch in layout, where it becomes the fallback result.
     */
    static final class LayoutFailure extends RuntimeException {
        final MathLayout.Diagnostic diagnostic;

        /**
         * Uses the node's source range, so the diagnostic points at the construct that failed.
         */
        LayoutFailure(String stage, MathContent.Node node, String message) {
            this(stage, node.start, node.end, message);
        }

        LayoutFailure(String stage, int start, int end, String message) {
            super(message);
            this.diagnostic = new MathLayout.Diagnostic(stage, start, end, message);
        }
    }

    /**
     * Mutable state for one layout pass, created anew on each layout call. MathDecorations and
     * MathArrayLayout receive it to reach fonts, diagnostics, colors and the equation counter.
     */
    static final class Session {
        final TextStyle base;
        final SceneTextMeasurer text;
        final Map<String, MathEmbedMetrics> embeds;
        final List<MathLayout.Diagnostic> diagnostics;
        /**
         * Caches math fonts by text style. A null is stored when the measurer has no MATH font for
         * that style, so the lookup is not repeated and font() fails at once.
         */
        final Map<TextStyle, MathFont> fonts = new HashMap<>();
        /**
         * Script scale percentages taken from the root font's constants; they are 0 when there is
         * no root font, and context() turns that into 100.
         */
        final float scriptPercent, scriptScriptPercent;
        /**
         * Next number handed out by consumeEquationNumber; layout overwrites this default with the
         * caller's starting number.
         */
        int nextTag = 1;
        /**
         * The only row that may split into lines: the body of a top-level TAG, or the root itself.
         * row compares against it by identity.
         */
        final MathContent.Node rootBody;
        /**
         * True while every enclosing COLOR node names currentColor; entries bound under it are
         * marked as following the surrounding color.
         */
        boolean inheritedColor = true;

        Session(TextStyle base, SceneTextMeasurer text, Map<String, MathEmbedMetrics> embeds,
                List<MathLayout.Diagnostic> diagnostics, MathContent.Node rootNode) {
            // A top-level TAG keeps the real body in first, so multiline detection looks one level
            // down.
            this.rootBody = rootNode.kind == MathContent.Kind.TAG ? rootNode.first : rootNode;
            this.base = base;
            this.text = text;
            this.embeds = embeds;
            this.diagnostics = diagnostics;
            // mathFont and constant may throw UnsupportedOperationException, which is reported as
            // a font-stage failure at the root node.
            try {
                MathFont root = text.mathFont(mathTextStyle(base.logicalEm));
                fonts.put(mathTextStyle(base.logicalEm), root);
                // A missing root font does not fail here; the first font() call on a node reports
                // it instead.
                this.scriptPercent = root == null ? 0
                        : root.constant(MathFont.Constant.SCRIPT_PERCENT_SCALE_DOWN);
                this.scriptScriptPercent = root == null ? 0
                        : root.constant(MathFont.Constant.SCRIPT_SCRIPT_PERCENT_SCALE_DOWN);
            } catch (UnsupportedOperationException error) {
                throw new LayoutFailure("font", rootNode, error.getMessage());
            }
        }

        /**
         * Starts a context in the given style, with the mathnormal alphabet and the base em. A
         * script percent of 0, including the no-root-font case, is replaced by 100, which means no
         * reduction.
         */
        MathLayoutContext context(MathStyle style) {
            return new MathLayoutContext(style, "mathnormal", false, base, base.logicalEm,
                    scriptPercent == 0 ? 100 : scriptPercent,
                    scriptScriptPercent == 0 ? 100 : scriptScriptPercent,
                    style == MathStyle.DISPLAY);
        }

        /**
         * Builds the key the constructor uses to seed the font cache: the base style at the given
         * em with FontStyle.NORMAL.
         */
        TextStyle mathTextStyle(float em) {
            return new TextStyle(base.font, em, base.color, base.candidates(),
                    base.effects, base.decoration, FontStyle.NORMAL);
        }

        /**
         * Key used by font(): the context's current text style with FontStyle.NORMAL, so the MATH
         * font is looked up without the scope's weight or posture.
         */
        TextStyle mathTextStyle(MathLayoutContext context) {
            return context.textStyle.withFontStyle(FontStyle.NORMAL);
        }

        /**
         * Ordinary text in a formula falls back to the "math-text-roman" family only when the
         * scope still names "default" and has no candidate list. It keeps the scope's size, color,
         * effects and font style, and any explicitly chosen family is left as it is.
         */
        TextStyle ordinaryTextStyle(MathLayoutContext context) {
            TextStyle scope = context.textStyle;
            if (scope.font.equals("default") && scope.candidates() == null) {
                return new TextStyle("math-text-roman", scope.logicalEm, scope.color,
                        null, scope.effects, scope.decoration, scope.fontStyle);
            }
            return scope;
        }

        float em(MathLayoutContext context) {
            return context.em;
        }

        /**
         * Returns the MATH font for the context, loading it once per style key; a cached null
         * raises a "font" LayoutFailure on this node. Several handlers call it only for this check
         * before measuring anything.
         */
        MathFont font(MathLayoutContext context, MathContent.Node node) {
            TextStyle key = mathTextStyle(context);
            if (!fonts.containsKey(key)) {
                fonts.put(key, text.mathFont(key));
            }
            MathFont font = fonts.get(key);
            if (font == null) {
                throw new LayoutFailure("font", node, "当前候选链没有OpenType MATH字体");
            }
            return font;
        }

        /**
         * Shorthand for one MATH constant of the current context's font; it fails the same way as
         * font() when no MATH font exists.
         */
        float c(MathLayoutContext context, MathContent.Node node, MathFont.Constant constant) {
            return font(context, node).constant(constant);
        }

        /**
         * Lays out one node, then binds color on each entry that the node's layout left unbound.
         * The flag is cleared for a COLOR node whose css is not currentColor and restored in
         * finally, so siblings see the parent's value even after a failure.
         */
        MathBox box(MathContent.Node node, MathLayoutContext context) {
            boolean parentColor = inheritedColor;
            if (node.kind == MathContent.Kind.COLOR
                    && !currentColor(((MathContent.ColorSpec) node.payload).css)) {
                inheritedColor = false;
            }
            try {
                MathBox value = boxValue(node, context);
                int ownRule = 0;
                for (int i = 0; i < value.entries.size(); i++) {
                    MathLayout.Entry entry = value.entries.get(i);
                    // Entries already bound by an inner box call keep their binding, so the
                    // innermost node decides.
                    if (!entry.colorBound) {
                        boolean inherited = inheritedColor;
                        // Rules drawn by a BOX node, or by an ENCLOSE node that has a BoxSpec or
                        // is \fbox or \boxed, take their color from the spec: the first such rule
                        // uses the background if one is set, later ones the border. With
                        // background "red" and border "currentColor", the first rule is bound as
                        // not inherited and the rest as inherited, provided inheritedColor is
                        // true. Without a spec the rule counts as currentColor.
                        if (entry.rule != null && (node.kind == MathContent.Kind.BOX
                                || node.kind == MathContent.Kind.ENCLOSE && (node.payload
                                        instanceof MathContent.BoxSpec || node.value.equals("\\fbox")
                                        || node.value.equals("\\boxed")))) {
                            MathContent.BoxSpec spec = node.payload instanceof MathContent.BoxSpec
                                    ? (MathContent.BoxSpec) node.payload : null;
                            String css = spec == null ? "currentColor"
                                    : spec.background != null && ownRule == 0 ? spec.background : spec.border;
                            ownRule++;
                            inherited &= currentColor(css);
                        }
                        value.entries.set(i, entry.bindColor(inherited));
                    }
                }
                return value;
            } finally {
                inheritedColor = parentColor;
            }
        }

        private static boolean currentColor(String css) {
            return css != null && css.trim().equalsIgnoreCase("currentColor");
        }

        /**
         * Dispatches on node kind. An UnsupportedOperationException from a font call in the
         * dispatched work is reported as a font-stage LayoutFailure at the innermost node being
         * dispatched.
         */
        private MathBox boxValue(MathContent.Node node, MathLayoutContext context) {
            try {
            switch (node.kind) {
                case ROW: return row(node, context);
                // FONT switches either the math alphabet or, in text mode, the text style for its
                // single child.
                case FONT: return box(node.first, fontContext(node, context));
                // A STYLE node without a body yields an empty box here; inside rows, collectRow
                // instead treats it as a switch for the following siblings.
                case STYLE: return node.first == null ? new MathBox()
                        : box(node.first, context.declaredStyle(style(node.value)));
                case SPACE: return spaceNode(node, context);
                case TEXT: return textNode(node, context);
                case GLYPH: return glyphNode(node, context);
                case OPERATOR: return operator(node, context);
                case SCRIPTS: return scripts(node, context);
                case FRAC: case GENFRAC: return fraction(node, context);
                case BINOM: return binomial(node, context);
                case ROOT: return radical(node, context);
                case DELIMITER: return fixedDelimiter(node, context);
                // A DELIMITED node keeps its body row in second and its fences in first and third,
                // which row and encloseRow read.
                case DELIMITED: return row(node.second, context, node);
                case MIDDLE: return middleDelimiter(node, context);
                case ACCENT: case OVERUNDER: case XARROW: case HORIZBRACE:
                case COLOR: case SIZE: case CLASSIFY: case PHANTOM: case BOX:
                case RAISE: case RULE: case MATHCHOICE: case VCENTER: case LAP:
                case SMASH: case ENCLOSE: case PMB: case HTMLMATHML:
                case VERB: case UNSUPPORTED: case TAG: case LINEBREAK: case INTERNAL:
                    // These kinds are laid out by MathDecorations, which gets this session for
                    // fonts, colors and the equation counter.
                    return MathDecorations.layout(this, node, context);
                case EMBED: return embed(node, context);
                case ARRAY: return MathArrayLayout.layout(this, node, context);
                default: throw new LayoutFailure("layout", node, "数学节点布局尚未完成: " + node.kind);
            }
            } catch (UnsupportedOperationException error) {
                throw new LayoutFailure("font", node, error.getMessage());
            }
        }

        /**
         * Fixed-size delimiters take their target height from the DelimiterSpec size and their
         * atom class from its group; they are ORD when there is no spec.
         */
        private MathBox fixedDelimiter(MathContent.Node node, MathLayoutContext context) {
            MathBox.Atom group = node.payload instanceof MathContent.DelimiterSpec
                    ? atom(((MathContent.DelimiterSpec) node.payload).atomGroup) : MathBox.Atom.ORD;
            return delimiter(node, context, fixedDelimiterTarget(node, context), group);
        }

        /**
         * A \middle outside a fenced row (inside one, collectRow puts a placeholder) is sized like
         * a size-1 fixed delimiter in TEXT style. It gets the NONE atom, so it adds no atom
         * spacing.
         */
        private MathBox middleDelimiter(MathContent.Node node, MathLayoutContext context) {
            MathLayoutContext sized = context.style(MathStyle.TEXT);
            return delimiter(node, sized, fixedDelimiterTarget(1, sized), MathBox.Atom.NONE);
        }

        /**
         * An explicit dimension wins; otherwise the named width is multiplied by the context em.
         * At em 20, "quad" gives 20 and "!" gives about -3.33. The NONE atom keeps spaces out of
         * atom spacing and out of bin normalization.
         */
        private MathBox spaceNode(MathContent.Node node, MathLayoutContext context) {
            // Called only to fail early when no MATH font exists for this context.
            font(context, node);
            MathBox value = new MathBox();
            MathContent.SpaceSpec spacing = node.payload instanceof MathContent.SpaceSpec
                    ? (MathContent.SpaceSpec) node.payload : null;
            value.width = spacing != null && spacing.dimension != null
                    ? dimension(spacing.dimension, context, node)
                    : em(context) * space(node.value);
            value.atom = MathBox.Atom.NONE;
            return value;
        }

        /**
         * A text node with a body lays out its children as math in text mode with the text-font
         * context. A plain string is measured as ordinary text, where replacement glyphs are
         * accepted because mathematical is false.
         */
        private MathBox textNode(MathContent.Node node, MathLayoutContext context) {
            font(context, node);
            if (node.first != null) {
                return box(node.first, fontContext(node, context).textMode(true));
            }
            return glyph(text.layout(node.value, ordinaryTextStyle(context), Integer.MAX_VALUE, TextPolicy.NO_WRAP),
                    node, context, false);
        }

        private MathBox glyphNode(MathContent.Node node, MathLayoutContext context) {
            MathContent.GlyphSpec spec = node.payload instanceof MathContent.GlyphSpec
                    ? (MathContent.GlyphSpec) node.payload : null;
            // This marker is not measured as a glyph; MathDecorations.negation lays it out
            // instead.
            if (node.value.equals("\ue020") && spec != null && spec.originalToken.equals("\\@not")) {
                return MathDecorations.negation(this, node, context);
            }
            String intrinsic = intrinsicAlphabet(spec);
            if (spec != null && spec.mode.equals("text") && intrinsic == null) {
                return glyph(text.layout(node.value, ordinaryTextStyle(context), Integer.MAX_VALUE, TextPolicy.NO_WRAP),
                        node, context, false);
            }
            // Under the default mathnormal alphabet only mathord symbols keep it; other groups
            // switch to mathrm, which leaves code points unmapped. A "b" classed as bin stays
            // plain "b", while a mathord "b" becomes the italic alphanumeric code point.
            String alphabet = intrinsic != null ? intrinsic : context.alphabet;
            if (spec != null && intrinsic == null && context.alphabet.equals("mathnormal")
                    && !spec.atomGroup.equals("mathord")) {
                alphabet = "mathrm";
            }
            // Glyphs with an intrinsic alphabet are measured in the session's base font family at
            // the scope size, upright.
            MathLayoutContext glyphContext = intrinsic == null ? context : intrinsicContext(context);
            // With an intrinsic alphabet, the replacement text is used only when both styledFont
            // and replacement are set, otherwise the original token; glyphs without one use the
            // node value.
            String valueText = intrinsic != null && spec.styledFont != null && spec.replacement != null
                    ? spec.replacement : intrinsic != null ? spec.originalToken : node.value;
            MathBox value = glyph(font(glyphContext, node).text(alphabet(semanticSymbol(valueText), alphabet)),
                    node, glyphContext, true);
            // Without a GlyphSpec the atom class is guessed from the first code point by classify.
            value.atom = spec == null ? classify(node.value) : atom(spec.atomGroup);
            return value;
        }

        /**
         * Converts a TeX-style dimension to layout units. em uses the context size em, ex the
         * TEXT-style x-height, and mu one eighteenth of the context em. Absolute units go through
         * points, with 10pt equal to one base logical em, so 1in at logicalEm 16 is 72.27 × 1.6 ≈
         * 115.6. A null or blank value is 0, and an unknown unit fails.
         */
        float dimension(MathDimension value, MathLayoutContext context, MathContent.Node node) {
            if (value == null || value.blank) {
                return 0;
            }
            String unit = value.unit;
            double scale;
            if (unit.equals("em")) scale = context.sizeEm;
            else if (unit.equals("ex")) scale = xHeight(context.style(MathStyle.TEXT), node);
            else if (unit.equals("mu")) scale = context.em / 18;
            else {
                // Factors to points, with 72.27 points to the inch; bp and px are both treated as
                // 1/72 inch.
                double points = unit.equals("pt") ? 1
                        : unit.equals("mm") ? 72.27 / 25.4
                        : unit.equals("cm") ? 72.27 / 2.54
                        : unit.equals("in") ? 72.27
                        : unit.equals("bp") || unit.equals("px") ? 72.27 / 72
                        : unit.equals("pc") ? 12
                        : unit.equals("dd") ? 1238d / 1157
                        : unit.equals("cc") ? 14856d / 1157
                        : unit.equals("nd") ? 685d / 642
                        : unit.equals("nc") ? 1370d / 107
                        : unit.equals("sp") ? 1d / 65536
                        : Double.NaN;
                if (Double.isNaN(points)) {
                    throw new LayoutFailure("layout", node, "未知数学单位: " + unit);
                }
                scale = base.logicalEm / 10F * points;
            }
            // The product is formed in double and cast to float, which can overflow to infinity;
            // that is rejected as a layout failure.
            float result = (float) (value.number * scale);
            if (!Float.isFinite(result)) {
                throw new LayoutFailure("layout", node, "数学尺寸超出有限范围");
            }
            return result;
        }

        /**
         * Ink height of "x" in the context's MATH font, from the topmost to the bottommost glyph
         * edge; used as the ex unit.
         */
        float xHeight(MathLayoutContext context, MathContent.Node node) {
            TextLayout layout = font(context, node).text("x");
            float top = Float.POSITIVE_INFINITY, bottom = Float.NEGATIVE_INFINITY;
            for (TextLayout.Line line : layout.lines()) {
                for (TextLayout.Glyph glyph : line.glyphs()) {
                    top = Math.min(top, glyph.y + glyph.inkBounds.top);
                    bottom = Math.max(bottom, glyph.y + glyph.inkBounds.bottom);
                }
            }
            return bottom - top;
        }

        /**
         * Returns the current number and advances it; at Integer.MAX_VALUE it fails rather than
         * wrapping to a negative number.
         */
        int consumeEquationNumber(MathContent.Node node) {
            if (nextTag == Integer.MAX_VALUE) {
                throw new LayoutFailure("layout", node, "公式编号超出整数范围");
            }
            return nextTag++;
        }

        /**
         * Typesets the number in parentheses as ordinary text in TEXT style, so 3 gives "(3)"; it
         * is measured non-mathematically, so fallback glyphs are allowed.
         */
        MathBox tagNumber(MathContent.Node node, MathLayoutContext context, int number) {
            return glyph(text.layout("(" + number + ")",
                    ordinaryTextStyle(context.style(MathStyle.TEXT)),
                    Integer.MAX_VALUE, TextPolicy.NO_WRAP), node, context, false);
        }

        /**
         * Without a DelimiterSpec the target is one context em.
         */
        float fixedDelimiterTarget(MathContent.Node node, MathLayoutContext context) {
            MathContent.DelimiterSpec spec = (MathContent.DelimiterSpec) node.payload;
            return spec == null ? context.em : fixedDelimiterTarget(spec.size, context);
        }

        /**
         * Sizes 1, 2 and 3 give 1.2, 1.8 and 2.4 em; any other size gives 3 em. Size 2 at em 20
         * asks for 36.
         */
        float fixedDelimiterTarget(int size, MathLayoutContext context) {
            float factor = size == 1 ? 1.2F : size == 2 ? 1.8F : size == 3 ? 2.4F : 3;
            return factor * context.em;
        }

        /**
         * Maps parser atom-group names to atom classes; null and unknown names fall back to ORD.
         */
        static MathBox.Atom atom(String group) {
            if (group == null) return MathBox.Atom.ORD;
            if (group.equals("mathord") || group.equals("textord") || group.equals("ord")) {
                return MathBox.Atom.ORD;
            }
            if (group.equals("bin")) return MathBox.Atom.BIN;
            if (group.equals("rel")) return MathBox.Atom.REL;
            if (group.equals("open")) return MathBox.Atom.OPEN;
            if (group.equals("close")) return MathBox.Atom.CLOSE;
            if (group.equals("punct")) return MathBox.Atom.PUNCT;
            if (group.equals("op")) return MathBox.Atom.OP;
            if (group.equals("inner")) return MathBox.Atom.INNER;
            return MathBox.Atom.ORD;
        }

        /**
         * Turns a measured TextLayout into a box whose origin is on the first line's baseline. The
         * horizontal extent is the union of [0, advanceWidth] and all ink, and the vertical extent
         * starts at the baseline and grows to cover ink. When mathematical is set, missing glyphs,
         * invalid input, replaced glyphs and unknown ink bounds all fail, and the italic
         * correction comes from the MATH font.
         */
        MathBox glyph(TextLayout layout, MathContent.Node node, MathLayoutContext context,
                      boolean mathematical) {
            // Each text diagnostic is recorded against the node's range before it can abort, so
            // the log keeps the warning that caused the failure.
            for (TextLayout.Diagnostic diagnostic : layout.diagnostics()) {
                diagnostics.add(new MathLayout.Diagnostic(
                        diagnostic.kind == TextLayout.Diagnostic.Kind.FONT_RESOURCE ? "resource" : "font",
                        node.start, node.end, diagnostic.message));
                if (mathematical && (diagnostic.kind == TextLayout.Diagnostic.Kind.MISSING_GLYPH
                        || diagnostic.kind == TextLayout.Diagnostic.Kind.INVALID_INPUT)) {
                    throw new LayoutFailure("font", node, "数学字形不可用: " + diagnostic.message);
                }
            }
            float baseline = layout.lines().isEmpty() ? 0 : layout.lines().get(0).baseline;
            // Starting top and bottom at 0 keeps the baseline inside the box even when all ink
            // lies above or below it.
            float left = 0, right = layout.advanceWidth, top = 0, bottom = 0;
            boolean ink = false;
            for (TextLayout.Line line : layout.lines()) {
                for (TextLayout.Glyph glyph : line.glyphs()) {
                    if (mathematical && glyph.replacement) {
                        throw new LayoutFailure("font", node, "数学字形发生替代");
                    }
                    InkBounds bounds = glyph.inkBounds;
                    if (!bounds.known) {
                        throw new LayoutFailure("font", node, "字形墨迹边界不可用");
                    }
                    left = Math.min(left, glyph.x + bounds.left);
                    right = Math.max(right, glyph.x + bounds.right);
                    top = Math.min(top, glyph.y + bounds.top - baseline);
                    bottom = Math.max(bottom, glyph.y + bounds.bottom - baseline);
                    // ink stays false when every glyph has empty bounds, as for a string of
                    // spaces.
                    ink |= bounds.bottom > bounds.top || bounds.right > bounds.left;
                }
            }
            MathBox value = new MathBox();
            value.width = right - left;
            value.ascent = -top;
            value.descent = bottom;
            // Inkless non-empty text takes the baseline as its ascent and the rest of the advance
            // height as its descent, so spaces still get line height; an empty value keeps zero
            // height.
            if (!ink && !node.value.isEmpty()) {
                value.ascent = baseline;
                value.descent = Math.max(0, layout.advanceHeight - baseline);
            }
            // The piece is offset by (-left, -baseline), so its left edge is at x 0 and its
            // baseline at y 0. UNSUPPORTED nodes are always bound as not inheriting color.
            value.entry(MathLayout.Entry.text(new MathLayout.TextPiece(layout, -left, -baseline,
                    node.start, node.end)).bindColor(inheritedColor && node.kind != MathContent.Kind.UNSUPPORTED));
            if (mathematical) {
                value.italic = font(context, node).italicCorrection(layout);
            }
            return value;
        }

        /**
         * Reserves space for an external object from its em-based metrics. Width 2, height 1 and
         * baseline 0.8 at em 20 give width 40, ascent 16 and descent 4, with the rectangle's top
         * at y -16. Unbound ids and invalid metrics fail.
         */
        MathBox embed(MathContent.Node node, MathLayoutContext context) {
            MathEmbedMetrics metrics = embeds.get(node.value);
            if (metrics == null) {
                throw new LayoutFailure("layout", node, "未绑定嵌入标识: " + node.value);
            }
            if (!metrics.valid()) {
                throw new LayoutFailure("layout", node, "嵌入尺寸必须有限、正值且基线在盒内: " + node.value);
            }
            font(context, node);
            float em = em(context);
            MathBox value = new MathBox();
            value.width = metrics.widthEm * em;
            value.ascent = metrics.baselineEm * em;
            value.descent = (metrics.heightEm - metrics.baselineEm) * em;
            if (!Float.isFinite(value.width) || !Float.isFinite(value.ascent + value.descent)) {
                throw new LayoutFailure("layout", node, "嵌入按当前字号换算后超出有限范围: " + node.value);
            }
            // The embed rectangle covers the whole box, and its baseline offset equals the ascent.
            value.embed(new MathLayout.Embed(node.value, 0, -value.ascent, value.width,
                    value.ascent + value.descent, value.ascent, node.start, node.end));
            return value;
        }

        /**
         * A glyph carries its own alphabet when the parser set styledFont, or when it is a single
         * letterlike symbol from the list. Such a symbol is treated as mathrm, so it is not
         * remapped; anything else returns null.
         */
        String intrinsicAlphabet(MathContent.GlyphSpec spec) {
            if (spec == null) {
                return null;
            }
            if (spec.styledFont != null) {
                return spec.styledFont;
            }
            // codePointCount keeps contains from matching a multi-character token that happens to
            // be a substring of the list.
            if (spec.originalToken.codePointCount(0, spec.originalToken.length()) == 1
                    && "ℎℬℰℱℋℐℒℳℛℯℊℴℭℌℑℜℨℂℍℕℙℚℝℤ".contains(spec.originalToken)) {
                return "mathrm";
            }
            return null;
        }

        /**
         * Same as the scope style, but in the session's base font family and upright.
         */
        MathLayoutContext intrinsicContext(MathLayoutContext context) {
            TextStyle scope = context.textStyle;
            return context.textStyle(new TextStyle(base.font, scope.logicalEm, scope.color,
                    scope.candidates(), scope.effects, scope.decoration, FontStyle.NORMAL));
        }

        /**
         * True for text-mode GLYPH nodes without an intrinsic alphabet; these are merged into text
         * runs.
         */
        boolean textGlyph(MathContent.Node node) {
            return node.kind == MathContent.Kind.GLYPH && node.payload instanceof MathContent.GlyphSpec
                    && ((MathContent.GlyphSpec) node.payload).mode.equals("text")
                    && intrinsicAlphabet((MathContent.GlyphSpec) node.payload) == null;
        }

        /**
         * In text mode, plain or no-break spaces without an explicit size also join runs, so words
         * with spaces are measured as one string. && binds tighter than ||, so the textMode check
         * applies only to the space case.
         */
        boolean textRun(MathContent.Node node, MathLayoutContext context) {
            return textGlyph(node) || context.textMode && node.kind == MathContent.Kind.SPACE
                    && (node.value.equals(" ") || node.value.equals("\u00a0"))
                    && node.payload instanceof MathContent.SpaceSpec
                    && ((MathContent.SpaceSpec) node.payload).dimension == null;
        }

        /**
         * Pairs a box with the context it was built in and its source node. horizontal needs that
         * context for em and style when spacing, and lines needs the source to find line breaks.
         */
        private static final class RowItem {
            final MathBox box;
            final MathLayoutContext context;
            final MathContent.Node source;
            RowItem(MathBox box, MathLayoutContext context, MathContent.Node source) {
                this.box = box;
                this.context = context;
                this.source = source;
            }
            RowItem withBox(MathBox value) {
                return new RowItem(value, context, source);
            }
        }

        MathBox row(MathContent.Node node, MathLayoutContext initial) {
            return row(node, initial, null);
        }

        /**
         * Collects the children into items, adds fences if any, normalizes binary atoms, then
         * either stacks lines (root body with a line break) or joins the items horizontally.
         * Fenced rows become INNER with no italic correction; all others are ORD.
         */
        MathBox row(MathContent.Node node, MathLayoutContext initial, MathContent.Node fence) {
            List<RowItem> items = new ArrayList<>();
            // Only the root body may split into lines; a LINEBREAK in any nested row is laid out
            // by MathDecorations like other nodes.
            boolean multiline = node == rootBody && rootLineBreak(node.children);
            collectRow(node.children, initial, fence != null, multiline, items);
            if (fence != null) {
                encloseRow(items, initial, fence);
            }
            // Normalization runs after the fences are added, so the open and close atoms affect
            // which binaries become ordinary.
            normalizeBins(items, multiline);
            if (multiline) {
                return lines(node, initial, items);
            }
            MathBox value = horizontal(items, 0, items.size());
            value.atom = fence == null ? MathBox.Atom.ORD : MathBox.Atom.INNER;
            if (fence != null) {
                value.italic = 0;
            }
            return value;
        }

        /**
         * Measures the content by overlaying all items at the origin, which gives the largest
         * ascent and descent without spacing. Every \middle placeholder and both fences are then
         * stretched to that one target, and the fences go at both ends.
         */
        private void encloseRow(List<RowItem> items, MathLayoutContext context, MathContent.Node fence) {
            MathBox content = new MathBox();
            for (RowItem item : items) {
                content.add(item.box, 0, 0);
            }
            float target = delimiterTarget(content, context, fence);
            for (int i = 0; i < items.size(); i++) {
                RowItem item = items.get(i);
                // MIDDLE placeholders from collectRow are replaced by real delimiters, as REL
                // atoms in their own contexts.
                if (item.source.kind == MathContent.Kind.MIDDLE) {
                    items.set(i, item.withBox(delimiter(item.source, item.context,
                            target, MathBox.Atom.REL)));
                }
            }
            items.add(0, new RowItem(delimiter(fence.first, context, target, MathBox.Atom.OPEN),
                    context, fence.first));
            items.add(new RowItem(delimiter(fence.third, context, target, MathBox.Atom.CLOSE),
                    context, fence.third));
        }

        /**
         * A binary atom becomes ordinary when nothing, a binary, an operator, a relation, an
         * opening or punctuation precedes it, or when nothing, a relation, a closing or
         * punctuation follows it. In "-x" the minus has no predecessor and becomes ORD; in "a - b"
         * it stays BIN. NONE items are skipped on both sides. In multiline rows a line break
         * resets the preceding atom, but the search for the following atom still looks past it.
         */
        private void normalizeBins(List<RowItem> items, boolean multiline) {
            MathBox.Atom previous = MathBox.Atom.NONE;
            for (int i = 0; i < items.size(); i++) {
                MathBox current = items.get(i).box;
                if (multiline && items.get(i).source.kind == MathContent.Kind.LINEBREAK) {
                    previous = MathBox.Atom.NONE;
                    continue;
                }
                if (current.atom == MathBox.Atom.NONE) {
                    continue;
                }
                MathBox.Atom next = MathBox.Atom.NONE;
                for (int j = i + 1; j < items.size(); j++) {
                    if (items.get(j).box.atom != MathBox.Atom.NONE) {
                        next = items.get(j).box.atom;
                        break;
                    }
                }
                // previous holds the already-normalized class while next is not yet normalized. In
                // "+ + x" the first plus becomes ORD, which lets the second stay BIN.
                if (current.atom == MathBox.Atom.BIN && (previous == MathBox.Atom.NONE
                        || previous == MathBox.Atom.BIN || previous == MathBox.Atom.OP
                        || previous == MathBox.Atom.REL || previous == MathBox.Atom.OPEN
                        || previous == MathBox.Atom.PUNCT || next == MathBox.Atom.NONE
                        || next == MathBox.Atom.REL || next == MathBox.Atom.CLOSE
                        || next == MathBox.Atom.PUNCT)) {
                    current.atom = MathBox.Atom.ORD;
                }
                previous = current.atom;
            }
        }

        /**
         * Places items from..end-1 left to right. Before each atom it adds the inter-atom space in
         * mu, one eighteenth of that item's em. NONE items add only their width and leave the
         * previous atom unchanged. The width covers both the atom extents and the final cursor,
         * and the italic correction is that of the last atom.
         */
        private MathBox horizontal(List<RowItem> items, int from, int end) {
            MathBox value = new MathBox();
            float cursor = 0, left = 0, right = 0;
            MathBox.Atom previous = MathBox.Atom.NONE;
            for (int i = from; i < end; i++) {
                RowItem item = items.get(i);
                MathBox current = item.box;
                MathLayoutContext currentContext = item.context;
                if (current.atom != MathBox.Atom.NONE) {
                    cursor += spacing(previous, current.atom, currentContext.style)
                            * em(currentContext) / 18;
                    previous = current.atom;
                }
                value.add(current, cursor, 0);
                if (current.atom != MathBox.Atom.NONE) {
                    left = Math.min(left, cursor);
                    right = Math.max(right, cursor + current.width);
                    value.italic = current.italic;
                }
                cursor += current.width;
            }
            // A leading \! of -em/6 moves the cursor below 0, so the next atom starts left of 0
            // and the whole box is shifted right by that amount.
            value.width = Math.max(right, cursor) - left;
            if (left < 0) {
                value = value.shifted(-left, 0, value.width);
            }
            value.atom = MathBox.Atom.ORD;
            return value;
        }

        /**
         * Finds a line break directly in the list, or inside the row body of a STYLE, HTMLMATHML,
         * COLOR or SIZE child; collectRow flattens those same groups for the root.
         */
        private boolean rootLineBreak(List<MathContent.Node> children) {
            for (MathContent.Node child : children) {
                if (child.kind == MathContent.Kind.LINEBREAK) {
                    return true;
                }
                if ((child.kind == MathContent.Kind.STYLE
                        || child.kind == MathContent.Kind.HTMLMATHML
                        || child.kind == MathContent.Kind.COLOR
                        || child.kind == MathContent.Kind.SIZE)
                        && child.first != null && child.first.kind == MathContent.Kind.ROW
                        && rootLineBreak(child.first.children)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Stacks the lines between LINEBREAK items. Each line's ascent and descent are at least
         * the strut metrics plus half the leading, widened to cover every native text line in it.
         * Consecutive baselines are separated by the previous depth, the next ascent and the extra
         * gaps requested by breaks.
         */
        private MathBox lines(MathContent.Node node, MathLayoutContext context, List<RowItem> items) {
            // The MATH font's layout of "M" gives the minimum line ascent and descent; its leading
            // is split evenly above and below.
            TextLayout.Line strut = font(context, node).text("M").lines().get(0);
            float leading = Math.max(0, strut.lineHeight - strut.ascent - strut.descent) / 2;
            MathBox result = new MathBox();
            float baseline = 0, previousDepth = 0, positive = 0, negative = 0;
            boolean first = true;
            int from = 0;
            // end runs one past the last item, so the final segment is emitted without a trailing
            // break.
            for (int end = 0; end <= items.size(); end++) {
                if (end < items.size() && items.get(end).source.kind != MathContent.Kind.LINEBREAK) {
                    continue;
                }
                // Empty segments emit nothing. Gaps from breaks between emitted lines accumulate,
                // while gaps before the first line are lost in the reset that follows it.
                if (end > from) {
                    MathBox line = horizontal(items, from, end);
                    float ascent = Math.max(line.ascent, strut.ascent + leading);
                    float descent = Math.max(line.descent, strut.descent + leading);
                    // Pieces of ordinary text can have taller line boxes than the strut; each
                    // native line's ascent and descent plus half its leading, taken relative to
                    // the piece's baseline, can widen the line.
                    for (MathLayout.TextPiece piece : line.pieces()) {
                        for (TextLayout.Line nativeLine : piece.text.lines()) {
                            float nativeLeading = Math.max(0, nativeLine.lineHeight - nativeLine.ascent
                                    - nativeLine.descent) / 2;
                            float localBaseline = piece.y + nativeLine.baseline;
                            ascent = Math.max(ascent, nativeLine.ascent + nativeLeading - localBaseline);
                            descent = Math.max(descent, nativeLine.descent + nativeLeading + localBaseline);
                        }
                    }
                    if (!first) {
                        // The largest positive gap and the most negative gap are both applied. A
                        // previous depth of 5, an ascent of 12 and break gaps of 6 and -2 advance
                        // the baseline by 5 + 12 + 6 - 2 = 21.
                        baseline += previousDepth + ascent + positive + negative;
                    }
                    result.add(line, 0, baseline);
                    result.width = Math.max(result.width, line.width);
                    first = false;
                    previousDepth = descent;
                    positive = 0;
                    negative = 0;
                }
                if (end < items.size()) {
                    RowItem item = items.get(end);
                    // A break's payload is read as a SpaceSpec; its dimension, if present, is the
                    // extra vertical gap.
                    MathContent.SpaceSpec spec = (MathContent.SpaceSpec) item.source.payload;
                    float gap = spec.dimension == null ? 0
                            : dimension(spec.dimension, item.context, item.source);
                    positive = Math.max(positive, gap);
                    negative = Math.min(negative, gap);
                }
                from = end + 1;
            }
            return result;
        }

        /**
         * Flattens children into RowItems. Groups that only set scope (root-level COLOR and SIZE,
         * and STYLE and HTMLMATHML with row bodies) are expanded in place with that scope. Runs of
         * text glyphs and text spaces are merged into one TEXT item, a bare STYLE switch changes
         * the context for the remaining siblings, and every other child is boxed on its own.
         */
        private void collectRow(List<MathContent.Node> children, MathLayoutContext initial,
                                boolean fenced, boolean rootLines, List<RowItem> items) {
            MathLayoutContext context = initial;
            for (int index = 0; index < children.size(); index++) {
                MathContent.Node child = children.get(index);
                // Expanding root-level color and size groups lets line breaks inside them split
                // the root; the color flag is set and restored the same way box does it for a
                // COLOR node.
                if (rootLines && (child.kind == MathContent.Kind.COLOR
                        || child.kind == MathContent.Kind.SIZE)
                        && child.first != null && child.first.kind == MathContent.Kind.ROW) {
                    boolean parentColor = inheritedColor;
                    if (child.kind == MathContent.Kind.COLOR
                            && !currentColor(((MathContent.ColorSpec) child.payload).css)) {
                        inheritedColor = false;
                    }
                    try {
                        collectRow(child.first.children, MathDecorations.scope(this, child, context),
                                fenced, true, items);
                    } finally {
                        inheritedColor = parentColor;
                    }
                } else if (textRun(child, context)) {
                    // A merged run gets a synthetic TEXT node whose range spans from the smallest
                    // start to the largest end, and it is measured as one string.
                    StringBuilder run = new StringBuilder(child.value);
                    int start = child.start, end = child.end;
                    while (index + 1 < children.size() && textRun(children.get(index + 1), context)) {
                        MathContent.Node next = children.get(++index);
                        run.append(next.value);
                        start = Math.min(start, next.start);
                        end = Math.max(end, next.end);
                    }
                    MathContent.Node source = new MathContent.Node(MathContent.Kind.TEXT, start, end,
                            run.toString(), null, null, null, null);
                    MathBox value = glyph(text.layout(run.toString(), ordinaryTextStyle(context),
                            Integer.MAX_VALUE, TextPolicy.NO_WRAP), source, context, false);
                    items.add(new RowItem(value, context, source));
                } else if (child.kind == MathContent.Kind.STYLE && child.first == null) {
                    // The switch applies only to the following siblings in this list; the caller's
                    // context is not changed.
                    context = context.declaredStyle(style(child.value));
                } else if (child.kind == MathContent.Kind.STYLE && child.first != null
                        && child.first.kind == MathContent.Kind.ROW) {
                    collectRow(child.first.children, context.declaredStyle(style(child.value)),
                            fenced, rootLines, items);
                } else if (child.kind == MathContent.Kind.HTMLMATHML && child.first != null
                        && child.first.kind == MathContent.Kind.ROW) {
                    collectRow(child.first.children, context, fenced, rootLines, items);
                } else {
                    MathBox value;
                    // In a fenced row, \middle gets an empty REL placeholder because the fence
                    // height is known only after every item has been collected; encloseRow
                    // replaces it.
                    if (fenced && child.kind == MathContent.Kind.MIDDLE) {
                        value = new MathBox();
                        value.atom = MathBox.Atom.REL;
                    } else {
                        value = box(child, context);
                    }
                    items.add(new RowItem(value, context, child));
                }
            }
        }

        /**
         * Math font commands select an alphabet, while text-mode commands build a TextStyle.
         * Weight is 700 when the name contains "bf" or equals "bold", 400 when it contains "md",
         * and otherwise unchanged. Posture follows "it"/"italic" and "up"/"normal", and "emph"
         * flips the current posture. So "textbf" gives weight 700 with the old posture. The family
         * changes only for textrm, textnormal, textsf and texttt.
         */
        MathLayoutContext fontContext(MathContent.Node node, MathLayoutContext context) {
            MathContent.FontSpec spec = node.payload instanceof MathContent.FontSpec
                    ? (MathContent.FontSpec) node.payload : null;
            String name = spec == null ? node.value : spec.font;
            if (spec != null && spec.mode.equals("text")) {
                TextStyle scope = ordinaryTextStyle(context);
                FontStyle old = scope.fontStyle;
                int weight = name.contains("bf") || name.equals("bold") ? 700
                        : name.contains("md") ? 400 : old.weight;
                FontStyle.Posture posture = name.contains("it") || name.equals("italic")
                        ? FontStyle.Posture.ITALIC
                        : name.contains("up") || name.equals("normal") ? FontStyle.Posture.NORMAL
                        : old.posture;
                if (name.equals("emph")) {
                    posture = old.posture == FontStyle.Posture.ITALIC ? FontStyle.Posture.NORMAL
                            : FontStyle.Posture.ITALIC;
                }
                String family = name.equals("textrm") || name.equals("textnormal")
                        ? "math-text-roman"
                        : name.equals("textsf") ? "math-text-sans"
                        : name.equals("texttt") ? "math-text-mono" : scope.font;
                return context.textStyle(new TextStyle(family, scope.logicalEm, scope.color,
                        scope.candidates(), scope.effects, scope.decoration, new FontStyle(weight, posture)));
            }
            return context.alphabet(name);
        }

        /**
         * int, sum and prod, and any symbol operator, are drawn by code point. In DISPLAY style
         * (except for \smallint) they use the font's display variant of at least the display
         * minimum height. Other names are typeset as their text, with one leading @ or * removed.
         */
        MathBox operator(MathContent.Node node, MathLayoutContext context) {
            String name = node.value;
            int cp = name.equals("int") ? 0x222b : name.equals("sum") ? 0x2211
                    : name.equals("prod") ? 0x220f : 0;
            MathContent.OperatorSpec spec = node.payload instanceof MathContent.OperatorSpec
                    ? (MathContent.OperatorSpec) node.payload : null;
            if (spec != null && spec.symbol && cp == 0 && !name.isEmpty()) {
                cp = name.codePointAt(0);
            }
            MathFont font = font(context, node);
            TextLayout layout = cp == 0 ? font.text(
                    name.startsWith("@") || name.startsWith("*") ? name.substring(1) : name)
                    : context.style == MathStyle.DISPLAY
                            && (spec == null || !"\\smallint".equals(spec.originalToken))
                            ? font.displayOperator(cp, font.constant(
                    MathFont.Constant.DISPLAY_OPERATOR_MIN_HEIGHT)) : font.text(
                    new String(Character.toChars(cp)));
            MathBox value = glyph(layout, node, context, true);
            value.atom = MathBox.Atom.OP;
            // Symbol operators are centered on the math axis. Ascent 12, descent 4 and axis 5 give
            // center -4 and delta -1, leaving ascent 13 and descent 3, symmetric about y -5. The
            // atom is set again after shifting.
            if (cp != 0) {
                float center = (value.descent - value.ascent) / 2;
                float delta = -c(context, node, MathFont.Constant.AXIS_HEIGHT) - center;
                value = value.shifted(0, delta, value.width);
                value.atom = MathBox.Atom.OP;
            }
            return value;
        }

        /**
         * Both scripts use the context's script style, and the subscript is also cramped. Limits
         * are used when requested, or by default for DISPLAY operators whose spec or name asks for
         * them. Otherwise the scripts go to the right of the base, using the font's shift, drop
         * and gap constants; over or under a horizontal brace, the matching script is centered
         * instead.
         */
        MathBox scripts(MathContent.Node node, MathLayoutContext context) {
            MathBox base = box(node.first, context);
            MathBox upper = node.second == null ? null : box(node.second, context.style(context.style.script()));
            MathBox lower = node.third == null ? null : box(node.third, context.style(context.style.script()).cramped());
            MathContent.OperatorSpec operator = node.first.payload instanceof MathContent.OperatorSpec
                    ? (MathContent.OperatorSpec) node.first.payload : null;
            // Without an OperatorSpec, only sum, prod, lim and names starting with "*" default to
            // limits.
            boolean limits = node.value.equals("limits") || (node.value.equals("default")
                    && context.style == MathStyle.DISPLAY
                    && (node.first.kind == MathContent.Kind.OPERATOR
                    && (operator != null ? operator.defaultLimits
                    : node.first.value.equals("sum") || node.first.value.equals("prod")
                    || node.first.value.equals("lim") || node.first.value.startsWith("*"))));
            if (limits) {
                return limits(node, context, base, upper, lower);
            }
            MathContent.DecorationSpec brace = node.first.kind == MathContent.Kind.HORIZBRACE
                    && node.first.payload instanceof MathContent.DecorationSpec
                    ? (MathContent.DecorationSpec) node.first.payload : null;
            boolean centeredUpper = brace != null && !brace.below;
            boolean centeredLower = brace != null && brace.below;
            float up = 0, down = 0;
            // The superscript shift is the largest of three values: the font's shift-up (the
            // cramped variant in cramped contexts), the base ascent minus the maximum drop, and
            // the script's descent plus the minimum bottom.
            if (upper != null) {
                up = Math.max(c(context, node, context.cramped
                                ? MathFont.Constant.SUPERSCRIPT_SHIFT_UP_CRAMPED
                                : MathFont.Constant.SUPERSCRIPT_SHIFT_UP),
                        Math.max(base.ascent - c(context, node, MathFont.Constant.SUPERSCRIPT_BASELINE_DROP_MAX),
                                upper.descent + c(context, node, MathFont.Constant.SUPERSCRIPT_BOTTOM_MIN)));
            }
            // The subscript shift is the largest of three values: the font's shift-down, the base
            // descent plus the minimum drop, and the script's ascent minus the maximum top.
            if (lower != null) {
                down = Math.max(c(context, node, MathFont.Constant.SUBSCRIPT_SHIFT_DOWN),
                        Math.max(base.descent + c(context, node, MathFont.Constant.SUBSCRIPT_BASELINE_DROP_MIN),
                                lower.ascent - c(context, node, MathFont.Constant.SUBSCRIPT_TOP_MAX)));
            }
            // When both scripts exist, their gap is raised to the minimum. The superscript rises
            // only until its bottom reaches the bottom-max-with-subscript limit, and the subscript
            // moves down by the rest. With gap min 4, up 8, down 4, superscript descent 2 and
            // subscript ascent 8, the gap is 2 and the deficit 2; a limit of 7 lets the
            // superscript rise 1, giving up 9 and down 5.
            if (upper != null && lower != null) {
                float deficit = c(context, node, MathFont.Constant.SUB_SUPERSCRIPT_GAP_MIN)
                        - (up + down - upper.descent - lower.ascent);
                if (deficit > 0) {
                    float raise = Math.min(deficit, Math.max(0,
                            c(context, node, MathFont.Constant.SUPERSCRIPT_BOTTOM_MAX_WITH_SUBSCRIPT)
                                    - (up - upper.descent)));
                    up += raise;
                    down += deficit - raise;
                }
            }
            if (centeredUpper && upper != null) {
                up = Math.max(up, base.ascent + Math.max(
                        c(context, node, MathFont.Constant.UPPER_LIMIT_BASELINE_RISE_MIN),
                        c(context, node, MathFont.Constant.UPPER_LIMIT_GAP_MIN) + upper.descent));
            }
            if (centeredLower && lower != null) {
                down = Math.max(down, base.descent + Math.max(
                        c(context, node, MathFont.Constant.LOWER_LIMIT_BASELINE_DROP_MIN),
                        c(context, node, MathFont.Constant.LOWER_LIMIT_GAP_MIN) + lower.ascent));
            }
            // The superscript starts after the base's italic correction, the subscript at the
            // plain base width. A centered script wider than the base gets a negative x, which
            // left moves back to 0.
            float upperX = upper == null ? 0
                    : centeredUpper ? (base.width - upper.width) / 2 : base.width + base.italic;
            float lowerX = lower == null ? 0 : centeredLower ? (base.width - lower.width) / 2 : base.width;
            float left = Math.min(0, Math.min(upperX, lowerX));
            MathBox value = new MathBox();
            value.add(base, -left, 0);
            float width = base.width - left;
            if (upper != null) {
                value.add(upper, upperX - left, -up);
                width = Math.max(width, upperX - left + upper.width);
            }
            if (lower != null) {
                value.add(lower, lowerX - left, down);
                width = Math.max(width, lowerX - left + lower.width);
            }
            // Space after the script is added only when a script exists. The result keeps the
            // base's atom class, so x^2 is spaced like x.
            value.width = width + (upper == null && lower == null
                    ? 0 : c(context, node, MathFont.Constant.SPACE_AFTER_SCRIPT));
            value.atom = base.atom;
            return value;
        }

        /**
         * Centers the limits over and under the base, giving half the italic correction to the
         * right for the upper limit and half to the left for the lower one. Base width 20, italic
         * 4, upper width 10 and lower width 30 give upperX 7 and lowerX -7, so everything shifts
         * right by 7 and the width is 30.
         */
        MathBox limits(MathContent.Node node, MathLayoutContext context,
                       MathBox base, MathBox upper, MathBox lower) {
            float upperX = upper == null ? 0 : (base.width - upper.width) / 2 + base.italic / 2;
            float lowerX = lower == null ? 0 : (base.width - lower.width) / 2 - base.italic / 2;
            float left = Math.min(0, Math.min(upperX, lowerX));
            float right = Math.max(base.width, Math.max(upper == null ? 0 : upperX + upper.width,
                    lower == null ? 0 : lowerX + lower.width));
            MathBox value = new MathBox();
            value.add(base, -left, 0);
            if (upper != null) {
                // The limit baseline is the base ascent plus the larger of the minimum baseline
                // rise and the minimum gap plus the limit's depth.
                float up = base.ascent + Math.max(c(context, node, MathFont.Constant.UPPER_LIMIT_BASELINE_RISE_MIN),
                        c(context, node, MathFont.Constant.UPPER_LIMIT_GAP_MIN) + upper.descent);
                value.add(upper, upperX - left, -up);
            }
            if (lower != null) {
                float down = base.descent + Math.max(c(context, node, MathFont.Constant.LOWER_LIMIT_BASELINE_DROP_MIN),
                        c(context, node, MathFont.Constant.LOWER_LIMIT_GAP_MIN) + lower.ascent);
                value.add(lower, lowerX - left, down);
            }
            value.width = right - left;
            value.atom = MathBox.Atom.OP;
            return value;
        }

        /**
         * A FractionSpec style other than auto sets the style, then dfrac and tfrac force DISPLAY
         * or TEXT, and a spec without a bar goes to stackFraction. Numerator and denominator use
         * the fraction style, with the denominator cramped. Each shift is the larger of the font's
         * shift constant and the gap needed around a bar centered on the axis.
         */
        MathBox fraction(MathContent.Node node, MathLayoutContext inherited) {
            MathLayoutContext context = inherited;
            MathContent.FractionSpec spec = node.payload instanceof MathContent.FractionSpec
                    ? (MathContent.FractionSpec) node.payload : null;
            if (spec != null && spec.style != null && !spec.style.isEmpty() && !spec.style.equals("auto")) {
                context = context.style(style(spec.style));
            }
            if (node.value.equals("dfrac")) {
                context = context.style(MathStyle.DISPLAY);
            } else if (node.value.equals("tfrac")) {
                context = context.style(MathStyle.TEXT);
            }
            if (spec != null && !spec.hasBar) {
                return stackFraction(node, context, spec);
            }
            MathBox numerator = box(node.first, context.style(context.style.fraction()));
            MathBox denominator = box(node.second, context.style(context.style.fraction()).cramped());
            // Continued fractions give every numerator at least 0.85 em of ascent and 0.35 em of
            // descent, so numerators of different heights get the same minimum.
            if (spec != null && spec.continued) {
                numerator.ascent = Math.max(numerator.ascent, 0.85F * context.sizeEm);
                numerator.descent = Math.max(numerator.descent, 0.35F * context.sizeEm);
            }
            boolean display = context.style == MathStyle.DISPLAY;
            float axis = c(context, node, MathFont.Constant.AXIS_HEIGHT);
            // An explicit non-blank thickness overrides the font's rule thickness and is converted
            // like any other dimension.
            float rule = spec != null && spec.thickness != null && !spec.thickness.blank
                    ? dimension(spec.thickness, context, node)
                    : c(context, node, MathFont.Constant.FRACTION_RULE_THICKNESS);
            float up = Math.max(c(context, node, display
                            ? MathFont.Constant.FRACTION_NUMERATOR_DISPLAY_STYLE_SHIFT_UP
                            : MathFont.Constant.FRACTION_NUMERATOR_SHIFT_UP),
                    axis + rule / 2 + numerator.descent + c(context, node, display
                            ? MathFont.Constant.FRACTION_NUM_DISPLAY_STYLE_GAP_MIN
                            : MathFont.Constant.FRACTION_NUMERATOR_GAP_MIN));
            float down = Math.max(c(context, node, display
                            ? MathFont.Constant.FRACTION_DENOMINATOR_DISPLAY_STYLE_SHIFT_DOWN
                            : MathFont.Constant.FRACTION_DENOMINATOR_SHIFT_DOWN),
                    denominator.ascent - axis + rule / 2 + c(context, node, display
                            ? MathFont.Constant.FRACTION_DENOM_DISPLAY_STYLE_GAP_MIN
                            : MathFont.Constant.FRACTION_DENOMINATOR_GAP_MIN));
            // The bar, and the width the children are aligned in, extend one rule thickness past
            // the wider child on each side. Children of 30 and 20 with rule 1 give width 32 and a
            // centered denominator at x 6.
            float width = Math.max(numerator.width, denominator.width) + 2 * rule;
            MathBox value = new MathBox();
            value.add(numerator, fractionX(spec, width, numerator.width), -up);
            value.add(denominator, fractionX(spec, width, denominator.width), down);
            // The bar is centered on the axis, with its top at -axis - rule/2, in the current text
            // color.
            value.rule(0, -axis - rule / 2, width, rule, context.textStyle.color,
                    node.start, node.end);
            value.width = width;
            value.atom = MathBox.Atom.INNER;
            return fractionFences(value, node, context, spec);
        }

        /**
         * A child's x inside width: "l" is left, "r" is right, anything else is centered.
         */
        float fractionX(MathContent.FractionSpec spec, float width, float childWidth) {
            return spec != null && "l".equals(spec.align) ? 0
                    : spec != null && "r".equals(spec.align) ? width - childWidth
                    : (width - childWidth) / 2;
        }

        /**
         * Fractions without a bar: shifts come from the stack constants, and a gap below the
         * minimum is split evenly between raising the top and lowering the bottom. The width is
         * that of the wider child, with no padding.
         */
        MathBox stackFraction(MathContent.Node node, MathLayoutContext context,
                              MathContent.FractionSpec spec) {
            MathBox top = box(node.first, context.style(context.style.fraction()));
            MathBox bottom = box(node.second, context.style(context.style.fraction()).cramped());
            boolean display = context.style == MathStyle.DISPLAY;
            float up = c(context, node, display
                    ? MathFont.Constant.STACK_TOP_DISPLAY_STYLE_SHIFT_UP
                    : MathFont.Constant.STACK_TOP_SHIFT_UP);
            float down = c(context, node, display
                    ? MathFont.Constant.STACK_BOTTOM_DISPLAY_STYLE_SHIFT_DOWN
                    : MathFont.Constant.STACK_BOTTOM_SHIFT_DOWN);
            float deficit = c(context, node, display
                    ? MathFont.Constant.STACK_DISPLAY_STYLE_GAP_MIN
                    : MathFont.Constant.STACK_GAP_MIN) - (up + down - top.descent
                    - bottom.ascent);
            if (deficit > 0) {
                up += deficit / 2;
                down += deficit / 2;
            }
            MathBox result = new MathBox();
            result.width = Math.max(top.width, bottom.width);
            result.add(top, fractionX(spec, result.width, top.width), -up);
            result.add(bottom, fractionX(spec, result.width, bottom.width), down);
            result.atom = MathBox.Atom.INNER;
            return fractionFences(result, node, context, spec);
        }

        /**
         * Puts the spec's delimiters around a finished fraction, both stretched to twice the
         * larger extent from the axis. Ascent 20, descent 10 and axis 5 give max(15, 15), so the
         * target is 30.
         */
        MathBox fractionFences(MathBox body, MathContent.Node node, MathLayoutContext context,
                               MathContent.FractionSpec spec) {
            if (spec == null || spec.leftDelimiter == null && spec.rightDelimiter == null) {
                return body;
            }
            float axis = c(context, node, MathFont.Constant.AXIS_HEIGHT);
            float target = 2 * Math.max(body.ascent - axis, body.descent + axis);
            MathBox left = fractionFence(node, context, spec.leftDelimiter, target,
                    MathBox.Atom.OPEN);
            MathBox right = fractionFence(node, context, spec.rightDelimiter, target,
                    MathBox.Atom.CLOSE);
            MathBox result = new MathBox();
            result.add(left, 0, 0);
            result.add(body, left.width, 0);
            result.add(right, left.width + body.width, 0);
            result.width = left.width + body.width + right.width;
            result.atom = MathBox.Atom.INNER;
            return result;
        }

        /**
         * A missing or empty delimiter becomes an empty box, so a one-sided fence adds nothing on
         * the other side.
         */
        MathBox fractionFence(MathContent.Node node, MathLayoutContext context,
                              String delimiter, float target, MathBox.Atom atom) {
            if (delimiter == null || delimiter.isEmpty()) {
                return new MathBox();
            }
            return delimiter(new MathContent.Node(MathContent.Kind.DELIMITER,
                    node.start, node.end, delimiter, null, null, null, null),
                    context, target, atom);
        }

        /**
         * With distance as the larger extent from the axis, the target is the larger of 901/500 of
         * the distance and twice the distance minus half a base em. Distance 10 at logicalEm 16
         * gives max(18.02, 12) = 18.02.
         */
        float delimiterTarget(MathBox content, MathLayoutContext context, MathContent.Node node) {
            float axis = c(context, node, MathFont.Constant.AXIS_HEIGHT);
            float distance = Math.max(content.ascent - axis, content.descent + axis);
            float target = Math.max(distance / 500 * 901, 2 * distance - 0.5F * base.logicalEm);
            if (!Float.isFinite(target)) {
                throw new LayoutFailure("layout", node, "定界目标超出有限范围");
            }
            return target;
        }

        /**
         * Stretches the delimiter glyph to the target and centers its ink on the axis. "." marks
         * an empty fence and gives a blank box 0.12 base em wide.
         */
        MathBox delimiter(MathContent.Node node, MathLayoutContext context,
                          float target, MathBox.Atom atom) {
            if (node.value.equals(".")) {
                MathBox invisible = new MathBox();
                invisible.width = 0.12F * base.logicalEm;
                invisible.atom = atom;
                return invisible;
            }
            MathBox value = glyph(font(context, node).stretch(node.value.codePointAt(0), target),
                    node, context, true);
            // The vertical extent is recomputed from ink alone, replacing the baseline-inclusive
            // bounds that glyph set, so centering uses the glyph's real ink.
            float top = Float.POSITIVE_INFINITY, bottom = Float.NEGATIVE_INFINITY;
            for (MathLayout.TextPiece piece : value.pieces()) {
                for (TextLayout.Line line : piece.text.lines()) {
                    for (TextLayout.Glyph glyph : line.glyphs()) {
                        top = Math.min(top, piece.y + glyph.y + glyph.inkBounds.top);
                        bottom = Math.max(bottom, piece.y + glyph.y + glyph.inkBounds.bottom);
                    }
                }
            }
            float center = (top + bottom) / 2;
            value.ascent = -top;
            value.descent = bottom;
            // The shift moves the ink center to y = -axis, making the delimiter symmetric about
            // the axis; the italic correction is dropped.
            value = value.shifted(0, -c(context, node, MathFont.Constant.AXIS_HEIGHT) - center,
                    value.width);
            value.atom = atom;
            value.italic = 0;
            return value;
        }

        /**
         * A stack built with the stack constants and both rows centered, enclosed in parentheses
         * that are made as synthetic DELIMITER nodes over the binomial's source range. The
         * parentheses are stretched to twice the larger extent from the axis. Only the spec's
         * style is read here, and the result is ORD.
         */
        MathBox binomial(MathContent.Node node, MathLayoutContext inherited) {
            MathLayoutContext context = inherited;
            MathContent.FractionSpec spec = node.payload instanceof MathContent.FractionSpec
                    ? (MathContent.FractionSpec) node.payload : null;
            if (spec != null && spec.style != null && !spec.style.isEmpty() && !spec.style.equals("auto")) {
                context = context.style(style(spec.style));
            }
            MathBox top = box(node.first, context.style(context.style.fraction()));
            MathBox bottom = box(node.second, context.style(context.style.fraction()).cramped());
            boolean display = context.style == MathStyle.DISPLAY;
            float up = c(context, node, display
                    ? MathFont.Constant.STACK_TOP_DISPLAY_STYLE_SHIFT_UP
                    : MathFont.Constant.STACK_TOP_SHIFT_UP);
            float down = c(context, node, display
                    ? MathFont.Constant.STACK_BOTTOM_DISPLAY_STYLE_SHIFT_DOWN
                    : MathFont.Constant.STACK_BOTTOM_SHIFT_DOWN);
            float gap = c(context, node, display
                    ? MathFont.Constant.STACK_DISPLAY_STYLE_GAP_MIN
                    : MathFont.Constant.STACK_GAP_MIN);
            float deficit = gap - (up + down - top.descent - bottom.ascent);
            if (deficit > 0) {
                up += deficit / 2;
                down += deficit / 2;
            }
            float width = Math.max(top.width, bottom.width);
            MathBox stack = new MathBox();
            stack.add(top, (width - top.width) / 2, -up);
            stack.add(bottom, (width - bottom.width) / 2, down);
            stack.width = width;
            float axis = c(context, node, MathFont.Constant.AXIS_HEIGHT);
            float target = 2 * Math.max(stack.ascent - axis, stack.descent + axis);
            if (!Float.isFinite(target)) {
                throw new LayoutFailure("layout", node, "二项式定界目标超出有限范围");
            }
            MathContent.Node leftNode = new MathContent.Node(MathContent.Kind.DELIMITER,
                    node.start, node.end, "(", null, null, null, null);
            MathContent.Node rightNode = new MathContent.Node(MathContent.Kind.DELIMITER,
                    node.start, node.end, ")", null, null, null, null);
            MathBox left = delimiter(leftNode, context, target, MathBox.Atom.OPEN);
            MathBox right = delimiter(rightNode, context, target, MathBox.Atom.CLOSE);
            MathBox value = new MathBox();
            value.add(left, 0, 0);
            value.add(stack, left.width, 0);
            value.add(right, left.width + width, 0);
            value.width = left.width + width + right.width;
            value.atom = MathBox.Atom.ORD;
            return value;
        }

        /**
         * The radicand is cramped, and the radical sign is stretched to cover the radicand height
         * plus gap and rule. The bar is part of an extended glyph, a stroke from the sign
         * outline's right edge, or a plain rule after the sign's advance. A degree, set in
         * SCRIPT_SCRIPT style, sits left of the sign, which moves right by the kerns and the
         * degree width.
         */
        MathBox radical(MathContent.Node node, MathLayoutContext context) {
            MathBox radicand = box(node.first, context.cramped());
            float gap = c(context, node, context.style == MathStyle.DISPLAY
                    ? MathFont.Constant.RADICAL_DISPLAY_STYLE_VERTICAL_GAP
                    : MathFont.Constant.RADICAL_VERTICAL_GAP);
            float rule = c(context, node, MathFont.Constant.RADICAL_RULE_THICKNESS);
            float target = radicand.ascent + radicand.descent + gap + rule;
            TextLayout signLayout = font(context, node).stretch(0x221a, target);
            MathBox sign = glyph(signLayout, node, context, true);
            InkBounds outline = font(context, node).outlineBounds(signLayout);
            InkBounds bar = font(context, node).radicalBarBounds(signLayout);
            float contentX = sign.width;
            TextLayout extended = font(context, node)
                    .extendRadicalBar(signLayout, contentX + radicand.width);
            MathBox paintedSign = extended == null ? sign : glyph(extended, node, context, true);
            float signTop = bar.known
                    ? bar.top - signLayout.lines().get(0).baseline
                    : outline.known
                    ? outline.top - signLayout.lines().get(0).baseline
                    : -sign.ascent;
            float signRight = outline.known ? outline.right : sign.width;
            // A sign taller than requested spreads its extra height evenly above and below, so the
            // gap grows by half of it. Target 30 and sign height 34 add 2 to the gap.
            float extra = Math.max(0, sign.ascent + sign.descent - target);
            gap += extra / 2;
            // ruleTop is the bar's upper edge relative to the radicand baseline: radicand ascent
            // plus gap plus rule above it.
            float ruleTop = -radicand.ascent - gap - rule;
            // With known bar bounds, the sign is placed so that the bar's bottom meets the gap
            // above the radicand; otherwise the sign's top, from outline or ink, is aligned with
            // ruleTop.
            float signY = bar.known
                    ? -radicand.ascent - gap
                    - (bar.bottom - signLayout.lines().get(0).baseline)
                    : ruleTop - signTop;
            MathBox degree = node.second == null ? null : box(node.second, context.style(MathStyle.SCRIPT_SCRIPT));
            float signX = 0, degreeX = 0, degreeY = 0;
            if (degree != null) {
                float before = c(context, node, MathFont.Constant.RADICAL_KERN_BEFORE_DEGREE);
                float after = c(context, node, MathFont.Constant.RADICAL_KERN_AFTER_DEGREE);
                signX = before + degree.width + after;
                degreeX = before;
                // A negative kern before the degree would put the degree left of 0, so both
                // positions shift until the leftmost starts at 0.
                float left = Math.min(0, Math.min(signX, degreeX));
                signX -= left;
                degreeX -= left;
                float signBottom = signY + sign.descent;
                // The degree's bottom sits the raise percentage of the sign height above the
                // sign's bottom. Sign bottom 10, height 40, raise 60 and degree descent 2 give
                // degreeY = 10 - 24 - 2 = -16.
                degreeY = signBottom
                        - (sign.ascent + sign.descent) * c(context, node,
                        MathFont.Constant.RADICAL_DEGREE_BOTTOM_RAISE_PERCENT) / 100
                        - degree.descent;
            }
            MathBox value = new MathBox();
            value.add(paintedSign, signX, signY);
            value.add(radicand, signX + contentX, 0);
            // When extendRadicalBar returns null, the bar is drawn separately. It is a stroke
            // along the rule's center line from the outline's right edge when outline bounds are
            // known, and otherwise a filled rule.
            if (extended == null && outline.known) {
                value.stroke(signX + signRight, ruleTop + rule / 2,
                        signX + sign.width + radicand.width, ruleTop + rule / 2, rule,
                        context.textStyle.color, node.start, node.end);
            } else if (extended == null) {
                value.rule(signX + sign.width, ruleTop, radicand.width, rule,
                        context.textStyle.color, node.start, node.end);
            }
            // Adds the font's extra ascender above the bar.
            value.ascent = Math.max(value.ascent, -ruleTop + c(context, node,
                    MathFont.Constant.RADICAL_EXTRA_ASCENDER));
            if (degree != null) {
                value.add(degree, degreeX, degreeY);
            }
            // The width covers the sign plus the radicand, the painted sign (which may be
            // extended), and the degree.
            value.width = Math.max(Math.max(signX + sign.width + radicand.width,
                    signX + paintedSign.width), degree == null ? 0 : degreeX + degree.width);
            return value;
        }
    }

    /**
     * Any name not listed, including unknown ones, becomes SCRIPT_SCRIPT.
     */
    static MathStyle style(String name) {
        return name.equals("displaystyle") || name.equals("display") ? MathStyle.DISPLAY
                : name.equals("textstyle") || name.equals("text") ? MathStyle.TEXT
                : name.equals("scriptstyle") || name.equals("script") ? MathStyle.SCRIPT
                : MathStyle.SCRIPT_SCRIPT;
    }

    /**
     * Named spaces as fractions of an em: 1/6, 2/9 and 5/18 are 3, 4 and 5 mu. Break hints are 0,
     * and any other name gets 1/3 em.
     */
    private static float space(String name) {
        if (name.equals(",")) return 1 / 6F;
        if (name.equals(":")) return 2 / 9F;
        if (name.equals(";")) return 5 / 18F;
        if (name.equals("!")) return -1 / 6F;
        if (name.equals("quad")) return 1;
        if (name.equals("qquad")) return 2;
        if (name.equals("\\nobreak") || name.equals("\\allowbreak")) return 0;
        return 1 / 3F;
    }

    /**
     * Fallback atom class from the first code point, used when a glyph has no GlyphSpec;
     * characters not listed are ORD.
     */
    private static MathBox.Atom classify(String value) {
        int cp = value.codePointAt(0);
        if ("+-−±×⋅*".indexOf(cp) >= 0) return MathBox.Atom.BIN;
        if ("=<>≤≥≠→".indexOf(cp) >= 0) return MathBox.Atom.REL;
        if ("([{".indexOf(cp) >= 0) return MathBox.Atom.OPEN;
        if (")]}".indexOf(cp) >= 0) return MathBox.Atom.CLOSE;
        if (",;".indexOf(cp) >= 0) return MathBox.Atom.PUNCT;
        return MathBox.Atom.ORD;
    }

    /**
     * Inter-atom space in mu; NONE on either side gives no space.
     */
    private static float spacing(MathBox.Atom left, MathBox.Atom right, MathStyle style) {
        if (left == MathBox.Atom.NONE || right == MathBox.Atom.NONE) return 0;
        // Rows and columns are indexed by Atom ordinal, so the table depends on the declaration
        // order of the Atom constants. Codes 1, 2 and 3 become 3, 4 and 5 mu below; a code 3 at em
        // 18 adds 5 layout units in horizontal.
        int[][] table = {
                {0, 1, 2, 3, 0, 0, 0, 1}, {1, 1, 0, 3, 0, 0, 0, 1},
                {2, 2, 0, 0, 2, 0, 0, 2}, {3, 3, 0, 0, 3, 0, 0, 3},
                {0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 2, 3, 0, 0, 0, 1},
                {1, 1, 0, 1, 1, 1, 1, 1}, {1, 1, 2, 3, 1, 0, 1, 1}};
        int code = table[left.ordinal()][right.ordinal()];
        // In script styles only the thin spaces around operators remain.
        if ((style == MathStyle.SCRIPT || style == MathStyle.SCRIPT_SCRIPT) && !(code == 1
                && (left == MathBox.Atom.ORD && right == MathBox.Atom.OP
                || left == MathBox.Atom.OP && (right == MathBox.Atom.ORD
                || right == MathBox.Atom.OP)
                || left == MathBox.Atom.CLOSE && right == MathBox.Atom.OP
                || left == MathBox.Atom.INNER && right == MathBox.Atom.OP))) return 0;
        return code == 1 ? 3 : code == 2 ? 4 : code == 3 ? 5 : 0;
    }

    /**
     * Replaces private-use code points from the parser with the Unicode sequences shown, some of
     * which end in a combining mark or a variation selector; values longer than one char pass
     * through unchanged.
     */
    private static String semanticSymbol(String value) {
        if (value.length() != 1) {
            return value;
        }
        switch (value.charAt(0)) {
            case '\ue006': return "∤";
            case '\ue007': return "∦";
            case '\ue00c': return "≨\ufe00";
            case '\ue00d': return "≩\ufe00";
            case '\ue00e': return "≧\u0338";
            case '\ue00f': return "⩾\u0338";
            case '\ue010': return "⩽\u0338";
            case '\ue011': return "≦\u0338";
            case '\ue016': return "\u2ac5\u0338";
            case '\ue017': return "\u2acb\ufe00";
            case '\ue018': return "\u2ac6\u0338";
            case '\ue019': return "\u2acc\ufe00";
            case '\ue01a': return "⊊\ufe00";
            case '\ue01b': return "⊋\ufe00";
            case '\ue131': return "ı";
            case '\ue237': return "ȷ";
            default: return value;
        }
    }

    /**
     * Maps ASCII letters, digits and Greek into a Unicode mathematical alphanumeric range chosen
     * by the alphabet name. Each range is given by its first code point, and a zero base leaves
     * that class alone. "B" in mathbf gives 0x1d400 + 1 = 0x1d401. Unknown alphabets, mathrm among
     * them, leave the text unchanged.
     */
    private static String alphabet(String value, String alphabet) {
        int upper = 0, lower = 0, digit = 0, greekUpper = 0, greekLower = 0;
        // mathnormal and mathit share the italic Latin and Greek lowercase bases; only mathit also
        // maps Greek capitals, so under mathnormal they are left unmapped.
        boolean normal = alphabet.equals("mathnormal") || alphabet.equals("mathit");
        if (normal) {
            upper = 0x1d434;
            lower = 0x1d44e;
            greekLower = 0x1d6fc;
            if (alphabet.equals("mathit")) greekUpper = 0x1d6e2;
        } else if (alphabet.equals("mathbf")) {
            upper = 0x1d400; lower = 0x1d41a; digit = 0x1d7ce;
            greekUpper = 0x1d6a8; greekLower = 0x1d6c2;
        } else if (alphabet.equals("boldsymbol") || alphabet.equals("mathbfit")) {
            upper = 0x1d468; lower = 0x1d482; digit = 0x1d7ce;
            greekUpper = 0x1d71c; greekLower = 0x1d736;
        } else if (alphabet.equals("mathbb")) {
            upper = 0x1d538; lower = 0x1d552; digit = 0x1d7d8;
        } else if (alphabet.equals("mathcal") || alphabet.equals("mathscr")) {
            upper = 0x1d49c; if (alphabet.equals("mathscr")) lower = 0x1d4b6;
        } else if (alphabet.equals("mathfrak")) {
            upper = 0x1d504; lower = 0x1d51e;
        } else if (alphabet.equals("mathsf")) {
            upper = 0x1d5a0; lower = 0x1d5ba; digit = 0x1d7e2;
        } else if (alphabet.equals("mathsfit")) {
            upper = 0x1d608; lower = 0x1d622; digit = 0x1d7e2;
        } else if (alphabet.equals("mathsfbf") || alphabet.equals("mathboldsf")) {
            upper = 0x1d5d4; lower = 0x1d5ee; digit = 0x1d7ec;
            greekUpper = 0x1d756; greekLower = 0x1d770;
        } else if (alphabet.equals("mathboldscr")) {
            upper = 0x1d4d0; lower = 0x1d4ea;
        } else if (alphabet.equals("mathboldfrak")) {
            upper = 0x1d56c; lower = 0x1d586;
        } else if (alphabet.equals("mathboldsfit")) {
            upper = 0x1d63c; lower = 0x1d656; digit = 0x1d7ec;
            greekUpper = 0x1d790; greekLower = 0x1d7aa;
        } else if (alphabet.equals("mathtt")) {
            upper = 0x1d670; lower = 0x1d68a; digit = 0x1d7f6;
        }
        // A Greek character's position in these strings is its offset from the Greek base. The
        // extra symbols start 25 places after the lowercase base, and nabla sits 25 after the
        // uppercase base.
        String capitals = "\u0391\u0392\u0393\u0394\u0395\u0396\u0397\u0398\u0399\u039a\u039b\u039c\u039d"
                + "\u039e\u039f\u03a0\u03a1\u03f4\u03a3\u03a4\u03a5\u03a6\u03a7\u03a8\u03a9";
        String small = "\u03b1\u03b2\u03b3\u03b4\u03b5\u03b6\u03b7\u03b8\u03b9\u03ba\u03bb\u03bc\u03bd"
                + "\u03be\u03bf\u03c0\u03c1\u03c2\u03c3\u03c4\u03c5\u03c6\u03c7\u03c8\u03c9";
        String symbols = "∂ϵϑϰϕϱϖ";
        StringBuilder mapped = new StringBuilder();
        // Iterates by code point, so surrogate pairs in the input are copied whole.
        for (int offset = 0; offset < value.length(); ) {
            int cp = value.codePointAt(offset);
            offset += Character.charCount(cp);
            int original = cp;
            if (cp >= 'A' && cp <= 'Z' && upper != 0) cp = upper + cp - 'A';
            else if (cp >= 'a' && cp <= 'z' && lower != 0) cp = lower + cp - 'a';
            else if (cp >= '0' && cp <= '9' && digit != 0) cp = digit + cp - '0';
            else if (greekUpper != 0 && capitals.indexOf(cp) >= 0) cp = greekUpper + capitals.indexOf(cp);
            else if (greekLower != 0 && small.indexOf(cp) >= 0) cp = greekLower + small.indexOf(cp);
            else if (greekLower != 0 && symbols.indexOf(cp) >= 0) cp = greekLower + 25 + symbols.indexOf(cp);
            else if (greekUpper != 0 && cp == 0x2207) cp = greekUpper + 25;
            // Letters whose slot in these ranges is filled by a character elsewhere are redirected
            // after the arithmetic mapping; hole does the same below for script, fraktur and
            // double-struck letters.
            if (normal && original == 'h') cp = 0x210e;
            if (normal && original == 0x131) cp = 0x1d6a4;
            if (normal && original == 0x237) cp = 0x1d6a5;
            if (upper == 0x1d49c) cp = hole(original, cp, "BEFHILMR", "ℬℰℱℋℐℒℳℛ");
            if (lower == 0x1d4b6) cp = hole(original, cp, "ego", "ℯℊℴ");
            if (upper == 0x1d504) cp = hole(original, cp, "CHIRZ", "ℭℌℑℜℨ");
            if (upper == 0x1d538) cp = hole(original, cp, "CHNPQRZ", "ℂℍℕℙℚℝℤ");
            mapped.appendCodePoint(cp);
        }
        return mapped.toString();
    }

    /**
     * Returns the letterlike replacement when original is in letters, matched by position.
     * Double-struck "R" is index 5 of "CHNPQRZ" and becomes ℝ. The positions agree because each
     * replacement is a single BMP character.
     */
    private static int hole(int original, int mapped, String letters, String replacements) {
        int index = letters.indexOf(original);
        return index < 0 ? mapped : replacements.codePointAt(index);
    }

}
