/*
 * Builds a virtualised data table: a header row and a SceneVirtualList of data rows sit in one
 * content node inside a horizontal scroll area, with a vertical scrollbar laid out beside them by
 * Frame. All derived state (validated columns, minimum width, column positions, row count) comes
 * from computed signals under one child owner that the frame owns. Header boxes are shared with
 * the data cells through a key-to-node map so that cells can point to their column header in their
 * semantics. Focus requests made while the table is not interactive are held and resumed from the
 * frame's geometry observer.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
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
import club.jalsavex.uilib.ui.scene.runtime.BindingActivation;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.runtime.SceneFocusRouter;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

/** 可横向溢出的虚拟数据表格。 */
public final class SceneDataTable<T, K, C> {
    /**
     * One column. The key must be unique within the table, and the width must resolve to fixed or
     * fill (see width()). The header factory fills the header box, and the cell factory receives
     * the row's value signal.
     */
    public static final class Column<T, C> {
        public final C key;
        private final ReadableSignal<Size> width;
        private final Supplier<SceneNode> header;
        private final Function<ReadableSignal<T>, SceneNode> cell;

        public Column(C key, ReadableSignal<Size> width, Supplier<SceneNode> header,
                      Function<ReadableSignal<T>, SceneNode> cell) {
            this.key = Objects.requireNonNull(key, "列键");
            this.width = Objects.requireNonNull(width, "列宽");
            this.header = Objects.requireNonNull(header, "表头工厂");
            this.cell = Objects.requireNonNull(cell, "单元格工厂");
        }
    }

    /**
     * Immutable settings; each setter returns a new copy and leaves the receiver unchanged.
     */
    public static final class Options {
        private final int gap;
        private final SceneVirtualList.Options rows;

        public Options() { this(0, new SceneVirtualList.Options()); }

        private Options(int gap, SceneVirtualList.Options rows) {
            this.gap = gap;
            this.rows = rows;
        }

        public Options columnGap(int gap) {
            if (gap < 0) throw new IllegalArgumentException("列间距不能为负");
            return new Options(gap, rows);
        }

        public Options rows(SceneVirtualList.Options rows) {
            return new Options(gap, Objects.requireNonNull(rows, "行选项"));
        }
    }

    private final SceneNode node;
    private final SceneVirtualList<T, K> rows;
    private final SceneScrollViewport horizontal;
    private final ScenePageContext page;
    /**
     * Set together by focus() and reset together by clearFocusRequest(); a non-null pendingFocus
     * always comes with the intent that was started for it.
     */
    private K pendingFocus;
    private SceneFocusRouter.IntentHandle focusCurrent;

