/*
 * Routes pointer input for one scene runtime: each event is world-normalized, passed through
 * prepare (which refreshes the hit caches and drops stale capture) and then dispatched by kind. A
 * primary-button press captures a mount, later moves and the release go to that mount, and an
 * activation fires only if the release lands on the same node and identity. Hover and
 * passive-hover results are cached per geometry, runtime revision and position, and are
 * republished after every event, including to registered hover-containment observers. Every public
 * entry point must run on the runtime domain's access thread, and most reject use after close.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.input.SceneHitTester;
import club.jalsavex.uilib.ui.scene.input.ScenePointerEvent;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 按命中测试处理指针捕获、滚轮、焦点和按钮释放等指针事件。 */
public final class ScenePointerRouter implements AutoCloseable {
    private final SceneRuntime runtime;
    /** 当前位于指针下的主动命中节点。 */
    private final Signal<SceneNode> hoverTarget;
    /** 当前由主按钮按住、尚未释放的控件节点。 */
    private final Signal<SceneNode> pressedTarget;

    public ReadableSignal<SceneNode> hoverTarget() {
        return hoverTarget;
    }

    public ReadableSignal<SceneNode> pressedTarget() {
        return pressedTarget;
    }

    private final SceneHitTester hits = new SceneHitTester();
    private final SceneWheelRouting wheel;
    /**
     * Currently held button numbers; a button is added on DOWN and removed on UP, and index 0 is
     * treated as the primary button.
     */
    private final Set<Integer> buttons = new HashSet<>();
    /**
     * Mount that owns the current capture; null when nothing is captured.
     */
    private MountHandle owner;
    /**
     * Activation identity recorded at press time, compared by reference on release and rechecked
     * by revalidate through pointerTargetValid.
     */
    private Object ownerTarget;
    /**
     * True only after a captured control that captures the pointer received the down event;
     * setOwner(null) resets it.
     */
    private boolean capturedContact;
    private int x;
    private int y;
    /**
     * False until the first positioned event and again after CANCEL; while false every hover query
     * yields null.
     */
    private boolean positionKnown;
    /** 每次指针移动或取消时递增一次。 */
    private long positionRevision;

    /** 供检查工具读取的当前指针状态。 */
    SceneNode inspectionPressed() { return owner != null && owner.active() ? owner.node() : null; }
    /**
     * A captured node counts only once it received contact; a capture whose control declined
     * pointer capture is reported as pressed but not as captured.
     */
    SceneNode inspectionCaptured() { return capturedContact ? inspectionPressed() : null; }
    SceneNode inspectionHovered() { return hoverTarget.get(); }
    /**
     * Returns a sorted copy, so callers see ascending button numbers and cannot alter the live
     * set.
     */
    List<Integer> inspectionButtons() {
        List<Integer> result = new ArrayList<>(buttons);
        Collections.sort(result);
        return result;
    }
    /**
     * Active hits and passive hits use separate caches, because the passive query also fills the
     * within result.
     */
    private final HoverProjection hover = new HoverProjection();
    private final HoverProjection passive = new HoverProjection();
    /** 最近一次发布的被动悬停目标。 */
    private SceneNode paintedPassiveTarget;
    /** 最近一次 prepare 使用的世界几何视图。 */
    private SceneGeometryView preparedGeometry;
    /** 已注册的悬停包含观察。 */
    private final Set<HoverInterest> hoverInterests =
            new LinkedHashSet<>();
    /** 每个被观察节点的注册数量。 */
    private final Map<SceneNode, Integer> hoverNodes =
            new IdentityHashMap<>();
    /** 一次悬停包含观察的注册，关闭后注销。 */
    final class HoverInterest implements AutoCloseable {
        /**
         * inside holds the containment value last reported through changed, so the callback runs
         * only on a transition.
         */
        final SceneNode node; final Runnable changed; boolean inside;
        HoverInterest(SceneNode node, Runnable changed) { this.node = node; this.changed = changed; }
        @Override public void close() {
            // A second close finds nothing to remove and returns early, so the per-node count is
            // decremented once per registration.
            if (!hoverInterests.remove(this)) return;
            int count = hoverNodes.get(node);
            // Removing the key at a count of one makes the containsKey predicate stop matching
            // this node in passive queries.
            if (count == 1) hoverNodes.remove(node);
            else hoverNodes.put(node, count -1);
            // The set of observed nodes changed, so the cached within result may be stale and the
            // next passive query must search again.
            passive.clear();
        }
    }

