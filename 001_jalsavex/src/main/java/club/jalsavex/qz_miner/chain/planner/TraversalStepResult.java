package club.jalsavex.qz_miner.chain.planner;

/** Outcome of a traversal step. */
public enum TraversalStepResult {
    /** Keep going in this call. */
    CONTINUE,
    /** The tick budget is spent; call step again on a later tick to resume. */
    YIELDED,
    /** The search is done: nothing is left or the target limit is reached. */
    COMPLETED,
    /** Cancelled; the search must not be resumed. */
    TERMINATED
}
