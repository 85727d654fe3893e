/*
 * Animates node entrances: each bind creates an Active that claims the node's "enter" motion,
 * observes its options and the motion policy, and drives x and y offsets toward zero and alpha
 * toward one. transform and opacity read the current values, falling back to identity and full
 * opacity for unbound nodes. Animating bindings sit in the moving list, which settleVisibility
 * scans to snap entrances whose node or an ancestor is hidden, destroyed or in another runtime.
 * close stops the transition, drops the binding and repaints any offset or fade it left.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.reactive.Observation;
import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.motion.EntranceOptions;
import club.jalsavex.uilib.ui.scene.motion.MotionPolicy;
import club.jalsavex.uilib.ui.scene.motion.MotionSpec;
import club.jalsavex.uilib.ui.scene.motion.MotionValue;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** 以绑定身份唯一拥有入场游标的领域状态机。 */
final class SceneEntrances {
    private final SceneRuntime runtime;
    /**
     * Keyed by node identity; a second bind on the same node overwrites the entry, and close
     * removes it only while it still maps to that Active.
     */
    private final Map<SceneNode, Active> bindings = new IdentityHashMap<>();
    /**
     * Each entry's movingIndex is its position here, so removal swaps in the last entry instead of
     * shifting the list.
     */
    private final List<Active> moving = new ArrayList<>();
    /**
     * Per-pass cache of node availability; cleared in a finally so no result outlives one settle
     * pass.
     */
    private final Map<SceneNode, Boolean> availability = new IdentityHashMap<>();
    /**
     * Starting at Long.MIN_VALUE makes the first settle scan unless the revision already equals
     * that value.
     */
    private long rangeRevision = Long.MIN_VALUE;
    private boolean visibilityDirty;

    SceneEntrances(SceneRuntime runtime) {
        this.runtime = runtime;
    }

    /** source 依赖在取值时被追踪。 */
    BindingActivation bind(
            SceneNode node, ReadableSignal<EntranceOptions> source, Owner owner) {
        // A child scope holds everything the binding owns, so a constructor failure can close it
        // before rethrowing.
        Owner scope = owner.child();
        try {
            Active active = new Active(node, source, scope);
            bindings.put(node, active);
            return active;
        } catch (RuntimeException | Error failure) {
            try {
                scope.close();
            } catch (RuntimeException | Error cleanup) {
                // Throwable.addSuppressed rejects the exception itself, hence the identity check.
                if (cleanup != failure) {
                    failure.addSuppressed(cleanup);
                }
            }
            throw failure;
        }
    }

    SceneTransform transform(SceneNode node) {
        Active state = bindings.get(node);
        return state == null ? SceneTransform.IDENTITY : state.transform;
    }

    float opacity(SceneNode node) {
        Active state = bindings.get(node);
        return state == null ? 1F : state.opacity;
    }

    /** 交互修订或运动集合变化后，直接完成不可见节点上的入场。 */
    void settleVisibility() {
        long revision = runtime.interactionRevision().get();
        // Nothing to do when the interaction revision is unchanged and no binding has started
        // moving since the last pass.
        if (rangeRevision == revision && !visibilityDirty) return;
        rangeRevision = revision; visibilityDirty = false;
        try {
            // Runs from the end because finish can remove the current entry by moving the last
            // entry into its slot; that entry was already checked, so none is skipped.
            for (int index = moving.size() - 1; index >= 0; index--) {
                Active state = moving.get(index);
                if (!available(state.node)) state.finish(runtime.inputNanos());
            }
        } finally {
            availability.clear();
        }
    }

    private boolean available(SceneNode node) {
        if (node == null) return true;
        Boolean known = availability.get(node); if (known != null) return known;
        // Recurses through parents with a null parent counting as available, so a visible node
        // under a hidden parent is unavailable.
        boolean result = node.runtime() == runtime && node.visible()
                && !node.destroyed() && available(node.parent());
        availability.put(node, result); return result;
    }

    private void removeMoving(Active state) {
        if (state.movingIndex < 0) return;
        int index = state.movingIndex;
        // Example: moving [a, b, c] removing a at index 0 pops c, stores it at 0 with movingIndex
        // 0, leaving [c, b].
        Active last = moving.remove(moving.size() - 1);
        if (last != state) {
            moving.set(index, last);
            last.movingIndex = index;
        }
        state.movingIndex = -1;
    }

