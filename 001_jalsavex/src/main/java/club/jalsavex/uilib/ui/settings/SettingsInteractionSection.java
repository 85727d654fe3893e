/*
 * Builds the interaction settings section: a scroll-distance text field whose input, setter and
 * error all come from the settings model, a note on when the value takes effect, and a button that
 * resets interaction values through the model.
 */
package club.jalsavex.uilib.ui.settings;

import club.jalsavex.uilib.ui.scene.control.SceneAppearance;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

final class SettingsInteractionSection {
    static SceneNode build(SettingsUi ui) {
        return ui.stack(20, 12)
                .add(ui.fields.text(() -> "滚轮距离",
                        () -> "每格滚轮移动的像素距离；数值越大，滚动越远。",
                        ui.model.scrollStepInput(), ui.model::setScrollStepInput, () -> true,
                        ui.model.scrollStepError()))
                .add(ui.text("应用后所有页面生效，保存后重启保留；独立设置步长的控件保留自身值。", 12, true))
                .add(ui.actions(ui.button("恢复默认距离", ui.model::resetInteraction, SceneAppearance.Role.OUTLINE)));
    }

    private SettingsInteractionSection() {}
}
