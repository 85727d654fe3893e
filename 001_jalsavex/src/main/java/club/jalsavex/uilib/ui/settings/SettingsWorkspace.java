/*
 * Builds the settings workspace page: a draft SettingsModel over the configuration feeds a
 * sectioned template, a status area, a wide-screen change ledger, a font dialog and two
 * confirmation dialogs, all layered in one overlay. Save, apply and discard are SceneCommands
 * whose enabled state is read from model and configuration signals. Close, Escape and reload
 * requests go through closeRequested and reloadRequested. When there is an unapplied draft or an
 * applied but unsaved change, those methods set the confirmation signal. For a close, they also
 * park the leave action in confirmedLeave until the dialog's primary button runs it.
 */
package club.jalsavex.uilib.ui.settings;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.control.SceneAppearance;
import club.jalsavex.uilib.ui.scene.control.SceneCommand;
import club.jalsavex.uilib.ui.scene.control.SceneIconButton;
import club.jalsavex.uilib.ui.scene.control.SceneNotice;
import club.jalsavex.uilib.ui.scene.control.ThemeMode;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.input.SceneKey;
import club.jalsavex.uilib.ui.scene.input.SceneShortcut;
import club.jalsavex.uilib.ui.scene.layout.SceneLayouts;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;

import java.util.ArrayList;
import java.util.List;

final class SettingsWorkspace {
    /**
     * Each constant's name() is the section key given to the template, and its title, description
     * and icon are what the template shows for that section.
     */
    private enum Section {
        APPEARANCE("外观", "设置工作区主题、字体回退顺序与文字样本。", SceneIconButton.Symbol.SLIDERS),
        INTERACTION("交互", "设置当前应用的滚轮距离。", SceneIconButton.Symbol.SLIDERS),
        PERFORMANCE("性能", "管理当前运行的绘制性能选项。", SceneIconButton.Symbol.SLIDERS),
        MINECRAFT("Minecraft 接入", "管理原版文字与 UILib 字体服务的接入。", SceneIconButton.Symbol.MONITOR),
        FILE("配置文件", "查看当前配置来源，显式保存或重新加载。", SceneIconButton.Symbol.FILE);

        final String title;
        final String description;
        final SceneIconButton.Symbol icon;

        Section(String title, String description, SceneIconButton.Symbol icon) {
            this.title = title;
            this.description = description;
            this.icon = icon;
        }
    }

    /**
     * Names the confirmation dialog that is open; each dialog frame is shown only while the signal
     * equals its own kind, so NONE hides both.
     */
    private enum Confirmation {
        NONE,
        CLOSE,
        RELOAD
    }

    private final SettingsUi ui;
    private final Runnable leave;
    private final Signal<Confirmation> confirmation;
    private final SceneCommand save;
    private final SceneCommand apply;
    private final SceneCommand discard;
    private final SettingsFontDialog fonts;
    /**
     * Holds the leave action while the CLOSE dialog waits; it is cleared on cancel, on a reload
     * request and just before it runs.
     */
    private Runnable confirmedLeave;

    SettingsWorkspace(ScenePageContext context, SettingsConfiguration configuration, Runnable leave) {
        this.leave = leave;
        SettingsModel model = new SettingsModel(configuration, context.scope());
        ui = new SettingsUi(context, configuration, model);
        confirmation = context.domain().signal(Confirmation.NONE);
        fonts = new SettingsFontDialog(ui);
        // Saving needs no file operation running, no unapplied draft and an applied value not yet
        // written, so a dirty draft disables saving until it is applied.
        save = SceneCommand.of(
                () -> !configuration.persisting().get() && !model.dirty().get() && model.unsaved().get(),
                model::save);
        // Apply stays disabled while the scroll step field reports an error, even if other fields
        // changed.
        apply = SceneCommand.of(
                () -> model.dirty().get() && model.scrollStepError().get().isEmpty(),
                model::apply);
        discard = SceneCommand.of(model.dirty(), model::discard);
    }

