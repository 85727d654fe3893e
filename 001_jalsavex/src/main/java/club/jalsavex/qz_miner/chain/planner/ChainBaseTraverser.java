/*
 * Plugs a 26-neighbour generator into ChainSearchAlgorithm. seed marks the origin visited and
 * starts neighbour generation around it, and step passes this traverser's BudgetState to the
 * shared algorithm.
 */
package club.jalsavex.qz_miner.chain.planner;

import club.jalsavex.qz_miner.parallel.ParallelTickControl;

/**
 * The CHAIN_BASE search: from each accepted block on to the 26 blocks around it (faces, edges and
 * corners), within the radius around the origin, through the shared budgeted search.
 */
public final class ChainBaseTraverser implements BudgetedChainTraverser {
    /**
     * One BudgetState per traverser, so an instance runs one search at a time; seed must run
     * before the first step of each new search.
     */
    private final ChainSearchAlgorithm.BudgetState budgetState = new ChainSearchAlgorithm.BudgetState(new AdjacentNeighbors());

    @Override
    public void seed(ChainSearchContext context) {
        context.getVisited().add(context.getOrigin());
        budgetState.beginSeedNeighborGeneration(context.getOrigin());
    }

    @Override
    public TraversalStepResult step(ChainSearchContext context, ParallelTickControl control,
                                    ChainTargetMatcher matcher, ChainTargetConsumer consumer) {
        return ChainSearchAlgorithm.step(context, control, budgetState, matcher, consumer);
    }

    /** The 3x3x3 cube around the centre by index 0..26, 13 being the centre itself; the radius check stays. */
    private static final class AdjacentNeighbors extends TraversalNeighbors {
        private int index;

        @Override
        protected void resetCursor() {
            index = 0;
        }

        @Override
        protected boolean hasNext() {
            // A null centre means no neighbour generation is in progress.
            return center != null && index < 27;
        }

        @Override
        protected ChainTarget currentNeighbor() {
            if (index == 13) return null;
            // An index maps to offsets dx = index / 9 - 1, dy = index / 3 % 3 - 1 and dz = index %
            // 3 - 1. For example index 5 gives (-1, 0, +1), and index 13 gives (0, 0, 0), which is
            // why it returns null above instead of a target.
            return new ChainTarget(center.getX() + index / 9 - 1, center.getY() + index / 3 % 3 - 1, center.getZ() + index % 3 - 1);
        }

        @Override
        protected void advanceCursor() {
            index++;
        }
    }
}