    HoverInterest observeHover(SceneNode node, Runnable changed) {
        HoverInterest interest = new HoverInterest(node, changed);
        hoverInterests.add(interest);
        // Registering the same node twice keeps a count of 2, and the node stays observed until
        // both registrations close.
        hoverNodes.put(node, hoverNodes.getOrDefault(node, 0) + 1);
        passive.clear();
        return interest;
    }

    private void publishHover(SceneGeometryView geometry) {
        SceneNode next = hovered(geometry);
        SceneNode nextPassive = passiveHovered(geometry);
        // Paint is invalidated only when the active or passive target differs from the last
        // published one.
        if (hoverTarget.get() != next || paintedPassiveTarget != nextPassive) runtime.invalidatePaint();
        hoverTarget.set(next);
        paintedPassiveTarget = nextPassive;
        if (hoverInterests.isEmpty()) return;
        // Reuses the passive cache; within is the nearest observed node found by the last passive
        // search.
        SceneNode target = closed || !positionKnown ? null : passive.within(geometry.world());
        // Iterates a copy so that a changed callback closing an interest cannot modify the set
        // being walked.
        for (HoverInterest interest : new ArrayList<>(hoverInterests)) {
            boolean inside = false;
            // Containment is ancestry: with target C under B under A, interests on C, B and A are
            // inside, while one on a sibling of C is not.
            for (SceneNode cursor = target; cursor != null; cursor = cursor.parent())
                if (cursor == interest.node) { inside = true; break; }
            if (interest.inside != inside) {
                interest.inside = inside;
                interest.changed.run();
            }
        }
    }
    /** 缓存同一几何、修订和指针位置下的命中结果，避免重复搜索。 */
    private final class HoverProjection {
        /**
         * Cache key: geometry identity, runtime revision and pointer x and y at the time of the
         * last search.
         */
        private SceneGeometryView geometry; private long revision; private int px; private int py;
        private SceneNode node; private SceneNode within;
        /**
         * Refreshes through a passive search, then returns the containment node filled by that
         * search or by the last passive search with the same key.
         */
        SceneNode within(SceneGeometryView next) {
            get(next, true);
            return within;
        }
        SceneNode get(SceneGeometryView next, boolean passiveQuery) {
            long nextRevision = runtime.revision();
            // On a key match the cached node is returned, including a cached null miss.
            if (geometry == next && revision == nextRevision && px == x && py == y)
                return node;
            if (passiveQuery) {
                SceneHitTester.PassiveTargets targets = hits.passiveTargets(runtime,
                        next, x, y, hoverNodes::containsKey);
                node = targets.control; within = targets.within;
            } else node = hits.hit(runtime, next, x, y);
            geometry = next;
            revision = nextRevision;
            px = x;
            py = y;
            return node;
        }
        /**
         * Nulling geometry guarantees the next get misses the cache whenever a geometry view is
         * passed.
         */
        void clear() { geometry = null; node = null; within = null; }
    }

    /**
     * 解析当前指针位置下的主动命中节点。
     *
     * <p>路由器已关闭、指针位置未知或当前位置无命中时返回 {@code null}。</p>
     */
    public SceneNode hovered(SceneGeometryView geometry) {
        runtime.domain().checkAccess();
        return closed || !positionKnown ? null : hover.get(geometry.world(), false);
    }

    /**
     * 返回当前指针位置下的被动命中控件。
     *
     * <p>路由器已关闭或指针位置未知时返回 {@code null}。</p>
     */
    public SceneNode passiveHovered(SceneGeometryView geometry) {
        runtime.domain().checkAccess();
        return closed || !positionKnown ? null : passive.get(geometry.world(), true);
    }

    /** 返回指针移动或取消的计数。 */
    long positionRevision() { return positionRevision; }

