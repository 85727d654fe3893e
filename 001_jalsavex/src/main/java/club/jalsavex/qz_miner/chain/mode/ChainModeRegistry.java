/*
 * Finds which mode or sub-mode comes before or after a given one, wrapping at both ends, and
 * tracks which main modes are offered. Availability is one shared set guarded by the class lock.
 * Navigation copies that set under the lock and cycles over the copy, so a concurrent change only
 * affects the next call. Sub-modes ignore availability; their list is the ChainSubMode constants
 * of the mode, in declaration order.
 */
package club.jalsavex.qz_miner.chain.mode;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Cyclic navigation among the available modes, and among the sub-modes of one mode. All modes
 * are available until told otherwise; each change bumps the revision.
 */
public final class ChainModeRegistry {
    /**
     * Guarded by the class lock, like revision; every access goes through a synchronized method.
     */
    private static final Set<ChainMode> AVAILABLE = EnumSet.allOf(ChainMode.class);
    private static long revision;

    private ChainModeRegistry() {}

    public static synchronized void setAvailable(ChainMode mode, boolean available) {
        // The revision moves only when the set really changes: disabling AREA twice bumps it once,
        // so two equal revisions mean no change in between.
        if (available ? AVAILABLE.add(mode) : AVAILABLE.remove(mode)) revision++;
    }

    public static synchronized long availabilityRevision() {
        return revision;
    }

    public static ChainMode previous(ChainMode mode) {
        // Returns null once every mode has been made unavailable, because cycle returns null for
        // an empty list.
        return cycle(availableModes(), mode, -1);
    }

    public static ChainMode next(ChainMode mode) {
        return cycle(availableModes(), mode, 1);
    }

    /** Null when the mode has no sub-modes. */
    public static ChainSubMode previousSubMode(ChainMode mode, ChainSubMode subMode) {
        return cycle(subModes(mode), subMode, -1);
    }

    public static ChainSubMode nextSubMode(ChainMode mode, ChainSubMode subMode) {
        return cycle(subModes(mode), subMode, 1);
    }

    private static synchronized List<ChainMode> availableModes() {
        return new ArrayList<>(AVAILABLE);
    }

    private static List<ChainSubMode> subModes(ChainMode mode) {
        List<ChainSubMode> subModes = new ArrayList<>();
        // Only CHAIN and AREA own sub-modes, so sub-mode navigation for SPECIAL or INTERACT
        // returns null.
        for (ChainSubMode subMode : ChainSubMode.values()) if (subMode.getMode() == mode) subModes.add(subMode);
        return subModes;
    }

    /**
     * Steps through the list with wrap-around, so a single entry returns itself. A value not in
     * the list (or null) steps from outside it: forward gives the first, backward the last.
     */
    private static <T> T cycle(List<T> values, T current, int direction) {
        if (values.isEmpty()) return null;
        int index = values.indexOf(current);
        if (index < 0) return direction > 0 ? values.get(0) : values.get(values.size() - 1);
        // With all four modes available, next(INTERACT) is floorMod(3 + 1, 4) = 0, CHAIN, and
        // previous(CHAIN) is floorMod(-1, 4) = 3, INTERACT, where plain % would give -1.
        return values.get(Math.floorMod(index + direction, values.size()));
    }
}
