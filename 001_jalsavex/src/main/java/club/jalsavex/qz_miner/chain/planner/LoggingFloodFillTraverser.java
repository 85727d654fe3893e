/*
 * Flood-fills outward from an origin for a budgeted chain search, treating every position in a
 * cube of the given radius around a center as a neighbor. seed marks the origin visited and starts
 * neighbor generation from it. Each step hands the one long-lived budget state to
 * ChainSearchAlgorithm.step, which drives the cube cursor in LoggingNeighbors.
 */
package club.jalsavex.qz_miner.chain.planner;

import club.jalsavex.qz_miner.parallel.ParallelTickControl;

public class LoggingFloodFillTraverser implements BudgetedChainTraverser {
    private final ChainSearchAlgorithm.BudgetState budgetState;

    public LoggingFloodFillTraverser(int shellLayers) {
        // The radius is clamped to at least 1, so zero or negative input still scans the 26
        // surrounding cells; radius 2 gives a 5x5x5 cube, 124 neighbors once the center is
        // dropped.
        this.budgetState = new ChainSearchAlgorithm.BudgetState(new LoggingNeighbors(Math.max(1, shellLayers)));
    }

    @Override
    public void seed(ChainSearchContext context) {
        ChainTarget origin = context.getOrigin();
        context.getVisited().add(origin);
        budgetState.beginSeedNeighborGeneration(origin);
    }

    @Override
    public TraversalStepResult step(
            ChainSearchContext context,
            ParallelTickControl control,
            ChainTargetMatcher matcher,
            ChainTargetConsumer consumer
    ) {
        return ChainSearchAlgorithm.step(context, control, budgetState, matcher, consumer);
    }

    private static final class LoggingNeighbors extends TraversalNeighbors {
        private final int layers;
        private int x;
        private int y;
        private int z;

        private LoggingNeighbors(int layers) {
            this.layers = layers;
        }

        @Override
        protected boolean hasNext() {
            // Generation ends once x passes layers, which advanceCursor causes only after every y
            // and z for the last x; with no center there is nothing to generate.
            return center != null && x <= layers;
        }

        @Override
        protected boolean isExcluded(ChainSearchContext context, ChainTarget next) {
            return super.isExcluded(context, next);
        }

        @Override
        protected void resetCursor() {
            x = -layers;
            y = -layers;
            z = -layers;
        }

        @Override
        protected ChainTarget currentNeighbor() {
            // The zero offset is the center itself, so it yields null instead of a neighbor.
            if (x == 0 && y == 0 && z == 0) {
                return null;
            }
            return new ChainTarget(center.getX() + x, center.getY() + y, center.getZ() + z);
        }

        @Override
        protected void advanceCursor() {
            // The cursor counts like an odometer with z fastest, then y, then x; with layers 1,
            // (-1,1,1) is followed by (0,-1,-1).
            z++;
            if (z <= layers) {
                return;
            }
            z = -layers;
            y++;
            if (y <= layers) {
                return;
            }
            y = -layers;
            x++;
        }
    }
}
