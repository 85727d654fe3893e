/*
 * Holds shortcut registrations, each tied to an anchor node's mount, a scope and a fixed copy of
 * its shortcuts. bind and the closer it returns both require write access from the runtime domain.
 * dispatch handles key-down events only. It scans every registration that is active, interactive
 * and in scope for the current modal, and executes the single matching shortcut. Two matches throw
 * instead of picking one, so the result never depends on registration order.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.scene.input.SceneKeyEvent;
import club.jalsavex.uilib.ui.scene.input.SceneShortcut;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** 管理应用快捷键注册和确定性分发。*/
final class SceneShortcuts {
    private final SceneRuntime runtime;

    private static final class Registration {
        final MountHandle mount;
        final SceneShortcut.Scope scope;
        final List<SceneShortcut> entries;

        Registration(MountHandle mount, SceneShortcut.Scope scope, SceneShortcut[] entries) {
            this.mount = mount;
            this.scope = scope;
            // The array is cloned, so later writes to the caller's array leave the registration
            // unchanged. Null entries are rejected.
            this.entries = Arrays.asList(entries.clone());
            for (SceneShortcut entry : this.entries) Objects.requireNonNull(entry, "shortcut");
        }
    }

    private final List<Registration> registrations = new ArrayList<>();

    SceneShortcuts(SceneRuntime runtime) {
        this.runtime = runtime;
    }

    AutoCloseable bind(SceneNode anchor, SceneShortcut.Scope scope, SceneShortcut[] entries) {
        runtime.domain().checkWrite();
        Registration registration = new Registration(runtime.captureMount(anchor),
                Objects.requireNonNull(scope, "scope"), entries);
        registrations.add(registration);
        return () -> {
            runtime.domain().checkWrite();
            registrations.remove(registration);
        };
    }

    boolean dispatch(SceneKeyEvent event) {
        if (event.phase != SceneKeyEvent.Phase.DOWN) return false;
        // Repeats never execute shortcuts. They are consumed only when the event is an application
        // chord.
        if (event.repeat) return event.applicationChord();
        SceneNode modal = runtime.activeModal();
        Registration found = null;
        SceneShortcut binding = null;
        for (Registration registration : registrations) {
            SceneNode node = registration.mount.node();
            if (!registration.mount.active() || !runtime.interactive(node)) continue;
            // MODAL-scoped registrations apply only when their anchor is the active modal. Any
            // other scope applies only when no modal is active.
            if (registration.scope == SceneShortcut.Scope.MODAL ? modal != node : modal != null) continue;
            for (SceneShortcut candidate : registration.entries) {
                if (!candidate.matches(event)) continue;
                // A second match across all eligible registrations is a conflict. The message
                // lists the key, its modifiers and both anchor ids.
                if (binding != null) throw new IllegalStateException(
                        "范围快捷键冲突: " + event.key
                        + (event.primary ? "+Primary" : "")
                        + (event.shift ? "+Shift" : "") + (event.alt ? "+Alt" : "")
                        + (event.extra ? "+Extra" : "") + " / "
                        + found.mount.node().id() + " / " + node.id());
                binding = candidate;
                found = registration;
            }
        }
        if (binding != null) {
            // The event counts as handled whatever tryExecute returns.
            binding.command.tryExecute();
            return true;
        }
        // With no match, an application chord is still reported as handled, but only while a modal
        // is active.
        return modal != null && event.applicationChord();
    }
}
