/*
 * Tracks at most one text-composition session, tying an input source to the focused node's mount
 * and edit state. A BEGIN event passed to target opens the session, and later events from the same
 * source are routed to the captured node. finish ends the session on COMMIT or CANCEL. revalidate
 * drops it once the mount, focus, acceptance, edit state or input baseline no longer match.
 * invalidate clears pending composition text only while the baseline is unchanged.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.scene.edit.SceneCompositionTarget;
import club.jalsavex.uilib.ui.scene.edit.SceneEditState;
import club.jalsavex.uilib.ui.scene.input.SceneCompositionSource;
import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

/** 系统组合 session 的唯一事实源。 */
final class SceneComposition {
    private final SceneRuntime runtime;
    private Link active;

    /** 目标挂载和状态取样固定，改变任一者都会终止 session。 */
    private static final class Link {
        final SceneCompositionSource source;
        final MountHandle mount;
        final SceneEditState state;
        /**
         * Captured when the link is made and compared by identity later, so replacing the state's
         * input baseline ends the session without clearing its composition text.
         */
        final Object baseline;

        Link(SceneCompositionSource source, MountHandle mount, SceneEditState state) {
            this.source = source; this.mount = mount; this.state = state; this.baseline = state.inputBaseline();
        }
    }

    SceneComposition(SceneRuntime runtime) {
        this.runtime = runtime;
    }

    SceneNode target(SceneEditEvent event, SceneNode focused) {
        if (event.compositionPhase == SceneEditEvent.CompositionPhase.BEGIN) {
            // A source that has already begun yields null and leaves any current session
            // untouched.
            if (!event.compositionSource.beginOnce()) return null;
            // The old session is ended before the new focus is checked, so a BEGIN on a node that
            // cannot compose still cancels it.
            invalidate(null); if (!accepts(focused)) return null;
            active = new Link(event.compositionSource, runtime.captureMount(focused),
                    ((SceneCompositionTarget) focused.control()).compositionState());
        } else if (active == null || event.compositionSource != active.source) {
            return null;
        }
        // Returns the node captured at BEGIN, not the focused argument, for every later event of
        // the session.
        return active.mount.node();
    }

    private boolean accepts(SceneNode node) {
        return node != null && runtime.interactive(node) && node.control() != null &&
                node.control().acceptsTextInput(node) &&
                node.control() instanceof SceneCompositionTarget;
    }

    void revalidate() {
        runtime.domain().checkAccess(); Link link = active; if (link == null) return;
        SceneNode node = link.mount.node();
        if (!link.mount.active() || runtime.focusRouter().focused().get() != node
                || !accepts(node) || ((SceneCompositionTarget) node.control()).compositionState() != link.state
                || link.state.inputBaseline() != link.baseline) invalidate(null);
    }

    void invalidate(SceneNode target) {
        runtime.domain().checkWrite(); Link link = active; if (link == null ||
                target != null && link.mount.node() != target) return; active = null;
        // Composition text is cleared only when the baseline is the one sampled at BEGIN; a
        // replaced baseline is left as it is.
        if (link.state.inputBaseline() == link.baseline) link.state.composition("", false);
    }

    boolean activeFor(SceneNode target) {
        revalidate();
        // Also true without a session here when the target's own state still reports composing.
        return active != null && active.mount.node() == target ||
                target.control() instanceof SceneCompositionTarget &&
                        ((SceneCompositionTarget) target.control()).compositionState().snapshot().get().composing;
    }

    boolean reservesShortcut() {
        // An open session always reserves shortcuts; otherwise only a focused, accepting node
        // whose state is still composing does.
        revalidate(); if (active != null) return true;
        SceneNode focused = runtime.focusRouter().focused().get();
        return accepts(focused) && ((SceneCompositionTarget) focused.control())
                .compositionState().snapshot().get().composing;
    }

    void finish(SceneEditEvent event) {
        // Events from another source, or in any other phase, leave the session open.
        if (active != null && active.source == event.compositionSource && (
                event.compositionPhase == SceneEditEvent.CompositionPhase.COMMIT
                        || event.compositionPhase == SceneEditEvent.CompositionPhase.CANCEL)) {
            invalidate(null);
        }
    }
}
