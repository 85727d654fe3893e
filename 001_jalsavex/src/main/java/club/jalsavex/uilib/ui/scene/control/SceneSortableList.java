/*
 * Builds a vertical list node whose children come from a reactive collection: one row per item,
 * plus a trailing overlay layer that shows a preview of the row being dragged. A single
 * Controller, shared by every row, holds the current Session. Each RowControl turns pointer
 * presses and keyboard commands into begin, refresh, step, finish and cancel calls on that
 * Controller. Each session change bumps the controller's version signal, which the layer bindings,
 * the layer position function and the arrangement dependencies all read, so the overlay and the
 * insertion marker follow along. A drop is reported to onMove as a Move only when it changes the
 * item's successor; the list never edits the collection itself.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.input.ScenePointerEvent;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneFlowLayout;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.runtime.BindingActivation;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.runtime.SceneRuntime;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

/** Arranges a reactive keyed collection as drag-reorderable scene rows. */
public final class SceneSortableList {
    /** Pointer travel that turns a pending body press into an active drag. */
    private static final double DRAG_THRESHOLD_PX = 5.0;
    /** Press duration that turns a pending body press into an active drag. */
    private static final long PRESS_ACTIVATE_NANOS = 200000000L;

    /** A sortable row. Only {@code handles} start a drag; an empty list makes the whole row draggable. */
    public static final class Row {
        public final SceneNode content;
        /**
         * Array is cloned in the constructor, so later writes to the caller's varargs array do not
         * change which nodes start a drag.
         */
        public final SceneNode[] handles;

        /**
         * Rejects a null content node, a null handle array and any null element inside it.
         */
        public Row(SceneNode content, SceneNode... handles) {
            this.content = Objects.requireNonNull(content, "content");
            this.handles = Objects.requireNonNull(handles, "handles").clone();
            for (SceneNode handle : this.handles) {
                Objects.requireNonNull(handle, "handle");
            }
        }
    }

    /** One committed order change: move {@link #key} before {@link #beforeKey}; {@code null} means append. */
    public static final class Move<K> {
        public final K key;
        public final K beforeKey;

        /**
         * Private, so only finish creates moves, always with the dragged row's key and the
         * session's final beforeKey.
         */
        private Move(K key, K beforeKey) {
            this.key = key;
            this.beforeKey = beforeKey;
        }
    }

    /**
     * Never instantiated; create is the only entry point.
     */
    private SceneSortableList() {}

