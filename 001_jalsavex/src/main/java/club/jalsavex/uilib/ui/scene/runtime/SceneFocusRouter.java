/*
 * Routes keyboard focus for one SceneRuntime: it keeps the owning mount handle, publishes its node
 * through signals, and keeps a stack of ranges whose bottom entry has no modal while each later
 * entry belongs to a modal node. Requests, intents, traversal and scope setup all end in setOwner,
 * which queues focus losses, notifies controls and republishes the focused and retained signals.
 * Traversal runs through a cursor that may answer WAITING, so prepareScopes must be called again
 * to finish it; the same call applies deferred initial or restored focus when a range becomes top.
 * Most entry points call revalidate first, which drops stale handles, resyncs ranges once scope
 * facts are ready and clears an owner that stopped being interactive.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.input.SceneFocusTraversal;
import club.jalsavex.uilib.ui.scene.input.SceneNavigationEvent;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

public final class SceneFocusRouter {
    /**
     * value holds the focused node and view is its read-only face; retained lists the owner plus
     * each range's saved node for retainedFocus().
     */
    private final SceneRuntime runtime; private final Signal<SceneNode> value; private final ReadableSignal<SceneNode> view;
    private final Signal<List<SceneNode>> retained; private final ReadableSignal<List<SceneNode>> retainedView;
    /**
     * In Range, modal is null only for the base range; saved is where focus returns; pending means
     * prepareScopes still owes this range a focus choice; returning means it became top because a
     * modal above it closed.
     */
    private final Signal<Boolean> keyboardCue; private static final class Range {
        final MountHandle modal; MountHandle saved; boolean pending = true; boolean returning; Range(MountHandle modal) { this.modal = modal; }
    }
    /**
     * pendingReveal is the one-shot handle takeReveal gives out for scrolling; notifiedOwner is
     * the last owner whose control received the focus-gained callback, so notifyControls sends it
     * once per change.
     */
    private final List<Range> ranges = new ArrayList<>(); private MountHandle owner; private MountHandle pendingReveal; private MountHandle notifiedOwner;
    /**
     * eligible records whether the node was interactive when it lost focus; it is combined with
     * the state at dispatch time.
     */
    private static final class FocusLoss { final SceneNode node; final boolean eligible; FocusLoss(SceneNode node, boolean eligible) {
        this.node = node; this.eligible = eligible;
    } } private final ArrayDeque<FocusLoss> pendingFocusLosses = new ArrayDeque<>();
    /**
     * intentRevision is bumped by each focus-changing action, which makes every IntentHandle with
     * an older revision stale; rangesDirty starts true so the first revalidate syncs the stack.
     */
    private boolean closed; private boolean rangesDirty = true; private long intentRevision; private SceneFocusTraversal.Cursor navigation;
    private Range navigationRange; private boolean navigationReveal; private boolean navigationDirectional;
    /**
     * A requested exit from the top modal range, applied by prepareScopes only after the closing
     * range has left the stack, by traversing from anchor inside parent.
     */
    private static final class ScopeExit { final Range closing, parent; final MountHandle anchor; final boolean backward;
        ScopeExit(Range closing, Range parent, MountHandle anchor, boolean backward) { this.closing = closing; this.parent = parent; this.anchor = anchor; this.backward = backward; } }
    private ScopeExit scopeExit;

    /**
     * The base range is seeded here so top() has an element until close() empties the list.
     */
    SceneFocusRouter(SceneRuntime runtime) { this.runtime = runtime; value = runtime.domain().signal(null);
        retained = runtime.domain().signal(Collections.<SceneNode>emptyList()); retainedView = retained::get;
        keyboardCue = runtime.domain().signal(false);
        view = value::get; ranges.add(new Range(null)); }
    public ReadableSignal<SceneNode> focused() { runtime.domain().checkAccess(); return view; }
    public final class RangeHandle { private final Range range; private RangeHandle(Range range) { this.range = range; }
        /**
         * A modal range counts as active only while its modal mount is still alive; the base range
         * only needs to be on the stack.
         */
        public boolean active() { runtime.domain().checkAccess(); return !closed && ranges.contains(range)
                && (range.modal == null || alive(range)); }
        public boolean current() { runtime.domain().checkAccess(); return active() && top() == range; }
    } public RangeHandle captureRange() { runtime.domain().checkWrite(); revalidate(); return new RangeHandle(top()); }
    public final class IntentHandle implements BooleanSupplier { private final Range range; private final long revision;
        private IntentHandle(Range range, long revision) { this.range = range; this.revision = revision; }
        @Override
        public boolean getAsBoolean() { runtime.domain().checkAccess(); return !closed && revision == intentRevision
                && top() == range && (range.modal == null || alive(range)); }
        public boolean navigateTo(MountHandle target) { runtime.domain().checkWrite(); if (!getAsBoolean()) return false;
            // The cue is set before request, and pendingReveal is set only after success so the
            // new owner scrolls into view.
            keyboardInput(); if (!request(target, this)) return false; pendingReveal = owner; return true; }
    } public IntentHandle beginIntent() { runtime.domain().checkWrite(); revalidate(); cancelPending();
        pendingReveal = null; return new IntentHandle(top(), ++intentRevision); }

    public ReadableSignal<List<SceneNode>> retainedFocus() { runtime.domain().checkAccess(); return retainedView; }
    /**
     * Owner comes first, then saved nodes in stack order without duplicates; the signal is set
     * only when the list content differs, and after close it becomes empty.
     */
    private void publishRetained() { List<SceneNode> next = new ArrayList<>();
        if (!closed) { if (local(owner)) next.add(owner.node());
            for (Range range : ranges) if (local(range.saved) && !next.contains(range.saved.node())) next.add(range.saved.node()); }
        if (!retained.get().equals(next)) retained.set(Collections.unmodifiableList(next));
    }
    public boolean focusVisible(SceneNode node) { runtime.domain().checkAccess();
        // Text-input controls show focus even after pointer input; others only while the keyboard
        // cue is on.
        return value.get() == node && (keyboardCue.get()
                || node.control() != null && node.control().acceptsTextInput(node)); }
    void pointerInput() { setKeyboardCue(false); }
    void keyboardInput() { setKeyboardCue(true); }
    private void setKeyboardCue(boolean next) { runtime.domain().checkWrite();
        // Paint is invalidated only when the cue actually flips.
        if (keyboardCue.get() != next) { keyboardCue.set(next); runtime.invalidatePaint(); } }
    public boolean request(MountHandle target) { return request(target, null); }
    private boolean request(MountHandle target, IntentHandle intent) {
        runtime.domain().checkWrite(); Objects.requireNonNull(target, "target"); if (closed) return false; revalidate();
        if (!local(target) || !runtime.interactive(target.node())
                || intent != null && !intent.getAsBoolean()) return false;
        // Plain requests bump the revision so outstanding intents go stale; intent requests leave
        // it so the intent stays usable.
        if (intent == null) intentRevision++; cancelPending(); pendingReveal = null; setOwner(target);
        // Control callbacks in setOwner may move focus or bump the revision, so an intent request
        // reports success only if both still hold afterwards.
        return intent == null || intent.getAsBoolean() && owner == target;
    }
    /** 键盘增量移动：聚焦并复用公共 reveal 机制滚动到可见。 */
    public boolean navigateTo(MountHandle target) { runtime.domain().checkWrite(); Objects.requireNonNull(target);
        // A foreign or unfocusable target is rejected before the keyboard cue changes.
        if (!local(target) || !target.node().focusable()) return false; keyboardInput();
        if (!request(target)) return false; pendingReveal = owner; return true; }
    /** 指针聚焦：同步聚焦，但不立即滚动。 */
    public boolean pointTo(MountHandle target) { runtime.domain().checkWrite(); if (!request(target)) return false;
        pointerInput(); return true; }
    public boolean navigate(boolean backward) {
        runtime.domain().checkWrite(); keyboardInput(); if (closed) return false; revalidate(); intentRevision++;
        // The scope node is the top modal, or the first non-modal root for the base range; it may
        // consume the Tab step itself.
        SceneNode scope = top().modal == null ? pagePolicy() : top().modal.node();
        if (runtime.dispatchScopeNavigation(scope, backward)) { cancelNavigation(); return true; }
        SceneNode from = owner == null ? null : owner.node(); cancelPending();
        beginNavigation(from, backward, true); prepareNavigation();
        // True while a traversal is still waiting or some owner exists, even if focus did not
        // move.
        return navigation != null || owner != null;
    }
    public boolean leaveScope(MountHandle modal, MountHandle anchor, boolean backward) {
        runtime.domain().checkWrite(); revalidate();
        // Needs at least a base and one modal range, with the given modal on top, and a usable
        // anchor.
        if (closed || ranges.size() < 2 || !modal.active() || top().modal == null
                || top().modal.node() != modal.node() || !local(anchor))
            return false;
        intentRevision++; cancelNavigation();
        // Focus is not moved here; prepareScopes finishes the exit once the modal range is gone.
        scopeExit = new ScopeExit(top(), ranges.get(ranges.size() - 2), anchor, backward); return true;
    }
    public boolean navigate(SceneNavigationEvent direction) {
        runtime.domain().checkWrite();
        if (!Objects.requireNonNull(direction, "direction").directional())
            throw new IllegalArgumentException("需要四方向导航");
        keyboardInput(); if (closed) return false; revalidate(); intentRevision++;
        MountHandle from = owner; cancelPending(); navigationRange = top();
        List<SceneNode> roots = navigationRange.modal == null ? runtime.roots() : Collections.singletonList(navigationRange.modal.node());
        // With no owner the step falls back to forward logical traversal from the start; otherwise
        // a spatial search from the owner.
        navigation = from == null ? new SceneLogicalNavigation(runtime, roots, null, false)
                : new SceneSpatialNavigation(runtime, roots, from, direction);
        // directional makes prepareNavigation keep the current owner when the search finds
        // nothing.
        navigationDirectional = true; navigationReveal = true; prepareNavigation();
        return navigation != null || owner != null;
    }

    private void beginNavigation(SceneNode from, boolean backward, boolean reveal) {
        cancelNavigation(); navigationRange = top();
        // Base-range traversal covers every runtime root; a modal range covers only its modal
        // subtree.
        List<SceneNode> roots = navigationRange.modal == null ? runtime.roots() : Collections.singletonList(navigationRange.modal.node());
        navigation = new SceneLogicalNavigation(runtime, roots, from, backward); navigationReveal = reveal;
    }
    private void prepareNavigation() {
        SceneFocusTraversal.Cursor pending = navigation; if (pending == null) return;
        // A cursor started in a range that is no longer top is abandoned.
        if (navigationRange != top()) { cancelNavigation(); return; }
        SceneFocusTraversal.Result result = pending.prepare();
        // prepare can re-enter this router and replace or cancel the cursor, so a replaced
        // cursor's result is ignored.
        if (pending != navigation) return;
        if (result.status == SceneFocusTraversal.Result.Status.WAITING) return;
        if (result.status == SceneFocusTraversal.Result.Status.CANCELLED) { cancelNavigation(); return; }
        boolean reveal = navigationReveal, directional = navigationDirectional;
        // Flags are read before cancelNavigation resets them, and the cursor is closed before
        // setOwner so callbacks see no traversal in flight; a non-directional miss clears focus.
        MountHandle next = result.target == null ? null : candidate(top(), result.target); cancelNavigation();
        if (directional && next == null) return; setOwner(next);
        if (reveal) pendingReveal = owner;
    }
    /**
     * Fields are cleared before close so re-entrant calls from close see no cursor.
     */
    private void cancelNavigation() { SceneFocusTraversal.Cursor pending = navigation; navigation = null;
        navigationRange = null; navigationDirectional = false; navigationReveal = false;
        if (pending != null) pending.close(); }

    public boolean activate() { runtime.domain().checkWrite(); keyboardInput();
        if (closed) return false; revalidate();
        // The keyboard cue is already set even when nothing is activated.
        if (owner == null || !runtime.interactive(owner.node()) || owner.node().clickAction() == null) return false;
        runtime.dispatchClick(owner.node()); return true; }
    /**
     * After close this still clears the owner but leaves the revision and pending work untouched.
     */
    public void clear() { runtime.domain().checkWrite(); if (!closed) { ++intentRevision; cancelPending(); } pendingReveal = null; setOwner(null); }
    void cancelScopeExit() { scopeExit = null; }
    /**
     * Explicit focus choices override deferred ones, so the top range's pending focus and saved
     * return target are dropped too.
     */
    private void cancelPending() { scopeExit = null; cancelNavigation();
        Range range = top(); range.pending = false; range.saved = null; range.returning = false;
    }

    /**
     * A loss is queued only when the node changes; each later step runs in its own try so one
     * failure cannot skip the rest, and collected failures are rethrown after the repaint request.
     */
    private void setOwner(MountHandle target) { if (owner != target) pendingReveal = null;
        SceneNode before = owner == null ? null : owner.node(), after = target == null ? null : target.node();
        if (before != after) {
            if (before != null) pendingFocusLosses.add(new FocusLoss(before, runtime.interactive(before)));
            runtime.invalidateComposition(before); }
        owner = target; Throwable failure = runtime.keyFocusChanged(after);
        try { publishRetained(); } catch (RuntimeException | Error error) { failure = SceneRuntime.collectFailure(failure, error); }
        try { value.set(owner == null ? null : owner.node()); } catch (RuntimeException | Error error) { failure = SceneRuntime.collectFailure(failure, error); }
        try { notifyControls(); } catch (RuntimeException | Error error) { failure = SceneRuntime.collectFailure(failure, error); }
        if (before != after) runtime.invalidatePaint(); SceneRuntime.throwFailure(failure); }
    private void notifyControls() {
        // Callbacks may queue further losses or move focus again, so repeat until settled.
        while (true) {
            for (FocusLoss loss; (loss = pendingFocusLosses.poll()) != null; )
                { SceneNode lost = loss.node;
                    // Forgetting the notified owner makes a later return to the same node send
                    // focus-gained again.
                    if (notifiedOwner != null && notifiedOwner.node() == lost) notifiedOwner = null;
                    if (lost.control() != null) runtime.dispatchControlFocus(lost, false,
                            loss.eligible && !closed && runtime.alive() && runtime.interactive(lost)); }
            SceneNode current = owner == null ? null : owner.node();
            // Settled once the node last told it gained focus matches the current owner's node.
            if (current == (notifiedOwner == null ? null : notifiedOwner.node())) return;
            notifiedOwner = owner; if (current != null && current.control() != null)
                runtime.dispatchControlFocus(current, true, true);
        } }
    /**
     * One-shot: the handle is cleared even when it no longer qualifies, and is returned only if it
     * is still the interactive owner.
     */
    MountHandle takeReveal() { runtime.domain().checkWrite(); revalidate(); MountHandle target = pendingReveal;
        pendingReveal = null; return target != null && target == owner && local(target)
                && runtime.interactive(target.node()) ? target : null; }
    boolean owns(MountHandle target) { return !closed && target == owner && local(target)
            && runtime.interactive(target.node()); }

    private Range top() { return ranges.get(ranges.size() - 1); }
    /**
     * Usable means mounted in this runtime, active, focusable and locally interactive.
     */
    private boolean local(MountHandle target) { return target != null && target.belongsTo(runtime) && target.active()
            && target.node().focusable() && runtime.locallyInteractive(target.node()); }
    private boolean contains(Range range, SceneNode target) {
        // The base range contains every node; a modal range contains its modal node and
        // descendants, found by walking parents.
        if (range.modal == null) return true; for (SceneNode node = target; node != null; node = node.parent())
            if (node == range.modal.node()) return true; return false; }
    void rangeChanged() { runtime.domain().checkAccess(); rangesDirty = true; }
    void revalidate() {
        runtime.domain().checkAccess(); if (closed) return;
        for (Range range : ranges) if (range.saved != null && (!local(range.saved)
                || !contains(range, range.saved.node()))) range.saved = null;
        // Range sync waits until the runtime reports scope facts ready, leaving rangesDirty set
        // until then.
        if (rangesDirty && runtime.scopeFactsReady()) { rangesDirty = false; syncRanges(); }
        if (owner != null && (!local(owner)
                || !runtime.interactive(owner.node()))) setOwner(null);
        runtime.revalidateComposition(); publishRetained(); }
    private boolean alive(Range range) { return range.modal.active() && range.modal.node().modal()
            && runtime.locallyInteractive(range.modal.node()); }
    /**
     * Starts at 1 to skip the base range, whose modal is null.
     */
    private int index(SceneNode modal) { for (int i = 1; i < ranges.size(); i++)
            if (ranges.get(i).modal.node() == modal && ranges.get(i).modal.active()) return i; return -1; }
    private void syncRanges() { Range previousTop = top();
        // Any dead modal range is removed, not only the top one.
        for (int i = ranges.size() - 1; i > 0; i--) if (!alive(ranges.get(i))) ranges.remove(i);
        SceneNode active = runtime.activeModal(); boolean entering = false;
        if (active == null) { if (ranges.size() > 1) ranges.subList(1, ranges.size()).clear();
        } else { int found = index(active); if (found >= 0) { if (ranges.size() > found + 1)
                        ranges.subList(found + 1, ranges.size()).clear();
            } else { Range previous = top(); if (previous == previousTop && local(owner)
                        && contains(previous, owner.node())) previous.saved = owner;
                    List<SceneNode> chain = new ArrayList<>();
                    for (SceneNode node = active; node != null; node = node.parent())
                        if (node.modal() && runtime.locallyInteractive(node) && index(node) < 0) chain.add(0, node);
                    for (SceneNode node : chain) ranges.add(new Range(runtime.captureMount(node))); entering = true; }
        }
        if (top() != previousTop) { intentRevision++; cancelNavigation(); top().pending = true;
            // A changed top gets deferred focus; returning is true when it was uncovered rather
            // than entered, and the owner is cleared so prepareScopes chooses anew.
            top().returning = !entering; if (owner != null) setOwner(null); }
        // With no roots the stack resets to a lone base range.
        if (runtime.roots().isEmpty()) { ranges.clear(); ranges.add(new Range(null)); }
    }
    void prepareScopes() { runtime.domain().checkWrite(); if (closed) return; revalidate(); Range range = top();
        if (scopeExit != null && !ranges.contains(scopeExit.closing)) { ScopeExit exit = scopeExit; scopeExit = null;
            if (range == exit.parent && local(exit.anchor) && runtime.interactive(exit.anchor.node())
                && contains(range, exit.anchor.node())) { range.returning = false; range.pending = false;
                range.saved = null; beginNavigation(exit.anchor.node(), exit.backward, true); prepareNavigation(); return; } }
        if (navigation != null) { prepareNavigation(); return; }
        if (!range.pending || runtime.roots().isEmpty()) return; range.pending = false;
        SceneNode policy = range.modal == null ? pagePolicy() : range.modal.node();
        // Preference order: existing owner, then when returning the policy's restoreFocus and the
        // saved handle, then initialFocus, else a non-revealing traversal from the start.
        MountHandle next = null; if (owner != null) next = owner; if (next == null && range.returning && policy != null)
            next = candidate(range, policy.restoreFocus());
        if (next == null && range.returning && local(range.saved) && contains(range, range.saved.node())
                && runtime.interactive(range.saved.node())) next = range.saved;
        if (next == null && policy != null) next = candidate(range, policy.initialFocus());
        range.saved = null; range.returning = false; if (next != null) setOwner(next);
        else { beginNavigation(null, false, false); prepareNavigation(); } }
    /**
     * The first non-modal root, or null when every root is modal.
     */
    private SceneNode pagePolicy() { for (SceneNode root : runtime.roots()) if (!root.modal()) return root; return null; }
    private MountHandle candidate(Range range, SceneNode node) { return node != null && node.runtime() == runtime
            && node.focusable() && contains(range, node) && runtime.interactive(node) ? runtime.captureMount(node) : null; }
    /**
     * closed is set before setOwner so queued losses dispatch as ineligible, and ranges are
     * cleared even if setOwner throws.
     */
    void close() { runtime.domain().checkWrite(); if (closed) return; closed = true; scopeExit = null; cancelNavigation();
        try { setOwner(null); } finally { ranges.clear(); } }
}
