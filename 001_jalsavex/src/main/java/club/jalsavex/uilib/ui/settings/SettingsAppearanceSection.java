/*
 * Builds the appearance settings section: a light or dark theme choice that writes to the model, a
 * font source summary with a button running the supplied manage action, and an editable text
 * sample drawn with the applied fonts. The model's draft font declarations are compared with the
 * applied configuration to show a pending notice, while the sample follows only the applied
 * candidates.
 */
package club.jalsavex.uilib.ui.settings;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.control.SceneAppearance;
import club.jalsavex.uilib.ui.scene.control.SceneField;
import club.jalsavex.uilib.ui.scene.control.SceneGrid;
import club.jalsavex.uilib.ui.scene.control.SceneTextArea;
import club.jalsavex.uilib.ui.scene.control.SceneTextField;
import club.jalsavex.uilib.ui.scene.control.SceneTheme;
import club.jalsavex.uilib.ui.scene.control.ThemeMode;
import club.jalsavex.uilib.ui.scene.edit.SceneEditState;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.text.TextStyle;

import java.util.Collections;

/**
 * 外观设置分区：界面主题、字体来源与文字样本。
 */
final class SettingsAppearanceSection {
    /**
     * Mixes Chinese and English so both scripts are previewed; the reset button restores it.
     */
    private static final String SAMPLE = "每一种语言，都值得被认真呈现。\nGood typography makes a difference.";
    private final SettingsUi ui;
    /**
     * Run by the manage font sources button; this class only passes it on.
     */
    private final Runnable manage;

    SettingsAppearanceSection(SettingsUi ui, Runnable manage) {
        this.ui = ui;
        this.manage = manage;
    }

    SceneNode build() {
        SceneNode choices = SceneGrid.create(ui.context,
                        () -> new SceneGrid.Policy(ui.px(220), ui.px(16), ui.px(12)))
                .add(SettingsStyle.themeChoice(ui, "浅色外观", false, () -> ui.model.setTheme(ThemeMode.LIGHT)))
                .add(SettingsStyle.themeChoice(ui, "深色外观", true, () -> ui.model.setTheme(ThemeMode.DARK)));
        SceneNode theme = ui.fields.row(() -> "界面主题", () -> "设置页即时预览；应用后全局生效，保存后重启保留。",
                choices, () -> "");
        SceneNode summary = ui.stack(6)
                .add(ui.text(() -> {
                    // Names only the first source, the one tried first; a declaration starting
                    // with builtin: is labelled built-in and any other as a file.
                    if (ui.model.sources().get().isEmpty()) return "未配置字体候选";
                    String declaration = ui.model.sources().get().get(0).declaration();
                    return ui.sourceName(declaration) + (declaration.startsWith("builtin:") ? " · 内置" : " · 文件");
                }, 15, false))
                .add(ui.text(ui::sourceCounts, 12, true))
                .add(ui.motion.reveal(ui.text("字体来源草稿 · 应用后生效", 12, true),
                        () -> !ui.declarations().equals(ui.configuration.current().candidates())));
        SceneNode fonts = ui.fields.row(() -> "字体来源",
                () -> "按顺序尝试；当前来源缺少字形时，继续使用下一个来源。",
                new SceneField.Content(summary, summary, ui.actions(
                        ui.button("管理字体来源", manage, SceneAppearance.Role.OUTLINE))),
                ui.model.fontError(), false);
        return ui.stack(20, 12).add(theme).add(ui.line()).add(fonts).add(ui.line()).add(sample());
    }

    private SceneNode sample() {
        SceneEditState sample = new SceneEditState(ui.context.domain(), SAMPLE, SceneEditState.Mode.MULTI_LINE);
        // Rebuilt from the colors signal on each read, using the default family at 18 scaled
        // pixels and the theme's text color.
        ReadableSignal<SceneTheme> theme = () -> ui.colors.get().source
                .withTextStyle(new TextStyle("default", ui.px(18), ui.colors.get().text));
        SceneNode editor = SceneTextArea.create(ui.context, sample, theme, () -> false,
                        state -> sample.accept(state, state.text), SceneTextField.SubmitPolicy.CONFIRM,
                        () -> SceneTextArea.TabMode.NAVIGATE,
                        false)
                .bind(NodeBinding.value(ui.scale, (node, scale) -> node.size(
                        Size.fill(1),
                        Size.fixed(Math.round(100F * scale)))));
        SceneNode field = ui.field(editor);
        SceneNode unavailable = ui.text("未配置生效字体来源，当前没有可用的文字样本。", 14, true);
        // Only one of field and unavailable is a child at a time, so the context owns both and
        // destroys them with itself.
        ui.context.own(field::destroy);
        ui.context.own(unavailable::destroy);
        // Shows the unavailable message while the applied configuration has no candidates; draft
        // changes do not switch it until applied.
        SceneNode display = ui.stack(0).bind(NodeBinding.children(() ->
                Collections.singletonList(ui.configuration.current().candidates().isEmpty()
                        ? unavailable : field)));
        // Reset puts SAMPLE back into the edit state; edits are never saved.
        return ui.fields.row(() -> "文字样本",
                () -> "使用当前生效字体；内容不会保存，字体草稿应用后才会改变这里。",
                new SceneField.Content(display, editor, ui.actions(ui.button("重置",
                        () -> sample.reset(SAMPLE), SceneAppearance.Role.GHOST))),
                () -> "", false);
    }
}
