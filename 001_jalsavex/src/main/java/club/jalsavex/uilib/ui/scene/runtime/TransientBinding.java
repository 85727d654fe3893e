/*
 * Shows a signal's value on a node for a fixed time after it changes, then clears it. Each
 * activation observes the source and, on refresh, applies the new value and registers itself as a
 * transition step. The scene transitions call advance per frame until the duration since the start
 * has passed, then null is applied. Closing stops the step and clears anything still shown.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.reactive.Observation;
import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.Objects;
import java.util.function.BiConsumer;

final class TransientBinding<T> implements NodeBinding {
    private final ReadableSignal<T> source;
    /**
     * Measured in the same unit as frame timestamps, nanoseconds; zero means nothing is ever
     * shown.
     */
    private final long duration;
    /**
     * Receives null whenever the value must be cleared from the node.
     */
    private final BiConsumer<SceneNode, T> apply;

    TransientBinding(ReadableSignal<T> source, long duration, BiConsumer<SceneNode, T> apply) {
        this.source = Objects.requireNonNull(source, "短暂呈现来源");
        if (duration < 0L) {
            throw new IllegalArgumentException("呈现时长不能为负");
        }
        this.duration = duration;
        this.apply = Objects.requireNonNull(apply, "短暂呈现映射");
    }

    @Override
    public BindingActivation activate(SceneRuntime runtime, SceneNode node, Owner owner) {
        return new Active(runtime, node, owner);
    }

    private final class Active implements BindingActivation, SceneTransitions.Step {
        private final SceneRuntime runtime;
        private final SceneNode node;
        private final Observation observation;
        private T desired;
        private T current;
        private long started;
        private boolean initialized;
        /**
         * Set when the source changed but refresh has not run; advance keeps the step alive
         * meanwhile so the pending value is not cleared early.
         */
        private boolean invalidated;
        private boolean shown;
        private boolean closed;

        Active(SceneRuntime runtime, SceneNode node, Owner owner) {
            this.runtime = runtime;
            this.node = node;
            this.observation = runtime.domain().observe(
                    owner,
                    () -> desired = source.get(),
                    () -> {
                        invalidated = true;
                        runtime.invalidateBinding(node);
                    }
            );
        }

        @Override
        public void refresh() {
            if (closed) {
                return;
            }
            observation.refresh();
            invalidated = false;
            // Compares by identity, so an equal but distinct value restarts the timer; the first
            // refresh always applies, even a null value.
            if (initialized && desired == current) {
                return;
            }
            initialized = true;
            current = desired;
            // Stopping first makes a new value restart its timer rather than keep the old start.
            runtime.transitions().stop(this);
            // A null value or zero duration clears the node instead of showing anything.
            shown = current != null && duration != 0L;
            apply.accept(node, shown ? current : null);
            if (shown) {
                // Starts from the last sampled frame time, e.g. duration 500 ms clears on the
                // first advance at least 500 ms after that frame.
                started = runtime.transitions().now();
                runtime.transitions().start(this);
            }
        }

        @Override
        public boolean advance(long now) {
            if (closed) {
                return false;
            }
            if (invalidated) {
                return true;
            }
            // Subtraction keeps the comparison correct across wraparound of the timestamp.
            if (now - started < duration) {
                return true;
            }
            shown = false;
            apply.accept(node, null);
            // Returning false removes the step from the active set.
            return false;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            runtime.transitions().stop(this);
            observation.close();
            // Clears only what this activation put on the node.
            if (shown) {
                shown = false;
                apply.accept(node, null);
            }
        }
    }
}
