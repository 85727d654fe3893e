/*
 * Carries a client's chosen chain sub-mode to the server as one int ordinal and applies it on the
 * server main thread. The handler captures the player's UUID, a weak reference to the player and
 * the ordinal. It then dispatches a task that first checks the player is still the one registered
 * under that UUID, and only then updates the shared chain state service. A ModeSwitched event is
 * published only when the stored sub-mode actually changes.
 */
package club.jalsavex.qz_miner.network;

import club.jalsavex.qz_miner.MyMod;
import club.jalsavex.qz_miner.chain.eventbus.ChainTickSource;
import club.jalsavex.qz_miner.chain.eventbus.event.ModeSwitched;
import club.jalsavex.qz_miner.chain.mode.ChainMode;
import club.jalsavex.qz_miner.chain.mode.ChainSubMode;
import club.jalsavex.qz_miner.chain.state.ChainPlayerState;
import club.jalsavex.qz_miner.thread.ServerMainThreadDispatcher;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import java.lang.ref.WeakReference;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;

public class PacketChainSubModeSwitch implements IMessage {
    /**
     * Ordinal of ChainSubMode, or -1 for no sub-mode, sent as a single 4-byte int.
     */
    public int subModeOrdinal;

    public PacketChainSubModeSwitch() {
    }

    public PacketChainSubModeSwitch(ChainSubMode subMode) {
        // A null sub-mode is encoded as -1, which resolveSubMode turns back into null.
        this.subModeOrdinal = subMode == null ? -1 : subMode.ordinal();
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        subModeOrdinal = buf.readInt();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(subModeOrdinal);
    }

    /**
     * Out-of-range ordinals give null instead of throwing; for example -1, or 5 when there are
     * only three constants.
     */
    static ChainSubMode resolveSubMode(int ordinal) {
        ChainSubMode[] subModes = ChainSubMode.values();
        return ordinal >= 0 && ordinal < subModes.length ? subModes[ordinal] : null;
    }

    public static class Handler implements IMessageHandler<PacketChainSubModeSwitch, IMessage> {
        @Override
        public IMessage onMessage(PacketChainSubModeSwitch message, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            if (player == null) {
                return null;
            }

            // 保存玩家UUID用于线程安全检查
            UUID playerId = player.func_110124_au();
            // A weak reference keeps the queued task from holding a disconnected player in memory.
            WeakReference<EntityPlayerMP> playerRef = new WeakReference<>(player);
            int subModeOrdinal = message.subModeOrdinal;
            ServerMainThreadDispatcher.run(() -> {
                EntityPlayerMP candidate = playerRef.get();
                EntityPlayer persistentPlayer = MyMod.playerManager == null ? null : MyMod.playerManager.getPlayer(playerId);
                // The identity check drops the task when the entity is stale, for example when a
                // newer player object is registered under the same UUID.
                if (MyMod.chainStateService == null || candidate == null || persistentPlayer != candidate) {
                    return;
                }
                ChainSubMode subMode = resolveSubMode(subModeOrdinal);
                ChainPlayerState state = MyMod.chainStateService.getOrCreatePlayerState(playerId);
                ChainSubMode previous = state.getSelectedSubMode();
                MyMod.chainStateService.setPlayerSelectedSubMode(playerId, subMode);
                // The stored state is read back after the setter, so no event is published when
                // the selection ends up unchanged.
                if (state.getSelectedSubMode() == previous) {
                    return;
                }
                if (MyMod.chainEventBus != null) {
                    ChainMode newMode = state.getSelectedMode();
                    ChainSubMode newSubMode = state.getSelectedSubMode();
                    // A cleared selection is reported as CHAIN_BASE.
                    if (newSubMode == null) {
                        newSubMode = ChainSubMode.CHAIN_BASE;
                    }
                    // The round id is 0 when the tool swap round service is absent.
                    long roundId = MyMod.autoToolSwapRoundService == null
                            ? 0L
                            : MyMod.autoToolSwapRoundService.currentRoundId(playerId, candidate);
                    MyMod.chainEventBus.publish(new ModeSwitched(
                        playerId, roundId, 0, ChainTickSource.currentServerTick(), ChainTickSource.nowNanos(), newMode, newSubMode));
                }
            });
            // No reply packet is sent.
            return null;
        }
    }
}
