/*
 * Wraps a row's generic drag observer so that a pressed drag of that row also drives sortable
 * state: which row is active, where it would land, and the feedback shown by the model's motion.
 * Each update first forwards to the delegate, then checks that the drag scope's source is this
 * row, starts or keeps the session, resolves a position and publishes feedback. The state in
 * active, position and token is shared by every observer made by one instance, and a clear keyed
 * by row lets only the active row's observer reset it. A drop resolves the move before clearing
 * and hands it back as a deferred command.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.SceneRuntime;

import java.util.Objects;

/**
 * One execution of the sortable pressed-drag path.
 *
 * <p>The runtime reports a finished gesture by calling {@link SourceObserver#normalDrop}. That
 * method updates the generic {@link SceneDragSupport.Observer}, resolves the move intent, clears
 * the transient state, and only then returns a command that will emit that intent.
 *
 * <p>Cancellation and detachment enter {@link #clear(SceneSortableModel.RowEntry)} and therefore
 * cannot return or invoke the move callback.
 */
final class SceneSortableInteraction<T, K, C> {

    /**
     * Immutable snapshot of one drag step, published on the feedback signal and passed to the
     * motion; the token tells one session from the next.
     */
    static final class Feedback<T, K, C> {
        final Object token;
        final SceneSortableModel.RowEntry<T, K, C> row;
        final SceneSortableSelection.Position<T, K, C> position;
        final LayoutBox box;

        Feedback(
            Object token,
            SceneSortableModel.RowEntry<T, K, C> row,
            SceneSortableSelection.Position<T, K, C> position,
            LayoutBox box
        ) {
            this.token = token;
            this.row = row;
            this.position = position;
            this.box = box;
        }
    }

    /**
     * Holds null whenever no row is being dragged, because every clear writes null here.
     */
    final Signal<Feedback<T, K, C>> feedback;

    private final SceneSortableModel<T, K, C> model;
    private final SceneSortableSelection<T, K, C> selection;

    private SceneSortableModel.RowEntry<T, K, C> active;
    private SceneSortableSelection.Position<T, K, C> position;
    /**
     * A fresh object per begin, so motion sampling and feedback can be tied to a single session.
     */
    private Object token;

    SceneSortableInteraction(SceneSortableModel<T, K, C> model) {
        this.model = model;
        this.selection = new SceneSortableSelection<>(model);
        this.feedback = model.context.domain().signal(null);
    }

    /**
     * The motion is finished only if a session was running; the fields and the signal are reset in
     * every case.
     */
    void clear() {
        if (active != null) model.motion.finish();
        active = null;
        position = null;
        token = null;
        feedback.set(null);
    }

    /**
     * Observers of other rows may detach or cancel at any time, so only the active row's observer
     * may end the session.
     */
    private void clear(SceneSortableModel.RowEntry<T, K, C> row) {
        if (active == row) clear();
    }

    /**
     * Skips the signal write and the motion show when the row, the position and all four box
     * fields are unchanged. The token is not compared, but a new token only comes from begin,
     * which clears the signal first, so old is null then.
     */
    private void publish(LayoutBox box) {
        Feedback<T, K, C> old = feedback.get();
        if (old != null
            && old.row == active
            && SceneSortableSelection.same(old.position, position)
            && old.box.x == box.x
            && old.box.y == box.y
            && old.box.width == box.width
            && old.box.height == box.height) {
            return;
        }
        Feedback<T, K, C> value = new Feedback<>(token, active, position, box);
        feedback.set(value);
        model.motion.show(value);
    }

