/*
 * Tracks an animated opacity for each declared node and keeps painted snapshots, so hidden nodes
 * and removed children of a registered source can keep fading out after they leave the tree.
 * `declare` sets the target opacity to 1 or 0. `captureNodes` names the nodes whose paint the
 * runtime should capture, and `captured` stores the resulting snapshots. `retain` turns a stored
 * snapshot into an `Exit` that fades toward 0 under its scope. `paint` draws hidden-but-fading
 * nodes and all exits. As a transition step, `advance` moves every value and finishes expired
 * exits by destroying their node; `schedule` keeps the step registered only while something still
 * animates.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.motion.MotionPolicy;
import club.jalsavex.uilib.ui.scene.motion.MotionSpec;
import club.jalsavex.uilib.ui.scene.motion.MotionValue;
import club.jalsavex.uilib.ui.scene.motion.PresenceOptions;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlan;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 维护节点进入退出表现、目标导向的退出保留和退休快照。
 */
final class ScenePresence implements SceneTransitions.Step {

	private final SceneRuntime runtime;
	/**
	 * Per-node visibility state, keyed by node identity rather than `equals`.
	 */
	private final Map<SceneNode, Visibility> visible = new IdentityHashMap<>();
	/**
	 * Registered sources, keyed by the identity of their scope object.
	 */
	private final Map<Object, Source> sources = new IdentityHashMap<>();
	/**
	 * Latest captured snapshot for each node, which `retain` requires before an exit can be kept.
	 */
	private final Map<SceneNode, PresenceSnapshot> snapshots = new IdentityHashMap<>();
	/**
	 * Retained exits in insertion order, so trimming finishes the oldest ones first.
	 */
	private final List<Exit> exits = new ArrayList<>();
	/**
	 * The last applied policy, compared by identity in `syncPolicy` to detect a change.
	 */
	private MotionPolicy policy = MotionPolicy.NORMAL;

	/**
	 * Opacity state of one declared node: `initialized` ensures the first declaration snaps rather
	 * than animates, and `exited` is the time of the last present-to-absent change.
	 */
	private static final class Visibility {
		final MotionValue value = new MotionValue();
		PresenceOptions options;
		boolean initialized;
		boolean present;
		long exited;
		PresenceSnapshot snapshot;
	}

	private static final class Source {
		final SceneNode parent;
		PresenceOptions options;

		Source(SceneNode parent) {
			this.parent = parent;
		}
	}

	/**
	 * A retained exit: `started` and `maximum` cap its lifetime, and `requested` keeps the
	 * unresolved exit spec so a policy change can re-resolve it.
	 */
	private static final class Exit {
		final SceneNode node;
		final Object scope;
		final Object key;
		final PresenceSnapshot snapshot;
		final MotionValue value = new MotionValue();
		final long started;
		long maximum;
		MotionSpec requested;

		Exit(
			SceneNode node,
			Object scope,
			Object key,
			PresenceSnapshot snapshot,
			double opacity,
			PresenceOptions options,
			MotionSpec motion,
			long now
		) {
			this.node = node;
			this.scope = scope;
			this.key = key;
			this.snapshot = snapshot;
			this.started = now;
			this.maximum = options.maximumExitNanos;
			this.requested = options.exit;
			// The exit starts from the node's current opacity, not 1, so a node already half faded
			// continues from where it was.
			value.snap(opacity, now);
			value.retarget(0.0D, motion, now);
		}
	}

	ScenePresence(SceneRuntime runtime) {
		this.runtime = runtime;
	}

	/**
	 * Registering the same scope again replaces its source and drops its options; the returned
	 * closer also finishes every exit of that scope.
	 */
	AutoCloseable registerSource(SceneNode parent, Object scope) {
		sources.put(scope, new Source(parent));
		return () -> {
			sources.remove(scope);
			finishScope(scope);
		};
	}

	void configureSource(Object scope, PresenceOptions options) {
		Source source = sources.get(scope);
		// Options are compared by identity, so passing the same instance again does nothing.
		if (source == null || source.options == options) {
			return;
		}
		source.options = options;
		long now = runtime.inputNanos();
		// Iterates over a copy because `finish` removes entries from `exits`.
		for (Exit exit : new ArrayList<>(exits)) {
			if (exit.scope != scope) {
				continue;
			}
			// Clearing the options ends the scope's exits at once instead of letting them fade.
			if (options == null) {
				finish(exit);
				continue;
			}
			exit.requested = options.exit;
			exit.maximum = options.maximumExitNanos;
			MotionSpec motion = policy.resolve(exit.requested, false);
			exit.value.retarget(0.0D, motion, now);
			// An exit ends immediately when the new spec leaves no motion or when it has already
			// outlived the new maximum.
			if (!exit.value.active() || now - exit.started >= exit.maximum) {
				finish(exit);
			}
		}
		if (options != null) {
			trimExits(scope, options.retainedLimit);
		}
		schedule();
	}

