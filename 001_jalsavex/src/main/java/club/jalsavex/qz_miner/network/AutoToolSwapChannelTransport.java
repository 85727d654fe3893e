/*
 * Sends the client's auto-tool-swap messages to the server over MyMod.network and reports, by its
 * boolean, whether anything was handed over.
 */
package club.jalsavex.qz_miner.network;

import club.jalsavex.qz_miner.MyMod;
import club.jalsavex.qz_miner.client.ClientConnectionLifecycle;
import club.jalsavex.qz_miner.client.toolswap.AutoToolSwapClientTransport;
import club.jalsavex.qz_miner.toolswap.protocol.AutoToolSwapIntent;

import cpw.mods.fml.common.network.simpleimpl.IMessage;

/** The auto-tool-swap inputs on the mod's channel; nothing is sent without a connection. */
public final class AutoToolSwapChannelTransport implements AutoToolSwapClientTransport {
    @Override
    public boolean sendRoundStart(long seq) {
        return send(new PacketAutoToolSwapRoundStart(seq));
    }

    @Override
    public boolean sendIntent(AutoToolSwapIntent intent) {
        // The intent goes out as it is, so AutoToolSwapIntent is itself a network message.
        return send(intent);
    }

    private static boolean send(IMessage message) {
        // False means nothing was sent, because the channel is not registered or the connection is
        // not active. True only means the message was handed to sendToServer, not that the server
        // received it.
        if (MyMod.network == null || !ClientConnectionLifecycle.capture().isConnectionActive()) return false;
        MyMod.network.sendToServer(message);
        return true;
    }
}
