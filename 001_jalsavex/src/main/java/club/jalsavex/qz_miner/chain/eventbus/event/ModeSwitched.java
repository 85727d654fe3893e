/*
 * Immutable record of one change of a player's chain selection, carrying who changed it, when in
 * server ticks and in nanoseconds, and the new mode and sub-mode.
 */
package club.jalsavex.qz_miner.chain.eventbus.event;

import club.jalsavex.qz_miner.chain.mode.ChainMode;
import club.jalsavex.qz_miner.chain.mode.ChainSubMode;

import java.util.UUID;

/** A player's chain selection changed on the server. */
public final class ModeSwitched {
    public final UUID playerId;
    /** The player's auto-tool-swap round at the time, 0 when none. */
    public final long roundId;
    /** Position of the event within its round. */
    public final int sequence;
    public final long serverTick;
    public final long nanos;
    public final ChainMode mode;
    public final ChainSubMode subMode;

    public ModeSwitched(UUID playerId, long roundId, int sequence, long serverTick, long nanos,
                        ChainMode mode, ChainSubMode subMode) {
        // No argument is checked, so playerId, mode and subMode may be null, and readers such as
        // the logger in MyMod print them as given.
        this.playerId = playerId;
        this.roundId = roundId;
        this.sequence = sequence;
        this.serverTick = serverTick;
        this.nanos = nanos;
        this.mode = mode;
        this.subMode = subMode;
    }
}
