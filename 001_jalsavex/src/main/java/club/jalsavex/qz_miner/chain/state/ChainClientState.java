/*
 * Keeps the client's view of chain mining in volatile fields, so render and input threads can read
 * what the network thread writes without locking. select and setChainKeyPressed write the
 * selection and key state, setRequested writes the local config limits, and setServerFacts writes
 * the server's answer until clearServerFacts resets it. Each field is volatile on its own, so a
 * group such as the three server facts is not updated atomically, and a reader can see some values
 * new and some old.
 */
package club.jalsavex.qz_miner.chain.state;

import club.jalsavex.qz_miner.chain.mode.ChainMode;
import club.jalsavex.qz_miner.chain.mode.ChainSubMode;

/**
 * The local player's chain facts on the client, as the HUD and settings screen read them:
 * selection, chain key, and the limits requested and confirmed by the server.
 */
public final class ChainClientState {
    /**
     * A fresh state starts on CHAIN with CHAIN_BASE, with every number at 0 and every flag false.
     */
    private volatile ChainMode selectedMode = ChainMode.CHAIN;
    private volatile ChainSubMode selectedSubMode = ChainSubMode.CHAIN_BASE;
    private volatile boolean chainKeyPressed;
    /**
     * Null until the first select. A reader keeps the last object it saw and treats a different
     * one as a new navigation, even when the mode and direction repeat.
     */
    private volatile Object selectionIntent;
    private volatile int selectionDirection;
    private volatile boolean objectGroupSyncAccepted;
    private volatile int requestedChainRadius;
    private volatile int serverChainRadius;
    /**
     * Requested and server values are kept in separate fields, so comparing them shows whether the
     * server runs the limits the client asked for.
     */
    private volatile int requestedChainMaxBlocks;
    private volatile int serverChainMaxBlocks;
    private volatile int serverMatchedTargetCount;

    public ChainMode getSelectedMode() {
        return selectedMode;
    }

    public ChainSubMode getSelectedSubMode() {
        return selectedSubMode;
    }

    public boolean isChainKeyPressed() {
        return chainKeyPressed;
    }

    /** A new object for each navigation the player makes; compared by identity. */
    public Object getSelectionIntent() {
        return selectionIntent;
    }

    /** +1 or -1 for the last navigation, 0 for none. */
    public int getSelectionDirection() {
        return selectionDirection;
    }

    public boolean isObjectGroupSyncAccepted() {
        return objectGroupSyncAccepted;
    }

    public int getRequestedChainRadius() {
        return requestedChainRadius;
    }

    public int getServerChainRadius() {
        return serverChainRadius;
    }

    public int getRequestedChainMaxBlocks() {
        return requestedChainMaxBlocks;
    }

    public int getServerChainMaxBlocks() {
        return serverChainMaxBlocks;
    }

    public int getServerMatchedTargetCount() {
        return serverMatchedTargetCount;
    }

    /** A navigation of the player: the new selection, its direction and a fresh intent object. */
    public void select(ChainMode mode, ChainSubMode subMode, int direction) {
        selectedMode = mode;
        selectedSubMode = subMode;
        selectionDirection = direction;
        // The intent is written last, so a reader that sees the new intent also sees the mode,
        // sub-mode and direction written before it.
        selectionIntent = new Object();
    }

    public void setChainKeyPressed(boolean pressed) {
        chainKeyPressed = pressed;
    }

    /** The limits of the local config. */
    public void setRequested(int chainRadius, int chainMaxBlocks) {
        requestedChainRadius = chainRadius;
        requestedChainMaxBlocks = chainMaxBlocks;
    }

    /**
     * The limits the server runs with, and the targets its last round matched. The server matches
     * with the object groups of its own config, so its facts also confirm the groups.
     */
    public void setServerFacts(int chainRadius, int chainMaxBlocks, int matchedTargetCount) {
        // The flag is written first, so a reader can briefly see it true while the limits still
        // hold older values.
        objectGroupSyncAccepted = true;
        serverChainRadius = chainRadius;
        serverChainMaxBlocks = chainMaxBlocks;
        serverMatchedTargetCount = matchedTargetCount;
    }

    /** A closed connection leaves no server facts behind. */
    public void clearServerFacts() {
        // Zero also means no value: after a disconnect a radius of 0 can only be told apart from
        // missing server facts through isObjectGroupSyncAccepted.
        objectGroupSyncAccepted = false;
        serverChainRadius = 0;
        serverChainMaxBlocks = 0;
        serverMatchedTargetCount = 0;
    }
}
