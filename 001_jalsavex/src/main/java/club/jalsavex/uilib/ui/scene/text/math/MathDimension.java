/*
 * Parses a TeX-style length such as " -1.5 em " into a signed number and a two-letter unit.
 * Malformed text, units outside the accepted list and non-finite values are rejected with
 * IllegalArgumentException.
 */
package club.jalsavex.uilib.ui.scene.text.math;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** TeX dimension: a signed number with a two-letter unit. */
final class MathDimension {
    final double number; final String unit; final boolean blank;
    /**
     * Accepts an optional sign, a number such as 3, 3. or .5, and exactly two lowercase letters,
     * with spaces allowed between the parts; "- .5em" gives the sign "-", the number ".5" and the
     * unit "em".
     */
    private static final Pattern SIZE = Pattern.compile("^\\s*([+-]?)\\s*((?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+))\\s*([a-z]{2})\\s*$");
    MathDimension(double number, String unit, boolean blank) { this.number=number; this.unit=unit; this.blank=blank; }
    static MathDimension parse(String value, boolean allowBlank) {
        // Blank input is accepted only when allowBlank is set, and yields 0pt flagged as blank;
        // without the flag it fails the pattern.
        if (allowBlank && value.trim().isEmpty()) return new MathDimension(0, "pt", true);
        Matcher m=SIZE.matcher(value); if(!m.matches()) throw new IllegalArgumentException("Invalid size: "+value);
        // Padding with spaces makes the lookup match whole units only.
        String unit=m.group(3); if(!" pt mm cm in bp pc dd cc nd nc sp px ex em mu ".contains(" "+unit+" ")) throw new IllegalArgumentException("Invalid unit: "+unit);
        // A very long digit run can parse to infinity, which is rejected here.
        double number=Double.parseDouble(m.group(1)+m.group(2)); if(Double.isNaN(number)||Double.isInfinite(number)) throw new IllegalArgumentException("Invalid size: "+value); return new MathDimension(number, unit, false);
    }
}