    /**
     * Creates a sortable vertical list over the current collection. Committed reorders are reported to
     * {@code onMove}; the caller applies them to its own collection.
     */
    public static <T, K> SceneNode create(ScenePageContext context, ReadableSignal<List<T>> items,
            Function<T, K> key, Function<ReadableSignal<T>, Row> rowFactory,
            Function<ReadableSignal<T>, SceneNode> previewFactory, Consumer<Move<K>> onMove) {
        // The domain write check runs before any node, signal or controller is built.
        Objects.requireNonNull(context, "context").domain().checkWrite();
        Controller<T, K> control = new Controller<>(context, Objects.requireNonNull(items, "items"),
                Objects.requireNonNull(key, "key"), Objects.requireNonNull(rowFactory, "rowFactory"),
                Objects.requireNonNull(previewFactory, "previewFactory"), Objects.requireNonNull(onMove, "onMove"));
        // The root delegates measuring, arranging, input frames and marker painting to the
        // Controller; it fills the width and takes its natural height.
        SceneNode root = new SceneNode().axis(SceneNode.Axis.COLUMN).size(Size.fill(1), Size.natural()).control(control);
        // Set after construction because the Controller exists before its node; valid and rows
        // compare children against this field.
        control.root = root;

        // The layer stays at its source box while idle; during a session it is placed at the
        // overlay position mapped through the session frame.
        SceneNode layer = SceneLayer.create(context,
                () -> new SceneLayer.Policy(0, SceneLayer.Participation.PASSIVE),
                (node, source, viewport, measured) -> {
                    // Reading version makes the position function rerun after every changed()
                    // call.
                    control.version.get();
                    Session<T, K> session = control.session;
                    if (session == null) {
                        return new LayoutBox(source.x, source.y, measured.width, measured.height);
                    }
                    // frame maps the list's control coordinates to world coordinates, the same
                    // mapping begin uses to fill worldStartX and worldStartY; results are rounded
                    // to whole pixels.
                    SceneTransform frame = session.frame;
                    return new LayoutBox((int) Math.round(frame.x(session.overlayX, session.overlayY)),
                            (int) Math.round(frame.y(session.overlayX, session.overlayY)),
                            measured.width, measured.height);
                }, Collections.singletonList(control.version));
        control.layer = layer;
        // Shown only while the session is active, so a body press still waiting for the threshold
        // shows no preview.
        layer.bind(NodeBinding.value(() -> {
            control.version.get();
            return control.session != null && control.session.active;
        }, SceneNode::visible));
        // Width follows the dragged row's width, or 0 when there is no session.
        layer.bind(NodeBinding.value(() -> {
            control.version.get();
            return control.session == null ? 0 : control.session.width;
        }, (node, width) -> {
            // Sizing only on a real change avoids replacing the size on every binding refresh.
            if (node.width().mode != Size.Mode.FIXED || node.width().value != width) {
                node.size(Size.fixed(width), Size.natural());
            }
        }));
        // Yields zero or one entry. The session object itself is the identity, so each new drag
        // builds a fresh preview from previewFactory.
        layer.bind(NodeBinding.repeat(() -> {
            control.version.get();
            return control.session != null && control.session.active
                    ? Collections.singletonList(control.session) : Collections.<Session<T, K>>emptyList();
        }, value -> value, source -> Objects.requireNonNull(
                previewFactory.apply(source.get().row.value), "preview")));

        // A fresh object can never equal an ItemKey, so the layer keeps its own repeat identity
        // and is always appended as the last child.
        Object layerKey = new Object();
        root.bind(NodeBinding.repeat(() -> {
            List<Item<T, K>> values = new ArrayList<>();
            for (T value : items.get()) {
                // A null key fails here rather than later inside ItemKey.hashCode.
                values.add(new Item<>(new ItemKey<>(Objects.requireNonNull(key.apply(value), "sortable key")), value));
            }
            values.add(new Item<>(layerKey, null));
            return values;
        }, item -> item.identity, source -> {
            // Compared by reference against the sentinel to hand back the one shared layer node.
            if (source.get().identity == layerKey) {
                return layer;
            }
            // Reads through the repeat source, so the row sees new values delivered for the same
            // key.
            ReadableSignal<T> value = () -> source.get().value;
            // Captured once; it cannot change for this node, because the repeat identity is that
            // same key.
            K identity = key.apply(value.get());
            Row row = Objects.requireNonNull(rowFactory.apply(value), "row");
            RowControl<T, K> rowControl = new RowControl<>(control, identity, value, row);
            SceneNode node = new SceneNode().size(Size.fill(1), Size.natural()).focusable(true).clickFocus(true)
                    .control(rowControl).add(row.content);
            rowControl.node = node;
            // The owner cleanup cancels this row's drag when the row node is torn down; the
            // activation itself does nothing on refresh or close.
            node.bind((runtime, self, owner) -> {
                owner.own(() -> control.cancel(rowControl));
                return new BindingActivation() {
                    @Override
                    public void refresh() {}

                    @Override
                    public void close() {}
                };
            });
            return node;
        }));
        // Tearing down the root cancels any session, whichever row owns it.
        root.bind((runtime, node, owner) -> {
            owner.own(() -> control.cancel(null));
            return new BindingActivation() {
                @Override
                public void refresh() {}

                @Override
                public void close() {}
            };
        });
        return root;
    }

    /** Wraps a user key so that repeat identity is decided by {@code key.equals}. */
    private static final class ItemKey<K> {
        final K key;

