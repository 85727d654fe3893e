/*
 * Wraps a geometry view so that entries, orders, groups and the viewport are expressed in one
 * consumer node's local coordinates, using the inverse of that node's world transform. It always
 * wraps the world view, so nesting does not stack transforms. Converted entries are memoized per
 * node and the ordered lists are built lazily once. Layer, scope and modal queries pass through
 * unchanged.
 */
package club.jalsavex.uilib.ui.scene.layout;

import club.jalsavex.uilib.ui.scene.control.SceneLayer;
import club.jalsavex.uilib.ui.scene.geometry.SceneMesh;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Geometry view expressed in one controller node's local coordinate space.
 * Transformed entries and ordered lists are cached per instance.
 */
final class SceneControlGeometry implements SceneGeometryView {
    private final SceneGeometryView source;
    private final SceneNode consumer;
    private final SceneTransform transform;
    private final SceneTransform inverse;
    private final Map<SceneNode, Entry> entries =
            new IdentityHashMap<SceneNode, Entry>();
    private List<Entry> ordered;
    private List<Entry> original;

    SceneControlGeometry(SceneGeometryView source, SceneNode consumer) {
        // Unwrapping to the world view first means the transform read from the consumer's entry is
        // its world transform.
        this.source = source.world();
        this.consumer = consumer;
        this.transform = this.source.get(consumer).transform;
        this.inverse = transform.inverse();
    }

    @Override public SceneGeometryView world() { return source; }
    @Override public SceneTransform coordinateTransform() { return transform; }
    @Override public SceneGeometryView asControl(SceneNode coordinateSpace) {
        return source.asControl(coordinateSpace);
    }

    @Override public Entry get(SceneNode node) {
        final Entry entry = source.get(node);
        // Nodes unknown to the source return null and are not cached. Known nodes are converted
        // once, with the consumer's own entry flagged, and later calls return the same Entry.
        return entry == null ? null : entries.computeIfAbsent(node,
                n -> entry.in(inverse, n == consumer));
    }

    @Override public List<Entry> ordered() {
        if (ordered == null) {
            List<Entry> next = new ArrayList<Entry>();
            // Built through get, so this list shares Entry instances with per-node lookups.
            for (Entry entry : source.ordered()) next.add(get(entry.node));
            ordered = Collections.unmodifiableList(next);
        }
        return ordered;
    }

    @Override public List<Entry> sourceOrdered() {
        if (original == null) {
            List<Entry> next = new ArrayList<Entry>();
            // Converted directly rather than through get, so these entries are separate from the
            // memoized ones.
            for (Entry entry : source.sourceOrdered()) next.add(
                    entry.in(inverse, entry.node == consumer));
            original = Collections.unmodifiableList(next);
        }
        return original;
    }

    @Override public LayoutBox viewport() {
        LayoutBox value = source.viewport();
        // The world viewport rectangle is mapped by the inverse transform and its bounding box is
        // taken, so the result is an axis-aligned box covering the whole mapped viewport.
        return inverse == null ? value : SceneGeometryView.bounds(
                SceneMesh.rectangle(value.x, value.y, value.width,
                        value.height).transformed(inverse));
    }

    @Override public List<Group> groups() {
        List<Group> result = new ArrayList<Group>();
        for (Group group : source.groups()) {
            List<Entry> local = new ArrayList<Entry>();
            for (Entry entry : group.entries) local.add(get(entry.node));
            result.add(new Group(group.root, group.layer, group.scope,
                    group.policy, local));
        }
        return Collections.unmodifiableList(result);
    }

    @Override public SceneNode layerBoundary(SceneNode node) {
        return source.layerBoundary(node);
    }
    @Override public SceneNode logicalScope(SceneNode node) {
        return source.logicalScope(node);
    }
    @Override public SceneLayer.Policy layerPolicy(SceneNode node) {
        return source.layerPolicy(node);
    }
    @Override public boolean layerSourceAvailable(SceneNode node) {
        return source.layerSourceAvailable(node);
    }
    @Override public SceneNode activeModal() { return source.activeModal(); }
}
