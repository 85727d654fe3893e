// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.entity.player;

import net.minecraft.item.ItemStack;

/** 36 slots, the first nine the hotbar, and the selected hotbar slot. */
public class InventoryPlayer {
    public ItemStack[] field_70462_a = new ItemStack[36];
    public int field_70461_c;

    public ItemStack func_70448_g() { return field_70461_c >= 0 && field_70461_c < 9 ? field_70462_a[field_70461_c] : null; }
}
