/*
 * Lays out the decoration-style math nodes (colour and size scopes, phantoms, smashes, raises,
 * laps, rules, boxes, cancels, accents, braces, over/under stacks, extensible arrows, tags and
 * verbatim text) into MathBox results. Coordinates put the baseline at y = 0 with y growing
 * downward, so ascent is drawn at negative y and descent at positive y. layout dispatches on the
 * node kind, lays child content out back through the Session, then places marks using the font's
 * MATH constants plus em-based fallbacks. Hand-drawn strokes go through pathEnvelope so the box
 * width covers stroke overhang, and bad input surfaces as a LayoutFailure.
 */
package club.jalsavex.uilib.ui.scene.text.math;

import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.TextPolicy;
import club.jalsavex.uilib.ui.scene.text.TextStyle;

import java.util.Locale;

/** 每个装饰 family 的独立 source 语义与 MATH 排版。 */
final class MathDecorations {
    private MathDecorations() {}

    /**
     * Dispatches on n.kind and returns a freshly positioned box. Most cases lay out the body first
     * via body() and then adjust its metrics or wrap it. Kinds not listed here fall to default and
     * throw, so callers must route only decoration kinds to this method.
     */
    static MathBox layout(MathLayoutEngine.Session session, MathContent.Node n,
                          MathLayoutContext c) {
        return switch (n.kind) {
            // The body is laid out in the derived context from scope(), so colour or size applies
            // only inside this node and the outer context c is untouched.
            case COLOR, SIZE -> body(session, n, scope(session, n, c));
            case CLASSIFY -> {
                MathBox b = body(session, n, c);
                // Geometry is kept as is; only the atom class changes, which affects the spacing
                // the row layout applies around the box.
                b.atom = MathLayoutEngine.Session.atom(
                        ((MathContent.ClassSpec) n.payload).atomGroup);
                yield b;
            }
            case PHANTOM -> {
                // The output box has no entries, so nothing is drawn; it keeps only the chosen
                // dimensions of the body and always acts as ORD.
                MathBox b = body(session, n, c), o = new MathBox();
                var spec = (MathContent.BoxSpec) n.payload;
                o.width = spec.keepWidth ? b.width : 0f;
                o.ascent = spec.keepHeight ? b.ascent : 0f;
                o.descent = spec.keepDepth ? b.descent : 0f;
                o.atom = MathBox.Atom.ORD;
                yield o;
            }
            case SMASH -> {
                MathBox b = body(session, n, c);
                var spec = (MathContent.BoxSpec) n.payload;
                // Unlike PHANTOM, the body's ink is kept while the zeroed extents stop it from
                // pushing neighbouring lines apart.
                if (!spec.keepHeight) b.ascent = 0f;
                if (!spec.keepDepth) b.descent = 0f;
                yield b;
            }
            case VCENTER -> {
                MathBox b = body(session, n, c);
                float axis = session.c(c, n, MathFont.Constant.AXIS_HEIGHT);
                // The body's vertical midpoint sits at y = (descent - ascent) / 2, and shifting by
                // (ascent - descent) / 2 - axis moves it to -axis. Example: ascent 10, descent 4,
                // axis 2.5 gives a shift of 0.5, so the midpoint moves from -3 to -2.5.
                yield b.shifted(0f, (b.ascent - b.descent) / 2f - axis, b.width);
            }
            case RAISE -> {
                MathBox b = body(session, n, c);
                // The dimension is negated because y grows downward: a positive shift raises the
                // body.
                yield b.shifted(0f, -session.dimension(
                        ((MathContent.BoxSpec) n.payload).shift, c, n), b.width);
            }
            case LAP -> {
                MathBox b = body(session, n, c);
                String command = command(n);
                // llap is tested before clap; any other command (rlap) keeps x = 0. Example: body
                // width 10 gives x = -10 for llap and -5 for clap. Width 0 lets the neighbours
                // overlap the body.
                float x = command.contains("llap") ? -b.width
                        : command.contains("clap") ? -b.width / 2f : 0f;
                yield b.shifted(x, 0f, 0f);
            }
            case RULE -> {
                var spec = (MathContent.BoxSpec) n.payload;
                float w = session.dimension(spec.width, c, n);
                float h = session.dimension(spec.height, c, n);
                float raise = session.dimension(spec.shift, c, n);
                // Negative raise is allowed and moves the rule below the baseline; only negative
                // width or height is rejected.
                if (w < 0f || h < 0f)
                    throw failure(n, "rule 宽高不能为负");
                MathBox b = new MathBox();
                b.width = w;
                // A zero width or height draws no ink, but the box still keeps its width and
                // vertical extent as spacing.
                if (w > 0f && h > 0f)
                    b.rule(0f, -raise - h, w, h, c.textStyle.color, n.start, n.end);
                b.ascent = Math.max(0f, raise + h);
                b.descent = Math.max(0f, -raise);
                yield b;
            }
            case BOX -> boxed(session, n, c);
            case ENCLOSE -> enclose(session, n, c);
            case PMB -> pmb(session, n, c);
            case ACCENT -> accent(session, n, c);
            case HORIZBRACE -> brace(session, n, c);
            case OVERUNDER -> overUnder(session, n, c);
            case XARROW -> xArrow(session, n, c);
            // The style picks one of four children: DISPLAY 0, TEXT 1, SCRIPT 2, and any other
            // style 3. The node must have at least four children, or get throws.
            case MATHCHOICE -> session.box(n.children.get(
                    c.style == MathStyle.DISPLAY ? 0
                            : c.style == MathStyle.TEXT ? 1
                            : c.style == MathStyle.SCRIPT ? 2 : 3), c);
            // Only the first child is laid out; any other child is ignored here.
            case HTMLMATHML -> session.box(n.first, c);
            case VERB -> {
                String value = n.value;
                // The starred form swaps each space for the visible-space character, so spaces
                // show as ink.
                if (((MathContent.VerbSpec) n.payload).starred)
                    value = value.replace(' ', '␣');
                TextStyle inherited = session.ordinaryTextStyle(c);
                // A monospace family replaces the inherited one at the current em size, while
                // colour, candidates, effects, decoration and font style carry over from the
                // ordinary text style.
                TextStyle mono = new TextStyle("math-text-mono", c.em, inherited.color,
                        inherited.candidates(), inherited.effects, inherited.decoration,
                        inherited.fontStyle);
                // The unlimited width together with NO_WRAP keeps verbatim content on a single
                // line.
                yield session.glyph(session.text.layout(value, mono,
                        Integer.MAX_VALUE, TextPolicy.NO_WRAP), n, c, false);
            }
            case UNSUPPORTED -> {
                var spec = (MathContent.UnsupportedSpec) n.payload;
                // The raw command text is shown in a fixed opaque red so unknown commands stay
                // visible rather than vanishing.
                TextStyle rejected = session.ordinaryTextStyle(c).withColor(0xffcc0000);
                yield session.glyph(session.text.layout(spec.command, rejected,
                        Integer.MAX_VALUE, TextPolicy.NO_WRAP), n, c, false);
            }
            case TAG -> tag(session, n, c);
            // An empty box has no width or height; breaking the line is left to the caller.
            case LINEBREAK -> new MathBox();
            case INTERNAL -> {
                // relax yields an empty box with atom NONE. Every other internal helper reaching
                // layout is an error.
                if (command(n).equals("relax")) {
                    MathBox b = new MathBox();
                    b.atom = MathBox.Atom.NONE;
                    yield b;
                }
                throw failure(n, "解析内部 helper 不能作为可见数学字形: " + n.value);
            }
            default -> throw failure(n, "非装饰 family: " + n.kind);
        };
    }