        ItemKey(K key) {
            this.key = key;
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ItemKey && key.equals(((ItemKey<?>) other).key);
        }
    }

    /**
     * Pairs a repeat identity with its item; the layer entry carries a null value.
     */
    private final static class Item<T, K> {
        final Object identity;
        final T value;

        Item(Object identity, T value) {
            this.identity = identity;
            this.value = value;
        }
    }

    /** State of one pointer or keyboard drag. */
    private static final class Session<T, K> {
        final RowControl<T, K> row;
        final boolean keyboard;
        final int startX;
        final int startY;
        final int grabY;
        SceneTransform frame = SceneTransform.IDENTITY;
        double worldStartX;
        double worldStartY;
        double worldX;
        double worldY;
        final long pressed;
        final SceneDragSupport.AutoScroll scrolling = new SceneDragSupport.AutoScroll();
        boolean active;
        int pointerX;
        int pointerY;
        int overlayX;
        int overlayY;
        int width;
        int slot;
        K beforeKey;

        Session(RowControl<T, K> row, boolean keyboard, int x, int y, LayoutBox box, long now) {
            this.row = row;
            this.keyboard = keyboard;
            this.pointerX = x;
            this.startX = x;
            this.pointerY = y;
            this.startY = y;
            // Offset of the press inside the row keeps the preview under the same spot: a press at
            // y=130 on a row at y=100 gives grabY 30, so a pointer at 250 puts the overlay at 220.
            this.grabY = y - box.y;
            this.overlayX = box.x;
            this.overlayY = box.y;
            this.width = box.width;
            this.pressed = now;
            scrolling.reset(now);
        }
    }

    /** Shared per list; owns the current drag session and lays out the rows. */
    private static final class Controller<T, K> implements SceneControl {
        final SceneRuntime runtime;
        final ReadableSignal<List<T>> items;
        final Function<T, K> key;
        final Consumer<Move<K>> onMove;
        /**
         * Counter-driven signal; every reader depends on it to notice session changes, because the
         * session fields are plain fields.
         */
        final Signal<Long> version;
        SceneNode root;
        SceneNode layer;
        Session<T, K> session;
        long counter;

        Controller(ScenePageContext context, ReadableSignal<List<T>> items, Function<T, K> key,
                Function<ReadableSignal<T>, Row> rowFactory, Function<ReadableSignal<T>, SceneNode> previewFactory,
                Consumer<Move<K>> onMove) {
            this.runtime = context.runtime();
            this.items = items;
            this.key = key;
            this.onMove = onMove;
            this.version = context.domain().signal(0L);
        }

        void changed() {
            // Pre-incrementing gives a value never set before, so each call changes the signal.
            version.set(++counter);
        }

        /**
         * A null row cancels any session; a non-null row cancels only its own, so tearing down one
         * row does not end another row's drag.
         */
        void cancel(RowControl<T, K> row) {
            if (session == null || row != null && session.row != row) {
                return;
            }
            session = null;
            changed();
        }

        /** Whether the dragged row is still attached, eligible, interactive and laid out. */
        boolean valid(Session<T, K> current, SceneGeometryView geometry) {
            return current.row.node.parent() == root
                    && SceneDragSupport.eligible(current.row.row.content, current.row.node)
                    && runtime.interactive(current.row.node)
                    && geometry.get(current.row.node) != null
                    && SceneDragSupport.visible(geometry, root);
        }

        /** Visible, laid-out rows in child order. */
        List<RowControl<T, K>> rows(SceneGeometryView geometry) {
            List<RowControl<T, K>> result = new ArrayList<>();
            for (SceneNode node : root.children()) {
                if (node.control() instanceof RowControl && node.visible()
                        && geometry.get(node) != null) {
                    result.add((RowControl<T, K>) node.control());
                }
            }
            return result;
        }

        /**
         * Removes the dragged row by reference, so indices in the result are insertion slots among
         * the remaining rows.
         */
        List<RowControl<T, K>> others(SceneGeometryView geometry, Session<T, K> current) {
            List<RowControl<T, K>> result = rows(geometry);
            result.remove(current.row);
            return result;
        }

