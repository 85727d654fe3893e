/*
 * Caches text layouts from a delegate SceneTextMeasurer and keeps at most 16 of them, dropping the
 * least recently used. Each layout is keyed by its content, the layout-relevant part of its style,
 * its width and its policy. A caller announces the current measure revision through
 * prepareRevision, and a new revision empties the cache. On a hit, the stored PaintEntry recolors
 * the cached layout when the paint declaration differs, so a color-only change reuses the line
 * breaking. On a miss, the delegate lays out the text and the result is stored with the
 * declaration it was built for. Style resolution and math fonts pass straight through.
 */
package club.jalsavex.uilib.ui.scene.layout;

import club.jalsavex.uilib.ui.scene.text.AttributedText;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;
import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.TextPolicy;
import club.jalsavex.uilib.ui.scene.text.TextStyle;
import club.jalsavex.uilib.ui.scene.text.math.MathFont;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Bounded, access-ordered cache of text layouts in front of a delegate
 * measurer. It is cleared whenever the measure revision changes; cached
 * layouts are recolored when the paint declaration differs.
 */
final class BatchTextMeasurer implements SceneTextMeasurer {
    private static final int MAX_REQUESTS = 16;

    private final SceneTextMeasurer delegate;
    /**
     * The true access-order flag makes get move a hit to the end, so the first key in iteration
     * order is always the least recently used one.
     */
    private final Map<Request, PaintEntry> layouts = new LinkedHashMap<>(
            MAX_REQUESTS, 0.75F, true);
    private boolean revisionKnown;
    private long measureRevision;

    BatchTextMeasurer(SceneTextMeasurer delegate) { this.delegate = delegate; }

    /**
     * Clears remembered layouts when the given revision differs from the
     * last one seen.
     */
    void prepareRevision(long revision) {
        // The first call always clears because no revision is known yet. After revision 5, calling
        // again with 5 keeps the entries, while calling with 6 clears them.
        if (!revisionKnown || measureRevision != revision) resetRequests();
        revisionKnown = true;
        measureRevision = revision;
    }

    private void remember(Request request, TextLayout layout,
            Object paintDeclaration) {
        layouts.put(request, new PaintEntry(layout, paintDeclaration));
        // Evicts from the head of the access order until the map holds MAX_REQUESTS entries again.
        // A single put adds at most one key, so this removes at most one.
        while (layouts.size() > MAX_REQUESTS) {
            Request eldest = layouts.keySet().iterator().next();
            layouts.remove(eldest);
        }
    }

    void resetRequests() {
        layouts.clear();
    }
    @Override public TextStyle resolveStyle(TextStyle style) {
        return delegate.resolveStyle(style);
    }
    @Override public MathFont mathFont(TextStyle style) {
        return delegate.mathFont(style);
    }

    @Override public TextLayout layout(String text, TextStyle style, int width) {
        Request request = new Request(text, style, width, null);
        PaintEntry cached = layouts.get(request);
        if (cached != null) return cached.plain(style);
        TextLayout layout = delegate.layout(text, style, width);
        // The full style, not the key's layoutStyle, is stored as the declaration, so later hits
        // can tell whether only the paint changed.
        remember(request, layout, style);
        return layout;
    }
    @Override public TextLayout layout(String text, TextStyle style, int width,
            TextPolicy policy) {
        Request request = new Request(text, style, width, policy);
        PaintEntry cached = layouts.get(request);
        if (cached != null) return cached.plain(style);
        TextLayout layout = delegate.layout(text, style, width, policy);
        remember(request, layout, style);
        return layout;
    }
    @Override public TextLayout layout(AttributedText text, float width,
            TextPolicy policy) {
        Request request = new Request(text, null, width, policy);
        PaintEntry cached = layouts.get(request);
        if (cached != null) return cached.attributed(text);
        TextLayout layout = delegate.layout(text, width, policy);
        remember(request, layout, text);
        return layout;
    }

    private static final class Request {
        final Object content;
        final TextStyle style;
        final double width;
        final TextPolicy policy;

        Request(Object content, TextStyle style, double width,
                TextPolicy policy) {
            // Attributed text is keyed by its positionKey and styles by layoutStyle, so requests
            // that differ only in paint land on the same entry.
            this.content = content instanceof AttributedText
                    ? ((AttributedText)content).positionKey() : content;
            this.style = style == null ? null : style.layoutStyle();
            this.width = width;
            this.policy = policy;
        }

        @Override public boolean equals(Object value) {
            if (!(value instanceof Request)) return false;
            Request other = (Request) value;
            return content.equals(other.content)
                    && Objects.equals(style, other.style)
                    && Double.compare(width, other.width) == 0
                    && Objects.equals(policy, other.policy);
        }
        @Override public int hashCode() {
            return Objects.hash(content, style, width, policy);
        }
    }

    private static final class PaintEntry {
        private TextLayout layout;
        private Object declaration;

        PaintEntry(TextLayout layout, Object declaration) {
            this.layout = layout;
            this.declaration = declaration;
        }

        TextLayout plain(TextStyle style) {
            if (!style.equals(declaration)) {
                TextStyle paint = layout.style.withColor(style.color)
                        .withDefaultHighlightColor(style.defaultHighlightColor);
                TextLayout updated = layout.withColors(paint, i -> style.color);
                layout = updated;
                declaration = style;
            }
            return layout;
        }

        TextLayout attributed(AttributedText text) {
            // Attributed declarations are compared by identity, so an equal but distinct
            // AttributedText still triggers a recolor from its per-index styles.
            if (declaration != text) {
                TextLayout updated = layout.withColors(text.baseStyle.color,
                        i -> text.styleAt(i).color);
                layout = updated;
                declaration = text;
            }
            return layout;
        }
    }
}
