// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;

/**
 * A plain text renderer: every character is 6 units wide and is drawn as a filled box; section-sign
 * codes pick a colour from the 32-entry palette (16 colours, then their shadows) and take no width.
 */
public class FontRenderer {
    public int field_78288_b = 9;
    private int[] field_78285_g = new int[32];
    private boolean field_78293_l;
    private boolean field_78294_m;

    public FontRenderer() {
        for (int i = 0; i < 16; i++) {
            // Bit 3 brightens, bits 2..0 are red, green and blue.
            int bright = (i & 8) != 0 ? 85 : 0;
            // Entry 6 keeps red at 170 here, unlike the game, which adds 85 to it and so draws
            // that colour with red 255.
            int r = ((i >> 2) & 1) * 170 + bright, g = ((i >> 1) & 1) * 170 + bright, b = (i & 1) * 170 + bright;
            field_78285_g[i] = r << 16 | g << 8 | b;
            field_78285_g[i + 16] = (r / 4) << 16 | (g / 4) << 8 | (b / 4);
        }
    }

    protected void enableAlpha() { GL11.glEnable(GL11.GL_ALPHA_TEST); }

    protected void setColor(float r, float g, float b, float a) { GL11.glColor4f(r, g, b, a); }

    /** drawString: returns the x after the text. */
    public int func_85187_a(String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        if (shadow) draw(text, x + 1, y + 1, (color & 0xFCFCFC) >> 2 | color & 0xFF000000, true);
        // Returns the end of the unshadowed text, unlike the game, which returns the larger of
        // both ends, one more when a shadow is drawn.
        return draw(text, x, y, color, false);
    }

    private int draw(String text, int x, int y, int color, boolean shadow) {
        int argb = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        enableAlpha();
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glBegin(GL11.GL_QUADS);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                // Only the codes 0 to 9 and a to f act here; the game's style codes k to o and its
                // reset code r are consumed with no effect.
                int code = "0123456789abcdef".indexOf(Character.toLowerCase(text.charAt(++i)));
                if (code >= 0) argb = argb & 0xFF000000 | field_78285_g[code + (shadow ? 16 : 0)];
                continue;
            }
            if (c != ' ') {
                setColor((argb >> 16 & 255) / 255F, (argb >> 8 & 255) / 255F, (argb & 255) / 255F, (argb >>> 24) / 255F);
                GL11.glVertex2f(x, y);
                GL11.glVertex2f(x, y + 7);
                GL11.glVertex2f(x + 5, y + 7);
                GL11.glVertex2f(x + 5, y);
            }
            x += func_78263_a(c);
        }
        GL11.glEnd();
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        return x;
    }

    /** getStringWidth. */
    public int func_78256_a(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) i++;
            else width += func_78263_a(text.charAt(i));
        }
        return width;
    }

    /** getCharWidth. */
    public int func_78263_a(char c) { return c == '\u00a7' ? -1 : 6; }

    /** trimStringToWidth: the longest part that fits, taken from the end when reverse. */
    public String func_78262_a(String text, int width, boolean reverse) {
        String source = reverse ? new StringBuilder(text).reverse().toString() : text;
        int end = 0;
        while (end < source.length() && func_78256_a(source.substring(0, end + 1)) <= width) end++;
        String part = source.substring(0, end);
        return reverse ? new StringBuilder(part).reverse().toString() : part;
    }

    /** listFormattedStringToWidth. */
    public List<String> func_78271_c(String text, int width) {
        return new ArrayList<>(List.of(func_78280_d(text, width).split("\n", -1)));
    }

    /** wrapFormattedStringToWidth: breaks at the last space that fits, else inside the word. */
    public String func_78280_d(String text, int width) {
        StringBuilder out = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            if (out.length() > 0) out.append('\n');
            while (func_78256_a(line) > width) {
                int cut = Math.max(1, func_78259_e(line, width));
                out.append(line, 0, cut).append('\n');
                // A colour code in effect at the break is not carried to the next line here,
                // unlike the game, which repeats it at the start of the following line.
                line = line.substring(cut).stripLeading();
            }
            out.append(line);
        }
        return out.toString();
    }

    /** sizeStringToWidth: how many characters of the text go on the first line. */
    private int func_78259_e(String text, int width) {
        int fit = func_78262_a(text, width, false).length();
        if (fit >= text.length()) return fit;
        int space = text.lastIndexOf(' ', fit);
        return space > 0 ? space : fit;
    }

    /** splitStringWidth: the height of the wrapped text. */
    public int func_78267_b(String text, int width) { return field_78288_b * func_78271_c(text, width).size(); }

    /** drawSplitString. */
    public void func_78279_b(String text, int x, int y, int width, int color) {
        for (String line : func_78271_c(text, width)) {
            func_85187_a(line, x, y, color, false);
            y += field_78288_b;
        }
    }

    /** bidiReorder: text stays in logical order. */
    private String func_147647_b(String text) { return text; }
}
