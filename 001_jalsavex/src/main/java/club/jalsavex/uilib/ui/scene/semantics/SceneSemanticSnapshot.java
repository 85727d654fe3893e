/*
 * Freezes the semantic tree at one revision as an ordered list of entries, together with the
 * focused and modal ids and the ids added, updated and removed since the previous snapshot. Every
 * list is copied and wrapped unmodifiable, and an id-keyed index built from the entries serves
 * get. cleared produces the follow-up snapshot when the whole tree goes away.
 */
package club.jalsavex.uilib.ui.scene.semantics;

import club.jalsavex.uilib.ui.scene.layout.LayoutBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class SceneSemanticSnapshot {
    /**
     * Revision 0 with no entries, no focus and no modal; calling cleared on it returns this same
     * instance.
     */
    public static final SceneSemanticSnapshot EMPTY = new SceneSemanticSnapshot(0, Collections.<Entry>emptyList(),
            null, null, Collections.<SceneSemanticId>emptyList(), Collections.<SceneSemanticId>emptyList(),
            Collections.<SceneSemanticId>emptyList());

    /**
     * One node's flattened semantics; the reference lists and the action set are copied in, so
     * later edits to the caller's collections do not show here.
     */
    public static final class Entry {
        public final SceneSemanticId id;
        public final SceneSemanticId parent;
        public final SceneSemantics.Values values;
        public final boolean enabled;
        public final boolean focusable;
        public final boolean focused;
        public final boolean rangeInteractive;
        public final boolean offscreen;
        public final LayoutBox box;
        public final LayoutBox clip;
        public final List<SceneSemanticId> labelledBy;
        public final List<SceneSemanticId> describedBy;
        public final Set<SceneSemantics.Action> actions;

        public Entry(SceneSemanticId id, SceneSemanticId parent, SceneSemantics.Values values, boolean enabled,
                boolean focusable, boolean focused, boolean rangeInteractive, boolean offscreen,
                LayoutBox box, LayoutBox clip, List<SceneSemanticId> labelledBy,
                List<SceneSemanticId> describedBy, Set<SceneSemantics.Action> actions) {
            this.id = id;
            this.parent = parent;
            this.values = values;
            this.enabled = enabled;
            this.focusable = focusable;
            this.focused = focused;
            this.rangeInteractive = rangeInteractive;
            this.offscreen = offscreen;
            this.box = box;
            this.clip = clip;
            this.labelledBy = immutable(labelledBy);
            this.describedBy = immutable(describedBy);
            // Copying through an EnumSet keeps the actions in declaration order and detaches them
            // from the caller's set, which must not be null.
            EnumSet<SceneSemantics.Action> copy = EnumSet.noneOf(SceneSemantics.Action.class);
            copy.addAll(actions);
            this.actions = Collections.unmodifiableSet(copy);
        }

        /**
         * Compares every field; boxes and clips go through same, so two separate LayoutBox objects
         * with equal x, y, width and height count as equal.
         */
        @Override public boolean equals(Object other) {
            if (!(other instanceof Entry)) return false;
            Entry e = (Entry) other;
            return Objects.equals(id, e.id) && Objects.equals(parent, e.parent) && values.equals(e.values)
                    && enabled == e.enabled && focusable == e.focusable && focused == e.focused
                    && rangeInteractive == e.rangeInteractive && offscreen == e.offscreen
                    && same(box, e.box) && same(clip, e.clip) && labelledBy.equals(e.labelledBy)
                    && describedBy.equals(e.describedBy) && actions.equals(e.actions);
        }
        private static boolean same(LayoutBox a, LayoutBox b) {
            return a == b || (a != null && b != null && a.x == b.x && a.y == b.y
                    && a.width == b.width && a.height == b.height);
        }
        /**
         * Hashing only the id stays consistent with equals, since equal entries always share an
         * id.
         */
        @Override public int hashCode() { return id.hashCode(); }
    }

    public final long revision;
    public final List<Entry> entries;
    public final SceneSemanticId focused;
    public final SceneSemanticId currentModal;
    public final List<SceneSemanticId> added;
    public final List<SceneSemanticId> updated;
    public final List<SceneSemanticId> removed;
    private final Map<SceneSemanticId, Entry> index;

    public SceneSemanticSnapshot(long revision, List<Entry> entries, SceneSemanticId focused,
            SceneSemanticId currentModal, List<SceneSemanticId> added,
            List<SceneSemanticId> updated, List<SceneSemanticId> removed) {
        this.revision = revision;
        this.entries = immutable(entries);
        this.focused = focused;
        this.currentModal = currentModal;
        this.added = immutable(added);
        this.updated = immutable(updated);
        this.removed = immutable(removed);
        // A LinkedHashMap keeps the entries' order; if two entries share an id, get returns the
        // later one while entries still holds both.
        Map<SceneSemanticId, Entry> map = new LinkedHashMap<SceneSemanticId, Entry>();
        for (Entry entry : entries) map.put(entry.id, entry);
        this.index = Collections.unmodifiableMap(map);
    }

    /**
     * Returns null for an id that is not in this snapshot.
     */
    public Entry get(SceneSemanticId id) {
        return index.get(id);
    }

    // Empty snapshot at the next revision, reporting every previous entry as removed.
    public SceneSemanticSnapshot cleared() {
        // An already empty snapshot is returned as is, so the revision does not advance; otherwise
        // revision 5 holding ids a and b becomes revision 6 with no entries and removed equal to
        // [a, b].
        if (entries.isEmpty()) return this;
        return new SceneSemanticSnapshot(revision + 1, Collections.<Entry>emptyList(), null, null,
                Collections.<SceneSemanticId>emptyList(), Collections.<SceneSemanticId>emptyList(),
                new java.util.ArrayList<SceneSemanticId>(index.keySet()));
    }

    /**
     * Copies before wrapping so the snapshot never sees later changes to the source list; a null
     * source throws from the ArrayList constructor.
     */
    private static <T> List<T> immutable(List<T> source) {
        return Collections.unmodifiableList(new java.util.ArrayList<T>(source));
    }
}
