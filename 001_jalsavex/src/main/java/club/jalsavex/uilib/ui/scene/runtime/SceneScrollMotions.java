/*
 * Adds scroll momentum and edge bounce for each configured node. `input` samples the scroll offset
 * during updates to estimate speed. `release` starts a decaying inertia from that speed, and
 * `boundary` pushes a bounce displacement when scrolling hits an edge. As a transition step,
 * `advance` feeds inertia into `scrollByPixels`, turns a clipped inertia into a rebound, and
 * springs the bounce back to 0. `offset` exposes the rounded bounce to geometry.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.scene.input.ScenePointerEvent;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.motion.MotionPolicy;
import club.jalsavex.uilib.ui.scene.motion.MotionSpec;
import club.jalsavex.uilib.ui.scene.motion.MotionValue;
import club.jalsavex.uilib.ui.scene.motion.ScrollMotionOptions;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * 提供滚动动量和边界回弹能力。
 */
final class SceneScrollMotions implements SceneTransitions.Step {

	private final SceneRuntime runtime;
	private final Map<SceneNode, State> states = new IdentityHashMap<>();

	/**
	 * Per-node state: `bounce` is a displacement in pixels that returns to 0, `inertia` is a
	 * decaying scroll position, `emitted` is the position already applied, and `speed` is the
	 * sampled speed in pixels per second.
	 */
	private static final class State {
		ScrollMotionOptions options;
		final MotionValue bounce = new MotionValue();
		final MotionValue inertia = new MotionValue();
		boolean inertial;
		boolean sampled;
		long sampleTime;
		int lastOffset;
		int emitted;
		int maximum;
		double speed;
	}

	SceneScrollMotions(SceneRuntime runtime) {
		this.runtime = runtime;
	}

	/**
	 * `null` options remove the node. Otherwise the bounce is retargeted to 0 under the new
	 * rebound spec, and any policy other than `NORMAL` stops inertia and forgets samples. Geometry
	 * is invalidated only if the rounded offset changed.
	 */
	void configure(SceneNode node, ScrollMotionOptions options) {
		if (options == null) {
			remove(node);
			return;
		}
		State state = states.computeIfAbsent(node, ignored -> new State());
		state.options = options;
		long old = Math.round(state.bounce.value());
		MotionPolicy policy = runtime.motionPolicy().get();
		state.bounce.retarget(0.0D, policy.resolve(options.rebound, true), runtime.inputNanos());
		if (policy != MotionPolicy.NORMAL) {
			state.inertial = false;
			endSequence(node);
		}
		if (old != Math.round(state.bounce.value())) {
			runtime.invalidateGeometry();
		}
		schedule();
	}

	int offset(SceneNode node) {
		State state = states.get(node);
		return state == null ? 0 : (int)Math.round(state.bounce.value());
	}

	void remove(SceneNode node) {
		State removed = states.remove(node);
		if (removed != null && removed.bounce.value() != 0.0D) {
			runtime.invalidateGeometry();
		}
		schedule();
	}

	void endSequence(SceneNode node) {
		State state = states.get(node);
		if (state != null) {
			// Forgets the velocity sample so the next update starts a fresh measurement.
			state.sampled = false;
			state.speed = 0.0D;
			state.sampleTime = 0L;
			state.lastOffset = 0;
		}
	}

	void cancel(SceneNode node, boolean bounce) {
		State state = states.get(node);
		if (state == null) {
			return;
		}
		state.inertial = false;
		// With `bounce` set, any displacement snaps straight to 0 instead of springing back.
		if (bounce && state.bounce.value() != 0.0D) {
			state.bounce.snap(0.0D, runtime.inputNanos());
			runtime.invalidateGeometry();
		}
		schedule();
	}

	void cancelAll() {
		for (SceneNode node : states.keySet()) {
			cancel(node, true);
			endSequence(node);
		}
	}

	void input(SceneNode node, ScenePointerEvent event) {
		State state = states.get(node);
		if (state == null) {
			return;
		}
		int offset = runtime.scrollOffset(node);
		if (event.scrollPhase == ScenePointerEvent.ScrollPhase.UPDATE) {
			// Speed comes only from a previous sample that is strictly earlier and under 400 ms
			// old. For example, an offset moving from 100 to 160 over 50 ms gives 60 × 1e9 / 5e7 =
			// 1200 pixels per second.
			if (state.sampled && event.timeNanos > state.sampleTime && event.timeNanos - state.sampleTime < 400_000_000L) {
				state.speed = (offset - state.lastOffset) * 1_000_000_000.0D / (event.timeNanos - state.sampleTime);
			} else {
				state.speed = 0.0D;
			}
			state.sampled = true;
			state.sampleTime = event.timeNanos;
			state.lastOffset = offset;
		} else {
			state.sampled = false;
			state.speed = 0.0D;
		}
	}

