/*
 * Prepares text for shaping. The constructor turns a TextInput into a display string, with control
 * and break characters mapped as TextDisplay decides and diagnostics recorded, and builds logical,
 * which maps each display UTF-16 index to an offset in input.text. units cuts a display range into
 * grapheme clusters, gives each inline box a unit of its own, and tags every unit with a script
 * and emoji flags. resolveConnectingScripts then gives joining characters and marks the script of
 * their neighbours.
 */
package club.jalsavex.uilib.ui.scene.text.font;

import club.jalsavex.uilib.shadow.com.ibm.icu.lang.UCharacter;
import club.jalsavex.uilib.shadow.com.ibm.icu.lang.UProperty;
import club.jalsavex.uilib.shadow.com.ibm.icu.lang.UScript;
import club.jalsavex.uilib.ui.scene.text.InlineBox;
import club.jalsavex.uilib.ui.scene.text.TextDisplay;
import club.jalsavex.uilib.ui.scene.text.TextInput;
import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.TextPolicy;
import club.jalsavex.uilib.ui.scene.text.TextStyle;
import club.jalsavex.uilib.ui.scene.text.unicode.EmojiData;
import club.jalsavex.uilib.ui.scene.text.unicode.UnicodeGraphemes;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

final class UnicodeText {
    final TextInput input;
    final String display;
    final int[] logical;
    /**
     * Boxes are keyed by offset into input.text, the same space as logical; a second box at the
     * same offset replaces the first.
     */
    private final Map<Integer, InlineBox> boxes = new HashMap<>();
    final List<TextLayout.Diagnostic> diagnostics = new ArrayList<>();

    UnicodeText(TextInput input) { this(input, TextPolicy.NORMAL); }

    UnicodeText(TextInput input, TextPolicy policy) {
        this(input, policy, Collections.<InlineBox>emptyList());
    }

