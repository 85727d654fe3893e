/*
 * Supplies the UI body-text font chain, built once at class load: the bundled UI face followed by
 * FontTextService's default sources. An IOException while building it becomes
 * ExceptionInInitializerError, so the class fails to initialize.
 */
package club.jalsavex.uilib.ui.scene.text.font;

import club.jalsavex.uilib.ui.scene.text.TextStyle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 设置 UI 正文字体链：内置 UI face 后接默认字体。 */
public final class UiFontSources {
    private static final List<FontSource> SANS = load();

    private UiFontSources() {}

    public static List<FontSource> sans() { return SANS; }

    public static TextStyle style(TextStyle base) {
        // Only a style with no explicit candidates and the font name "default" is rewritten to
        // font "uilib-ui", with every other field copied; any other style is returned unchanged.
        if (base.candidates() == null && "default".equals(base.font)) {
            return new TextStyle("uilib-ui", base.logicalEm, base.color, null,
                base.effects, base.decoration, base.fontStyle, base.baselineShift,
                base.letterSpacing, base.highlightColor, base.defaultHighlightColor,
                base.script);
        }
        return base;
    }

    private static List<FontSource> load() {
        try {
            ArrayList<FontSource> sources = new ArrayList<>();
            sources.add(FontSource.resource("uilib-settings-ui", 1L,
                UiFontSources.class.getClassLoader(), "assets/qz_uilib/fonts/ui/NotoSansSC-VF.ttf",
                false, Collections.emptySet()));
            sources.addAll(FontTextService.defaultSources(
                UiFontSources.class.getClassLoader(), 1L));
            return Collections.unmodifiableList(sources);
        } catch (IOException failure) { throw new ExceptionInInitializerError(failure); }
    }
}