    private SceneDataTable(ScenePageContext page, ReadableSignal<List<T>> items, Function<T, K> key,
                           ReadableSignal<List<Column<T, C>>> columnSource, ReadableSignal<Options> options,
                           ReadableSignal<SceneTheme> theme) {
        this.page = page;
        Owner owner = page.scope().child();
        ReadableSignal<SceneControlMetrics> metrics = page.domain().computed(owner,
                () -> theme.get().metrics(SceneControlMetrics.Kind.TABLE));
        // Copies the supplied list and rejects null columns or repeated keys; for example, two
        // columns both keyed "name" throw instead of producing a table.
        ReadableSignal<List<Column<T, C>>> columns = page.domain().computed(owner, () -> {
            List<Column<T, C>> result = new ArrayList<>(Objects.requireNonNull(columnSource.get(), "数据表列"));
            Set<C> keys = new HashSet<>();
            for (Column<T, C> column : result) {
                if (!keys.add(Objects.requireNonNull(column, "列声明").key))
                    throw new IllegalArgumentException("数据表列键重复: " + column.key);
            }
            return Collections.unmodifiableList(result);
        });
        // A flat list of the gap followed by each column and its width fields, so its value
        // changes whenever the gap or any column's width changes; it is handed to the row list
        // together with the metrics.
        ReadableSignal<List<Object>> measure = page.domain().computed(owner, () -> {
            List<Object> result = new ArrayList<>();
            result.add(options.get().gap);
            for (Column<T, C> column : columns.get()) {
                Size size = width(column);
                result.addAll(Arrays.asList(column, size.mode, size.value, size.min, size.max));
            }
            return Collections.unmodifiableList(result);
        });
        // Gaps between columns plus each column's least width: fixed columns count their
        // constrained value, fill columns their min. Example: gap 8, a fixed column of 100 (within
        // its bounds) and fill columns with min 50 and 0 give 2*8+100+50+0 = 166. The sum is kept
        // in a long so an oversized total throws rather than wrapping.
        ReadableSignal<Integer> minimum = page.domain().computed(owner, () -> {
            long result = (long) Math.max(0, columns.get().size() - 1) * options.get().gap;
            for (Column<T, C> column : columns.get()) {
                Size size = width(column);
                result += size.mode == Size.Mode.FIXED ? size.constrain(size.value) : size.min;
            }
            if (result > Integer.MAX_VALUE)
                throw new IllegalArgumentException("数据表最小宽度超出scene范围");
            return (int) result;
        });
        ReadableSignal<Integer> dataCount = page.domain().computed(owner, () -> items.get().size());
        // Maps each column key to its 1-based index, for example first column to 1, for the cell
        // semantics.
        ReadableSignal<Map<C, Integer>> columnPositions = page.domain().computed(owner, () -> {
            Map<C, Integer> result = new HashMap<>();
            List<Column<T, C>> current = columns.get();
            for (int i = 0; i < current.size(); i++) result.put(current.get(i).key, i + 1);
            return Collections.unmodifiableMap(result);
        });
        // Filled by the header row's boxes in line() and read by data cells to label themselves.
        Map<C, SceneNode> headers = new HashMap<>();
        // A null data position marks this line as the header row.
        SceneNode header = line(columns, columnPositions, options, column -> column.header.get(), null, dataCount, headers);
        header.bind(NodeBinding.value(theme, (self, next) -> self.background(next.button)));
        // With no columns the list is fed an empty item list, so no data rows are built; each row
        // looks up its table position through its key.
        rows = SceneVirtualList.measured(page,
                () -> columns.get().isEmpty() ? Collections.<T>emptyList() : items.get(), key,
                value -> line(columns, columnPositions, options, column -> column.cell.apply(value), () -> rowPosition(key.apply(value.get())), dataCount, headers), () -> options.get().rows,
                measure, metrics);
        // 行与单元格语义由本表格自行声明。
        rows.semanticRoles(null, null);
        // 内容最小宽度为各列最小宽度与列间距之和，超出视口时横向滚动。
        SceneNode content = new SceneNode().size(Size.fill(1), Size.fill(1)).add(header).add(rows.node());
        // Width fills the viewport but never drops below the columns' minimum, so narrower
        // viewports scroll horizontally.
        content.bind(NodeBinding.value(minimum, (self, next) -> self.size(Size.fill(1).bounds(next, Integer.MAX_VALUE), Size.fill(1))));
        SceneScrollArea.Area area = SceneScrollArea.create(page, content,
                () -> new SceneScrollArea.Options().axes(SceneScrollArea.Axes.HORIZONTAL), theme);
        horizontal = SceneScrollViewport.of(page, area.viewport(SceneNode.Axis.ROW), SceneNode.Axis.ROW);
        // 表头高度，用于把竖向滚动条放在表头下方。
        Signal<Integer> headerHeight = page.domain().signal(0);
        SceneNode frame = new SceneNode().size(Size.fill(1), Size.fill(1)).clip(true).own(owner);
        // The vertical scrollbar follows the rows' own viewport, not the horizontal area.
        SceneNode bar = SceneScrollbar.create(page, rows.viewport(), () -> new SceneScrollbar.Options(), theme, frame);
        frame.control(new Frame(area.node(), bar, headerHeight)).add(area.node()).add(bar);
        // On each geometry update, records the header height for Frame, then resumes a held focus
        // request. A stale intent drops it, and a non-interactive frame keeps waiting. Otherwise
        // the state is cleared before handing off, so the request runs once. Closing the binding
        // drops any held request.
        frame.bind((runtime, self, scope) -> { scope.own(runtime.observeGeometry(self, geometry -> {
            SceneGeometryView.Entry entry = geometry == null ? null : geometry.get(header);
            int height = entry == null ? 0 : entry.box.height;
            if (headerHeight.get() != height) headerHeight.set(height);
            if (pendingFocus == null) return;
            if (!focusCurrent.getAsBoolean()) { clearFocusRequest(); return; }
            if (!runtime.interactive(self)) return;
            K target = pendingFocus;
            SceneFocusRouter.IntentHandle intent = focusCurrent;
            clearFocusRequest();
            rows.continueFocus(target, intent);
        })); return new BindingActivation() { public void refresh() {} public void close() { clearFocusRequest(); } }; });
        // The row count includes the header row: 10 items and 3 columns give a 11 by 3 table,
        // while no columns gives 0 by 0.
        frame.bind(NodeBinding.semantics(() -> SceneSemantics.builder(SceneSemantics.Role.TABLE)
                .count(dataCount.get())
                .tableSize(columns.get().isEmpty() ? 0 : dataCount.get() + 1, columns.get().size()).build()));
        node = frame;
    }

