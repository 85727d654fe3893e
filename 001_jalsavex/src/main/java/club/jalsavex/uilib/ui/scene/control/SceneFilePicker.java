/*
 * Builds a modal dialog for choosing a local file, wiring a FilePickerSelection that holds all
 * navigation state to the view. The public create overloads fill in the theme and options, check
 * write access, and build one selection, which createNode then wires into the path field,
 * breadcrumb menu, search tools, virtual listing, pagination footer and actions. Most widgets read
 * the selection's signals and call its methods, and many are disabled while the selection is busy.
 * The modal's binding attaches the selection when activated and detaches it on close. The content
 * Panel pulls completed background results into the selection each input frame.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.SceneLayouts;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.BindingActivation;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Local file picker.
 */
public final class SceneFilePicker {
    /**
     * Immutable option set; each mutator returns a new copy and leaves the receiver unchanged.
     */
    public static final class Options {
        public final String filterName;
        public final String extensions;
        public final ReadableSignal<String> clearText, previousText, nextText;

        /**
         * Defaults to an empty filter name and extension list, which hides the filter toggle, plus
         * constant default button labels.
         */
        public Options() {
            this("", "", () -> "清空搜索", () -> "上一页", () -> "下一页");
        }

        /**
         * Every argument is checked for null, so a built Options never carries null fields.
         */
        private Options(String name, String extensions, ReadableSignal<String> clear,
                ReadableSignal<String> previous, ReadableSignal<String> next) {
            filterName = Objects.requireNonNull(name);
            this.extensions = Objects.requireNonNull(extensions);
            clearText = Objects.requireNonNull(clear);
            previousText = Objects.requireNonNull(previous);
            nextText = Objects.requireNonNull(next);
        }

        public Options filter(String name, String extensions) {
            return new Options(name, extensions, clearText, previousText, nextText);
        }

        public Options clearText(ReadableSignal<String> text) {
            return new Options(filterName, extensions, text, previousText, nextText);
        }

        public Options paginationText(ReadableSignal<String> previous,
                ReadableSignal<String> next) {
            return new Options(filterName, extensions, clearText, previous, next);
        }
    }

    private final Options options;
    private final ScenePageContext context;
    private final ReadableSignal<SceneTheme> theme;
    private final FilePickerSelection selection;

    private SceneFilePicker(ScenePageContext context, ReadableSignal<SceneTheme> theme,
            FilePickerSelection selection, Options options) {
        this.options = options;
        this.context = context;
        this.theme = theme;
        this.selection = selection;
    }

    public static SceneNode create(ScenePageContext context, Path initialDirectory,
            Consumer<Path> onSelected, Runnable onCancelled) {
        return create(context, initialDirectory, context.theme(), onSelected, onCancelled);
    }

    public static SceneNode create(ScenePageContext context, Path initialDirectory,
            ReadableSignal<SceneTheme> theme, Consumer<Path> onSelected, Runnable onCancelled) {
        return create(context, initialDirectory, theme, new Options(), onSelected, onCancelled);
    }

    public static SceneNode create(ScenePageContext context, Path initialDirectory,
            Options options, Consumer<Path> onSelected, Runnable onCancelled) {
        return create(context, initialDirectory, context.theme(), options, onSelected, onCancelled);
    }

    /**
     * All other overloads end here. Write access is checked before the selection or any node is
     * built, and a null callback fails with the parameter's name.
     */
    public static SceneNode create(ScenePageContext context, Path initialDirectory,
            ReadableSignal<SceneTheme> theme, Options options, Consumer<Path> onSelected,
            Runnable onCancelled) {
        Objects.requireNonNull(context, "context").domain().checkWrite();
        Objects.requireNonNull(initialDirectory, "initialDirectory");
        Objects.requireNonNull(theme, "theme");
        FilePickerSelection selection = new FilePickerSelection(context.domain(), initialDirectory,
                Objects.requireNonNull(onSelected, "onSelected"),
                Objects.requireNonNull(onCancelled, "onCancelled"));
        return new SceneFilePicker(context, theme, selection, Objects.requireNonNull(options))
                .createNode();
    }