    UnicodeText(TextInput input, TextPolicy policy, List<InlineBox> inlineBoxes) {
        this.input = input;
        for (InlineBox box : inlineBoxes) boxes.put(box.offset, box);
        for (TextInput.InvalidRange range : input.invalidRanges()) {
            diagnostics.add(new TextLayout.Diagnostic(
                TextLayout.Diagnostic.Kind.INVALID_INPUT, range.start, range.end, "无效输入替代为 U+FFFD"));
        }
        StringBuilder out = new StringBuilder();
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < input.text.length(); ) {
            int start = i;
            int cp = input.text.codePointAt(i);
            i += Character.charCount(cp);
            // With PRESERVE, CR LF is consumed as one code point and shown as a single LF mapped
            // to the CR's offset; a lone CR also becomes LF.
            if (cp == '\r' && policy.hardBreak == TextPolicy.HardBreak.PRESERVE) {
                if (i < input.text.length() && input.text.charAt(i) == '\n') i++;
                cp = '\n';
            } else if (TextDisplay.controlMarker(cp)
                || (policy.hardBreak == TextPolicy.HardBreak.MARKER && TextDisplay.hardBreak(cp))) {
                diagnostics.add(new TextLayout.Diagnostic(
                    TextLayout.Diagnostic.Kind.CONTROL_MARKER, input.sourceStart(start), input.sourceEnd(i - 1),
                    "控制符 U+" + Integer.toHexString(cp).toUpperCase(Locale.ROOT) + " 显示标记"));
            }
            cp = TextDisplay.codePoint(cp, policy.hardBreak);
            out.appendCodePoint(cp);
            offsets.add(start);
            // A supplementary code point takes two display chars, so its offset is recorded twice
            // to keep logical indexed by display position; the size tested is that of the mapped
            // code point.
            if (cp > 0xffff) offsets.add(start);
        }
        // Sentinel entry, so that logical[display.length()] is the input length and a range end
        // can be looked up like a start.
        offsets.add(input.text.length());
        this.display = out.toString();
        this.logical = new int[offsets.size()];
        for (int i = 0; i < logical.length; i++) logical[i] = offsets.get(i);
    }

    int source(int offset) {
        return input.sourceRight(logical[offset]);
    }

    int sourceEnd(int offset) {
        return logical[offset] == 0 ? 0 : input.sourceEnd(logical[offset] - 1);
    }

    List<Unit> units(int start, int end, UnicodeGraphemes.Profile profile) {
        EmojiData emojiData = profile.emoji;
        String text = display.substring(start, end);
        TreeSet<Integer> logicalBoundaries = new TreeSet<>();
        // Grapheme boundaries are computed on the input text, not the display text, and then
        // shifted to absolute input offsets.
        for (int b : profile.boundaries(input.text.substring(logical[start], logical[end])))
            logicalBoundaries.add(logical[start] + b);
        TreeSet<Integer> boundaries = new TreeSet<>();
        for (int d = start; d <= end; d++) {
            // A boundary maps to the first display index with that logical offset; the second slot
            // of a surrogate pair repeats the offset and is skipped.
            if ((d == start || logical[d] != logical[d - 1])
                && logicalBoundaries.contains(logical[d])) boundaries.add(d - start);
        }
        for (int d = start; d < end; d++) {
            // Boundaries on both sides of a box character make it a unit of its own.
            if (boxes.containsKey(logical[d])) {
                boundaries.add(d - start);
                boundaries.add(d + 1 - start);
            }
        }
        List<Unit> result = new ArrayList<>();
        int previousScript = UScript.COMMON;
        for (int a = 0; a < text.length();) {
            // The loop relies on text.length() being among the boundaries, because higher returns
            // null past the last one.
            int b = boundaries.higher(a);
            int script = UScript.COMMON;
            boolean emoji = false;
            boolean vs15 = false, vs16 = false, emojiLike = false;
            for (int i = a; i < b; ) {
                int cp = text.codePointAt(i);
                i += Character.charCount(cp);
                int cpScript = UScript.getScript(cp);
                // The unit takes the first script that is neither Common nor Inherited, so a Latin
                // letter followed by a combining accent gives Latin.
                if (cpScript != UScript.COMMON && cpScript != UScript.INHERITED && script == UScript.COMMON)
                    script = cpScript;
                emoji |= emojiData.isDefaultEmoji(cp) || cp == 0x20e3;
                emojiLike |= emojiData.isEmoji(cp);
                vs15 |= cp == 0xfe0e;
                vs16 |= cp == 0xfe0f;
            }
            int first = text.codePointAt(a);
            // A unit that opens with a mark and found no script continues the previous unit's
            // script; an inline box resets that carried script.
            if (script == UScript.COMMON && (UCharacter.getType(first) == UCharacter.NON_SPACING_MARK
                || UCharacter.getType(first) == UCharacter.COMBINING_SPACING_MARK)) script = previousScript;
            if (script != UScript.COMMON) previousScript = script;
            // VS15 always forces text; otherwise VS16 makes an emoji-capable character an emoji,
            // or a default-emoji character or the keycap U+20E3 does. For example, U+00A9 followed
            // by U+FE0F becomes an emoji unit.
            boolean emojiUnit = !vs15 && ((vs16 && emojiLike) || emoji);
            Unit unit = new Unit(start + a, start + b, script, emojiUnit, emojiLike);
            unit.inlineBox = boxes.get(logical[start + a]);
            if (unit.inlineBox != null) previousScript = UScript.COMMON;
            result.add(unit);
            a = b;
        }
        resolveConnectingScripts(result);
        return result;
    }

    private void resolveConnectingScripts(List<Unit> units) {
        // Backward pass: following[i] is the script of the nearest later unit with a real script,
        // cut off by whitespace or an inline box. It is stored before unit i is examined, so it
        // never includes the unit itself.
        int[] following = new int[units.size()];
        int script = UScript.COMMON;
        for (int i = units.size() - 1; i >= 0; i--) {
            Unit u = units.get(i);
            following[i] = script;
            if (u.inlineBox != null) {
                script = UScript.COMMON;
                continue;
            }
            if (UCharacter.isUWhiteSpace(display.codePointAt(u.start))) {
                script = UScript.COMMON;
                continue;
            }
            if (u.script != UScript.COMMON && u.script != UScript.INHERITED) script = u.script;
        }
        script = UScript.COMMON;
        BitSet extensions = new BitSet();
        for (int i = 0; i < units.size(); i++) {
            Unit u = units.get(i);
            int cp = display.codePointAt(u.start);
            if (u.inlineBox != null) {
                script = UScript.COMMON;
                continue;
            }
            if (UCharacter.isUWhiteSpace(cp)) {
                script = UScript.COMMON;
                continue;
            }
            // Only Common, non-emoji units that are join-causing or marks are reassigned. The
            // preceding script wins if the character's script extensions contain it or the
            // character is Inherited; otherwise the following script is tried under the same test.
            // For example, a tatweel after Arabic letters becomes Arabic.
            if (u.script == UScript.COMMON && !u.emojiLike) {
                // Joining type 1: join-causing characters
                boolean causer = UCharacter.getIntPropertyValue(cp, UProperty.JOINING_TYPE) == 1;
                int type = UCharacter.getType(cp);
                if (causer || type == UCharacter.NON_SPACING_MARK || type == UCharacter.COMBINING_SPACING_MARK) {
                    extensions.clear();
                    UScript.getScriptExtensions(cp, extensions);
                    if (script != UScript.COMMON && (extensions.get(script) || UScript.getScript(cp) == UScript.INHERITED))
                        u.script = script;
                    else if (following[i] != UScript.COMMON && (extensions.get(following[i])
                        || UScript.getScript(cp) == UScript.INHERITED)) u.script = following[i];
                }
            }
            if (u.script != UScript.COMMON && u.script != UScript.INHERITED) script = u.script;
        }
    }

    /**
     * boundary must lie strictly inside text. A word joiner on either side, or glue on the left,
     * forbids the break; glue on the right forbids it too, unless the left side is space,
     * break-after or hyphen.
     */
    static boolean prohibitsBreak(String text, int boundary) {
        int left = UCharacter.getIntPropertyValue(text.codePointBefore(boundary),
            UProperty.LINE_BREAK);
        int right = UCharacter.getIntPropertyValue(text.codePointAt(boundary),
            UProperty.LINE_BREAK);
        if (left == UCharacter.LineBreak.WORD_JOINER
            || right == UCharacter.LineBreak.WORD_JOINER) return true;
        if (left == UCharacter.LineBreak.GLUE) return true;
        return right == UCharacter.LineBreak.GLUE
            && left != UCharacter.LineBreak.SPACE
            && left != UCharacter.LineBreak.BREAK_AFTER
            && left != UCharacter.LineBreak.HYPHEN;
    }

    static boolean invisible(int cp) {
        return UCharacter.hasBinaryProperty(cp, UProperty.DEFAULT_IGNORABLE_CODE_POINT)
            || UCharacter.hasBinaryProperty(cp, UProperty.BIDI_CONTROL);
    }

    static boolean visible(String text, int start, int end) {
        for (int i = start; i < end; ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (!invisible(cp)) return true;
        }
        return false;
    }

    /**
     * Membership is a substring search for the four-letter short name in the space-separated list.
     */
    static boolean complex(int script) {
        String shortName = UScript.getShortName(script);
        return "Arab Syrc Thaa Nkoo Mand Adlm Deva Beng Guru Gujr Orya Taml Telu Knda Mlym Sinh Thai Laoo Mymr Khmr Bali Java"
            .contains(shortName) && script != UScript.COMMON && script != UScript.INHERITED;
    }

    /**
     * Covers [start, end) in absolute display indices. script may be rewritten by
     * resolveConnectingScripts, and inlineBox is set when the unit begins at a box offset.
     */
    static final class Unit {
        final int start, end;
        int script;
        final boolean emoji, emojiLike;
        FontSource source;
        InlineBox inlineBox;
        TextStyle style;
        TextStyle shapeStyle;
        boolean replacement;
        int replacementId;

        Unit(int start, int end, int script, boolean emoji, boolean emojiLike) {
            this.start = start;
            this.end = end;
            this.script = script;
            this.emoji = emoji;
            this.emojiLike = emojiLike;
        }
    }
}
