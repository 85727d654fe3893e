/*
 * Collects debugging data for the scene runtime: while recording is on it gathers invalidations
 * and counts of measure, arrange and collect work per preparation pass, and it builds snapshots of
 * the node tree with geometry, semantics and interaction state. A boolean signal, observed through
 * the runtime's reactive domain, switches recording on and off, and turning it off discards
 * everything recorded. Preparation passes may nest, so begin and end must be paired, and only the
 * outermost pair acts. Invalidations recorded between passes wait in pending, move into the next
 * pass, and return to pending if that pass fails.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.reactive.Observation;
import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.geometry.SceneClipRegion;
import club.jalsavex.uilib.ui.scene.geometry.SceneMesh;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.inspection.SceneInspectionSnapshot;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticId;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticSnapshot;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

final class SceneInspection {
    private final SceneRuntime runtime;
    private Observation source;
    private Owner sourceScope;
    private boolean recording;
    /**
     * Nesting level of begin/end pairs; zero means no preparation pass is running.
     */
    private int depth;
    /**
     * Insertion-ordered sets keep invalidations in recording order and hold each equal
     * invalidation only once.
     */
    private final Set<SceneInspectionSnapshot.Invalidation> pending = new LinkedHashSet<>();
    private final Set<SceneInspectionSnapshot.Invalidation> preparing = new LinkedHashSet<>();
    /**
     * Work counters for the current outermost pass; they are reset when it begins and when it
     * ends.
     */
    private long measured;
    private long arranged;
    private long collected;
    /**
     * Result of the last successful outermost pass that did any work; it goes back to EMPTY when
     * recording turns off.
     */
    private SceneInspectionSnapshot.Preparation latest = SceneInspectionSnapshot.Preparation.EMPTY;

    SceneInspection(SceneRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * Closing the previous scope ends the old observation before a new child of the inspection
     * owner is made, so only the latest signal drives recording. The first callback reads the
     * signal read-only and clears data when it is off; the second re-runs the observation once
     * source is set. The explicit refresh sets recording from the signal's current value right
     * away.
     */
    void recording(ReadableSignal<Boolean> enabled) {
        if (sourceScope != null) {
            sourceScope.close();
        }
        sourceScope = runtime.inspectionOwner().child();
        source = runtime.domain().observe(
                sourceScope,
                () -> {
                    // Boolean.TRUE.equals treats a null signal value as off.
                    recording = runtime.domain().readOnly(() -> Boolean.TRUE.equals(enabled.get()));
                    if (!recording) {
                        clear();
                    }
                },
                () -> {
                    if (source != null) {
                        source.refresh();
                    }
                });
        source.refresh();
    }

    void record(SceneNode node, SceneInspectionSnapshot.Category category) {
        if (!recording) {
            return;
        }
        // A node without an inspection id is still recorded, with both the id and the node id set
        // to null.
        SceneSemanticId id = runtime.inspectionId(node);
        // Outside a preparation pass invalidations wait until the next one begins.
        (depth == 0 ? pending : preparing).add(
                new SceneInspectionSnapshot.Invalidation(id, id == null ? null : node.id(), category));
    }

    /**
     * depth counts every call, even with recording off, so it stays balanced with end. For begin,
     * begin, end, end, depth goes 1, 2, 1, 0, and only the first begin and the last end do any
     * work.
     */
    void begin() {
        if (depth++ != 0) {
            return;
        }
        if (!recording) {
            return;
        }
        preparing.addAll(pending);
        pending.clear();
        measured = arranged = collected = 0;
    }

    void measured() {
        if (recording) {
            measured++;
        }
    }

    void arranged() {
        if (recording) {
            arranged++;
        }
    }

    void collected() {
        if (recording) {
            collected++;
        }
    }

    /**
     * A successful pass replaces latest only if it recorded an invalidation or counted any work,
     * so an empty pass keeps the previous result. A failed pass discards its counters but returns
     * its invalidations to pending, so the next pass reports them.
     */
    void end(boolean success, long generation) {
        if (--depth != 0) {
            return;
        }
        if (!recording) {
            return;
        }
        if (!success) {
            pending.addAll(preparing);
        } else if (!preparing.isEmpty() || measured != 0 || arranged != 0 || collected != 0) {
            latest = new SceneInspectionSnapshot.Preparation(
                    generation, new ArrayList<>(preparing), measured, arranged, collected);
        }
        preparing.clear();
        measured = arranged = collected = 0;
    }

    /**
     * Entries are gathered depth-first from each root, with a parent before its subtree. When the
     * pointer reports no pressed node, the keyboard's pressed target is used instead. The snapshot
     * gets copies of the pending invalidations.
     */
    SceneInspectionSnapshot snapshot(ScenePresentation presentation, long metrics) {
        SceneGeometryView geometry = presentation.geometry;
        List<SceneInspectionSnapshot.Entry> entries = new ArrayList<>();
        for (SceneNode node : runtime.roots()) {
            append(node, geometry, presentation.semantics, entries);
        }
        ScenePointerRouter pointer = runtime.pointerRouter();
        SceneNode pressed = pointer.inspectionPressed();
        if (pressed == null) {
            pressed = runtime.keyboardPressedTarget().get();
        }
        return new SceneInspectionSnapshot(
                SceneInspectionSnapshot.Status.READY,
                presentation.generation,
                runtime.revision(),
                runtime.geometryRevision(),
                metrics,
                entries,
                runtime.inspectionId(runtime.focusRouter().focused().get()),
                runtime.inspectionId(pointer.inspectionHovered()),
                runtime.inspectionId(pressed),
                runtime.inspectionId(pointer.inspectionCaptured()),
                runtime.inspectionId(runtime.activeModal()),
                pointer.inspectionButtons(),
                recording,
                latest,
                new ArrayList<>(pending));
    }

    /**
     * A node without an inspection id is skipped along with its whole subtree, because the
     * recursion comes after the early return. Children come before scroll decorations. A node with
     * no geometry entry gets identity, empty or zero defaults, plus the runtime's scroll offset. A
     * node without a control gets an empty class name and item counts of -1.
     */
    private void append(
            SceneNode node,
            SceneGeometryView geometry,
            SceneSemanticSnapshot semantics,
            List<SceneInspectionSnapshot.Entry> entries) {
        SceneSemanticId id = runtime.inspectionId(node);
        if (id == null) {
            return;
        }
        SceneGeometryView.Entry entry = geometry.get(node);
        SceneSemanticSnapshot.Entry semantic = semantics.get(id);
        entries.add(new SceneInspectionSnapshot.Entry(
                id,
                node.id(),
                runtime.inspectionId(node.parent()),
                runtime.inspectionId(geometry.layerBoundary(node)),
                runtime.inspectionId(geometry.logicalScope(node)),
                node.visible(),
                node.enabled(),
                runtime.interactive(node),
                node.control() == null ? "" : node.control().getClass().getName(),
                semantic == null ? "" : Objects.toString(semantic.values.name, ""),
                semantic == null ? null : semantic.values.role,
                entry == null ? null : entry.layoutBox,
                entry == null ? null : entry.worldBounds,
                entry == null ? SceneTransform.IDENTITY : entry.transform,
                entry == null ? SceneClipRegion.EMPTY : entry.worldClip,
                entry == null ? SceneMesh.EMPTY : geometry.visibleRegion(node),
                entry == null ? runtime.scrollOffset(node) : entry.scrollOffset,
                entry == null ? 0 : entry.scrollMaximum,
                node.style(),
                node.padding(),
                node.gap(),
                node.styleSource(),
                node.paddingSource(),
                node.gapSource(),
                node.control() == null ? -1 : node.control().inspectionLogicalItemCount(node),
                node.control() == null ? -1 : node.control().inspectionInstantiatedItemCount(node)));
        for (SceneNode child : node.children()) {
            append(child, geometry, semantics, entries);
        }
        for (SceneNode decoration : runtime.scrollDecorations(node)) {
            append(decoration, geometry, semantics, entries);
        }
    }

    /**
     * Leaves the recording flag and the observation as they are.
     */
    private void clear() {
        pending.clear();
        preparing.clear();
        latest = SceneInspectionSnapshot.Preparation.EMPTY;
        measured = arranged = collected = 0;
    }

    /**
     * Ends the observation and turns recording off; calling recording again starts a new
     * observation.
     */
    void close() {
        if (sourceScope != null) {
            sourceScope.close();
            sourceScope = null;
        }
        source = null;
        recording = false;
        clear();
    }
}
