/*
 * Lays out a compass-like dial of up to six child nodes: a ring, a center node inside it, and
 * north, south, west and east nodes around it, with every size scaled from the em signal.
 * Measuring and arranging both run the same private layout routine, so measured and placed
 * geometry agree. Measuring uses the content's natural width, and arranging uses the allocated box
 * width. When navigation is false only the center is placed, and the ring and the four sides get
 * no placement. The control paints nothing itself.
 */
package club.jalsavex.qz_miner.client.hud;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.control.SceneControl;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class MinerHudDialLayout implements SceneControl {
    private final ReadableSignal<Float> em;
    private final ReadableSignal<Boolean> navigation;
    private final SceneNode ring;
    private final SceneNode center;
    private final SceneNode north;
    private final SceneNode south;
    private final SceneNode west;
    private final SceneNode east;

    MinerHudDialLayout(ReadableSignal<Float> em, ReadableSignal<Boolean> navigation, SceneNode ring,
            SceneNode center, SceneNode north, SceneNode south, SceneNode west, SceneNode east) {
        this.em = em;
        this.navigation = navigation;
        this.ring = ring;
        this.center = center;
        this.north = north;
        this.south = south;
        this.west = west;
        this.east = east;
    }

    /**
     * Measurement reads em and navigation, so a change to either signal should call for a new
     * measure pass.
     */
    @Override
    public List<ReadableSignal<?>> measureDependencies(SceneNode node) {
        return Arrays.asList(em, navigation);
    }

    /**
     * Without a child measurer there is nothing to size, so this variant reports zero.
     */
    @Override
    public MeasuredSize measure(SceneNode node, Constraints limits, SceneTextMeasurer text) {
        return new MeasuredSize(0, 0);
    }

    @Override
    public MeasuredSize measure(
            SceneNode node, Constraints limits, SceneTextMeasurer text, SceneChildMeasurer children) {
        return layout(limits, children, false).contentSize();
    }

    @Override
    public ChildPlacements arrange(SceneNode node, LayoutBox box, SceneChildMeasurer children) {
        // Arranging reuses the measuring logic with the box size as limits. In allocated mode the
        // width comes from the box, while the height is still derived from the children.
        return layout(new Constraints(box.width, box.height), children, true);
    }

    @Override
    public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder target) {}

    private ChildPlacements layout(Constraints limits, SceneChildMeasurer children, boolean allocated) {
        // Gap is 60% of em but never below 2: for em 10 it is 6, and for em 2 the rounded 1 is
        // raised to 2.
        int gap = Math.max(2, Math.round(em.get() * 0.6F));
        // The center is capped at 16 em wide, so 160 for em 10, with unbounded height.
        MeasuredSize current = measure(children, center, new Constraints(Math.round(em.get() * 16.0F),
            Integer.MAX_VALUE));
        List<ChildPlacements.Entry> placed = new ArrayList<>();

        // Without navigation, only the center is placed, horizontally centered and one gap below
        // the top. Its natural size is the center plus one gap on each side.
        if (!navigation.get()) {
            int width = allocated ? limits.availableWidth : current.width + gap * 2;
            int height = allocated ? limits.availableHeight : current.height + gap * 2;
            place(placed, center, (width - current.width) / 2, gap, current);
            return new ChildPlacements(placed, new MeasuredSize(width, height));
        }

        int sideLimit = Math.max(0, Math.round(em.get() * 8.0F));
        Constraints sideConstraints = new Constraints(sideLimit, Integer.MAX_VALUE);
        MeasuredSize left = measure(children, west, sideConstraints);
        MeasuredSize right = measure(children, east, sideConstraints);
        int side = Math.max(left.width, right.width);
        // The ring diameter is the largest of 10.6 em and the center padded by gaps. For em 10,
        // gap 6 and a 40 by 20 center it is max(106, 64, 56) = 106.
        int diameter = Math.max(Math.round(em.get() * 10.6F),
            Math.max(current.width + gap * 4, current.height + gap * 6));
        Constraints vertical = new Constraints(diameter, Integer.MAX_VALUE);
        MeasuredSize above = measure(children, north, vertical);
        MeasuredSize below = measure(children, south, vertical);
        // Natural width fits the ring, the wider side node on both sides and a gap on each side,
        // or the wider of north and south if that is larger.
        int width = allocated ? limits.availableWidth
            : Math.max(diameter + side * 2 + gap * 2, Math.max(above.width, below.width));
        int middle = Math.max(diameter, Math.max(left.height, right.height));
        int height = above.height + below.height + middle + gap * 2;
        int cx = width / 2;
        // The dial center sits below the north node and one gap, halfway down the middle band.
        // That band is as tall as the taller of the ring and the side nodes.
        int cy = above.height + gap + middle / 2;

        // The ring is added directly, without the visibility check used for the other nodes.
        placed.add(new ChildPlacements.Entry(ring, new LayoutBox(cx - diameter / 2, cy - diameter / 2,
            diameter, diameter)));
        place(placed, center, cx - current.width / 2, cy - current.height / 2, current);
        place(placed, north, cx - above.width / 2, 0, above);
        // South starts after north, the middle band and two gaps, so its bottom edge meets the
        // computed height exactly.
        place(placed, south, cx - below.width / 2, above.height + middle + gap * 2, below);
        // West ends one gap left of the ring edge and east starts one gap right of it, both
        // vertically centered on the dial.
        place(placed, west, cx - diameter / 2 - gap - left.width, cy - left.height / 2, left);
        place(placed, east, cx + diameter / 2 + gap, cy - right.height / 2, right);
        return new ChildPlacements(placed, new MeasuredSize(width, height));
    }

    private static MeasuredSize measure(SceneChildMeasurer children, SceneNode node, Constraints limits) {
        // Nodes that are not among the flow children count as zero-sized instead of being
        // measured.
        return children.flowChildren().contains(node) ? children.measureChild(node, limits) : new MeasuredSize(0, 0);
    }

    private static void place(List<ChildPlacements.Entry> placed, SceneNode node, int x, int y, MeasuredSize size) {
        // A hidden node gets no placement entry, but this check does not remove its measured size
        // from the math in layout.
        if (!node.visible()) {
            return;
        }
        placed.add(new ChildPlacements.Entry(node, new LayoutBox(x, y, size.width, size.height)));
    }
}
