// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.network.NetHandlerPlayClient;

/** The client's end of the player's actions on the world. */
public class PlayerControllerMP {
    private final NetHandlerPlayClient connection;

    public PlayerControllerMP(NetHandlerPlayClient connection) { this.connection = connection; }

    /**
     * onPlayerDestroyBlock: the player has dug out the block. The dig reaches the server at once, whose
     * player breaks it through its ItemInWorldManager, and the client's world, which mirrors the
     * server's, shows the outcome; true when the block was destroyed.
     */
    public boolean func_78751_a(int x, int y, int z, int side) {
        // Breaks the block at once through the server player's ItemInWorldManager and ignores
        // side, unlike Minecraft, which clears it in the client world.
        return connection.server.field_147369_b.field_71134_c.func_73084_b(x, y, z);
    }
}
