package club.jalsavex.uilib.ui.scene.text;

import club.jalsavex.uilib.ui.scene.text.math.MathFont;

/** Text measurement contract. */
public interface SceneTextMeasurer {
    /**
     * Hook to adjust a style before measuring; the default returns it unchanged.
     */
    default TextStyle resolveStyle(TextStyle style) { return style; }

    /** Resolves math font resources for the style; the default provides none. */
    default MathFont mathFont(TextStyle style) { return null; }
    /** Measures text wrapped to the given width. */
    TextLayout layout(String text, TextStyle style, int maxWidth);

    default TextLayout layout(java.lang.String text, TextStyle style, int maxWidth, TextPolicy policy) {
        // Only NORMAL falls back to the plain layout. Every other policy throws unless an
        // implementation overrides this.
        if (!TextPolicy.NORMAL.equals(policy)) throw new UnsupportedOperationException("此 measurer 尚不支持组件文本策略");
        return layout(text, style, maxWidth);
    }

    /** Measures attributed text; unsupported unless an implementation overrides it. */
    default TextLayout layout(AttributedText text, float maxWidth, TextPolicy policy) {
        throw new UnsupportedOperationException("此measurer尚不支持属性文本");
    }
}
