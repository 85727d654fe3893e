/*
 * Top-level modes. ChainModeRegistry cycles through them in declaration order, because an EnumSet
 * iterates in ordinal order.
 */
package club.jalsavex.qz_miner.chain.mode;

import java.util.Locale;

/** The main chain modes, in the order the mode dial cycles through them. */
public enum ChainMode {
    CHAIN,
    AREA,
    SPECIAL,
    INTERACT;

    /** Translation key of the mode's name, e.g. "qz_miner.mode.chain". */
    public String getDisplayNameKey() {
        // Locale.ROOT keeps the key the same under any default locale.
        return "qz_miner.mode." + name().toLowerCase(Locale.ROOT);
    }
}
