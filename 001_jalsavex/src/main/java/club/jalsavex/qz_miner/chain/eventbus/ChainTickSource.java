/*
 * Supplies the two time values that chain events carry, matching the serverTick and nanos fields
 * of ModeSwitched.
 */
package club.jalsavex.qz_miner.chain.eventbus;

import net.minecraft.server.MinecraftServer;

/** Time stamps for chain events: the server's tick counter and a monotonic clock. */
public final class ChainTickSource {
    private ChainTickSource() {}

    /** 0 when no server is running. */
    public static long currentServerTick() {
        MinecraftServer server = MinecraftServer.func_71276_C();
        return server == null ? 0L : server.func_71259_af();
    }

    public static long nowNanos() {
        // nanoTime only measures intervals within one JVM, so these values cannot be compared
        // across restarts or with the tick counter.
        return System.nanoTime();
    }
}