    /**
     * Builds the picker: the path field submits through selection.go with confirm policy, the
     * dialog is sized to 58 by 46 theme ems, and the outer layer is enabled only while
     * selection.showing is true.
     */
    private SceneNode createNode() {
        FilePickerStyle style = new FilePickerStyle(context, theme);

        SceneNode field = SceneTextField.create(context, selection.path,
                () -> style.colors.get().editorTheme(), () -> false, selection::go,
                SceneTextField.SubmitPolicy.CONFIRM, () -> "输入目录或文件路径", false)
                .bind(style.spacing(8, 0));
        SceneNode header = header(style, field);
        SceneNode list = listing(style);

        SceneNode content = FilePickerStyle.column(0).size(Size.fill(1), Size.fill(1))
                .bind(style.spacing(6, 6)).add(list)
                .add(style.label(() -> selection.feedback().text, .86f, true)
                        .bind(NodeBinding.value(() -> selection.feedback().visible,
                                SceneNode::visible)));
        // Panel drives completion polling for the selection while this content is part of the
        // scene.
        content.control(new Panel());

        SceneNode modal = SceneDialog.create(context, theme, selection.showing,
                () -> new SceneDialog.Options("选择本地文件",
                        Math.round(theme.get().textStyle.logicalEm * 58f),
                        Math.round(theme.get().textStyle.logicalEm * 46f)),
                new SceneDialog.Content(FilePickerStyle.column(0).add(header).add(style.line()),
                        content, FilePickerStyle.column(0).add(style.line())
                        .add(footer(style)), field, selection::cancel))
                .own(style.scope);
        // Ties the selection's lifetime to the modal: attach on activation and detach when the
        // binding closes; refresh does nothing.
        modal.bind((runtime, node, owner) -> {
            selection.attach();
            return new BindingActivation() {
                @Override
                public void refresh() {
                }

                @Override
                public void close() {
                    selection.detach();
                }
            };
        });
        return SceneLayer.create(context, () -> new SceneLayer.Policy(
                0, SceneLayer.Participation.INTERACTIVE))
                .size(Size.fill(1), Size.fill(1))
                .bind(NodeBinding.value(selection.showing, SceneNode::enabled))
                .add(modal);
    }

    /**
     * Puts the breadcrumb title and search tools on one split row above the navigation row; the
     * search box fills space but is capped at 25 ems.
     */
    private SceneNode header(FilePickerStyle style, SceneNode field) {
        SceneNode search = search(style).bind(NodeBinding.value(style.controls,
                (node, value) -> node.size(Size.fill(1).bounds(0,
                        Math.round(value.textStyle.logicalEm * 25f)), Size.natural())));
        SceneNode title = breadcrumbs(style);
        SceneNode row = SceneLayouts.split(title, search, style.splitOptions(12f, 8));
        return FilePickerStyle.column(0).bind(style.spacing(8, 6))
                .add(row).add(navigation(style, field));
    }

    /**
     * The magnifier button runs the same query as submitting the field, using search.request(true)
     * for the current text. The filter toggle is visible only when Options has extensions; its
     * label is the default all-files text when the selection's extension is empty and the filter
     * name otherwise.
     */
    private SceneNode search(FilePickerStyle style) {
        SceneSearchField.View field = SceneSearchField.create(context, selection.search, theme,
                selection::query, SceneTextField.SubmitPolicy.CONFIRM,
                () -> "按名称搜索", options.clearText, selection::clearQuery);
        field.editor.bind(style.spacing(8, 0));
        SceneNode query = FilePickerStyle.row(0).bind(style.spacing(0, 4)).add(field.node)
                .add(style.iconAction(SceneIconButton.Symbol.SEARCH, "搜索",
                        () -> selection.query(selection.search.request(true))));
        SceneNode tools = FilePickerStyle.row(0).bind(style.spacing(0, 4))
                .size(Size.natural(), Size.natural())
                .add(style.action(() -> selection.order.get().label, null, selection::cycleOrder,
                        SceneAppearance.Role.GHOST, SceneTextPolicy.ELLIPSIS_SINGLE_LINE))
                .add(style.action(() -> selection.extension.get().isEmpty() ? "所有文件"
                                : options.filterName, null,
                        () -> selection.toggleFilter(options.extensions),
                        SceneAppearance.Role.GHOST, SceneTextPolicy.ELLIPSIS_SINGLE_LINE)
                        .bind(NodeBinding.value(() -> !options.extensions.isEmpty(),
                                SceneNode::visible)));
        return SceneLayouts.split(query, tools, style.splitOptions(8f, 4));
    }

