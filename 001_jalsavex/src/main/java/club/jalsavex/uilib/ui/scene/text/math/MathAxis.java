package club.jalsavex.uilib.ui.scene.text.math;

/**
 * 坐标轴方向。
 */
public enum MathAxis {
    /** 横线或水平边界线。 */
    HORIZONTAL,
    /** 竖线或竖直边界线。 */
    VERTICAL
}
