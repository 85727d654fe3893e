/*
 * Sets up the client: five key bindings, which chain modes can be chosen, the preview projection,
 * the HUD, auto-tool-swap, and its own event subscription. Each client tick it pushes the
 * configured radius and block cap into the client chain state. While connected, it reports the
 * chain key when it changes or the connection is new, and it handles at most one dial key. Each
 * selection change is stored locally and sent to the server; on disconnect the facts that came
 * from the server are cleared.
 */
package club.jalsavex.qz_miner.client;

import club.jalsavex.qz_miner.CommonProxy;
import club.jalsavex.qz_miner.MyMod;
import club.jalsavex.qz_miner.chain.client.projection.ChainPreviewPresentationProjection;
import club.jalsavex.qz_miner.chain.mode.ChainMode;
import club.jalsavex.qz_miner.chain.mode.ChainModeRegistry;
import club.jalsavex.qz_miner.chain.mode.ChainSubMode;
import club.jalsavex.qz_miner.chain.state.ChainClientState;
import club.jalsavex.qz_miner.client.hud.MinerHudController;
import club.jalsavex.qz_miner.client.settings.ClientServerConfigFacts;
import club.jalsavex.qz_miner.client.toolswap.AutoToolSwapClientAdapter;
import club.jalsavex.qz_miner.client.toolswap.AutoToolSwapHooks;
import club.jalsavex.qz_miner.config.ConfigBootstrap;
import club.jalsavex.qz_miner.config.QzMinerConfigSchema;
import club.jalsavex.qz_miner.network.AutoToolSwapChannelTransport;
import club.jalsavex.qz_miner.network.PacketChainKeyState;
import club.jalsavex.qz_miner.network.PacketChainSubModeSwitch;
import club.jalsavex.uilib.ui.config.ConfigDocument;

import cpw.mods.fml.client.registry.ClientRegistry;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;

import net.minecraft.client.settings.KeyBinding;

import org.lwjgl.input.Keyboard;

/**
 * Client side: the chain key and the mode dial's navigation keys, the HUD, the preview projection
 * that the server's round state is published to, and auto-tool-swap.
 */
public final class ClientProxy extends CommonProxy {
    private static final String CATEGORY = "key.categories.qz_miner";
    private final KeyBinding chainKey = new KeyBinding("key.qz_miner.chain", Keyboard.KEY_GRAVE, CATEGORY);
    private final KeyBinding previousMode = new KeyBinding("key.qz_miner.mode.previous", Keyboard.KEY_LEFT, CATEGORY);
    private final KeyBinding nextMode = new KeyBinding("key.qz_miner.mode.next", Keyboard.KEY_RIGHT, CATEGORY);
    private final KeyBinding previousSubMode = new KeyBinding("key.qz_miner.sub_mode.previous", Keyboard.KEY_UP, CATEGORY);
    private final KeyBinding nextSubMode = new KeyBinding("key.qz_miner.sub_mode.next", Keyboard.KEY_DOWN, CATEGORY);
    /** The connection the server last heard the key and selection on. */
    private long connection = -1L;

    @Override
    public void init() {
        for (KeyBinding key : new KeyBinding[] {chainKey, previousMode, nextMode, previousSubMode, nextSubMode}) ClientRegistry.registerKeyBinding(key);
        // A mode with no sub-mode has nothing to run, so the dial skips it.
        for (ChainMode mode : ChainMode.values()) ChainModeRegistry.setAvailable(mode, ChainModeRegistry.nextSubMode(mode, null) != null);
        ChainPreviewPresentationProjection.install(new ChainPreviewPresentationProjection());
        new MinerHudController().register();
        AutoToolSwapHooks.install(new AutoToolSwapClientAdapter(new AutoToolSwapChannelTransport()));
        // Registering on the FML bus is what lets tick and disconnected receive events.
        FMLCommonHandler.instance().bus().register(this);
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        // Runs in the START phase only, so the key and the dial are read once per tick, and not at
        // all before the state service exists.
        if (event.phase != TickEvent.Phase.START || MyMod.chainStateService == null) return;
        ChainClientState state = MyMod.chainStateService.getClientState();
        ConfigDocument document = ConfigBootstrap.document();
        // The requested values come from the local config document on every tick, even while
        // disconnected.
        state.setRequested(document.get(QzMinerConfigSchema.CHAIN_RADIUS).intValue(), document.get(QzMinerConfigSchema.CHAIN_MAX_BLOCKS).intValue());
        ClientConnectionLifecycle.Token token = ClientConnectionLifecycle.capture();
        // While disconnected, the connection field keeps its old generation, so the next
        // connection still counts as fresh.
        if (!token.isConnectionActive()) return;
        // A new connection hears the key and the selection at once.
        boolean fresh = connection != token.connectionGeneration();
        connection = token.connectionGeneration();
        boolean pressed = chainKey.func_151470_d();
        // The key state is sent only on a change or a new connection: holding the key sends one
        // true, and releasing it sends one false.
        if (fresh || pressed != state.isChainKeyPressed()) {
            state.setChainKeyPressed(pressed);
            MyMod.network.sendToServer(new PacketChainKeyState(pressed));
        }
        ChainMode mode = state.getSelectedMode();
        ChainSubMode subMode = state.getSelectedSubMode();
        // The else-if chain handles one dial key per tick, and the mode keys take precedence over
        // the sub-mode keys.
        if (previousMode.func_151468_f()) select(state, ChainModeRegistry.previous(mode), null, -1);
        else if (nextMode.func_151468_f()) select(state, ChainModeRegistry.next(mode), null, 1);
        else if (previousSubMode.func_151468_f()) select(state, mode, ChainModeRegistry.previousSubMode(mode, subMode), -1);
        else if (nextSubMode.func_151468_f()) select(state, mode, ChainModeRegistry.nextSubMode(mode, subMode), 1);
        else if (fresh) MyMod.network.sendToServer(new PacketChainSubModeSwitch(subMode));
    }

    /** A mode change starts at the new mode's first sub-mode. */
    private static void select(ChainClientState state, ChainMode mode, ChainSubMode subMode, int direction) {
        // A null sub-mode picks the new mode's first sub-mode through nextSubMode(mode, null), the
        // same call init uses to decide whether a mode is available.
        ChainSubMode selected = subMode != null ? subMode : ChainModeRegistry.nextSubMode(mode, null);
        state.select(mode, selected, direction);
        // Only the sub-mode goes to the server; ChainPlayerState.selectSubMode sets the main mode
        // from it.
        MyMod.network.sendToServer(new PacketChainSubModeSwitch(selected));
    }

    @SubscribeEvent
    public void disconnected(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        // Clearing the server facts keeps one server's values from carrying over to the next.
        ClientServerConfigFacts.clear();
        if (MyMod.chainStateService != null) MyMod.chainStateService.getClientState().clearServerFacts();
    }
}
