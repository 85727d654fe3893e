/*
 * Holds one animated scalar that changes only when a caller supplies a nanosecond timestamp.
 * retarget, release, decay and constrain first catch up through advance, then start a new segment
 * from origin, initialVelocity, target, spec and started. advance evaluates that segment in closed
 * form from the time since started rather than stepping from the previous sample. While bounded, a
 * spring is cut at the first bound it reaches and restarted at rest there.
 */
package club.jalsavex.uilib.ui.scene.motion;

import java.util.Objects;

/// Scalar animated by a motion strategy and sampled on demand.
public final class MotionValue {

    private MotionSpec spec = MotionSpec.instant();
    private double value;
    private double velocity;
    private double target;
    /**
     * With target, initialVelocity, spec and started, defines the running segment from which
     * advance recomputes value and velocity.
     */
    private double origin;
    private double initialVelocity;
    /**
     * These three let a tween sent back toward where its leg began take only the fraction of its
     * full duration still to cover.
     */
    private double reversingStart;
    private double shortening = 1D;
    private double eased = 1D;
    private long started;
    /**
     * Latest timestamp applied by advance, which ignores earlier ones. New segments in retarget
     * start here.
     */
    private long sampled;
    private long duration;
    private boolean active;
    private boolean bounded;
    private double minimum;
    private double maximum;
    private double collisionBoundary;

    public double value() {
        return value;
    }

    public double velocity() {
        return velocity;
    }

    public double target() {
        return target;
    }

    public boolean active() {
        return active;
    }

    public void snap(double next, long now) {
        finite(next);
        origin = reversingStart = target = value = next;
        initialVelocity = velocity = 0D;
        eased = shortening = 1D;
        started = sampled = now;
        active = false;
        bounded = false;
        spec = MotionSpec.instant();
    }

    public void retarget(double next, MotionSpec strategy, long now) {
        finite(next);
        Objects.requireNonNull(strategy, "运动策略");
        // Catching up first makes the new segment start from the value and velocity the caller
        // currently sees.
        advance(now);
        if (bounded) {
            next = Math.max(minimum, Math.min(maximum, next));
        }
        // The same target with an equal strategy keeps the running segment, so calling this every
        // frame does not restart it.
        if (target == next && spec.equals(strategy)) {
            return;
        }
        double previousTarget = target;
        // On a reversal, shortening tracks the fraction of the full distance left. Going 0→100 and
        // reversing at eased 0.3 gives 0.3. Reversing again at eased 0.5 gives 0.5·0.3 + 1 − 0.3 =
        // 0.85, the 85 units from 15 back to 100.
        if (strategy.kind == MotionSpec.Kind.TWEEN
                && spec.equals(strategy)
                && next == reversingStart) {
            shortening = Math.abs(eased * shortening + 1D - shortening);
            reversingStart = previousTarget;
        } else {
            shortening = 1D;
            reversingStart = value;
        }
        origin = value;
        initialVelocity = velocity;
        target = next;
        spec = strategy;
        // Starting at sampled rather than now means an out-of-order timestamp cannot start a
        // segment before what was already shown.
        started = sampled;
        duration = Math.round(strategy.durationNanos * shortening);
        eased = 0D;
        active = origin != target || velocity != 0D;
        // Instant and zero-length tweens land at once. snap drops the bounds, so bounded is
        // restored.
        if (strategy.kind == MotionSpec.Kind.INSTANT
                || strategy.kind == MotionSpec.Kind.TWEEN && duration == 0L) {
            boolean keep = bounded;
            snap(next, sampled);
            bounded = keep;
        }
    }

    /// Starts from a released position and velocity and moves towards the destination.
    public void release(double position, double releasedVelocity, double destination, MotionSpec strategy, long now) {
        finite(position);
        finite(releasedVelocity);
        finite(destination);
        // snap sets sampled to now, so the advance inside retarget returns early and the velocity
        // set next becomes the segment's initial velocity. snap also drops any bounds.
        snap(position, now);
        velocity = releasedVelocity;
        retarget(destination, strategy, now);
    }

    /// Translates the whole motion by delta, preserving velocity.
    public void shift(double delta) {
        finite(delta);
        value += delta;
        target += delta;
        origin += delta;
        reversingStart += delta;
    }

    /// Clamps the motion into the given bounds and keeps it inside them from now on.
    public void constrain(double minimum, double maximum, long now) {
        finite(minimum);
        finite(maximum);
        if (minimum > maximum) {
            throw new IllegalArgumentException("运动边界次序无效");
        }
        advance(now);
        this.minimum = minimum;
        this.maximum = maximum;
        bounded = true;
        double position = Math.max(minimum, Math.min(maximum, value));
        double destination = Math.max(minimum, Math.min(maximum, target));
        // Velocity pointing out of a bound the value sits on is dropped: value 120 with velocity 5
        // and maximum 100 becomes 100 at rest.
        double speed = (position <= minimum && velocity < 0D) || (position >= maximum && velocity > 0D)
                ? 0D : velocity;
        if (position != value || destination != target || speed != velocity) {
            rebase(position, speed, destination, sampled);
        }
    }