    /**
     * Reads the current width, rejecting null and natural sizing, which this table does not lay
     * out.
     */
    private static Size width(Column<?, ?> column) {
        Size value = Objects.requireNonNull(column.width.get(), "列宽");
        if (value.mode == Size.Mode.NATURAL) throw new IllegalArgumentException("数据表列宽需要fixed或fill: " + column.key);
        return value;
    }

    private int rowPosition(K key) { return rows.logicalPosition(key); }

    /**
     * Builds one table line with a box per column, repeated by column key. With dataPosition null
     * it is the header line, and its boxes register in headers; otherwise it is a data row.
     */
    private static <T, C> SceneNode line(ReadableSignal<List<Column<T, C>>> columns,
            ReadableSignal<Map<C, Integer>> columnPositions, ReadableSignal<Options> options,
            Function<Column<T, C>, SceneNode> factory, ReadableSignal<Integer> dataPosition,
            ReadableSignal<Integer> dataCount, Map<C, SceneNode> headers) {
        SceneNode row = new SceneNode().axis(SceneNode.Axis.ROW).size(Size.fill(1), Size.natural());
        row.bind(NodeBinding.value(() -> options.get().gap, SceneNode::gap));
        row.bind(NodeBinding.semantics(() -> {
            // The header is table row 1, and a data row at logical position p becomes row p+1. A
            // result of 1 or less on a data row declares no row semantics.
            int position = dataPosition == null ? 1 : dataPosition.get() + 1;
            return columns.get().isEmpty() || dataPosition != null && position <= 1 ? null
                : SceneSemantics.builder(SceneSemantics.Role.ROW).position(position, dataCount.get() + 1)
                    .tableSize(dataCount.get() + 1, columns.get().size()).build();
        }));
        row.bind(NodeBinding.repeat(columns, column -> column.key, column -> {
            SceneNode box = new SceneNode().size(Size.fill(1), Size.fill(1));
            C identity = column.get().key;
            // remove(key, box) only removes this box, so a newer header box already stored under
            // the same key survives.
            if (dataPosition == null) {
                headers.put(identity, box);
                box.own(() -> headers.remove(identity, box));
            }
            box.bind(NodeBinding.semantics(() -> {
                Integer col = columnPositions.get().get(identity);
                // 数据行须排在表头（第1行）之后，否则不声明单元格语义。
                int position = dataPosition == null ? 1 : dataPosition.get() + 1;
                if (col == null || dataPosition != null && position <= 1) return null;
                SceneSemantics.Builder description = SceneSemantics.builder(dataPosition == null
                    ? SceneSemantics.Role.COLUMN_HEADER : SceneSemantics.Role.CELL)
                    .cell(position, col, dataCount.get() + 1, columns.get().size());
                if (dataPosition == null) {
                    // A header cell is labelled by its own content, and a data cell by the header
                    // box of the same column when one exists.
                    description.position(col, columns.get().size()).labelledBy(box.children().toArray(new SceneNode[0]));
                } else {
                    SceneNode header = headers.get(identity);
                    if (header != null) description.labelledBy(header);
                }
                return description.build();
            }));
            box.bind(NodeBinding.value(() -> width(column.get()), (self, size) -> self.size(size, Size.fill(1))));
            // Keyed by the column object itself, so replacing a column's definition rebuilds the
            // box content through the factory. A null product throws.
            box.bind(NodeBinding.repeat(() -> Collections.singletonList(column.get()), definition -> definition,
                definition -> Objects.requireNonNull(factory.apply(definition.get()), "列工厂产物")));
            return box;
        }));
        return row;
    }

