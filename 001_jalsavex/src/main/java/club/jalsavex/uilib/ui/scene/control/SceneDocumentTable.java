/*
 * Lays out a document table as a grid of cell nodes that share column widths and row heights,
 * scrolling horizontally when the columns are wider than the node. create flattens every row's
 * cells into one child list in row-major order. Each layout step walks that list with a running
 * index, kept in step with table.rows(), so the child order must match the table's cell order.
 * intrinsic measures each column's minimum and natural widths and caches them in request. grid
 * turns those into column widths for a given width, measures row heights at those widths and
 * caches the Grid. arrange places the cells shifted by the scroll offset, then drops the cache;
 * binding refresh and close drop it as well.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.input.ScenePointerEvent;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.SceneLayoutEngine;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.runtime.BindingActivation;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.text.DocumentContent;
import club.jalsavex.uilib.ui.scene.text.FontStyle;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;
import club.jalsavex.uilib.ui.scene.text.TableContent;
import club.jalsavex.uilib.ui.scene.text.TextStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * 文档表格控制器。
 *
 * <p>控制器统一计算列宽和行高；单元格控制器本身不持有状态。</p>
 */
final class SceneDocumentTable implements SceneControl {
    private final ReadableSignal<DocumentContent.Block> source;
    /**
     * Horizontal scroll offset in pixels. arrange clamps it to between 0 and maximum.
     */
    private int offset;
    /**
     * How far the grid is wider than the inner width; 0 when the grid fits.
     */
    private int maximum;
    /**
     * Cached column measurements. They stay valid while the same table, measurer and gap are used,
     * and are cleared after arrange and on binding refresh or close.
     */
    private GridRequest request;

    private SceneDocumentTable(ReadableSignal<DocumentContent.Block> source) {
        this.source = source;
    }

    static SceneNode create(ScenePageContext context,
                            ReadableSignal<DocumentContent.Block> source,
                            ReadableSignal<SceneTheme> theme,
                            DocumentResources resources,
                            Consumer<String> activate) {
        SceneDocumentTable control = new SceneDocumentTable(source);
        SceneNode table = new SceneNode().control(control).clip(true).size(Size.fill(1), Size.natural());
        // Clearing the cache on refresh and close makes the next measure pass re-measure every
        // cell against the current content.
        table.bind((runtime, node, owner) -> new BindingActivation() {
            @Override
            public void refresh() {
                control.request = null;
            }

            @Override
            public void close() {
                control.request = null;
            }
        });
        // The node's background shows through the 1-pixel gaps between cells, which paint their
        // own backgrounds, so those gaps appear as grid lines.
        table.bind(NodeBinding.value(theme, (node, value) -> node.gap(1).background(value.disabledText)));
        // Children are keyed by the cell object and ordered row by row, the order every layout
        // loop relies on.
        table.bind(NodeBinding.repeat(() -> cells(source.get().table), cell -> cell, cell -> {
            SceneNode cellNode = new SceneNode().control(new Cell()).size(Size.natural(), Size.natural());
            cellNode.bind(NodeBinding.value(theme, (node, value) -> node
                    .padding(value.padding)
                    .gap(value.gap)
                    .background(cell.get().header ? value.button : value.panel)));
            // Header cells get a theme with weight 700; other cells use the theme unchanged.
            ReadableSignal<SceneTheme> cellTheme = () -> {
                SceneTheme current = theme.get();
                if (!cell.get().header) {
                    return current;
                }
                TextStyle base = current.textStyle;
                return current.withTextStyle(base.withFontStyle(
                        new FontStyle(700, base.fontStyle.posture)));
            };
            cellNode.bind(NodeBinding.repeat(() -> cell.get().content(), block -> block, block -> {
                SceneNode content = SceneDocumentBlocks.create(context, block, cellTheme, resources, activate);
                SceneDocument.alignParagraph(content, cell.get().alignment);
                return content;
            }));
            return cellNode;
        }));
        return table;
    }

