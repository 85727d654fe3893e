/*
 * Works out a fixed set of pixel sizes for one kind of control from a theme and a text style, all
 * in the constructor, and every field is final. Most sizes scale with the style's logical em and
 * have a floor from theme spacing or 1. Padding, gap, radius and the row estimate vary by kind.
 * layoutKey collects only the values that the given kind's layout uses, so metrics whose listed
 * values are equal produce equal lists.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.scene.text.TextStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/// Per-kind control metrics derived from the theme spacing and the text style's logical em.
public final class SceneControlMetrics {
    public final TextStyle textStyle;
    public final int padding;
    public final int gap;
    public final int radius;
    public final int iconSize;
    public final int iconGap;
    public final int sliderWidth;
    public final int sliderHeight;
    public final int sliderInset;
    public final int sliderThickness;
    public final int sliderThumbRadius;
    public final int scrollbarThickness;
    public final int scrollbarMinimumThumb;
    public final int scrollbarInset;
    public final int treeIndent;
    public final int treeMarkerSlot;
    public final int rowHeightEstimate;
    public final int popupWidth;
    private final Kind kind;

    public enum Kind {
        LABEL,
        BUTTON,
        MODERN_BUTTON,
        FIELD,
        SYMBOL,
        SLIDER,
        SCROLLBAR,
        TOOLTIP,
        TABS,
        POPUP,
        TREE,
        TABLE,
        VIRTUAL,
        CARD,
        PANEL
    }

    SceneControlMetrics(SceneTheme theme, Kind kind, TextStyle textStyle) {
        this.kind = kind;
        this.textStyle = textStyle;
        float glyph = textStyle.logicalEm;
        // Labels get no padding. Tooltip padding grows with the em, so an em of 20 gives
        // max(spacing(4), round(8.0)) = max(spacing(4), 8).
        padding = kind == Kind.LABEL ? 0
            : kind == Kind.SYMBOL ? theme.symbolPadding()
            : kind == Kind.TOOLTIP ? Math.max(theme.spacing(4), Math.round(glyph * 0.4f))
            : theme.padding;
        // The tooltip gap is at least half its padding: with padding 8 it becomes max(spacing(2),
        // 4). Other kinds use the theme gap.
        gap = kind == Kind.TOOLTIP ? Math.max(theme.spacing(2), padding / 2) : theme.gap;
        iconGap = gap;
        // Symbols round up, while other kinds round to nearest. With an em of 13, a symbol gets
        // ceil(14.95) = 15 and any other kind gets round(15.6) = 16. Both results are at least 1.
        iconSize = kind == Kind.SYMBOL
            ? Math.max(1, (int) Math.ceil(glyph * 1.15f))
            : Math.max(1, Math.round(glyph * 1.2f));
        // The popup radius follows its padding but is at least 1. Kinds not named in this chain
        // get a radius of 0.
        radius = kind == Kind.CARD || kind == Kind.PANEL ? theme.spacing(12)
            : kind == Kind.MODERN_BUTTON || kind == Kind.FIELD || kind == Kind.TOOLTIP ? theme.spacing(8)
            : kind == Kind.POPUP ? Math.max(1, padding)
            : kind == Kind.SCROLLBAR ? theme.spacing(3) : 0;
        // Slider, scrollbar and tree sizes are computed for every kind, although layoutKey
        // includes them only for the matching kind.
        sliderWidth = Math.round(glyph * 10f);
        sliderHeight = Math.max(theme.spacing(28), Math.round(glyph * 2f));
        sliderInset = Math.max(theme.spacing(5), Math.round(glyph * 0.45f));
        sliderThickness = Math.max(theme.spacing(3), Math.round(glyph * 0.3f));
        sliderThumbRadius = Math.max(theme.spacing(5), Math.round(glyph * 0.4f));
        scrollbarThickness = Math.max(1, theme.spacing(11));
        scrollbarMinimumThumb = Math.max(1, theme.spacing(25));
        scrollbarInset = theme.spacing(2);
        treeIndent = Math.max(1, Math.round(glyph * 1.25f));
        treeMarkerSlot = Math.max(1, Math.round(glyph * 2f));
        // Popup rows are 1.4 em plus padding on both sides, so an em of 20 with padding 6 gives 28
        // + 12 = 40. Every other kind estimates three ems.
        rowHeightEstimate = kind == Kind.POPUP
            ? Math.max(1, Math.round(glyph * 1.4f) + padding * 2) : Math.max(1, Math.round(glyph * 3f));
        popupWidth = Math.max(1, Math.round(glyph * 18f));
    }

    public Object layoutKey() {
        // Every key starts with the kind, the text's layout style, the padding and the gap. Values
        // specific to the kind are appended after these.
        List<Object> key = new ArrayList<>(Arrays.<Object>asList(
            kind, textStyle.layoutStyle(), padding, gap));
        // TREE falls to the empty default branch and gets its values from the separate check
        // below. POPUP gets the icon values here and popupWidth after the switch.
        switch (kind) {
            case BUTTON, MODERN_BUTTON, SYMBOL, TABS, POPUP -> key.addAll(Arrays.asList(
                iconSize, iconGap));
            case SLIDER -> key.addAll(Arrays.asList(sliderWidth, sliderHeight, sliderInset,
                sliderThickness, sliderThumbRadius));
            case SCROLLBAR -> key.addAll(Arrays.asList(scrollbarThickness, scrollbarMinimumThumb,
                scrollbarInset));
            default -> {
            }
        }
        if (kind == Kind.TREE) {
            key.addAll(Arrays.asList(treeIndent, treeMarkerSlot));
        }
        if (kind == Kind.POPUP) {
            key.add(popupWidth);
        }
        // Wrapped read-only so that holders of the key cannot change it.
        return Collections.unmodifiableList(key);
    }
}
