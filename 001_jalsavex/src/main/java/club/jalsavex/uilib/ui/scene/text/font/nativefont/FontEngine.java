/*
 * Backend entry point; its only operation opens a font session.
 */
package club.jalsavex.uilib.ui.scene.text.font.nativefont;

/** 字体引擎后端。 */
public interface FontEngine {
    FontSession openSession();
}
