/*
 * Two-value theme enum, where isDark picks both the saved config string and SceneTheme.dark() over
 * SceneTheme.light().
 */
package club.jalsavex.uilib.ui.scene.control;

/**
 * UILib支持的两套全局主题模式。
 */
public enum ThemeMode {
    /** 浅色主题。 */
    LIGHT,
    /** 深色主题。 */
    DARK;

    /**
     * 判定当前模式是否为深色主题。
     */
    public boolean isDark() {
        return this == DARK;
    }

    /**
     * 返回该模式对应的场景主题。
     */
    public SceneTheme sceneTheme() {
        return isDark() ? SceneTheme.dark() : SceneTheme.light();
    }
}
