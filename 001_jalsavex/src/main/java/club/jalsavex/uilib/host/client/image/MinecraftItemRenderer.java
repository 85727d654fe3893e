/*
 * Draws item content with one RenderItem kept for the renderer's lifetime, inside the font
 * service's delegated consumer and an ItemStateScope that positions the item for the given box and
 * clip.
 */
package club.jalsavex.uilib.host.client.image;

import club.jalsavex.uilib.host.client.font.ClientFontServices;
import club.jalsavex.uilib.host.client.gl.GlImageResources;
import club.jalsavex.uilib.ui.scene.image.ImageContent;
import club.jalsavex.uilib.ui.scene.image.ImagePlacement;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.entity.RenderItem;

import org.lwjgl.opengl.GL11;

/** 通过 RenderItem 绘制 Minecraft 物品快照，并在结束后恢复渲染器状态。 */
public final class MinecraftItemRenderer implements GlImageResources.HostItems {
    private final ClientFontServices fonts; private final RenderItem renderer = new RenderItem();
    public MinecraftItemRenderer(ClientFontServices fonts) { this.fonts = Objects.requireNonNull(fonts, "fonts"); }
    @Override public boolean supports(ImageContent content) { return content instanceof MinecraftItemContent; }
    @Override public void render(ImagePlacement image, LayoutBox clip, int width, int height) {
        if (!supports(image.content)) throw new UnsupportedOperationException("不是 Minecraft 物品快照");
        fonts.withDelegatedConsumer(() -> {
            // Both renderer fields are saved and restored in finally so changes made while drawing
            // never leak into later draws.
            float z = renderer.field_77023_b; boolean color = renderer.field_77024_a;
            try (ItemStateScope scope = new ItemStateScope(fonts.gl())) {
                scope.place(image, clip, width, height);
                // The call runs on an identity matrix between push and pop, leaving the transform
                // set by place intact.
                GL11.glPushMatrix(); try { GL11.glLoadIdentity(); RenderHelper.func_74520_c(); } finally { GL11.glPopMatrix(); }
                Minecraft minecraft = Minecraft.func_71410_x();
                // A fresh copy is drawn at the origin, relying on that transform for its position.
                renderer.func_82406_b(minecraft.field_71466_p, minecraft.func_110434_K(),
                        ((MinecraftItemContent) image.content).copy(), 0, 0);
            } finally { renderer.field_77023_b = z; renderer.field_77024_a = color; }
        });
    }
}
