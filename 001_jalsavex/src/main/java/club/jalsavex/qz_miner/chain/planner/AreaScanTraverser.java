/*
 * Drives the shell scan. seed clears the target and the shell and marks the origin visited. Each
 * step begins the next shell when none is active and then advances that shell. Work ends when no
 * shell is active and the finished depth has reached maxRadius.
 */
package club.jalsavex.qz_miner.chain.planner;

import club.jalsavex.qz_miner.parallel.ParallelTickControl;

/**
 * The AREA_BASE scan: the cube of the radius around the origin, one shell at a time from the
 * centre out, handing on each cell that the filter accepts.
 */
public final class AreaScanTraverser extends SpatialScanTraverser {
    private final ShellScan shell = new ShellScan();

    @Override
    public void seed(ChainSearchContext context) {
        resetTarget();
        shell.reset();
        context.getVisited().add(context.getOrigin());
    }

    @Override
    protected TraversalStepResult enqueueNextBatch(ChainSearchContext context, ParallelTickControl control) {
        if (!shell.isActive()) {
            if (!hasMoreWork(context)) return TraversalStepResult.CONTINUE;
            // The new shell lies one past the last finished depth: after shell 2 completes,
            // scanDepth is 2 and shell 3 begins, which is the last one when maxRadius is 3. A
            // fresh context has scanDepth 0, so the first shell is depth 1.
            ChainTarget origin = context.getOrigin();
            // Each shell bounds x and z itself; y stays within the world's height.
            shell.begin(origin, context.getScanDepth() + 1, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 255,
                    Integer.MIN_VALUE, Integer.MAX_VALUE);
        }
        return shell.step(context, control);
    }

    @Override
    protected boolean hasMoreWork(ChainSearchContext context) {
        // An active shell counts as work even at the last depth, so the final shell always runs to
        // its end.
        return shell.isActive() || context.getScanDepth() < context.getMaxRadius();
    }
}
