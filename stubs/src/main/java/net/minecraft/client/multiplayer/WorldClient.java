// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.World;

/** The client's view of the integrated server's world: the same blocks, seen as remote. */
public class WorldClient extends World {
    /**
     * Shares the server's blocks, unlike Minecraft's separate client world.
     */
    public WorldClient(World server) { super(server, true); }
}
