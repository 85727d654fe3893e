/*
 * Builds a legacy section-sign prefix for a TextStyle, matching only the low 24 RGB bits against
 * the 16 palette slots so that alpha never blocks a match.
 */
package club.jalsavex.uilib.host.client.font.vanilla;

import club.jalsavex.uilib.ui.scene.text.TextEffects;
import club.jalsavex.uilib.ui.scene.text.TextStyle;

/**
 * 把样式降级为原版颜色码和格式码。
 *
 * <p>前缀总以 Reset 开头；颜色取调色盘中第一个 RGB 相同的 basic color，没有匹配时不写颜色码；
 * 格式码按样式中的效果依次追加。</p>
 */
public final class StyleSerializer {
    private StyleSerializer() {
    }

    /**
     * @param style    目标样式。
     * @param settings 当前原版调色盘。
     */
    public static String prefix(TextStyle style, VanillaTextService.Settings settings) {
        StringBuilder result = new StringBuilder("§r");
        for (int i = 0; i < 16; i++) {
            // Example: color 0x80ff5555 against slot 12 holding 0xffff5555 masks both to 0xff5555,
            // appends the char at index 12, 'c', and stops searching.
            if ((settings.paletteColor(i) & 0x00ffffff) == (style.color & 0x00ffffff)) {
                result.append('§').append("0123456789abcdef".charAt(i));
                break;
            }
        }
        TextEffects e = style.effects;
        if (e.obfuscated) result.append("§k");
        if (e.bold) result.append("§l");
        if (e.strike) result.append("§m");
        if (e.underline) result.append("§n");
        if (e.italic) result.append("§o");
        return result.toString();
    }
}
