/*
 * Tells the client which hotbar slot the server moved the player to. The handler checks the
 * connection and then sets the slot on the client thread, so both sides hold the same item.
 */
package club.jalsavex.qz_miner.network;

import club.jalsavex.qz_miner.client.ClientConnectionLifecycle;
import club.jalsavex.qz_miner.client.ClientMainThreadDispatcher;
import club.jalsavex.qz_miner.client.toolswap.ClientAutoToolSwapPacketDispatch;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.client.Minecraft;

/** Server to client: auto-tool-swap selected this hotbar slot for the player's next block. */
public class PacketAutoToolSwapSlot implements IMessage {
    public int slot;

    public PacketAutoToolSwapSlot() {
    }

    public PacketAutoToolSwapSlot(int slot) {
        this.slot = slot;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Four bytes, read in the order toBytes writes them.
        slot = buf.readInt();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(slot);
    }

    public static class Handler implements IMessageHandler<PacketAutoToolSwapSlot, IMessage> {
        @Override
        public IMessage onMessage(PacketAutoToolSwapSlot message, MessageContext ctx) {
            // A slot from a connection that has ended since is dropped.
            ClientAutoToolSwapPacketDispatch.dispatch(ClientConnectionLifecycle.capture(), ClientConnectionLifecycle.GATE,
                    ClientMainThreadDispatcher::tryRun, () -> {
                        // Runs on the client thread; when there is no client player, the slot is
                        // not applied.
                        Minecraft minecraft = Minecraft.func_71410_x();
                        // Written as received; AutoToolSwapRoundService.selectTool sends only
                        // hotbar indexes 0 to 8.
                        if (minecraft.field_71439_g != null) minecraft.field_71439_g.field_71071_by.field_70461_c = message.slot;
                    });
            return null;
        }
    }
}