    /**
     * Builds a zero-width slash meant to overprint a relation, centred on the width of an "="
     * glyph and on the math axis. The "=" box is laid out only for its width and is never added.
     * The atom comes from the node's GlyphSpec when present and falls back to REL.
     */
    static MathBox negation(MathLayoutEngine.Session session, MathContent.Node n,
                            MathLayoutContext c) {
        float axis = session.c(c, n, MathFont.Constant.AXIS_HEIGHT);
        float height = session.xHeight(c, n), t = thickness(session, n, c);
        MathBox relation = session.glyph(session.font(c, n).text("="), n, c, true);
        float center = relation.width / 2f, halfWidth = height / 2f;
        MathBox result = new MathBox();
        // The slash runs from lower left to upper right, spanning twice the x-height around the
        // axis, with a horizontal run equal to the x-height.
        line(result, n, c, center - halfWidth, -axis + height,
                center + halfWidth, -axis - height, t);
        // Zero width means the slash adds no advance, so the following glyph draws underneath it.
        result.width = 0f;
        result.atom = n.payload instanceof MathContent.GlyphSpec glyph
                ? MathLayoutEngine.Session.atom(glyph.atomGroup) : MathBox.Atom.REL;
        return result;
    }

    /**
     * Turns a COLOR or SIZE node into the child context used for its body. Any other kind throws.
     */
    static MathLayoutContext scope(MathLayoutEngine.Session session,
                                   MathContent.Node n, MathLayoutContext c) {
        return switch (n.kind) {
            case COLOR -> c.color(color(((MathContent.ColorSpec) n.payload).css, c, n));
            case SIZE -> {
                int size = ((MathContent.SizeSpec) n.payload).size;
                // Index 6 is the base size, and each step above it multiplies by about 1.2: size 8
                // gives 1.44 times the base em. Index 0 is never used, because the check below
                // rejects it.
                float[] ratios = {0f, .5f, .6f, .7f, .8f, .9f,
                        1f, 1.2f, 1.44f, 1.728f, 2.074f, 2.488f};
                if (size < 1 || size >= ratios.length) throw failure(n, "非法数学字号");
                // The scale applies to the session's base em, not the current one, so nested size
                // commands replace each other instead of compounding.
                yield c.size(session.base.logicalEm * ratios[size]);
            }
            default -> throw failure(n, "非颜色/字号作用域: " + n.kind);
        };
    }

    /**
     * A node with no first child is laid out as a row through session.row; otherwise only the
     * first child is laid out.
     */
    private static MathBox body(MathLayoutEngine.Session session,
                                MathContent.Node n, MathLayoutContext c) {
        return n.first == null ? session.row(n, c) : session.box(n.first, c);
    }

    /**
     * Prefers the DecorationSpec command over the node value and strips every leading backslash,
     * so "\\llap" and "llap" compare the same. The value must be non-null.
     */
    private static String command(MathContent.Node n) {
        String value = n.payload instanceof MathContent.DecorationSpec spec
                ? spec.command : n.value;
        while (value.startsWith("\\")) value = value.substring(1);
        return value;
    }

    /**
     * All failures built here carry the "layout" stage tag and the offending node, so errors point
     * back at the source range.
     */
    private static MathLayoutEngine.LayoutFailure failure(MathContent.Node n, String message) {
        return new MathLayoutEngine.LayoutFailure("layout", n, message);
    }

    private static float thickness(MathLayoutEngine.Session session,
                                   MathContent.Node n, MathLayoutContext c) {
        float t = session.c(c, n, MathFont.Constant.FRACTION_RULE_THICKNESS);
        // The negated comparison also rejects NaN, which a plain t <= 0 test would let through.
        if (!(t > 0f)) throw failure(n, "MATH rule thickness 不可用");
        return t;
    }

    private static void line(MathBox b, MathContent.Node n, MathLayoutContext c,
                             float x, float y, float xx, float yy, float t) {
        // Zero-length segments are skipped, so degenerate strokes never reach the box or
        // pathEnvelope.
        if (x != xx || y != yy)
            b.stroke(x, y, xx, yy, t, c.textStyle.color, n.start, n.end);
    }

    /**
     * Lays out an equation tag. With a second child, the first child is placed, then the second in
     * TEXT style after a 1 em gap. Otherwise the single child is set in TEXT style and optionally
     * wrapped in parentheses.
     */
    private static MathBox tag(MathLayoutEngine.Session session,
                               MathContent.Node n, MathLayoutContext c) {
        var spec = (MathContent.TagSpec) n.payload;
        // Tags marked displayRequired are rejected outside display formulas.
        if (spec.displayRequired && !c.display)
            throw failure(n, "标签仅允许显示公式");
        MathLayoutContext tc = c.style(MathStyle.TEXT);
        // The tag text is the second child when present, and the first otherwise, always in TEXT
        // style.
        MathBox b = session.box(n.second == null ? n.first : n.second, tc);
        if (n.second != null) {
            MathBox a = session.box(n.first, c), o = new MathBox();
            o.add(a, 0f, 0f);
            // The label starts one em past the first box, and that em is counted in the combined
            // width.
            o.add(b, a.width + c.em, 0f);
            o.width = a.width + c.em + b.width;
            o.atom = a.atom;
            return o;
        }
        // Unparenthesized tags return the TEXT-style box directly, keeping its own atom.
        if (!spec.parenthesized) return b;
        MathBox left = session.glyph(session.font(tc, n).text("("), n, tc, true);
        MathBox right = session.glyph(session.font(tc, n).text(")"), n, tc, true);
        MathBox o = new MathBox();
        o.add(left, 0f, 0f);
        o.add(b, left.width, 0f);
        o.add(right, left.width + b.width, 0f);
        o.width = left.width + b.width + right.width;
        return o;
    }