        void begin(RowControl<T, K> row, boolean keyboard, int x, int y, SceneGeometryView geometry) {
            // Ends any earlier drag first, keeping a single session.
            cancel(null);
            SceneGeometryView.Entry entry = geometry.get(row.node);
            if (entry == null) {
                return;
            }
            Session<T, K> next = new Session<>(row, keyboard, x, y, entry.box, runtime.inputNanos());
            next.frame = geometry.coordinateTransform();
            next.worldStartX = next.worldX = next.frame.x(x, y);
            next.worldStartY = next.worldY = next.frame.y(x, y);
            session = next;
            // Keyboard drags and rows with handles start active; whole-row body presses stay
            // pending until pending() sees enough travel or time.
            next.active = keyboard || row.row.handles.length > 0;
            List<RowControl<T, K>> all = rows(geometry);
            // indexOf returns -1 for a row missing from rows, which is clamped to slot 0.
            next.slot = Math.max(0, all.indexOf(row));
            List<RowControl<T, K>> others = others(geometry, next);
            // Starting slot is the row's own position, so beforeKey is its current successor and
            // an unmoved drop yields no Move. With A,B,C and B dragged, others is [A,C], slot is 1
            // and beforeKey is C.
            next.beforeKey = next.slot < others.size() ? others.get(next.slot).key : null;
            changed();
        }

        /**
         * Ignores stale sessions and restarts auto-scroll timing from the moment of activation.
         */
        void activate(Session<T, K> current, long now) {
            if (session != current) {
                return;
            }
            current.active = true;
            current.scrolling.reset(now);
            changed();
        }

        void pending(Session<T, K> current, long now) {
            // Measured in world coordinates, so content scrolling does not count as travel. A move
            // of (3,4) gives 5 and activates, as does holding for 200 ms.
            double distance = Math.hypot(current.worldX - current.worldStartX,
                    current.worldY - current.worldStartY);
            if (distance >= DRAG_THRESHOLD_PX || now - current.pressed >= PRESS_ACTIVATE_NANOS) {
                activate(current, now);
            }
        }

        /** Recomputes the overlay position and the insertion slot of an active drag. */
        void refresh(Session<T, K> current, SceneGeometryView geometry, SceneDragSupport.AutoScroll.Shift shift) {
            if (session != current || !current.active) {
                return;
            }
            List<RowControl<T, K>> others = others(geometry, current);
            K before = current.beforeKey;
            int oldX = current.overlayX;
            int oldY = current.overlayY;
            int oldWidth = current.width;
            SceneGeometryView.Entry source = geometry.get(current.row.node);
            current.width = source.box.width;
            current.overlayX = SceneDragSupport.integer((long) source.box.x + shift.x);
            // The row set may have changed since the last step, so beforeKey is searched again. If
            // it is gone, the old slot is kept, clamped to the new size.
            if (current.keyboard) {
                int index = -1;
                for (int i = 0; i < others.size(); i++) {
                    if (Objects.equals(others.get(i).key, current.beforeKey)) {
                        index = i;
                        break;
                    }
                }
                current.slot = current.beforeKey == null ? others.size()
                        : index >= 0 ? index : Math.min(current.slot, others.size());
                current.beforeKey = current.slot < others.size() ? others.get(current.slot).key : null;
                int original = rows(geometry).indexOf(current.row);
                // Moving past the original position shifts the others down by one. With A,B,C,D
                // and B dragged, others is [A,C,D]; slot 3 anchors on others[2], D, and slot 0
                // anchors on A.
                RowControl<T, K> anchor = current.slot == original ? current.row
                        : current.slot < original ? others.get(current.slot) : others.get(current.slot - 1);
                // In keyboard mode the overlay sits on the row occupying the chosen slot.
                current.overlayY = geometry.get(anchor.node).box.y;
            } else {
                // Computed in long before conversion, so the subtraction itself cannot overflow.
                current.overlayY = SceneDragSupport.integer(
                        (long) current.pointerY - current.grabY);
                current.slot = others.size();
                current.beforeKey = null;
                for (int i = 0; i < others.size(); i++) {
                    LayoutBox box = geometry.get(others.get(i).node).box;
                    // Inserts before the first other row whose midpoint lies below the pointer.
                    // For a box at y=200 with height 40 and no shift, pointer 219 picks it and
                    // pointer 220 moves on.
                    if (current.pointerY < (double) box.y + shift.y + box.height / 2.0) {
                        current.slot = i;
                        current.beforeKey = others.get(i).key;
                        break;
                    }
                }
            }
            // Signals only when the slot, position or width changed, so an idle drag does not
            // trigger work every frame.
            if (!Objects.equals(before, current.beforeKey) || oldX != current.overlayX
                    || oldY != current.overlayY || oldWidth != current.width) {
                changed();
            }
        }

