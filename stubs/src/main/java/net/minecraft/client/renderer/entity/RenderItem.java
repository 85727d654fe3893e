// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.item.ItemStack;

import org.lwjgl.opengl.GL11;

/** Draws an item as a 16x16 square in a colour taken from its name. */
public class RenderItem {
    public float field_77023_b;
    public boolean field_77024_a = true;

    public void func_82406_b(FontRenderer font, TextureManager textures, ItemStack stack, int x, int y) {
        if (stack == null || stack.func_77973_b() == null) return;
        // field_77024_a only picks white or a name colour here, and no icon is drawn; Minecraft's
        // renderer draws the item's icon and uses this field to tint it by the item's colour.
        int rgb = field_77024_a ? stack.func_82833_r().hashCode() & 0xFFFFFF | 0x404040 : 0xFFFFFF;
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glColor4f((rgb >> 16 & 255) / 255F, (rgb >> 8 & 255) / 255F, (rgb & 255) / 255F, 1F);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex3f(x, y, field_77023_b);
        GL11.glVertex3f(x, y + 16, field_77023_b);
        GL11.glVertex3f(x + 16, y + 16, field_77023_b);
        GL11.glVertex3f(x + 16, y, field_77023_b);
        GL11.glEnd();
        GL11.glEnable(GL11.GL_TEXTURE_2D);
    }
}