    /**
     * Draws an optional background and border around the body with padding. When the payload is
     * not a BoxSpec, a built-in default spec is used.
     */
    private static MathBox boxed(MathLayoutEngine.Session session,
                                 MathContent.Node n, MathLayoutContext c) {
        var spec = n.payload instanceof MathContent.BoxSpec box ? box
                : new MathContent.BoxSpec(null, null, null, null,
                "currentColor", true, true, true, true);
        MathBox b = body(session, n, c), out = new MathBox();
        float t = thickness(session, n, c), pad = .3f * c.em;
        // The inset is 0.3 em of padding plus the rule thickness when there is a border. Example:
        // em 10, t 0.5, body 10 wide with ascent 6 and descent 2 gives inset 3.5, w 17, top -9.5
        // and h 15.
        float border = spec.border == null ? 0f : t, inset = pad + border;
        float w = b.width + 2f * inset, top = -b.ascent - inset;
        float h = b.ascent + b.descent + 2f * inset;
        // The background is added before the body, so the body's ink is recorded after it.
        if (spec.background != null)
            out.rule(0f, top, w, h, color(spec.background, c, n), n.start, n.end);
        out.add(b, inset, 0f);
        if (spec.border != null) {
            int ink = color(spec.border, c, n);
            out.rule(0f, top, w, t, ink, n.start, n.end);
            out.rule(0f, top + h - t, w, t, ink, n.start, n.end);
            // The side strips run between the top and bottom strips so corners are not painted
            // twice. The height is clamped at zero for boxes thinner than two rules.
            out.rule(0f, top + t, t, Math.max(0f, h - 2f * t), ink, n.start, n.end);
            out.rule(w - t, top + t, t, Math.max(0f, h - 2f * t), ink, n.start, n.end);
        }
        out.width = w;
        // Ascent and descent grow by the inset, so the box's vertical centre stays relative to the
        // body's baseline.
        out.ascent = b.ascent + inset;
        out.descent = b.descent + inset;
        out.atom = MathBox.Atom.ORD;
        return out;
    }

    private static MathBox enclose(MathLayoutEngine.Session session,
                                   MathContent.Node n, MathLayoutContext c) {
        // A BoxSpec payload or the fbox/boxed commands reuse boxed(). The other commands draw
        // strokes over a copy of the body.
        if (n.payload instanceof MathContent.BoxSpec
                || command(n).equals("fbox") || command(n).equals("boxed"))
            return boxed(session, n, c);
        // The strokes go onto a copy, so the body box itself is left unchanged.
        MathBox b = body(session, n, c), out = b.shifted(0f, 0f, b.width);
        String name = command(n);
        float t = thickness(session, n, c), pad = .1f * c.em;
        if (name.equals("cancel") || name.equals("xcancel"))
            line(out, n, c, 0f, b.descent, b.width, -b.ascent, t);
        if (name.equals("bcancel") || name.equals("xcancel"))
            line(out, n, c, 0f, -b.ascent, b.width, b.descent, t);
        // The strike line sits at half the x-height above the baseline, whatever the body's
        // height.
        if (name.equals("sout"))
            line(out, n, c, 0f, -session.xHeight(c, n) / 2f,
                    b.width, -session.xHeight(c, n) / 2f, t);
        // Draws a top bar and a right-hand vertical reaching down to the body's descent, each set
        // pad away from the body. The width grows by pad plus half a stroke so the vertical's ink
        // is inside.
        if (name.equals("angl") || name.equals("actuarial")) {
            line(out, n, c, 0f, -b.ascent - pad, b.width + pad, -b.ascent - pad, t);
            line(out, n, c, b.width + pad, -b.ascent - pad,
                    b.width + pad, b.descent, t);
            out.width += pad + t / 2f;
        }
        // Replaces out with a copy shifted right by 0.6 em, then draws a slanted lead-in and a
        // bottom line that spans the whole new width.
        if (name.equals("phase")) {
            float lead = .6f * c.em;
            out = b.shifted(lead, 0f, b.width + lead);
            line(out, n, c, 0f, b.descent + pad, lead, -b.ascent - pad, t);
            line(out, n, c, 0f, b.descent + pad, out.width, b.descent + pad, t);
        }
        // The result passes through pathEnvelope, so strokes sticking past either edge widen the
        // box.
        return pathEnvelope(out);
    }

    /**
     * Fakes bold by overprinting each text entry two more times, offset right and up by small
     * fractions of an em. Non-text entries are copied once. The body's atom and italic correction
     * carry over.
     */
    private static MathBox pmb(MathLayoutEngine.Session session,
                               MathContent.Node n, MathLayoutContext c) {
        MathBox b = body(session, n, c), out = new MathBox();
        float delta = .02f * c.em;
        out.width = b.width;
        out.ascent = b.ascent;
        out.descent = b.descent;
        // Every entry is copied first, so the original text stays under its offset copies in entry
        // order.
        for (MathLayout.Entry e : b.entries) {
            out.entry(e);
            if (e.kind != MathLayout.Entry.Kind.TEXT) continue;
            out.entry(e.translated(delta, 0f));
            out.entry(e.translated(2f * delta, -delta));
            MathLayout.TextPiece p = e.piece;
            for (TextLayout.Line line : p.text.lines())
                for (TextLayout.Glyph g : line.glyphs()) {
                    // Width and ascent widen to cover the ink bounds of the furthest copy, which
                    // is 2 delta to the right and delta higher. Example: em 20 gives delta 0.4, so
                    // the right ink edge grows by 0.8. Descent is left alone, since neither copy
                    // moves downward.
                    out.width = Math.max(out.width,
                            p.x + g.x + g.inkBounds.right + 2f * delta);
                    out.ascent = Math.max(out.ascent, -p.y - g.y - g.inkBounds.top + delta);
                }
        }
        out.atom = b.atom;
        out.italic = b.italic;
        return out;
    }

