/*
 * Decides how each image source is prepared: item sources are handled here, every other source
 * goes to the wrapped loader. For items, tooltip text, the stack count label, durability fraction
 * and colour, and the display name are all read from the game during prepare, and the returned
 * task just hands back the finished content.
 */
package club.jalsavex.uilib.host.client.image;

import club.jalsavex.uilib.host.client.font.FontRendererAccess;
import club.jalsavex.uilib.ui.scene.image.ImageContent;
import club.jalsavex.uilib.ui.scene.image.ImageLoader;
import club.jalsavex.uilib.ui.scene.image.ImageSource;
import club.jalsavex.uilib.ui.scene.image.ItemImageFacts;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemStack;

/** 客户端门面；物品事实仅在宿主线程转换，其余来源交给栅格加载器。 */
public final class MinecraftImageLoader implements ImageLoader {
    /**
     * Captured at construction; prepare is accepted only on this thread, even for delegated
     * sources.
     */
    private final Thread thread = Thread.currentThread(); private final ImageLoader raster;
    public MinecraftImageLoader(ImageLoader raster) { this.raster = Objects.requireNonNull(raster, "raster"); }
    @Override public Callable<ImageContent> prepare(ImageSource source) throws Exception {
        if (Thread.currentThread() != thread) throw new IllegalStateException("物品事实仅在宿主线程准备");
        if (!(source instanceof MinecraftItemSource)) return raster.prepare(source);
        // Works on a copy so the source's own snapshot stays unchanged.
        ItemStack stack = ((MinecraftItemSource) source).copy();
        Minecraft minecraft = Minecraft.func_71410_x();
        List<?> lines = stack.func_82840_a(minecraft.field_71439_g, minecraft.field_71474_y.field_82882_x);
        StringBuilder tooltip = new StringBuilder(); for (Object line : lines) {
            if (tooltip.length() != 0) tooltip.append('\n');
            tooltip.append(String.valueOf(line));
        }
        boolean durability = stack.func_77973_b().showDurabilityBar(stack);
        double remaining = durability
                ? Math.max(0D, Math.min(1D, 1D - stack.func_77973_b().getDurabilityForDisplay(stack))) : 1D;
        // Colour moves from red to green: 1 gives green 255, 0xff00ff00; 0.5 rounds to green 128
        // and red 127, 0xff7f8000.
        int green = (int) Math.round(255 * remaining);
        // The label is empty when field_77994_a is 1, otherwise its decimal digits.
        ItemImageFacts facts = new ItemImageFacts(stack.field_77994_a == 1 ? "" : Integer.toString(stack.field_77994_a),
                MinecraftTooltipContent.fromMinecraft(tooltip.toString(),
                        ((FontRendererAccess) minecraft.field_71466_p).qz$palette()),
                durability, remaining, 0xff000000 | ((255 - green) << 16) | (green << 8));
        ImageContent content = new MinecraftItemContent(stack, facts,
                MinecraftTooltipContent.fromMinecraft(stack.func_82833_r(),
                        ((FontRendererAccess) minecraft.field_71466_p).qz$palette()));
        return () -> content;
    }
}
