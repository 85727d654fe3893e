/*
 * Applies a motion preference to a requested MotionSpec: NORMAL passes it through, OFF makes
 * everything instant, and REDUCED swaps motion for short smoothstep tweens or instant jumps.
 */
package club.jalsavex.uilib.ui.scene.motion;

/// Motion policy that resolves a requested motion strategy.
public enum MotionPolicy {
    NORMAL,
    /// Reduced motion keeps state changes but shortens or replaces spatial movement.
    REDUCED,
    OFF;

    /**
     * 120 ms and 160 ms smoothstep tweens used as replacements under REDUCED.
     */
    private static final MotionSpec FEEDBACK = MotionSpec.tween(120_000_000L, MotionSpec.SMOOTH);
    private static final MotionSpec SPATIAL = MotionSpec.tween(160_000_000L, MotionSpec.SMOOTH);

    public MotionSpec resolve(MotionSpec requested, boolean spatial) {
        if (this == OFF) {
            return MotionSpec.instant();
        }
        if (this == NORMAL) {
            return requested;
        }
        if (requested.kind == MotionSpec.Kind.INSTANT || requested.kind == MotionSpec.Kind.DECAY) {
            return MotionSpec.instant();
        }
        if (spatial) {
            return SPATIAL;
        }
        // Non-spatial feedback is capped at 120 ms. Springs and longer tweens become FEEDBACK,
        // while an 80 ms tween keeps its 80 ms but switches to SMOOTH easing.
        return requested.kind == MotionSpec.Kind.SPRING || requested.durationNanos >= FEEDBACK.durationNanos
                ? FEEDBACK
                : MotionSpec.tween(requested.durationNanos, MotionSpec.SMOOTH);
    }
}
