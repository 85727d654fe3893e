/*
 * Builds the pieces of a data table in the shared app appearance: column definitions, header and
 * cell nodes, and the table itself. Cells report clicks to the `select` consumer, and their
 * highlight follows the `selected` predicate, so selection state lives with the caller. Every
 * header and cell passes through `frame`, which paints an inner background over an outer node
 * filled with the border colour; the one-unit padding between them shows as the grid line.
 * Padding, minimum row height and numeric column widths all derive from the theme's TABLE metrics.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.SceneLayouts;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/** 把数据表格放进 App 外观：行点击和选择状态由它统一持有。 */
public final class SceneTableAppearance<T> extends SceneAppearance {
    /**
     * Also read by `number` to size numeric columns to their longest value.
     */
    private final ReadableSignal<List<T>> items;
    private final Predicate<T> selected;
    private final Consumer<T> select;

    /** 创建不带选择状态的表格外观。 */
    public SceneTableAppearance(ScenePageContext page, ReadableSignal<List<T>> items,
                                ReadableSignal<SceneTheme> theme) {
        // Nothing is ever selected, and clicks on cells are ignored.
        this(page, items, theme, item -> false, item -> {});
    }

    public SceneTableAppearance(ScenePageContext page, ReadableSignal<List<T>> items,
                                ReadableSignal<SceneTheme> theme, Predicate<T> selected, Consumer<T> select) {
        super(page, theme);
        this.items = Objects.requireNonNull(items, "数据行");
        this.selected = Objects.requireNonNull(selected, "选中状态");
        this.select = Objects.requireNonNull(select, "选择意图");
    }

    public <C> SceneDataTable.Column<T, C> column(C key, ReadableSignal<Size> width,
            ReadableSignal<String> title, Function<ReadableSignal<T>, SceneNode> content) {
        return new SceneDataTable.Column<>(key, width, () -> heading(title, false),
                row -> cell(row, content.apply(row)));
    }

    public <C> SceneDataTable.Column<T, C> number(C key, ReadableSignal<String> title,
                                                  Function<T, String> value) {
        // Recomputed whenever the title or items change. The width is the longest of 4, the title
        // and every value, in characters, plus 2, times em; for example, title length 3, longest
        // value 5 and em 14 give 7·14 = 98.
        ReadableSignal<Size> width = page.domain().computed(scope, () -> {
            int characters = Math.max(4, title.get().length());
            for (T item : items.get()) characters = Math.max(characters, value.apply(item).length());
            return Size.fixed(Math.round(em() * (characters + 2)));
        });
        return new SceneDataTable.Column<>(key, width, () -> heading(title, true),
                row -> cell(row, numeric(() -> value.apply(row.get()))));
    }

    /**
     * Headers are never selected and have no click handler.
     */
    public SceneNode header(SceneNode content) { return frame(content, () -> false, true); }

    public SceneNode cell(ReadableSignal<T> row, SceneNode content) {
        // The row is read when clicked, so a reused cell reports the item it currently shows.
        return frame(content, () -> selected.test(row.get()), false).onClick(() -> select.accept(row.get()));
    }

    public <K, C> SceneDataTable<T, K, C> create(Function<T, K> key,
                                                 ReadableSignal<List<SceneDataTable.Column<T, C>>> columns) {
        // Editor colours are derived from the theme within this appearance's scope, so they update
        // with it.
        SceneDataTable<T, K, C> table = SceneDataTable.create(page, items, key, columns, SceneDataTable.Options::new,
                page.domain().computed(scope, () -> colors.get().editorTheme()));
        // Ties the table node to this appearance's scope.
        table.node().own(scope);
        return table;
    }

    /**
     * Numeric headers align right like their cells; others truncate with an ellipsis across the
     * full width. Either way, hovering shows the whole title.
     */
    private SceneNode heading(ReadableSignal<String> title, boolean number) {
        SceneNode content = number ? numeric(title)
                : ellipsis(title, 1, false).size(Size.fill(1), Size.natural());
        SceneNode header = header(content);
        SceneTooltip.attach(page, header, () -> SceneTooltip.Content.text(title.get()));
        return header;
    }

    private SceneNode numeric(ReadableSignal<String> value) {
        // A fill spacer of height 1 takes the spare width and pushes the natural-width label to
        // the right end.
        SceneNode line = new SceneNode().axis(SceneNode.Axis.ROW).size(Size.fill(1), Size.natural());
        line.add(new SceneNode().size(Size.fill(1), Size.fixed(1)));
        SceneNode label = ellipsis(value, 1, false).size(Size.natural(), Size.natural());
        line.add(label);
        // The label is truncated to one line, so the tooltip carries the full value.
        SceneTooltip.attach(page, label, () -> SceneTooltip.Content.text(value.get()));
        return line;
    }

    private float em() {
        return colors.get().source.metrics(SceneControlMetrics.Kind.TABLE).textStyle.logicalEm;
    }

    private SceneNode frame(SceneNode content, ReadableSignal<Boolean> selected, boolean header) {
        // Inner padding is a quarter em, never below 2; for example, em 14 gives round(3.5) = 4.
        SceneNode inside = SceneLayouts.center(content)
                .bind(NodeBinding.value(() -> Math.max(2, Math.round(em() / 4f)), SceneNode::padding))
                .bind(NodeBinding.value(() -> header ? colors.get().hover
                        : selected.get() ? colors.get().selected : colors.get().background, SceneNode::background));
        // The outer node fills its cell with a minimum height of rowHeightEstimate and no upper
        // bound, and its border-coloured background frames the inner one.
        return new SceneNode().gap(0).padding(1).add(inside)
                .bind(NodeBinding.value(() -> colors.get().source.metrics(
                                SceneControlMetrics.Kind.TABLE).rowHeightEstimate,
                        (self, height) -> self.size(Size.fill(1), Size.fill(1).bounds(height, Integer.MAX_VALUE))))
                .bind(NodeBinding.value(() -> colors.get().border, SceneNode::background));
    }
}