        void finish(RowControl<T, K> row, SceneGeometryView geometry) {
            Session<T, K> current = session;
            if (current == null || current.row != row) {
                return;
            }
            // Pending body presses and drags that lost validity end without a move.
            if (!valid(current, geometry) || !current.active) {
                cancel(row);
                return;
            }
            // Final recompute from the release position, without scroll shift.
            refresh(current, geometry, SceneDragSupport.AutoScroll.Shift.NONE);
            Move<K> move = new Move<>(row.key, current.beforeKey);
            K successor = null;
            boolean sourceFound = false;
            // Finds the item now following the dragged key in the live collection; if the key is
            // gone, sourceFound stays false and nothing is reported.
            for (T value : items.get()) {
                K identity = key.apply(value);
                if (sourceFound) {
                    successor = identity;
                    break;
                }
                if (Objects.equals(identity, row.key)) {
                    sourceFound = true;
                }
            }
            // The session is cleared before onMove runs, so the callback sees no drag in progress.
            cancel(row);
            // Skips drops that keep the successor: in A,B,C, dropping A before B, or dropping C at
            // the end (null), reports nothing.
            if (sourceFound && !Objects.equals(successor, move.beforeKey)) {
                onMove.accept(move);
            }
        }

        void step(Session<T, K> current, int amount, SceneGeometryView geometry) {
            List<RowControl<T, K>> others = others(geometry, current);
            // Append maps to the end index; a beforeKey that is no longer present leaves -1, and
            // the old slot is used instead.
            int index = current.beforeKey == null ? others.size() : -1;
            for (int i = 0; i < others.size(); i++) {
                if (Objects.equals(others.get(i).key, current.beforeKey)) {
                    index = i;
                    break;
                }
            }
            // Clamped to [0, others.size()]. With others [A,C,D] and beforeKey C, UP gives slot 0
            // and beforeKey A; DOWN at slot 3 stays at 3.
            current.slot = Math.max(0, Math.min(others.size(), (index < 0 ? current.slot : index) + amount));
            current.beforeKey = current.slot < others.size() ? others.get(current.slot).key : null;
            int original = rows(geometry).indexOf(current.row);
            // Same anchor rule as refresh, so the revealed row is the one the overlay will sit on.
            RowControl<T, K> reveal = current.slot == original ? current.row
                    : current.slot < original ? others.get(current.slot) : others.get(current.slot - 1);
            runtime.requestInputReveal(reveal.node);
            changed();
            refresh(current, geometry, SceneDragSupport.AutoScroll.Shift.NONE);
        }

        /**
         * The list is re-arranged after every session change.
         */
        @Override public List<ReadableSignal<?>> arrangementDependencies(SceneNode node) {
            return Collections.singletonList(version);
        }

        @Override public club.jalsavex.uilib.ui.scene.layout.MeasuredSize measure(SceneNode node,
                club.jalsavex.uilib.ui.scene.layout.Constraints body, SceneTextMeasurer text) {
            // Without a child measurer the list reports zero size; the overload below measures the
            // children with flow layout.
            return new club.jalsavex.uilib.ui.scene.layout.MeasuredSize(0, 0);
        }

