// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package cpw.mods.fml.common.network.simpleimpl;

import cpw.mods.fml.relauncher.Side;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;

/**
 * One channel. A message is written as its discriminator byte and its toBytes payload, read back into a
 * fresh instance with fromBytes on the receiving side and handed to that side's handler; a reply goes
 * back the same way.
 */
public class SimpleNetworkWrapper {
    private final String name;
    private final Map<Class<?>, Integer> discriminators = new HashMap<>();
    private final Map<Integer, Class<? extends IMessage>> types = new HashMap<>();
    private final Map<Side, Map<Integer, IMessageHandler<IMessage, ? extends IMessage>>> handlers = new EnumMap<>(Side.class);

    public SimpleNetworkWrapper(String name) { this.name = name; }

    @SuppressWarnings("unchecked")
    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
            Class<? extends IMessageHandler<REQ, REPLY>> handler, Class<REQ> type, int discriminator, Side side) {
        try {
            registerMessage(handler.getDeclaredConstructor().newInstance(), type, discriminator, side);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create message handler " + handler.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
            IMessageHandler<? super REQ, ? extends REPLY> handler, Class<REQ> type, int discriminator, Side side) {
        discriminators.put(type, discriminator);
        types.put(discriminator, type);
        handlers.computeIfAbsent(side, s -> new HashMap<>())
                .put(discriminator, (IMessageHandler<IMessage, ? extends IMessage>) handler);
    }

    public void sendToServer(IMessage message) {
        NetHandlerPlayClient client = Minecraft.func_71410_x().func_147114_u();
        if (client == null) throw new IllegalStateException("channel " + name + ": not connected");
        deliver(message, new MessageContext(client.server, null, Side.SERVER));
    }

    public void sendTo(IMessage message, EntityPlayerMP player) {
        NetHandlerPlayServer server = player.field_71135_a;
        if (server == null || server.client == null) return;
        deliver(message, new MessageContext(null, server.client, Side.CLIENT));
    }

    /**
     * The message never leaves the process: the handler runs on the sending thread before the send
     * call returns, unlike FML, which writes it to the connection and handles it on a network
     * thread at the other end.
     */
    private void deliver(IMessage message, MessageContext context) {
        Integer discriminator = discriminators.get(message.getClass());
        if (discriminator == null) throw new IllegalArgumentException("unregistered message " + message.getClass().getName());
        ByteBuf buf = Unpooled.buffer();
        buf.writeByte(discriminator);
        message.toBytes(buf);
        int id = buf.readUnsignedByte();
        IMessageHandler<IMessage, ? extends IMessage> handler =
                handlers.getOrDefault(context.side, Map.of()).get(id);
        if (handler == null) throw new IllegalStateException("channel " + name + ": no " + context.side + " handler for " + id);
        IMessage received;
        try {
            received = types.get(id).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create message " + types.get(id).getName(), e);
        }
        received.fromBytes(buf);
        IMessage reply = handler.onMessage(received, context);
        if (reply == null) return;
        if (context.side == Side.SERVER) sendTo(reply, context.getServerHandler().field_147369_b);
        else deliver(reply, new MessageContext(context.getClientHandler().server, null, Side.SERVER));
    }
}
