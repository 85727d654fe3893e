/*
 * Describes a partial change to a TextStyle, where each null field means inherit from the base. A
 * Builder collects settings and build copies them into an immutable instance, while toBuilder
 * starts a new builder from an existing one. resolve appends the override's script steps to the
 * base's, then takes size, highlight, color, font style, effects, decoration and font from the
 * override or the base, and builds a new TextStyle.
 */
package club.jalsavex.uilib.ui.scene.text;

import java.util.Objects;

public final class TextStyleOverride {
    /**
     * Sets nothing, yet resolve with it still rebuilds the base: size-only script steps collapse
     * into the size and the decoration goes through resolveEm.
     */
    public static final TextStyleOverride INHERIT = builder().build();

    private final String font;
    private final Integer color;
    private final Integer weight;
    private final FontStyle.Posture posture;
    private final Float em;
    private final Float letterSpacing;
    private final Boolean highlighted;
    private final Integer highlightColor;
    private final TextScript script;
    private final Boolean underline;
    private final Boolean strike;
    private final Boolean obfuscated;
    private final boolean inheritAlpha;
    private final boolean decorationFromEm;

    private TextStyleOverride(Builder b) {
        color = b.color;
        font = b.font;
        weight = b.weight;
        inheritAlpha = b.inheritAlpha;
        posture = b.posture;
        em = b.em;
        letterSpacing = b.letterSpacing; highlighted = b.highlighted;
        highlightColor = b.highlightColor;
        script = b.script;
        underline = b.underline; strike = b.strike; obfuscated = b.obfuscated;
        decorationFromEm = b.decorationFromEm;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public TextStyle resolve(TextStyle base) {
        Objects.requireNonNull(base, "base");
        // Base steps come first, then this override's, so later em steps take effect after earlier
        // ones.
        TextScript operations = base.script.then(script);
        float size = base.logicalEm;
        // Without any super or subscript marker every step is a size step, so size ends as the
        // last em, or the base size if there is none, and the script is dropped; for example base
        // 8 with steps em 12 and em 16 gives 16 and NONE. With a marker, size stays at the base
        // and all steps carry forward.
        if (!operations.hasScript()) {
            for (TextScript.Step step : operations.steps()) size = step.em;
            operations = TextScript.NONE;
        }
        // Null keeps the base highlight, false removes it, and true uses this override's color or
        // else the base's default highlight color.
        Integer background = highlighted == null ? base.highlightColor
                : !highlighted ? null
                : Integer.valueOf(highlightColor == null ? base.defaultHighlightColor : highlightColor);
        // With rgb the base alpha is kept: base 0x80112233 and rgb(0xFFAABB) give 0x80FFAABB; with
        // argb the value replaces the color whole.
        int tint = color == null ? base.color
                : inheritAlpha ? (base.color & 0xff000000) | (color & 0x00ffffff) : color;
        FontStyle font = new FontStyle(weight == null ? base.fontStyle.weight : weight,
                posture == null ? base.fontStyle.posture : posture);
        TextEffects old = base.effects;
        // bold and italic are passed through, but the TextStyle constructor recomputes them from
        // the merged font style.
        TextEffects effects = new TextEffects(
                old.bold,
                old.italic,
                underline == null ? old.underline : underline,
                strike == null ? old.strike : strike,
                obfuscated == null ? old.obfuscated : obfuscated,
                old.boldAdvance, old.italicShear);
        TextDecoration d = base.decoration;
        // The underline and strike flags count here only when this override explicitly sets them
        // true.
        if (decorationFromEm) {
            d = d.fromEm(size, Boolean.TRUE.equals(underline), Boolean.TRUE.equals(strike));
        } else {
            d = d.resolveEm(size);
        }
        // Naming a font drops the base's candidate sources to null; baseline shift and default
        // highlight color are always inherited.
        return new TextStyle(this.font == null ? base.font : this.font,
                size, tint,
                this.font == null ? base.candidates() : null,
                effects, d, font, base.baselineShift,
                letterSpacing == null ? base.letterSpacing : letterSpacing,
                background, base.defaultHighlightColor, operations);
    }

    public static final class Builder {
        private String font;
        private Integer color;
        private boolean inheritAlpha;
        private Integer weight;
        private FontStyle.Posture posture;
        private Float em;
        private Float letterSpacing;
        private Boolean highlighted;
        private Integer highlightColor;
        /**
         * Starts empty so em, superscript and subscript append in call order.
         */
        private TextScript script = TextScript.NONE;
        private Boolean underline;
        private Boolean strike;
        private Boolean obfuscated;
        private boolean decorationFromEm;

        private Builder() {}
        private Builder(TextStyleOverride s) {
            color = s.color; font = s.font; weight = s.weight; inheritAlpha = s.inheritAlpha;
            posture = s.posture; em = s.em;
            letterSpacing = s.letterSpacing;
            highlighted = s.highlighted; highlightColor = s.highlightColor;
            script = s.script;
            underline = s.underline; strike = s.strike; obfuscated = s.obfuscated;
            decorationFromEm = s.decorationFromEm;
        }

        public Builder font(String value) {
            font = Objects.requireNonNull(value, "font");
            if (font.isEmpty()) throw new IllegalArgumentException("字体名称不能为空");
            return this;
        }

        /** 只覆盖 RGB，并继承有效 Alpha。 */
        public Builder rgb(int value) {
            // Only the low 24 bits are stored; alpha comes from the base at resolve.
            color = value & 0x00ffffff;
            inheritAlpha = true;
            return this;
        }

        /** 显式替换 ARGB；Alpha=0 仍为显式透明。 */
        public Builder argb(int value) {
            color = value;
            inheritAlpha = false;
            return this;
        }

        /** 设置 CSS 数值字重，例如 400/700。 */
        public Builder weight(int value) {
            // A throwaway FontStyle is built so that any weight its constructor rejects fails
            // here, at the builder call.
            new FontStyle(value, FontStyle.Posture.NORMAL);
            weight = value;
            return this;
        }

        /** 显式设置或清除倾斜。 */
        public Builder posture(FontStyle.Posture value) {
            posture = Objects.requireNonNull(value, "posture");
            return this;
        }

        public Builder em(float value) {
            if (!Float.isFinite(value) || value <= 0f || value > 32767f) {
                throw new IllegalArgumentException("无效字号");
            }
            // The size takes effect through the appended step, and repeated calls append several
            // steps; em(10).superscript() and superscript().em(10) yield different sequences.
            em = value;
            script = script.appendEm(value);
            return this;
        }

        /** 插入上标步骤。 */
        public Builder superscript() {
            script = script.appendScript(true);
            return this;
        }

        /** 插入下标步骤。 */
        public Builder subscript() {
            script = script.appendScript(false);
            return this;
        }

        public Builder highlight() {
            highlighted = true;
            // Clearing the color makes resolve fall back to the base's default highlight color.
            highlightColor = null;
            return this;
        }
        public Builder highlight(int argb) {
            highlighted = true;
            highlightColor = argb;
            return this;
        }
        public Builder noHighlight() {
            highlighted = false;
            highlightColor = null;
            return this;
        }
        public Builder letterSpacing(float value) {
            if (!Float.isFinite(value)) throw new IllegalArgumentException("字距必须为有限 logical px");
            letterSpacing = value;
            return this;
        }
        public Builder underline(boolean value) {
            underline = value;
            return this;
        }
        public Builder strike(boolean value) {
            strike = value;
            return this;
        }
        public Builder obfuscated(boolean value) {
            obfuscated = value;
            return this;
        }
        public Builder decorationFromEm(boolean value) {
            decorationFromEm = value;
            return this;
        }

        public TextStyleOverride build() {
            // All fields are copied and TextScript is immutable, so later changes to this builder
            // do not affect built instances.
            return new TextStyleOverride(this);
        }
    }
}
