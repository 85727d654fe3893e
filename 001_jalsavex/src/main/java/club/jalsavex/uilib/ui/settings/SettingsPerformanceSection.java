/*
 * Builds the performance settings section: a toggle bound to the model's aggressive batching
 * draft, a note that applying affects the running session and saving affects the next start, and a
 * reset-to-default button.
 */
package club.jalsavex.uilib.ui.settings;

import club.jalsavex.uilib.ui.scene.control.SceneAppearance;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

/**
 * 性能设置分区。
 */
final class SettingsPerformanceSection {
    static SceneNode build(SettingsUi ui) {
        return ui.stack(20)
                .add(ui.fields.toggle(() -> "激进合批",
                        () -> "将同一批次中状态兼容的内容集中绘制，减少纹理切换。可能改变重叠文字、阴影"
                                + "和透明内容的覆盖顺序。默认关闭。", ui.model.aggressiveBatching(),
                        ui.model::setAggressiveBatching, () -> true, () -> ""))
                .add(ui.line())
                .add(ui.text("应用后更新当前运行选项；保存后用于下次启动。", 13, true))
                .add(ui.actions(ui.button("恢复默认", ui.model::resetPerformance,
                        SceneAppearance.Role.GHOST)));
    }

    /**
     * No instances; only the static build method is used.
     */
    private SettingsPerformanceSection() {
    }
}
