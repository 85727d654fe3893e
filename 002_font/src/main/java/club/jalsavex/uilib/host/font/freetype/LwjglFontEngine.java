/*
 * Gives each session request a fresh NativeFontService; IsolatedFontEngine creates this class
 * reflectively through its binding loader.
 */
package club.jalsavex.uilib.host.font.freetype;

import club.jalsavex.uilib.ui.scene.text.font.nativefont.FontEngine;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.FontSession;

public final class LwjglFontEngine implements FontEngine {
    @Override public FontSession openSession() { return new NativeFontService(); }
}
