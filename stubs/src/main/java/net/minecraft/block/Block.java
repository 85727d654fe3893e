// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.block;

import net.minecraft.util.RegistryNamespaced;

/** A kind of block, known by its registry name; Forge's harvest facts say which tool breaks it. */
public class Block {
    public static final RegistryNamespaced field_149771_c = new RegistryNamespaced();

    private final String name;
    private final String harvestTool;
    private final int harvestLevel;

    /** A block harvested by the tool class at the level, or by hand when the tool is null. */
    public Block(String name, String harvestTool, int harvestLevel) {
        this.name = name;
        this.harvestTool = harvestTool;
        this.harvestLevel = harvestLevel;
    }

    /** The unlocalized name, tile.NAME. */
    public String func_149739_a() { return "tile." + name; }

    /** The block registered under the name, with or without the minecraft: domain, or null. */
    public static Block func_149684_b(String name) {
        Object block = field_149771_c.func_82594_a(name.indexOf(':') < 0 ? "minecraft:" + name : name);
        return block instanceof Block b ? b : null;
    }

    /**
     * The metadata is ignored in this stub; Forge keeps a separate harvest tool and level for each
     * metadata value.
     */
    public String getHarvestTool(int metadata) { return harvestTool; }

    public int getHarvestLevel(int metadata) { return harvestTool == null ? -1 : harvestLevel; }

    @Override public String toString() { return name; }
}
