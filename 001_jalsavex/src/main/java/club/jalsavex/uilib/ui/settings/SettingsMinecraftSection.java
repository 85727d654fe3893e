/*
 * Builds the Minecraft section as a stacked column: a toggle bound to the model's replace flag, a
 * divider, explanatory text, a line showing the host default, and a ghost button that resets these
 * settings through the model.
 */
package club.jalsavex.uilib.ui.settings;

import club.jalsavex.uilib.ui.scene.control.SceneAppearance;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

final class SettingsMinecraftSection {
    static SceneNode build(SettingsUi u) {
        return u.stack(20).add(u.fields.toggle(() -> "接管原版文字绘制", () ->
                        "聊天、原版界面等文字入口使用 UILib 字体服务。", u.model.replace(),
                        u.model::setReplace, () -> true, () -> "")).add(u.line())
                .add(u.text("UILib 页面始终使用自身的字体与绘制服务。此选项只控制原版文字适配。", 13, true))
                .add(u.text("应用后更新当前运行选项；保存后用于下次启动。", 13, true))
                .add(u.text(() -> "宿主默认：" + (u.configuration.defaultReplace() ? "开启" : "关闭"), 12, true))
                .add(u.actions(u.button("恢复默认", u.model::resetMinecraft, SceneAppearance.Role.GHOST)));
    }

    private SettingsMinecraftSection() { }
}
