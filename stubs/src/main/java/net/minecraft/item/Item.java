// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.item;

import net.minecraft.block.Block;
import net.minecraft.util.RegistryNamespaced;

public class Item {
    public static final RegistryNamespaced field_150901_e = new RegistryNamespaced();

    private final String name;

    public Item(String name) { this.name = name; }

    /** The name shown for a stack of this item. */
    public String getName() { return name; }

    /** A plain item harvests no block by itself; tools override this. */
    public boolean canHarvestBlock(Block block, ItemStack stack) { return false; }

    public boolean showDurabilityBar(ItemStack stack) { return false; }

    public double getDurabilityForDisplay(ItemStack stack) { return 0.0D; }
}
