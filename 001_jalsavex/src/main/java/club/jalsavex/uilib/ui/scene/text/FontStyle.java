/*
 * Describes a requested font weight (1..1000) and posture and scores how well an available face
 * matches; lower scores are better and 0 is exact, so a caller picks the minimum.
 */
package club.jalsavex.uilib.ui.scene.text;

import java.util.Objects;

/** Relative font characteristics (weight and posture) requested by the renderer. */
public final class FontStyle {
    public enum Posture { NORMAL, ITALIC, OBLIQUE }

    public static final FontStyle NORMAL = new FontStyle(400, Posture.NORMAL);
    public final int weight;
    public final Posture posture;

    public FontStyle(int weight, Posture posture) {
        if (weight < 1 || weight > 1000) throw new IllegalArgumentException("字重范围1..1000");
        this.weight = weight; this.posture = Objects.requireNonNull(posture, "posture");
    }

    public static FontStyle minecraft(boolean bold, boolean italic) {
        // Bold maps to 700 and regular to 400.
        return new FontStyle(bold ? 700 : 400, italic ? Posture.ITALIC : Posture.NORMAL);
    }

    /** Zero means equal; larger values are less compatible. */
    public int postureRank(Posture actual) {
        // A NORMAL request ranks OBLIQUE (1) over ITALIC (2); a slanted request ranks the other
        // slant (1) over NORMAL (2).
        if (actual == posture) return 0;
        if (posture == Posture.NORMAL)
            return actual == Posture.OBLIQUE ? 1 : 2;
        return actual == Posture.NORMAL ? 2 : 1;
    }

    /** CSS-like weight fallback order; zero means equal, larger values are less compatible. */
    public int weightRank(int actual) {
        if (actual == weight) return 0;
        // For requests in 400..500: heavier up to 500 first, then lighter, then above 500.
        // Example: request 400 scores 500 as 100, 300 as 1100, 700 as 2200.
        if (weight >= 400 && weight <= 500) {
            if (actual >= weight && actual <= 500) return actual - weight;
            if (actual < weight) return 1000 + weight - actual;
            return 2000 + actual - 500;
        }
        // Below 400 lighter faces come first, above 500 heavier ones; the other side adds 1000.
        // Example: request 700 scores 900 as 200 and 400 as 1300.
        if (weight < 400) return actual < weight ? weight - actual : 1000 + actual - weight;
        return actual > weight ? actual - weight : 1000 + weight - actual;
    }

    @Override public boolean equals(Object value) {
        if (!(value instanceof FontStyle)) return false;
        FontStyle other = (FontStyle) value;
        return weight == other.weight && posture == other.posture;
    }
    @Override public int hashCode() { return Objects.hash(weight, posture); }
    @Override public String toString() { return weight + "/" + posture; }
}