    /**
     * Handles overline/underline bars and centred stacks where a script-style label sits above or
     * below a base.
     */
    private static MathBox overUnder(MathLayoutEngine.Session session,
                                     MathContent.Node n, MathLayoutContext c) {
        String name = command(n);
        if (name.equals("overline") || name.equals("underline")) {
            boolean below = name.equals("underline");
            // Only the overline body is cramped; an underline body keeps the current context.
            MathBox b = body(session, n, below ? c : c.cramped());
            MathBox row = b.shifted(0f, 0f, b.width);
            float t = session.c(c, n, below
                    ? MathFont.Constant.UNDERBAR_RULE_THICKNESS
                    : MathFont.Constant.OVERBAR_RULE_THICKNESS);
            float gap = session.c(c, n, below
                    ? MathFont.Constant.UNDERBAR_VERTICAL_GAP
                    : MathFont.Constant.OVERBAR_VERTICAL_GAP);
            // The underline's top edge is gap below the descent. The overline's top edge is gap
            // plus thickness above the ascent, so its bottom edge sits gap above the body.
            float y = below ? b.descent + gap : -b.ascent - gap - t;
            row.rule(0f, y, b.width, t, c.textStyle.color, n.start, n.end);
            // The font's extra clearance is added on the bar's side only.
            if (below) row.descent += session.c(c, n,
                    MathFont.Constant.UNDERBAR_EXTRA_DESCENDER);
            else row.ascent += session.c(c, n,
                    MathFont.Constant.OVERBAR_EXTRA_ASCENDER);
            return row;
        }
        // Stack path: the base is in the current style and the label in the script style, both
        // centred in the wider of the two widths.
        MathBox base = session.box(n.first, c);
        MathBox label = session.box(n.second, c.style(c.style.script()));
        boolean below = n.payload instanceof MathContent.DecorationSpec spec
                ? spec.below : name.equals("underset");
        float width = Math.max(base.width, label.width);
        MathBox out = new MathBox();
        out.add(base, (width - base.width) / 2f, 0f);
        // The offset is the label's baseline position. It takes the larger of the font's baseline
        // drop or rise minimum and the label's own extent plus the gap minimum. Example below:
        // base descent 2, drop minimum 6, label ascent 3, gap 1.5 gives max(6, 4.5) = 6, so the
        // label baseline sits at y = 8.
        float offset = below
                ? base.descent + Math.max(session.c(c, n,
                MathFont.Constant.LOWER_LIMIT_BASELINE_DROP_MIN),
                label.ascent + session.c(c, n,
                        MathFont.Constant.LOWER_LIMIT_GAP_MIN))
                : -base.ascent - Math.max(session.c(c, n,
                MathFont.Constant.UPPER_LIMIT_BASELINE_RISE_MIN),
                label.descent + session.c(c, n,
                        MathFont.Constant.UPPER_LIMIT_GAP_MIN));
        out.add(label, (width - label.width) / 2f, offset);
        out.width = width;
        // stackrel is classed as a relation; every other stack keeps the base's atom.
        out.atom = name.equals("stackrel") ? MathBox.Atom.REL : base.atom;
        return out;
    }

    /**
     * Puts a horizontally stretched brace glyph above or below a DISPLAY-style body, separated by
     * the font's stretch-stack gap. spec.below picks the codepoint.
     */
    private static MathBox brace(MathLayoutEngine.Session session,
                                 MathContent.Node n, MathLayoutContext c) {
        var spec = (MathContent.DecorationSpec) n.payload;
        // The body is always laid out in DISPLAY style, whatever the outer style.
        MathBox base = body(session, n, c.style(MathStyle.DISPLAY));
        int codepoint = spec.below ? 0x23df : 0x23de;
        MathBox stretch = session.glyph(session.font(c, n).stretch(codepoint,
                base.width, MathAxis.HORIZONTAL), n, c, true);
        float width = Math.max(base.width, stretch.width);
        float gap = session.c(c, n, spec.below
                ? MathFont.Constant.STRETCH_STACK_GAP_BELOW_MIN
                : MathFont.Constant.STRETCH_STACK_GAP_ABOVE_MIN);
        MathBox out = new MathBox();
        out.add(base, (width - base.width) / 2f, 0f);
        // The brace's baseline is placed so its ink clears the body by gap: below uses the brace's
        // ascent, above uses its descent.
        out.add(stretch, (width - stretch.width) / 2f,
                spec.below ? base.descent + gap + stretch.ascent
                        : -base.ascent - gap - stretch.descent);
        out.width = width;
        out.atom = MathBox.Atom.ORD;
        return out;
    }

    /**
     * Chooses among several accent strategies by command name. The order matters:
     * overline/underline come first, then text-mode accent tokens, wide marks, arrows, stretched
     * groups, line segments, textcircled, and finally combining accent glyphs.
     */
    private static MathBox accent(MathLayoutEngine.Session session,
                                  MathContent.Node n, MathLayoutContext c) {
        var spec = (MathContent.DecorationSpec) n.payload;
        String name = command(n);
        if (name.equals("overline") || name.equals("underline"))
            return overUnder(session, n, c);
        // The body is cramped for accents above, matching the overline case.
        MathBox b = body(session, n, spec.below ? c : c.cramped());
        // A text-table entry in the accent-token group means the accent is drawn as a replacement
        // text string. "c" is the only name sent below the body.
        MathSymbols.Entry textSpelling = MathSymbols.find("text", "\\" + name);
        if (textSpelling != null && textSpelling.group.equals("accent-token"))
            return textAccent(session, n, c, b, textSpelling.replace,
                    name.equals("c"));
        MathBox mark;
        switch (name) {
            // These four names draw a hand-made hat, check or tilde that spans the body width.
            case "widehat", "widecheck", "widetilde", "utilde" ->
                    mark = wide(session, n, c, name, b.width);
            default -> {
                // Arrow accents are at least 0.6 em long and are drawn at y = 0 in the mark's own
                // coordinates; attach() later places them above or below.
                if (name.contains("arrow") || name.contains("harpoon")
                        || name.equals("vec")) {
                    mark = arrow(session, n, c, name,
                            Math.max(b.width, .6f * c.em), 0f);
                } else if (name.equals("overgroup") || name.equals("undergroup")) {
                    mark = session.glyph(session.font(c, n).stretch(
                            spec.below ? 0x23dd : 0x23dc,
                            b.width, MathAxis.HORIZONTAL), n, c, true);
                } else if (name.endsWith("linesegment")) {
                    // A horizontal line across the body with 0.07 em end ticks above and below it
                    // at both ends.
                    MathBox line = new MathBox();
                    line.width = b.width;
                    float t = thickness(session, n, c);
                    line(line, n, c, 0f, 0f, b.width, 0f, t);
                    line(line, n, c, 0f, -.07f * c.em, 0f, .07f * c.em, t);
                    line(line, n, c, b.width, -.07f * c.em,
                            b.width, .07f * c.em, t);
                    mark = line;
                } else if (name.equals("textcircled")) {
                    return circled(session, n, c, b);
                } else {
                    // Every remaining name must map to a combining codepoint or the layout fails.
                    // The mark is not centred; it is positioned by attachment points with wide =
                    // false.
                    int codepoint = accentCodepoint(name, n);
                    mark = session.glyph(session.font(c, n).stretch(
                            codepoint, 0f, MathAxis.HORIZONTAL), n, c, true);
                    // Align the accent's attachment point with the body's.
                    float ba = attachment(session, n, c, b);
                    float ma = attachment(session, n, c, mark);
                    return attach(session, n, c, b, mark, ba - ma, spec.below, false);
                }
            }
        }
        // Hand-drawn marks are measured with pathEnvelope and centred over the body; a negative x
        // means the mark is wider than the body.
        mark = pathEnvelope(mark);
        float x = (b.width - mark.width) / 2f;
        return attach(session, n, c, b, mark, x, spec.below, true);
    }

