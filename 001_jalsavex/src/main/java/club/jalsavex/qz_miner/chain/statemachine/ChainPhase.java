package club.jalsavex.qz_miner.chain.statemachine;

/** Phases of a chain round, in the order a round passes them. */
public enum ChainPhase {
    /** No chain key held and no round running. */
    IDLE,
    /** The chain key is held; the next block broken starts a round. */
    ARMED,
    /** Searching for the targets of the round. */
    PLANNING,
    /** Breaking the planned targets. */
    EXECUTING
}