    /**
     * Uses default options and the page's theme.
     */
    public static <T, K, C> SceneDataTable<T, K, C> create(ScenePageContext page, ReadableSignal<List<T>> items,
            Function<T, K> key, ReadableSignal<List<Column<T, C>>> columns) {
        return create(page, items, key, columns, Options::new, page.theme());
    }

    public static <T, K, C> SceneDataTable<T, K, C> create(ScenePageContext page, ReadableSignal<List<T>> items,
            Function<T, K> key, ReadableSignal<List<Column<T, C>>> columns, ReadableSignal<Options> options,
            ReadableSignal<SceneTheme> theme) {
        Objects.requireNonNull(page, "page").domain().checkWrite();
        return new SceneDataTable<>(page, Objects.requireNonNull(items, "rows"), Objects.requireNonNull(key, "row key"),
            Objects.requireNonNull(columns, "columns"), Objects.requireNonNull(options, "options"),
            Objects.requireNonNull(theme, "theme"));
    }

    /**
     * 聚焦数据行而不修改逻辑选择。
     *
     * <p>表格可交互时立即委托{@link SceneVirtualList#focus(Object)}；否则记录一次聚焦意图，
     * 待下次几何更新且表格可交互时继续。新的请求取代待处理意图，意图失效时放弃。</p>
     */
    public void focus(K key) {
        page.domain().checkWrite();
        Objects.requireNonNull(key, "行键");
        // When the table is interactive, focus moves now and any held request is dropped.
        if (page.runtime().interactive(node)) { clearFocusRequest(); rows.focus(key); }
        else {
            pendingFocus = key;
            // Otherwise the key is held along with a fresh intent; a later call overwrites both.
            focusCurrent = page.runtime().focusRouter().beginIntent();
        }
    }
    private void clearFocusRequest() { pendingFocus = null; focusCurrent = null; }

    public SceneNode node() { return node; }
    public SceneVirtualList<T, K> rows() { return rows; }
    public SceneScrollViewport horizontalViewport() { return horizontal; }

    /**
     * Lays the scroll area over the whole inner box and puts the scrollbar at the right edge,
     * starting below the header.
     */
    private static final class Frame implements SceneControl {
        private final SceneNode content;
        private final SceneNode bar;
        private final ReadableSignal<Integer> headerHeight;

        Frame(SceneNode content, SceneNode bar, ReadableSignal<Integer> headerHeight) {
            this.content = content; this.bar = bar; this.headerHeight = headerHeight;
        }

        /**
         * Makes arrangement rerun when the header height changes.
         */
        @Override public List<ReadableSignal<?>> arrangementDependencies(SceneNode node) {
            return Collections.<ReadableSignal<?>>singletonList(headerHeight);
        }

        @Override public MeasuredSize measure(SceneNode node, Constraints limits, SceneTextMeasurer text) {
            return new MeasuredSize(0, 0);
        }

        /**
         * Example: a 300x200 box with padding 0, a scrollbar measuring 10 wide and a header 30
         * high give content at (0,0,300,200) and the bar at (290,30,10,160), since 200-30-10 =
         * 160. Heights are clamped at 0.
         */
        @Override public ChildPlacements arrange(SceneNode node, LayoutBox box, SceneChildMeasurer children) {
            int padding = node.padding();
            int w = Math.max(0, box.width - padding * 2); int h = Math.max(0, box.height - padding * 2);
            MeasuredSize barSize = children.measureChild(bar, new Constraints(w, h));
            int width = Math.min(w, barSize.width);
            int top = Math.min(h, headerHeight.get());
            return new ChildPlacements(Arrays.asList(
                new ChildPlacements.Entry(content, new LayoutBox(padding, padding, w, h)),
                new ChildPlacements.Entry(bar, new LayoutBox(padding + w - width, padding + top,
                    width, Math.max(0, h - top - width)))));
        }
        @Override public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder target) {}
    }
}
