/*
 * Second-level modes, each bound to one main mode by its constructor argument. ChainModeRegistry
 * finds the sub-modes of a mode by scanning these constants in declaration order, so that order is
 * also the cycling order.
 */
package club.jalsavex.qz_miner.chain.mode;

import java.util.Locale;

/**
 * Sub-modes, each under one main mode. The ordinal is the wire format of
 * PacketChainSubModeSwitch, so constants are only ever appended.
 */
public enum ChainSubMode {
    /** Plain chain search, the default. */
    CHAIN_BASE(ChainMode.CHAIN),
    /** Tree felling: a flood fill through the full cube of neighbours. */
    CHAIN_LOGGING(ChainMode.CHAIN),
    /** Every block in the cube of chainRadius around the broken one, shell by shell. */
    AREA_BASE(ChainMode.AREA);

    /**
     * Fixed for each constant; no constant belongs to SPECIAL or INTERACT.
     */
    private final ChainMode mode;

    ChainSubMode(ChainMode mode) {
        this.mode = mode;
    }

    public ChainMode getMode() {
        return mode;
    }

    /** Translation key of the sub-mode's name, e.g. "qz_miner.sub_mode.chain_base". */
    public String getDisplayNameKey() {
        return "qz_miner.sub_mode." + name().toLowerCase(Locale.ROOT);
    }
}
