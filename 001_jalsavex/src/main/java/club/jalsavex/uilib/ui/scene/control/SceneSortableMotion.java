/*
 * Animates a sortable control: flights move rows to new slots on reorder, and a landing flies the
 * dragged preview into its row's slot after the drop. The preview, busy and elevation signals are
 * the published state; sampled pointer velocity seeds the landing. Layout is captured before
 * changes through positionChanged and prepareIfShowing, show sets the preview, finish starts the
 * landing, and each animation frame or geometry update runs advance, which steps flights and
 * landing and then publishActivity. publishActivity starts or stops the frame schedule and the
 * geometry observation depending on whether motion is active or a preview is showing. Failures in
 * synchronize, frame and policyChanged run clear and are rethrown.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.motion.MotionPolicy;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

final class SceneSortableMotion<T, K, C> {
    /** Integer offset of a row. */
    static final class Offset {
        static final Offset ZERO = new Offset(0, 0);
        final int x, y;
        Offset(int x, int y) { this.x = x; this.y = y; }
    }

    /**
     * Each track starts at the preview's current box; x and y also carry the sampled pointer
     * speeds, and elevation starts at 1 and is always retargeted to 0.
     */
    private static final class Landing {
        final SceneSortableTrack x, y, width, height, elevation;
        private SceneNode anchor;
        private double baseX, baseY, worldX, worldY;
        Landing(LayoutBox from, double vx, double vy, SceneSortableTrack.Strategy strategy, long now) {
            x = new SceneSortableTrack(from.x, vx, from.x, strategy, now); y = new SceneSortableTrack(from.y, vy, from.y, strategy, now);
            width = new SceneSortableTrack(from.width, 0, from.width, strategy, now); height = new SceneSortableTrack(from.height, 0, from.height, strategy, now);
            elevation = new SceneSortableTrack(1, 0, 0, strategy, now);
        }
        void retarget(LayoutBox to, SceneNode parent, SceneGeometryView geometry, SceneSortableTrack.Strategy strategy, long now) {
            // Rebases onto the new parent before retargeting, so tracks already follow any
            // movement of the old anchor.
            rebase(parent, geometry, to); x.retarget(to.x, strategy, now); y.retarget(to.y, strategy, now); width.retarget(to.width, strategy, now); height.retarget(to.height, strategy, now); elevation.retarget(0, strategy, now);
        }
        private void rebase(SceneNode nextAnchor, SceneGeometryView geometry, LayoutBox slot) {
            // Shift the tracks by how far the previous anchor moved in world space, then store the slot
            // relative to the new anchor.
            SceneGeometryView.Entry parent = geometry.get(nextAnchor);
            // Without geometry or an inverse for the new anchor, the anchor is dropped so the next
            // rebase skips the shift.
            if (parent == null || parent.inverse == null) { anchor = null; return; }
            SceneGeometryView.Entry previous = anchor == null ? null : geometry.get(anchor);
            if (previous != null) {
                // Example with identity transforms: anchor at x 100, scroll 0, slot x 130 gives
                // baseX 30 and worldX 130; if the ROW anchor then scrolls by 20, px is 100 - 20 +
                // 30 = 110, so x shifts by -20.
                double px = previous.layoutBox.x - scrollX(previous) + baseX, py = previous.layoutBox.y - scrollY(previous) + baseY;
                x.shift(previous.transform.x(px, py) - worldX); y.shift(previous.transform.y(px, py) - worldY);
            }
            baseX = parent.inverse.x(slot.x, slot.y) - parent.layoutBox.x + scrollX(parent);
            baseY = parent.inverse.y(slot.x, slot.y) - parent.layoutBox.y + scrollY(parent); anchor = nextAnchor; worldX = slot.x; worldY = slot.y;
        }
        /**
         * scrollOffset applies along the node's axis: x for ROW, y for anything else.
         */
        private static int scrollX(SceneGeometryView.Entry entry) { return entry.node.axis() == SceneNode.Axis.ROW ? entry.scrollOffset : 0; }
        private static int scrollY(SceneGeometryView.Entry entry) { return entry.node.axis() == SceneNode.Axis.ROW ? 0 : entry.scrollOffset; }
        /**
         * Keeps each track's current target and only swaps the strategy.
         */
        void policy(SceneSortableTrack.Strategy strategy, long now) { x.retarget(x.target(), strategy, now); y.retarget(y.target(), strategy, now); width.retarget(width.target(), strategy, now); height.retarget(height.target(), strategy, now); elevation.retarget(0, strategy, now); }
        boolean active() { return x.active() || y.active() || width.active() || height.active() || elevation.active(); }
        /**
         * Width and height are clamped to at least zero after rounding.
         */
        LayoutBox box() { return new LayoutBox(x.integer(), y.integer(), Math.max(0, width.integer()), Math.max(0, height.integer())); }
    }

    /**
     * Null whenever no preview is shown.
     */
    final Signal<SceneSortableInteraction.Feedback<T, K, C>> preview;
    /**
     * True while a landing exists or any flight is active.
     */
    final Signal<Boolean> busy;
    final Signal<Float> elevation;
    private final SceneSortableModel<T, K, C> model;
    private final SceneSortableFlights<T, K, C> flights;
    private SceneSortableTrack.Strategy reorderStrategy;
    private SceneSortableTrack.Strategy dropStrategy;
    private final ScenePointerVelocity samples = new ScenePointerVelocity();
    /**
     * Samples are cleared when a new token arrives, so velocities from different gestures never
     * mix.
     */
    private Object sampleToken;
    private Landing landing;
    /**
     * Handles for the frame callback and geometry listener; null when stopped.
     */
    private AutoCloseable scheduled, geometryObservation;
    private SceneGeometryView currentGeometry;
    /**
     * Set only while the geometry listener is being registered.
     */
    private boolean observingGeometry;

    SceneSortableMotion(SceneSortableModel<T, K, C> model) {
        this.model = model; flights = new SceneSortableFlights<>(model); preview = model.context.domain().signal(null);
        // configure reads model.options(), so the model's options field must be set first.
        busy = model.context.domain().signal(false); elevation = model.context.domain().signal(1f); configure(model.options());
    }
    void geometryChanged(SceneGeometryView geometry) { synchronize(geometry); }
    /** Captures the current layout when the position actually changes. */
    void positionChanged(SceneSortableSelection.Position<T, K, C> from,
                         SceneSortableSelection.Position<T, K, C> to) {
        if (!SceneSortableSelection.same(from, to)) prepare();
    }
    private void prepare() { flights.prepare(); publishActivity(); }
    void prepareIfShowing() { if (preview.get() != null) prepare(); }
    void sample(Object token, int x, int y, long time) { if (sampleToken != token) { samples.clear(); sampleToken = token; } samples.sample(x, y, time); }
    /**
     * A new preview cancels any landing still running and resets elevation to 1.
     */
    void show(SceneSortableInteraction.Feedback<T, K, C> value) { stopLanding(); preview.set(value); elevation.set(1f); publishActivity(); }
    private void configure(SceneSortable.Options<T, C> options) {
        MotionPolicy policy = model.context.motionPolicy().get();
        reorderStrategy = SceneSortableTrack.Strategy.resolve(options.transition, options.reorderMotion, policy);
        dropStrategy = SceneSortableTrack.Strategy.resolve(options.dropAnimation, options.dropMotion, policy);
    }
    /** Starts landing the preview from its current box with the sampled pointer velocity. */
    void finish() {
        SceneSortableInteraction.Feedback<T, K, C> value = preview.get();
        // Without a preview there is nothing to land, and a running landing is not restarted.
        if (value == null || landing != null) return;
        prepare();
        long now = model.runtime.inputNanos(), eventTime = samples.time();
        // Velocities come from the samples at the last event time: true selects the horizontal
        // speed, false the vertical.
        landing = new Landing(value.box, samples.speed(true, eventTime), samples.speed(false, eventTime), dropStrategy, now);
        // A landing that is already inactive ends the preview immediately.
        samples.clear(); sampleToken = null; if (!landing.active()) endPreview(); publishActivity();
    }
    boolean ghost(SceneSortableModel.RowEntry<T, K, C> row) { SceneSortableInteraction.Feedback<T, K, C> value = preview.get(); return value != null && value.row == row; }

    /** Advances active row motion against the given geometry. */
    void synchronize(SceneGeometryView geometry) {
        // Stores the world geometry so later frames can advance without a new geometry update.
        try { currentGeometry = geometry.world(); advance(currentGeometry, model.runtime.inputNanos()); }
        catch (RuntimeException | Error failure) { failed(failure); throw failure; }
    }
    private boolean frame(long now) {
        // Returns busy, which advance has just refreshed through publishActivity.
        try { if (currentGeometry != null) advance(currentGeometry, now); return busy.get(); }
        catch (RuntimeException | Error failure) { failed(failure); throw failure; }
    }
    private void advance(SceneGeometryView geometry, long now) {
        flights.synchronize(geometry, this::ghost, reorderStrategy, now);
        synchronizeLanding(geometry, now); publishActivity();
        // Geometry is remembered only while a preview or flight still needs it.
        if (preview.get() != null || flights.active()) flights.remember(geometry);
    }
    private void synchronizeLanding(SceneGeometryView geometry, long now) {
        if (landing == null) return;
        SceneSortableInteraction.Feedback<T, K, C> value = preview.get();
        SceneGeometryView.Entry target = value == null ? null : geometry.get(value.row.declaration.content);
        // If the row's content has no geometry or its node is not interactive, the landing is
        // abandoned and the preview removed.
        if (target == null || !model.runtime.interactive(value.row.node)) { endPreview(); return; }
        // The slot is anchored to the items node of the row's placed container.
        landing.retarget(target.box, value.row.placed.get().declaration.items, geometry, dropStrategy, now);
        publishLanding();
    }
    void policyChanged(SceneSortable.Options<T, C> options) {
        try {
            configure(options); long now = model.runtime.inputNanos();
            flights.policy(reorderStrategy, now); if (landing != null) { landing.policy(dropStrategy, now); publishLanding(); }
            publishActivity();
        } catch (RuntimeException | Error failure) { failed(failure); throw failure; }
    }
    private void publishLanding() {
        if (!landing.active()) { endPreview(); return; }
        SceneSortableInteraction.Feedback<T, K, C> value = preview.get();
        elevation.set((float)Math.max(0, Math.min(1, landing.elevation.value()))); LayoutBox box = landing.box(); LayoutBox old = value.box;
        // The preview is rewritten only when the integer box changes.
        if (box.x != old.x || box.y != old.y || box.width != old.width || box.height != old.height) preview.set(new SceneSortableInteraction.Feedback<>(value.token, value.row, null, box));
    }
    private void publishActivity() {
        boolean active = landing != null || flights.active(); busy.set(active);
        // The schedule is started once while active and closed as soon as nothing is active.
        if (active && scheduled == null) scheduled = model.runtime.animate(this::frame); else if (!active) stopSchedule();
        // Geometry stays observed while a preview is shown even with no motion; otherwise
        // remembered flight geometry is dropped too.
        if (active || preview.get() != null) observeGeometry(); else { flights.forget(); stopGeometry(); }
    }
    private void observeGeometry() {
        if (geometryObservation != null || observingGeometry) {
            return;
        }
        // If the runtime calls the listener before observeGeometry returns, the flag makes that
        // call only record geometry, so synchronize cannot re-enter before geometryObservation is
        // assigned.
        observingGeometry = true;
        try {
            geometryObservation = model.runtime.observeGeometry(model.root, geometry -> {
                if (geometry != null) {
                    currentGeometry = geometry.world();
                }
                if (observingGeometry) {
                    return;
                }
                if (geometry == null) {
                    // A null geometry after registration tears all motion down.
                    clear();
                } else {
                    synchronize(geometry);
                }
            });
        } finally {
            observingGeometry = false;
        }
    }
    /**
     * Fields are nulled before closing, so a failing close still leaves them stopped.
     */
    private void stopSchedule() { AutoCloseable old = scheduled; scheduled = null; close(old, "排序呈现调度释放失败"); }
    private void stopGeometry() { AutoCloseable old = geometryObservation; geometryObservation = null; currentGeometry = null; close(old, "排序几何观察释放失败"); }
    private static void close(AutoCloseable resource, String label) {
        if (resource == null) return;
        // Unchecked failures pass through; checked ones are wrapped with the given label.
        try { resource.close(); } catch (RuntimeException | Error failure) { throw failure; } catch (Exception failure) { throw new IllegalStateException(label, failure); }
    }
    private void stopLanding() { landing = null; }
    private void endPreview() { stopLanding(); preview.set(null); samples.clear(); sampleToken = null; }
    /**
     * The cleanup failure is attached to the original as suppressed, and the original is then
     * rethrown by the caller.
     */
    private void failed(Throwable failure) { try { clear(); } catch (Throwable cleanup) { if (cleanup != failure) failure.addSuppressed(cleanup); } }
    void clear() {
        stopLanding(); samples.clear(); sampleToken = null;
        // Every step runs even if an earlier one fails; the first failure is kept and later ones
        // are added to it as suppressed.
        Throwable failure = cleanup(null, this::stopSchedule);
        failure = cleanup(failure, this::stopGeometry);
        failure = cleanup(failure, flights::clear);
        failure = cleanup(failure, () -> preview.set(null));
        failure = cleanup(failure, () -> busy.set(false));
        if (failure instanceof Error) throw (Error)failure;
        if (failure instanceof RuntimeException) throw (RuntimeException)failure;
        // A checked failure is wrapped, unchecked ones are rethrown as they are.
        if (failure != null) throw new IllegalStateException("排序呈现释放失败", failure);
    }
    private static Throwable cleanup(Throwable failure, AutoCloseable action) {
        // AutoCloseable serves as an action that may throw any exception.
        try { action.close(); } catch (Throwable cleanup) { if (failure == null) return cleanup; if (cleanup != failure) failure.addSuppressed(cleanup); }
        return failure;
    }
}
