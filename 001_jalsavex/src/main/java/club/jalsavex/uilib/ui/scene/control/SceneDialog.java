/*
 * Assembles a modal dialog: a backdrop and a moving window are stacked in an overlay, and both
 * follow the open signal through presence motion. The window is modal, runs requestClose on
 * Escape, and centres a panel-styled card whose size is capped by Options. Header and footer are
 * set apart from the body by gaps taken from the theme's panel metrics. The returned node owns the
 * appearance scope, so styling lives as long as the dialog tree.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.SceneLayouts;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.motion.PresenceOptions;
import club.jalsavex.uilib.ui.scene.motion.SceneMotion;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;

import java.util.Objects;

/** 模态弹窗：半透明遮罩上的居中卡片，Esc请求关闭。 */
public final class SceneDialog {
    private SceneDialog() {}

    /**
     * Width and height are upper bounds for the card, and inset is the padding around the centred
     * card. The shorter constructor uses an inset of 12, and negative values throw.
     */
    public static final class Options {
        public final String name;
        public final int width;
        public final int height;
        public final int inset;

        public Options(String name, int width, int height) { this(name, width, height, 12); }

        public Options(String name, int width, int height, int inset) {
            this.name = Objects.requireNonNull(name);
            if (width < 0 || height < 0 || inset < 0)
                throw new IllegalArgumentException("弹窗尺寸与边距不能为负");
            this.width = width;
            this.height = height;
            this.inset = inset;
        }
    }

    /**
     * initialFocus is optional. Attached nodes are added to the same overlay as the centred card.
     */
    public static final class Content {
        public final SceneNode header;
        public final SceneNode body;
        public final SceneNode footer;
        public final SceneNode initialFocus;
        public final Runnable requestClose;
        private final SceneNode[] attached;

        public Content(SceneNode header, SceneNode body, SceneNode footer, SceneNode initialFocus,
                Runnable requestClose, SceneNode... attached) {
            this.header = Objects.requireNonNull(header);
            this.body = Objects.requireNonNull(body);
            this.footer = Objects.requireNonNull(footer);
            this.initialFocus = initialFocus;
            this.requestClose = Objects.requireNonNull(requestClose);
            // The array is copied so that later writes to the caller's array do not change the
            // dialog.
            this.attached = attached.clone();
        }
    }

    public static SceneNode create(ScenePageContext context, ReadableSignal<SceneTheme> theme,
                                   ReadableSignal<Boolean> open, ReadableSignal<Options> options,
                                   Content content) {
        Objects.requireNonNull(context).domain().checkWrite();
        Objects.requireNonNull(theme);
        Objects.requireNonNull(open);
        Objects.requireNonNull(options);
        Objects.requireNonNull(content);
        SceneAppearance style = new SceneAppearance(context, theme);
        // Read lazily, so a theme change updates padding and gaps.
        ReadableSignal<SceneControlMetrics> metrics = () ->
            style.colors.get().source.metrics(SceneControlMetrics.Kind.PANEL);
        SceneNode header = SceneAppearance.column(0).add(content.header).add(sectionGap(metrics));
        SceneNode footer = SceneAppearance.column(0).add(sectionGap(metrics)).add(content.footer);
        SceneNode frame = SceneLayouts.frame(header, content.body, footer);
        SceneAppearance.Surface surface = new SceneAppearance.Surface(style.colors,
            SceneAppearance.Role.PANEL, null, () -> false);
        SceneNode card = SceneAppearance.column(0).control(surface).add(frame)
            .bind(NodeBinding.value(metrics, (node, value) -> node.defaultPadding(value.padding)))
            .bind(NodeBinding.value(options, (node, value) -> node.size(
                Size.fill(1).bounds(0, value.width), Size.fill(1).bounds(0, value.height))));
        surface.install(card);
        SceneNode position = SceneLayouts.center(card).bind(NodeBinding.value(options,
            (node, value) -> node.padding(value.inset)));
        SceneNode backdrop = SceneAppearance.column(0).size(Size.fill(1), Size.fill(1))
            .background(0x80000000)
            .bind(SceneMotion.presence(open, () -> new PresenceOptions(theme.get().feedbackMotion)
                .budget(4)));
        SceneNode body = SceneLayouts.overlay().add(position);
        // The Escape handler returns true after asking the owner to close; the dialog never closes
        // itself.
        SceneNode window = SceneLayouts.overlay().size(Size.fill(1), Size.fill(1)).modal(true)
            .onEscape(() -> { content.requestClose.run(); return true; })
            .bind(NodeBinding.semantics(() -> SceneSemantics
                .builder(SceneSemantics.Role.GROUP).name(options.get().name).build()))
            .add(body);
        // Prefers the focus target declared by the node's control semantics and falls back to the
        // node itself.
        if (content.initialFocus != null) {
            SceneSemantics semantics = content.initialFocus.control() == null ? null
                : content.initialFocus.control().semantics(content.initialFocus);
            window.initialFocus(semantics == null || semantics.focusTarget == null
                ? content.initialFocus : semantics.focusTarget);
        }
        for (SceneNode attached : content.attached) body.add(attached);
        window.bind(SceneMotion.presence(open, () -> new PresenceOptions(theme.get().feedbackMotion)
            .budget(4)));
        // Slides the window 16 units down while closed and back to 0 when open, using the theme's
        // spatial motion.
        SceneNode moving = SceneLayouts.overlay()
            .bind(SceneMotion.translateY(() -> open.get() ? 0.0F : 16.0F, () -> theme.get().spatialMotion))
            .add(window);
        return SceneLayouts.overlay().add(backdrop).add(moving).own(style.scope);
    }

    /**
     * Spacer whose height is the metrics gap and which tracks metric changes.
     */
    private static SceneNode sectionGap(ReadableSignal<SceneControlMetrics> metrics) {
        return new SceneNode().bind(NodeBinding.value(metrics,
            (node, value) -> node.size(Size.fill(1), Size.fixed(value.gap))));
    }
}
