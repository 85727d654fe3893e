/*
 * Computes flexbox-like sizes and positions for a node's flow children along one axis: ROW lays
 * them out horizontally and any other axis vertically. Both measure and arrange first measure
 * every child, then call allocate to split the main-axis space among them. Each child is then
 * measured twice more: once under the full width to learn the width it wants, and once at its
 * chosen width. measure returns the total extent including gaps, while arrange returns padded
 * boxes placed by a cursor. allocate gives non-FILL children their fixed or measured size and
 * shares space among FILL children by weight, between each one's min and max.
 */
package club.jalsavex.uilib.ui.scene.layout;

import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayList;
import java.util.List;

/** Deterministic one-dimensional flexbox calculator over row or column axes. */
public final class SceneFlowLayout {
    private SceneFlowLayout() {}

    /**
     * FIXED uses its value, FILL takes the available space floored at 0, and other modes take the
     * desired size. The result is then passed through Size.constrain.
     */
    static int cross(Size size, int desired, int available) {
        return size.constrain(size.mode == Size.Mode.FIXED ? size.value
                : size.mode == Size.Mode.FILL ? Math.max(0, available) : desired);
    }

    public static MeasuredSize measure(SceneNode node, Constraints body,
                                       SceneChildMeasurer children) {
        final List<SceneNode> nodes = children.flowChildren();
        List<int[]> measured = new ArrayList<int[]>();
        boolean row = node.axis() == SceneNode.Axis.ROW;
        for (SceneNode child : nodes) {
            // Columns measure with unbounded height, so this first pass reports natural heights.
            MeasuredSize m = children.measureChild(child, new Constraints(
                    body.availableWidth, row ? body.availableHeight
                    : Integer.MAX_VALUE));
            measured.add(new int[] { m.width, m.height });
        }
        // With 3 children and a gap of 4 this reserves 8, which is taken out of the main-axis
        // space before allocation.
        int gaps = Math.max(0, nodes.size() - 1) * node.gap();
        // A column under unbounded height gets no allocation, so each child then keeps its intent
        // or measured height.
        int[] allocated = row ? allocate(children, nodes, measured,
                Math.max(0, body.availableWidth - gaps), true)
                : body.availableHeight == Integer.MAX_VALUE ? null
                : allocate(children, nodes, measured,
                        Math.max(0, body.availableHeight - gaps), false);
        int sum = 0, maximum = 0;
        for (int i = 0; i < nodes.size(); i++) {
            SceneNode child = nodes.get(i);
            int ah = row ? body.availableHeight
                    : allocated == null ? Integer.MAX_VALUE : allocated[i];
            // Measuring with the full width gives the width the child wants before its cross size
            // is chosen.
            MeasuredSize h = children.measureChild(child,
                    new Constraints(body.availableWidth, ah));
            int cw = row ? allocated[i] : cross(
                    children.sizeIntent(child, SceneNode.Axis.ROW),
                    h.width, body.availableWidth);
            MeasuredSize actual = children.measureChild(child,
                    new Constraints(cw, ah));
            int ch = !row && allocated != null ? allocated[i]
                    : children.sizeIntent(child, SceneNode.Axis.COLUMN)
                    .constrain(children.sizeIntent(child, SceneNode.Axis.COLUMN).mode
                            == Size.Mode.FIXED
                            ? children.sizeIntent(child, SceneNode.Axis.COLUMN).value
                            : actual.height);
            sum += row ? cw : ch;
            maximum = Math.max(maximum, row ? ch : cw);
        }
        // For a row with child widths 30 and 50 and a gap of 4, the width is 84 and the height is
        // that of the tallest child.
        return new MeasuredSize(row ? sum + gaps : maximum,
                row ? maximum : sum + gaps);
    }

    public static ChildPlacements arrange(SceneNode node, LayoutBox box,
                                          SceneChildMeasurer children) {
        final List<SceneNode> nodes = children.flowChildren();
        List<int[]> measured = new ArrayList<int[]>();
        // Padding applies on both sides: a 100-wide box with padding 8 leaves 84 inside.
        int iw = Math.max(0, box.width - node.padding() * 2);
        int ih = Math.max(0, box.height - node.padding() * 2);
        boolean row = node.axis() == SceneNode.Axis.ROW;
        for (SceneNode child : nodes) {
            MeasuredSize m = children.measureChild(child,
                    new Constraints(iw, row ? ih : Integer.MAX_VALUE));
            measured.add(new int[] { m.width, m.height });
        }
        int[] allocated = allocate(children, nodes, measured,
                Math.max(0, (row ? iw : ih)
                - Math.max(0, nodes.size() - 1) * node.gap()), row);
        List<ChildPlacements.Entry> placed =
                new ArrayList<ChildPlacements.Entry>();
        int cursor = 0;
        for (int i = 0; i < nodes.size(); i++) {
            SceneNode child = nodes.get(i);
            int ah = row ? ih : allocated[i];
            MeasuredSize h = children.measureChild(child,
                    new Constraints(iw, ah));
            int cw = row ? allocated[i] : cross(
                    children.sizeIntent(child, SceneNode.Axis.ROW), h.width, iw);
            MeasuredSize actual = children.measureChild(child,
                    new Constraints(cw, ah));
            int ch = row ? cross(children.sizeIntent(child, SceneNode.Axis.COLUMN),
                    actual.height, ih) : allocated[i];
            placed.add(new ChildPlacements.Entry(child, new LayoutBox(
                    node.padding() + (row ? cursor : 0),
                    node.padding() + (row ? 0 : cursor), cw, ch)));
            // The cursor advances by the main-axis allocation, which is also the child's main
            // size, plus the gap.
            cursor += allocated[i] + node.gap();
        }
        return new ChildPlacements(placed);
    }