    public void unconstrain() {
        bounded = false;
    }

    /// Continues motion from a released position according to its own inertial speed.
    public void decay(double position, double releasedVelocity, MotionSpec strategy, long now) {
        if (strategy.kind != MotionSpec.Kind.DECAY) {
            throw new IllegalArgumentException("自由惯性要求衰减策略");
        }
        // Decay from velocity v at rate k travels v / k in total, so 500 units/s at rate 5 comes
        // to rest 100 units on. advance then starts with velocity exactly v.
        release(position, releasedVelocity, position + releasedVelocity / strategy.frequency, strategy, now);
    }

    /**
     * Returns whether motion continues. Each kind is evaluated from the time since started, and a
     * non-finite result throws.
     */
    public boolean advance(long now) {
        if (now - sampled <= 0L) {
            return active;
        }
        sampled = now;
        if (!active) {
            return false;
        }
        double seconds = (now - started) / 1_000_000_000D;
        switch (spec.kind) {
            case TWEEN -> {
                if (now - started >= duration) {
                    finish();
                } else {
                    // duration is positive here, since zero-length tweens are finished when they
                    // start.
                    double progress = (double) (now - started) / duration;
                    eased = spec.easing.applyAsDouble(progress);
                    if (!Double.isFinite(eased) || eased < 0D || eased > 1D) {
                        throw new IllegalArgumentException("动效曲线必须返回0到1之间的有限值");
                    }
                    value = origin + (target - origin) * eased;
                    // Tweens report zero velocity, so retargeting mid-tween into a spring starts
                    // it from rest.
                    velocity = 0D;
                }
            }
            case SPRING -> {
                if (bounded) {
                    boundedSpring(now);
                } else {
                    sampleSpring(seconds);
                    settle();
                }
            }
            case DECAY -> {
                // value = target + (origin − target)·e^(−k·t), and velocity is its derivative.
                double decay = Math.exp(-spec.frequency * seconds);
                value = target + (origin - target) * decay;
                velocity = -spec.frequency * (origin - target) * decay;
                settle();
            }
            case INSTANT -> finish();
            default -> throw new AssertionError(spec.kind);
        }
        finite(value);
        finite(velocity);
        return active;
    }

    /// Restarts the current strategy from the given state at the given time.
    private void rebase(double position, double speed, double destination, long now) {
        origin = reversingStart = value = position;
        initialVelocity = velocity = speed;
        target = destination;
        started = now;
        eased = 1D;
        shortening = 1D;
        // The full strategy duration is used, and any reversal shortening is discarded.
        duration = spec.durationNanos;
        active = origin != target || velocity != 0D;
        if (spec.kind == MotionSpec.Kind.INSTANT
                || spec.kind == MotionSpec.Kind.TWEEN && duration == 0L) {
            finish();
        }
    }

    /**
     * Walks forward through collisions, stopping on each bound at rest at the hit time and
     * starting a new segment there. It repeats until a segment stays inside, settles, or reaches
     * now.
     */
    private void boundedSpring(long now) {
        while (active) {
            double elapsed = (now - started) / 1_000_000_000D;
            double collision = firstCollision(elapsed);
            if (Double.isNaN(collision)) {
                sampleSpring(elapsed);
                settle();
                return;
            }
            sampleSpring(collision);
            double boundary = collisionBoundary;
            // The hit time is rounded to nanoseconds and capped at now, so the new segment never
            // starts in the future.
            long hit = Math.min(now, started + Math.round(collision * 1_000_000_000D));
            rebase(boundary, 0D, target, hit);
            if (hit == now) {
                return;
            }
        }
    }

    /**
     * Earliest time in (0, elapsed] at which the spring leaves the bounds, or NaN. With damping of
     * 1 or more the offset turns at most once, so the stretch before the turn is searched first,
     * then the one after it.
     */
    private double firstCollision(double elapsed) {
        if (spec.damping < 1D) {
            return oscillatingCollision(elapsed);
        }
        double turn = turningTime();
        if (turn > 0D && turn < elapsed) {
            double collision = crossing(0D, turn);
            return Double.isNaN(collision) ? crossing(turn, elapsed) : collision;
        }
        return crossing(0D, elapsed);
    }

