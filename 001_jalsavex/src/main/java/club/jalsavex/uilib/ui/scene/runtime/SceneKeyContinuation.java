/*
 * Keeps a key action going after its first key event, either by repeating one edit command or by
 * running a release callback once, for a consumer node held through a mount handle. A reactive
 * observation in the given scope reads the interaction revision and the focused node and
 * re-checks, through refresh, whether the continuation still qualifies; if it does not, the
 * continuation closes. Closing marks it closed, has the runtime forget it and disposes the scope.
 * If the scope is disposed some other way, the same marking and forgetting happen through its
 * cleanup. The public methods first check write access on the runtime domain.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.reactive.Observation;
import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.scene.control.SceneControl;
import club.jalsavex.uilib.ui.scene.input.SceneEditContinuation;
import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.input.SceneKeyEvent;
import club.jalsavex.uilib.ui.scene.input.SceneKeyInterpreter;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

public final class SceneKeyContinuation implements AutoCloseable {
    private final SceneRuntime runtime;
    private final MountHandle consumer;
    private final SceneControl control;
    private final SceneFocusRouter.RangeHandle range;
    private final SceneEditContinuation action;
    private final SceneEditEvent.Command command;
    private final Runnable release;
    private final Owner scope;
    private final Observation qualification;
    private boolean closed;
    private boolean qualified;

    SceneKeyContinuation(
            SceneRuntime runtime,
            SceneNode consumer,
            SceneFocusRouter.RangeHandle range,
            SceneEditContinuation action,
            SceneEditEvent.Command command,
            Owner scope) {
        this(runtime, consumer, range, action, command, scope, null);
    }

    SceneKeyContinuation(
            SceneRuntime runtime,
            SceneNode consumer,
            SceneFocusRouter.RangeHandle range,
            SceneEditContinuation action,
            SceneEditEvent.Command command,
            Owner scope,
            Runnable release) {
        this.runtime = runtime;
        this.consumer = runtime.captureMount(consumer);
        // The control is captured now so that valid can tell when the consumer's control has been
        // replaced.
        control = consumer.control();
        this.range = range;
        this.action = action;
        this.command = command;
        this.scope = scope;
        this.release = release;
        // Covers disposal of the scope from outside: it marks the continuation closed and
        // unregisters it without calling close again.
        scope.own(() -> {
            closed = true;
            runtime.forgetKeyContinuation(this);
        });
        qualification = runtime.domain().observe(scope, () -> {
            runtime.interactionRevision().get();
            qualified = valid(runtime.focusRouter().focused().get());
        }, this::refresh);
    }

    void refresh() {
        if (closed) {
            return;
        }
        qualification.refresh();
        // qualified is the value the observation last computed from the focused node.
        if (!qualified) {
            close();
        }
    }

    /**
     * All conditions must hold: the runtime is alive, the mount is active with the same control,
     * the focus range is current, and both consumer and focused node are interactive. The action
     * must also accept the focused node, checked read-only. If any check throws, the continuation
     * closes first. The original failure is rethrown, and a failure during close is attached as
     * suppressed unless it is the same object.
     */
    private boolean valid(SceneNode focused) {
        try {
            return runtime.alive()
                    && consumer.active()
                    && consumer.node().control() == control
                    && range.current()
                    && runtime.interactive(consumer.node())
                    && focused != null
                    && runtime.interactive(focused)
                    && runtime.domain().readOnly(() -> action.accepts(focused));
        } catch (RuntimeException | Error failure) {
            try {
                close();
            } catch (RuntimeException | Error cleanup) {
                if (cleanup != failure) {
                    failure.addSuppressed(cleanup);
                }
            }
            throw failure;
        }
    }

    void focusChanged(SceneNode actual) {
        if (!closed && !valid(actual)) {
            close();
        }
    }

    /**
     * Applies only to continuations without a release callback. The key must turn into an edit
     * event with the same command, and the runtime must accept continuing the edit; otherwise the
     * continuation closes.
     */
    public void repeat(SceneKeyEvent key) {
        runtime.domain().checkWrite();
        refresh();
        if (closed) {
            return;
        }
        if (!valid(runtime.focusRouter().focused().get())) {
            close();
            return;
        }
        if (release != null) {
            return;
        }
        SceneEditEvent event = SceneKeyInterpreter.edit(key);
        if (event == null || event.command != command || !runtime.continueKeyEdit(action, event)) {
            close();
        }
    }

    /**
     * Closes before running the callback, so the callback runs at most once. If the continuation
     * no longer qualifies, it closes without running the callback.
     */
    public void release() {
        runtime.domain().checkWrite();
        refresh();
        if (closed || release == null) {
            return;
        }
        if (!valid(runtime.focusRouter().focused().get())) {
            close();
            return;
        }
        close();
        release.run();
    }

    @Override
    public void close() {
        runtime.domain().checkWrite();
        if (closed) {
            return;
        }
        closed = true;
        runtime.forgetKeyContinuation(this);
        scope.dispose();
    }
}
