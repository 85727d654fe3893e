package club.jalsavex.qz_miner.chain.statemachine;

import club.jalsavex.qz_miner.MyMod;
import club.jalsavex.qz_miner.chain.mode.ChainMode;
import club.jalsavex.qz_miner.chain.mode.ChainModeRegistry;
import club.jalsavex.qz_miner.chain.mode.ChainSubMode;
import club.jalsavex.qz_miner.chain.planner.AreaScanTraverser;
import club.jalsavex.qz_miner.chain.planner.BudgetedChainTraverser;
import club.jalsavex.qz_miner.chain.planner.ChainBaseTraverser;
import club.jalsavex.qz_miner.chain.planner.ChainSearchContext;
import club.jalsavex.qz_miner.chain.planner.ChainTarget;
import club.jalsavex.qz_miner.chain.planner.ChainTargetMatcher;
import club.jalsavex.qz_miner.chain.planner.LoggingFloodFillTraverser;
import club.jalsavex.qz_miner.chain.planner.TraversalStepResult;
import club.jalsavex.qz_miner.chain.state.ChainPlayerState;
import club.jalsavex.qz_miner.config.ConfigValueBridge;
import club.jalsavex.qz_miner.config.QzMinerConfigSchema;
import club.jalsavex.qz_miner.network.PacketChainRoundState;
import club.jalsavex.qz_miner.objectgroup.ObjectSelectors;
import club.jalsavex.qz_miner.parallel.ParallelTickControl;
import club.jalsavex.qz_miner.thread.ServerMainThreadDispatcher;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;
import net.minecraftforge.event.world.BlockEvent;

/**
 * Server side of chain mining. A block that a player breaks with the chain key held starts a
 * round: the selected sub-mode's traverser searches from it over the next server ticks within the
 * tick budget, and each target it accepts is broken as the player would break it.
 */
public final class ChainRoundService {
    private final Map<UUID, Round> rounds = new ConcurrentHashMap<>();
    /** Set while a round breaks a block, so that its own break events start no round. */
    private boolean breaking;

