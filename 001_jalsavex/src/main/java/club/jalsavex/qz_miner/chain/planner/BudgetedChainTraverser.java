/*
 * Contract that ChainBaseTraverser implements. The matcher decides what is handed on, the consumer
 * receives accepted targets, and a YIELDED search is resumed by calling step again with the same
 * context.
 */
package club.jalsavex.qz_miner.chain.planner;

import club.jalsavex.qz_miner.parallel.ParallelTickControl;

/**
 * A search that runs within a tick budget: seed once, then call step on each tick until it
 * returns COMPLETED or TERMINATED.
 */
public interface BudgetedChainTraverser {
    void seed(ChainSearchContext context);

    TraversalStepResult step(ChainSearchContext context, ParallelTickControl control,
                             ChainTargetMatcher matcher, ChainTargetConsumer consumer);
}
