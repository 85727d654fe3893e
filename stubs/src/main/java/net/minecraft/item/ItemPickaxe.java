// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.item;

public class ItemPickaxe extends ItemTool {
    public ItemPickaxe(String name, int level, float speed) { super(name, "pickaxe", level, speed); }
}
