/*
 * Carries the server's chain radius and block cap together with the phase, matched count and
 * executed count of a round. The sender reads the limits from the server config when it builds the
 * packet. The receiver hops to the client thread and drops facts from an ended connection. It then
 * stores the limits and matched count in the client chain state, marks the server facts received,
 * and publishes a presentation header when a projection is installed.
 */
package club.jalsavex.qz_miner.network;

import club.jalsavex.qz_miner.MyMod;
import club.jalsavex.qz_miner.chain.client.ChainPreviewState;
import club.jalsavex.qz_miner.chain.client.projection.ChainPreviewPresentationHeader;
import club.jalsavex.qz_miner.chain.client.projection.ChainPreviewPresentationProjection;
import club.jalsavex.qz_miner.chain.statemachine.ChainPhase;
import club.jalsavex.qz_miner.client.ClientConnectionLifecycle;
import club.jalsavex.qz_miner.client.ClientMainThreadDispatcher;
import club.jalsavex.qz_miner.client.settings.ClientServerConfigFacts;
import club.jalsavex.qz_miner.config.ConfigBootstrap;
import club.jalsavex.qz_miner.config.ConfigValueBridge;
import club.jalsavex.qz_miner.config.QzMinerConfigSchema;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

/**
 * Server to client: the limits the server runs with, and the phase and counts of the player's
 * chain round. Sent at login and when a round starts and ends.
 */
public class PacketChainRoundState implements IMessage {
    public int chainRadius;
    public int chainMaxBlocks;
    /**
     * A ChainPhase ordinal, so both sides need the same ChainPhase declaration order, because the
     * receiver indexes values() with it.
     */
    public int phaseOrdinal;
    public int matchedCount;
    public int executedCount;

    public PacketChainRoundState() {
    }

    public PacketChainRoundState(ChainPhase phase, int matchedCount, int executedCount) {
        // The limits are not parameters; they are read through ConfigValueBridge when the packet
        // is built, and intValue() drops any fraction, so 8.7 is sent as 8.
        this.chainRadius = ConfigValueBridge.get(QzMinerConfigSchema.CHAIN_RADIUS).intValue();
        this.chainMaxBlocks = ConfigValueBridge.get(QzMinerConfigSchema.CHAIN_MAX_BLOCKS).intValue();
        this.phaseOrdinal = phase.ordinal();
        this.matchedCount = matchedCount;
        this.executedCount = executedCount;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Twenty bytes as five ints, in exactly the order toBytes writes them.
        chainRadius = buf.readInt();
        chainMaxBlocks = buf.readInt();
        phaseOrdinal = buf.readInt();
        matchedCount = buf.readInt();
        executedCount = buf.readInt();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(chainRadius);
        buf.writeInt(chainMaxBlocks);
        buf.writeInt(phaseOrdinal);
        buf.writeInt(matchedCount);
        buf.writeInt(executedCount);
    }

    public static class Handler implements IMessageHandler<PacketChainRoundState, IMessage> {
        @Override
        public IMessage onMessage(PacketChainRoundState message, MessageContext ctx) {
            // Facts of a connection that has ended since are dropped.
            ClientConnectionLifecycle.Token token = ClientConnectionLifecycle.capture();
            // The token was captured on the network thread before this hop, so the check below
            // sees whether the connection changed while the task waited.
            ClientMainThreadDispatcher.tryRun(() -> {
                // A reconnect between receipt and run gives a new generation, and the whole packet
                // is dropped, including the received() call.
                if (ClientConnectionLifecycle.capture().connectionGeneration() != token.connectionGeneration()) return;
                if (MyMod.chainStateService != null) {
                    // The executed count is not stored here; it only reaches the presentation
                    // header.
                    MyMod.chainStateService.getClientState().setServerFacts(message.chainRadius, message.chainMaxBlocks, message.matchedCount);
                }
                ClientServerConfigFacts.received(token);
                ChainPreviewPresentationProjection projection = ChainPreviewPresentationProjection.installed();
                if (projection != null) {
                    // Whether execution progress shows comes from the local client config, not
                    // from the packet.
                    boolean progress = ConfigBootstrap.document().get(QzMinerConfigSchema.CLIENT_PREVIEW_EXECUTION_PROGRESS);
                    // Only phase, matched count, progress flag and executed count come from the
                    // round; every other header field is a fixed false, NONE, zero or empty
                    // string.
                    projection.publish(new ChainPreviewPresentationHeader(ChainPhase.values()[message.phaseOrdinal], false,
                            ChainPreviewState.CancelReason.NONE, false, message.matchedCount, false, false,
                            ChainPreviewState.TruncationReason.NONE, 0, progress, message.executedCount, false, "", ""));
                }
            });
            return null;
        }
    }
}
