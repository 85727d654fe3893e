// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.world;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;

/** Blocks with their metadata by position; every position that holds nothing is air. */
public class World {
    private record Cell(Block block, int metadata) {}

    public boolean field_72995_K;
    private final Map<Long, Cell> cells;

    /** A fresh world. */
    protected World(boolean remote) {
        this.field_72995_K = remote;
        this.cells = new ConcurrentHashMap<>();
    }

    /** Another view of the blocks of the given world, as the client sees them. */
    protected World(World shared, boolean remote) {
        this.field_72995_K = remote;
        this.cells = shared.cells;
    }

    private static long key(int x, int y, int z) { return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | y & 0xFFF; }

    public Block func_147439_a(int x, int y, int z) {
        Cell cell = cells.get(key(x, y, z));
        return cell == null ? Blocks.field_150350_a : cell.block;
    }

    public int func_72805_g(int x, int y, int z) {
        Cell cell = cells.get(key(x, y, z));
        return cell == null ? 0 : cell.metadata;
    }

    public boolean func_147437_c(int x, int y, int z) { return func_147439_a(x, y, z) == Blocks.field_150350_a; }

    public boolean func_147468_f(int x, int y, int z) { return func_147465_d(x, y, z, Blocks.field_150350_a, 0, 3); }

    public boolean func_147465_d(int x, int y, int z, Block block, int metadata, int flags) {
        if (block == Blocks.field_150350_a) return cells.remove(key(x, y, z)) != null;
        // Accepts any y, ignores flags and returns true even when nothing changes, unlike
        // Minecraft's setBlock.
        cells.put(key(x, y, z), new Cell(block, metadata));
        return true;
    }
}