    /** 返回提示使用的被动包含目标。 */
    SceneNode tooltipHovered(SceneGeometryView geometry) {
        // Only consults the passive cache; unlike hovered it performs no domain access check.
        return closed || !positionKnown ? null : passive.within(geometry.world());
    }
    /** 判断当前光标是否仍属于锚点或展示框，或两者之间的保护区。 */
    boolean observesTooltip(LayoutBox anchor, LayoutBox popup) {
        if (closed || !positionKnown) return false;
        // Inside the popup always counts; otherwise only the corridor between popup and anchor is
        // tested.
        if (popup.contains(x, y)) return true;
        // Vertical overlap means the boxes are side by side: for an anchor at x 0 with width 100
        // and a popup at x 120, lo is 100 and hi is 120, so x must be in 100..120 within the union
        // of both vertical extents.
        if (popup.y + popup.height > anchor.y && popup.y < anchor.y + anchor.height) {
            int lo = Math.min(popup.x + popup.width, anchor.x + anchor.width),
                hi = Math.max(popup.x, anchor.x), top = Math.min(popup.y, anchor.y),
                bottom = Math.max(popup.y + popup.height, anchor.y + anchor.height);
            return x >= lo && x <= hi && y >= top && y <= bottom;
        }
        // Otherwise the gap is vertical: for an anchor at y 0 with height 20 and a popup at y 30,
        // lo is 20 and hi is 30, so y must be in 20..30 within the union of both horizontal
        // extents.
        int lo = Math.min(popup.y + popup.height, anchor.y + anchor.height),
            hi = Math.max(popup.y, anchor.y), left = Math.min(popup.x, anchor.x),
            right = Math.max(popup.x + popup.width, anchor.x + anchor.width);
        return y >= lo && y <= hi && x >= left && x <= right;
    }

    /** 判断节点是否为当前按下捕获的目标。 */
    public boolean pressed(SceneNode node) {
        runtime.domain().checkAccess();
        // Inactive mounts never count as pressed, even before prepare or revalidate has dropped
        // them.
        return !closed && owner != null && owner.active() && owner.node() == node;
    }

    ScenePointerRouter(SceneRuntime runtime) {
        this.runtime = runtime;
        this.hoverTarget = runtime.domain().signal(null);
        this.pressedTarget = runtime.domain().signal(null);
        this.wheel = new SceneWheelRouting(runtime, hits);
    }

    private void setOwner(MountHandle target) {
        // Skipping an unchanged owner avoids a redundant signal write and paint invalidation.
        if (owner == target) return;
        owner = target;
        // 捕获目标会参与绘制状态，必须在所有取消路径上请求下一帧
        pressedTarget.set(target == null ? null : target.node());
        // Identity and contact are cleared only on release, so the identity written by
        // capturePointerTarget survives setting a new owner.
        if (target == null) { ownerTarget = null; capturedContact = false; }
        runtime.invalidatePaint();
    }

    private void cancelOwner() {
        MountHandle cancelled = owner;
        // The owner is cleared before the capture-lost dispatch, so pressed returns false while
        // the control handles it.
        setOwner(null);
        if (cancelled != null) runtime.dispatchControlCaptureLost(cancelled.node());
    }

    /** 为给定几何刷新命中缓存、校验捕获并发布悬停状态。 */
    public void prepare(SceneGeometryView geometry) {
        geometry = geometry.world();
        checkAccess();
        // 几何视图变化时清除命中缓存
        if (preparedGeometry != geometry) {
            hover.clear();
            passive.clear();
            preparedGeometry = geometry;
        }
        revalidate();
        // A captured node absent from the geometry is kept only through its owned capture scope; a
        // present node whose entry has a null inverse loses capture.
        if (owner != null && (geometry.get(owner.node()) == null
                ? !ownedCaptureScope(owner.node()) : geometry.get(owner.node()).inverse == null)) cancelOwner();
        wheel.prepare(geometry, runtime.inputNanos());
        publishHover(geometry);
    }

