// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package cpw.mods.fml.common.network;

import cpw.mods.fml.common.eventhandler.Event;

public class FMLNetworkEvent extends Event {
    /** The client has joined a server. */
    public static class ClientConnectedToServerEvent extends FMLNetworkEvent {
        public final boolean isLocal;

        public ClientConnectedToServerEvent(boolean isLocal) { this.isLocal = isLocal; }
    }

    /** The client has left the server. */
    public static class ClientDisconnectionFromServerEvent extends FMLNetworkEvent {
    }
}
