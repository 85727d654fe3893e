/*
 * Animates a float property of a node toward a target signal. Each activation observes the target
 * and the motion spec, resolves the spec through the runtime's motion policy, and drives a
 * MotionValue. The first refresh snaps to an optional entry value; later refreshes retarget,
 * publish, and keep a transitions step registered that advances and publishes frames. A node that
 * is not visible in the tree jumps straight to its target. An optional channel is claimed on the
 * node while active, and any failure in refresh, advance or settling closes the activation before
 * rethrowing.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.reactive.Observation;
import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.motion.MotionPolicy;
import club.jalsavex.uilib.ui.scene.motion.MotionSpec;
import club.jalsavex.uilib.ui.scene.motion.MotionValue;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.Objects;
import java.util.function.BiConsumer;

final class MotionBinding implements NodeBinding {
    private final ReadableSignal<Float> source;
    private final ReadableSignal<Float> initial;
    private final ReadableSignal<MotionSpec> strategy;
    private final BiConsumer<SceneNode, Float> apply;
    /**
     * A null channel means no claim is made.
     */
    private final Object channel;
    /**
     * Passed to the policy's resolve with every spec.
     */
    private final boolean spatial;

    MotionBinding(ReadableSignal<Float> source, ReadableSignal<MotionSpec> strategy,
            boolean spatial, Object channel, BiConsumer<SceneNode, Float> apply) {
        this(null, source, strategy, spatial, channel, apply);
    }

    MotionBinding(ReadableSignal<Float> initial, ReadableSignal<Float> source,
            ReadableSignal<MotionSpec> strategy, boolean spatial, Object channel,
            BiConsumer<SceneNode, Float> apply) {
        this.initial = initial;
        this.source = Objects.requireNonNull(source, "运动目标");
        this.strategy = Objects.requireNonNull(strategy, "运动策略来源");
        this.apply = Objects.requireNonNull(apply, "呈现映射");
        this.spatial = spatial;
        this.channel = channel;
    }

    @Override public BindingActivation activate(SceneRuntime runtime, SceneNode node, Owner owner) {
        return new Active(runtime, node, owner);
    }

    private final class Active implements BindingActivation, SceneTransitions.Step {
        private final SceneRuntime runtime;
        private final SceneNode node;
        private final MotionValue value = new MotionValue();
        private final Observation observation;
        /** 占用该节点上的运动通道；无通道时为空操作。 */
        private final AutoCloseable claim;
        private MotionSpec desiredStrategy;
        private float desired;
        private float published;
        private boolean initialized;
        private boolean closed;

        Active(SceneRuntime runtime, SceneNode node, Owner owner) {
            this.runtime = runtime;
            this.node = node;
            // The claim is owned by owner as well, so it is released with that owner and again in
            // close.
            this.claim = channel == null ? () -> { } : runtime.claimMotion(node, channel, this);
            owner.own(claim);
            this.observation = runtime.domain().observe(owner, () -> {
                Float nextTarget = source.get();
                // Rejects null, NaN and infinities; the failure surfaces from observation.refresh
                // inside refresh, which closes the activation.
                if (nextTarget == null || !Float.isFinite(nextTarget)) {
                    throw new IllegalArgumentException("运动目标必须有限: node=" + node.id());
                }
                desired = nextTarget;
                desiredStrategy = runtime.motionPolicy().get().resolve(
                        Objects.requireNonNull(strategy.get(), "运动策略"), spatial);
            }, () -> runtime.invalidateBinding(node));
        }

        @Override public void refresh() {
            try {
                refreshValue();
            } catch (RuntimeException | Error failure) {
                failed(failure);
                throw failure;
            }
        }

        private void refreshValue() {
            if (closed) return;
            observation.refresh();
            // 每次刷新重新解析策略，使策略变化立即生效。
            desiredStrategy = runtime.motionPolicy().get().resolve(
                    Objects.requireNonNull(strategy.get(), "运动策略"), spatial);
            long now = runtime.transitions().now();
            if (!initialized) {
                // The entry value is used for the first frame only: initial 0 with target 1 starts
                // at 0 and animates up, but a hidden node ignores it and starts at the target.
                float start = initial == null ? desired : initial.get();
                if (!Float.isFinite(start)) {
                    throw new IllegalArgumentException("运动入场值必须有限: node=" + node.id());
                }
                if (!runtime.visibleInTree(node)) start = desired;
                initialized = true;
                value.snap(start, now);
                published = start;
                apply.accept(node, start);
            }
            // Decay specs are rejected after initialization, so the start value has already been
            // applied by then.
            if (desiredStrategy.kind == MotionSpec.Kind.DECAY) {
                throw new IllegalArgumentException("属性目标不能使用自由惯性: node=" + node.id());
            }
            // 不可见时直接落到目标值，不启动过渡。
            if (!runtime.visibleInTree(node)) { finish(now); return; }
            // The step stays registered only while value reports active; otherwise it is stopped.
            value.retarget(desired, desiredStrategy, now);
            publish();
            if (value.active()) runtime.transitions().start(this);
            else runtime.transitions().stop(this);
        }

        /**
         * Runs when visibility may have changed; a node that is now hidden is finished at its
         * target.
         */
        @Override public void settleVisibility() {
            if (closed || runtime.visibleInTree(node)) return;
            try { finish(runtime.transitions().now()); }
            catch (RuntimeException | Error failure) { failed(failure); throw failure; }
        }

        private void finish(long now) {
            value.snap(desired, now);
            publish();
            runtime.transitions().stop(this);
        }

        @Override public boolean advance(long now) {
            if (closed) return false;
            try {
                // A false result ends the step.
                boolean active = value.advance(now);
                publish();
                return active;
            } catch (RuntimeException | Error failure) {
                failed(failure);
                throw failure;
            }
        }

        /**
         * Closes the activation and attaches any cleanup failure to the original as suppressed,
         * unless they are the same object; the caller rethrows the original.
         */
        private void failed(Throwable failure) {
            try {
                close();
            } catch (RuntimeException | Error cleanupFailure) {
                if (cleanupFailure != failure) failure.addSuppressed(cleanupFailure);
            }
        }

        private void publish() {
            float next = (float) value.value();
            // Exact float equality avoids calling apply when a frame leaves the value unchanged.
            if (published == next) return;
            published = next;
            apply.accept(node, next);
        }

        @Override public void close() {
            // Repeated closes return here; transitions are stopped before the observation and the
            // claim are released.
            if (closed) return;
            closed = true;
            runtime.transitions().stop(this);
            observation.close();
            try {
                claim.close();
            } catch (RuntimeException failure) {
                throw failure;
            } catch (Exception failure) {
                throw new IllegalStateException("运动通道释放失败", failure);
            }
        }
    }
}
