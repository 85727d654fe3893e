// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraftforge.oredict;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;

/** Forge's ore dictionary: names for item stacks, numbered in the order they are first used. */
public final class OreDictionary {
    /** A registered damage that covers every damage of the item. */
    public static final int WILDCARD_VALUE = Short.MAX_VALUE;

    private static final List<String> names = new ArrayList<>();
    private static final List<List<ItemStack>> ores = new ArrayList<>();

    // The vanilla entries for the blocks of the stand-in world.
    static {
        registerOre("logWood", new ItemStack(Blocks.field_150364_r, 1, WILDCARD_VALUE));
        registerOre("treeLeaves", new ItemStack(Blocks.field_150362_t, 1, WILDCARD_VALUE));
        registerOre("oreGold", new ItemStack(Blocks.field_150352_o, 1, 0));
        registerOre("oreIron", new ItemStack(Blocks.field_150366_p, 1, 0));
        registerOre("oreCoal", new ItemStack(Blocks.field_150365_q, 1, 0));
        registerOre("stone", new ItemStack(Blocks.field_150348_b, 1, 0));
    }

    private OreDictionary() {}

    public static synchronized void registerOre(String name, ItemStack ore) {
        if (!names.contains(name)) {
            names.add(name);
            ores.add(new ArrayList<>());
        }
        ores.get(names.indexOf(name)).add(ore);
    }

    /** The ids of the names the stack is registered under, by its item and damage; a stack needs an item. */
    public static synchronized int[] getOreIDs(ItemStack stack) {
        if (stack == null || stack.func_77973_b() == null) throw new IllegalArgumentException("a stack without an item has no ore names");
        return IntStream.range(0, names.size()).filter(id -> ores.get(id).stream().anyMatch(ore -> ore.func_77973_b() == stack.func_77973_b()
                && (ore.func_77960_j() == WILDCARD_VALUE || ore.func_77960_j() == stack.func_77960_j()))).toArray();
    }

    public static synchronized String getOreName(int id) { return id >= 0 && id < names.size() ? names.get(id) : "Unknown"; }
}
