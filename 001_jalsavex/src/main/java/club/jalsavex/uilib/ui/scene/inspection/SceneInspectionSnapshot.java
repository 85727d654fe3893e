/*
 * Immutable record of the scene registry at one moment: one Entry per semantic node, plus the ids
 * that are focused, hovered, pressed, captured and modal, the held buttons, revision counters, the
 * latest preparation pass and the invalidations still pending. The constructor copies every list
 * it receives into an unmodifiable list and builds an id-keyed index over the entries, which get()
 * reads. CLOSED is a shared instance with Status.CLOSED, zero counters and no entries.
 */
package club.jalsavex.uilib.ui.scene.inspection;

import club.jalsavex.uilib.ui.scene.geometry.SceneClipRegion;
import club.jalsavex.uilib.ui.scene.geometry.SceneMesh;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticId;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;
import club.jalsavex.uilib.ui.scene.text.TextStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Immutable capture of the current scene registry and inspection data. */
public final class SceneInspectionSnapshot {
    public enum Status { READY, CLOSED }
    public enum Source { AUTHOR, CONTROL_DEFAULT, INITIAL }
    /**
     * Categories of invalidation; Invalidation equality treats two records with the same id and
     * category as one.
     */
    public enum Category { BINDING, MEASURE, ARRANGE, RANGE, PAINT, VIEWPORT, RESOURCE, INPUT }

    /**
     * 一次失效记录只说明原因，不携带持有控件。
     * 相等性只比较语义身份和类别，{@code nodeId} 不参与。
     */
    public static final class Invalidation {
        public final SceneSemanticId id;
        public final UUID nodeId;
        public final Category category;
        public Invalidation(SceneSemanticId id, UUID nodeId, Category category) {
            this.id = id; this.nodeId = nodeId; this.category = category;
        }
        /**
         * Because equals and hashCode both skip nodeId, a HashSet keeps only one of two records
         * with the same id and MEASURE category raised by different nodes.
         */
        @Override public boolean equals(Object o) {
            if (!(o instanceof Invalidation)) return false;
            Invalidation x = (Invalidation) o;
            // Objects.equals lets two records with a null id compare equal when their categories
            // match.
            return Objects.equals(id, x.id) && category == x.category;
        }
        @Override public int hashCode() { return Objects.hash(id, category); }
    }

    /** 最近一次同步阶段执行的计数，不记录控件引用。 */
    public static final class Preparation {
        /**
         * Zero generation and counters with no reasons; CLOSED uses it as its latest preparation.
         */
        public static final Preparation EMPTY = new Preparation(0, Collections.emptyList(), 0, 0, 0);

        public final long generation;
        public final List<Invalidation> reasons;
        public final long measureCount;
        public final long arrangeCount;
        public final long paintCollectCount;

        public Preparation(long generation, List<Invalidation> reasons,
                           long measureCount, long arrangeCount,
                           long paintCollectCount) {
            this.generation = generation;
            // Copied, so later changes to the caller's list do not reach the snapshot; a null list
            // throws NullPointerException.
            this.reasons = immutable(reasons);
            this.measureCount = measureCount;
            this.arrangeCount = arrangeCount;
            this.paintCollectCount = paintCollectCount;
        }
    }

    /**
     * Flat per-node record; the constructor stores every argument as given with no checks, so any
     * reference field may be null.
     */
    public static final class Entry {
        public final SceneSemanticId id;
        public final SceneSemanticId parent;
        public final SceneSemanticId layer;
        public final SceneSemanticId logicalScope;
        public final UUID nodeId;
        public final boolean visible;
        public final boolean enabled;
        public final boolean interactive;
        public final String controlType;
        public final String name;
        public final SceneSemantics.Role role;
        public final LayoutBox layoutBox;
        public final LayoutBox worldBounds;
        public final SceneTransform transform;
        public final SceneClipRegion effectiveClip;
        public final SceneMesh visibleMesh;
        /**
         * Scroll offset and maximum are stored as given; the snapshot does not check that the
         * offset lies within the maximum.
         */
        public final int scrollOffset;
        public final int scrollMaximum;
        public final TextStyle style;
        public final int padding;
        public final int gap;
        public final Source styleSource;
        public final Source paddingSource;
        public final Source gapSource;
        public final int logicalItemCount;
        public final int instantiatedItemCount;

