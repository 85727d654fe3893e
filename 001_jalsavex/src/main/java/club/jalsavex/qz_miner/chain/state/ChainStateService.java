/*
 * Keeps one ChainPlayerState per player UUID in a concurrent map, plus a single ChainClientState
 * for the client side. Both setters go through getOrCreatePlayerState, so an update for a player
 * not seen before creates that player's state instead of being dropped.
 */
package club.jalsavex.qz_miner.chain.state;

import club.jalsavex.qz_miner.chain.mode.ChainSubMode;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Holds the chain state of each player on the server, and the local player's on the client. */
public final class ChainStateService {
    private final Map<UUID, ChainPlayerState> players = new ConcurrentHashMap<>();
    private final ChainClientState clientState = new ChainClientState();

    /** The same instance for a player until the service is discarded. */
    public ChainPlayerState getOrCreatePlayerState(UUID playerId) {
        // computeIfAbsent creates at most one state per id, even when several threads ask for the
        // same id at once.
        return players.computeIfAbsent(playerId, id -> new ChainPlayerState());
    }

    public void setPlayerSelectedSubMode(UUID playerId, ChainSubMode subMode) {
        getOrCreatePlayerState(playerId).selectSubMode(subMode);
    }

    public void setPlayerChainKeyPressed(UUID playerId, boolean pressed) {
        getOrCreatePlayerState(playerId).setChainKeyPressed(pressed);
    }

    public ChainClientState getClientState() {
        return clientState;
    }
}