    /**
     * The raw snapshot is matched against a SourceKey built from this row's key; the session
     * belongs to the row only while the scope is active and that key is its source.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean ownsSession(SceneSortableModel.RowEntry<T, K, C> row) {
        SceneDragDrop.Snapshot<Object> scope =
            model.scope.snapshot().get();
        return scope.active
            && Objects.equals(scope.source, new SceneSortableKeys.SourceKey(row.key));
    }

    private void begin(SceneSortableModel.RowEntry<T, K, C> row) {
        // Repeated updates for the same row keep the session, so token and position survive across
        // samples.
        if (active == row) return;
        clear();
        active = row;
        token = new Object();
        // The starting position is the row's own slot, its current container and successor, which
        // moveIntent reports as no move.
        position = new SceneSortableSelection.Position<>(row.container.get(), model.successor(row));
    }

    private SceneSortableSelection.Position<T, K, C> resolvePosition(
        SceneSortableModel.RowEntry<T, K, C> row,
        SceneGeometryView geometry,
        boolean keyboard,
        int x,
        int y
    ) {
        // Keyboard input and a pointer still over the current position keep that position;
        // otherwise the position is resolved from the pointer.
        if (keyboard || selection.occupies(row, position, geometry, x, y)) {
            // A position that is no longer valid becomes null rather than being kept.
            return selection.valid(row, position, geometry) ? position : null;
        }
        return selection.pointer(row, geometry, x, y);
    }

    private void navigate(
        SceneSortableModel.RowEntry<T, K, C> row,
        SceneGeometryView geometry,
        SceneEditEvent.Command direction
    ) {
        SceneSortableSelection.Position<T, K, C> next =
            selection.step(row, position, geometry, direction);
        // Geometry is re-reported only when the step changed the position by value;
        // positionChanged still sees the old and new values because position is assigned last.
        if (!SceneSortableSelection.same(position, next)) {
            model.motion.geometryChanged(geometry);
        }
        model.motion.positionChanged(position, next);
        // An identity check, so a new but equal position object still asks the runtime to reveal
        // the row.
        if (next != position) model.runtime.requestInputReveal(row.node);
        position = next;
    }

    private SceneSortable.Move<K, C> moveIntent(
        SceneSortableModel.RowEntry<T, K, C> row,
        SceneGeometryView geometry
    ) {
        // No move if the row is not the active one, the position is invalid, or the model now maps
        // the key to a different entry.
        if (active != row
            || !selection.valid(row, position, geometry)
            || model.rows.get(row.key) != row) {
            return null;
        }
        // Dropping back in the original slot is no move. For example, a row in container A
        // followed by row B, dropped at (A, B), returns null.
        if (position.container == row.container.get()
            && Objects.equals(position.before, model.successor(row))) {
            return null;
        }
        return new SceneSortable.Move<>(row.key, position.container.key, position.before);
    }

    SceneDragSupport.Observer observer(
        SceneSortableModel.RowEntry<T, K, C> row,
        SceneDragSupport.Observer delegate
    ) {
        return new SourceObserver(row, delegate);
    }

    private final class SourceObserver implements SceneDragSupport.Observer {

        private final SceneSortableModel.RowEntry<T, K, C> row;
        private final SceneDragSupport.Observer delegate;

        SourceObserver(
            SceneSortableModel.RowEntry<T, K, C> row,
            SceneDragSupport.Observer delegate
        ) {
            this.row = row;
            this.delegate = delegate;
        }

        @Override
        public boolean same(SceneDragSupport.Observer other) {
            // Two wrappers match only for the same row object and delegates that match each other.
            if (!(other instanceof SceneSortableInteraction<?, ?, ?>.SourceObserver)) return false;
            SourceObserver that = (SourceObserver) other;
            return that.row == row && delegate.same(that.delegate);
        }

        @Override
        public void configure(SceneNode node, SceneDragSupport.Observer next) {
            // The cast expects next to be a wrapper too; any other observer throws
            // ClassCastException here.
            SourceObserver wrapper = (SourceObserver) next;
            delegate.configure(node, wrapper.delegate);
        }

        @Override
        public void attach(SceneRuntime runtime, SceneNode node, Runnable cancel) {
            delegate.attach(runtime, node, cancel);
        }

        @Override
        public void detach(SceneNode node) {
            // The finally block clears the session even when the delegate throws.
            try {
                delegate.detach(node);
            } finally {
                clear(row);
            }
        }

        @Override
        public void cancel(SceneNode node) {
            try {
                delegate.cancel(node);
            } finally {
                clear(row);
            }
        }

        @Override
        public void pointerSample(SceneNode node, int x, int y, long timeNanos) {
            delegate.pointerSample(node, x, y, timeNanos);
            // Only the active row feeds motion sampling.
            if (active == row) model.motion.sample(token, x, y, timeNanos);
        }

        @Override
        public void update(
            SceneNode node,
            SceneGeometryView geometry,
            boolean keyboard,
            LayoutBox box,
            int x,
            int y
        ) {
            delegate.update(node, geometry, keyboard, box, x, y);
            // When another source owns the drag scope, this row's session ends and nothing is
            // published.
            if (!ownsSession(row)) {
                clear(row);
                return;
            }
            begin(row);
            // Motion hears the geometry before the position so the new position is judged against
            // current layout.
            model.motion.geometryChanged(geometry);
            SceneSortableSelection.Position<T, K, C> next =
                resolvePosition(row, geometry, keyboard, x, y);
            model.motion.positionChanged(position, next);
            position = next;
            publish(box);
        }

        @Override
        public Runnable normalDrop(
            SceneNode node,
            SceneGeometryView geometry,
            boolean keyboard,
            LayoutBox box,
            int x,
            int y
        ) {
            // The move is read after update has set the final position and before the delegate's
            // drop; if anything throws, the finally still clears and the exception leaves without
            // a command.
            SceneSortable.Move<K, C> move = null;
            try {
                // Resolve the final position before cleanup; the move is only emitted later by
                // the returned command.
                update(node, geometry, keyboard, box, x, y);
                move = moveIntent(row, geometry);
                delegate.normalDrop(node, geometry, keyboard, box, x, y);
            } finally {
                clear(row);
            }
            // Copied to a final local so the returned command can capture it after the fields are
            // cleared.
            SceneSortable.Move<K, C> intent = move;
            return intent == null ? null : () -> model.onMove.accept(intent);
        }

        @Override
        public LayoutBox keyboardTarget(
            SceneNode node,
            SceneGeometryView geometry,
            SceneEditEvent.Command direction
        ) {
            // Keyboard targets exist only for the active row; a direction first steps the
            // position.
            if (active != row) return null;
            if (direction != null) navigate(row, geometry, direction);
            if (position == null || !selection.valid(row, position, geometry)) return null;

            // Prefer the row's own visible box; fall back to the target container.
            SceneGeometryView.Entry entry = geometry.get(row.declaration.content);
            LayoutBox visible = SceneDragSupport.visibleBox(geometry, entry);
            // A box counts as visible only with positive width and height.
            if (visible != null && visible.width > 0 && visible.height > 0) return visible;

            LayoutBox container = SceneDragSupport.visibleBox(
                geometry,
                geometry.get(position.container.declaration.items)
            );
            return container != null && container.width > 0 && container.height > 0
                ? container
                : null;
        }

        @Override
        public SceneNode scrollSource(
            SceneNode node,
            SceneGeometryView geometry
        ) {
            if (active != row
                || !selection.valid(row, position, geometry)) {
                return null;
            }
            SceneNode target = position.container.declaration.items;
            // The target container's items node is offered only if it is interactive, has geometry
            // and lies under the same layer boundary as the dragged node.
            if (!model.runtime.interactive(target)
                || geometry.get(target) == null
                || geometry.layerBoundary(target)
                    != geometry.layerBoundary(node)) {
                return null;
            }
            return target;
        }
    }
}
