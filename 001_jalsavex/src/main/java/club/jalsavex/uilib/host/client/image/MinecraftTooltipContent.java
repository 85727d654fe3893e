/*
 * Converts text with Minecraft formatting codes into styled TextContent, mapping colour indexes
 * through the given palette. The context given to MinecraftFormat builds effects from the five
 * style flags with both float arguments 0 and applies no decoration.
 */
package club.jalsavex.uilib.host.client.image;

import club.jalsavex.uilib.host.text.MinecraftFormat;
import club.jalsavex.uilib.ui.scene.text.TextContent;
import club.jalsavex.uilib.ui.scene.text.TextDecoration;
import club.jalsavex.uilib.ui.scene.text.TextEffects;
import club.jalsavex.uilib.ui.scene.text.TextInput;

import java.util.Objects;

/** 将带 Minecraft 格式码的文本转换为样式正文。 */
public final class MinecraftTooltipContent {
    private MinecraftTooltipContent() {}
    public static TextContent fromMinecraft(String raw, int[] palette) {
        Objects.requireNonNull(raw, "raw"); Objects.requireNonNull(palette, "palette");
        // paletteColor indexes the array directly, so at least 16 entries are required up front.
        if (palette.length < 16) throw new IllegalArgumentException("物品提示palette不足");
        return TextContent.styled(MinecraftFormat.styled(TextInput.string(raw), raw,
                new MinecraftFormat.Context() {
                    @Override public int paletteColor(int index) { return palette[index]; }
                    @Override public TextEffects effects(boolean bold, boolean italic,
                            boolean underline, boolean strikethrough, boolean obfuscated) {
                        return new TextEffects(bold, italic, underline, strikethrough, obfuscated, 0.0F, 0.0F); }
                    @Override public TextDecoration decoration() { return TextDecoration.NONE; }
                }));
    }
}
