// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.item;

public class ItemAxe extends ItemTool {
    public ItemAxe(String name, int level, float speed) { super(name, "axe", level, speed); }
}
