/*
 * Contract for a harvest check on an item, stack and target block, answering with one of four
 * Result values.
 */
package club.jalsavex.qz_miner.compat.adapter;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

public interface ToolHarvestCompatAdapter {

    Result evaluate(Item item, ItemStack stack, Block target);

    enum Result {
        NOT_APPLICABLE,
        ALLOW,
        DENY,
        UNRESOLVED
    }
}
