/*
 * End-to-end test of the client proxy in an integrated game: key taps and a held chain key change
 * the client state and travel over the mod channel to the server's player state, and a finished
 * break round is reported back to the client state, the server config facts and the preview HUD
 * header.
 */
package club.jalsavex.qz_miner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import club.jalsavex.qz_miner.MyMod;
import club.jalsavex.qz_miner.TestMod;
import club.jalsavex.qz_miner.chain.client.projection.ChainPreviewPresentationHeader;
import club.jalsavex.qz_miner.chain.client.projection.ChainPreviewPresentationProjection;
import club.jalsavex.qz_miner.chain.eventbus.event.ModeSwitched;
import club.jalsavex.qz_miner.chain.mode.ChainMode;
import club.jalsavex.qz_miner.chain.mode.ChainSubMode;
import club.jalsavex.qz_miner.chain.state.ChainClientState;
import club.jalsavex.qz_miner.chain.state.ChainPlayerState;
import club.jalsavex.qz_miner.chain.statemachine.ChainPhase;
import club.jalsavex.qz_miner.client.settings.ClientServerConfigFacts;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.server.integrated.IntegratedServer;

import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

/**
 * The client of a single-player game: its keys reach the integrated server through the mod's
 * channel, and the server's round state comes back into the client state, server facts and HUD header.
 */
class ClientProxyTest {
    private static void tick() {
        // Posts a client START tick and then a server END tick; the assertions after one tick()
        // expect a key change to have reached the server by then.
        FMLCommonHandler.instance().bus().post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    private static void tap(int key) {
        // Press and release both happen before the tick, so the binding sees a complete tap.
        KeyBinding.key(key, true);
        KeyBinding.key(key, false);
        tick();
    }

    @Test
    void keysReachTheServerAndTheRoundStateComesBack() {
        TestMod.start();
        Minecraft minecraft = new Minecraft();
        IntegratedServer server = new IntegratedServer();
        EntityPlayerMP player = new EntityPlayerMP("Player", server.func_71218_a(0));
        minecraft.joinIntegratedServer(server, player);
        List<Object> published = new ArrayList<>();
        // Collects every published event; each one is later cast to ModeSwitched, so any other
        // event type would fail the test.
        MyMod.chainEventBus.subscribe(published::add);
        ChainClientState client = MyMod.chainStateService.getClientState();
        ChainPlayerState onServer = MyMod.chainStateService.getOrCreatePlayerState(player.func_110124_au());

        tap(Keyboard.KEY_DOWN);
        assertEquals(ChainSubMode.CHAIN_LOGGING, client.getSelectedSubMode());
        assertEquals(1, client.getSelectionDirection());
        assertEquals(ChainSubMode.CHAIN_LOGGING, onServer.getSelectedSubMode());
        // Only chain and area have sub-modes, so the next mode from area wraps to chain.
        tap(Keyboard.KEY_RIGHT);
        tap(Keyboard.KEY_RIGHT);
        // Three taps give three ModeSwitched events in order: logging from the down key, then area
        // and chain from the two right taps.
        assertEquals(ChainSubMode.CHAIN_BASE, onServer.getSelectedSubMode());
        assertEquals(List.of(ChainSubMode.CHAIN_LOGGING, ChainSubMode.AREA_BASE, ChainSubMode.CHAIN_BASE),
                published.stream().map(event -> ((ModeSwitched) event).subMode).toList());

        KeyBinding.key(Keyboard.KEY_GRAVE, true);
        // The key stays held across the break, so the server sees the chain key pressed when the
        // block is broken.
        tick();
        assertTrue(client.isChainKeyPressed() && onServer.isChainKeyPressed());
        server.func_71218_a(0).func_147465_d(0, 0, 0, Blocks.field_150365_q, 0, 3);
        server.func_71218_a(0).func_147465_d(0, 1, 0, Blocks.field_150365_q, 0, 3);
        // One more block of the same kind sits above the broken one; the asserts below count it as
        // one matched target and one executed block.
        player.field_71134_c.func_73084_b(0, 0, 0);
        tick();
        KeyBinding.key(Keyboard.KEY_GRAVE, false);
        tick();
        assertTrue(ClientServerConfigFacts.confirmed());
        // 8 is the default chain radius, the same value ConfigBootstrapTest reads.
        assertEquals(8, client.getServerChainRadius());
        assertEquals(1, client.getServerMatchedTargetCount());
        ChainPreviewPresentationHeader header = ChainPreviewPresentationProjection.installed().currentHeader();
        assertEquals(ChainPhase.IDLE, header.getPhase());
        assertEquals(1, header.getExecutedCount());
        // After the release the server clears its key state, and the client keeps the chain mode
        // chosen by the last tap.
        assertTrue(!onServer.isChainKeyPressed() && ChainMode.CHAIN == client.getSelectedMode());
    }
}
