/*
 * Drives the font-source dialog, which stacks a list view and an add view in one overlay and shows
 * at most one of them according to the view signal. The list view reorders, moves and removes
 * draft sources held by the settings model. The add view picks either a builtin candidate or a
 * local font file, then appends it through the model's asynchronous add. Each entry into the add
 * view gets a fresh child scope in show, and pending add results check that scope, so a reply
 * arriving after the user has left is dropped. closeRequested unwinds one level at a time: file
 * picker, then add view, then the dialog.
 */
package club.jalsavex.uilib.ui.settings;

import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.control.SceneAppearance;
import club.jalsavex.uilib.ui.scene.control.SceneCommand;
import club.jalsavex.uilib.ui.scene.control.SceneDragHandle;
import club.jalsavex.uilib.ui.scene.control.SceneField;
import club.jalsavex.uilib.ui.scene.control.SceneFilePicker;
import club.jalsavex.uilib.ui.scene.control.SceneRadioGroup;
import club.jalsavex.uilib.ui.scene.control.SceneSelect;
import club.jalsavex.uilib.ui.scene.control.SceneSortable;
import club.jalsavex.uilib.ui.scene.control.SceneTextField;
import club.jalsavex.uilib.ui.scene.edit.SceneEditState;
import club.jalsavex.uilib.ui.scene.layout.SceneLayouts;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SettingsFontDialog {
    /**
     * NONE hides both frames; LIST and ADD each make exactly one frame visible through its
     * predicate.
     */
    private enum View { NONE, LIST, ADD }

    private final SettingsUi ui;
    private final Signal<View> view;
    /**
     * Maps each source identity to its 1-based position in the model's source list, recomputed
     * when that list changes; IdentityHashMap compares keys by reference, not equals.
     */
    private final ReadableSignal<Map<Object, Integer>> ordinals;
    /**
     * True while the add view is in local-file mode; it starts in that mode only when there are no
     * builtin candidates.
     */
    private final Signal<Boolean> fileSource;
    /**
     * True while the file picker overlay is open.
     */
    private final Signal<Boolean> picking;
    private final Signal<String> selected;
    private final SceneEditState path;
    /**
     * Child scope of the current add view, or null outside it; async add callbacks capture it and
     * stop acting once it is disposed.
     */
    private Owner adding;
    private SceneNode addTrigger;
    private SceneNode selector;
    private SceneNode pathField;

    SettingsFontDialog(SettingsUi ui) {
        this.ui = ui;
        this.view = ui.context.domain().signal(View.NONE);
        this.ordinals = ui.context.domain().computed(ui.context.scope(), () -> {
            Map<Object, Integer> result = new IdentityHashMap<>();
            int ordinal = 0;
            for (SettingsModel.Source source : ui.model.sources().get()) result.put(source.identity(), ++ordinal);
            return result;
        });
        this.fileSource = ui.context.domain().signal(ui.configuration.builtinCandidates().isEmpty());
        this.picking = ui.context.domain().signal(false);
        List<String> builtin = ui.configuration.builtinCandidates();
        // Defaults the builtin choice to the first candidate, or to the empty string when none
        // exist, which keeps the builtin add command disabled.
        this.selected = ui.context.domain().signal(builtin.isEmpty() ? "" : builtin.get(0));
        this.path = new SceneEditState(ui.context.domain(), "");
    }

    void open() { show(View.LIST); }
    void end() { picking.set(false); show(View.NONE); }
    /**
     * Returns whether the request was handled. With the picker open, only the picker closes. From
     * ADD it goes back to LIST, and from LIST the dialog closes. In NONE it changes nothing and
     * returns false.
     */
    boolean closeRequested() {
        if (view.get() == View.NONE) return false;
        if (picking.get()) { picking.set(false); return true; }
        show(view.get() == View.ADD ? View.LIST : View.NONE);
        return true;
    }

    SceneNode build() {
        return SceneLayouts.overlay().add(listView()).add(addView());
    }

    /**
     * Disposing the previous add scope before switching makes pending add callbacks from that
     * visit ignore their results; only ADD gets a new scope, so each visit to the add view has its
     * own.
     */
    private void show(View target) {
        if (adding != null) adding.dispose();
        adding = target == View.ADD ? ui.context.scope().child() : null;
        view.set(target);
    }

    /**
     * Clears the path and resets the source type before showing the add view, so text and mode
     * from an earlier visit do not carry over; the builtin selection is kept.
     */
    private void startAdd() {
        path.reset("");
        fileSource.set(ui.configuration.builtinCandidates().isEmpty());
        show(View.ADD);
    }

    private SceneNode listView() {
        // Kept in a field because the same button sits in the header actions and is also handed to
        // the list dialog frame.
        addTrigger = ui.button("+ 添加来源", this::startAdd, SceneAppearance.Role.PRIMARY);
        SceneNode header = ui.inset(ui.stack(8)
                .add(SettingsLayout.split(ui, ui.heading("管理字体来源", 20), ui.actions(
                        ui.button("关闭", this::end, SceneAppearance.Role.GHOST))))
                .add(ui.text("按从上到下的顺序回退；拖动把手调整。更改保留在草稿中。", 13, true)
                        .bind(NodeBinding.value(() -> !ui.shortWindow.get() && !ui.model.sources().get().isEmpty(), SceneNode::visible)))
                .add(SettingsLayout.split(ui,
                        ui.text(ui::sourceCounts, 12, true)
                                .bind(NodeBinding.value(ui.shortWindow, (n, v) -> n.visible(!v))),
                        ui.actions(ui.button("恢复默认", ui.model::resetFonts, SceneAppearance.Role.GHOST), addTrigger)))
                .add(ui.line()), 16);
        // Sortable list with a single group over the model's sources, keyed by source identity. A
        // drop asks the model to move the dragged key before the target key. Both the reorder and
        // drop animations use the current spatial motion.
        SceneNode list = SceneSortable.create(ui.context, () -> Collections.singletonList(
                new SceneSortable.Group<>("fonts", ui.model.sources().get())), SettingsModel.Source::identity,
                key -> {
                    SceneNode rows = ui.inset(ui.scroll(ui.stack(8)), 16, 12);
                    return new SceneSortable.Container(rows, rows, SceneSortable.Layout.VERTICAL);
                },
                this::row, source -> row(source).content,
                move -> ui.model.moveBefore(move.key, move.beforeKey),
                () -> new SceneSortable.Options<SettingsModel.Source, Object>()
                        .reorderMotion(ui.motion.spatial.get()).dropMotion(ui.motion.spatial.get()))
                .size(Size.fill(1), Size.fill(1));
        SceneNode empty = ui.inset(ui.stack(12)
                .add(ui.heading("还没有字体来源", 16))
                .add(ui.text("空列表是合法配置。添加来源或恢复默认后，应用即可生效。", 13, true)), 20);
        // The list and the empty-state message bind to the same signal with opposite conditions,
        // so exactly one of them is visible.
        list.bind(NodeBinding.value(ui.model.sources(), (n, values) -> n.visible(!values.isEmpty())));
        empty.bind(NodeBinding.value(ui.model.sources(), (n, values) -> n.visible(values.isEmpty())));
        SceneNode body = ui.stack(0).size(Size.fill(1), Size.fill(1)).add(list).add(empty);
        SceneNode footer = ui.inset(ui.stack(8)
                .add(ui.line())
                .add(ui.errorText(ui.model.fontError()))
                .add(SettingsLayout.split(ui, ui.text("更改仍在草稿中，返回设置后应用。", 12, true),
                        ui.actions(ui.button("完成字体编辑", this::end, SceneAppearance.Role.OUTLINE)))), 16);
        return SettingsDialogFrame.create(ui, "管理字体来源", 936, 720, header, body, footer,
                () -> view.get() == View.LIST, addTrigger, this::closeRequested);
    }

    private SceneSortable.Row row(ReadableSignal<SettingsModel.Source> source) {
        SceneNode handle = SceneDragHandle.create(() -> ui.colors.get().source);
        SceneNode name = ui.text(() -> {
            // Looks up the position by identity; a source absent from the map gets no number
            // prefix, while position 3 formats as "03  ".
            Integer ordinal = ordinals.get().get(source.get().identity());
            String prefix = ordinal == null ? "" : String.format(Locale.ROOT, "%02d", ordinal) + "  ";
            // Declarations starting with builtin: are tagged as builtin; every other declaration
            // is tagged as a file.
            return prefix + ui.sourceName(source.get().declaration()) +
                    (source.get().declaration().startsWith("builtin:") ? " · 内置" : " · 文件");
        }, 14, false);
        SceneNode info = ui.stack(5).add(name).add(ui.path(() -> source.get().declaration(), 12));
        SceneNode up = move(source, -1, "↑", "上移");
        SceneNode down = move(source, 1, "↓", "下移");
        SceneNode remove = ui.action(() -> "移除", null, () -> ui.model.remove(source.get()), SceneAppearance.Role.GHOST);
        SceneNode details = SettingsLayout.split(ui, info, ui.actions(up, down, remove)).size(Size.fill(1), Size.natural());
        // The drag handle node is passed with the card to the sortable row as its drag handle.
        SceneNode content = ui.inset(ui.stack(12).axis(SceneNode.Axis.ROW).add(handle).add(details), 12);
        return new SceneSortable.Row(ui.card(content), handle);
    }

    private SceneNode move(ReadableSignal<SettingsModel.Source> source, int delta, String glyph, String label) {
        // Enabled only when the move stays inside the list: with three sources, up is disabled at
        // position 1 and down at position 3, and a source with no position disables both.
        SceneCommand command = SceneCommand.of(() -> {
            Integer ordinal = ordinals.get().get(source.get().identity());
            return ordinal != null && (delta < 0 ? ordinal > 1 : ordinal < ui.model.sources().get().size());
        }, () -> ui.model.move(source.get(), delta));
        // The accessible name joins the action label with the source name, so each arrow button
        // can be told apart.
        return ui.button(glyph, command, SceneAppearance.Role.GHOST)
                .bind(NodeBinding.semantics(() -> SceneSemantics.builder()
                        .name(label + " " + ui.sourceName(source.get().declaration())).build()));
    }

    private SceneNode addView() {
        SceneNode back = ui.button("返回字体来源", () -> show(View.LIST), SceneAppearance.Role.GHOST);
        SceneNode header = ui.inset(ui.stack(8, 4)
                .add(ui.actions(back, ui.button("关闭", this::end, SceneAppearance.Role.GHOST)))
                .add(ui.heading("添加字体来源", 20))
                .add(ui.text("先选择来源，再添加到列表末尾。", 13, true)
                        .bind(NodeBinding.value(ui.shortWindow, (n, v) -> n.visible(!v))))
                .add(ui.line()), 16, 8);
        // Radio choices write straight into fileSource; the builtin option's extra condition is
        // false whenever there are no builtin candidates.
        SceneRadioGroup<Boolean> types = SceneRadioGroup.create(ui.context, () -> Arrays.asList(
                new SceneRadioGroup.Option<>(false, () -> "内置来源", () -> !ui.configuration.builtinCandidates().isEmpty()),
                new SceneRadioGroup.Option<>(true, () -> "本地字体文件")), fileSource, fileSource::set,
                () -> ui.colors.get().source);
        // Options are rebuilt from the builtin candidates on each evaluation, showing the display
        // name while storing the raw declaration in selected.
        selector = SceneSelect.create(ui.context, () -> {
            List<SceneSelect.Option<String>> values = new ArrayList<SceneSelect.Option<String>>();
            for (String value : ui.configuration.builtinCandidates())
                values.add(new SceneSelect.Option<String>(value, () -> ui.sourceName(value)));
            return values;
        }, selected, selected::set, () -> "选择内置字体", () -> ui.colors.get().source);
        SceneNode builtinValue = ui.stack(10).add(selector).add(ui.path(selected, 12));
        // The builtin row and the file row bind to fileSource with opposite visibility, so only
        // the fields for the current mode show.
        SceneNode builtin = ui.fields.row(() -> "内置字体", () -> "",
                        new SceneField.Content(builtinValue, selector, null), () -> "", false)
                .bind(NodeBinding.value(fileSource, (n, v) -> n.visible(!v)));
        // Submitting the field goes straight to addFile, the same handler the add button uses in
        // file mode.
        pathField = SceneTextField.create(ui.context, path, () -> ui.colors.get().source
                        .withTextStyle(SettingsTypography.pathStyle(ui.px(14), ui.colors.get().text)), () -> false,
                this::addFile, SceneTextField.SubmitPolicy.CONFIRM, () -> "C:/Fonts/Example.ttf", false);
        SceneNode browse = ui.button("浏览字体文件", () -> picking.set(true), SceneAppearance.Role.OUTLINE);
        SceneNode file = ui.fields.row(() -> "字体文件路径", () -> "支持 ttf、otf、ttc、woff、woff2；应用前会检查字体来源。",
                        new SceneField.Content(ui.field(pathField), pathField, ui.actions(browse)),
                        () -> path.snapshot().get().error == null ? "" : path.snapshot().get().error, false)
                .bind(NodeBinding.value(fileSource, SceneNode::visible));
        SceneNode content = ui.inset(ui.stack(16, 8)
                .add(ui.fields.row(() -> "来源类型", () -> "", types.node(), () -> ""))
                .add(builtin).add(file)
                .add(ui.errorText(() -> ui.model.fontError().get())), 20, 8);
        // Enabled in file mode when the trimmed path is non-blank, and in builtin mode when a
        // candidate is selected.
        SceneCommand add = SceneCommand.of(() -> fileSource.get() ? !path.snapshot().get().text.trim().isEmpty() : !selected.get().isEmpty(), () -> {
            if (fileSource.get()) {
                addFile(path.request(true));
                return;
            }
            // Captures the current add scope and the selection. The guard given to the model holds
            // only while that scope lives, builtin mode is still chosen and the selection is
            // unchanged. A successful result returns to the list only if the scope is still live.
            Owner requestScope = adding;
            String declaration = selected.get();
            ui.model.add(declaration, () -> !requestScope.isDisposed() && !fileSource.get() &&
                    selected.get().equals(declaration)).thenAccept(result -> {
                if (!requestScope.isDisposed() && result.added()) show(View.LIST);
            });
        });
        SceneNode footer = ui.inset(ui.stack(8)
                .add(ui.line())
                .add(SettingsLayout.split(ui, ui.text("添加到草稿末尾，应用后生效。", 12, true)
                                .bind(NodeBinding.value(ui.shortWindow, (n, v) -> n.visible(!v))),
                        ui.actions(
                                ui.button("取消", () -> show(View.LIST), SceneAppearance.Role.GHOST),
                                ui.button("添加到末尾", add, SceneAppearance.Role.PRIMARY)))), 16, 8);
        // The repeat binding yields one item while picking is true and none otherwise, so the
        // picker is created on open and removed on close; choosing a file fills the path field and
        // clears picking.
        SceneNode pickerOwner = ui.stack(0).size(Size.fill(1), Size.fill(1))
                .bind(NodeBinding.repeat(() -> picking.get() ? Collections.singletonList(true) : Collections.emptyList(),
                        value -> value, value -> SceneFilePicker.create(ui.context, directory(), () -> ui.colors.get().source,
                                new SceneFilePicker.Options().filter("字体文件", "ttf,otf,ttc,woff,woff2"),
                        chosen -> {
                            path.reset(chosen.toString());
                            picking.set(false);
                        }, () -> picking.set(false))));
        return SettingsDialogFrame.create(ui, "添加字体来源", 936, 720, header,
                ui.scrollArea(content).node(), footer, () -> view.get() == View.ADD,
                ui.configuration.builtinCandidates().isEmpty() ? pathField : selector,
                this::closeRequested, pickerOwner);
    }

    /**
     * Starts the picker in the parent of the typed path after making it absolute and normalised,
     * so fonts/a.ttf gives the fonts directory under the working directory. Blank text, a path
     * with no parent, or text that Paths.get rejects with InvalidPathException (an
     * IllegalArgumentException) falls back to user.home, or to . if that property is unset.
     */
    private Path directory() {
        String raw = path.snapshot().get().text.trim();
        try {
            if (!raw.isEmpty()) {
                Path candidate = Paths.get(raw).toAbsolutePath().normalize();
                if (candidate.getParent() != null) return candidate.getParent();
            }
        } catch (IllegalArgumentException ignore) {
        }
        return Paths.get(System.getProperty("user.home", "."));
    }

    private void addFile(SceneEditState.Submission submission) {
        String value = submission.text.trim();
        // Rejects while the field is still composing input, so a half-entered path is never sent.
        if (path.snapshot().get().composing) {
            path.reject(submission, "请先完成正在输入的文字。");
            return;
        }
        if (value.isEmpty()) {
            path.reject(submission, "请输入字体文件路径。");
            return;
        }
        Owner request = adding;
        // Declarations get the file: prefix. The guard lets the model go ahead only while this add
        // scope lives, file mode is still selected and the edit state accepts the submission.
        ui.model.add("file:" + value, () -> !request.isDisposed() && fileSource.get()
                && path.accept(submission, value)).thenAccept(result -> {
            // Results that arrive after the add view was left are ignored; a failure with an empty
            // error string leaves the field unchanged.
            if (request.isDisposed()) return;
            if (result.added()) {
                show(View.LIST);
            } else if (!result.error().isEmpty()) {
                path.reject(submission, result.error());
            }
        });
    }
}
