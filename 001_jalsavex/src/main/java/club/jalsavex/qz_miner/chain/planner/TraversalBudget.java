/*
 * The one place where the search checks its budget; ChainSearchAlgorithm calls
 * observeWithTargetLimit at the top of every loop pass.
 */
package club.jalsavex.qz_miner.chain.planner;

import club.jalsavex.qz_miner.parallel.ParallelTickControl;

/** Budget checks made before each unit of traversal work. */
final class TraversalBudget {
    private TraversalBudget() {}

    /** TERMINATED on cancel, YIELDED when the tick is spent, otherwise CONTINUE. */
    static TraversalStepResult observe(ParallelTickControl control) {
        // Cancel wins over yield, so a cancelled search ends as TERMINATED even when its tick is
        // also spent.
        if (control.isCancelRequested()) return TraversalStepResult.TERMINATED;
        if (control.shouldYield()) return TraversalStepResult.YIELDED;
        return TraversalStepResult.CONTINUE;
    }

    /** As observe, but COMPLETED first once the context has confirmed its target limit. */
    static TraversalStepResult observeWithTargetLimit(ChainSearchContext context, ParallelTickControl control) {
        // The limit is tested before cancel, so a search that has filled its quota reports
        // COMPLETED even when it was cancelled in the same pass.
        if (context.isTargetLimitReached()) return TraversalStepResult.COMPLETED;
        return observe(control);
    }
}
