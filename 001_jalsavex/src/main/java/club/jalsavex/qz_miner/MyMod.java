/*
 * Starts the mod under Forge. preInit loads the config and makes every committed snapshot flow
 * into the live values, opens one network channel with six message types, builds the shared
 * services and registers the round service on both event buses. init then hands control to the
 * proxy of the running side, and every server start reapplies the general config. The services are
 * static fields assigned once in preInit and read through volatile, so a thread that sees a
 * reference also sees the object it points to fully built; a read before preInit gets null.
 */
package club.jalsavex.qz_miner;

import club.jalsavex.qz_miner.chain.eventbus.ChainEventBus;
import club.jalsavex.qz_miner.chain.eventbus.event.ModeSwitched;
import club.jalsavex.qz_miner.chain.state.ChainStateService;
import club.jalsavex.qz_miner.chain.statemachine.ChainRoundService;
import club.jalsavex.qz_miner.compat.adapter.TConstructToolHarvestCompatAdapter;
import club.jalsavex.qz_miner.config.ConfigBootstrap;
import club.jalsavex.qz_miner.config.ConfigValueBridge;
import club.jalsavex.qz_miner.network.PacketAutoToolSwapRoundStart;
import club.jalsavex.qz_miner.network.PacketAutoToolSwapSlot;
import club.jalsavex.qz_miner.network.PacketChainKeyState;
import club.jalsavex.qz_miner.network.PacketChainRoundState;
import club.jalsavex.qz_miner.network.PacketChainSubModeSwitch;
import club.jalsavex.qz_miner.player.PlayerManager;
import club.jalsavex.qz_miner.toolswap.AutoToolSwapRoundService;
import club.jalsavex.qz_miner.toolswap.protocol.AutoToolSwapIntent;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;

import java.util.List;

import net.minecraftforge.common.MinecraftForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The chain-mining mod and its shared services. The services stay null until the mod starts them,
 * and every reader checks for that.
 */
@Mod(modid = MyMod.MODID, name = "Qz Miner", version = "1.0.0", dependencies = "required-after:qz_uilib", acceptableRemoteVersions = "*",
        guiFactory = "club.jalsavex.qz_miner.client.settings.MinerGuiFactory")
public class MyMod {
    public static final String MODID = "qz_miner";
    public static final Logger LOG = LogManager.getLogger("qz_miner");

    /**
     * Forge fills this field by side before the event handlers run, so init finds a proxy to call.
     */
    @SidedProxy(clientSide = "club.jalsavex.qz_miner.client.ClientProxy", serverSide = "club.jalsavex.qz_miner.CommonProxy")
    public static CommonProxy proxy;

    public static volatile SimpleNetworkWrapper network;
    public static volatile PlayerManager playerManager;
    public static volatile ChainStateService chainStateService;
    public static volatile ChainEventBus chainEventBus;
    public static volatile AutoToolSwapRoundService autoToolSwapRoundService;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        // Bootstrap comes first; the subscriber then pushes each committed snapshot into the live
        // values through ConfigValueBridge.
        ConfigBootstrap.bootstrap(event.getModConfigurationDirectory(), event.getSuggestedConfigurationFile());
        ConfigBootstrap.subscribe(committed -> ConfigValueBridge.applyAll(committed.snapshot));
        // Discriminators 0 to 5 identify each message on the wire, so both ends must register the
        // same id for the same class. Side.SERVER messages are handled on the server after a
        // client sends them, and Side.CLIENT messages the other way round.
        network = NetworkRegistry.INSTANCE.newSimpleChannel(MODID);
        network.registerMessage(PacketChainSubModeSwitch.Handler.class, PacketChainSubModeSwitch.class, 0, Side.SERVER);
        network.registerMessage(PacketChainKeyState.Handler.class, PacketChainKeyState.class, 1, Side.SERVER);
        network.registerMessage(PacketChainRoundState.Handler.class, PacketChainRoundState.class, 2, Side.CLIENT);
        network.registerMessage(AutoToolSwapIntent.Handler.class, AutoToolSwapIntent.class, 3, Side.SERVER);
        network.registerMessage(PacketAutoToolSwapRoundStart.Handler.class, PacketAutoToolSwapRoundStart.class, 4, Side.SERVER);
        network.registerMessage(PacketAutoToolSwapSlot.Handler.class, PacketAutoToolSwapSlot.class, 5, Side.CLIENT);
        playerManager = new PlayerManager();
        chainStateService = new ChainStateService();
        chainEventBus = new ChainEventBus();
        // Auto tool swap gets exactly one compat adapter, in a List.of list that cannot be changed
        // later.
        autoToolSwapRoundService = new AutoToolSwapRoundService(List.of(new TConstructToolHarvestCompatAdapter()));
        // Only ModeSwitched events are logged; every other published object passes this subscriber
        // with no effect.
        chainEventBus.subscribe(published -> {
            if (published instanceof ModeSwitched switched) LOG.info("Chain mode of {}: {} / {}", switched.playerId, switched.mode, switched.subMode);
        });
        // The round service is registered on both the FML bus and the Forge bus so that handlers
        // of either bus reach it; after this the buses hold the only references to it.
        ChainRoundService rounds = new ChainRoundService();
        FMLCommonHandler.instance().bus().register(rounds);
        MinecraftForge.EVENT_BUS.register(rounds);
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        // Runs after preInit, so the proxy finds the network channel and the services already in
        // place.
        proxy.init();
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        // Runs on every server start, including each integrated server started from the client.
        ConfigBootstrap.reapplyGeneralOnServerStarting();
    }
}
