/*
 * Converts strings containing section-sign (§) formatting codes into styled text. styled strips
 * each two-character code, records it as a zero-width gap mapped back to its source range, and
 * splits the visible text into style override spans. parse then resolves those overrides against a
 * base style and rewrites every style through hostStyle, so bold, italic and decoration come from
 * the host Context. Colour codes reset all effects, effect codes accumulate on the current colour,
 * and unknown codes are consumed with a diagnostic.
 */
package club.jalsavex.uilib.host.text;

import club.jalsavex.uilib.ui.scene.text.AttributedText;
import club.jalsavex.uilib.ui.scene.text.FontStyle;
import club.jalsavex.uilib.ui.scene.text.StyleSpan;
import club.jalsavex.uilib.ui.scene.text.StyledText;
import club.jalsavex.uilib.ui.scene.text.TextDecoration;
import club.jalsavex.uilib.ui.scene.text.TextEffects;
import club.jalsavex.uilib.ui.scene.text.TextInput;
import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.TextStyle;
import club.jalsavex.uilib.ui.scene.text.TextStyleOverride;
import club.jalsavex.uilib.ui.scene.text.TextStyleOverrideSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class MinecraftFormat {
    private MinecraftFormat() {}

    /**
     * Host hooks: palette colours for the sixteen colour codes, an optional per-code-point
     * substitution that must return a Unicode scalar, and the effects and decoration used for
     * every style.
     */
    public interface Context {
        int paletteColor(int index);
        default int codePoint(int codePoint) {
            return codePoint;
        }
        TextEffects effects(
                boolean bold,
                boolean italic,
                boolean underline,
                boolean strike,
                boolean obfuscated
        );
        TextDecoration decoration();
    }

    public static AttributedText parse(String source, TextStyle base, Context context) {
        return parse(TextInput.string(source), source, base, context);
    }

    public static AttributedText parse(
            TextInput original,
            String raw,
            TextStyle base,
            Context context
    ) {
        // Each resolved span keeps its logical range over the mapped text; only its style is
        // swapped for the host version.
        AttributedText value = styled(original, raw, context).resolve(base);
        List<StyleSpan> spans = new ArrayList<>();
        for (StyleSpan s : value.spans()) {
            spans.add(new StyleSpan(s.logicalStart, s.logicalEnd, hostStyle(s.style, context)));
        }
        // The default style is the reset override resolved against base, so text with no codes
        // carries no bold, italic or effects from base.
        return new AttributedText(
                value.input,
                raw,
                hostStyle(reset().resolve(base), context),
                spans,
                hostStyle(value.trailingStyle, context),
                value.diagnostics()
        );
    }

    /**
     * Weight 700 or more counts as bold, and any non-normal posture counts as italic; the
     * decoration is always replaced by context.decoration().
     */
    private static TextStyle hostStyle(TextStyle style, Context context) {
        TextEffects e = style.effects;
        return new TextStyle(
                style.font,
                style.logicalEm,
                style.color,
                style.candidates(),
                context.effects(
                        style.fontStyle.weight >= 700,
                        style.fontStyle.posture != FontStyle.Posture.NORMAL,
                        e.underline,
                        e.strike,
                        e.obfuscated
                ),
                context.decoration(),
                style.fontStyle
        );
    }

    public static StyledText styled(TextInput original, String raw, Context context) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(original, "original");
        StringBuilder text = new StringBuilder();
        ArrayList<Integer> starts = new ArrayList<>();
        ArrayList<Integer> ends = new ArrayList<>();
        List<TextStyleOverrideSpan> spans = new ArrayList<>();
        List<TextInput.SourceSegment> gaps = new ArrayList<>();
        List<TextLayout.Diagnostic> diagnostics = new ArrayList<>();
        TextStyleOverride reset = reset();
        TextStyleOverride state = reset;
        boolean bold = false, italic = false, underline = false, strike = false, obfuscated = false;
        int spanStart = 0;
        for (int i = 0; i < original.text.length(); ) {
            int cp = original.text.codePointAt(i);
            int next = i + Character.charCount(cp);
            // A § that is the last character is kept as ordinary text; otherwise it consumes
            // itself and the following code point.
            if (cp == 0x00A7 && next < original.text.length()) {
                int end = next + Character.charCount(original.text.codePointAt(next));
                // Indexes 0 to 15 are colours, 16 to 20 are k, l, m, n and o, and 21 is r; any
                // other character gives -1. Only charAt is checked, so a supplementary character
                // after § yields -1 yet is consumed whole.
                int code = "0123456789abcdefklmnor".indexOf(Character.toLowerCase(original.text.charAt(next)));
                // The span for text written so far is closed before the state changes, so each
                // span carries the style that was active for it.
                if (text.length() > spanStart) {
                    spans.add(new TextStyleOverrideSpan(spanStart, text.length(), state));
                    spanStart = text.length();
                }
                // The gap has zero width at the current output position and points at the code's
                // source range.
                gaps.add(new TextInput.SourceSegment(
                        text.length(), text.length(), i, end, true
                ));
                // Effect codes add to the flags and rebuild state on top of the current one,
                // keeping any colour; for example §c§l gives palette colour 12 plus weight 700.
                if (code >= 0x10 && code != 0x15) {
                    if (code == 0x10) obfuscated = true;
                    if (code == 0x11) bold = true;
                    if (code == 0x12) strike = true;
                    if (code == 0x13) underline = true;
                    if (code == 0x14) italic = true;
                    state = state.toBuilder()
                            .weight(bold ? 700 : 400)
                            .posture(italic
                                    ? FontStyle.Posture.ITALIC
                                    : FontStyle.Posture.NORMAL
                            )
                            .underline(underline)
                            .strike(strike)
                            .obfuscated(obfuscated)
                            .build();
                } else {
                    // Colour codes, r and unknown codes all clear every flag. r leaves the plain
                    // reset; colours and unknown codes set a palette rgb, with unknown codes using
                    // index 15 and reporting UNSUPPORTED over the code's source span.
                    obfuscated = false; strike = false; underline = false; italic = false; bold = false;
                    state = reset;
                    if (code < 0x10) {
                        state = reset.toBuilder()
                                .rgb(context.paletteColor(code < 0 ? 15 : code))
                                .build();
                        if (code < 0) {
                            diagnostics.add(new TextLayout.Diagnostic(
                                    TextLayout.Diagnostic.Kind.UNSUPPORTED,
                                    original.sourceStart(i),
                                    original.sourceEnd(end - 1),
                                    "未知§格式消费后恢复白色并清效果"
                            ));
                        }
                    }
                }
                i = end;
                continue;
            }
            // Each UTF-16 unit of the mapped code point records the source range of the original
            // code point, so a BMP character mapped to a supplementary one adds two equal entries.
            int mapped = context.codePoint(cp);
            if (!Character.isValidCodePoint(mapped)
                    || (mapped >= Character.MIN_SURROGATE && mapped <= Character.MAX_SURROGATE)) {
                throw new IllegalArgumentException("宿主映射必须返回Unicode标量: " + mapped);
            }
            text.appendCodePoint(mapped);
            for (int j = 0; j < Character.charCount(mapped); j++) {
                starts.add(i);
                ends.add(next);
            }
            i = next;
        }
        // This flushes the last run; input that ends in codes adds no empty span.
        if (text.length() > spanStart) {
            spans.add(new TextStyleOverrideSpan(spanStart, text.length(), state));
        }
        int[] startArray = new int[starts.size()], endArray = new int[ends.size()];
        for (int index = 0; index < startArray.length; index++) {
            startArray[index] = starts.get(index);
            endArray[index] = ends.get(index);
        }
        return new StyledText(
                TextInput.fromMapped(original, text.toString(), startArray, endArray, gaps),
                raw,
                spans,
                state,
                diagnostics
        );
    }

    /**
     * Plain baseline override: normal weight and posture, no effects, decoration taken from em. It
     * sets no colour.
     */
    private static TextStyleOverride reset() {
        return TextStyleOverride.builder()
                .weight(400)
                .posture(FontStyle.Posture.NORMAL)
                .underline(false)
                .strike(false)
                .obfuscated(false)
                .decorationFromEm(true)
                .build();
    }
}