        public Entry(SceneSemanticId id, UUID nodeId, SceneSemanticId parent,
                     SceneSemanticId layer, SceneSemanticId logicalScope,
                     boolean visible, boolean enabled, boolean interactive,
                     String controlType, String name, SceneSemantics.Role role,
                     LayoutBox layoutBox, LayoutBox worldBounds,
                     SceneTransform transform, SceneClipRegion effectiveClip,
                     SceneMesh visibleMesh,
                     int scrollOffset, int scrollMaximum, TextStyle style,
                     int padding, int gap, Source styleSource,
                     Source paddingSource, Source gapSource,
                     int logicalItemCount, int instantiatedItemCount) {
            this.id = id; this.nodeId = nodeId; this.parent = parent; this.layer = layer;
            this.logicalScope = logicalScope;
            this.visible = visible; this.enabled = enabled; this.interactive = interactive;
            this.controlType = controlType; this.name = name; this.role = role;
            this.layoutBox = layoutBox; this.worldBounds = worldBounds;
            this.transform = transform; this.effectiveClip = effectiveClip;
            this.visibleMesh = visibleMesh;
            this.scrollOffset = scrollOffset; this.scrollMaximum = scrollMaximum;
            this.style = style; this.padding = padding; this.gap = gap;
            this.styleSource = styleSource; this.paddingSource = paddingSource;
            this.gapSource = gapSource; this.logicalItemCount = logicalItemCount;
            this.instantiatedItemCount = instantiatedItemCount;
        }
    }

    /**
     * Shared closed snapshot: all counters are zero, there are no entries, every interaction id is
     * null, recording is off, and latest is Preparation.EMPTY, so get() returns null for any id.
     */
    public static final SceneInspectionSnapshot CLOSED = new SceneInspectionSnapshot(
            Status.CLOSED, 0, 0, 0, 0, Collections.<Entry>emptyList(),
            null, null, null, null, null, Collections.<Integer>emptyList(),
            false, Preparation.EMPTY, Collections.<Invalidation>emptyList());

    public final Status status;
    public final long generation;
    public final long revision;
    public final long geometryRevision;
    public final long metricsRevision;
    public final List<Entry> entries;
    public final SceneSemanticId focused;
    public final SceneSemanticId hovered;
    public final SceneSemanticId pressed;
    public final SceneSemanticId captured;
    public final SceneSemanticId currentModal;
    /**
     * Button numbers as Integer values, copied into an unmodifiable list.
     */
    public final List<Integer> buttons;
    public final boolean recording;
    public final Preparation latest;
    public final List<Invalidation> pending;

    /**
     * Lookup table for get(), keyed by entry id in the order the entries were given.
     */
    private final Map<SceneSemanticId, Entry> index;

    public SceneInspectionSnapshot(Status status, long generation,
                                   long revision, long geometryRevision,
                                   long metricsRevision,
                                   List<Entry> entries,
                                   SceneSemanticId focused, SceneSemanticId hovered,
                                   SceneSemanticId pressed, SceneSemanticId captured,
                                   SceneSemanticId currentModal,
                                   List<Integer> buttons, boolean recording,
                                   Preparation latest, List<Invalidation> pending) {
        this.status = status; this.generation = generation; this.revision = revision;
        this.geometryRevision = geometryRevision;
        this.metricsRevision = metricsRevision;
        this.entries = immutable(entries);
        this.focused = focused; this.hovered = hovered;
        this.pressed = pressed; this.captured = captured;
        this.currentModal = currentModal;
        this.buttons = immutable(buttons); this.recording = recording;
        this.latest = latest; this.pending = immutable(pending);
        // LinkedHashMap keeps entry order and accepts a null key, so an entry with a null id is
        // still indexed.
        Map<SceneSemanticId, Entry> values = new LinkedHashMap<>();
        // The loop reads the caller's list, not the copy. If two entries share an id, both stay in
        // entries but the later one wins in the index: for entries A then B with the same id,
        // get() returns B.
        for (Entry entry : entries) values.put(entry.id, entry);
        this.index = Collections.unmodifiableMap(values);
    }

    /**
     * Returns null for an id with no entry, and for every id on CLOSED.
     */
    public Entry get(SceneSemanticId id) { return index.get(id); }

    private static <T> List<T> immutable(List<T> values) {
        // The list is copied before it is wrapped, because a wrapper alone would still show the
        // caller's later edits; a null list throws NullPointerException from the ArrayList
        // constructor.
        return Collections.unmodifiableList(new ArrayList<>(values));
    }
}
