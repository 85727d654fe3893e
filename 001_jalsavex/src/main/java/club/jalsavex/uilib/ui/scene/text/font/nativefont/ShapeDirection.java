package club.jalsavex.uilib.ui.scene.text.font.nativefont;

/** 后端公开的整形方向。 */
public enum ShapeDirection { LTR, RTL }
