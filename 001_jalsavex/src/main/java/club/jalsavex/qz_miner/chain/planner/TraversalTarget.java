/*
 * Moves one target from the current frontier through read, optional filter, match, submit and
 * accept. Each advance call runs the current phase and returns. When a gate or yield stops the
 * work, the call returns that result and keeps the phase, so the next call retries the same step.
 * A dropped or rejected target resets to READ_FRONTIER, and an accepted one stays ACCEPTED until
 * clear.
 */
package club.jalsavex.qz_miner.chain.planner;

import club.jalsavex.qz_miner.parallel.ParallelTickControl;

final class TraversalTarget {
    /**
     * When true, a polled target must pass the planning-candidate filter before matching; when
     * false, matching runs in the same call as the read.
     */
    private final boolean recheckFilter;
    private ChainTarget target;
    private Phase phase = Phase.READ_FRONTIER;

    TraversalTarget(boolean recheckFilter) {
        this.recheckFilter = recheckFilter;
    }

    ChainTarget get() {
        return target;
    }

    boolean isEmpty() {
        return target == null;
    }

    boolean isReadyToSubmit() {
        return phase == Phase.SUBMIT;
    }

    boolean isAccepted() {
        return phase == Phase.ACCEPTED;
    }

    void clear() {
        target = null;
        phase = Phase.READ_FRONTIER;
    }

    /**
     * Runs at most one phase per call, except without recheckFilter, where a successful read goes
     * straight on to match.
     */
    TraversalStepResult advance(ChainSearchContext context,
                                ParallelTickControl control,
                                ChainTargetMatcher matcher,
                                ChainTargetConsumer consumer) {
        return switch (phase) {
            case READ_FRONTIER -> {
                TraversalStepResult read = readFrontier(context, control);
                if (read == TraversalStepResult.CONTINUE && !recheckFilter
                        && target != null) {
                    yield match(control, matcher);
                }
                yield read;
            }
            case FILTER -> filter(context, control);
            case MATCH -> match(control, matcher);
            case SUBMIT -> submit(context, control, consumer);
            case ACCEPTED -> TraversalStepResult.CONTINUE;
        };
    }

    private TraversalStepResult readFrontier(ChainSearchContext context,
                                             ParallelTickControl control) {
        // The commit is tried on the peeked head before polling, so a stop from commitStep leaves
        // the entry in the frontier for the retry.
        PlanningCandidateGate.CommitResult result =
                context.tryCommitPlanningCandidate(
                        control, context.getCurrentFrontier().peek());
        TraversalStepResult stopped =
                PlanningCandidateGate.commitStep(result, control);
        if (stopped != null) {
            return stopped;
        }
        target = context.getCurrentFrontier().poll();
        // An empty frontier or an AIR_COMMITTED result drops the polled entry and returns to
        // READ_FRONTIER with no target.
        if (target == null || result == PlanningCandidateGate.CommitResult.AIR_COMMITTED) {
            clear();
        } else {
            phase = recheckFilter ? Phase.FILTER : Phase.MATCH;
        }
        return TraversalStepResult.CONTINUE;
    }

    private TraversalStepResult filter(ChainSearchContext context,
                                       ParallelTickControl control) {
        PlanningCandidateGate.FilterResult result =
                context.tryCommitPlanningCandidateFilter(control, target);
        TraversalStepResult stopped =
                PlanningCandidateGate.filterStep(result, control);
        if (stopped != null) {
            return stopped;
        }
        // A rejected target is dropped; any other result that commitStep let through moves on to
        // MATCH.
        if (result == PlanningCandidateGate.FilterResult.REJECTED) {
            clear();
        } else {
            phase = Phase.MATCH;
        }
        return TraversalStepResult.CONTINUE;
    }

    private TraversalStepResult match(ParallelTickControl control,
                                      ChainTargetMatcher matcher) {
        // Checking for a yield before the matcher runs keeps the phase at MATCH, so the same
        // target is matched on the next call.
        if (control.shouldYield()) {
            return PlanningCandidateGate.yieldOrTerminate(control);
        }
        if (matcher.matches(target)) {
            phase = Phase.SUBMIT;
        } else {
            clear();
        }
        return TraversalStepResult.CONTINUE;
    }

    private TraversalStepResult submit(ChainSearchContext context,
                                       ParallelTickControl control,
                                       ChainTargetConsumer consumer) {
        if (control.shouldYield()) {
            return PlanningCandidateGate.yieldOrTerminate(control);
        }
        // A cancel after the yield check ends the search before the consumer sees the target or
        // the confirmed count rises.
        if (control.isCancelRequested()) {
            return TraversalStepResult.TERMINATED;
        }
        consumer.accept(target);
        context.incrementConfirmedCount();
        // ACCEPTED is terminal: later advance calls return CONTINUE and do nothing until clear.
        phase = Phase.ACCEPTED;
        return TraversalStepResult.CONTINUE;
    }

    private enum Phase {
        READ_FRONTIER,
        FILTER,
        MATCH,
        SUBMIT,
        ACCEPTED
    }
}
