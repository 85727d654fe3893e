// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.item;

import java.util.Set;

import net.minecraft.block.Block;

/** A tool of one class (pickaxe, axe, ...) at a harvest level, digging its blocks faster. */
public class ItemTool extends Item {
    private final String toolClass;
    private final int level;
    private final float speed;

    public ItemTool(String name, String toolClass, int level, float speed) {
        super(name);
        this.toolClass = toolClass;
        this.level = level;
        this.speed = speed;
    }

    /** It harvests the blocks whose harvest tool is its class, up to its level. */
    @Override
    public boolean canHarvestBlock(Block block, ItemStack stack) {
        return toolClass.equals(block.getHarvestTool(0)) && block.getHarvestLevel(0) <= level;
    }

    @Override
    public int getHarvestLevel(ItemStack stack, String toolClass) { return this.toolClass.equals(toolClass) ? level : -1; }

    @Override
    public Set<String> getToolClasses(ItemStack stack) { return Set.of(toolClass); }

    @Override
    public float func_150893_a(ItemStack stack, Block block) { return toolClass.equals(block.getHarvestTool(0)) ? speed : 1.0F; }
}
