// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.init;

import net.minecraft.item.Item;
import net.minecraft.item.ItemAxe;
import net.minecraft.item.ItemPickaxe;

/** The items of the stand-in world, registered under their minecraft: names. */
public final class Items {
    public static final Item field_151035_b = register("iron_pickaxe", new ItemPickaxe("Iron Pickaxe", 2, 6.0F));
    public static final Item field_151036_c = register("iron_axe", new ItemAxe("Iron Axe", 2, 6.0F));

    private Items() {}

    private static Item register(String name, Item item) {
        Item.field_150901_e.register("minecraft:" + name, item);
        return item;
    }
}
