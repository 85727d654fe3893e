/*
 * Builds the shared outer frame of settings dialogs by passing header, body, footer, initial node,
 * cancel action and attached nodes to SceneDialog.create, using the ui's context and palette.
 */
package club.jalsavex.uilib.ui.settings;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.control.SceneDialog;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

/** 设置对话框的公共外框。 */
final class SettingsDialogFrame {
    static SceneNode create(
            SettingsUi ui,
            String name,
            int width,
            int height,
            SceneNode header,
            SceneNode body,
            SceneNode footer,
            ReadableSignal<Boolean> visible,
            SceneNode initial,
            Runnable cancel,
            SceneNode... attached) {
        // Colours and options are passed as suppliers, so the palette and the sizes run through
        // ui.px are read when the dialog asks rather than fixed at creation.
        return SceneDialog.create(
                ui.context,
                () -> ui.colors.get().source,
                visible,
                () -> new SceneDialog.Options(name,
                        ui.px(width),
                        ui.px(height),
                        ui.px(12)),
                new SceneDialog.Content(header, body, footer, initial, cancel, attached));
    }

    private SettingsDialogFrame() {
    }
}
