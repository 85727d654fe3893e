/*
 * Carries a player's ordered tool selector strings from client to server and hands them to the
 * auto-tool-swap round service. toBytes and fromBytes share one wire format, an int count followed
 * by length-prefixed UTF-8 strings, so the two must always change together; the nested Handler
 * applies the decoded list when it arrives.
 */
package club.jalsavex.qz_miner.toolswap.protocol;

import club.jalsavex.qz_miner.MyMod;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A small client input to the server's auto-tool-swap, sent through the client transport: the
 * player's ordered tool selectors.
 */
public final class AutoToolSwapIntent implements IMessage {
    public List<String> prioritySelectors = new ArrayList<>();

    public AutoToolSwapIntent() {
    }

    public AutoToolSwapIntent(List<String> prioritySelectors) {
        // Copies the list, so later changes to the caller's list do not reach the message.
        this.prioritySelectors = new ArrayList<>(prioritySelectors);
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        prioritySelectors = new ArrayList<>();
        // A zero or negative count yields an empty list.
        for (int i = buf.readInt(); i > 0; i--) {
            int length = buf.readInt();
            // Rejects negative lengths and lengths beyond the remaining bytes before allocating,
            // e.g. a length of 1000 with 10 readable bytes throws instead of creating a large
            // array.
            if (length < 0 || length > buf.readableBytes()) {
                throw new IllegalArgumentException("Invalid selector length: " + length);
            }
            byte[] bytes = new byte[length];
            buf.readBytes(bytes);
            prioritySelectors.add(new String(bytes, StandardCharsets.UTF_8));
        }
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(prioritySelectors.size());
        for (String selector : prioritySelectors) {
            byte[] bytes = selector.getBytes(StandardCharsets.UTF_8);
            buf.writeInt(bytes.length);
            buf.writeBytes(bytes);
        }
    }

    public static class Handler implements IMessageHandler<AutoToolSwapIntent, IMessage> {
        @Override
        public IMessage onMessage(AutoToolSwapIntent message, MessageContext ctx) {
            // Without the service the selectors are dropped; either way null is returned, so no
            // reply message is sent.
            if (MyMod.autoToolSwapRoundService != null) {
                MyMod.autoToolSwapRoundService.setPrioritySelectors(ctx.getServerHandler().field_147369_b.func_110124_au(), message.prioritySelectors);
            }
            return null;
        }
    }
}
