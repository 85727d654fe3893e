/*
 * Captures the chain mode and sub mode in effect, the display text for them and for their four
 * neighbours, and the direction of the switch from the previous snapshot. The constructor looks up
 * neighbours through ChainModeRegistry only when orbitable is true, turns display keys into text
 * through names, and derives horizontal and vertical from previous and hint. At most one of
 * horizontal and vertical is nonzero, since horizontal needs a changed mode and vertical needs an
 * unchanged one.
 */
package club.jalsavex.qz_miner.client.hud;

import club.jalsavex.qz_miner.chain.mode.ChainMode;
import club.jalsavex.qz_miner.chain.mode.ChainModeRegistry;
import club.jalsavex.qz_miner.chain.mode.ChainSubMode;

import java.util.function.Function;

/** 不可变的四向选择快照。 */
public final class MinerHudSelection {
    public final ChainMode mode;
    public final ChainMode previousMode;
    public final ChainMode nextMode;
    public final ChainSubMode subMode;
    public final String title;
    public final String subtitle;
    public final String left;
    public final String right;
    public final String above;
    public final String below;
    /**
     * Each is +1, -1 or 0: horizontal for the mode change relative to previous, vertical for the
     * sub-mode change.
     */
    public final int horizontal;
    public final int vertical;

    MinerHudSelection(ChainMode mode, ChainSubMode subMode, MinerHudSelection previous,
            Function<String, String> names, boolean orbitable) {
        this(mode, subMode, previous, names, orbitable, 0);
    }

    MinerHudSelection(ChainMode mode, ChainSubMode subMode, MinerHudSelection previous,
            Function<String, String> names, boolean orbitable, int hint) {
        // mode and subMode are assigned first because the neighbor and direction helpers below
        // compare against them.
        this.mode = mode;
        this.subMode = subMode;
        // Without orbit all four neighbours are null, so left, right, above and below become empty
        // strings.
        previousMode = orbitable ? ChainModeRegistry.previous(mode) : null;
        nextMode = orbitable ? ChainModeRegistry.next(mode) : null;
        ChainSubMode above = orbitable ? ChainModeRegistry.previousSubMode(mode, subMode) : null;
        ChainSubMode below = orbitable ? ChainModeRegistry.nextSubMode(mode, subMode) : null;
        title = names.apply(mode.getDisplayNameKey());
        subtitle = subMode == null ? "" : names.apply(subMode.getDisplayNameKey());
        left = neighbor(previousMode, names);
        right = neighbor(nextMode, names);
        this.above = neighbor(above, names);
        this.below = neighbor(below, names);
        horizontal = mainDirection(previous, hint);
        vertical = subDirection(previous, orbitable, hint);
    }

    /** @return 用新的文本查找函数重建的同一选择，不带切换方向。 */
    MinerHudSelection refresh(Function<String, String> names) {
        // Passing null as previous makes both directions 0, and orbit is always on here.
        return new MinerHudSelection(mode, subMode, null, names, true);
    }

    private String neighbor(ChainMode target, Function<String, String> names) {
        // Empty when there is no neighbour or the registry hands back the current mode itself.
        return target == null || target == mode ? "" : names.apply(target.getDisplayNameKey());
    }

    private String neighbor(ChainSubMode target, Function<String, String> names) {
        return target == null || target == subMode ? "" : names.apply(target.getDisplayNameKey());
    }

    private int mainDirection(MinerHudSelection previous, int hint) {
        if (previous == null || previous.mode == mode) return 0;
        // A nonzero hint wins. Otherwise the result is +1 when previous listed this mode as its
        // next, else -1, which includes a previous built without orbit whose nextMode is null.
        return hint != 0 ? hint : previous.nextMode == mode ? 1 : -1;
    }

    private int subDirection(MinerHudSelection previous, boolean orbitable, int hint) {
        if (previous == null || previous.mode != mode || previous.subMode == subMode) return 0;
        if (hint != 0) return hint;
        // +1 only when the registry's next sub mode after the previous one is the current sub
        // mode; without orbit this is always -1.
        return orbitable && ChainModeRegistry.nextSubMode(mode, previous.subMode) == subMode ? 1 : -1;
    }
}
