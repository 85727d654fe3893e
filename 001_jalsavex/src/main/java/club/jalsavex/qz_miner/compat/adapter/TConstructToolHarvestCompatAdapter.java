/*
 * Decides harvest permission for an item whose class, or a superclass, has the name held in
 * HARVEST_TOOL_TYPE. The match is by name, so that class need not be loadable here. Items outside
 * that hierarchy get NOT_APPLICABLE. A match asks the item itself through canHarvestBlock. Null
 * inputs, an unresolved hierarchy walk, or an exception from that call yield UNRESOLVED.
 */
package club.jalsavex.qz_miner.compat.adapter;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

public final class TConstructToolHarvestCompatAdapter implements ToolHarvestCompatAdapter {

    private static final String HARVEST_TOOL_TYPE = "tconstruct.library.tools.HarvestTool";

    @Override
    public Result evaluate(Item item, ItemStack stack, Block target) {
        if (item == null || stack == null || target == null) {
            return Result.UNRESOLVED;
        }
        ClassNameCompatSupport.HierarchyMatch hierarchyMatch =
            ClassNameCompatSupport.matchesHierarchyName(item.getClass(), HARVEST_TOOL_TYPE);
        if (hierarchyMatch == ClassNameCompatSupport.HierarchyMatch.NO_MATCH) {
            return Result.NOT_APPLICABLE;
        }
        if (hierarchyMatch != ClassNameCompatSupport.HierarchyMatch.MATCH) {
            return Result.UNRESOLVED;
        }
        try {
            return item.canHarvestBlock(target, stack) ? Result.ALLOW : Result.DENY;
        } catch (SecurityException ignored) {
            return Result.UNRESOLVED;
        } catch (RuntimeException | LinkageError ignored) {
            return Result.UNRESOLVED;
        }
    }
}
