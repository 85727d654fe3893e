/*
 * Builds a grid node that fits as many equal columns as the available width allows at the policy's
 * minimum column width plus gaps, never more than the number of visible children and never fewer
 * than one. Pixels left over after an even split go one each to the leftmost columns. Measure and
 * arrange both run the same layout routine: measure passes no placement list and only wants the
 * total size, while arrange passes a list and the node's padding so each child gets a box. The
 * policy signal is read on every layout and is the only declared measure dependency. The grid
 * itself paints nothing.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * 等宽响应式网格构造器.
 */
public final class SceneGrid {
    /** 网格的最小列宽与行列间距. */
    public static final class Policy {
        public final int minimumColumnWidth;
        public final int columnGap;
        public final int rowGap;
        public Policy(int minimumColumnWidth, int columnGap, int rowGap) {
            // A positive minimum width and non-negative column gap keep the column-count divisor
            // at least one.
            if (minimumColumnWidth <= 0 || columnGap < 0 || rowGap < 0) throw new IllegalArgumentException("网格最小列宽必须为正，间距不能为负");
            this.minimumColumnWidth = minimumColumnWidth;
            this.columnGap = columnGap;
            this.rowGap = rowGap;
        }
    }

    private SceneGrid() { }

    /** 创建一个响应式网格节点. */
    public static SceneNode create(ScenePageContext context, ReadableSignal<Policy> policy) {
        // The page context's domain must allow writes before a node is built.
        Objects.requireNonNull(context, "context").domain().checkWrite();
        // The grid fills its parent's width with weight 1 and takes its natural height, so the
        // column count follows whatever width the parent gives it.
        return new SceneNode().axis(SceneNode.Axis.COLUMN).size(Size.fill(1), Size.natural())
            .control(new Control(Objects.requireNonNull(policy, "policy")));
    }

    private static final class Control implements SceneControl {
        private final ReadableSignal<Policy> policy;

        Control(ReadableSignal<Policy> policy) { this.policy = policy; }

        @Override public List<ReadableSignal<?>> measureDependencies(SceneNode node) { return Collections.singletonList(policy); }
        /**
         * Without a child measurer the grid cannot size itself, so this overload reports zero and
         * real sizing goes through the next one.
         */
        @Override public MeasuredSize measure(SceneNode node, Constraints constraints, SceneTextMeasurer text) { return new MeasuredSize(0, 0); }
        /**
         * Measure uses the full available width with zero padding, while arrange below takes
         * padding off both sides first.
         */
        @Override public MeasuredSize measure(SceneNode node, Constraints constraints, SceneTextMeasurer text,
            SceneChildMeasurer children) { return layout(node, constraints.availableWidth, children, null, 0); }
        @Override public ChildPlacements arrange(SceneNode node, LayoutBox bounds, SceneChildMeasurer children) {
            List<ChildPlacements.Entry> placements = new ArrayList<>();
            int padding = node.padding();
            // Padding is removed from both sides, clamped at zero, and added back as the origin of
            // every child box.
            layout(node, Math.max(0, bounds.width - padding * 2), children, placements, padding);
            return new ChildPlacements(placements);
        }

        private MeasuredSize layout(SceneNode node, int available, SceneChildMeasurer children,
            List<ChildPlacements.Entry> placements, int padding) {
            // Only visible flow children take slots, so hidden children leave no hole in the grid.
            List<SceneNode> rendered = new ArrayList<>(); for (SceneNode child: children.flowChildren()) if (child.visible()) rendered.add(child);
            if (rendered.isEmpty()) return new MeasuredSize(0, 0);
            // The policy is read fresh for each layout pass; a null value fails here.
            Policy value = Objects.requireNonNull(policy.get(), "policy value");
            // Width plus one gap, divided by column width plus gap, counts the columns that fit:
            // available 500, minimum 150, gap 10 gives 510 / 160 = 3. Long arithmetic keeps the
            // sums from overflowing for very large widths.
            int columns = Math.min(rendered.size(), Math.max(1, (int)(((long)available + value.columnGap)
                / ((long)value.minimumColumnWidth + value.columnGap))));
            int gapWidth = (columns - 1) * value.columnGap;
            int requiredWidth = columns * value.minimumColumnWidth + gapWidth;
            // A NATURAL-width grid shrinks to exactly the needed width; otherwise it stretches to
            // the available width but never below the needed one. With 3 columns and gap 10, the
            // gaps take 20 and the needed width is 470.
            int width = node.width().mode == Size.Mode.NATURAL ? requiredWidth : Math.max(available, requiredWidth);
            // Width 502 with 20 of gaps leaves 482: each column gets 160, and the remainder 2
            // makes the first two columns 161 wide.
            int baseWidth = (width - gapWidth) / columns;
            int extraWidth = (width - gapWidth) % columns;
            int y = 0;
            for (int row = 0; row < rendered.size(); row += columns) {
                int count = Math.min(columns, rendered.size() - row); int rowHeight = 0; int[] childWidths = new int[count]; int[] childHeights = new int[count];
                for (int column = 0; column < count; column++) {
                    SceneNode child = rendered.get(row + column); int slot = baseWidth + (column < extraWidth ? 1 : 0);
                    // Each child is measured once at its slot width to learn its natural width; a
                    // FILL-width child instead takes the slot width through its size constraint.
                    MeasuredSize slotSize = children.measureChild(child, new Constraints(slot, Integer.MAX_VALUE));
                    childWidths[column] = children.sizeIntent(child, SceneNode.Axis.ROW).mode == Size.Mode.FILL
                        ? children.sizeIntent(child, SceneNode.Axis.ROW).constrain(slot) : slotSize.width;
                    // Each child is measured again at its final width, because its height can
                    // depend on that width.
                    MeasuredSize measured = children.measureChild(child, new Constraints(childWidths[column], Integer.MAX_VALUE));
                    childHeights[column] = measured.height; rowHeight = Math.max(rowHeight, measured.height);
                }
                for (int column = 0, x = 0; column < count; column++) {
                    SceneNode child = rendered.get(row + column);
                    // A FILL-height child stretches to the tallest child in its row; other
                    // children keep their measured height.
                    int height = children.sizeIntent(child, SceneNode.Axis.COLUMN).mode == Size.Mode.FILL
                        ? children.sizeIntent(child, SceneNode.Axis.COLUMN).constrain(rowHeight) : childHeights[column];
                    if (placements != null) placements.add(new ChildPlacements.Entry(child, new LayoutBox(padding + x, padding + y, childWidths[column], height)));
                    // x advances by the full slot width, not by the child's width, so columns line
                    // up across rows.
                    x += baseWidth + (column < extraWidth ? 1 : 0) + value.columnGap;
                }
                // The row gap is added only between rows, never after the last one.
                y += rowHeight; if (row + count < rendered.size()) y += value.rowGap;
            }
            // The returned height covers rows and gaps only; padding is not included.
            return new MeasuredSize(width, y);
        }

        @Override public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder target) { }
    }
}