    /**
     * Places a text-rendered accent string over or under the body, centred in the wider of the
     * two. A laid-out "x" is the reference height for the mark.
     */
    private static MathBox textAccent(MathLayoutEngine.Session session,
                                      MathContent.Node n, MathLayoutContext c,
                                      MathBox b, String replacement,
                                      boolean below) {
        TextStyle style = session.ordinaryTextStyle(c);
        MathBox mark = session.glyph(session.text.layout(replacement, style,
                Integer.MAX_VALUE, TextPolicy.NO_WRAP), n, c, false);
        MathBox reference = session.glyph(session.text.layout("x", style,
                Integer.MAX_VALUE, TextPolicy.NO_WRAP), n, c, false);
        float width = Math.max(b.width, mark.width);
        // Above, the mark is raised only by how far the body is taller than "x". Example: body
        // ascent 7 and "x" ascent 5 give y = -2. Below, the mark's baseline sits at the body's
        // descent.
        float y = below ? b.descent
                : -Math.max(0f, b.ascent - reference.ascent);
        MathBox out = new MathBox();
        out.add(b, (width - b.width) / 2f, 0f);
        out.add(mark, (width - mark.width) / 2f, y);
        out.width = width;
        out.atom = b.atom;
        out.italic = b.italic;
        return out;
    }

    /**
     * Returns the x within b where an accent should attach. Only a box made of exactly one text
     * piece holding exactly one glyph uses the font's top-accent attachment; anything else uses
     * half the width.
     */
    private static float attachment(MathLayoutEngine.Session session,
                                    MathContent.Node n, MathLayoutContext c,
                                    MathBox b) {
        if (b.entries.size() != 1 || b.entries.get(0).piece == null)
            return b.width / 2f;
        MathLayout.TextPiece p = b.entries.get(0).piece;
        int count = 0;
        for (TextLayout.Line line : p.text.lines()) count += line.glyphs().size();
        if (count != 1) return b.width / 2f;
        // The context is rebuilt from the piece's own size and text style, so the font lookup
        // matches the glyph that was actually laid out.
        MathLayoutContext actual = c.style(MathStyle.TEXT)
                .size(p.text.style.logicalEm).textStyle(p.text.style);
        float x;
        try {
            x = session.font(actual, n).topAccentAttachment(p.text);
        } catch (IllegalArgumentException mismatch) {
            // A font/glyph mismatch is turned into a LayoutFailure tagged "font" rather than
            // escaping as an IllegalArgumentException.
            throw new MathLayoutEngine.LayoutFailure("font", n,
                    mismatch.getMessage());
        }
        if (Float.isNaN(x)) throw new MathLayoutEngine.LayoutFailure("font", n,
                "单字形缺少真实 top-accent attachment");
        // The font's attachment value is relative to the piece, so the piece's x position is
        // added.
        return p.x + x;
    }

    /**
     * Combines body and mark with the mark's left edge at x relative to the body, and grows the
     * box if the mark sticks out on either side. wide selects gap-based stacking above; otherwise
     * the font's accent base height is used.
     */
    private static MathBox attach(MathLayoutEngine.Session session,
                                  MathContent.Node n, MathLayoutContext c,
                                  MathBox b, MathBox mark, float x,
                                  boolean below, boolean wide) {
        // Below uses the underbar gap, wide marks above use the overbar gap, and narrow accents
        // above use no gap.
        float gap = below ? session.c(c, n, MathFont.Constant.UNDERBAR_VERTICAL_GAP)
                : wide ? session.c(c, n, MathFont.Constant.OVERBAR_VERTICAL_GAP) : 0f;
        // A narrow accent's glyph is designed to sit above the accent base height, so it is raised
        // only by the body's excess over that height. Wide marks then override y so their bottom
        // clears the body's top by gap.
        float y = below ? b.descent + gap + mark.ascent
                : -Math.max(0f, b.ascent - session.c(c, n,
                MathFont.Constant.ACCENT_BASE_HEIGHT));
        if (wide && !below) y = -b.ascent - gap - mark.descent;
        // Example: body width 8, x -1, mark width 4 gives left -1 and right 8. The body moves to x
        // = 1, the mark to 0, and the width becomes 9.
        float left = Math.min(0f, x), right = Math.max(b.width, x + mark.width);
        MathBox out = new MathBox();
        out.add(b, -left, 0f);
        out.add(mark, x - left, y);
        out.width = right - left;
        out.atom = b.atom;
        out.italic = b.italic;
        return out;
    }

    /**
     * Maps each accent name, and its one-character alias, to the same combining codepoint. Unknown
     * names fail instead of drawing nothing.
     */
    private static int accentCodepoint(String name, MathContent.Node n) {
        return switch (name) {
            case "acute", "'" -> 0x301;
            case "grave", "`" -> 0x300;
            case "ddot", "\"" -> 0x308;
            case "dot", "." -> 0x307;
            case "hat", "^" -> 0x302;
            case "check", "v" -> 0x30c;
            case "breve", "u" -> 0x306;
            case "bar", "=" -> 0x304;
            case "tilde", "~" -> 0x303;
            case "mathring", "r" -> 0x30a;
            case "H" -> 0x30b;
            case "c" -> 0x327;
            default -> throw failure(n, "未定义重音字形: " + name);
        };
    }