	void declare(SceneNode node, boolean present, PresenceOptions options) {
		long now = runtime.inputNanos();
		Visibility state = visible.computeIfAbsent(node, ignored -> new Visibility());
		state.options = Objects.requireNonNull(options, "存在性策略");
		if (!state.initialized) {
			state.initialized = true;
			// The first declaration snaps instead of animating: present with `initialEnter` false
			// starts at 1 and shows at once; any other case starts at 0, so a present node fades
			// in.
			state.value.snap(present && !options.initialEnter ? 1.0D : 0.0D, now);
		}
		// The exit time is recorded only on a true-to-false change; `advanceVisibility` measures
		// `maximumExitNanos` from it.
		if (state.present && !present) {
			state.exited = now;
		}
		state.present = present;
		MotionSpec motion = policy.resolve(present ? options.enter : options.exit, false);
		state.value.retarget(present ? 1.0D : 0.0D, motion, now);
		node.visible(present);
		// A hidden node that is already at rest loses its snapshot, so `paint` stops drawing it.
		if (!present && !state.value.active()) {
			state.snapshot = null;
			snapshots.remove(node);
		}
		runtime.invalidatePaint();
		schedule();
	}

	void removeVisibility(SceneNode node) {
		visible.remove(node);
		snapshots.remove(node);
		schedule();
	}

	float opacity(SceneNode node) {
		Visibility state = visible.get(node);
		if (state == null) {
			return 1.0F;
		}
		// Undeclared nodes count as fully opaque; declared ones are clamped to [0, 1].
		return (float)Math.max(0.0D, Math.min(1.0D, state.value.value()));
	}

	/**
	 * Collects the present declared nodes plus every current child of each source parent,
	 * deduplicated in order. This lets a child have a snapshot before it is removed.
	 */
	List<SceneNode> captureNodes() {
		LinkedHashSet<SceneNode> targets = new LinkedHashSet<>();
		for (Map.Entry<SceneNode, Visibility> entry : visible.entrySet()) {
			if (entry.getValue().present) {
				targets.add(entry.getKey());
			}
		}
		for (Source source : sources.values()) {
			targets.addAll(source.parent.children());
		}
		return new ArrayList<>(targets);
	}

	void captured(Map<SceneNode, PresencePaint> paints, SceneGeometryView geometry) {
		for (Map.Entry<SceneNode, PresencePaint> entry : paints.entrySet()) {
			PresenceSnapshot snapshot = new PresenceSnapshot(runtime, entry.getKey(), entry.getValue(), geometry);
			snapshots.put(entry.getKey(), snapshot);
			Visibility state = visible.get(entry.getKey());
			if (state != null) {
				state.snapshot = snapshot;
			}
		}
	}

	/**
	 * Returns false, keeping nothing, when there are no options, no snapshot, an instant exit, or
	 * a motion that is already inactive. Otherwise it replaces any exit with the same scope and
	 * key and trims to `retainedLimit - 1`. For example, with a limit of 3 and three exits
	 * present, one is finished before the new one is added.
	 */
	boolean retain(SceneNode node, Object scope, Object key, PresenceOptions options) {
		if (options == null) {
			return false;
		}
		MotionSpec motion = policy.resolve(options.exit, false);
		PresenceSnapshot snapshot = snapshots.get(node);
		if (snapshot == null || motion.kind == MotionSpec.Kind.INSTANT) {
			return false;
		}
		finishPrevious(scope, key);
		trimExits(scope, options.retainedLimit - 1);
		Visibility state = visible.get(node);
		double opacity = state == null ? 1.0D : Math.max(0.0D, Math.min(1.0D, state.value.value()));
		Exit exit = new Exit(node, scope, key, snapshot, opacity, options, motion, runtime.inputNanos());
		if (!exit.value.active()) {
			return false;
		}
		exits.add(exit);
		schedule();
		return true;
	}

	private void finishPrevious(Object scope, Object key) {
		for (Exit exit : new ArrayList<>(exits)) {
			// The scope is matched by identity and the key by `equals`, so a `null` key matches
			// only another `null` key.
			if (exit.scope == scope && Objects.equals(exit.key, key)) {
				finish(exit);
			}
		}
	}

	/**
	 * Counts the scope's exits, then finishes the oldest until at most `max` remain. For example,
	 * 5 with `max` 3 finishes the first two. A `max` of 0 or less finishes them all.
	 */
	private void trimExits(Object scope, int max) {
		int count = 0;
		for (Exit exit : exits) {
			if (exit.scope == scope) {
				count++;
			}
		}
		for (Exit exit : new ArrayList<>(exits)) {
			if (count <= max) {
				return;
			}
			if (exit.scope != scope) {
				continue;
			}
			finish(exit);
			count--;
		}
	}

