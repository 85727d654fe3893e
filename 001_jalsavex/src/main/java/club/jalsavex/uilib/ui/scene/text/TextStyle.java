/*
 * Immutable, fully resolved style for a run of text: font name with optional candidate sources,
 * logical size, color, effects, decoration, font style, baseline shift, letter spacing, highlight
 * and script steps. Every with* method rebuilds through the twelve-argument constructor, so all
 * checks and the bold and italic derivation run again on each change. sameFont, sameLayout and
 * equals compare growing sets of fields, and layoutStyle returns a color-free copy that is cached
 * on the instance, as is the hash code.
 */
package club.jalsavex.uilib.ui.scene.text;

import club.jalsavex.uilib.ui.scene.text.font.FontSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class TextStyle {
    public final String font;
    public final int size;
    public final int color;
    public final float logicalEm;
    public final TextEffects effects;
    public final FontStyle fontStyle;
    public final TextDecoration decoration;
    public final float baselineShift;
    public final float letterSpacing;
    /**
     * Null means no highlight; defaultHighlightColor is what TextStyleOverride.resolve uses when
     * an override turns highlighting on without its own color.
     */
    public final Integer highlightColor;
    public final int defaultHighlightColor;
    public final TextScript script;

    /**
     * Null and an empty list are kept apart and compare unequal.
     */
    private final List<FontSource> candidates;
    /**
     * Both caches are filled lazily without locking; two threads may each build a value, but the
     * results are equal, so either may win.
     */
    private volatile TextStyle layoutStyle;
    private volatile Integer cachedHash;

    /**
     * The int size widens to logicalEm, so it must be between 1 and 32767.
     */
    public TextStyle(String font, int size, int color) {
        this(font, size, color, null);
    }

    public TextStyle(String font, int size, int color, List<FontSource> candidates) {
        this(font, size, color, candidates, TextEffects.NORMAL, TextDecoration.NONE);
    }

    public TextStyle(String font, float logicalEm, int color,
                     List<FontSource> candidates, TextEffects effects, TextDecoration decoration) {
        // The font style is derived from the effects' bold and italic flags.
        this(font, logicalEm, color, candidates, effects, decoration,
                FontStyle.minecraft(effects.bold, effects.italic));
    }

    public TextStyle(String font, float logicalEm, int color,
                     List<FontSource> candidates, TextEffects effects, TextDecoration decoration,
                     FontStyle fontStyle) {
        // Defaults: no baseline shift or letter spacing, no highlight, a fixed default highlight
        // color and no script.
        this(font, logicalEm, color, candidates, effects, decoration, fontStyle,
                0f, 0f, null, 0x66FFD54F, TextScript.NONE);
    }

    public TextStyle(String font, float logicalEm, int color,
                     List<FontSource> candidates, TextEffects effects, TextDecoration decoration,
                     FontStyle fontStyle, float baselineShift, float letterSpacing,
                     Integer highlightColor, int defaultHighlightColor) {
        this(font, logicalEm, color, candidates, effects, decoration, fontStyle,
                baselineShift, letterSpacing, highlightColor, defaultHighlightColor, TextScript.NONE);
    }

    public TextStyle(String font, float logicalEm, int color,
                     List<FontSource> candidates, TextEffects effects, TextDecoration decoration,
                     FontStyle fontStyle, float baselineShift, float letterSpacing,
                     Integer highlightColor, int defaultHighlightColor, TextScript script) {
        // Only finiteness is checked; negative shifts and spacings are accepted.
        if (!Float.isFinite(baselineShift) || !Float.isFinite(letterSpacing)) {
            throw new IllegalArgumentException("基线与字距必须为有限 logical px");
        }
        this.baselineShift = baselineShift;
        this.letterSpacing = letterSpacing;
        this.highlightColor = highlightColor;
        this.defaultHighlightColor = defaultHighlightColor;
        this.script = Objects.requireNonNull(script, "script");
        this.fontStyle = Objects.requireNonNull(fontStyle, "fontStyle");
        if (!Float.isFinite(logicalEm) || logicalEm <= 0f || logicalEm > 32767f) {
            throw new IllegalArgumentException("字号必须为有效正数");
        }
        this.font = Objects.requireNonNull(font, "font");
        this.logicalEm = logicalEm;
        // Rounds up, for example 9.2 gives 10 and 12.0 gives 12.
        this.size = (int)Math.ceil(logicalEm);
        this.color = color;
        Objects.requireNonNull(effects, "effects");
        // Bold and italic in the stored effects come from fontStyle, not from the effects
        // argument: weight 700 or more is bold, and any posture other than NORMAL is italic. For
        // example, effects with bold true and weight 400 store bold false.
        this.effects = new TextEffects(
                fontStyle.weight >= 700,
                fontStyle.posture != FontStyle.Posture.NORMAL,
                effects.underline, effects.strike, effects.obfuscated,
                effects.boldAdvance, effects.italicShear);
        this.decoration = Objects.requireNonNull(decoration, "decoration");
        if (candidates == null) {
            this.candidates = null;
        } else {
            // Copied before the null check so later changes to the caller's list cannot reach this
            // style, and wrapped so callers of candidates() cannot modify it.
            ArrayList<FontSource> copy = new ArrayList<>(candidates);
            for (FontSource source : copy) Objects.requireNonNull(source, "candidate");
            this.candidates = Collections.unmodifiableList(copy);
        }
    }

    public List<FontSource> candidates() {
        return candidates;
    }

    public TextStyle withEm(float value) {
        return new TextStyle(font, value, color, candidates, effects,
                decoration, fontStyle, baselineShift, letterSpacing,
                highlightColor, defaultHighlightColor, script);
    }

    public TextStyle withColor(int color) {
        return new TextStyle(font, logicalEm, color, candidates, effects,
                decoration, fontStyle, baselineShift, letterSpacing,
                highlightColor, defaultHighlightColor, script);
    }

    /**
     * The bold and italic flags of value are replaced by those derived from the current fontStyle;
     * withFontStyle is what changes them.
     */
    public TextStyle withEffects(TextEffects value) {
        return new TextStyle(font, logicalEm, color, candidates, value,
                decoration, fontStyle, baselineShift, letterSpacing,
                highlightColor, defaultHighlightColor, script);
    }

    public TextStyle withFontStyle(FontStyle value) {
        return new TextStyle(font, logicalEm, color, candidates, effects,
                decoration, value, baselineShift, letterSpacing,
                highlightColor, defaultHighlightColor, script);
    }

    public TextStyle withBaselineShift(float value) {
        return new TextStyle(font, logicalEm, color, candidates, effects,
                decoration, fontStyle, value, letterSpacing,
                highlightColor, defaultHighlightColor, script);
    }

    public TextStyle withLetterSpacing(float value) {
        return new TextStyle(font, logicalEm, color, candidates, effects,
                decoration, fontStyle, baselineShift, value,
                highlightColor, defaultHighlightColor, script);
    }

    public TextStyle withHighlight(Integer value) {
        return new TextStyle(font, logicalEm, color, candidates, effects,
                decoration, fontStyle, baselineShift, letterSpacing,
                value, defaultHighlightColor, script);
    }

    public TextStyle withDefaultHighlightColor(int value) {
        return new TextStyle(font, logicalEm, color, candidates, effects,
                decoration, fontStyle, baselineShift, letterSpacing,
                highlightColor, value, script);
    }

    public TextStyle withScript(TextScript value) {
        return new TextStyle(font, logicalEm, color, candidates, effects,
                decoration, fontStyle, baselineShift, letterSpacing,
                highlightColor, defaultHighlightColor, value);
    }

    public boolean sameFont(TextStyle s) {
        // Covers what decides glyph choice and size: two styles differing only in color, effects,
        // decoration or highlight count as the same font. Float fields use ==, so 0f and -0f are
        // equal here.
        return fontStyle.equals(s.fontStyle)
                && logicalEm == s.logicalEm
                && baselineShift == s.baselineShift
                && letterSpacing == s.letterSpacing
                && script.equals(s.script)
                && font.equals(s.font)
                && Objects.equals(candidates, s.candidates);
    }

    /** 比较影响字形测量与布局的属性；排除颜色与默认高亮色。 */
    public boolean sameLayout(TextStyle s) {
        return sameFont(s)
                && effects.equals(s.effects)
                && decoration.equals(s.decoration)
                && Objects.equals(highlightColor, s.highlightColor);
    }

    /** 返回颜色中性版本（颜色与默认高亮色为 0）。 */
    public TextStyle layoutStyle() {
        // A style already at color 0 and default highlight 0 is its own layout style, so nothing
        // is cached.
        if (color == 0 && defaultHighlightColor == 0) return this;
        // The volatile field is read once so the check and the return see the same value.
        TextStyle result = layoutStyle;
        if (result == null) {
            // The copy has both colors at 0, so calling layoutStyle on it returns the copy itself.
            result = new TextStyle(font, logicalEm, 0, candidates, effects,
                    decoration, fontStyle, baselineShift, letterSpacing,
                    highlightColor, 0, script);
            layoutStyle = result;
        }
        return result;
    }

    @Override public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TextStyle)) return false;
        TextStyle s = (TextStyle) o;
        // Adds color and default highlight color to what sameLayout compares, covering every
        // stored field except size, which follows from logicalEm, and the caches.
        return sameFont(s)
                && color == s.color
                && effects.equals(s.effects)
                && decoration.equals(s.decoration)
                && Objects.equals(highlightColor, s.highlightColor)
                && defaultHighlightColor == s.defaultHighlightColor;
    }
    @Override public int hashCode() {
        // Computed once from the same fields equals compares and kept in cachedHash; null means
        // not yet computed, and since every field is final the value never goes stale.
        Integer hash = cachedHash;
        if (hash == null) {
            hash = Objects.hash(font, logicalEm, color, candidates, effects,
                    decoration, fontStyle, baselineShift, letterSpacing,
                    highlightColor, defaultHighlightColor, script);
            cachedHash = hash;
        }
        return hash;
    }
}