    /**
     * Velocity is zero at phase/damped and every half period after, and each later extreme on a
     * side lies nearer the target than the one before. Only the two monotone stretches up to the
     * first two extremes are searched.
     */
    private double oscillatingCollision(double elapsed) {
        double omega = spec.frequency;
        double zeta = spec.damping;
        double rate = zeta * omega;
        double damped = omega * Math.sqrt((1D - zeta) * (1D + zeta));
        double a = origin - target;
        double b = (initialVelocity + rate * a) / damped;
        double phase = Math.atan2(-initialVelocity, -rate * b - damped * a);
        double first = phase / damped;
        double halfPeriod = Math.PI / damped;
        if (first <= 0D) {
            first += halfPeriod;
        }
        double cursor = 0D;
        for (int i = 0; i < 2; i++) {
            double end = Math.min(elapsed, first + i * halfPeriod);
            double collision = crossing(cursor, end);
            if (!Double.isNaN(collision) || end == elapsed) {
                return collision;
            }
            cursor = end;
        }
        return Double.NaN;
    }

    /**
     * Time at which velocity reaches zero, or NaN if it never does: v0/(ω·b) for critical damping,
     * or for overdamping the time the two exponential velocity terms cancel.
     */
    private double turningTime() {
        double omega = spec.frequency;
        double zeta = spec.damping;
        if (zeta == 1D) {
            double b = initialVelocity + omega * (origin - target);
            return b == 0D ? Double.NaN : initialVelocity / (omega * b);
        }
        double root = Math.sqrt(zeta - 1D) * Math.sqrt(zeta + 1D);
        double fast = -omega * (zeta + root);
        double slow = -omega / (zeta + root);
        double a = (initialVelocity - fast * (origin - target)) / (slow - fast);
        double b = origin - target - a;
        double ratio = -slow * a / (fast * b);
        return ratio > 0D ? Math.log(ratio) / (fast - slow) : Double.NaN;
    }

    /**
     * Expects the offset to be monotone on [start, end]. If end is outside, 64 halvings shrink the
     * span by 2^64 and the out-of-bounds end is returned. This overwrites value and velocity while
     * sampling.
     */
    private double crossing(double start, double end) {
        if (end <= start) {
            return Double.NaN;
        }
        sampleSpring(end);
        boolean low = value < minimum;
        if (!low && value <= maximum) {
            return Double.NaN;
        }
        double boundary = low ? minimum : maximum;
        collisionBoundary = boundary;
        double a = start;
        double b = end;
        for (int i = 0; i < 64; i++) {
            double middle = (a + b) * 0.5D;
            sampleSpring(middle);
            if (low ? value < boundary : value > boundary) {
                b = middle;
            } else {
                a = middle;
            }
        }
        return b;
    }

    /**
     * Closed-form solution of x'' + 2ζωx' + ω²x = 0 for the offset from target, with x(0) = origin
     * − target and x'(0) = initialVelocity.
     */
    private void sampleSpring(double seconds) {
        double omega = spec.frequency;
        double zeta = spec.damping;
        double displacement = origin - target;
        double x;
        double v;
        if (zeta < 1D) {
            double rate = zeta * omega;
            double damped = omega * Math.sqrt((1D - zeta) * (1D + zeta));
            double sine = Math.sin(damped * seconds);
            double cosine = Math.cos(damped * seconds);
            double b = (initialVelocity + rate * displacement) / damped;
            double envelope = Math.exp(-rate * seconds);
            x = envelope * (displacement * cosine + b * sine);
            v = envelope * (initialVelocity * cosine - (rate * b + damped * displacement) * sine);
        } else if (zeta == 1D) {
            double b = initialVelocity + omega * displacement;
            double envelope = Math.exp(-omega * seconds);
            x = envelope * (displacement + b * seconds);
            v = envelope * (initialVelocity - omega * b * seconds);
        } else {
            // Taking the root as two square roots avoids squaring ζ, and −ω/(ζ + root) equals −ω(ζ
            // − root) without cancellation. For example, ζ = 1.25 gives root 0.75, fast −2ω and
            // slow −ω/2.
            double root = Math.sqrt(zeta - 1D) * Math.sqrt(zeta + 1D);
            double fast = -omega * (zeta + root);
            double slow = -omega / (zeta + root);
            double a = (initialVelocity - fast * displacement) / (slow - fast);
            double b = displacement - a;
            double es = Math.exp(slow * seconds);
            double ef = Math.exp(fast * seconds);
            x = a * es + b * ef;
            v = slow * a * es + fast * b * ef;
        }
        value = target + x;
        velocity = v;
    }

    private void settle() {
        if (Math.abs(value - target) <= spec.positionPrecision
                && Math.abs(velocity) <= spec.velocityPrecision) {
            finish();
        }
    }

    private void finish() {
        value = target;
        velocity = 0D;
        eased = 1D;
        active = false;
    }

    private static void finite(double value) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("运动值必须有限");
        }
    }
}
