/*
 * Holds everything one search needs to resume after a yield, and is shared by the traversers and
 * ChainSearchAlgorithm. A candidate passes two gates in order: tryCommitPlanningCandidate for the
 * air check, then tryCommitPlanningCandidateFilter for the filter. Each gate first defers if a
 * cancel is requested or the tick should yield. The frontiers and the visited set are handed out
 * live and changed in place by callers. The mutators are package-private, so code outside the
 * package only gets the read-only getters.
 */
package club.jalsavex.qz_miner.chain.planner;

import club.jalsavex.qz_miner.parallel.ParallelTickControl;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

/**
 * State of one search, kept across yields: origin and limits, the current and next frontier, the
 * visited set and the counters the planner watches.
 */
public final class ChainSearchContext {
    private final ChainWorldView world;
    private final ChainTarget origin;
    private final int maxRadius;
    private final int maxTargets;
    private final ChainTargetMatcher filter;
    private Queue<ChainTarget> currentFrontier = new ArrayDeque<>();
    private Queue<ChainTarget> nextFrontier = new ArrayDeque<>();
    private final Set<ChainTarget> visited = new HashSet<>();
    private int confirmedCount;
    private long durableProgress;
    /**
     * Starts at 0, meaning no shell has finished yet.
     */
    private int scanDepth;

    /**
     * filter decides which non-air cells join a frontier; maxRadius bounds the search around the
     * origin and maxTargets the number of accepted targets.
     */
    public ChainSearchContext(ChainWorldView world, ChainTarget origin, int maxRadius, int maxTargets,
                              ChainTargetMatcher filter) {
        this.world = Objects.requireNonNull(world, "world");
        this.origin = Objects.requireNonNull(origin, "origin");
        // Limits are stored unchecked. With maxTargets 0 the target limit holds at once, so
        // ChainSearchAlgorithm completes before it reads a single cell.
        this.maxRadius = maxRadius;
        this.maxTargets = maxTargets;
        this.filter = Objects.requireNonNull(filter, "filter");
    }

    /**
     * Reads the cell of a candidate. A null target (an empty frontier) reads nothing and counts as
     * committed.
     */
    PlanningCandidateGate.CommitResult tryCommitPlanningCandidate(ParallelTickControl control, ChainTarget target) {
        // Cancel and yield are checked before the read, so a deferred candidate costs no world
        // access and adds no progress; the caller retries the same candidate later.
        if (control.isCancelRequested() || control.shouldYield()) return PlanningCandidateGate.CommitResult.DEFERRED;
        if (target == null) return PlanningCandidateGate.CommitResult.COMMITTED;
        // Progress is counted once for each real read, whether the cell is air or not.
        recordDurableProgress();
        // Only air is decided here; the filter is not consulted until the second gate.
        return world.isAir(target.getX(), target.getY(), target.getZ())
                ? PlanningCandidateGate.CommitResult.AIR_COMMITTED
                : PlanningCandidateGate.CommitResult.COMMITTED;
    }

    /** Applies the filter to a committed candidate. */
    PlanningCandidateGate.FilterResult tryCommitPlanningCandidateFilter(ParallelTickControl control, ChainTarget target) {
        if (control.isCancelRequested() || control.shouldYield()) return PlanningCandidateGate.FilterResult.DEFERRED;
        // Filter checks count as progress too, so a candidate that passes both gates without
        // deferral adds 2.
        recordDurableProgress();
        return filter.matches(target) ? PlanningCandidateGate.FilterResult.ACCEPTED : PlanningCandidateGate.FilterResult.REJECTED;
    }

    Queue<ChainTarget> getCurrentFrontier() {
        return currentFrontier;
    }

    Queue<ChainTarget> getNextFrontier() {
        return nextFrontier;
    }

    /** Makes the next frontier current; false when it is empty. */
    boolean advanceFrontier() {
        // The queues are swapped, not copied: the old current queue becomes the next frontier
        // exactly as it is, so it must already be drained. ChainSearchAlgorithm only calls this
        // when the current frontier and the pending target are both empty.
        if (nextFrontier.isEmpty()) return false;
        Queue<ChainTarget> drained = currentFrontier;
        currentFrontier = nextFrontier;
        nextFrontier = drained;
        return true;
    }

    /**
     * Returns the live set; entries that callers add stay for the whole search, and nothing here
     * removes them.
     */
    Set<ChainTarget> getVisited() {
        return visited;
    }

    public ChainTarget getOrigin() {
        return origin;
    }

    public int getMaxRadius() {
        return maxRadius;
    }

    void incrementConfirmedCount() {
        confirmedCount++;
    }

    boolean isTargetLimitReached() {
        // Uses >= so the limit holds from the maxTargets-th confirmation on: with maxTargets 3,
        // the third increment makes it true.
        return confirmedCount >= maxTargets;
    }

    public int getConfirmedCount() {
        return confirmedCount;
    }

    /** Counts real work (cells read, filtered or skipped), so a watchdog can tell a stall. */
    void recordDurableProgress() {
        durableProgress++;
    }

    public long getDurableProgress() {
        return durableProgress;
    }

    /** The depth of the last shell scanned completely. */
    void setScanDepth(int depth) {
        scanDepth = depth;
    }

    public int getScanDepth() {
        return scanDepth;
    }
}
