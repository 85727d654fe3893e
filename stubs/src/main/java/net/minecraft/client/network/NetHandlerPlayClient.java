// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.client.network;

import net.minecraft.network.NetHandlerPlayServer;

public class NetHandlerPlayClient {
    /** The server end of this connection. */
    public final NetHandlerPlayServer server;

    public NetHandlerPlayClient(NetHandlerPlayServer server) {
        this.server = server;
        // Links both ends directly; Minecraft's handlers talk through a network manager.
        server.client = this;
    }
}