    /**
     * Draws a hat, check or wave that spans the body, at least 0.4 em wide, with its baseline at
     * the bottom of the mark.
     */
    private static MathBox wide(MathLayoutEngine.Session session,
                                MathContent.Node n, MathLayoutContext c,
                                String name, float bodyWidth) {
        MathBox out = new MathBox();
        float t = thickness(session, n, c);
        float width = Math.max(bodyWidth, .4f * c.em);
        // The height grows slowly with width and is capped at 0.32 em. Example: em 10 and width 20
        // give min(3.2, 1.2 + 1.2) = 2.4.
        float height = Math.min(.32f * c.em, .12f * c.em + .06f * width);
        float half = t / 2f;
        out.width = width;
        // widehat puts the peak at -height and both ends at -half; widecheck swaps them so the
        // middle dips.
        if (name.equals("widehat") || name.equals("widecheck")) {
            float center = name.equals("widehat") ? -height : -half;
            float edge = name.equals("widehat") ? -half : -height;
            line(out, n, c, 0f, edge, width / 2f, center, t);
            line(out, n, c, width / 2f, center, width, edge, t);
        } else {
            // The other names draw one sine period in 32 segments centred on -height/2. Since y
            // grows downward, the first half rises and the second half falls.
            int steps = 32;
            float px = 0f, py = -height / 2f;
            for (int i = 1; i <= steps; i++) {
                float x = width * i / steps;
                float y = -height / 2f
                        - (float) Math.sin(2 * Math.PI * i / steps) * height / 2f;
                line(out, n, c, px, py, x, y, t);
                px = x;
                py = y;
            }
        }
        return pathEnvelope(out);
    }

    /**
     * Draws a 48-segment ellipse around the body, centred on the body's vertical midpoint. Radii
     * have em-based minimums plus one stroke thickness, and the body is shifted to the ellipse's
     * horizontal centre.
     */
    private static MathBox circled(MathLayoutEngine.Session session,
                                   MathContent.Node n, MathLayoutContext c,
                                   MathBox b) {
        float t = thickness(session, n, c);
        float rx = Math.max(b.width / 2f, .3f * c.em) + t;
        float ry = Math.max((b.ascent + b.descent) / 2f, .4f * c.em) + t;
        MathBox out = b.shifted(rx - b.width / 2f, 0f, 2f * rx);
        // The path starts at angle 0, the rightmost point (2 rx, cy), so the final segment at i =
        // 48 closes the loop.
        float cy = (b.descent - b.ascent) / 2f, px = 2f * rx, py = cy;
        for (int i = 1; i <= 48; i++) {
            double a = 2 * Math.PI * i / 48;
            float x = rx + (float) Math.cos(a) * rx;
            float y = cy + (float) Math.sin(a) * ry;
            line(out, n, c, px, py, x, y, t);
            px = x;
            py = y;
        }
        return pathEnvelope(out);
    }

    /**
     * Lays out a stretchable arrow with an optional script-style label above (first) and a cramped
     * label below (second). Commutative-diagram vertical commands go to cdVertical, where the two
     * labels become the left and right labels.
     */
    private static MathBox xArrow(MathLayoutEngine.Session session,
                                  MathContent.Node n, MathLayoutContext c) {
        MathLayoutContext label = c.style(c.style.script());
        MathBox upper = n.first == null ? new MathBox() : session.box(n.first, label);
        MathBox lower = n.second == null ? new MathBox()
                : session.box(n.second, label.cramped());
        String command = command(n);
        if (command.equals("cduparrow") || command.equals("cddownarrow")
                || command.equals("cdparallel"))
            return cdVertical(session, n, c, command, upper, lower);
        // cdnone yields an empty box, which leaves a blank cell.
        if (command.equals("cdnone")) return new MathBox();
        // The arrow is the widest label plus 0.6 em, and never shorter than 1.75 em. Example: em
        // 10 and labels 12 and 8 wide give max(17.5, 18) = 18.
        float width = Math.max(1.75f * c.em, Math.max(upper.width, lower.width) + .6f * c.em);
        float axis = session.c(c, n, MathFont.Constant.AXIS_HEIGHT);
        MathBox out = arrow(session, n, c, command(n), width, -axis);
        // The width is re-read because pathEnvelope may have widened the arrow for head or hook
        // overhang.
        width = out.width;
        float top = out.ascent, bottom = out.descent;
        // Labels are centred on the final width and clear the arrow's drawn extent by the limit
        // gap minimums.
        if (n.first != null)
            out.add(upper, (width - upper.width) / 2f,
                    -top - session.c(c, n, MathFont.Constant.UPPER_LIMIT_GAP_MIN)
                            - upper.descent);
        if (n.second != null)
            out.add(lower, (width - lower.width) / 2f,
                    bottom + session.c(c, n, MathFont.Constant.LOWER_LIMIT_GAP_MIN)
                            + lower.ascent);
        out.width = width;
        out.atom = MathBox.Atom.REL;
        return out;
    }

    /**
     * Draws a vertical shaft, arrowhead or double line centred on the math axis, with the left
     * label before it and the right label 0.3 em after it.
     */
    private static MathBox cdVertical(MathLayoutEngine.Session session,
                                      MathContent.Node n, MathLayoutContext c,
                                      String command, MathBox left,
                                      MathBox right) {
        float t = thickness(session, n, c);
        float height = Math.max(2f * c.em,
                Math.max(left.ascent + left.descent, right.ascent + right.descent)
                        + .6f * c.em);
        float axis = session.c(c, n, MathFont.Constant.AXIS_HEIGHT);
        float x = left.width + .3f * c.em;
        // The shaft is at least 2 em tall or the taller label plus 0.6 em, and is centred on the
        // axis at -axis.
        float top = -axis - height / 2f, bottom = -axis + height / 2f;
        float head = .25f * c.em;
        MathBox out = new MathBox();
        out.width = left.width + right.width + .6f * c.em;
        if (command.equals("cdparallel")) {
            line(out, n, c, x - .07f * c.em, top, x - .07f * c.em, bottom, t);
            line(out, n, c, x + .07f * c.em, top, x + .07f * c.em, bottom, t);
        } else {
            line(out, n, c, x, top, x, bottom, t);
            boolean up = command.equals("cduparrow");
            // The head tip is at the shaft's end, and both barbs start one head length back toward
            // the middle, 0.65 head lengths to each side.
            float y = up ? top : bottom;
            float tail = y + (up ? head : -head);
            line(out, n, c, x - head * .65f, tail, x, y, t);
            line(out, n, c, x + head * .65f, tail, x, y, t);
        }
        // Each label's vertical midpoint is placed on the axis, using the same centring rule as
        // VCENTER.
        out.add(left, 0f, -axis + (left.ascent - left.descent) / 2f);
        out.add(right, x + .3f * c.em,
                -axis + (right.ascent - right.descent) / 2f);
        out.atom = MathBox.Atom.REL;
        return pathEnvelope(out);
    }

