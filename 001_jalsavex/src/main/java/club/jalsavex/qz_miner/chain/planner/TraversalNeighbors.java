/*
 * Walks the neighbors of one center target through a cursor that subclasses supply, committing
 * each new neighbor into the next frontier of a ChainSearchContext. Call begin before step. step
 * can stop partway and be called again, because the cursor position and any half-finished neighbor
 * stay in the shared TraversalCandidate. When the cursor runs out, step clears the center and the
 * cursor on its own.
 */
package club.jalsavex.qz_miner.chain.planner;

import club.jalsavex.qz_miner.parallel.ParallelTickControl;

abstract class TraversalNeighbors {
    private final TraversalCandidate candidate = new TraversalCandidate();
    protected ChainTarget center;

    final void begin(ChainTarget source) {
        center = source;
        candidate.clear();
        resetCursor();
    }

    final void clear() {
        center = null;
        candidate.clear();
        resetCursor();
    }

    /**
     * Loops until hasNext is false or a sub-step returns anything but CONTINUE. A stop leaves the
     * cursor on the current neighbor, so the next call resumes there.
     */
    final TraversalStepResult step(ChainSearchContext context,
                                   ParallelTickControl control) {
        TraversalStepResult prepared = prepare(context, control);
        if (prepared != TraversalStepResult.CONTINUE) {
            return prepared;
        }
        while (hasNext()) {
            // The budget is checked before each neighbor, so a stop never falls in the middle of
            // one.
            TraversalStepResult stopped = TraversalBudget.observe(control);
            if (stopped != TraversalStepResult.CONTINUE) {
                return stopped;
            }

            // A candidate left pending by an earlier read is filtered into the next frontier
            // before the cursor moves on.
            TraversalStepResult result = candidate.isPending()
                    ? commitPending(context, control)
                    : discover(context, control);
            if (result != TraversalStepResult.CONTINUE) {
                return result;
            }
        }
        clear();
        return TraversalStepResult.CONTINUE;
    }

    private TraversalStepResult commitPending(ChainSearchContext context,
                                              ParallelTickControl control) {
        TraversalStepResult result = candidate.filter(
                context, control, context.getNextFrontier());
        if (result == TraversalStepResult.CONTINUE) {
            advanceCursor();
        }
        return result;
    }

    private TraversalStepResult discover(ChainSearchContext context,
                                         ParallelTickControl control) {
        ChainTarget next = currentNeighbor();
        if (next == null || isExcluded(context, next)) {
            // The yield check comes before advanceCursor, so a yield revisits the same skipped
            // neighbor on the next call.
            if (control.shouldYield()) {
                return PlanningCandidateGate.yieldOrTerminate(control);
            }
            advanceCursor();
            context.recordDurableProgress();
            return TraversalStepResult.CONTINUE;
        }

        TraversalStepResult result = candidate.read(context, control, next);
        // The cursor advances only once the read finished without leaving the candidate pending;
        // otherwise the next loop pass commits it.
        if (result == TraversalStepResult.CONTINUE && !candidate.isPending()) {
            advanceCursor();
        }
        return result;
    }

    protected TraversalStepResult prepare(ChainSearchContext context,
                                          ParallelTickControl control) {
        return TraversalStepResult.CONTINUE;
    }

    /**
     * A neighbor is skipped if it was already visited or lies farther than maxRadius from the
     * search origin.
     */
    protected boolean isExcluded(ChainSearchContext context, ChainTarget next) {
        return context.getVisited().contains(next)
                || distance(next, context.getOrigin()) > context.getMaxRadius();
    }

    protected abstract void resetCursor();

    protected abstract boolean hasNext();

    protected abstract ChainTarget currentNeighbor();

    protected abstract void advanceCursor();

    /**
     * Chebyshev distance: (0,0,0) to (3,-5,2) gives dx 3, dy 5, dz 2, so the result is 5.
     */
    static int distance(ChainTarget first, ChainTarget second) {
        int dx = Math.abs(first.getX() - second.getX());
        int dy = Math.abs(first.getY() - second.getY());
        int dz = Math.abs(first.getZ() - second.getZ());
        return Math.max(dx, Math.max(dy, dz));
    }
}