    static int[] allocate(SceneChildMeasurer children, List<SceneNode> nodes,
                          List<int[]> measured, int available, boolean row) {
        int[] result = new int[nodes.size()];
        List<Integer> active = new ArrayList<Integer>();
        // Non-FILL sizes are subtracted here and may push remaining below zero; the FILL target
        // later floors it at 0.
        int remaining = available;
        for (int i = 0; i < nodes.size(); i++) {
            Size size = row ? children.sizeIntent(nodes.get(i), SceneNode.Axis.ROW)
                    : children.sizeIntent(nodes.get(i), SceneNode.Axis.COLUMN);
            if (size.mode == Size.Mode.FILL) active.add(Integer.valueOf(i));
            else {
                result[i] = size.constrain(size.mode == Size.Mode.FIXED
                        ? size.value : measured.get(i)[row ? 0 : 1]);
                remaining -= result[i];
            }
        }
        if (!active.isEmpty()) {
            // The sums are kept in long so that large max values do not overflow int.
            long minimum = 0, maximum = 0;
            double upper = 0;
            for (int i : active) {
                Size size = row ? children.sizeIntent(nodes.get(i), SceneNode.Axis.ROW)
                        : children.sizeIntent(nodes.get(i), SceneNode.Axis.COLUMN);
                minimum += size.min;
                maximum += size.max;
                // upper starts at the fill level where every FILL child has reached its max, which
                // is the top of the binary search.
                upper = Math.max(upper, (double)size.max / size.value);
            }
            // The target is the remaining space clamped into the range the FILL children can cover
            // together.
            long target = Math.max(minimum, Math.min(maximum, Math.max(0, remaining)));
            double lower = 0;
            // Eighty halvings narrow the fill level, and upper keeps the smallest level found
            // whose clamped total reaches the target.
            for (int step = 0; step < 80; step++) {
                double water = (lower + upper) / 2;
                double total = 0;
                for (int i : active) {
                    Size size = row ? children.sizeIntent(nodes.get(i), SceneNode.Axis.ROW)
                            : children.sizeIntent(nodes.get(i), SceneNode.Axis.COLUMN);
                    total += Math.max(size.min, Math.min(size.max, water * size.value));
                }
                if (total < target) lower = water; else upper = water;
            }
            long fixed = 0, freeWeights = 0;
            List<Integer> free = new ArrayList<Integer>();
            for (int i : active) {
                Size size = row ? children.sizeIntent(nodes.get(i), SceneNode.Axis.ROW)
                        : children.sizeIntent(nodes.get(i), SceneNode.Axis.COLUMN);
                double share = upper * size.value;
                // Children clamped at this level get their min or max outright, and the rest share
                // what is left by weight.
                if (share <= size.min) { result[i] = size.min; fixed += result[i]; }
                else if (share >= size.max) { result[i] = size.max; fixed += result[i]; }
                else { free.add(Integer.valueOf(i)); freeWeights += size.value; }
            }
            for (int i : free) {
                Size size = row ? children.sizeIntent(nodes.get(i), SceneNode.Axis.ROW)
                        : children.sizeIntent(nodes.get(i), SceneNode.Axis.COLUMN);
                // Integer division truncates, so the free shares can fall short of the target.
                result[i] = size.constrain((int)((target - fixed) * size.value / freeWeights));
            }
            long distributed = 0;
            for (int i : active) distributed += result[i];
            long rest = target - distributed;
            for (int i : active) {
                Size size = row ? children.sizeIntent(nodes.get(i), SceneNode.Axis.ROW)
                        : children.sizeIntent(nodes.get(i), SceneNode.Axis.COLUMN);
                // Each active child below its max gets at most one extra unit, in order. For
                // example, sharing 100 between weights 1 and 2 gives 33 and 66, leaving 1, which
                // goes to the first child for 34 and 66.
                if (rest > 0 && result[i] < size.max) { result[i]++; rest--; }
            }
        }
        return result;
    }
}
