/*
 * Drives a boolean hover presentation for a node. Each activation watches pointer hover through
 * the router and the enabled signal through the reactive domain, and both invalidate the binding
 * so that refresh runs. While enabled and hovered, refresh publishes true once the delay has
 * passed, timed by a transitions step. Leaving, disabling or any change to the enabled signal
 * publishes false. publish calls apply only on a real change, and close retracts a shown state.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.reactive.Observation;
import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.Objects;
import java.util.function.BiConsumer;

final class HoverBinding implements NodeBinding {
    private final ReadableSignal<Boolean> enabled;
    /**
     * Measured in the units of transitions().now(); 0 shows at once.
     */
    private final long delay;
    private final BiConsumer<SceneNode, Boolean> apply;

    HoverBinding(ReadableSignal<Boolean> enabled, long delay, BiConsumer<SceneNode, Boolean> apply) {
        this.enabled = Objects.requireNonNull(enabled, "悬停可用来源");
        if (delay < 0) throw new IllegalArgumentException("悬停延迟不能为负");
        this.delay = delay;
        this.apply = Objects.requireNonNull(apply, "悬停呈现");
    }

    @Override public BindingActivation activate(SceneRuntime runtime, SceneNode node, Owner owner) {
        return new Active(runtime, node, owner);
    }

    private final class Active implements BindingActivation, SceneTransitions.Step {
        private final SceneRuntime runtime;
        private final SceneNode node;
        private final ScenePointerRouter.HoverInterest interest;
        private final Observation eligibility;
        private boolean eligible;
        private boolean reset;
        private boolean initialized;
        private boolean shown;
        private boolean waiting;
        private boolean closed;
        private long started;

        Active(SceneRuntime runtime, SceneNode node, Owner owner) {
            this.runtime = runtime;
            this.node = node;
            this.interest = runtime.pointerRouter().observeHover(node, () -> runtime.invalidateBinding(node));
            // The first callback recomputes eligible; the second flags a reset so that the next
            // refresh drops any shown state before deciding again.
            this.eligibility = runtime.domain().observe(owner,
                    () -> eligible = Boolean.TRUE.equals(enabled.get()),
                    () -> { reset = true; runtime.invalidateBinding(node); });
        }

        @Override public void refresh() {
            if (closed) return;
            eligibility.refresh();
            // The first refresh applies false directly, since shown starts false and publish would
            // skip it.
            if (!initialized) { initialized = true; apply.accept(node, false); }
            if (reset) { reset = false; waiting = false; runtime.transitions().stop(this); publish(false); }
            if (eligible && interest.inside) {
                // waiting stops repeated refreshes from restarting the timer while a delay is
                // running.
                if (!shown && !waiting) {
                    started = runtime.transitions().now();
                    waiting = true;
                    if (delay == 0) {
                        waiting = false;
                        publish(true);
                    } else runtime.transitions().start(this);
                }
            } else {
                waiting = false;
                runtime.transitions().stop(this);
                publish(false);
            }
        }

        @Override public boolean advance(long now) {
            // Returning false ends the step; losing any condition after the start cancels the
            // pending show.
            if (closed || reset || !eligible || !interest.inside) { waiting = false; return false; }
            // Still inside the delay: for example, delay 300, started 1000 and now 1200 keeps
            // stepping.
            if (now - started < delay) return true;
            waiting = false;
            publish(true);
            return false;
        }

        private void publish(boolean next) {
            if (shown != next) { shown = next; apply.accept(node, next); }
        }

        @Override public void close() {
            closed = true;
            runtime.transitions().stop(this);
            interest.close();
            eligibility.close();
            if (shown) { shown = false; apply.accept(node, false); }
        }
    }
}
