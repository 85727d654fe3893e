// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.item;

import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.util.RegistryNamespaced;

public class Item {
    public static final RegistryNamespaced field_150901_e = new RegistryNamespaced();

    private final String name;

    public Item(String name) { this.name = name; }

    /** The item registered under the block's name, or null for a block without one (air). */
    public static Item func_150898_a(Block block) {
        Object item = field_150901_e.func_82594_a(Block.field_149771_c.func_148750_c(block));
        return item instanceof Item i ? i : null;
    }

    /** The name shown for a stack of this item. */
    public String getName() { return name; }

    /** A plain item harvests no block by itself; tools override this. */
    public boolean canHarvestBlock(Block block, ItemStack stack) { return false; }

    /** Forge: the item's level for the tool class, -1 when it is no such tool. */
    public int getHarvestLevel(ItemStack stack, String toolClass) { return -1; }

    /** Forge: the tool classes the item belongs to. */
    public Set<String> getToolClasses(ItemStack stack) { return Set.of(); }

    /** The dig speed against the block: 1 for anything that is not its tool. */
    public float func_150893_a(ItemStack stack, Block block) { return 1.0F; }

    /**
     * Always false here; Forge's default shows the bar for any damaged stack.
     */
    public boolean showDurabilityBar(ItemStack stack) { return false; }

    public double getDurabilityForDisplay(ItemStack stack) { return 0.0D; }
}