	void release(SceneNode node, ScenePointerEvent event) {
		State state = states.get(node);
		// Inertia starts only with inertia options, a sample taken at most 100 ms before release,
		// and the `NORMAL` policy.
		if (state == null || state.options.inertia == null || !state.sampled
			|| event.timeNanos - state.sampleTime > 100_000_000L
			|| runtime.motionPolicy().get() != MotionPolicy.NORMAL) {
			return;
		}
		state.sampled = false;
		int offset = runtime.scrollOffset(node);
		// The decay starts from the current offset at the last sampled speed; `emitted` records
		// that offset as already applied.
		state.inertia.decay(offset, state.speed, state.options.inertia, runtime.inputNanos());
		state.emitted = offset;
		state.inertial = state.inertia.active();
		schedule();
	}

	boolean boundary(SceneNode node, ScenePointerEvent event) {
		State state = states.get(node);
		if (state == null || !node.scrollable()) {
			return false;
		}
		MotionSpec motion = runtime.motionPolicy().get().resolve(state.options.rebound, true);
		if (motion.kind == MotionSpec.Kind.INSTANT) {
			return false;
		}
		// The displacement is delta × step × 0.35, clamped to `maximumDisplacement`. For example,
		// a delta of 2 with a step of 40 gives 28 pixels. Under `REDUCED`, both the displacement
		// and the cap are a quarter, giving 7 pixels.
		double policyScale = runtime.motionPolicy().get() == MotionPolicy.REDUCED ? 0.25D : 1.0D;
		double pixels = (double)event.delta * node.scrollStep() * 0.35D * policyScale;
		double maximum = state.options.maximumDisplacement * policyScale;
		double displacement = Math.max(-maximum, Math.min(maximum, pixels));
		state.bounce.release(displacement, 0.0D, 0.0D, motion, runtime.inputNanos());
		runtime.invalidateGeometry();
		schedule();
		return true;
	}

	void range(SceneNode node, SceneGeometryView.Entry geometry) {
		State state = states.get(node);
		if (state == null) {
			return;
		}
		// A new scroll maximum stops inertia and sends any bounce back to 0 under the current
		// policy.
		if (geometry.scrollMaximum != state.maximum) {
			state.maximum = geometry.scrollMaximum;
			if (state.inertial) {
				state.inertial = false;
			}
			if (state.bounce.value() != 0.0D) {
				state.bounce.retarget(0.0D, runtime.motionPolicy().get().resolve(state.options.rebound, true), runtime.inputNanos());
			}
		}
	}

	@Override
	public boolean advance(long now) {
		for (Map.Entry<SceneNode, State> entry : states.entrySet()) {
			SceneNode node = entry.getKey();
			State state = entry.getValue();
			// Nodes that are no longer interactive drop their motion and snap back instead of
			// advancing.
			if (!runtime.interactive(node)) {
				cancel(node, true);
				continue;
			}
			advanceBounce(state, now);
			if (state.inertial) {
				advanceInertia(node, state, now);
			}
		}
		return active();
	}

	private void advanceBounce(State state, long now) {
		long old = Math.round(state.bounce.value());
		state.bounce.advance(now);
		if (old != Math.round(state.bounce.value())) {
			runtime.invalidateGeometry();
		}
	}

	private void advanceInertia(SceneNode node, State state, long now) {
		state.inertia.advance(now);
		// The decayed position is clamped to the `int` range before taking the difference from
		// what has already been emitted.
		int target = (int)Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(state.inertia.value())));
		int requested = target - state.emitted;
		int applied = runtime.scrollByPixels(node, requested);
		state.emitted += applied;
		// Applying the full step means no edge was hit, so inertia continues while the decay is
		// active.
		if (applied == requested) {
			state.inertial = state.inertia.active();
			return;
		}
		state.inertial = false;
		if (state.options.rebound.kind == MotionSpec.Kind.INSTANT) {
			return;
		}
		// A shortfall stops inertia and converts the remaining velocity into a rebound. The
		// velocity is negated, scaled by 0.025 and clamped to `maximumDisplacement`. For example,
		// 2000 pixels per second gives −50 before clamping. The rebound then starts from zero
		// displacement with that value times 12.
		double velocity = -state.inertia.velocity();
		double pixels = Math.max(
			-state.options.maximumDisplacement,
			Math.min(state.options.maximumDisplacement, velocity * 0.025D)
		);
		state.bounce.release(0.0D, pixels * 12.0D, 0.0D, state.options.rebound, now);
	}

	private boolean active() {
		for (State state : states.values()) {
			// Only ongoing inertia or a moving bounce keeps the step running.
			if (state.inertial || state.bounce.active()) {
				return true;
			}
		}
		return false;
	}

	private void schedule() {
		if (active()) {
			runtime.transitions().start(this);
		} else {
			runtime.transitions().stop(this);
		}
	}
}
