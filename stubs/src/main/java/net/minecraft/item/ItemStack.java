// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;

public final class ItemStack {
    public int field_77994_a;
    private final Item item;
    private final int damage;

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int size) { this(item, size, 0); }

    /** A stack of the block's item; its item is null for a block without one (air). */
    public ItemStack(Block block, int size, int damage) { this(Item.func_150898_a(block), size, damage); }

    public ItemStack(Item item, int size, int damage) {
        this.item = item;
        this.field_77994_a = size;
        this.damage = damage;
    }

    public ItemStack func_77946_l() { return new ItemStack(item, field_77994_a, damage); }

    /** The damage, which is the subtype for items with subtypes. */
    public int func_77960_j() { return damage; }

    public Item func_77973_b() { return item; }

    public String func_82833_r() { return item.getName(); }

    /**
     * Gives only the name line; Minecraft's tooltip also adds lore and enchantments, and the item
     * id when advanced.
     */
    public List<String> func_82840_a(EntityPlayer player, boolean advanced) {
        List<String> lines = new ArrayList<>();
        lines.add(func_82833_r());
        return lines;
    }
}