    SceneNode build() {
        SettingsTemplate template = new SettingsTemplate(() -> "QZ UILib / 工作区设置")
                .description(() -> "管理界面外观、字体来源、滚轮交互、绘制性能与当前宿主的本地配置。")
                .theme(() -> ui.colors.get().source)
                .labels(() -> "返回", () -> "设置分类")
                .onClose(() -> closeRequested(leave))
                .headerAction(
                        () -> ui.model.theme().get().isDark() ? "浅色模式" : "深色模式",
                        SceneIconButton.Symbol.THEME,
                        SceneCommand.of(() -> true, () -> ui.model.setTheme(ui.model.theme().get().isDark()
                                ? ThemeMode.LIGHT : ThemeMode.DARK)))
                .feedback(context -> status())
                .aside(context -> ledger())
                .action(() -> "放弃编辑", discard, false)
                .action(() -> "保存到文件", save, false)
                .action(() -> "应用全部更改", apply, true);
        // Only sections allowed by the configuration are registered, and each shows an unapplied
        // badge whenever its draft differs from the live snapshot.
        for (Section target : sections())
            template.section(target.name(), () -> target.title, () -> target.description, target.icon,
                    () -> changed(target) ? "未应用" : "",
                    context -> fields(target));
        return SceneLayouts.overlay()
                .add(template.create(ui.context))
                .add(fonts.build())
                .add(confirmDialog(Confirmation.CLOSE))
                .add(confirmDialog(Confirmation.RELOAD))
                .onEscape(() -> {
                    // Escape takes the same path as the close button, so an open font dialog or
                    // confirmation is dismissed before the page itself can be left.
                    closeRequested(leave);
                    return true;
                })
                .bind(NodeBinding.shortcuts(SceneShortcut.Scope.PAGE,
                        SceneShortcut.primary(SceneKey.S, save)))
                .own(ui.scope);
    }

    private SceneNode fields(Section target) {
        return switch (target) {
            case APPEARANCE -> new SettingsAppearanceSection(ui, fonts::open).build();
            case INTERACTION -> SettingsInteractionSection.build(ui);
            case PERFORMANCE -> SettingsPerformanceSection.build(ui);
            case MINECRAFT -> SettingsMinecraftSection.build(ui);
            case FILE -> SettingsFileSection.build(ui, this::reloadRequested);
            default -> throw new IllegalArgumentException("未知设置分类：" + target);
        };
    }

    /**
     * APPEARANCE and FILE are always present and keep first and last place; for example, with
     * scrolling and Minecraft support but no batching, the list is APPEARANCE, INTERACTION,
     * MINECRAFT, FILE.
     */
    private List<Section> sections() {
        List<Section> available = new ArrayList<>();
        available.add(Section.APPEARANCE);
        if (ui.configuration.hasScrolling()) available.add(Section.INTERACTION);
        if (ui.configuration.hasBatching()) available.add(Section.PERFORMANCE);
        if (ui.configuration.hasMinecraft()) available.add(Section.MINECRAFT);
        available.add(Section.FILE);
        return available;
    }

    /**
     * Compares the draft with the current live snapshot, field by field for each section; FILE has
     * no draft fields and always reports false.
     */
    private boolean changed(Section target) {
        SettingsConfiguration.Snapshot live = ui.configuration.current();
        if (target == Section.MINECRAFT) return ui.model.replace().get() != live.replace();
        if (target == Section.INTERACTION) return ui.model.scrollStepChanged();
        if (target == Section.PERFORMANCE)
            return ui.model.aggressiveBatching().get() != live.aggressiveBatching();
        if (target == Section.APPEARANCE)
            return ui.model.theme().get() != live.theme()
                    || !ui.declarations().equals(live.candidates());
        return false;
    }