    /**
     * Rows can hold different numbers of cells, so the flat index of a cell is only known by
     * walking the rows in order, as the layout loops do.
     */
    private static List<TableContent.Cell> cells(TableContent table) {
        List<TableContent.Cell> cells = new ArrayList<>();
        for (TableContent.Row row : table.rows()) {
            cells.addAll(row.cells());
        }
        return cells;
    }

    private static final class Grid {
        final int[] columns;
        final int[] rows;
        final int width;
        final int height;

        /**
         * Total size is the sum of the tracks plus one gap between each pair. For example, columns
         * 40 and 60 with gap 1 give a width of 101. addExact throws ArithmeticException on int
         * overflow.
         */
        Grid(int[] columns, int[] rows, int gap) {
            this.columns = columns;
            this.rows = rows;
            int w = Math.max(0, columns.length - 1) * gap;
            int h = Math.max(0, rows.length - 1) * gap;
            for (int value : columns) {
                w = Math.addExact(w, value);
            }
            for (int value : rows) {
                h = Math.addExact(h, value);
            }
            width = w;
            height = h;
        }
    }

    /**
     * Holds the per-column minimum and natural widths, plus the last Grid solved and the width it
     * was solved for; -1 means nothing has been solved yet.
     */
    private static final class GridRequest {
        final TableContent table;
        final SceneChildMeasurer children;
        final int gap;
        final int[] minimum;
        final int[] natural;
        int solvedWidth = -1;
        Grid solved;

        GridRequest(TableContent table, SceneChildMeasurer children, int gap) {
            this.table = table;
            this.children = children;
            this.gap = gap;
            minimum = new int[table.columnCount()];
            natural = new int[table.columnCount()];
        }
    }

    private GridRequest intrinsic(SceneNode node, SceneChildMeasurer children) {
        SceneLayoutEngine.rejectContentLayers(node, node, "document table");
        TableContent table = source.get().table;
        int gap = node.gap();
        // Reuse is decided by reference comparison of the table and the measurer.
        if (request != null && request.table == table && request.children == children && request.gap == gap) {
            return request;
        }
        GridRequest current = new GridRequest(table, children, gap);
        int index = 0;
        for (TableContent.Row row : table.rows()) {
            // col indexes arrays of length columnCount, so a row must not hold more cells than
            // columnCount.
            for (int col = 0; col < row.cells().size(); col++) {
                SceneNode cell = node.children().get(index++);
                // The minimum width comes from measuring with zero available width, and the
                // preferred width from measuring with unbounded width. natural takes the larger of
                // the two, so each column's natural width is never below its minimum.
                MeasuredSize min = children.measureChild(cell, new Constraints(0, Integer.MAX_VALUE));
                MeasuredSize preferred = children.measureChild(cell,
                        new Constraints(Integer.MAX_VALUE, Integer.MAX_VALUE));
                current.minimum[col] = Math.max(current.minimum[col], min.width);
                current.natural[col] = Math.max(current.natural[col],
                        Math.max(min.width, preferred.width));
            }
        }
        request = current;
        return current;
    }

