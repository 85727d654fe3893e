package club.jalsavex.uilib.ui.scene.control;

/**
 * 控件文字在横向空间不足时的处理方式。
 */
public enum SceneTextPolicy {
    /**
     * 换行显示。
     */
    WRAP,
    /**
     * 单行，放不下时显示省略号。
     */
    ELLIPSIS_SINGLE_LINE,
    /**
     * 允许文字超出分配盒。
     */
    OVERFLOW
}
