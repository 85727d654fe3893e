/*
 * Base for controls that draw a symbol, optionally followed by a text label, inside one SceneNode.
 * The static factories `node` and `graphic` build the node, bind theme-driven defaults, and then
 * call the `installFeedback` and `installPresentation` hooks. `layoutText` and `measure` reserve
 * the symbol width plus the gap in front of the label. `presentText` caches a fitted copy of the
 * full text, and `paint` draws the background, the focus ring, the subclass symbol and the label.
 * `tooltip` reads the cached source and presented layouts, and offers the full text only when the
 * painted text is that fitted copy.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.paint.ScenePaintShapes;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;
import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.TextPolicy;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

abstract class SceneSymbolControl implements SceneControl {
    final ReadableSignal<SceneTheme> theme;
    private final boolean showLabel;
    private final SceneTextPolicy policy;
    /**
     * Subclasses use this motion too; `installFeedback` attaches it to the node, and `paint` takes
     * the background colour through `motion.color`.
     */
    final SceneControlMotion motion = new SceneControlMotion();
    /**
     * Cache for `presentText`: the last full layout (compared by identity), the label width and
     * height it was fitted to, and the fitted result in `presented`.
     */
    private TextLayout source;
    private TextLayout presented;
    private int presentWidth;
    private int presentHeight;

    /**
     * Defaults to WRAP, which `node` maps to normal wrapping text.
     */
    SceneSymbolControl(ReadableSignal<SceneTheme> theme, boolean showLabel) {
        this(theme, showLabel, SceneTextPolicy.WRAP);
    }

    SceneSymbolControl(ReadableSignal<SceneTheme> theme, boolean showLabel, SceneTextPolicy policy) {
        this.theme = Objects.requireNonNull(theme);
        this.showLabel = showLabel;
        this.policy = Objects.requireNonNull(policy, "文案策略");
    }

    /**
     * Builds an interactive control; the caller must be able to write to the page's domain, which
     * is checked before anything is created. WRAP maps to TextPolicy.NORMAL, and every other
     * policy maps to NO_WRAP, so the ellipsis and overflow modes lay out unwrapped.
     */
    static SceneNode node(ScenePageContext page, ReadableSignal<String> name,
            SceneSymbolControl control, Runnable action) {
        Objects.requireNonNull(page).domain().checkWrite();
        Objects.requireNonNull(name);
        Objects.requireNonNull(action);
        SceneNode node = new SceneNode().control(control)
                .size(Size.natural(), Size.natural())
                .textPolicy(control.policy == SceneTextPolicy.WRAP
                        ? TextPolicy.NORMAL : TextPolicy.NO_WRAP)
                .focusable(true)
                .clickFocus(true)
                .onClick(action);
        // A null name is rejected each time the binding is evaluated, not only at construction.
        node.bind(NodeBinding.value(() -> Objects.requireNonNull(name.get(), "控件名称"),
                SceneNode::text));
        // Style, padding and gap are reapplied on every theme change, using `kind()` so a subclass
        // can pick other metrics.
        node.bind(NodeBinding.value(control.theme, (n, t) -> {
            SceneControlMetrics metrics = t.metrics(control.kind());
            n.defaultStyle(metrics.textStyle)
                    .defaultPadding(metrics.padding)
                    .defaultGap(control.labelGap(metrics));
        }));
        control.installFeedback(node);
        control.installPresentation(node);
        return node;
    }

    /**
     * Builds a non-clickable node with SYMBOL metrics and no padding or gap defaults; without a
     * click action, `semantics` reports it as an excluded image and `tooltip` returns null.
     */
    static SceneNode graphic(ScenePageContext page, SceneSymbolControl control) {
        Objects.requireNonNull(page).domain().checkWrite();
        SceneNode node = new SceneNode().control(control)
                .size(Size.natural(), Size.natural())
                .bind(NodeBinding.value(control.theme, (n, t) -> n.defaultStyle(
                        t.metrics(SceneControlMetrics.Kind.SYMBOL).textStyle)));
        control.installPresentation(node);
        return node;
    }

    SceneControlMetrics.Kind kind() { return SceneControlMetrics.Kind.SYMBOL; }

    /**
     * With no label there is no gap to reserve, so the gap is zero.
     */
    int labelGap(SceneControlMetrics metrics) { return showLabel ? metrics.iconGap : 0; }

    void installFeedback(SceneNode node) {
        motion.install(node, () -> theme.get().feedbackMotion,
                self -> SceneControlMotion.target(self, theme.get()));
    }

    /**
     * Hook for subclasses; empty by default.
     */
    void installPresentation(SceneNode node) {}

    /**
     * The role is chosen by the presence of a click action: none means a decorative image hidden
     * from semantics, otherwise a named button.
     */
    @Override public SceneSemantics semantics(SceneNode node) {
        if (node.clickAction() == null) {
            return SceneSemantics.builder(SceneSemantics.Role.IMAGE)
                    .excluded(true)
                    .actions()
                    .build();
        }
        SceneSemantics.Builder result = SceneSemantics.builder(SceneSemantics.Role.BUTTON)
                .name(node.text());
        if (node.focusable()) result.actions(SceneSemantics.Action.FOCUS, SceneSemantics.Action.ACTIVATE);
        else result.actions(SceneSemantics.Action.ACTIVATE);
        return result.build();
    }

    /**
     * Resolves SYMBOL metrics against the node's current style, so the icon follows the text style
     * rather than `kind()`.
     */
    int symbolSize(SceneNode node) {
        return theme.get().metrics(SceneControlMetrics.Kind.SYMBOL, node.style()).iconSize;
    }

    /**
     * Overridable for wider marks; `paint` scales the mark width by `symbolWidth`/`symbolSize`.
     */
    int symbolWidth(SceneNode node) {
        return symbolSize(node);
    }

    private int labelOffset(SceneNode node) {
        return symbolWidth(node) + node.gap();
    }

    /**
     * Without a label an empty string is laid out. Otherwise the available width loses the symbol
     * width plus the gap, clamped at 0; for example, width 100, symbol 16 and gap 4 leave 80.
     */
    @Override public TextLayout layoutText(SceneNode node, SceneTextMeasurer text, int width) {
        return text.layout(showLabel ? node.text() : "", node.style(),
                Math.max(0, width - (showLabel ? labelOffset(node) : 0)),
                node.textPolicy());
    }

    /**
     * Width is `labelOffset` plus the ceiling of the widest line's right edge, or just the symbol
     * width without a label. Height is the larger of the symbol size and the text bottom.
     * ELLIPSIS_SINGLE_LINE counts only the first line, since only that line will be shown.
     */
    @Override public MeasuredSize measure(SceneNode node, Constraints limits, SceneTextMeasurer text) {
        TextLayout label = layoutText(node, text, limits.availableWidth);
        float width = 0, height = 0;
        for (TextLayout.Line line : label.lines()) {
            width = Math.max(width, SceneTextPresentation.right(line));
            height = Math.max(height, SceneTextPresentation.bottom(line));
            if (policy == SceneTextPolicy.ELLIPSIS_SINGLE_LINE) break;
        }
        return new MeasuredSize(showLabel ? labelOffset(node) + (int) Math.ceil(width) : symbolWidth(node),
                Math.max(symbolSize(node), (int) Math.ceil(height)));
    }

    /**
     * The control has no child nodes to place.
     */
    @Override public ChildPlacements arrange(SceneNode node, LayoutBox box, SceneChildMeasurer children) {
        return new ChildPlacements(Collections.emptyList());
    }

    @Override public TextLayout presentText(SceneNode node, TextLayout full, int width,
                                            int height, SceneTextMeasurer measurer) {
        // The cache key uses the label width after the symbol offset, matching what `layoutText`
        // received.
        width = Math.max(0, width - (showLabel ? labelOffset(node) : 0));
        // `fit` reruns only when a different full layout instance arrives or the label size
        // changes.
        if (source != full || presentWidth != width || presentHeight != height) {
            source = full;
            presentWidth = width;
            presentHeight = height;
            presented = SceneTextPresentation.fit(full, width, height, policy, measurer);
        }
        return presented;
    }

    /**
     * Repaints whenever the theme signal changes.
     */
    @Override public List<ReadableSignal<?>> paintDependencies(SceneNode node) {
        return Collections.singletonList(theme);
    }

    abstract void symbol(LayoutBox box, PaintPlanBuilder target, LayoutBox clip, int color, boolean enabled);

    @Override public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder target) {
        SceneGeometryView.Entry e = geometry.get(node);
        // A node without geometry has not been laid out, so nothing is painted.
        if (e == null) return;
        SceneTheme style = theme.get();
        boolean enabled = SceneControlMotion.enabled(node);
        boolean hover = enabled && node.runtime().pointerRouter().hovered(geometry) == node;
        boolean pressed = enabled && node.runtime().pressed(node);
        // Only clickable nodes get a background. Colour priority is disabled, then pressed, then
        // hover, then idle; a radius of half the shorter side gives a pill or circle.
        if (node.clickAction() != null) {
            ScenePaintShapes.rounded(target, e.box, e.clip,
                    motion.color(!enabled ? style.disabled : pressed ? style.pressed
                            : hover ? style.hover : style.button),
                    Math.min(e.box.width, e.box.height) / 2);
        }
        // The focus ring borrows the MODERN_BUTTON radius, not the pill radius used above.
        if (enabled && node.runtime().focusRouter().focusVisible(node)) {
            SceneControlPaint.focus(target, e.box, e.clip, style.focus,
                    style.metrics(SceneControlMetrics.Kind.MODERN_BUTTON).radius);
        }
        LayoutBox inner = SceneControlPaint.inner(e.box, node.padding());
        // The mark's side is capped by both the symbol size and the inner box, and its width keeps
        // the symbol's aspect. For example, symbol 16, width 24 and inner box 40×12 give side 12
        // and markWidth round(12·24/16)=18.
        int side = Math.min(symbolSize(node), Math.min(inner.width, inner.height));
        int markWidth = Math.min(inner.width, Math.max(0,
                Math.round((float) side * symbolWidth(node) / symbolSize(node))));
        // With a label the symbol sits at the left edge; without one it is centred horizontally.
        // It is always centred vertically.
        LayoutBox mark = new LayoutBox(inner.x + (showLabel ? 0 : (inner.width - markWidth) / 2),
                inner.y + (inner.height - side) / 2, markWidth, side);
        symbol(mark, target, e.clip, enabled ? node.style().color : style.disabledText, enabled);
        if (showLabel) {
            LayoutBox label = new LayoutBox(inner.x + labelOffset(node), inner.y,
                    Math.max(0, inner.width - labelOffset(node)), inner.height);
            // OVERFLOW keeps the node's own clip; other policies clip to the label box,
            // intersected with the node clip when there is one.
            LayoutBox clip = policy == SceneTextPolicy.OVERFLOW ? e.clip
                    : e.clip == null ? label : e.clip.intersect(label);
            // A disabled control repaints the laid-out text in the theme's disabled colour instead
            // of the node style colour.
            TextLayout paint = enabled ? e.text
                    : e.text.withStyle(e.text.style.withColor(style.disabledText));
            target.add(PaintCommand.text(label, clip, paint));
        }
    }

    @Override public SceneTooltip.Hint tooltip(SceneNode node, SceneGeometryView geometry) {
        // Non-clickable nodes and empty names never show a tooltip.
        if (node.clickAction() == null || node.text().isEmpty()) return null;
        // An icon-only control shows its name, because no label is visible.
        if (!showLabel) return new SceneTooltip.Hint(SceneTooltip.Content.text(node.text()),
                new SceneTooltip.Options(), theme.get());
        SceneGeometryView.Entry entry = geometry.get(node);
        // With a label, the tooltip appears only when the painted text is the cached fitted layout
        // and that differs from its source, i.e. the text was shortened. It shows originalText,
        // falling back to logicalText, with unbounded width.
        if (source != null && presented != source && entry != null && entry.text == presented) {
            String full = source.originalText == null ? source.logicalText : source.originalText;
            return new SceneTooltip.Hint(SceneTooltip.Content.text(full),
                    new SceneTooltip.Options().width(Float.MAX_VALUE), theme.get());
        }
        return null;
    }
}
