/*
 * Holds at most one position between the two commit phases of planning. read tries to commit a
 * candidate; anything not committed as air stays pending until filter runs the second check and,
 * on acceptance, queues it on the frontier. Callers use isPending to pick the phase.
 */
package club.jalsavex.qz_miner.chain.planner;

import club.jalsavex.qz_miner.parallel.ParallelTickControl;

import java.util.Queue;

final class TraversalCandidate {
    private ChainTarget pending;

    boolean isPending() {
        return pending != null;
    }

    void clear() {
        pending = null;
    }

    TraversalStepResult read(ChainSearchContext context, ParallelTickControl control, ChainTarget target) {
        PlanningCandidateGate.CommitResult result = context.tryCommitPlanningCandidate(control, target);
        // A non-null result means the gate stopped this step; nothing is recorded, so the same
        // target can be read again.
        TraversalStepResult stopped = PlanningCandidateGate.commitStep(result, control);
        if (stopped != null) {
            return stopped;
        }
        if (result == PlanningCandidateGate.CommitResult.AIR_COMMITTED) {
            context.getVisited().add(target);
        } else {
            pending = target;
        }
        return TraversalStepResult.CONTINUE;
    }

    TraversalStepResult filter(
            ChainSearchContext context,
            ParallelTickControl control,
            Queue<ChainTarget> frontier
    ) {
        PlanningCandidateGate.FilterResult result = context.tryCommitPlanningCandidateFilter(control, pending);
        TraversalStepResult stopped = PlanningCandidateGate.filterStep(result, control);
        if (stopped != null) {
            return stopped;
        }
        ChainTarget committed = pending;
        pending = null;
        // The visited add runs first and always, so even a rejected cell is marked visited; a cell
        // already visited is never queued again.
        if (context.getVisited().add(committed) && result == PlanningCandidateGate.FilterResult.ACCEPTED) {
            frontier.add(committed);
        }
        return TraversalStepResult.CONTINUE;
    }
}
