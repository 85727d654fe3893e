// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.server;

import net.minecraft.server.management.ServerConfigurationManager;
import net.minecraft.world.WorldServer;

/** The running server: the last one made, with its players and its tick counter. */
public class MinecraftServer {
    private static volatile MinecraftServer current;

    private final ServerConfigurationManager players = new ServerConfigurationManager();
    /**
     * Only the overworld; Forge also loads other registered dimensions on demand.
     */
    private final WorldServer world = new WorldServer();
    private volatile int ticks;

    public MinecraftServer() { current = this; }

    public static MinecraftServer func_71276_C() { return current; }

    public ServerConfigurationManager func_71203_ab() { return players; }

    /** The world of the dimension; the stand-in has the overworld (0) only. */
    public WorldServer func_71218_a(int dimension) { return dimension == 0 ? world : null; }

    /** Ticks run so far. */
    public int func_71259_af() { return ticks; }

    /** Counts one server tick. */
    public void tick() { ticks++; }

    /** Stops the server; there is no running server afterwards. */
    public void stop() {
        if (current == this) current = null;
    }
}