    /** 生命周期、游标、观察者和运动主体都以已挂载身份为键。 */
    private final class Active implements BindingActivation, SceneTransitions.Step {
        private final SceneNode node;
        private final Owner scope;
        private final Observation observation;
        private final MotionValue x = new MotionValue();
        private final MotionValue y = new MotionValue();
        private final MotionValue alpha = new MotionValue();
        private EntranceOptions options;
        private MotionSpec spatial;
        private MotionSpec feedback;
        private SceneTransform transform = SceneTransform.IDENTITY;
        private float opacity = 1F;
        private boolean initialized;
        private boolean closed;
        private int movingIndex = -1;

        Active(SceneNode node, ReadableSignal<EntranceOptions> source, Owner scope) {
            this.node = node; this.scope = scope;
            // The motion claim is owned by the scope and released when it closes.
            scope.own(runtime.claimMotion(node, "enter", this));
            // Each evaluation re-reads options and policy; spatial is resolved with true and
            // feedback with false, and a change invalidates the node's binding.
            observation = runtime.domain().observe(scope, () -> {
                        options = Objects.requireNonNull(source.get(), "入场策略");
                        MotionPolicy policy = runtime.motionPolicy().get();
                        spatial = policy.resolve(options.spatial, true);
                        feedback = policy.resolve(options.feedback, false);
                    },
                    () -> runtime.invalidateBinding(node));
        }

        @Override public void refresh() {
            if (closed) return;
            try {
                observation.refresh();
                // A DECAY spec is rejected; the catch below closes the binding before the
                // exception propagates.
                if (spatial.kind == MotionSpec.Kind.DECAY || feedback.kind == MotionSpec.Kind.DECAY)
                throw new IllegalArgumentException("入场不能使用自由惯性: node=" + node.id());
                long now = runtime.inputNanos();
                // Only the first refresh snaps to the start offsets and zero alpha; later
                // refreshes retarget from current values, so changed options do not restart the
                // entrance.
                if (!initialized) {
                    initialized = true;
                    x.snap(options.offsetX, now); y.snap(options.offsetY, now); alpha.snap(0D, now);
                }
                x.retarget(0D, spatial, now); y.retarget(0D, spatial, now); alpha.retarget(1D, feedback, now);
                publish(); schedule();
            } catch (RuntimeException | Error failure) {
                failed(failure);
                throw failure;
            }
        }

        @Override public boolean advance(long now) {
            if (closed) return false;
            try {
                x.advance(now); y.advance(now); alpha.advance(now); publish();
                // Returns whether any channel still moves, leaving the moving list once all three
                // have settled.
                boolean active = active(); if (!active) removeMoving(this); return active;
            } catch (RuntimeException | Error failure) {
                failed(failure);
                throw failure;
            }
        }

        private boolean active() {
            return x.active() || y.active() || alpha.active();
        }

        private void schedule() {
            if (active()) {
                if (movingIndex < 0) {
                    movingIndex = moving.size();
                    moving.add(this);
                    // Marks the set dirty so the next settle pass scans even if the interaction
                    // revision has not changed.
                    visibilityDirty = true;
                }
                runtime.transitions().start(this);
            } else {
                removeMoving(this);
                runtime.transitions().stop(this);
            }
        }

        private void finish(long now) {
            try {
                x.snap(0D, now); y.snap(0D, now); alpha.snap(1D, now); publish(); schedule();
            } catch (RuntimeException | Error failure) {
                failed(failure);
                throw failure;
            }
        }

        private void publish() {
            double nextX = x.value(), nextY = y.value();
            if (transform.tx != nextX || transform.ty != nextY) {
                transform = SceneTransform.translation(nextX, nextY);
                runtime.invalidateGeometry(node);
            }
            // Alpha is clamped to 0..1 before use, so an overshoot of 1.08 publishes opacity 1.
            float nextOpacity = (float) Math.max(0D, Math.min(1D, alpha.value()));
            if (opacity != nextOpacity) {
                opacity = nextOpacity; runtime.invalidatePaint(node);
            }
        }

        /** 失败时关闭绑定，清理异常附加到原始异常上。 */
        private void failed(Throwable failure) {
            try {
                close();
            } catch (RuntimeException | Error cleanup) {
                if (cleanup != failure) {
                    failure.addSuppressed(cleanup);
                }
            }
        }

        @Override public void close() {
            // closed is set first so a re-entrant close returns immediately.
            if (closed) return; closed = true; removeMoving(this); runtime.transitions().stop(this);
            bindings.remove(node, this);
            try {
                scope.close();
            } finally {
                // After removal the node reads identity and opacity 1, so geometry is invalidated
                // if an offset remained, otherwise paint if opacity was not 1.
                if (!transform.identity()) runtime.invalidateGeometry(node);
                else if (opacity != 1F) runtime.invalidatePaint(node);
            }
        }
    }
}
