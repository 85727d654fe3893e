/*
 * Immutable settings for content that animates in and out. They hold the enter and exit
 * strategies, whether the first appearance animates, how many exiting items may be retained, and
 * the longest exit allowed. Each with-style method builds a new instance through the validating
 * constructor, so a bad budget or deadline fails where it is set.
 */
package club.jalsavex.uilib.ui.scene.motion;

import java.util.Objects;

/// Enter and exit motion with limits for retained exiting content.
public final class PresenceOptions {

    public final MotionSpec enter;
    public final MotionSpec exit;
    public final boolean initialEnter;
    public final int retainedLimit;
    public final long maximumExitNanos;

    public PresenceOptions(MotionSpec motion) {
        // Defaults are the same strategy both ways, no animated first appearance, 32 retained
        // items and a 2 s exit limit.
        this(motion, motion, false, 32, 2_000_000_000L);
    }

    private PresenceOptions(
            MotionSpec enter,
            MotionSpec exit,
            boolean initialEnter,
            int retainedLimit,
            long maximumExitNanos
    ) {
        this.enter = Objects.requireNonNull(enter, "入场策略");
        this.exit = Objects.requireNonNull(exit, "退场策略");
        if (retainedLimit < 1 || maximumExitNanos <= 0L) {
            throw new IllegalArgumentException("退场预算和期限必须为正");
        }
        this.initialEnter = initialEnter;
        this.retainedLimit = retainedLimit;
        this.maximumExitNanos = maximumExitNanos;
    }

    public PresenceOptions initialEnter(boolean value) {
        return new PresenceOptions(enter, exit, value, retainedLimit, maximumExitNanos);
    }

    public PresenceOptions motions(MotionSpec enter, MotionSpec exit) {
        return new PresenceOptions(enter, exit, initialEnter, retainedLimit, maximumExitNanos);
    }

    public PresenceOptions budget(int count) {
        return new PresenceOptions(enter, exit, initialEnter, count, maximumExitNanos);
    }

    public PresenceOptions maximumExit(long nanos) {
        return new PresenceOptions(enter, exit, initialEnter, retainedLimit, nanos);
    }
}