    /**
     * Draws an arrow of the given width along y, picking its shape from substrings of the name.
     * The head is at most 0.28 em and at most a third of the width. The result is widened by
     * pathEnvelope for strokes past its ends.
     */
    private static MathBox arrow(MathLayoutEngine.Session session,
                                 MathContent.Node n, MathLayoutContext c,
                                 String name, float width, float y) {
        MathBox arrow = new MathBox();
        arrow.width = width;
        float t = thickness(session, n, c), height = .18f * c.em;
        float head = Math.min(.28f * c.em, width / 3f), mono = .12f * c.em;
        // Substring tests classify the name. Pair names draw two opposed shafts, names with a
        // capitalised direction draw double shafts, and names containing "equal" but not
        // "equilibrium" draw double lines without heads.
        boolean pair = name.contains("harpoons") || name.contains("equilibrium")
                || name.contains("rightleft") || name.equals("xtofrom");
        boolean dbl = name.contains("Leftarrow") || name.contains("Rightarrow")
                || name.contains("Leftrightarrow") || name.equals("Overrightarrow");
        boolean equality = name.contains("equal") && !name.contains("equilibrium");
        if (pair) {
            boolean leftTop = name.contains("leftrightharpoons")
                    || name.contains("leftequilibrium");
            boolean harpoon = name.contains("harpoon") || name.contains("equilibrium");
            // For equilibrium names one shaft is shortened by 0.35 em at its tail, and both heads
            // are half-barbs. leftTop decides which shaft points left.
            float shortInset = name.contains("equilibrium") ? .35f * c.em : 0f;
            arrowLine(arrow, n, c, leftTop ? shortInset : 0f, y - mono,
                    leftTop ? width : width - shortInset, leftTop, !leftTop,
                    harpoon ? 1 : 0, head, height, t);
            arrowLine(arrow, n, c, leftTop ? 0f : shortInset, y + mono,
                    leftTop ? width - shortInset : width, !leftTop, leftTop,
                    harpoon ? -1 : 0, head, height, t);
        } else if (dbl || equality) {
            // The two parallel lines sit mono above and below y.
            line(arrow, n, c, 0f, y - mono, width, y - mono, t);
            line(arrow, n, c, 0f, y + mono, width, y + mono, t);
            if (!equality) {
                boolean left = name.contains("Left") || name.contains("Leftright");
                boolean right = name.contains("Right") || name.contains("Leftright")
                        || name.equals("Overrightarrow");
                // The barb height adds mono so the head spans both parallel lines.
                if (left) head(arrow, n, c, 0f, y, head, height + mono, true, 0, t);
                if (right) head(arrow, n, c, width, y, head, height + mono, false, 0, t);
            }
        } else {
            // A single shaft points right unless the name contains "left"; "leftright" gets both
            // heads. A harpoon keeps only the upper barb, or the lower one when "down" is present.
            boolean left = name.contains("left");
            boolean right = !left || name.contains("leftright");
            int harpoon = name.contains("harpoon") ? (name.contains("down") ? -1 : 1) : 0;
            arrowLine(arrow, n, c, 0f, y, width, left, right, harpoon, head, height, t);
            // twohead adds a second head 0.6 head lengths in from the pointed end.
            if (name.contains("twohead"))
                head(arrow, n, c, left ? head * .6f : width - head * .6f,
                        y, head, height, left, 0, t);
            if (name.contains("mapsto")) line(arrow, n, c, 0f, y - height, 0f, y + height, t);
            // The hook is a 12-segment half circle of radius height at the tail end, rising from y
            // to y - 2 height and bulging away from the arrow. Its overhang is then taken into
            // account by pathEnvelope.
            if (name.contains("hook")) {
                float x = left ? width : 0f, direction = left ? 1f : -1f;
                float px = x, py = y;
                for (int i = 1; i <= 12; i++) {
                    double a = Math.PI * i / 12;
                    float xx = x + direction * height * (float) Math.sin(a);
                    float yy = y - height + height * (float) Math.cos(a);
                    line(arrow, n, c, px, py, xx, yy, t);
                    px = xx;
                    py = yy;
                }
            }
        }
        return pathEnvelope(arrow);
    }

    /**
     * Draws one shaft from x to end at height y, with heads at the left and/or right end and the
     * harpoon selector passed on.
     */
    private static void arrowLine(MathBox b, MathContent.Node n,
                                  MathLayoutContext c, float x, float y,
                                  float end, boolean left, boolean right,
                                  int harpoon, float head, float height, float t) {
        line(b, n, c, x, y, end, y, t);
        if (left) head(b, n, c, x, y, head, height, true, harpoon, t);
        if (right) head(b, n, c, end, y, head, height, false, harpoon, t);
    }

    /**
     * The barbs start len back from the tip. harpoon >= 0 draws the upper barb and <= 0 the lower
     * one, so 0 draws both.
     */
    private static void head(MathBox b, MathContent.Node n, MathLayoutContext c,
                             float x, float y, float len, float height,
                             boolean left, int harpoon, float t) {
        float tail = x + (left ? len : -len);
        if (harpoon >= 0) line(b, n, c, tail, y - height, x, y, t);
        if (harpoon <= 0) line(b, n, c, tail, y + height, x, y, t);
    }

    /**
     * Widens the box so every stroke's horizontal ink fits, then shifts the content so the left
     * edge is back at x = 0. Only strokes are measured, and the box is returned unchanged when
     * nothing sticks out.
     */
    private static MathBox pathEnvelope(MathBox box) {
        float left = 0f, right = box.width;
        for (MathLayout.Entry entry : box.entries) {
            if (entry.stroke == null) continue;
            var stroke = entry.stroke;
            double dx = stroke.x2 - stroke.x1, dy = stroke.y2 - stroke.y1;
            double length = Math.hypot(dx, dy);
            if (length == 0d) continue;
            // The horizontal half-extent of a stroke's thickness scales with |dy| / length. A
            // horizontal line adds nothing; a vertical stroke of width 1 at x = 0 adds 0.5,
            // shifting the content right by 0.5.
            float halfX = (float) (Math.abs(dy) / length * stroke.width / 2d);
            left = Math.min(left, Math.min(stroke.x1, stroke.x2) - halfX);
            right = Math.max(right, Math.max(stroke.x1, stroke.x2) + halfX);
        }
        return left == 0f && right == box.width ? box
                : box.shifted(-left, 0f, right - left);
    }

