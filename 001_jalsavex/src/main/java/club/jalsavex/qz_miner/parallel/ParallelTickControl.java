/*
 * Gives budgeted work one soft time limit per tick and a stop flag that stays set. The owner calls
 * beginTick each tick; the work polls shouldYield between units and isCancelRequested for a stop.
 */
package club.jalsavex.qz_miner.parallel;

import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * Per-tick soft deadline for budgeted work: work asks shouldYield between units and stops for the
 * tick once the budget is spent. A cancel request ends the work at its next check.
 */
public final class ParallelTickControl {
    private final long budgetNanos;
    private final LongSupplier nanoClock;
    /**
     * Unlike cancelRequested this is not volatile, so only the stop flag is made visible across
     * threads, and beginTick and shouldYield rely on sharing one thread.
     */
    private long deadline;
    private volatile boolean cancelRequested;

    /** The first tick starts at once; nanoClock is normally System::nanoTime. */
    public ParallelTickControl(long budgetNanos, LongSupplier nanoClock) {
        this.budgetNanos = budgetNanos;
        this.nanoClock = Objects.requireNonNull(nanoClock, "nanoClock");
        beginTick();
    }

    /** Starts a new tick with a full budget. */
    public void beginTick() {
        // A budget of 2_000_000 ns begun at clock 100 gives a deadline of 2_000_100, and
        // shouldYield is true from then on; a budget of 0 yields at the first check.
        deadline = nanoClock.getAsLong() + budgetNanos;
    }

    public boolean shouldYield() {
        // Compared by difference so a clock that wraps still works.
        return nanoClock.getAsLong() - deadline >= 0L;
    }

    public void cancel() {
        // No method clears the flag, so a cancelled control stays cancelled.
        cancelRequested = true;
    }

    public boolean isCancelRequested() {
        return cancelRequested;
    }
}