    /**
     * The menu items are a computed signal in the style's scope, so they rebuild as
     * breadcrumbPaths' inputs change; each item navigates to its path and is disabled while busy.
     */
    private SceneNode breadcrumbs(FilePickerStyle style) {
        ReadableSignal<List<SceneMenu.Item<Path>>> items = context.domain().computed(style.scope,
                () -> {
                    ArrayList<SceneMenu.Item<Path>> result = new ArrayList<>();
                    for (Path path : breadcrumbPaths()) {
                        result.add(new SceneMenu.Item<>(path, path::toString,
                                SceneCommand.of(() -> !selection.busy.get(),
                                        () -> selection.navigate(path))));
                    }
                    return result;
                });
        SceneNode location = SceneMenu.create(context, () -> "选择文件 · " + directoryLabel(),
                items, style.controls);
        return SceneTooltip.attach(context, location, () -> SceneTooltip.Content.text(
                        selection.roots.get() ? "选择本地文件：根目录 / 盘符"
                                : "选择本地文件\n当前目录：" + selection.directory.get()),
                SceneTooltip.Options::new, style.controls);
    }

    /**
     * getFileName is null for a root such as "/", so the full path string is used instead.
     */
    private String directoryLabel() {
        if (selection.roots.get()) return "根目录 / 盘符";
        Path path = selection.directory.get();
        return path.getFileName() == null ? path.toString() : path.getFileName().toString();
    }

    /**
     * In root mode the current entries are the roots themselves. Otherwise parents are collected
     * and reversed so the root comes first: /home/a gives [/, /home, /home/a].
     */
    private List<Path> breadcrumbPaths() {
        ArrayList<Path> result = new ArrayList<>();
        if (selection.roots.get()) {
            for (FilePickerDirectory.Entry root : selection.entries.get()) result.add(root.path);
            return result;
        }
        for (Path cursor = selection.directory.get(); cursor != null; cursor = cursor.getParent())
            result.add(cursor);
        Collections.reverse(result);
        return result;
    }

    /**
     * Back and forward are enabled only when history exists in that direction and nothing is busy;
     * the arrow after the path field submits its current text like pressing confirm.
     */
    private SceneNode navigation(FilePickerStyle style, SceneNode field) {
        SceneNode back = style.iconAction(SceneIconButton.Symbol.CHEVRON_LEFT, "后退",
                () -> selection.history(-1))
                .bind(NodeBinding.value(() -> selection.backCount.get() > 0
                        && !selection.busy.get(), SceneNode::enabled));
        SceneNode forward = style.iconAction(SceneIconButton.Symbol.CHEVRON_RIGHT, "前进",
                () -> selection.history(1))
                .bind(NodeBinding.value(() -> selection.forwardCount.get() > 0
                        && !selection.busy.get(), SceneNode::enabled));
        SceneNode path = FilePickerStyle.row(0).bind(style.spacing(0, 4)).add(back).add(forward)
                .add(style.field(field)).add(style.iconAction(SceneIconButton.Symbol.CHEVRON_RIGHT,
                        "前往", () -> selection.go(selection.path.request(true))));
        SceneNode tools = FilePickerStyle.row(0).bind(style.spacing(0, 4))
                .size(Size.natural(), Size.natural())
                .add(style.action("上一级", null, selection::up, SceneAppearance.Role.GHOST,
                        SceneTextPolicy.ELLIPSIS_SINGLE_LINE))
                .add(style.iconAction(SceneIconButton.Symbol.MONITOR, "根目录",
                        () -> selection.showRoots(0L)))
                .add(style.action("刷新", null, selection::refresh, SceneAppearance.Role.GHOST,
                        SceneTextPolicy.ELLIPSIS_SINGLE_LINE));
        return SceneLayouts.split(path, tools, style.splitOptions(13f, 6));
    }