    @SubscribeEvent
    public void onBreak(BlockEvent.BreakEvent event) {
        if (breaking || event.world.field_72995_K || !(event.getPlayer() instanceof EntityPlayerMP) || MyMod.chainStateService == null) return;
        EntityPlayerMP player = (EntityPlayerMP) event.getPlayer();
        ChainPlayerState state = MyMod.chainStateService.getOrCreatePlayerState(player.func_110124_au());
        if (!state.isChainKeyPressed()) return;
        // Tools swap in this round only once the player's client starts a swap round after the break.
        if (MyMod.autoToolSwapRoundService != null) MyMod.autoToolSwapRoundService.endRound(player.func_110124_au());
        rounds.put(player.func_110124_au(), new Round(player, event.world, new ChainTarget(event.x, event.y, event.z),
                state.getSelectedSubMode() == null ? ChainModeRegistry.nextSubMode(state.getSelectedMode(), null) : state.getSelectedSubMode(), event.block, event.blockMetadata));
        send(player, ChainPhase.PLANNING, 0, 0);
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ServerMainThreadDispatcher.drain();
        // All rounds of a tick share one soft deadline.
        boolean slice = "slice".equals(ConfigValueBridge.get(QzMinerConfigSchema.PARALLEL_BUDGET_MODE));
        double budgetMs = ConfigValueBridge.get(slice ? QzMinerConfigSchema.PARALLEL_SLICE_BUDGET_MS : QzMinerConfigSchema.TICK_BUDGET_MS);
        ParallelTickControl control = new ParallelTickControl((long) (budgetMs * 1_000_000L), System::nanoTime);
        for (Round round : rounds.values()) {
            // A round ends with its player: gone, or replaced by a new entity after a relog.
            boolean online = MyMod.playerManager != null && MyMod.playerManager.getPlayer(round.player.func_110124_au()) == round.player;
            TraversalStepResult result = online ? round.traverser.step(round.context, control, round.matcher, round::breakTarget)
                    : TraversalStepResult.TERMINATED;
            if (result == TraversalStepResult.COMPLETED || result == TraversalStepResult.TERMINATED) {
                rounds.remove(round.player.func_110124_au(), round);
                send(round.player, ChainPhase.IDLE, round.context.getConfirmedCount(), round.executed);
            }
        }
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.player instanceof EntityPlayerMP) send((EntityPlayerMP) event.player, ChainPhase.IDLE, 0, 0);
    }

    private static void send(EntityPlayerMP player, ChainPhase phase, int matched, int executed) {
        if (MyMod.network != null) MyMod.network.sendTo(new PacketChainRoundState(phase, matched, executed), player);
    }

    /**
     * The area mode takes every block; the chain modes take the origin's block with its metadata,
     * and the members of the object groups for the mode that the origin's block belongs to.
     */
    private static ChainTargetMatcher matcher(World world, ChainMode mode, Block block, int meta) {
        if (mode == ChainMode.AREA) return target -> true;
        // A target matches any of these groups exactly when it matches one of their members.
        List<String> members = new ArrayList<>();
        String modeId = mode.name().toLowerCase(Locale.ROOT);
        for (Map<String, Object> group : ConfigValueBridge.get(QzMinerConfigSchema.OBJECT_GROUPS)) {
            @SuppressWarnings("unchecked") List<String> modes = (List<String>) group.getOrDefault("modes", List.of());
            @SuppressWarnings("unchecked") List<String> groupMembers = (List<String>) group.get("members");
            if ((modes.isEmpty() || modes.contains(modeId)) && isMember(groupMembers, block, meta)) members.addAll(groupMembers);
        }
        return target -> {
            Block found = world.func_147439_a(target.getX(), target.getY(), target.getZ());
            int foundMeta = world.func_72805_g(target.getX(), target.getY(), target.getZ());
            return found == block && foundMeta == meta || isMember(members, found, foundMeta);
        };
    }

    /** Selects by the block's registry name and metadata, or by the ore names of its item with the metadata. */
    private static boolean isMember(List<String> members, Block block, int meta) {
        return ObjectSelectors.firstMatch(members, Block.field_149771_c.func_148750_c(block), meta,
                new ItemStack(block, 1, meta)) < members.size();
    }

    private final class Round {
        final EntityPlayerMP player;
        final World world;
        final ChainTargetMatcher matcher;
        final ChainSearchContext context;
        final BudgetedChainTraverser traverser;
        int executed;

        Round(EntityPlayerMP player, World world, ChainTarget origin, ChainSubMode subMode, Block block, int meta) {
            this.player = player;
            this.world = world;
            matcher = matcher(world, subMode.getMode(), block, meta);
            context = new ChainSearchContext((x, y, z) -> world.func_147437_c(x, y, z), origin,
                    ConfigValueBridge.get(QzMinerConfigSchema.CHAIN_RADIUS).intValue(),
                    ConfigValueBridge.get(QzMinerConfigSchema.CHAIN_MAX_BLOCKS).intValue(), matcher);
            traverser = subMode == ChainSubMode.CHAIN_LOGGING
                    ? new LoggingFloodFillTraverser(ConfigValueBridge.get(QzMinerConfigSchema.CHAIN_LOGGING_SHELL_LAYERS).intValue())
                    : subMode == ChainSubMode.AREA_BASE ? new AreaScanTraverser() : new ChainBaseTraverser();
            traverser.seed(context);
        }

        void breakTarget(ChainTarget target) {
            breaking = true;
            try {
                if (MyMod.autoToolSwapRoundService != null) {
                    MyMod.autoToolSwapRoundService.selectTool(player, world.func_147439_a(target.getX(), target.getY(), target.getZ()));
                }
                if (player.field_71134_c.func_73084_b(target.getX(), target.getY(), target.getZ())) executed++;
            } finally {
                breaking = false;
            }
        }
    }
}
