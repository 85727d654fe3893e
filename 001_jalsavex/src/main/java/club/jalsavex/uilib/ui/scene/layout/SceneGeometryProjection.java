/*
 * Projects layout entries into their final transform, clip and hit shape. A first pass composes
 * each node's local transform and returns the input list itself when nothing is transformed,
 * shape-clipped or hit-shaped and nothing is inherited from outside. Otherwise resolve handles
 * parents before children with memoization, so each matrix builds on the parent's matrix and each
 * clip on the clip the parent passes down. Control layers restart from identity and the viewport
 * rectangle, and the output keeps the input order.
 */
package club.jalsavex.uilib.ui.scene.layout;

import club.jalsavex.uilib.ui.scene.geometry.SceneClipRegion;
import club.jalsavex.uilib.ui.scene.geometry.SceneMesh;
import club.jalsavex.uilib.ui.scene.geometry.SceneShape;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 几何条目的最终变换与裁剪投影。
 *
 * <p>叠加节点变换、运行时入场变换和控件呈现变换，并计算自身裁剪、子节点裁剪与命中形状。</p>
 */
final class SceneGeometryProjection {

    /** 在场景坐标中投影，不继承外部变换与裁剪。 */
    static List<SceneGeometryView.Entry> project(List<SceneGeometryView.Entry> entries, LayoutBox viewport,
                                                 SceneLayoutPresentation presentation) {
        // Projects with an identity transform and an unbounded clip.
        return project(entries, viewport, SceneTransform.IDENTITY, SceneClipRegion.UNBOUNDED, presentation);
    }

    static List<SceneGeometryView.Entry> project(List<SceneGeometryView.Entry> entries, LayoutBox viewport,
                                                 SceneTransform inherited, SceneClipRegion external,
                                                 SceneLayoutPresentation presentation) {
        boolean unchanged = inherited.identity() && external.unbounded()
                && (presentation == null || !presentation.transformed());
        Map<SceneNode, SceneTransform> local = new IdentityHashMap<>();
        for (SceneGeometryView.Entry entry : entries) {
            SceneNode node = entry.node;
            // A control must return a non-null presentation transform; a null one fails with the
            // given message.
            SceneTransform own = node.control() == null ? SceneTransform.IDENTITY
                    : Objects.requireNonNull(node.control().presentationTransform(node, entry.layoutBox),
                    "控件呈现变换");
            SceneTransform entrance = node.runtime() == null ? SceneTransform.IDENTITY
                    : node.runtime().entranceTransform(node);
            // The composed order is entrance, then the node's own transform, then the control
            // presentation transform.
            SceneTransform transform = entrance.multiply(node.transform()).multiply(own);
            // Only non-identity transforms are stored; a missing key is read later as identity.
            if (!transform.identity()) local.put(node, transform);
            // The shortcut survives only if every entry has an identity transform, no shape clip
            // and no declared hit shape.
            unchanged &= transform.identity() && node.shapeClip() == null
                    && (node.control() == null || node.control().hitShape(node) == null);
        }
        if (unchanged) return entries;

        Map<SceneNode, SceneGeometryView.Entry> raw = new IdentityHashMap<>();
        Map<SceneNode, SceneGeometryView.Entry> resolved = new IdentityHashMap<>();
        for (SceneGeometryView.Entry entry : entries) raw.put(entry.node, entry);
        Map<SceneNode, SceneClipRegion> childrenClip = new IdentityHashMap<>();
        List<SceneGeometryView.Entry> result = new ArrayList<>();
        // Children may resolve their parents first; the memo ensures each entry is still computed
        // exactly once.
        for (SceneGeometryView.Entry entry : entries) {
            result.add(resolve(entry.node, raw, resolved, childrenClip, local, viewport,
                    inherited, external, presentation));
        }
        return result;
    }

    private static SceneGeometryView.Entry resolve(SceneNode node,
                                                   Map<SceneNode, SceneGeometryView.Entry> raw,
                                                   Map<SceneNode, SceneGeometryView.Entry> resolved,
                                                   Map<SceneNode, SceneClipRegion> childrenClip,
                                                   Map<SceneNode, SceneTransform> local,
                                                   LayoutBox viewport,
                                                   SceneTransform inherited,
                                                   SceneClipRegion external,
                                                   SceneLayoutPresentation presentation) {
        SceneGeometryView.Entry known = resolved.get(node);
        if (known != null) return known;
        SceneGeometryView.Entry entry = raw.get(node);
        LayoutBox box = entry.layoutBox;
        // A control with a layer policy does not follow its parent, so the parent is neither
        // resolved nor inherited.
        boolean layer = node.control() != null && node.control().layerPolicy(node) != null;
        // A parent outside this entry list counts as absent, and the node then uses the inherited
        // transform and the external clip.
        SceneGeometryView.Entry parent = !layer && raw.containsKey(node.parent())
                ? resolve(node.parent(), raw, resolved, childrenClip, local, viewport,
                inherited, external, presentation) : null;
        SceneTransform base = layer ? SceneTransform.IDENTITY
                : parent == null ? inherited : parent.transform;
        SceneClipRegion clip = layer ? SceneClipRegion.rectangle(viewport)
                : parent == null ? external : childrenClip.get(parent.node);

        SceneTransform effect = local.getOrDefault(node, SceneTransform.IDENTITY);
        SceneTransform presented = presentation == null ? effect
                : presentation.transform(node, box, base, effect);
        // The presented transform is applied around the box origin, then placed under the base
        // matrix.
        SceneTransform matrix = base.multiply(SceneTransform.around(box.x, box.y, presented));
        SceneClipRegion own = node.clip() ? SceneClipRegion.rectangle(box).transformed(matrix)
                : SceneClipRegion.UNBOUNDED;
        if (node.shapeClip() != null) {
            double scale = matrix.maximumScale();
            // The tolerance is a quarter unit after scaling, so a scale of 2 gives 0.125. A zero
            // scale keeps 0.25.
            double chordTolerance = scale == 0 ? 0.25 : 0.25 / scale;
            SceneMesh shape = node.shapeClip().resolve(box.width, box.height, chordTolerance)
                    .transformed(matrix.multiply(SceneTransform.translation(box.x, box.y)));
            own = own.intersect(shape);
        }
        clip = clip.intersect(own);
        // 独立命中形状由控件自身声明，在布局盒本地坐标中解析后再变换
        SceneShape hitShape = node.control() == null ? null : node.control().hitShape(node);
        SceneMesh hit = hitShape == null ? null
                : hitShape.resolve(box.width, box.height, 0.25 / Math.max(1.0e-12, matrix.maximumScale()))
                .transformed(matrix.multiply(SceneTransform.translation(box.x, box.y)));
        SceneGeometryView.Entry projected = entry.projected(matrix, clip, hit, own, effect);
        resolved.put(node, projected);
        // Scrollable nodes also clip their children to their own transformed box; other nodes pass
        // their clip through unchanged.
        childrenClip.put(node, node.scrollable()
                ? clip.intersect(SceneClipRegion.rectangle(box).transformed(matrix)) : clip);
        return projected;
    }
}