    /**
     * Resolves a CSS colour string, case-insensitively, to an ARGB int. Named and hex colours are
     * always fully opaque, currentColor takes the text colour, and transparent is 0. Anything
     * unrecognised throws a LayoutFailure.
     */
    private static int color(String css, MathLayoutContext c,
                             MathContent.Node n) {
        String value = css.toLowerCase(Locale.ROOT);
        if (value.equals("currentcolor")) return c.textStyle.color;
        if (value.equals("transparent")) return 0;
        if (value.startsWith("#")) {
            String hex = value.substring(1);
            // Three-digit shorthand doubles each digit: "#f80" becomes "ff8800", which resolves to
            // 0xffff8800. Any hex length other than 3 or 6 falls through to the name lookups
            // below.
            if (hex.length() == 3)
                hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1)
                        + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
            if (hex.length() == 6) return 0xff000000 | Integer.parseInt(hex, 16);
        }
        String[] names = {"black", "silver", "gray", "white", "maroon", "red",
                "purple", "fuchsia", "green", "lime", "olive", "yellow", "navy",
                "blue", "teal", "aqua", "orange", "pink", "brown", "cyan",
                "magenta", "darkgray", "lightgray", "gold", "violet",
                "rebeccapurple"};
        int[] colors = {0x000000, 0xc0c0c0, 0x808080, 0xffffff, 0x800000, 0xff0000,
                0x800080, 0xff00ff, 0x008000, 0x00ff00, 0x808000, 0xffff00, 0x000080,
                0x0000ff, 0x008080, 0x00ffff, 0xffa500, 0xffc0cb, 0xa52a2a, 0x00ffff,
                0xff00ff, 0xa9a9a9, 0xd3d3d3, 0xffd700, 0xee82ee, 0x663399};
        for (int i = 0; i < names.length; i++)
            if (value.equals(names[i])) return 0xff000000 | colors[i];
        // The fallback table is scanned linearly on each lookup. Each entry has the form name:hex,
        // and the name before the colon must match exactly.
        for (String entry : CSS_COLORS.split(" ")) {
            int colon = entry.indexOf(':');
            if (value.equals(entry.substring(0, colon)))
                return 0xff000000 | Integer.parseInt(entry.substring(colon + 1), 16);
        }
        throw failure(n, "尚未支持 CSS 颜色: " + css);
    }

    /**
     * Space-separated name:rrggbb pairs for the CSS names not listed in the short table above.
     * Every entry needs a colon, because color() splits on it without checking.
     */
    private static final String CSS_COLORS =
            "aliceblue:f0f8ff antiquewhite:faebd7 aquamarine:7fffd4 azure:f0ffff beige:f5f5dc bisque:ffe4c4 "
                    + "blanchedalmond:ffebcd blueviolet:8a2be2 burlywood:deb887 cadetblue:5f9ea0 chartreuse:7fff00 "
                    + "chocolate:d2691e coral:ff7f50 cornflowerblue:6495ed cornsilk:fff8dc crimson:dc143c darkblue:00008b "
                    + "darkcyan:008b8b darkgoldenrod:b8860b darkgreen:006400 darkgrey:a9a9a9 darkkhaki:bdb76b "
                    + "darkmagenta:8b008b darkolivegreen:556b2f darkorange:ff8c00 darkorchid:9932cc darkred:8b0000 "
                    + "darksalmon:e9967a darkseagreen:8fbc8f darkslateblue:483d8b darkslategray:2f4f4f darkslategrey:2f4f4f "
                    + "darkturquoise:00ced1 darkviolet:9400d3 deeppink:ff1493 deepskyblue:00bfff dimgray:696969 "
                    + "dimgrey:696969 dodgerblue:1e90ff firebrick:b22222 floralwhite:fffaf0 forestgreen:228b22 "
                    + "gainsboro:dcdcdc ghostwhite:f8f8ff goldenrod:daa520 greenyellow:adff2f grey:808080 "
                    + "honeydew:f0fff0 hotpink:ff69b4 indianred:cd5c5c indigo:4b0082 ivory:fffff0 khaki:f0e68c "
                    + "lavender:e6e6fa lavenderblush:fff0f5 lawngreen:7cfc00 lemonchiffon:fffacd lightblue:add8e6 "
                    + "lightcoral:f08080 lightcyan:e0ffff lightgoldenrodyellow:fafad2 lightgreen:90ee90 lightgrey:d3d3d3 "
                    + "lightpink:ffb6c1 lightsalmon:ffa07a lightseagreen:20b2aa lightskyblue:87cefa lightslategray:778899 "
                    + "lightslategrey:778899 lightsteelblue:b0c4de lightyellow:ffffe0 limegreen:32cd32 linen:faf0e6 "
                    + "mediumaquamarine:66cdaa mediumblue:0000cd mediumorchid:ba55d3 mediumpurple:9370db "
                    + "mediumseagreen:3cb371 mediumslateblue:7b68ee mediumspringgreen:00fa9a mediumturquoise:48d1cc "
                    + "mediumvioletred:c71585 midnightblue:191970 mintcream:f5fffa mistyrose:ffe4e1 moccasin:ffe4b5 "
                    + "navajowhite:ffdead oldlace:fdf5e6 olivedrab:6b8e23 orangered:ff4500 orchid:da70d6 "
                    + "palegoldenrod:eee8aa palegreen:98fb98 paleturquoise:afeeee palevioletred:db7093 papayawhip:ffefd5 "
                    + "peachpuff:ffdab9 peru:cd853f plum:dda0dd powderblue:b0e0e6 rosybrown:bc8f8f royalblue:4169e1 "
                    + "saddlebrown:8b4513 salmon:fa8072 sandybrown:f4a460 seagreen:2e8b57 seashell:fff5ee sienna:a0522d "
                    + "skyblue:87ceeb slateblue:6a5acd slategray:708090 slategrey:708090 snow:fffafa springgreen:00ff7f "
                    + "steelblue:4682b4 tan:d2b48c thistle:d8bfd8 tomato:ff6347 turquoise:40e0d0 wheat:f5deb3 "
                    + "whitesmoke:f5f5f5 yellowgreen:9acd32";
}
