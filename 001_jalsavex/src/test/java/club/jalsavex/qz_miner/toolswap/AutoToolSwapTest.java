/*
 * Drives one chain-break round end to end in one JVM: the server player breaks a block, the client
 * hook is called by hand, and server end-of-tick events let the chain run. The held slot is then
 * compared with auto-tool-swap on and off.
 */
package club.jalsavex.qz_miner.toolswap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import club.jalsavex.qz_miner.MyMod;
import club.jalsavex.qz_miner.TestMod;
import club.jalsavex.qz_miner.client.toolswap.AutoToolSwapHooks;
import club.jalsavex.qz_miner.config.ConfigBootstrap;
import club.jalsavex.qz_miner.config.QzMinerConfigSchema;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.world.World;

import org.junit.jupiter.api.Test;

/**
 * A player holding an axe chain-breaks ore in a single-player game: the server's round holds the
 * pickaxe for the rest of the vein and the client hears of it, unless auto-tool-swap is off.
 */
class AutoToolSwapTest {
    @Test
    void chainBreakingOreWithTheAxeSwapsToThePickaxeOnlyWhenEnabled() throws Exception {
        TestMod.start();
        Minecraft minecraft = new Minecraft();
        IntegratedServer server = new IntegratedServer();
        World world = server.func_71218_a(0);
        EntityPlayerMP player = new EntityPlayerMP("Swapper", world);
        player.field_71071_by.field_70462_a[0] = new ItemStack(Items.field_151035_b);
        player.field_71071_by.field_70462_a[1] = new ItemStack(Items.field_151036_c);
        minecraft.joinIntegratedServer(server, player);
        // The client keeps its own copy of the inventory, as over a real connection.
        minecraft.field_71439_g.field_71071_by = new InventoryPlayer();
        // Marks the chain key as held for this player. Without it, breaking one ore starts no
        // chain, and the check that the other two ores are gone fails.
        MyMod.chainStateService.setPlayerChainKeyPressed(player.func_110124_au(), true);

        assertEquals(0, mineVeinHoldingTheAxe(minecraft, world, player));
        // The client copy must also end on slot 0. This shows the swap was sent to the client and
        // not only applied on the server.
        assertEquals(0, minecraft.field_71439_g.field_71071_by.field_70461_c);
        // The try/finally restores the setting even when the assert fails, because ConfigBootstrap
        // is static state that later tests in the JVM would see.
        ConfigBootstrap.commit(Map.of(QzMinerConfigSchema.AUTO_TOOL_SWAP_ENABLED, false));
        try {
            assertEquals(1, mineVeinHoldingTheAxe(minecraft, world, player));
        } finally {
            ConfigBootstrap.commit(Map.of(QzMinerConfigSchema.AUTO_TOOL_SWAP_ENABLED, true));
        }
    }

    /** Breaks the first of three iron ores with the axe held, as the client does, and returns the slot held after. */
    private static int mineVeinHoldingTheAxe(Minecraft minecraft, World world, EntityPlayerMP player) {
        // Each call places the three ores again along x at y 10, so the second run starts from the
        // same vein the first one broke.
        for (int x = 0; x < 3; x++) world.func_147465_d(x, 10, 0, Blocks.field_150366_p, 0, 3);
        // Both copies go back to slot 1, the axe here, because the first run leaves them on 0.
        player.field_71071_by.field_70461_c = 1;
        minecraft.field_71439_g.field_71071_by.field_70461_c = 1;
        player.field_71134_c.func_73084_b(0, 10, 0);
        // What the client's player controller tells the mod once the block is destroyed.
        AutoToolSwapHooks.onLocalBlockDestroyed();
        // The assert below requires the two remaining ores to be gone after these three end-phase
        // ticks.
        for (int tick = 0; tick < 3; tick++) FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        assertTrue(world.func_147437_c(1, 10, 0) && world.func_147437_c(2, 10, 0));
        return player.field_71071_by.field_70461_c;
    }
}
