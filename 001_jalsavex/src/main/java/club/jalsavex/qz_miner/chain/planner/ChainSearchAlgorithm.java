/*
 * Runs one call's worth of the shared frontier search, looping over small units of work until the
 * budget, the target limit or an exhausted search stops it. Each pass of the loop does one unit,
 * in this priority: finish the neighbours of the last accepted target, then advance the pending
 * target or the next frontier entry, then swap in the next frontier.
 */
package club.jalsavex.qz_miner.chain.planner;

import club.jalsavex.qz_miner.parallel.ParallelTickControl;

/**
 * Budgeted breadth-first search, frontier by frontier. An accepted target has its neighbours
 * generated into the next frontier; each frontier entry is read again, refiltered and matched
 * before it is handed on. All progress lives in the context and the BudgetState, so a yielded
 * step resumes where it stopped.
 */
final class ChainSearchAlgorithm {
    private ChainSearchAlgorithm() {}

    static TraversalStepResult step(ChainSearchContext context, ParallelTickControl control, BudgetState state,
                                    ChainTargetMatcher matcher, ChainTargetConsumer consumer) {
        // Any missing argument ends the search as COMPLETED without touching the state.
        if (context == null || control == null || state == null || matcher == null || consumer == null) {
            return TraversalStepResult.COMPLETED;
        }
        while (true) {
            TraversalStepResult stopped = TraversalBudget.observeWithTargetLimit(context, control);
            if (stopped != TraversalStepResult.CONTINUE) {
                // Only completion clears the budget state. A yield or a cancel leaves it as it is,
                // so a later step after a yield resumes at the same neighbour or target.
                if (stopped == TraversalStepResult.COMPLETED) state.clear();
                return stopped;
            }
            TraversalStepResult result;
            if (state.neighbors.center != null) {
                // Neighbour generation of the last accepted target runs to its end first.
                result = state.neighbors.step(context, control);
            } else if (!state.target.isEmpty() || !context.getCurrentFrontier().isEmpty()) {
                result = state.target.advance(context, control, matcher, consumer);
                // Once a target is accepted, its neighbours are generated before the next frontier
                // entry is read, and the target slot is freed for that entry.
                if (state.target.isAccepted()) {
                    state.neighbors.begin(state.target.get());
                    state.target.clear();
                }
            } else if (context.advanceFrontier()) {
                continue;
            } else {
                // Nothing is pending, the current frontier is empty and so is the next one, so the
                // search has run out of candidates.
                state.clear();
                return TraversalStepResult.COMPLETED;
            }
            // Any result other than CONTINUE from a unit, such as YIELDED after a deferred read,
            // ends this call with that result.
            if (result != TraversalStepResult.CONTINUE) return result;
        }
    }

    /** The resumable part of a search that is not in the context. */
    static final class BudgetState {
        private final TraversalNeighbors neighbors;
        private final TraversalTarget target = new TraversalTarget(true);

        BudgetState(TraversalNeighbors neighbors) {
            this.neighbors = neighbors;
        }

        /** Starts the search with the neighbours of the origin, which is itself not handed on. */
        void beginSeedNeighborGeneration(ChainTarget origin) {
            // Dropping any half-processed target keeps a reused state from carrying one over from
            // an earlier search.
            target.clear();
            neighbors.begin(origin);
        }

        private void clear() {
            target.clear();
            neighbors.clear();
        }
    }
}
