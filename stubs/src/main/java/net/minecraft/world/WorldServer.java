// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.world;

/** The integrated server's world. */
public class WorldServer extends World {
    public WorldServer() { super(false); }
}
