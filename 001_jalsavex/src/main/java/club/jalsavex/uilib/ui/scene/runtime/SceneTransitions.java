package club.jalsavex.uilib.ui.scene.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/** Registered transient steps, advanced at most once per frame timestamp. */
final class SceneTransitions {
    /** A presentation state advanced at the scene frame boundary. */
    interface Step {
        /** Updates presentation and returns whether another frame is needed. */
        boolean advance(long frameNanos);

        /** Lets the step settle its visibility; does nothing by default. */
        default void settleVisibility() {
        }
    }

    private final Set<Step> active = new LinkedHashSet<>();
    /**
     * Until the first sample, any timestamp is accepted, even one below the initial 0.
     */
    private boolean sampled;
    private long now;
    private long visibilityRevision = Long.MIN_VALUE;
    private boolean visibilityDirty;

    long now() {
        return now;
    }

    void start(Step step) {
        if (active.add(step)) {
            visibilityDirty = true;
        }
    }

    void stop(Step step) {
        active.remove(step);
    }

    void clear() {
        active.clear();
    }

    /** Settles visibility of active steps once per revision, or again after a step was started. */
    void settleVisibility(long revision) {
        if (visibilityRevision == revision && !visibilityDirty) {
            return;
        }
        visibilityRevision = revision;
        visibilityDirty = false;
        // Iterates over a copy because steps may start or stop steps, and skips any removed
        // meanwhile.
        for (Step step : new ArrayList<>(active)) {
            if (active.contains(step)) {
                step.settleVisibility();
            }
        }
    }

    void advance(long frameNanos) {
        // Comparing by difference tolerates nanosecond wraparound. An equal or older stamp is
        // ignored, so steps advance at most once per timestamp. now still updates with no steps
        // active, so a newly started step reads a current time.
        if (sampled && frameNanos - now <= 0L) {
            return;
        }
        sampled = true;
        now = frameNanos;
        if (active.isEmpty()) {
            return;
        }
        // Copy for the same reason. A step returning false is dropped.
        for (Step step : new ArrayList<>(active)) {
            if (active.contains(step) && !step.advance(now)) {
                active.remove(step);
            }
        }
    }
}
