/*
 * Base for traversers that fill a frontier in batches from a spatial scan. step checks the budget
 * before every advance. When both the current target and the frontier are empty, it asks the
 * subclass for the next batch through enqueueNextBatch. Otherwise it moves the shared
 * TraversalTarget over frontier entries. Subclasses supply the batching and hasMoreWork.
 */
package club.jalsavex.qz_miner.chain.planner;

import club.jalsavex.qz_miner.parallel.ParallelTickControl;

abstract class SpatialScanTraverser implements BudgetedChainTraverser {
    private final TraversalTarget target = new TraversalTarget(false);

    protected final void resetTarget() {
        target.clear();
    }

    @Override
    public final TraversalStepResult step(
            ChainSearchContext context,
            ParallelTickControl control,
            ChainTargetMatcher matcher,
            ChainTargetConsumer consumer
    ) {
        // Any null argument ends the traversal as completed instead of throwing.
        if (context == null || control == null || matcher == null || consumer == null) {
            return TraversalStepResult.COMPLETED;
        }
        while (true) {
            TraversalStepResult stopped = TraversalBudget.observeWithTargetLimit(context, control);
            if (stopped != TraversalStepResult.CONTINUE) {
                // Only completion drops the target in progress; a yield keeps it so the next step
                // resumes it.
                if (stopped == TraversalStepResult.COMPLETED) {
                    target.clear();
                }
                return stopped;
            }
            TraversalStepResult result = advance(context, control, matcher, consumer);
            if (result != TraversalStepResult.CONTINUE) {
                return result;
            }
        }
    }

    private TraversalStepResult advance(
            ChainSearchContext context,
            ParallelTickControl control,
            ChainTargetMatcher matcher,
            ChainTargetConsumer consumer
    ) {
        if (target.isEmpty() && context.getCurrentFrontier().isEmpty()) {
            TraversalStepResult result = enqueueNextBatch(context, control);
            if (result != TraversalStepResult.CONTINUE) {
                return result;
            }
            // An empty batch does not end the search; the loop keeps going as long as hasMoreWork
            // reports more batches.
            if (context.getCurrentFrontier().isEmpty()) {
                return hasMoreWork(context) ? TraversalStepResult.CONTINUE : TraversalStepResult.COMPLETED;
            }
        }
        TraversalStepResult result = target.advance(context, control, matcher, consumer);
        // An accepted target is cleared so the next advance takes a new frontier entry.
        if (target.isAccepted()) {
            target.clear();
        }
        return result;
    }

    protected abstract TraversalStepResult enqueueNextBatch(ChainSearchContext context, ParallelTickControl control);

    protected abstract boolean hasMoreWork(ChainSearchContext context);
}
