/*
 * Builds the file panel of the settings screen: a path field seeded from the configuration, format
 * and save notes, an unsaved-state line, and a reload button that runs the caller's callback.
 * Below these comes a summary of the values currently in effect. Text that must track state is
 * passed as suppliers, so it re-reads the model and configuration on each evaluation. Which
 * summary rows exist is fixed when the panel is built.
 */
package club.jalsavex.uilib.ui.settings;

import club.jalsavex.uilib.ui.scene.control.SceneAppearance;
import club.jalsavex.uilib.ui.scene.control.SceneField;
import club.jalsavex.uilib.ui.scene.control.SceneTextField;
import club.jalsavex.uilib.ui.scene.edit.SceneEditState;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;

final class SettingsFileSection {
    static SceneNode build(SettingsUi ui, Runnable reload) {
        // The field's text is copied from the configuration path once, here; a later change of the
        // configured path does not update it.
        SceneEditState path = new SceneEditState(ui.context.domain(), ui.configuration.path().toString());
        // The style supplier re-reads the color signal each time, so the field follows theme
        // changes; the submit handler does nothing with the value.
        SceneNode pathField = SceneTextField.create(ui.context, path, () -> ui.colors.get().source
                .withTextStyle(SettingsTypography.pathStyle(ui.px(13), ui.colors.get().text)),
                () -> true, value -> {}, SceneTextField.SubmitPolicy.CONFIRM, () -> "", false);
        SceneNode file = ui.stack(12)
                .add(ui.fields.row(() -> "文件路径", () -> "",
                        new SceneField.Content(ui.field(pathField), pathField, null), () -> "", false))
                .add(ui.text("文件格式：UTF-8 YAML", 12, true))
                .add(ui.text(() -> ui.model.unsaved().get() ? "当前生效配置尚未保存" : "当前生效配置与最近读取或保存的值一致", 13, false))
                .add(ui.text("保存沿配置核心保留用户注释。", 12, true))
                .add(ui.actions(ui.button("从文件重新加载", reload, SceneAppearance.Role.OUTLINE)))
                .add(ui.text("使用文件中的值替换当前运行；有未应用或未保存的更改时会先确认。", 12, true))
                .add(ui.errorText(ui.model.fileError()));
        SceneNode current = ui.stack(8)
                .add(ui.text(() -> "全局主题：" + (ui.configuration.current().theme().isDark() ? "深色" : "浅色"), 13, false));
        // Each optional row is added only if the configuration reports that feature at build time;
        // a feature reported later gets no row from this panel.
        if (ui.configuration.hasScrolling()) current.add(ui.text(() -> "每格滚轮距离：" + ui.configuration.current().scrollStep() + " 像素", 13, true));
        if (ui.configuration.hasMinecraft()) current.add(ui.text(() -> "接管原版文字绘制：" + (ui.configuration.current().replace() ? "开启" : "关闭"), 13, true));
        if (ui.configuration.hasBatching()) current.add(ui.text(() -> "激进合批：" + (ui.configuration.current().aggressiveBatching() ? "开启" : "关闭"), 13, true));
        current.add(ui.text(() -> ui.configuration.current().candidates().isEmpty() ? "未配置字体候选（空列表）" : "字体候选", 13, true));
        // All font candidates are joined with newlines into one path text; an empty list yields an
        // empty string, and the label above reports that case.
        SceneNode fonts = ui.stack(10).add(ui.path(() -> String.join("\n", ui.configuration.current().candidates()), 12));
        // The scroll box height follows the scale signal: at scale 1.5 it is Math.round(300.0f) =
        // 300, at scale 1.25 it is 250.
        current.add(ui.scroll(fonts).bind(NodeBinding.value(ui.scale,
                (n, s) -> n.size(Size.fill(1), Size.fixed(Math.round(200.0f * s))))));
        return ui.stack(24).add(file).add(ui.line())
                .add(ui.heading("当前生效值", 16)).add(ui.text("只读表示；未应用草稿不显示在这里。", 12, true)).add(current);
    }

    private SettingsFileSection() {}
}