    /**
     * The list is keyed by entry path; a row is highlighted when its path equals the current
     * selection and activating it calls selection.activate.
     */
    private SceneNode listing(FilePickerStyle style) {
        SceneVirtualList<FilePickerDirectory.Entry, Path> list = SceneVirtualList.create(context,
                selection.entries, entry -> entry.path,
                item -> style.entry(item, () -> item.get().path.equals(
                        selection.currentSelection()), () -> selection.activate(item.get())));
        SceneNode viewport = list.node().bind(style.spacing(0, 4));
        // A null reveal target leaves the scroll position alone.
        viewport.bind(NodeBinding.value(selection.revealTarget, (node, target) -> {
            if (target != null) list.reveal(target);
        }));
        // Reading revision makes a listing change re-run this binding, not only a change of the
        // stored scroll value.
        viewport.bind(NodeBinding.value(() -> {
            selection.revision.get();
            return selection.scroll.get();
        }, SceneNode::scrollOffset));
        // While bound, the selection reads the live scroll offset from the runtime; after close it
        // reads 0.
        viewport.bind((runtime, node, owner) -> {
            selection.scrollPosition = () -> runtime.scrollOffset(node);
            return new BindingActivation() {
                @Override
                public void refresh() {
                }

                @Override
                public void close() {
                    selection.scrollPosition = () -> 0;
                }
            };
        });
        SceneNode bar = SceneScrollbar.create(context, list.viewport(),
                () -> new SceneScrollbar.Options().dimensions(7, 24, 1).colors(0,
                        style.colors.get().border, style.colors.get().muted), theme);
        bar.size(Size.natural(), Size.fill(1));
        return FilePickerStyle.row(0).size(Size.fill(1), Size.fill(1))
                .control(new FilePickerListNavigation(selection, list))
                .add(viewport).add(bar);
    }

    /**
     * The page label is one-based (page 0 shows 1); the previous, next and choose actions are all
     * blocked while the selection is busy.
     */
    private SceneNode footer(FilePickerStyle style) {
        SceneCommand previous = SceneCommand.of(() -> !selection.busy.get()
                && selection.previous.get(), () -> selection.turn(-1));
        SceneCommand next = SceneCommand.of(() -> !selection.busy.get() && selection.next.get(),
                () -> selection.turn(1));
        SceneNode pages = ScenePagination.create(context, theme,
                () -> "第 " + (selection.page.get() + 1L) + " 页", options.previousText, previous,
                options.nextText, next);
        SceneNode choose = style.action("选择文件", null, selection::confirm,
                SceneAppearance.Role.PRIMARY).bind(NodeBinding.value(
                () -> !selection.busy.get(), SceneNode::enabled));
        SceneNode actions = FilePickerStyle.row(0).bind(style.spacing(0, 8))
                .size(Size.natural(), Size.natural())
                .add(style.action("取消", null, selection::cancel, SceneAppearance.Role.OUTLINE))
                .add(choose);
        return SceneLayouts.split(pages, actions, style.splitOptions(8f, 8))
                .bind(style.spacing(8, 0));
    }

    /**
     * Reports the soonest input time as 0 while the selection is waiting and as Long.MAX_VALUE
     * otherwise; each input frame hands finished background work to the selection through
     * receiveCompletion.
     */
    private final class Panel extends SceneAppearance.Flow {
        @Override
        public long nextInputNanos(SceneNode node) {
            return selection.waiting() ? 0L : Long.MAX_VALUE;
        }

        @Override
        public void inputFrame(SceneNode node, SceneGeometryView geometry, long now) {
            selection.receiveCompletion();
        }
    }
}
