/*
 * Runs one drag-and-drop scope for a page, with sources and targets both keyed by K and duplicate
 * keys rejected. draggable() attaches a Source observer whose attach callback registers the
 * source, and target() registers drop targets. During a drag the support code calls the observer,
 * which forwards to update. update validates the source, gathers candidate targets from the
 * geometry view, picks one by the collision mode and publishes a Snapshot. Only one session is
 * held at a time, and normalDrop always ends it, returning a Runnable that delivers a Drop only
 * when a target was chosen. Page teardown runs dispose, which cancels any session and clears every
 * registration.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.geometry.SceneMesh;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.MountHandle;
import club.jalsavex.uilib.ui.scene.runtime.SceneRuntime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;

public final class SceneDragDrop<K> {
    private final SceneRuntime runtime;
    private final Collision collision;
    private final Consumer<Drop<K>> onDrop;
    /**
     * Holds the current snapshot, starting inactive; view exposes only its getter, so writes go
     * through publish.
     */
    private final Signal<Snapshot<K>> state;
    private final ReadableSignal<Snapshot<K>> view;

    public enum Collision { POINTER, INTERSECTION, CLOSEST_CENTER }

    public static final class Snapshot<K> {
        /**
         * Immutable state; inactive() gives active and keyboard false, keys and box null, and
         * coordinates 0.
         */
        public final boolean active;
        public final boolean keyboard;
        public final K source;
        public final K target;
        public final LayoutBox box;
        public final int x;
        public final int y;

        private Snapshot(
                boolean active, boolean keyboard, K source, K target, LayoutBox box, int x, int y) {
            this.active = active;
            this.keyboard = keyboard;
            this.source = source;
            this.target = target;
            this.box = box;
            this.x = x;
            this.y = y;
        }
    }

    public static final class Drop<K> {
        public final K source;
        public final K target;
        public final LayoutBox box;
        public final int x;
        public final int y;
        public final boolean keyboard;

        /**
         * Copies the snapshot fields, so the drop handler sees the values from the moment the drop
         * was built.
         */
        private Drop(Snapshot<K> value) {
            source = value.source;
            target = value.target;
            box = value.box;
            x = value.x;
            y = value.y;
            keyboard = value.keyboard;
        }
    }

    /**
     * A target that can currently receive the drag: box is the layout box, visibleBox the clipped
     * box, visible the clipped region used for hit tests, and order the target's index in
     * geometry.ordered(), used as the last tie-break.
     */
    static final class Candidate<K> {
        final K key;
        final SceneNode node;
        final LayoutBox box;
        final LayoutBox visibleBox;
        final SceneMesh visible;
        final int priority;
        final int order;

        Candidate(K key, SceneNode node, LayoutBox box, LayoutBox visibleBox,
                  SceneMesh visible, int priority, int order) {
            this.key = key;
            this.node = node;
            this.box = box;
            this.visibleBox = visibleBox;
            this.visible = visible;
            this.priority = priority;
            this.order = order;
        }
    }

    private static final class SourceRegistration<K> {
        final K key;
        final SceneNode node;
        final MountHandle mount;
        final Runnable cancel;
        /**
         * Not final: configure replaces it when options change, and it defaults to the source node
         * when no anchor is given.
         */
        SceneNode anchor;

        SourceRegistration(
                K key, SceneNode node, MountHandle mount, Runnable cancel, SceneNode anchor) {
            this.key = key;
            this.node = node;
            this.mount = mount;
            this.cancel = cancel;
            this.anchor = anchor;
        }
    }

    private static final class Target<K> {
        final K key;
        final SceneNode node;
        final MountHandle mount;
        final ReadableSignal<SceneDroppable.Options<K>> options;

        Target(K key, SceneNode node, MountHandle mount,
               ReadableSignal<SceneDroppable.Options<K>> options) {
            this.key = key;
            this.node = node;
            this.mount = mount;
            this.options = options;
        }
    }

    private final Map<K, SourceRegistration<K>> sources = new HashMap<K, SourceRegistration<K>>();
    private final Map<K, Target<K>> targets = new HashMap<K, Target<K>>();
    /**
     * Looks targets up by node identity, because candidates() starts from geometry entries and
     * needs the registration for each entry's node.
     */
    private final Map<SceneNode, Target<K>> targetsByNode =
            new IdentityHashMap<SceneNode, Target<K>>();
    /**
     * The source registration that is currently dragging, or null when idle; most Source callbacks
     * act only when they carry this registration.
     */
    private SourceRegistration<K> session;
    /**
     * Key of the target picked by keyboard navigation; cleared on session change, on cancel and
     * when that target unregisters.
     */
    private K keyboardTarget;
    /**
     * Optional resolver for the scroll host of the current target; when null, scrollSource falls
     * back to the target's own node.
     */
    private BiFunction<K, SceneGeometryView, SceneNode> scrollSource;
    /**
     * Set by dispose so that requireRuntime refuses any later source or target registration.
     */
    private boolean closed;

    private SceneDragDrop(ScenePageContext context, Collision collision,
                          Consumer<Drop<K>> onDrop) {
        runtime = context.runtime();
        this.collision = collision;
        this.onDrop = onDrop;
        state = context.domain().signal(inactive());
        view = state::get;
        // Ties the scope's lifetime to the page context, so dispose runs when the context releases
        // what it owns.
        context.own(this::dispose);
    }

    public static <K> SceneDragDrop<K> create(
            ScenePageContext context, Collision collision, Consumer<Drop<K>> onDrop) {
        // Checks write access on the domain before the signal is created in the constructor.
        Objects.requireNonNull(context, "context").domain().checkWrite();
        return new SceneDragDrop<K>(context, Objects.requireNonNull(collision, "collision"),
                Objects.requireNonNull(onDrop, "onDrop"));
    }

    public ReadableSignal<Snapshot<K>> snapshot() { return view; }

    /**
     * Does not register anything itself; the returned options carry a Source observer that
     * registers the key when the drag support calls attach.
     */
    public SceneDraggable.Options draggable(K key, SceneDraggable.Options options) {
        runtime.domain().checkAccess();
        return Objects.requireNonNull(options, "options")
                .observer(new Source<K>(this, Objects.requireNonNull(key, "key"),
                        options.sourceAnchor()));
    }

    private static <K> Snapshot<K> inactive() {
        return new Snapshot<K>(false, false, null, null, null, 0, 0);
    }

    /**
     * Compares boxes by value; the same reference, including both null, counts as equal, and one
     * null box never equals a non-null one.
     */
    private static boolean sameBox(LayoutBox a, LayoutBox b) {
        return a == b || a != null && b != null
                && a.x == b.x && a.y == b.y
                && a.width == b.width && a.height == b.height;
    }

    // Only notifies listeners when the snapshot actually changed.
    private void publish(Snapshot<K> next) {
        // Keys are compared with equals and boxes by coordinates, so a rebuilt but identical
        // snapshot causes no notification.
        Snapshot<K> old = state.get();
        if (old.active != next.active
                || old.keyboard != next.keyboard
                || !Objects.equals(old.source, next.source)
                || !Objects.equals(old.target, next.target)
                || !sameBox(old.box, next.box)
                || old.x != next.x
                || old.y != next.y) state.set(next);
    }

    private void requireRuntime(SceneRuntime candidate) {
        // Rejects registrations after dispose, and those coming from a different page runtime than
        // the one this scope was created with.
        if (closed) throw new IllegalStateException("拖放作用域已结束");
        if (runtime != candidate) {
            throw new IllegalArgumentException("拖放声明与作用域必须属于同一页面 runtime");
        }
    }

    private static IllegalArgumentException duplicate(
            String role, Object key, SceneNode old, SceneNode next) {
        return new IllegalArgumentException("拖放" + role + "键冲突: key=" + key
                + ", node=" + old.id() + ", duplicate=" + next.id());
    }

    /**
     * Registers a drop target; a second target with the same key throws before anything is stored.
     */
    AutoCloseable target(SceneRuntime candidate, K key, SceneNode node,
                         ReadableSignal<SceneDroppable.Options<K>> options) {
        requireRuntime(candidate);
        Target<K> old = targets.get(key);
        if (old != null) throw duplicate("目标", key, old.node, node);
        // Captures the mount so that candidates() can later skip targets whose mount is no longer
        // active.
        Target<K> next = new Target<K>(key, node, runtime.captureMount(node), options);
        targets.put(key, next);
        targetsByNode.put(node, next);
        return () -> {
            // Does nothing if the key has since been re-registered or cleared, so a stale closer
            // cannot remove a newer target.
            if (targets.get(key) != next) return;
            targets.remove(key);
            targetsByNode.remove(node);
            if (Objects.equals(keyboardTarget, key)) keyboardTarget = null;
            Snapshot<K> current = state.get();
            // An active drag aimed at the removed target keeps its source, box and pointer, but
            // its target becomes null.
            if (current.active && Objects.equals(current.target, key)) {
                publish(new Snapshot<K>(true, current.keyboard, current.source, null,
                        current.box, current.x, current.y));
            }
        };
    }

    /**
     * Builds the list of targets that may take the drag from sourceKey; collisionTarget and the
     * keyboard methods then choose among them.
     */
    List<Candidate<K>> candidates(
            K sourceKey, SceneNode sourceNode, SceneGeometryView geometry) {
        List<Candidate<K>> result = new ArrayList<Candidate<K>>();
        List<SceneGeometryView.Entry> ordered = geometry.ordered();
        // Walk from the last ordered entry back to the first; the index is kept as the candidate order.
        for (int i = ordered.size() - 1; i >= 0; --i) {
            SceneGeometryView.Entry entry = ordered.get(i);
            Target<K> target = targetsByNode.get(entry.node);
            // Skips nodes that are not targets, unmounted targets, the source's own key, targets
            // for which SceneDragSupport.within(target.node, sourceNode) holds, and
            // non-interactive nodes.
            if (target == null || !target.mount.active()
                    || Objects.equals(sourceKey, target.key)
                    || SceneDragSupport.within(target.node, sourceNode)
                    || !runtime.interactive(target.node)) continue;
            LayoutBox visible = SceneDragSupport.visibleBox(geometry, entry);
            // A target clipped to zero width or height cannot be hit, so it is dropped before its
            // options are read.
            if (visible.width == 0 || visible.height == 0) continue;
            // The options signal must yield a value; a null value throws here and aborts the whole
            // candidate pass.
            SceneDroppable.Options<K> options = Objects.requireNonNull(
                    target.options.get(), "drop options");
            // Each target's accepts predicate decides per source key; a target that refuses is
            // never a candidate.
            if (!options.accepts.test(sourceKey)) continue;
            result.add(new Candidate<K>(target.key, target.node, entry.box, visible,
                    geometry.visibleRegion(target.node), options.priority, i));
        }
        return Collections.unmodifiableList(result);
    }

    void scrollSource(BiFunction<K, SceneGeometryView, SceneNode> resolver) {
        scrollSource = Objects.requireNonNull(resolver, "resolver");
    }

    /**
     * A source may drive a session only while it is mounted, still the registered entry for its
     * key, interactive and present in the geometry, and its anchor lies within it and is visible.
     */
    private boolean valid(SourceRegistration<K> source, SceneGeometryView geometry) {
        return source != null && source.mount.active()
                && sources.get(source.key) == source
                && runtime.interactive(source.node)
                && geometry.get(source.node) != null
                && SceneDragSupport.within(source.node, source.anchor)
                && SceneDragSupport.visible(geometry, source.anchor);
    }

    private void cancel(SceneNode node) {
        // A null node cancels any session; otherwise only the session whose node matches is
        // cancelled. Either way, keyboard selection is reset and the inactive snapshot is
        // published.
        if (session == null) return;
        if (node != null && session.node != node) return;
        session = null;
        keyboardTarget = null;
        publish(inactive());
    }

    private void dispose() {
        // Set first so that nothing can register while the cleanup below runs.
        closed = true;
        SourceRegistration<K> current = session;
        try {
            // The session's cancel callback runs inside try, so the maps are cleared even if that
            // callback throws.
            if (current != null) current.cancel.run();
        } finally {
            cancel(null);
            sources.clear();
            targets.clear();
            targetsByNode.clear();
            scrollSource = null;
        }
    }

    private void update(SourceRegistration<K> source, SceneGeometryView geometry,
                        boolean keyboard, LayoutBox box, int x, int y) {
        // An invalid source has its drag cancelled through its own callback, and nothing is
        // published; a null registration, from a node that no longer matches, is simply ignored.
        if (!valid(source, geometry)) {
            if (source != null) source.cancel.run();
            return;
        }
        // Makes this source the session before publishing, cancelling any other source still
        // dragging.
        continueSession(source);
        Candidate<K> chosen = collisionTarget(candidates(source.key, source.node, geometry),
                box, x, y, sourceRegion(source, geometry, box));
        publish(new Snapshot<K>(true, keyboard, source.key,
                chosen == null ? null : chosen.key, box, x, y));
    }

    // Switching to another source cancels the previous drag session.
    private void continueSession(SourceRegistration<K> source) {
        if (session == source) return;
        SourceRegistration<K> old = session;
        if (old != null) old.cancel.run();
        session = source;
        keyboardTarget = null;
    }

    /**
     * Builds the dragged shape in world space. With no world entry or an identity transform it is
     * just the box rectangle; otherwise the world shape is shifted so its bounds start at the box
     * origin and then clipped. For example, world bounds at (10,20) and a box at (50,60) give a
     * translation of (40,40).
     */
    private SceneMesh sourceRegion(
            SourceRegistration<K> source, SceneGeometryView geometry, LayoutBox box) {
        SceneGeometryView.Entry entry = geometry.world().get(source.node);
        if (entry == null || entry.transform.identity()) {
            return SceneMesh.rectangle(box.x, box.y, box.width, box.height);
        }
        return entry.worldClip.clip(entry.worldShape().transformed(
                SceneTransform.translation(box.x - entry.worldBounds.x,
                        box.y - entry.worldBounds.y)));
    }

    /**
     * Returns null when no candidate collides; with CLOSEST_CENTER every score is finite, so any
     * non-empty list yields a target.
     */
    private Candidate<K> collisionTarget(
            List<Candidate<K>> candidates, LayoutBox box, int x, int y, SceneMesh sourceRegion) {
        Candidate<K> chosen = null;
        double best = Double.NEGATIVE_INFINITY;
        for (Candidate<K> candidate : candidates) {
            double score = collisionScore(candidate, box, x, y, sourceRegion);
            if (score == Double.NEGATIVE_INFINITY) continue;
            if (preferred(candidate, chosen, score, best)) {
                chosen = candidate;
                best = score;
            }
        }
        return chosen;
    }

    // Negative infinity means the candidate does not collide at all.
    private double collisionScore(
            Candidate<K> candidate, LayoutBox box, int x, int y, SceneMesh sourceRegion) {
        switch (collision) {
            // All pointer hits score 0, so among them the choice falls to priority and then to
            // order.
            case POINTER: return candidate.visible.contains(x, y)
                    ? 0.0 : Double.NEGATIVE_INFINITY;
            case INTERSECTION: {
                // The overlap area of the target's visible region and the dragged shape; no
                // overlap means no collision.
                double area = candidate.visible.intersection(sourceRegion).area();
                return area == 0.0 ? Double.NEGATIVE_INFINITY : area;
            }
            case CLOSEST_CENTER: {
                double dx = SceneDragSupport.centerX(candidate.box)
                        - (double) SceneDragSupport.centerX(box);
                double dy = SceneDragSupport.centerY(candidate.box)
                        - (double) SceneDragSupport.centerY(box);
                // Negative squared centre distance, so nearer wins: offsets (3,4) give -25, which
                // beats -100 from offsets (6,8).
                return -(dx * dx + dy * dy);
            }
            default: throw new AssertionError(collision);
        }
    }

    // Priority first, then score, then the higher order wins.
    private boolean preferred(
            Candidate<K> candidate, Candidate<K> chosen, double score, double best) {
        if (chosen == null) return true;
        if (candidate.priority != chosen.priority) {
            return candidate.priority > chosen.priority;
        }
        if (score != best) return score > best;
        // A higher order means a later entry in geometry.ordered(), so on a full tie the later
        // entry wins, whatever the iteration order.
        return candidate.order > chosen.order;
    }

    private Runnable normalDrop(
            SourceRegistration<K> source, SceneGeometryView geometry,
            boolean keyboard, LayoutBox box, int x, int y) {
        // Only the current session can drop; a stale or unknown node yields null.
        if (session != source || source == null) return null;
        try {
            // Runs a final update so the drop uses the last position; if that update cancels the
            // session or finds no target, no Drop is built.
            update(source, geometry, keyboard, box, x, y);
            Snapshot<K> current = state.get();
            Drop<K> drop = session != source || current.target == null
                    ? null : new Drop<K>(current);
            // onDrop is not called here; the caller decides when to run the returned Runnable.
            return drop == null ? null : () -> onDrop.accept(drop);
        } finally {
            // Always ends the session, so the snapshot is inactive after any drop attempt,
            // successful or not.
            cancel(null);
        }
    }

    /**
     * Returns the visible box of the keyboard-selected target, or null when there is none.
     */
    private LayoutBox keyboardTarget(SourceRegistration<K> source, SceneGeometryView geometry,
                                     SceneEditEvent.Command direction) {
        if (session != source || !valid(source, geometry)) return null;
        List<Candidate<K>> candidates = candidates(source.key, source.node, geometry);
        Candidate<K> selected = candidate(candidates, keyboardTarget);
        // A null direction only re-checks the current selection and clears it if that target is no
        // longer a candidate.
        if (direction == null) {
            if (selected == null) keyboardTarget = null;
            return selected == null ? null : selected.visibleBox;
        }
        // With no selection, navigation starts from the drag box recorded in the snapshot.
        LayoutBox origin = selected == null ? state.get().box : selected.visibleBox;
        Candidate<K> next = directionTarget(candidates, selected, origin, direction);
        // When nothing lies in that direction, the current selection, if any, stays in place.
        if (next == null) return selected == null ? null : selected.visibleBox;
        keyboardTarget = next.key;
        // Asks the runtime to bring the newly selected target into view for keyboard input.
        runtime.requestInputReveal(next.node);
        return next.visibleBox;
    }

    private Candidate<K> candidate(List<Candidate<K>> candidates, K key) {
        for (Candidate<K> candidate : candidates) {
            if (Objects.equals(candidate.key, key)) return candidate;
        }
        return null;
    }

    private Candidate<K> directionTarget(
            List<Candidate<K>> candidates, Candidate<K> selected,
            LayoutBox origin, SceneEditEvent.Command direction) {
        Candidate<K> next = null;
        double best = Double.POSITIVE_INFINITY;
        // LEFT and RIGHT search horizontally and the other commands vertically; RIGHT and DOWN
        // search toward larger coordinates, so LEFT and UP search toward smaller ones.
        boolean horizontal = direction == SceneEditEvent.Command.LEFT
                || direction == SceneEditEvent.Command.RIGHT;
        boolean positive = direction == SceneEditEvent.Command.RIGHT
                || direction == SceneEditEvent.Command.DOWN;
        for (Candidate<K> candidate : candidates) {
            if (candidate == selected) continue;
            double score = SceneDragSupport.directionScore(
                    origin, candidate.visibleBox, horizontal, positive);
            // An infinite score marks a candidate outside the searched direction, and it is never
            // chosen.
            if (score == Double.POSITIVE_INFINITY
                    || !directionPreferred(candidate, next, score, best)) continue;
            next = candidate;
            best = score;
        }
        return next;
    }

    // Lower direction score wins; ties fall back to priority and order.
    private boolean directionPreferred(
            Candidate<K> candidate, Candidate<K> next, double score, double best) {
        return next == null || score < best
                || score == best && preferred(candidate, next, 0.0, 0.0);
    }

    /**
     * Resolves the node that should scroll while the current session hovers its target, or null.
     */
    private SceneNode scrollSource(
            SourceRegistration<K> source, SceneGeometryView geometry) {
        if (session != source) return null;
        K key = state.get().target;
        if (key == null) return null;
        Target<K> target = targets.get(key);
        // The resolver is called whenever one is set, even when the target key is no longer
        // registered; the checks below then reject the result.
        SceneNode node = scrollSource == null ? target == null ? null : target.node
                : scrollSource.apply(key, geometry);
        // The scroll node must be interactive, lie within the target node according to
        // SceneDragSupport.within, and share the target's layer boundary.
        if (target == null || node == null || !SceneDragSupport.within(target.node, node)
                || !runtime.interactive(node)
                || geometry.layerBoundary(target.node) != geometry.layerBoundary(node)) {
            return null;
        }
        return node;
    }

    /**
     * Adapts the drag support callbacks to the scope. Every callback first maps the node to this
     * key's registration, and a node that is not that registration's node maps to null, which
     * makes the scope methods do nothing or return null.
     */
    private static final class Source<K> implements SceneDragSupport.Observer {
        private final SceneDragDrop<K> scope;
        private final K key;
        private final SceneNode anchor;

        Source(SceneDragDrop<K> scope, K key, SceneNode anchor) {
            this.scope = scope;
            this.key = key;
            this.anchor = anchor;
        }

        @Override
        public boolean same(SceneDragSupport.Observer other) {
            // Two observers count as the same when they share the scope and key, whatever their
            // anchors.
            return other instanceof Source && ((Source<?>) other).scope == scope
                    && Objects.equals(((Source<?>) other).key, key);
        }

        @Override
        public void configure(SceneNode node, SceneDragSupport.Observer next) {
            SourceRegistration<K> source = registration(node);
            if (source == null) return;
            // Reads the anchor from the replacing observer, which is cast to Source, and falls
            // back to the node when it has none.
            SceneNode currentAnchor = ((Source<?>) next).anchor;
            source.anchor = currentAnchor == null ? node : currentAnchor;
        }

        @Override
        public void attach(SceneRuntime runtime, SceneNode node, Runnable cancel) {
            // Fails on a closed scope, on a different runtime, or when the key already has a
            // source.
            scope.requireRuntime(runtime);
            SourceRegistration<K> old = scope.sources.get(key);
            if (old != null) throw SceneDragDrop.duplicate("来源", key, old.node, node);
            scope.sources.put(key, new SourceRegistration<K>(key, node,
                    runtime.captureMount(node), cancel,
                    anchor == null ? node : anchor));
        }

        private SourceRegistration<K> registration(SceneNode node) {
            SourceRegistration<K> source = scope.sources.get(key);
            return source == null || source.node != node ? null : source;
        }

        @Override
        public void detach(SceneNode node) {
            SourceRegistration<K> source = registration(node);
            if (source == null) return;
            // Cancels the session only if it belongs to this node, then drops the registration.
            scope.cancel(node);
            scope.sources.remove(key);
        }

        @Override
        public void cancel(SceneNode node) { scope.cancel(node); }

        @Override
        public void update(
                SceneNode node, SceneGeometryView geometry,
                boolean keyboard, LayoutBox box, int x, int y) {
            scope.update(registration(node), geometry, keyboard, box, x, y);
        }

        @Override
        public Runnable normalDrop(
                SceneNode node, SceneGeometryView geometry,
                boolean keyboard, LayoutBox box, int x, int y) {
            return scope.normalDrop(
                    registration(node), geometry, keyboard, box, x, y);
        }

        @Override
        public LayoutBox keyboardTarget(
                SceneNode node, SceneGeometryView geometry,
                SceneEditEvent.Command direction) {
            return scope.keyboardTarget(
                    registration(node), geometry, direction);
        }

        @Override
        public SceneNode scrollSource(
                SceneNode node, SceneGeometryView geometry) {
            return scope.scrollSource(registration(node), geometry);
        }
    }
}
