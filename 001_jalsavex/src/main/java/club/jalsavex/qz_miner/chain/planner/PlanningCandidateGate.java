/*
 * Turns the two gate results of ChainSearchContext into step outcomes. Any DEFERRED becomes
 * TERMINATED when a cancel is requested and YIELDED otherwise, and every other result gives null,
 * so the caller goes on with the candidate.
 */
package club.jalsavex.qz_miner.chain.planner;

import club.jalsavex.qz_miner.parallel.ParallelTickControl;

/** Outcomes of the two candidate checks, and how they turn into a stop of the step. */
final class PlanningCandidateGate {
    private PlanningCandidateGate() {}

    enum CommitResult {
        /** The cell holds a block and may go on to the filter. */
        COMMITTED,
        /** The cell is air: it is only marked visited. */
        AIR_COMMITTED,
        /** Not read, because the tick is spent or cancel was requested; retry later. */
        DEFERRED
    }

    enum FilterResult {
        ACCEPTED,
        REJECTED,
        /** Not checked, because the tick is spent or cancel was requested; retry later. */
        DEFERRED
    }

    /** Null means go on; otherwise the result the step stops with. */
    static TraversalStepResult commitStep(CommitResult result, ParallelTickControl control) {
        return result == CommitResult.DEFERRED ? yieldOrTerminate(control) : null;
    }

    static TraversalStepResult filterStep(FilterResult result, ParallelTickControl control) {
        return result == FilterResult.DEFERRED ? yieldOrTerminate(control) : null;
    }

    /**
     * Cancel is read again here, so a cancel that arrives after a gate deferred for a yield still
     * ends as TERMINATED.
     */
    static TraversalStepResult yieldOrTerminate(ParallelTickControl control) {
        return control.isCancelRequested() ? TraversalStepResult.TERMINATED : TraversalStepResult.YIELDED;
    }
}