    /**
     * Two notices are revealed independently: one when the live configuration changed under the
     * draft, one while the configuration holds a non-empty resource error.
     */
    private SceneNode notices() {
        SceneNode external = ui.card(ui.inset(ui.stack(8)
                .add(ui.heading("当前生效配置已变化", 14))
                .add(ui.text("你的草稿已保留。可以继续编辑并应用，或放弃草稿以采用当前值。", 13, true))
                .add(ui.actions(ui.button("放弃草稿并同步", ui.model::discard, SceneAppearance.Role.GHOST))),
                14));
        SceneNode resource = ui.stack(6)
                .add(ui.heading("字体资源更新失败", 14))
                .add(ui.errorText(ui.configuration.resourceError()))
                .add(ui.text("当前配置值保持已发布状态。修正来源后重新应用或从文件加载。", 12, true));
        return ui.stack(12)
                .add(ui.motion.reveal(external, ui.model.externalChanged()))
                .add(ui.motion.reveal(resource, () -> !ui.configuration.resourceError().get().isEmpty()));
    }

    private SceneNode status() {
        return ui.stack(5)
                .add(ui.text(this::stage, 14, false))
                .add(ui.text(this::stageDescription, 12, true))
                .add(notices())
                .add(operationFeedback());
    }

    /**
     * Checks run in priority order: a running file operation hides draft state, and a dirty draft
     * hides the unsaved flag, so persisting plus dirty still reads as file activity.
     */
    private String stage() {
        if (ui.configuration.persisting().get()) return "正在读写配置文件";
        if (ui.model.dirty().get()) return "有未应用的更改";
        return ui.model.unsaved().get() ? "已应用，未保存" : "已保存";
    }

    private String stageDescription() {
        if (ui.configuration.persisting().get()) return "文件操作在后台进行，可以继续编辑。";
        // The hint says to apply before saving because the save command stays disabled while the
        // draft is dirty.
        if (ui.model.dirty().get())
            return ui.changes() + " · 先应用更改，才能保存到文件";
        return ui.model.unsaved().get()
                ? "当前运行使用新值；保存后写入文件。" : "当前运行与最近读取或保存的值一致。";
    }

    /**
     * Success feedback is copied into a local signal through a transient binding with a timeout of
     * 3000000000L and hidden again once the message is empty. Failed feedback maps to null, so it
     * never reaches the success notice and shows only through operationError.
     */
    private SceneNode operationFeedback() {
        Signal<String> transientMessage = ui.context.domain().signal("");
        ReadableSignal<SettingsModel.Feedback> feedback = ui.model.feedback();
        SceneNode success = SceneNotice.create(ui.context, () -> ui.colors.get().source,
                        () -> new SceneNotice.Message(SceneNotice.Kind.SUCCESS, "", transientMessage.get()))
                .bind(NodeBinding.transientValue(
                        () -> feedback.get() == null || !feedback.get().success ? null : feedback.get(),
                        3000000000L,
                        (node, value) -> transientMessage.set(value == null ? "" : value.text)));
        return ui.stack(5)
                .add(SceneNotice.create(ui.context, () -> ui.colors.get().source,
                        () -> operationError().isEmpty() ? null
                                : new SceneNotice.Message(SceneNotice.Kind.ERROR, "", operationError())))
                .add(ui.motion.reveal(success, () -> !transientMessage.get().isEmpty()));
    }

    /**
     * A model error outranks a failed feedback message; an empty result makes the error notice
     * supplier return null.
     */
    private String operationError() {
        String error = ui.model.error().get();
        if (!error.isEmpty()) return error;
        SettingsModel.Feedback feedback = ui.model.feedback().get();
        return feedback == null || feedback.success ? "" : feedback.text;
    }

    /**
     * The ledger is visible only when the viewport is at least ui.px(1440) wide and the window is
     * not flagged short. Its font line appears only while the draft declarations differ from the
     * live candidates.
     */
    private SceneNode ledger() {
        SceneNode content = ui.stack(12)
                .add(ui.heading("本次更改", 14))
                .add(ui.line())
                .add(ui.text(() -> ui.model.dirty().get() ? ui.changes() : "暂无未应用的更改",
                        13,
                        true))
                .add(ui.motion.reveal(ui.text(this::fontDifference, 12, true),
                        () -> !ui.declarations().equals(ui.configuration.current().candidates())))
                .add(ui.text("应用后更新当前运行\n保存后写入文件", 12, true));
        return ui.inset(content, 8)
                .clip(true)
                .bind(NodeBinding.value(
                        () -> ui.context.viewportWidth().get() >= ui.px(1440) && !ui.shortWindow.get(),
                        SceneNode::visible));
    }

