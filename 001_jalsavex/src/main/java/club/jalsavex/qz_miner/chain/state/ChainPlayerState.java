/*
 * Holds one player's chain selection and key flag in volatile fields, so a reader on any thread
 * sees the latest write without locking. Writes are package-private. selectSubMode is
 * synchronized, so its calls run one at a time and each one changes the mode and the sub-mode
 * together.
 */
package club.jalsavex.qz_miner.chain.state;

import club.jalsavex.qz_miner.chain.mode.ChainMode;
import club.jalsavex.qz_miner.chain.mode.ChainSubMode;

/** A player's chain selection on the server. Changed only through ChainStateService. */
public final class ChainPlayerState {
    /**
     * A new player starts on the base chain sub-mode before any selection reaches the server.
     */
    private volatile ChainMode selectedMode = ChainMode.CHAIN;
    private volatile ChainSubMode selectedSubMode = ChainSubMode.CHAIN_BASE;
    private volatile boolean chainKeyPressed;

    public ChainMode getSelectedMode() {
        return selectedMode;
    }

    /** Null when the player cleared the sub-mode. */
    public ChainSubMode getSelectedSubMode() {
        return selectedSubMode;
    }

    /** Whether the player's client reports the chain key held. */
    public boolean isChainKeyPressed() {
        return chainKeyPressed;
    }

    void setChainKeyPressed(boolean pressed) {
        chainKeyPressed = pressed;
    }

    /** A sub-mode also selects the main mode it belongs to; null keeps the main mode. */
    synchronized void selectSubMode(ChainSubMode subMode) {
        if (subMode != null) selectedMode = subMode.getMode();
        selectedSubMode = subMode;
    }
}