    private Grid grid(SceneNode node, int availableWidth, SceneChildMeasurer children) {
        GridRequest current = intrinsic(node, children);
        // A grid already solved for this exact width is returned without measuring anything again.
        if (current.solved != null && current.solvedWidth == availableWidth) {
            return current.solved;
        }
        TableContent table = current.table;
        int count = table.columnCount();
        int gap = current.gap;
        int[] minimum = current.minimum;
        int[] natural = current.natural;
        long minTotal = 0L;
        long naturalTotal = 0L;
        for (int col = 0; col < count; col++) {
            minTotal += minimum[col];
            naturalTotal += natural[col];
        }
        // The budget is the width left after the gaps. For example, 3 columns with gap 1 and 100
        // available give 98.
        int budget = Math.max(0, availableWidth - Math.max(0, count - 1) * gap);
        int[] widths = minimum.clone();
        // When every natural width fits, the leftover space is split evenly and the first
        // remaining%count columns get one extra. For example, naturals 20, 30 and 40 with a budget
        // of 98 leave 8, giving 23, 33 and 42.
        if (naturalTotal <= budget && count > 0) {
            widths = natural.clone();
            long remaining = budget - naturalTotal;
            for (int col = 0; col < count; col++) {
                widths[col] += (int) (remaining / count + (col < remaining % count ? 1 : 0));
            }
        } else if (minTotal >= budget || naturalTotal <= minTotal) {
            // 没有足够空间时优先保证每列可读的最小宽度；超出由控制器内部横移查看。
        } else {
            // The space above the minimums is shared in proportion to each column's range (natural
            // minus minimum). For example, minimums 10 and 10 with naturals 30 and 50 and a budget
            // of 50 give extra 30 and flexible 60, so the widths are 20 and 30.
            long extra = budget - minTotal;
            long flexible = naturalTotal - minTotal;
            long used = minTotal;
            for (int col = 0; col < count; col++) {
                widths[col] += (int) (extra * ((long) natural[col] - minimum[col]) / flexible);
                used += widths[col] - minimum[col];
            }
            // Pixels lost to integer division are handed out one at a time from the left, only to
            // columns still below their natural width. This is a single pass, so each column gets
            // at most one.
            for (int col = 0; used < budget && col < count; col++) {
                if (widths[col] < natural[col]) {
                    widths[col]++;
                    used++;
                }
            }
        }
        // Each row is as tall as its tallest cell, measured at the column width that cell was
        // given.
        int[] heights = new int[table.rows().size()];
        int index = 0;
        for (int row = 0; row < heights.length; row++) {
            List<TableContent.Cell> cells = table.rows().get(row).cells();
            for (int col = 0; col < cells.size(); col++) {
                MeasuredSize size = children.measureChild(node.children().get(index++),
                        new Constraints(widths[col], Integer.MAX_VALUE));
                heights[row] = Math.max(heights[row], size.height);
            }
        }
        current.solvedWidth = availableWidth;
        current.solved = new Grid(widths, heights, gap);
        return current.solved;
    }

    @Override
    public MeasuredSize measure(SceneNode node, Constraints limits, SceneTextMeasurer text) {
        return new MeasuredSize(0, 0);
    }

    @Override
    public MeasuredSize measure(SceneNode node, Constraints limits, SceneTextMeasurer text,
                                SceneChildMeasurer children) {
        // The reported width is capped at the available width, so a wider grid overflows and is
        // reached by scrolling. The full grid height is always reported.
        Grid grid = grid(node, limits.availableWidth, children);
        return new MeasuredSize(Math.min(limits.availableWidth, grid.width), grid.height);
    }

    @Override
    public ChildPlacements arrange(SceneNode node, LayoutBox box, SceneChildMeasurer children) {
        try {
            // The columns are solved against the inner width, which is the box minus padding on
            // both sides.
            int width = Math.max(0, box.width - node.padding() * 2);
            Grid grid = grid(node, width, children);
            // The maximum offset is recomputed on each arrange, and offset is clamped so that a
            // table that has become narrower does not stay scrolled past its end.
            maximum = Math.max(0, grid.width - width);
            offset = SceneControlViewport.clamp(offset, maximum);
            List<ChildPlacements.Entry> entries = new ArrayList<>();
            int index = 0;
            int y = node.padding();
            for (int row = 0; row < grid.rows.length; row++) {
                // Every row starts at the left padding shifted left by the scroll offset; the
                // node's clipping hides the cells pushed outside.
                int x = node.padding() - offset;
                for (int col = 0; col < source.get().table.rows().get(row).cells().size(); col++) {
                    entries.add(new ChildPlacements.Entry(node.children().get(index++),
                            new LayoutBox(x, y, grid.columns[col], grid.rows[row])));
                    x += grid.columns[col] + node.gap();
                }
                y += grid.rows[row] + node.gap();
            }
            return new ChildPlacements(entries);
        } finally {
            // The finally block clears the cache even if placement throws, so the next layout pass
            // measures the cells again.
            request = null;
        }
    }

