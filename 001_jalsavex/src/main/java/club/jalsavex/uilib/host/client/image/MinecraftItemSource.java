/*
 * Item image source that keeps a private stack copy under a location made unique by a process-wide
 * counter, e.g. item:snapshot:1 then item:snapshot:2. parse builds a single-item stack by looking
 * up the text after the five-character item: prefix in Item.field_150901_e; any other prefix or a
 * result that is not an Item throws.
 */
package club.jalsavex.uilib.host.client.image;

import club.jalsavex.uilib.ui.scene.image.ImageSource;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

public final class MinecraftItemSource extends ImageSource {
    private static final AtomicLong IDS = new AtomicLong(); private final ItemStack snapshot;
    public MinecraftItemSource(ItemStack stack) {
        super(Kind.ITEM, "item:snapshot:" + IDS.incrementAndGet(), null, null);
        this.snapshot = Objects.requireNonNull(stack, "stack").func_77946_l();
        // The check runs on the copy, so a stack whose item is null is rejected.
        if (snapshot.func_77973_b() == null) throw new IllegalArgumentException("物品为空");
    }
    ItemStack copy() { return snapshot.func_77946_l(); }
    public static ImageSource parse(String value) {
        if (!value.startsWith("item:")) throw new IllegalArgumentException("不是物品 URI");
        Object item = Item.field_150901_e.func_82594_a(value.substring(5));
        if (!(item instanceof Item)) throw new IllegalArgumentException("未知物品：" + value);
        return new MinecraftItemSource(new ItemStack((Item) item));
    }
}
