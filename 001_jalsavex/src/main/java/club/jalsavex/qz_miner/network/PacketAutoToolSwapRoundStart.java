/*
 * Carries a round-start counter from client to server. The handler queues the start of a new
 * auto-tool-swap round for the sending player on the server thread.
 */
package club.jalsavex.qz_miner.network;

import club.jalsavex.qz_miner.MyMod;
import club.jalsavex.qz_miner.thread.ServerMainThreadDispatcher;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;

/** Client to server: the player destroyed a block with auto-tool-swap on; seq counts these on the client. */
public class PacketAutoToolSwapRoundStart implements IMessage {
    public long seq;

    /**
     * FML builds the packet with this constructor and then fills it through fromBytes.
     */
    public PacketAutoToolSwapRoundStart() {
    }

    public PacketAutoToolSwapRoundStart(long seq) {
        this.seq = seq;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Eight bytes, read in the order toBytes writes them.
        seq = buf.readLong();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeLong(seq);
    }

    public static class Handler implements IMessageHandler<PacketAutoToolSwapRoundStart, IMessage> {
        @Override
        public IMessage onMessage(PacketAutoToolSwapRoundStart message, MessageContext ctx) {
            // Read on the network thread and captured, so the queued task uses the entity that
            // sent the packet.
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            // On the main thread, so the round begins after the break it follows has started the chain round.
            ServerMainThreadDispatcher.run(() -> {
                // When the service is absent the packet does nothing, and the new round id is not
                // kept here.
                if (MyMod.autoToolSwapRoundService != null) MyMod.autoToolSwapRoundService.beginRound(player.func_110124_au(), player);
            });
            // Null means no reply message.
            return null;
        }
    }
}
