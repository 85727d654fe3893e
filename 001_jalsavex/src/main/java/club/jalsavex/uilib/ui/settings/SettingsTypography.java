/*
 * Supplies the text style for settings path labels, using a fixed style name plus the caller's
 * size and color.
 */
package club.jalsavex.uilib.ui.settings;

import club.jalsavex.uilib.ui.scene.text.TextStyle;

/** 为设置专属文本构造字体样式。 */
final class SettingsTypography {
    private SettingsTypography() {
    }

    /**
     * 创建路径标签使用的文本样式。
     */
    static TextStyle pathStyle(int em, int color) {
        return new TextStyle("settings-path", em, color);
    }
}
