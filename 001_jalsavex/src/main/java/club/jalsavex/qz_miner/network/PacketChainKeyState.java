/*
 * Carries the chain key's pressed state from client to server. The handler records it for the
 * sender's UUID in the chain state service.
 */
package club.jalsavex.qz_miner.network;

import club.jalsavex.qz_miner.MyMod;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

/** Client to server: whether the player holds the chain key, sent whenever that changes. */
public class PacketChainKeyState implements IMessage {
    public boolean pressed;

    public PacketChainKeyState() {
    }

    public PacketChainKeyState(boolean pressed) {
        this.pressed = pressed;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // One byte, the same in both directions.
        pressed = buf.readBoolean();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeBoolean(pressed);
    }

    public static class Handler implements IMessageHandler<PacketChainKeyState, IMessage> {
        @Override
        public IMessage onMessage(PacketChainKeyState message, MessageContext ctx) {
            // A single flag, so it is set at once; a break later in the same tick already sees it.
            if (MyMod.chainStateService != null) {
                // Set straight from the network thread rather than through
                // ServerMainThreadDispatcher; when the service is absent, the message is ignored.
                MyMod.chainStateService.setPlayerChainKeyPressed(ctx.getServerHandler().field_147369_b.func_110124_au(), message.pressed);
            }
            return null;
        }
    }
}