    /** 捕获失效时取消当前捕获。 */
    void revalidate() {
        runtime.domain().checkAccess();
        wheel.revalidate();
        // Capture is dropped when the mount is inactive, the node is no longer interactive and
        // owns no capture scope, or the recorded identity is no longer a valid target.
        if (owner != null && (!owner.active() || !captureInteractive(owner.node())
                || !runtime.pointerTargetValid(owner.node(), ownerTarget)))
            cancelOwner();
    }

    boolean captureInteractive(SceneNode node) { return runtime.interactive(node) || ownedCaptureScope(node);
    }

    /** 控件声明的捕获作用域是当前活动模态且位于该控件之下时，控件可维持捕获。 */
    private boolean ownedCaptureScope(SceneNode node) {
        // The control is asked for its scope inside a read-only domain block, and the scope must
        // be the active modal.
        if (!runtime.locallyInteractive(node) || node.control() == null) return false;
        final SceneNode scope = runtime.domain().readOnly(
                () -> node.control().capturedPointerScope(node));
        if (scope == null || scope != runtime.activeModal()) return false;
        // The walk starts at the scope's parent, so the node must be a strict ancestor of the
        // scope; a scope equal to the node fails.
        for (SceneNode parent = scope.parent(); parent != null; parent = parent.parent())
            if (parent == node) return true;
        return false;
    }

    /** 在主按钮释放前让捕获控件预先处理释放事件。 */
    public void prepareRelease(ScenePointerEvent event, SceneGeometryView geometry) {
        geometry = geometry.world();
        event = event.world();
        checkAccess();
        prepare(geometry);
        // Only a primary-button UP whose DOWN was recorded, with a live capture, is pre-delivered;
        // the button stays in the set until route handles the same UP.
        if (event.kind != ScenePointerEvent.Kind.UP || event.button != 0
                || !buttons.contains(event.button) || owner == null || !owner.active()) return;
        updatePointerPosition(event);
        runtime.prepareControlPointerRelease(owner.node(), event, geometry);
    }

    /** 路由一个按钮、移动、滚轮或合成激活事件。 */
    public void route(ScenePointerEvent event, SceneGeometryView geometry) {
        geometry = geometry.world();
        event = event.world();
        checkAccess();
        prepare(geometry);
        if (event.kind == ScenePointerEvent.Kind.DOWN ||
                event.kind == ScenePointerEvent.Kind.CANCEL) {
            // A new press or a cancel stops any scroll motion in progress.
            runtime.cancelScrollMotions();
        }
        // 只有移动和滚轮事件延续滚轮路由，其他事件清除它
        if (event.kind == ScenePointerEvent.Kind.MOVE ||
                event.kind == ScenePointerEvent.Kind.SCROLL) wheel.pointerMoved(event.x, event.y); else wheel.clear();
        updatePointerPosition(event);
        // DOWN and UP also move the stored position but do not advance the revision.
        if (event.kind == ScenePointerEvent.Kind.MOVE || event.kind == ScenePointerEvent.Kind.CANCEL)
            ++positionRevision;
        // 按下与合成激活通知提示系统
        if (event.kind == ScenePointerEvent.Kind.DOWN
                || event.kind == ScenePointerEvent.Kind.SYNTHETIC_ACTIVATION)
            runtime.tooltips().pointerPressed();
        // The finally block republishes hover even when a handler throws, so hover state follows
        // the new position.
        try {
            switch (event.kind) {
                case DOWN -> routeDown(event, geometry);
                case MOVE -> routeMove(event, geometry);
                case UP -> routeUp(event, geometry);
                case CANCEL -> cancelOwner();
                case ALL_BUTTONS_RELEASED -> releasePhysicalButtons();
                case SCROLL -> routeScroll(event, geometry);
                case SYNTHETIC_ACTIVATION -> routeSyntheticActivation(event, geometry);
                // Reached only by an event kind not listed above.
                default -> throw new AssertionError(event.kind);
            }
        } finally {
            // 每个事件结束时发布悬停状态
            publishHover(geometry);
        }
    }

