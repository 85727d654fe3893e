/*
 * Immutable coordinate used as the key in visited sets and frontier queues, so equality and
 * hashing depend only on x, y and z.
 */
package club.jalsavex.qz_miner.chain.planner;

/** A block coordinate; two targets are equal when their coordinates are. */
public final class ChainTarget {
    private final int x;
    private final int y;
    private final int z;

    public ChainTarget(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ChainTarget)) return false;
        ChainTarget target = (ChainTarget) other;
        return x == target.x && y == target.y && z == target.z;
    }

    @Override
    public int hashCode() {
        // Example: (1, 2, 3) hashes to (1 * 31 + 2) * 31 + 3 = 1026; for large coordinates the int
        // overflow only wraps the hash, which a HashSet tolerates.
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