    /**
     * Counts come from the live candidates and the draft sources: 3 live and 4 draft give "3 → 4".
     * Equal counts can only mean a reorder or a content change, hence the other wording.
     */
    private String fontDifference() {
        int live = ui.configuration.current().candidates().size();
        int draft = ui.model.sources().get().size();
        return live == draft ? "字体来源：顺序或内容已调整" : "字体来源：" + live + " → " + draft + " 个";
    }

    /**
     * Dismissal runs in layers. The font dialog goes first, and a true result means it handled the
     * request. Next, an open confirmation is cancelled rather than leaving. With no dirty draft
     * and nothing unsaved, the action runs at once. Otherwise, for example with applied but
     * unsaved values, the action is parked and the CLOSE dialog opens.
     */
    void closeRequested(Runnable action) {
        if (fonts.closeRequested()) return;
        if (confirmation.get() != Confirmation.NONE) {
            cancelConfirmation();
            return;
        }
        if (!ui.model.dirty().get() && !ui.model.unsaved().get()) {
            action.run();
            return;
        }
        confirmedLeave = action;
        confirmation.set(Confirmation.CLOSE);
    }

    void reloadRequested() {
        // Ending the font dialog and clearing any parked leave action first means a reload cannot
        // later trigger a stale close.
        fonts.end();
        confirmedLeave = null;
        // Clean state reloads straight away; otherwise the RELOAD dialog asks before file values
        // replace the draft and applied-but-unsaved changes.
        if (!ui.model.dirty().get() && !ui.model.unsaved().get()) {
            confirmation.set(Confirmation.NONE);
            ui.model.reload();
            return;
        }
        confirmation.set(Confirmation.RELOAD);
    }

    private void cancelConfirmation() {
        confirmedLeave = null;
        confirmation.set(Confirmation.NONE);
    }

    private SceneNode confirmDialog(Confirmation kind) {
        SceneNode cancel = ui.button("继续编辑", this::cancelConfirmation, SceneAppearance.Role.OUTLINE);
        SceneNode action = ui.button(kind == Confirmation.CLOSE ? "不保存并离开" : "放弃更改并加载",
                () -> {
                    // The parked action is read and cleared, and the dialog is hidden, before
                    // anything runs, so a leave action that reopens this page cannot see a stale
                    // confirmation.
                    Runnable destination = confirmedLeave;
                    confirmedLeave = null;
                    confirmation.set(Confirmation.NONE);
                    if (kind == Confirmation.CLOSE) {
                        // Only the unapplied draft is discarded; values already applied stay live
                        // and are not saved.
                        ui.model.discard();
                        destination.run();
                    } else {
                        ui.model.reload();
                    }
                }, SceneAppearance.Role.PRIMARY);
        SceneNode header = ui.inset(ui.stack(0)
                .add(ui.heading(kind == Confirmation.CLOSE ? "离开配置工作区？" : "从文件重新加载？",
                        20)), 20);
        SceneNode body = ui.inset(ui.stack(12)
                .add(ui.text(kind == Confirmation.CLOSE
                        ? "未应用的草稿将被放弃；已经应用的值保留在当前运行中。离开不会保存文件。"
                        : "未应用的草稿及已应用但未保存的更改，将被文件中的配置替换。不会保存文件。",
                        14, true)), 20);
        // The frame is shown only while the signal equals this dialog's kind, with cancel passed
        // as its secondary control and cancelConfirmation as its dismiss path.
        return SettingsDialogFrame.create(ui,
                kind == Confirmation.CLOSE ? "离开配置工作区" : "重新加载配置",
                540, 310, header, ui.scroll(body), ui.inset(ui.actions(cancel, action), 16),
                () -> confirmation.get() == kind, cancel, this::cancelConfirmation);
    }
}
