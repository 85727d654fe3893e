// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.init;

import net.minecraft.block.Block;
import net.minecraft.item.Item;

/** The blocks of the stand-in world, registered under their minecraft: names, each but air with an item of that name. */
public final class Blocks {
    public static final Block field_150350_a = register("air", null, 0);
    public static final Block field_150348_b = register("stone", "pickaxe", 0);
    public static final Block field_150349_c = register("grass", "shovel", 0);
    public static final Block field_150346_d = register("dirt", "shovel", 0);
    public static final Block field_150352_o = register("gold_ore", "pickaxe", 2);
    public static final Block field_150366_p = register("iron_ore", "pickaxe", 1);
    public static final Block field_150365_q = register("coal_ore", "pickaxe", 0);
    public static final Block field_150364_r = register("log", "axe", 0);
    public static final Block field_150362_t = register("leaves", null, 0);

    private Blocks() {}

    private static Block register(String name, String tool, int level) {
        Block block = new Block(name, tool, level);
        Block.field_149771_c.register("minecraft:" + name, block);
        // Minecraft gives each block an ItemBlock, with a translated display name, rather than a
        // plain Item that carries the bare name.
        if (!name.equals("air")) Item.field_150901_e.register("minecraft:" + name, new Item(name));
        return block;
    }
}
