/*
 * Immutable value describing how a run of text is laid out: direction, wrap mode, language, tab
 * size, line height and the handling of hard line breaks. Three shared presets cover the common
 * cases, and equals and hashCode compare every field, so policies behave as values.
 */
package club.jalsavex.uilib.ui.scene.text;

import java.util.Objects;

public final class TextPolicy {
    public enum Direction { AUTO, LTR, RTL }
    public enum Wrap { NONE, NORMAL, EMERGENCY }
    public enum HardBreak { PRESERVE, MARKER }

    /**
     * NORMAL and NO_WRAP differ only in wrap mode and keep hard breaks through the five-argument
     * constructor; SINGLE_LINE uses MARKER instead.
     */
    public static final TextPolicy NORMAL = new TextPolicy(
            Direction.AUTO, Wrap.NORMAL, "und", 0f, 0f);
    public static final TextPolicy NO_WRAP = new TextPolicy(
            Direction.AUTO, Wrap.NONE, "und", 0f, 0f);
    public static final TextPolicy SINGLE_LINE = new TextPolicy(
            Direction.AUTO, Wrap.NONE, "und", 0f, 0f, HardBreak.MARKER);

    public final Direction direction;
    public final Wrap wrap;
    public final String language;
    public final float tabSize;
    public final float lineHeight;
    public final HardBreak hardBreak;

    public TextPolicy(Direction direction, Wrap wrap, String language,
                      float tabSize, float lineHeight) {
        this(direction, wrap, language, tabSize, lineHeight, HardBreak.PRESERVE);
    }

    public TextPolicy(Direction direction, Wrap wrap, String language,
                      float tabSize, float lineHeight, HardBreak hardBreak) {
        this.hardBreak = Objects.requireNonNull(hardBreak, "hardBreak");
        this.direction = Objects.requireNonNull(direction, "direction");
        this.wrap = Objects.requireNonNull(wrap, "wrap");
        this.language = Objects.requireNonNull(language, "language");
        // NaN, infinities and negative values are rejected for both sizes; zero is allowed and is
        // what every preset uses.
        if (!Float.isFinite(tabSize) || tabSize < 0f
                || !Float.isFinite(lineHeight) || lineHeight < 0f) {
            throw new IllegalArgumentException("制表位和行高必须为有限非负数");
        }
        this.tabSize = tabSize;
        this.lineHeight = lineHeight;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TextPolicy)) return false;
        TextPolicy p = (TextPolicy) other;
        // Float.compare keeps equality consistent with the boxed Float hashes used by
        // Objects.hash, including treating 0f and -0f as different, which the constructor's check
        // lets through.
        return direction == p.direction
                && wrap == p.wrap
                && hardBreak == p.hardBreak
                && language.equals(p.language)
                && Float.compare(tabSize, p.tabSize) == 0
                && Float.compare(lineHeight, p.lineHeight) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(direction, wrap, language, tabSize, lineHeight, hardBreak);
    }
}