    private void updatePointerPosition(ScenePointerEvent event) {
        if (event.kind == ScenePointerEvent.Kind.CANCEL) {
            positionKnown = false;
            hover.clear();
            passive.clear();
            // 指针位置失效后悬停状态变化，下一帧应重新绘制
            runtime.invalidatePaint();
            return;
        }
        // A release-all event carries no meaningful position, so the last known position is kept.
        if (event.kind == ScenePointerEvent.Kind.ALL_BUTTONS_RELEASED) return;
        positionKnown = true;
        x = event.x;
        y = event.y;
        // 位置变化影响悬停与按下反馈，请求场景绘制
        if (event.kind == ScenePointerEvent.Kind.DOWN
                || event.kind == ScenePointerEvent.Kind.UP)
            runtime.invalidatePaint();
    }

    private void routeDown(ScenePointerEvent event, SceneGeometryView geometry) {
        // Idleness is sampled before adding; a repeated DOWN for a held button is ignored
        // entirely.
        boolean idle = buttons.isEmpty(); if (!buttons.add(event.button)) return;
        // Capture starts only for button 0 pressed while no other button is held, so pressing
        // button 0 while button 1 is down captures nothing.
        if (!idle || event.button != 0) return;
        SceneHitTester.Target target = hits.target(runtime, geometry, x, y);
        // A miss starts no capture and may only clear focus.
        if (target == null) { blurOutsideFocus(geometry); return; }
        // 命中目标时捕获指针，并把按下事件交给捕获控件
        runtime.focusRouter().pointerInput();
        SceneNode captured = capturePointerTarget(target, geometry);
        dispatchCapturedDown(captured, event, geometry);
    }

    /** 沿祖先查找接管指针激活的控件，并记录捕获目标与身份。 */
    private SceneNode capturePointerTarget(SceneHitTester.Target target,
                                           SceneGeometryView geometry) {
        SceneNode hit = target.node;
        Object identity = target.identity;
        // The first interactive ancestor whose control returns a valid delegated identity for
        // coordinates mapped into its space and rounded takes over the capture; otherwise the hit
        // node keeps it.
        for (SceneNode ancestor = hit.parent(); ancestor != null; ancestor = ancestor.parent())
            if (runtime.interactive(ancestor) && ancestor.control() != null) {
                SceneNode candidate = ancestor;
                Object delegated = runtime.domain().readOnly(() -> candidate.control()
                        .pointerActivator(candidate, target.node,
                                geometry.asControl(candidate),
                                (int)Math.round(geometry.mapX(candidate, x, y)),
                                (int)Math.round(geometry.mapY(candidate, x, y))));
                if (delegated != null && runtime.pointerTargetValid(candidate, delegated)) {
                    hit = candidate; identity = delegated; break;
                }
            }
        // The identity is stored before setOwner, which keeps it when the new owner is non-null.
        ownerTarget = identity;
        setOwner(runtime.captureMount(hit));
        return hit;
    }

    private void dispatchCapturedDown(SceneNode captured, ScenePointerEvent event,
                                      SceneGeometryView geometry) {
        // A control that does not capture the pointer keeps ownership but receives no down event
        // and no contact flag.
        if (captured.control() == null || !captured.control().capturesPointer()) return;
        capturedContact = true;
        if (captured.clickFocus() && captured.focusable()) runtime.focusRouter().request(runtime.captureMount(captured));
        runtime.dispatchControlPointer(captured, event, geometry);
    }

    private void routeMove(ScenePointerEvent event, SceneGeometryView geometry) {
        // Moves go only to a live capture; with no capture nothing is dispatched for a move.
        if (owner != null && owner.active()) runtime.dispatchControlPointer(owner.node(), event, geometry);
    }

    private void routeUp(ScenePointerEvent event, SceneGeometryView geometry) {
        // Unknown buttons are ignored; a non-primary release only updates the held set.
        if (!buttons.remove(event.button)) return;
        if (event.button != 0 || owner == null) return;
        MountHandle activation = owner;
        Object identity = ownerTarget;
        // Ownership is released before the UP is delivered, so the control sees itself as no
        // longer pressed.
        setOwner(null);
        if (activation.active()) runtime.dispatchControlPointer(activation.node(), event, geometry);
        // Activation fires only when a fresh hit test at the release point returns the same node
        // and the identical identity object.
        SceneHitTester.Target release = hits.target(runtime, geometry, x, y);
        if (activation.active() && release != null && release.node == activation.node()
                && release.identity == identity)
            runtime.dispatchPointerTarget(activation.node(), identity);
    }