        @Override public club.jalsavex.uilib.ui.scene.layout.MeasuredSize measure(SceneNode node,
                club.jalsavex.uilib.ui.scene.layout.Constraints body, SceneTextMeasurer text,
                club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer children) {
            return SceneFlowLayout.measure(node, body, children);
        }

        @Override public club.jalsavex.uilib.ui.scene.layout.ChildPlacements arrange(SceneNode node,
                LayoutBox box, club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer children) {
            return SceneFlowLayout.arrange(node, box, children);
        }

        /**
         * Idle lists need no frames; active drags want every frame. A pending press asks for one
         * at the 200 ms mark, so long-press activation fires without pointer motion.
         */
        @Override public long nextInputNanos(SceneNode node) {
            version.get();
            return session == null ? Long.MAX_VALUE
                    : session.active ? 0L : session.pressed + PRESS_ACTIVATE_NANOS;
        }

        @Override public void inputFrame(SceneNode node, SceneGeometryView geometry, long now) {
            Session<T, K> current = session;
            if (current == null) {
                return;
            }
            // Drags whose row was detached, hidden or made non-interactive end here.
            if (!valid(current, geometry)) {
                cancel(null);
                return;
            }
            current.frame = geometry.coordinateTransform();
            SceneTransform inverse = current.frame.inverse();
            // A transform that cannot be inverted leaves no way to map the pointer back, so the
            // drag ends.
            if (inverse == null) {
                cancel(null);
                return;
            }
            if (!current.keyboard) {
                // Pointer list coordinates are rederived from the fixed world point, so when the
                // content scrolls under a still pointer the pointer moves through the list.
                current.pointerX = (int) Math.round(inverse.x(current.worldX, current.worldY));
                current.pointerY = (int) Math.round(inverse.y(current.worldX, current.worldY));
            }
            if (current.keyboard) {
                // Keyboard drags end once focus leaves both the row and its handles.
                SceneNode focused = runtime.focusRouter().focused().get();
                if (focused != current.row.node && !SceneDragSupport.handleFocus(
                        current.row.node, current.row.row.handles, focused)) {
                    cancel(null);
                    return;
                }
            }
            if (!current.active) {
                pending(current, now);
            }
            if (!current.active) {
                return;
            }
            // Only pointer drags auto-scroll; the shift returned is fed into the slot and overlay
            // computation.
            SceneDragSupport.AutoScroll.Shift shift = current.keyboard
                    ? SceneDragSupport.AutoScroll.Shift.NONE
                    : current.scrolling.advance(runtime, root, geometry,
                            current.pointerX, current.pointerY, now, false, true);
            refresh(current, geometry, shift);
        }

        /**
         * Ends any drag when the frame loop stops delivering frames to this node.
         */
        @Override public void inputFrameCancelled(SceneNode node) {
            cancel(null);
        }

        @Override public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder paint) {
        }

