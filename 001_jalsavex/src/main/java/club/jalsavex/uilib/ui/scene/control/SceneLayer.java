/*
 * Builds a column-axis, naturally sized layer root whose control lays children out with
 * SceneFlowLayout and paints only its own background. A Policy signal supplies the gap and
 * participation mode; its value is fetched and null-checked before every measure and arrange.
 * Measurement depends only on the policy signal, while arrangement also depends on the caller's
 * positioning signals. An optional Placement chooses where the layer root goes: the geometry-entry
 * overload uses GeometryPlacement.placeGeometry when the placement implements it, and otherwise
 * falls back to the box-based place.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneFlowLayout;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

/** 所属层控件：内部以 {@code SceneFlowLayout} 完成测量与放置。 */
public final class SceneLayer {
    /** 输入参与策略。 */
    public enum Participation { INTERACTIVE, TARGETS_ONLY, PASSIVE }

    /** 放置所属层根。 */
    public interface Placement {
        /** 可返回 null，表示不指定位置。 */
        LayoutBox place(SceneNode root, LayoutBox source, LayoutBox terminal, MeasuredSize desired);
    }

    /**
     * Package-private variant for placements that need the full geometry entry rather than only
     * its box; Control.placeLayer calls placeGeometry for these.
     */
    interface GeometryPlacement extends Placement {
        LayoutBox placeGeometry(SceneNode root, SceneGeometryView.Entry source, LayoutBox terminal, MeasuredSize desired);

        @Override
        default LayoutBox place(SceneNode root, LayoutBox source, LayoutBox terminal, MeasuredSize desired) {
            // Box-only callers get null, which Placement documents as leaving the position
            // unspecified.
            return null;
        }
    }

    /** 层策略：子节点间距与输入参与方式。 */
    public static final class Policy {
        public final int gap;
        public final Participation participation;

        public Policy(int gap, Participation participation) {
            // Zero is allowed, so children may touch; only negative gaps are rejected.
            if (gap < 0) throw new IllegalArgumentException("\u6240\u5c5e\u5c42 gap \u4e0d\u80fd\u4e3a\u8d1f");
            this.gap = gap;
            this.participation = java.util.Objects.requireNonNull(participation, "participation");
        }
    }

    private SceneLayer() {}

    /** 创建不带自定义放置的所属层根。 */
    public static SceneNode create(ScenePageContext context, ReadableSignal<Policy> policy) {
        // The write check runs here and again in the four-argument overload, so both entry points
        // enforce it.
        java.util.Objects.requireNonNull(context, "context").domain().checkWrite();
        // A null placement makes both placeLayer overloads return null, and the empty list leaves
        // the policy as the only arrangement dependency.
        return create(context, policy, null, java.util.Collections.<ReadableSignal<?>>emptyList());
    }

    /** 页面端创建所属层根。 */
    public static SceneNode create(ScenePageContext context, ReadableSignal<Policy> policy,
                                   Placement placement, java.util.List<ReadableSignal<?>> positioning) {
        java.util.Objects.requireNonNull(context, "context").domain().checkWrite();
        // Positioning is copied into a new ArrayList, so later edits to the caller's list do not
        // change the dependencies reported by arrangementDependencies.
        return new SceneNode()
                .axis(SceneNode.Axis.COLUMN)
                .size(Size.natural(), Size.natural())
                .control(new Control(java.util.Objects.requireNonNull(policy, "policy"), placement,
                        new java.util.ArrayList<ReadableSignal<?>>(
                                java.util.Objects.requireNonNull(positioning, "positioning"))));
    }

    private static final class Control implements SceneControl {
        private final ReadableSignal<Policy> policy;
        private final Placement placement;
        private final java.util.List<ReadableSignal<?>> positioning;

        Control(ReadableSignal<Policy> policy, Placement placement,
                java.util.List<ReadableSignal<?>> positioning) {
            this.policy = policy; this.placement = placement; this.positioning = positioning;
        }

        @Override
        public LayoutBox placeLayer(SceneNode root, LayoutBox source, LayoutBox terminal, MeasuredSize desired) {
            // Without a placement the layer root gets no explicit position.
            return placement == null ? null : placement.place(root, source, terminal, desired);
        }

        @Override
        public LayoutBox placeLayer(SceneNode root, SceneGeometryView.Entry source,
                                    LayoutBox terminal, MeasuredSize desired) {
            // Non-geometry placements receive source.box, so a plain Placement behaves the same
            // through either overload.
            return placement instanceof GeometryPlacement
                    ? ((GeometryPlacement)placement).placeGeometry(root, source, terminal, desired)
                    : placeLayer(root, source.box, terminal, desired);
        }

        @Override
        public Policy layerPolicy(SceneNode root) {
            // A null policy value fails immediately, and the message names the node id to help
            // locate the layer.
            return java.util.Objects.requireNonNull(policy.get(), "layer policy value: node=" + root.id());
        }

        @Override
        public java.util.List<ReadableSignal<?>> measureDependencies(SceneNode root) {
            // Positioning signals are deliberately absent, so a change in them triggers
            // re-arrangement without re-measurement.
            return java.util.Collections.<ReadableSignal<?>>singletonList(policy);
        }

        @Override
        public java.util.List<ReadableSignal<?>> arrangementDependencies(SceneNode root) {
            // A fresh list is built on every call, so appending the policy never mutates the
            // stored positioning list.
            java.util.List<ReadableSignal<?>> result =
                    new java.util.ArrayList<ReadableSignal<?>>(positioning);
            result.add(policy);
            return result;
        }

        @Override
        public MeasuredSize measure(SceneNode root, Constraints constraints, SceneTextMeasurer text) {
            // This layer can only be measured through the overload that receives a
            // SceneChildMeasurer; this variant always throws.
            throw new IllegalStateException("\u6240\u5c5e\u5c42\u6d4b\u91cf\u9700\u8981\u5f53\u6279\u5b50\u6d4b\u91cf\u80fd\u529b: node=" + root.id());
        }

        @Override
        public MeasuredSize measure(SceneNode root, Constraints constraints,
                                    SceneTextMeasurer text, SceneChildMeasurer children) {
            // The result is discarded; the call only forces the non-null policy check before flow
            // layout runs.
            layerPolicy(root);
            return SceneFlowLayout.measure(root, constraints, children);
        }

        @Override
        public ChildPlacements arrange(SceneNode root, LayoutBox content, SceneChildMeasurer children) {
            layerPolicy(root);
            return SceneFlowLayout.arrange(root, content, children);
        }

        @Override
        public void paint(SceneNode root, SceneGeometryView geometry, PaintPlanBuilder output) {
            SceneGeometryView.Entry entry = geometry.get(root);
            // The unsigned shift isolates the top byte, taken here as alpha: 0x00FF0000 yields 0
            // and is skipped, while 0x80FF0000 yields 0x80 and is painted even though the int is
            // negative.
            if (root.background() >>> 24 != 0) {
                output.add(PaintCommand.rect(entry.box, entry.clip, root.background()));
            }
        }
    }
}
