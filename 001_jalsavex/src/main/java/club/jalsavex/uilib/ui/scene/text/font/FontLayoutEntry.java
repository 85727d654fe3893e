/*
 * Keeps one laid-out text geometry and a colored copy of it, recoloring only when the requested
 * styles change the paint.
 */
package club.jalsavex.uilib.ui.scene.text.font;

import club.jalsavex.uilib.ui.scene.text.AttributedText;
import club.jalsavex.uilib.ui.scene.text.StyleSpan;
import club.jalsavex.uilib.ui.scene.text.TextLayout;

/** 保存排版几何，并缓存按最近请求的颜色上色后的布局。 */
final class FontLayoutEntry {
    final TextLayout geometry;
    private AttributedText request;
    private TextLayout painted;

    FontLayoutEntry(TextLayout geometry) {
        this.geometry = geometry;
    }

    TextLayout paint(AttributedText text) {
        // An identical request object returns the cached result with no comparison.
        if (request == text) return painted;
        // A different text with matching colors becomes the new request, so a repeat of it hits
        // the identity check above.
        if (request != null && samePaint(request, text)) {
            request = text;
            return painted;
        }
        painted = geometry.withColors(text.baseStyle, value -> text.styleAt(value).color);
        request = text;
        return painted;
    }

    private static boolean samePaint(AttributedText left, AttributedText right) {
        // Only the base style, trailing color, span bounds and span colors are compared; the
        // characters of the text are not.
        if (!left.baseStyle.equals(right.baseStyle)
                || left.trailingStyle.color != right.trailingStyle.color
                || left.spans().size() != right.spans().size()) return false;
        for (int i = 0; i < left.spans().size(); i++) {
            StyleSpan a = left.spans().get(i);
            StyleSpan b = right.spans().get(i);
            if (a.logicalStart != b.logicalStart || a.logicalEnd != b.logicalEnd
                    || a.style.color != b.style.color) return false;
        }
        return true;
    }
}