    private void releasePhysicalButtons() {
        // The held set is emptied even if capture cancellation throws.
        try { cancelOwner(); } finally { buttons.clear(); }
    }

    private void routeScroll(ScenePointerEvent event, SceneGeometryView geometry) { wheel.route(event, geometry); }

    private void routeSyntheticActivation(ScenePointerEvent event, SceneGeometryView geometry) {
        // Ignored while any button is held; hit testing uses the event's own coordinates.
        if (!buttons.isEmpty()) return;
        SceneHitTester.Target target = hits.target(runtime, geometry, event.x, event.y);
        if (target != null)
            runtime.dispatchPointerTarget(target.node, target.identity);
    }

    private void blurOutsideFocus(SceneGeometryView geometry) {
        // Presses outside the viewport never change focus.
        if (!geometry.viewport().contains(x, y)) return;
        SceneNode modal = runtime.activeModal();
        // With an active modal, the press must land in the modal or in an interactive node that
        // has a layer boundary before focus can be cleared.
        boolean owned = modal == null || geometry.contains(modal, x, y);
        if (!owned) {
            for (SceneGeometryView.Entry entry : geometry.ordered()) {
                if (geometry.layerBoundary(entry.node) == null) continue;
                if (runtime.interactive(entry.node) && geometry.contains(entry.node, x, y)) { owned = true; break; }
            }
            if (!owned) return;
        }
        runtime.focusRouter().pointerInput();
        SceneNode focused = runtime.focusRouter().focused().get();
        // Focus is cleared only when the focused node does not contain the press point.
        if (focused != null && !geometry.contains(focused, x, y)) runtime.focusRouter().clear();
    }

    private boolean inside(SceneGeometryView.Entry entry) {
        // True when the point lies in the box and, if a clip is present, also in the clip.
        return entry != null && entry.box.contains(x, y) && (entry.clip == null || entry.clip.contains(x, y));
    }

    /** 路由失败后取消捕获，并按事件同步按钮状态。 */
    public void discardAfterFailure(ScenePointerEvent event) {
        runtime.domain().checkAccess();
        wheel.clear();
        try {
            // The finally block applies the failed event's button change anyway, so the held set
            // matches the input stream for later events.
            cancelOwner();
        } finally {
            if (!closed) {
                switch (event.kind) {
                    case DOWN -> buttons.add(event.button);
                    case UP -> buttons.remove(event.button);
                    case ALL_BUTTONS_RELEASED -> buttons.clear();
                    default -> {}
                }
            }
        }
    }

    /** 捕获控件要求时，按 Escape 取消当前指针捕获。 */
    boolean cancelOnEscape() {
        // Revalidating first drops a stale capture, so Escape reports true only for a live capture
        // whose control opts in.
        checkAccess();
        wheel.clear();
        revalidate();
        if (owner == null || owner.node().control() == null
                || !owner.node().control().cancelCaptureOnEscape(owner.node()))
            return false;
        cancelOwner();
        return true;
    }

    boolean idle() {
        runtime.domain().checkAccess();
        // A closed router is never idle.
        return !closed && buttons.isEmpty();
    }

    private boolean closed;

    private void checkAccess() {
        runtime.domain().checkAccess();
        // Mutating entry points throw after close, while query methods return null or false
        // instead.
        if (closed) throw new IllegalStateException("指针路由器已释放");
    }

    @Override
    public void close() {
        // Uses only the domain check, so close may run again after the router is closed.
        runtime.domain().checkAccess();
        wheel.clear();
        try {
            cancelOwner();
        } finally {
            buttons.clear();
            hover.clear();
            passive.clear();
            preparedGeometry = null;
            hoverInterests.clear();
            hoverNodes.clear();
            // Closed is set last, inside finally, so every later call sees the cleared state even
            // if cancellation threw.
            closed = true;
        }
    }

}
