/*
 * Tracks one auto-tool-swap round per player and, during it, moves the player's held hotbar slot
 * to the best harvesting tool. beginRound replaces any earlier round, currentRoundId checks that
 * the round still belongs to the same entity, and endRound removes it; selectTool does nothing
 * without a live round. Tool ranks come from the selectors set by setPrioritySelectors, which
 * outlive rounds. Harvest checks go through the adapters first, then the item.
 */
package club.jalsavex.qz_miner.toolswap;

import club.jalsavex.qz_miner.MyMod;
import club.jalsavex.qz_miner.compat.adapter.ToolHarvestCompatAdapter;
import club.jalsavex.qz_miner.network.PacketAutoToolSwapSlot;
import club.jalsavex.qz_miner.objectgroup.ObjectSelectors;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * Numbers the auto-tool-swap rounds of each player on the server and, while a round runs, holds
 * the hotbar tool that harvests each next block of the player's chain round.
 */
public final class AutoToolSwapRoundService {
    /**
     * Shared by all players and incremented before use, so the first id is 1 and 0 stays free to
     * mean no round.
     */
    private final AtomicLong lastRoundId = new AtomicLong();
    /**
     * One round per player; beginning another overwrites the entry.
     */
    private final Map<UUID, Round> rounds = new ConcurrentHashMap<>();
    /**
     * Not cleared by endRound, so a player keeps the last selectors across rounds.
     */
    private final Map<UUID, List<String>> prioritySelectors = new ConcurrentHashMap<>();
    private final List<ToolHarvestCompatAdapter> harvestAdapters;

    /** The adapters are asked in order whether a tool harvests a block, before the item itself. */
    public AutoToolSwapRoundService(List<ToolHarvestCompatAdapter> harvestAdapters) {
        // Copied once, so later changes to the caller's list do not change the order; List.copyOf
        // rejects a null adapter.
        this.harvestAdapters = List.copyOf(harvestAdapters);
    }

    /** Starts a new round for the player entity and returns its id, which is never 0. */
    public long beginRound(UUID playerId, EntityPlayerMP player) {
        long id = lastRoundId.incrementAndGet();
        rounds.put(playerId, new Round(id, player));
        return id;
    }

    /** 0 when the player has no round, or it was begun by another entity (e.g. before a relog). */
    public long currentRoundId(UUID playerId, EntityPlayerMP player) {
        Round round = rounds.get(playerId);
        // The weak reference gives null once the entity is collected, which also reads as no
        // round.
        return round == null || round.player.get() != player ? 0L : round.id;
    }

    /** Ends the player's round; nothing swaps until their client starts the next. */
    public void endRound(UUID playerId) {
        rounds.remove(playerId);
    }

    /** The ordered tool selectors that the player's client sent last. */
    public void setPrioritySelectors(UUID playerId, List<String> selectors) {
        // Replaces the earlier list; List.copyOf rejects a null list or a null selector.
        prioritySelectors.put(playerId, List.copyOf(selectors));
    }

    /**
     * While the player has a round, holds the hotbar tool that harvests the block: the one the
     * earliest selector names, the held one among equals, else the first. Tells the player's client
     * of a swap.
     */
    public void selectTool(EntityPlayerMP player, Block block) {
        if (currentRoundId(player.func_110124_au(), player) == 0L) return;
        // No selectors gives every tool rank 0, so the held tool wins, else the lowest harvesting
        // slot.
        List<String> selectors = prioritySelectors.getOrDefault(player.func_110124_au(), List.of());
        InventoryPlayer inventory = player.field_71071_by;
        int best = -1, bestRank = Integer.MAX_VALUE;
        // Only the nine hotbar slots are searched.
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = inventory.field_70462_a[slot];
            if (stack == null || !canHarvest(stack, block)) continue;
            int rank = rank(selectors, stack);
            // Strict < keeps the earlier slot among equal ranks unless the held slot ties.
            // Example: slots 2 and 5 harvest with ranks 1 and 0, so 5 wins; with both at rank 0
            // and slot 5 held, 5 stays, otherwise 2 wins.
            if (rank < bestRank || rank == bestRank && slot == inventory.field_70461_c) {
                best = slot;
                bestRank = rank;
            }
        }
        // No harvesting tool, or the best one already held, changes nothing and sends no packet.
        if (best < 0 || best == inventory.field_70461_c) return;
        // The server inventory changes first; without a registered channel the client is not told.
        inventory.field_70461_c = best;
        if (MyMod.network != null) MyMod.network.sendTo(new PacketAutoToolSwapSlot(best), player);
    }

    /** The first adapter that allows or denies decides; when none does, the item's own check. */
    private boolean canHarvest(ItemStack stack, Block block) {
        Item item = stack.func_77973_b();
        for (ToolHarvestCompatAdapter adapter : harvestAdapters) {
            ToolHarvestCompatAdapter.Result result = adapter.evaluate(item, stack, block);
            // Any other result passes the question to the next adapter.
            if (result == ToolHarvestCompatAdapter.Result.ALLOW || result == ToolHarvestCompatAdapter.Result.DENY) {
                return result == ToolHarvestCompatAdapter.Result.ALLOW;
            }
        }
        // Reached only when every adapter passed or there are none.
        return item.canHarvestBlock(block, stack);
    }

    /** The index of the first selector that names the stack (its damage as the subtype); the count when none does. */
    private static int rank(List<String> selectors, ItemStack stack) {
        return ObjectSelectors.firstMatch(selectors, Item.field_150901_e.func_148750_c(stack.func_77973_b()), stack.func_77960_j(), stack);
    }

    private static final class Round {
        final long id;
        /**
         * Weak, so the map does not keep a logged-out player's entity alive.
         */
        final WeakReference<EntityPlayerMP> player;

        Round(long id, EntityPlayerMP player) {
            this.id = id;
            this.player = new WeakReference<>(player);
        }
    }
}