	void release(SceneNode node) {
		removeVisibility(node);
		snapshots.remove(node);
		for (Exit exit : new ArrayList<>(exits)) {
			// Exits whose snapshot descends from the released node are ended too, because their
			// content belongs to it.
			if (exit.snapshot.descendedFrom(node)) {
				finish(exit);
			}
		}
	}

	void syncPolicy() {
		MotionPolicy next = runtime.motionPolicy().get();
		if (next == policy) {
			return;
		}
		policy = next;
		long now = runtime.inputNanos();
		for (Visibility state : visible.values()) {
			// Every visibility value is re-resolved toward its current target under the new
			// policy, starting from the value it has now.
			state.value.retarget(state.present ? 1.0D : 0.0D, next.resolve(state.present ? state.options.enter : state.options.exit, false), now);
			if (!state.present && !state.value.active()) {
				state.snapshot = null;
			}
		}
		for (Exit exit : new ArrayList<>(exits)) {
			MotionSpec motion = next.resolve(exit.requested, false);
			exit.value.retarget(0.0D, motion, now);
			if (!exit.value.active()) {
				finish(exit);
			}
		}
		runtime.invalidatePaint();
		schedule();
	}

	PaintPlan paint(SceneGeometryView geometry) {
		PaintPlanBuilder target = new PaintPlanBuilder();
		for (Visibility state : visible.values()) {
			// Only hidden nodes that still hold a snapshot are drawn here; present nodes paint
			// through the normal tree.
			if (!state.present && state.snapshot != null) {
				state.snapshot.append(runtime, target, state.value.value(), geometry, this::inheritedOpacity);
			}
		}
		for (Exit exit : exits) {
			exit.snapshot.append(runtime, target, exit.value.value(), geometry, this::inheritedOpacity);
		}
		return target.build();
	}

	private double inheritedOpacity(SceneNode node) {
		// Combines this node's presence opacity with the runtime's entrance opacity when snapshots
		// resolve their ancestors.
		return (double)opacity(node) * runtime.entranceOpacity(node);
	}

	@Override
	public boolean advance(long now) {
		for (Visibility state : visible.values()) {
			advanceVisibility(state, now);
		}
		for (Exit exit : new ArrayList<>(exits)) {
			advanceExit(exit, now);
		}
		// Returning false lets the transition driver drop this step once nothing animates.
		return active();
	}

	private void advanceVisibility(Visibility state, long now) {
		double before = state.value.value();
		state.value.advance(now);
		// A hidden node snaps to 0 once its exit has run past `maximumExitNanos`, or once its
		// snapshot can no longer be drawn.
		if (!state.present && (now - state.exited >= state.options.maximumExitNanos
			|| state.snapshot != null && !state.snapshot.available(runtime))) {
			state.value.snap(0.0D, now);
		}
		// Paint is invalidated only when the value actually moved, which avoids repainting idle
		// nodes.
		if (state.value.value() != before) {
			runtime.invalidatePaint();
		}
		if (!state.present && !state.value.active()) {
			state.snapshot = null;
		}
	}

	private void advanceExit(Exit exit, long now) {
		exit.value.advance(now);
		if (!exit.value.active() || now - exit.started >= exit.maximum || !exit.snapshot.available(runtime)) {
			finish(exit);
		}
		// Paint is invalidated on every tick, because each live exit is redrawn with a new
		// opacity.
		runtime.invalidatePaint();
	}

	private boolean active() {
		// Any retained exit keeps the step running, even before its value is checked.
		if (!exits.isEmpty()) {
			return true;
		}
		for (Visibility state : visible.values()) {
			if (state.value.active()) {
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

	private void finish(Exit exit) {
		// The return value of `remove` makes `destroy` run at most once per exit, even when
		// several paths try to finish it.
		if (!exits.remove(exit)) {
			return;
		}
		try {
			exit.node.destroy();
		} finally {
			// Paint is invalidated even if `destroy` throws, so the removed exit is not left on
			// screen.
			runtime.invalidatePaint();
		}
	}

	/**
	 * Keeps finishing the scope's remaining exits after a failure, then rethrows the first failure
	 * with any later ones added as suppressed. The `failure != next` check avoids adding a
	 * throwable to itself, which `addSuppressed` rejects.
	 */
	private void finishScope(Object scope) {
		Throwable failure = null;
		for (Exit exit : new ArrayList<>(exits)) {
			if (exit.scope == scope) {
				try {
					finish(exit);
				} catch (RuntimeException | Error next) {
					if (failure == null) {
						failure = next;
					} else if (failure != next) {
						failure.addSuppressed(next);
					}
				}
			}
		}
		if (failure instanceof Error error) {
			throw error;
		}
		if (failure instanceof RuntimeException error) {
			throw error;
		}
	}
}
