package club.jalsavex.qz_miner;

import club.jalsavex.qz_miner.chain.eventbus.ChainEventBus;
import club.jalsavex.qz_miner.chain.state.ChainStateService;
import club.jalsavex.qz_miner.player.PlayerManager;
import club.jalsavex.qz_miner.toolswap.AutoToolSwapRoundService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The chain-mining mod's shared services. The services stay null until the mod starts them, and
 * every reader checks for that.
 */
public class MyMod {
    public static final Logger LOG = LogManager.getLogger("qz_miner");

    public static volatile PlayerManager playerManager;
    public static volatile ChainStateService chainStateService;
    public static volatile ChainEventBus chainEventBus;
    public static volatile AutoToolSwapRoundService autoToolSwapRoundService;
}