    @Override
    public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder target) {
        background(node, geometry, target);
    }

    /**
     * Fills the node's laid-out box with its background colour. Nothing is painted if the node has
     * no geometry or its background is 0.
     */
    private static void background(SceneNode node, SceneGeometryView geometry,
                                   PaintPlanBuilder target) {
        SceneGeometryView.Entry entry = geometry.get(node);
        if (entry != null && node.background() != 0) {
            target.add(PaintCommand.rect(entry.box, entry.clip, node.background()));
        }
    }

    @Override
    public boolean scrollableContent() {
        return true;
    }

    @Override
    public SceneScrollArea.Axes scrollbarAxes(SceneNode node) {
        return SceneScrollArea.Axes.HORIZONTAL;
    }

    @Override
    public club.jalsavex.uilib.ui.scene.control.SceneScrollViewport.Snapshot scrollViewport(
            SceneNode node, SceneNode.Axis axis, SceneGeometryView geometry) {
        SceneGeometryView.Entry entry = geometry.get(node);
        // Only the horizontal axis of a laid-out node is scrollable. The window is the box inside
        // the padding, and its width is the visible extent.
        if (axis != SceneNode.Axis.ROW || entry == null) {
            return null;
        }
        LayoutBox window = SceneControlPaint.inner(entry.box, node.padding());
        return new club.jalsavex.uilib.ui.scene.control.SceneScrollViewport.Snapshot(
                window, entry.clip, offset, maximum, window.width);
    }

    @Override
    public int scrollByPixels(SceneNode node, SceneNode.Axis axis, int pixels,
                              SceneGeometryView geometry) {
        if (axis != SceneNode.Axis.ROW || geometry.get(node) == null) {
            return 0;
        }
        int before = offset;
        // Returns the number of pixels actually moved, which is 0 when the offset cannot move any
        // further.
        offset = SceneControlViewport.moved(offset, maximum, pixels);
        return offset - before;
    }

    @Override
    public SceneScrollResult scrollResult(SceneNode node, ScenePointerEvent event,
                                          SceneGeometryView geometry) {
        // Wheel input is turned into pixels using the node's scroll step and is always applied
        // horizontally, whatever its direction.
        return SceneScrollResult.moved(scrollByPixels(node, SceneNode.Axis.ROW,
                SceneControlViewport.wheelPixels(event.delta, node.scrollStep()), geometry));
    }

    @Override
    public boolean scroll(SceneNode node, ScenePointerEvent event, SceneGeometryView geometry) {
        return scrollResult(node, event, geometry).consumed;
    }

    /**
     * Stacks the visible child blocks of one cell top to bottom with the node gap between them.
     * Its measure reports the widest child and the summed heights; for example, two children 10
     * and 14 tall with gap 4 measure 28 tall.
     */
    private static final class Cell implements SceneControl {
        @Override
        public MeasuredSize measure(SceneNode node, Constraints limits, SceneTextMeasurer text) {
            return new MeasuredSize(0, 0);
        }

        @Override
        public MeasuredSize measure(SceneNode node, Constraints limits, SceneTextMeasurer text,
                                    SceneChildMeasurer children) {
            int width = 0;
            int height = 0;
            int visible = 0;
            for (SceneNode child : node.children()) {
                if (!child.visible()) {
                    continue;
                }
                MeasuredSize measured = children.measureChild(child,
                        new Constraints(limits.availableWidth, Integer.MAX_VALUE));
                width = Math.max(width, measured.width);
                height += measured.height;
                visible++;
            }
            return new MeasuredSize(width, height + Math.max(0, visible - 1) * node.gap());
        }

        @Override
        public ChildPlacements arrange(SceneNode node, LayoutBox box, SceneChildMeasurer children) {
            // Each child gets the full inner width, is measured at that width, and is placed below
            // the previous one plus the gap.
            int width = Math.max(0, box.width - node.padding() * 2);
            List<ChildPlacements.Entry> entries = new ArrayList<>();
            int y = node.padding();
            for (SceneNode child : children.flowChildren()) {
                MeasuredSize measured = children.measureChild(child,
                        new Constraints(width, Integer.MAX_VALUE));
                entries.add(new ChildPlacements.Entry(child,
                        new LayoutBox(node.padding(), y, width, measured.height)));
                y += measured.height + node.gap();
            }
            return new ChildPlacements(entries);
        }

        @Override
        public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder target) {
            background(node, geometry, target);
        }
    }
}
