// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package cpw.mods.fml.common.network.simpleimpl;

import cpw.mods.fml.relauncher.Side;

import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.network.NetHandlerPlayServer;

public class MessageContext {
    public final Side side;
    private final NetHandlerPlayServer server;
    private final NetHandlerPlayClient client;

    public MessageContext(NetHandlerPlayServer server, NetHandlerPlayClient client, Side side) {
        this.server = server;
        this.client = client;
        this.side = side;
    }

    public NetHandlerPlayServer getServerHandler() { return server; }

    public NetHandlerPlayClient getClientHandler() { return client; }
}