        /**
         * Draws a 2 px insertion line across the root's padded width, half a gap above the
         * beforeKey row; with gap 8 and that row at y=200, it lands at y=196.
         */
        @Override public void paintAfterChildren(SceneNode node, SceneGeometryView geometry,
                PaintPlanBuilder paint) {
            Session<T, K> current = session;
            if (current == null || !current.active) {
                return;
            }
            SceneGeometryView.Entry rootEntry = geometry.get(node);
            if (rootEntry == null) {
                return;
            }
            List<RowControl<T, K>> others = others(geometry, current);
            int y = geometry.get(current.row.node).box.y;
            boolean found = false;
            for (RowControl<T, K> row : others) {
                if (Objects.equals(row.key, current.beforeKey)) {
                    y = geometry.get(row.node).box.y - node.gap() / 2;
                    found = true;
                    break;
                }
            }
            // Append case: half a gap below the last other row. With no other rows, the line stays
            // at the dragged row's top.
            if (!found && current.beforeKey == null && !others.isEmpty()) {
                LayoutBox last = geometry.get(others.get(others.size() - 1).node).box;
                y = SceneDragSupport.integer((long) last.y + last.height + node.gap() / 2);
            }
            LayoutBox marker = new LayoutBox(rootEntry.box.x + node.padding(), y,
                    Math.max(0, rootEntry.box.width - node.padding() * 2), 2);
            paint.add(PaintCommand.rect(marker, rootEntry.clip, node.style().color));
        }
    }

    /** Per-row control: hit testing, focus border, and pointer and keyboard dragging. */
    private static final class RowControl<T, K> implements SceneControl {
        final Controller<T, K> list;
        final K key;
        final ReadableSignal<T> value;
        final Row row;
        /**
         * Private sentinel reported as the pointer target when the row has no handles, which lets
         * pointerTargetValid tell body presses from handle presses.
         */
        final Object bodyTarget = new Object();
        SceneNode node;

        RowControl(Controller<T, K> list, K key, ReadableSignal<T> value, Row row) {
            this.list = list;
            this.key = key;
            this.value = value;
            this.row = row;
        }

        @Override public club.jalsavex.uilib.ui.scene.layout.MeasuredSize measure(SceneNode node,
                club.jalsavex.uilib.ui.scene.layout.Constraints body, SceneTextMeasurer text) {
            return new club.jalsavex.uilib.ui.scene.layout.MeasuredSize(0, 0);
        }

        @Override public club.jalsavex.uilib.ui.scene.layout.MeasuredSize measure(SceneNode node,
                club.jalsavex.uilib.ui.scene.layout.Constraints body, SceneTextMeasurer text,
                club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer children) {
            return SceneFlowLayout.measure(node, body, children);
        }

        @Override public club.jalsavex.uilib.ui.scene.layout.ChildPlacements arrange(SceneNode node,
                LayoutBox box, club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer children) {
            return SceneFlowLayout.arrange(node, box, children);
        }

        @Override public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder paint) {
        }

        @Override public List<ReadableSignal<?>> paintDependencies(SceneNode node) {
            // Focus visibility is a paint dependency, so the border repaints when it changes.
            ReadableSignal<Boolean> focused = () -> list.runtime.focusRouter().focusVisible(node);
            return Collections.singletonList(focused);
        }

        @Override public void paintAfterChildren(SceneNode node, SceneGeometryView geometry,
                PaintPlanBuilder paint) {
            SceneGeometryView.Entry entry = geometry.get(node);
            // Border only while the row is interactive and focus is visible, in the root's style
            // color.
            if (entry != null && list.runtime.interactive(node) && list.runtime.focusRouter().focusVisible(node)) {
                SceneControlPaint.border(paint, entry.box, entry.clip, list.root.style().color);
            }
        }

        @Override public boolean capturesPointer() {
            // Returning true tells the host that this row takes the pointer for the drag gesture.
            return true;
        }

        @Override public Object pointerTarget(SceneNode node, SceneGeometryView geometry, int x, int y) {
            if (!SceneDragSupport.eligible(row.content, node)) {
                return null;
            }
            // With handles present, only a handle hit starts a drag; otherwise any point inside
            // the content does.
            if (row.handles.length > 0) {
                return SceneDragSupport.handle(node, row.handles, geometry, x, y);
            }
            return geometry.contains(row.content, x, y) ? bodyTarget : null;
        }

        @Override public Object pointerActivator(SceneNode node, SceneNode hit,
                SceneGeometryView geometry, int x, int y) {
            // Returns the handle only when the hit node lies inside it.
            SceneNode handle = SceneDragSupport.handle(node, row.handles, geometry, x, y);
            return handle != null && SceneDragSupport.within(hit, handle) ? handle : null;
        }

        @Override public boolean pointerTargetValid(SceneNode node, Object target) {
            if (!SceneDragSupport.eligible(row.content, node)) {
                return false;
            }
            // The body target stays valid only for handle-less rows; a handle target stays valid
            // while that handle is still eligible.
            if (target == bodyTarget) {
                return row.handles.length == 0;
            }
            for (SceneNode handle : row.handles) {
                if (target == handle && SceneDragSupport.eligible(handle, node)) {
                    return true;
                }
            }
            return false;
        }

        /** Routes drag commands to this row when the focused node counts as focus on one of its handles. */
        @Override public boolean editActivator(SceneNode node, SceneNode focused, SceneEditEvent event) {
            return SceneDragSupport.dragCommand(event) && SceneDragSupport.handleFocus(node, row.handles, focused);
        }

        @Override public void pointer(SceneNode node, ScenePointerEvent event,
                SceneGeometryView geometry) {
            // Geometry and event are moved into the list root's control coordinates, so every row
            // and the Controller share one coordinate space.
            geometry = geometry.world().asControl(list.root);
            event = event.in(geometry);
            switch (event.kind) {
                case DOWN:
                    // Press starts a pointer session through begin, which ends any other drag
                    // first.
                    list.begin(this, false, event.x, event.y, geometry);
                    break;
                case MOVE: {
                    Session<T, K> current = list.session;
                    if (current == null || current.row != this || current.keyboard) {
                        return;
                    }
                    current.pointerX = event.x;
                    current.pointerY = event.y;
                    // World coordinates feed pending distance and the per-frame pointer
                    // recomputation in inputFrame.
                    current.worldX = event.worldX;
                    current.worldY = event.worldY;
                    if (!current.active) {
                        list.pending(current, list.runtime.inputNanos());
                    }
                    list.refresh(current, geometry, SceneDragSupport.AutoScroll.Shift.NONE);
                    break;
                }
                case UP: {
                    Session<T, K> releasing = list.session;
                    if (releasing == null || releasing.row != this || releasing.keyboard) {
                        return;
                    }
                    releasing.pointerX = event.x;
                    releasing.pointerY = event.y;
                    // Release commits or cancels through finish, using the release point.
                    list.finish(this, geometry);
                    break;
                }
                default:
                    break;
            }
        }

        @Override public boolean edit(SceneNode node, SceneEditEvent event, SceneGeometryView geometry) {
            // Non-drag commands and calls without geometry are left to other handlers.
            if (!SceneDragSupport.dragCommand(event) || geometry == null) {
                return false;
            }
            geometry = geometry.world().asControl(list.root);
            Session<T, K> current = list.session;
            switch (event.command) {
                // Activate or Space starts a keyboard drag, or drops the row's current keyboard drag.
                case ACTIVATE_ONLY:
                case SPACE:
                    if (current == null) {
                        SceneGeometryView.Entry entry = geometry.get(node);
                        if (entry != null) {
                            // Keyboard drag starts from the row's own top-left corner.
                            list.begin(this, true, entry.box.x, entry.box.y, geometry);
                        }
                    } else if (current.row == this && current.keyboard) {
                        list.finish(this, geometry);
                    }
                    return true;
                case ESCAPE:
                    if (current != null && current.row == this && current.keyboard) {
                        list.cancel(this);
                        return true;
                    }
                    return false;
                case UP:
                case DOWN:
                    if (current != null && current.row == this && current.keyboard) {
                        // UP moves the slot one row earlier, DOWN one row later.
                        list.step(current, event.command == SceneEditEvent.Command.UP ? -1 : 1, geometry);
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }

        @Override public void focusChanged(SceneNode node, boolean focused, boolean eligible) {
            // Losing focus ends this row's drag, pointer drags included.
            if (!focused) {
                list.cancel(this);
            }
        }

        @Override public void captureLost(SceneNode node) {
            // Losing capture ends this row's drag.
            list.cancel(this);
        }

        @Override public boolean cancelCaptureOnEscape(SceneNode node) {
            // Escape releases capture only for this row's pointer drag; keyboard drags handle
            // Escape in edit.
            return list.session != null && list.session.row == this && !list.session.keyboard;
        }
    }
}
