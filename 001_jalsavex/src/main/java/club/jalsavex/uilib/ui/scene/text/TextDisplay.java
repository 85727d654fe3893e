/*
 * Maps each code point to exactly one display code point, replacing control characters with
 * visible Unicode control-picture symbols and handling hard breaks by policy, so display text
 * keeps the same code point count as the source.
 */
package club.jalsavex.uilib.ui.scene.text;

/** 显示态字符投影；控制字符投影为可见标记。 */
public final class TextDisplay {
    private TextDisplay() {}
    public static boolean controlMarker(int codePoint) {
        // Markers cover C0 controls except tab, LF and CR, plus DEL and the C1 range up to 0x9F.
        return codePoint < 0x20 && codePoint != 0x09 && codePoint != 0x0A && codePoint != 0x0D || codePoint >= 0x7F && codePoint <= 0x9F;
    }
    /** Unicode 行分隔符同样视为硬换行。 */
    public static boolean hardBreak(int codePoint) {
        return codePoint == 0x0A || codePoint == 0x0D || codePoint == 0x2028 || codePoint == 0x2029;
    }
    public static int codePoint(int codePoint) {
        return codePoint(codePoint, TextPolicy.HardBreak.PRESERVE);
    }
    /** 策略决定硬换行保留原样还是投影为显式标记；显示域仍只产生一个字符。 */
    public static int codePoint(int codePoint, TextPolicy.HardBreak policy) {
        // MARKER shows CR as U+240D, LF as U+240A, and both Unicode separators as U+2424.
        if (policy == TextPolicy.HardBreak.MARKER && hardBreak(codePoint)) return codePoint == 0x0D ? 0x240D : codePoint == 0x0A ? 0x240A : 0x2424;
        // Otherwise CR and the Unicode separators all become LF, so every hard break displays the
        // same way.
        if (codePoint == 0x0D || codePoint == 0x2028 || codePoint == 0x2029) return 0x0A;
        if (!controlMarker(codePoint)) return codePoint;
        // C0 controls map into the U+2400 block, e.g. 0x01 to U+2401; DEL maps to U+2421 and every
        // C1 control maps to U+2426.
        return codePoint < 0x20 ? 0x2400 + codePoint : codePoint == 0x7F ? 0x2421 : 0x2426;
    }
    public static String directionText(String text) {
        return directionText(text, TextPolicy.HardBreak.PRESERVE);
    }
    public static String directionText(String text, TextPolicy.HardBreak policy) {
        StringBuilder projected = new StringBuilder(text.length());
        for (int offset = 0; offset < text.length();) {
            // Steps by code point so surrogate pairs are read and appended whole.
            int codePoint = text.codePointAt(offset);
            offset += Character.charCount(codePoint);
            projected.appendCodePoint(codePoint(codePoint, policy));
        }
        return projected.toString();
    }
}
