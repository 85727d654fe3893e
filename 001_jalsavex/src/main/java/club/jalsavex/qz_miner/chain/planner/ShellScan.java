/*
 * Scans a cube shell at a time: begin sets up all positions at exactly one Chebyshev distance from
 * an origin, clipped to bounds, and step walks them and can resume across ticks. Each new cell
 * goes through a TraversalCandidate in two phases, read then filter. The cursor moves on only once
 * a phase ends with CONTINUE, so a yield resumes at the same cell. When the box runs out, the
 * depth is recorded on the context and the scan goes inactive.
 */
package club.jalsavex.qz_miner.chain.planner;

import club.jalsavex.qz_miner.parallel.ParallelTickControl;

final class ShellScan {
    private final TraversalCandidate candidate = new TraversalCandidate();
    private int depth;
    private int startY;
    private int startZ;
    private int endX;
    private int endY;
    private int endZ;
    private int x;
    private int y;
    private int z;
    private boolean active;

    boolean isActive() {
        return active;
    }

    void reset() {
        active = false;
        candidate.clear();
    }

    void begin(ChainTarget origin, int nextDepth, int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        depth = nextDepth;
        // The shell's bounding box is clipped to the limits; with origin x 10, depth 2 and minX 9,
        // x runs from 9 to 12.
        x = Math.max(minX, origin.getX() - depth);
        startY = Math.max(minY, origin.getY() - depth);
        startZ = Math.max(minZ, origin.getZ() - depth);
        endX = Math.min(maxX, origin.getX() + depth);
        endY = Math.min(maxY, origin.getY() + depth);
        endZ = Math.min(maxZ, origin.getZ() + depth);
        y = startY;
        z = startZ;
        candidate.clear();
        active = true;
    }

    TraversalStepResult step(ChainSearchContext context, ParallelTickControl control) {
        // Any result other than CONTINUE returns with the cursor and any pending candidate kept,
        // so the next call picks up where this one stopped.
        while (x <= endX) {
            TraversalStepResult result = candidate.isPending()
                    ? commitPending(context, control)
                    : discover(context, control);
            if (result != TraversalStepResult.CONTINUE) {
                return result;
            }
        }
        context.setScanDepth(depth);
        reset();
        return TraversalStepResult.CONTINUE;
    }

    private TraversalStepResult commitPending(ChainSearchContext context, ParallelTickControl control) {
        TraversalStepResult result = candidate.filter(context, control, context.getCurrentFrontier());
        if (result == TraversalStepResult.CONTINUE) {
            advance();
        }
        return result;
    }

    private TraversalStepResult discover(ChainSearchContext context, ParallelTickControl control) {
        // The box spans the whole cube, so interior cells nearer than depth are skipped here.
        if (!isOnShell(context.getOrigin())) {
            return skip(context, control);
        }
        ChainTarget next = new ChainTarget(x, y, z);
        if (context.getVisited().contains(next)) {
            return skip(context, control);
        }
        TraversalStepResult result = candidate.read(context, control, next);
        // Only a read that needs no filter moves the cursor; otherwise the cell stays pending and
        // the next loop turn runs filter on it.
        if (result == TraversalStepResult.CONTINUE && !candidate.isPending()) {
            advance();
        }
        return result;
    }

    private TraversalStepResult skip(ChainSearchContext context, ParallelTickControl control) {
        // Skipped cells still honour the yield check, so long runs of skips stay within the tick
        // budget.
        if (control.shouldYield()) {
            return PlanningCandidateGate.yieldOrTerminate(control);
        }
        advance();
        context.recordDurableProgress();
        return TraversalStepResult.CONTINUE;
    }

    private boolean isOnShell(ChainTarget origin) {
        // Chebyshev distance: origin (0,0,0), depth 2 and cell (2,-1,0) give max(2,1,0) = 2, so
        // the cell is on the shell.
        return Math.max(Math.abs(x - origin.getX()),
                Math.max(Math.abs(y - origin.getY()), Math.abs(z - origin.getZ()))) == depth;
    }

    private void advance() {
        z++;
        if (z <= endZ) {
            return;
        }
        z = startZ;
        y++;
        if (y <= endY) {
            return;
        }
        y = startY;
        x++;
    }
}
