/*
 * Each wheel event is hit-tested to a scroll node and offered to it and its ancestors up to the
 * layer boundary until one consumes it; the consumer, or else the hit node, is remembered as the
 * target. A later event continues with that target and the first anchor point when its hit is on
 * the same branch in the same layer, the pause has not elapsed and the pointer stayed within
 * tolerance. The target is dropped when it becomes inactive, non-interactive or unscrollable, the
 * active modal changes, or its geometry, layer or logical scope changes; clearing ends the
 * runtime's scroll motion sequence for it.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.scene.input.SceneHitTester;
import club.jalsavex.uilib.ui.scene.input.ScenePointerEvent;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

/** Routes wheel input to a scroll consumer and keeps that consumer while the scroll sequence continues. */
final class SceneWheelRouting {
    /**
     * An idle gap of 400 ms between wheel inputs ends a sequence.
     */
    private static final long PAUSE_NANOS = 400_000_000L;
    /**
     * Pixels on either axis the pointer may drift from the anchor before the sequence breaks.
     */
    private static final int MOVE_TOLERANCE = 8;

    private final SceneRuntime runtime;
    private final SceneHitTester hits;
    private MountHandle target;
    private SceneNode layer;
    private SceneNode scope;
    private SceneNode modal;
    private long lastInput;
    /**
     * Stays at the sequence's first point, so drift is measured from the start rather than the
     * last event.
     */
    private int anchorX;
    private int anchorY;

    SceneWheelRouting(SceneRuntime runtime, SceneHitTester hits) {
        this.runtime = runtime;
        this.hits = hits;
    }

    void route(ScenePointerEvent event, SceneGeometryView geometry) {
        // END only releases motion on a live target and leaves the link in place.
        if (event.scrollPhase == ScenePointerEvent.ScrollPhase.END) {
            if (target != null && target.active()) {
                runtime.scrollMotionRelease(target.node(), event);
            }
            return;
        }
        // Zero-delta events change nothing, not even the idle timer.
        if (event.delta == 0) {
            return;
        }
        long now = runtime.inputNanos();
        // Both steps may clear a stale target before continuation is checked.
        prepare(geometry, now);
        pointerMoved(event.x, event.y);
        SceneNode hit = hits.hitScroll(runtime, geometry, event.x, event.y);
        boolean continuing = continuation(hit, geometry);
        SceneNode start = continuing ? target.node() : hit;
        int originX = continuing ? anchorX : event.x;
        int originY = continuing ? anchorY : event.y;
        // Continuing drops only the link so the running motion sequence is not ended; a new
        // sequence ends the previous one first.
        if (continuing) {
            clearLink();
        } else {
            clear();
        }
        if (start == null) {
            return;
        }
        SceneNode boundary = geometry.layerBoundary(start);
        MountHandle initial = runtime.captureMount(start);
        // Cancels running scroll motion from start up to and including the boundary before
        // dispatch; if the boundary is not an ancestor, the walk reaches the root.
        for (SceneNode node = start; node != null; node = node == boundary ? null : node.parent()) {
            runtime.cancelScrollMotion(node);
        }
        MountHandle consumer = consume(start, boundary, event, geometry);
        if (consumer != null) {
            runtime.scrollMotionInput(consumer.node(), event);
        } else {
            for (SceneNode node = start; node != null; node = node == boundary ? null : node.parent()) {
                if (runtime.interactive(node)
                        && runtime.scrollMotionBoundary(node, event)) {
                    break;
                }
            }
        }
        // remember ignores an inactive or non-interactive handle, leaving the state cleared.
        remember(consumer == null ? initial : consumer, geometry, boundary, now, originX, originY);
    }

    private MountHandle consume(
            SceneNode start, SceneNode boundary, ScenePointerEvent event, SceneGeometryView geometry
    ) {
        for (SceneNode node = start; node != null; node = node == boundary ? null : node.parent()) {
            // Skips nodes that are not interactive or whose geometry does not contain the event
            // point.
            if (!runtime.interactive(node) || !geometry.contains(node, event.x, event.y)) {
                continue;
            }
            MountHandle consumer = runtime.captureMount(node);
            // The control's own scroll handler gets the first chance, then generic scrolling by
            // the raw delta.
            if (runtime.dispatchControlScroll(node, event, geometry).consumed
                    || runtime.tryDispatchScroll(node, event.delta)) {
                return consumer;
            }
        }
        return null;
    }

    /**
     * Continues when the hit is the target, its descendant or its ancestor, within the remembered
     * layer.
     */
    private boolean continuation(SceneNode hit, SceneGeometryView geometry) {
        return target != null
                && hit != null
                && geometry.layerBoundary(hit) == layer
                && (within(hit, target.node()) || within(target.node(), hit));
    }

    private void remember(
            MountHandle consumer,
            SceneGeometryView geometry,
            SceneNode boundary,
            long now,
            int x,
            int y
    ) {
        if (!consumer.active() || !runtime.interactive(consumer.node())) {
            return;
        }
        target = consumer;
        layer = boundary;
        scope = geometry.logicalScope(consumer.node());
        modal = runtime.activeModal();
        lastInput = now;
        anchorX = x;
        anchorY = y;
    }

    /**
     * Long arithmetic keeps the distance from overflowing at extreme coordinates.
     */
    void pointerMoved(int x, int y) {
        if (target != null
                && (Math.abs((long) x - anchorX) > MOVE_TOLERANCE
                || Math.abs((long) y - anchorY) > MOVE_TOLERANCE)) {
            clear();
        }
    }

    void revalidate() {
        if (target != null
                && (!target.active()
                || !runtime.interactive(target.node())
                || runtime.activeModal() != modal
                || !scrollable(target.node()))) {
            clear();
        }
    }

    void prepare(SceneGeometryView geometry, long now) {
        revalidate();
        if (target != null
                && (now - lastInput >= PAUSE_NANOS
                || geometry.get(target.node()) == null
                || geometry.layerBoundary(target.node()) != layer
                || geometry.logicalScope(target.node()) != scope)) {
            clear();
        }
    }

    void clear() {
        if (target != null) {
            runtime.endScrollMotionSequence(target.node());
        }
        clearLink();
    }

    private void clearLink() {
        target = null;
        layer = null;
        scope = null;
        modal = null;
    }

    /**
     * A node counts as scrollable through any of its own flag, a scroll action or control content
     * that scrolls.
     */
    private static boolean scrollable(SceneNode node) {
        return node.scrollable()
                || node.scrollAction() != null
                || node.control() != null && node.control().scrollableContent();
    }

    /**
     * Returns true when node equals ancestor as well.
     */
    private static boolean within(SceneNode node, SceneNode ancestor) {
        for (SceneNode cursor = node; cursor != null; cursor = cursor.parent()) {
            if (cursor == ancestor) {
                return true;
            }
        }
        return false;
    }

    private static boolean inside(SceneGeometryView.Entry entry, int x, int y) {
        return entry != null
                && entry.box.contains(x, y)
                && (entry.clip == null || entry.clip.contains(x, y));
    }
}
