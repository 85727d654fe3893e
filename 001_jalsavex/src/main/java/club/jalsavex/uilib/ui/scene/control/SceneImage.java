/*
 * Shows an image leased from ImageService for the current source value, and once it is loaded can
 * draw an item quantity and a durability bar over it. The create overloads all lead to the private
 * create, which attaches an optional theme binding, adds the placeholder as a child, and attaches
 * an options binding that calls configure. Last it attaches a source binding that swaps leases and
 * copies the lease state into state and current. measure sizes the node from the loaded content or
 * from the placeholder size, preparePaint fits and caches the quantity text, and paint reads that
 * cache. Closing the source binding releases the lease and clears state and the quantity cache.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.Observation;
import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.image.ImageOptions;
import club.jalsavex.uilib.ui.scene.image.ImagePlacement;
import club.jalsavex.uilib.ui.scene.image.ImageService;
import club.jalsavex.uilib.ui.scene.image.ImageSource;
import club.jalsavex.uilib.ui.scene.image.ImageState;
import club.jalsavex.uilib.ui.scene.image.ItemImageFacts;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlan;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.runtime.BindingActivation;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.runtime.SceneRuntime;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;
import club.jalsavex.uilib.ui.scene.text.TextDecoration;
import club.jalsavex.uilib.ui.scene.text.TextEffects;
import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.TextPolicy;
import club.jalsavex.uilib.ui.scene.text.TextStyle;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.InkBounds;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** 图像控件：按 source 通过 {@link ImageService} 租用图像，图像就绪前显示占位，
 就绪后可叠加物品数量与耐久条。租约在绑定关闭时释放。 */
public final class SceneImage implements SceneControl {

    private final ImageService service;
    private final ReadableSignal<ImageSource> source;
    private ImageOptions options = ImageOptions.defaults();
    /**
     * Latest lease state, written only by the source observer and reset to null on close; measure,
     * preparePaint, tooltip and paint treat null like content not yet available.
     */
    private ImageState state;
    /** 对外公开的当前图像状态。 */
    private final Signal<ImageState> current;
    private final SceneNode placeholder;
    private boolean documentPolicy;
    private SceneTheme theme = SceneTheme.dark();
    private final ReadableSignal<SceneTheme> themeSource;
    /**
     * Starts from the dark palette's error color; the theme binding recomputes it whenever the
     * theme signal changes, so it follows the bound theme.
     */
    private int failureColor = new SceneAppearance.Palette(this.theme).error;
    /**
     * Cache of the fitted quantity layout, keyed by the facts instance, the style, the placement
     * size and the metrics revision; the -1 sentinels cannot equal a stored placement size,
     * because placements of zero or less are rejected before anything is cached.
     */
    private TextLayout quantityText;
    private ItemImageFacts quantityFacts;
    private TextStyle quantityStyle;
    private float quantityWidth = -1f, quantityHeight = -1f;
    private long quantityMetrics = -1L;
    private InkBounds quantityInk;

    /** 创建使用页面主题的图像控件。 */
    public static SceneNode create(ScenePageContext page, ImageService service, ReadableSignal<ImageSource> source, ReadableSignal<ImageOptions> options) {
        return create(page, service, source, options, page.theme());
    }

    public static SceneNode create(ScenePageContext page, ImageService service, ReadableSignal<ImageSource> source, ReadableSignal<ImageOptions> options, ReadableSignal<SceneTheme> theme) {
        return create(page, service, source, options, theme, null);
    }

    public static SceneNode create(ScenePageContext page, ImageService service, ReadableSignal<ImageSource> source, ReadableSignal<ImageOptions> options, ReadableSignal<SceneTheme> theme, SceneNode placeholder) {
        // The page variants check write access on the page's domain and require a theme, while the
        // variants without a page use ReactiveDomain.current() and may pass a null theme.
        Objects.requireNonNull(page, "page").domain().checkWrite();
        return create(page.domain(), service, source, options, Objects.requireNonNull(theme, "theme"), placeholder);
    }

    /** 在当前响应域中创建带主题的图像控件。 */
    public static SceneNode themed(ImageService service, ReadableSignal<ImageSource> source, ReadableSignal<ImageOptions> options, ReadableSignal<SceneTheme> theme) {
        return create(ReactiveDomain.current(), service, source, options, Objects.requireNonNull(theme, "theme"), null);
    }

    private SceneImage(ReactiveDomain domain, ImageService service, ReadableSignal<ImageSource> source, ReadableSignal<SceneTheme> theme, SceneNode placeholder) {
        this.service = Objects.requireNonNull(service, "service");
        this.source = Objects.requireNonNull(source, "source");
        this.placeholder = placeholder;
        themeSource = theme;
        // The public state signal starts as loading for the source value read at construction,
        // before any lease exists.
        this.current = domain.signal(ImageState.loading(source.get(), 0L));
    }

    /** 节点的当前图像状态信号。 */
    public static ReadableSignal<ImageState> state(SceneNode node) {
        // Callers must pass a node whose control is a SceneImage, otherwise this throws rather
        // than returning null.
        if (!(node.control() instanceof SceneImage image)) throw new IllegalArgumentException("不是图像控件");
        return image.current;
    }

    public static SceneNode create(ImageService service, ReadableSignal<ImageSource> source, ReadableSignal<ImageOptions> options) { return create(service, source, options, null); }

    public static SceneNode create(ImageService service, ReadableSignal<ImageSource> source, ReadableSignal<ImageOptions> options, SceneNode placeholder) { return create(ReactiveDomain.current(), service, source, options, null, placeholder); }

    /**
     * The theme binding, the added placeholder child, the options binding and the source binding
     * are attached in that order.
     */
    private static SceneNode create(ReactiveDomain domain, ImageService service, ReadableSignal<ImageSource> source, ReadableSignal<ImageOptions> options, ReadableSignal<SceneTheme> theme, SceneNode placeholder) {
        domain.checkWrite();
        SceneImage control = new SceneImage(domain, service, source, theme, placeholder);
        SceneNode node = new SceneNode().control(control);
        // Besides storing the theme, this recomputes failureColor from the new palette and pushes
        // the theme's text style onto the node as its default style.
        if (theme != null) node.bind(NodeBinding.value(theme, (target, value) -> { control.theme = Objects.requireNonNull(value, "theme value"); control.failureColor = new SceneAppearance.Palette(value).error; target.defaultStyle(value.textStyle); }));
        if (placeholder != null) node.add(placeholder);
        // The options binding is built inside an activation lambda because configure needs the
        // runtime that only exists at activation.
        node.bind((runtime, target, owner) -> NodeBinding.value(options, (self, value) -> control.configure(runtime, self, value)).activate(runtime, target, owner));
        node.bind((runtime, target, owner) -> {
            // Single-element arrays hold the lease and the source it was acquired for, so both the
            // observer lambda and close can reassign them.
            ImageService.Lease[] lease = {null};
            ImageSource[] current = {null};
            // source 变化时换租，并把租约状态同步到控件
            Observation observation = runtime.domain().observe(owner, () -> {
                ImageSource next = source.get();
                // A new lease is acquired only when the source differs by equals; the old lease is
                // closed first, and on the first pass current[0] is null, so a lease is acquired.
                if (!Objects.equals(next, current[0])) { if (lease[0] != null) lease[0].close(); lease[0] = service.acquire(next, runtime.domain()); current[0] = next; }
                // This runs on every observer pass, not only after a source change, so each pass
                // republishes the lease state to current, refreshes the alt text and placeholder
                // visibility, and requests a full relayout.
                control.state = lease[0].state().get();
                control.current.set(control.state);
                control.describe(target);
                runtime.invalidate(target);
            }, () -> runtime.invalidateBinding(target));
            return new BindingActivation() {
                @Override public void refresh() { observation.refresh(); }
                // Clearing state and every cached quantity field makes a later reactivation start
                // again from the loading fallback and refit the text.
                @Override public void close() { observation.close(); if (lease[0] != null) { lease[0].close(); lease[0] = null; } control.state = null; control.quantityText = null; control.quantityFacts = null; control.quantityStyle = null; control.quantityInk = null; }
            };
        });
        return node;
    }

    /** 创建使用文档策略（{@link ImageOptions#document()}）的图像控件。 */
    public static SceneNode documentImage(ImageService service, ReadableSignal<ImageSource> source, ReadableSignal<ImageOptions> options) {
        // documentPolicy is set after create returns; configure reads the flag each time it runs
        // and applies ImageOptions.document() while it is set.
        SceneNode node = create(service, source, options);
        ((SceneImage) node.control()).documentPolicy = true;
        return node;
    }

    private void configure(SceneRuntime runtime, SceneNode node, ImageOptions value) {
        ImageOptions previous = this.options;
        this.options = documentPolicy ? Objects.requireNonNull(value, "options").document() : Objects.requireNonNull(value, "options");
        node.size(options.width, options.height);
        describe(node);
        // 只有影响布局的选项变化时才重新布局
        if (previous.placeholderWidth == options.placeholderWidth
                && previous.placeholderHeight == options.placeholderHeight
                && previous.document == options.document) runtime.invalidatePaint(node);
        else runtime.invalidate(node);
    }

    private void describe(SceneNode node) {
        // Loaded content hides the placeholder child only when the status is READY.
        boolean ready = state != null && state.status == ImageState.Status.READY;
        node.text(options.alt);
        if (placeholder != null) placeholder.visible(!ready); // 无占位节点时占位由 defaultFallback 承担
    }

    @Override public MeasuredSize measure(SceneNode node, Constraints constraints, SceneTextMeasurer text) {
        boolean ready = state != null && state.content != null;
        // The natural size is the content's pixel size once content exists, otherwise the
        // placeholder size from the options.
        int w = ready ? state.content.width : options.placeholderWidth, h = ready ? state.content.height : options.placeholderHeight;
        Size ww = node.width(), hh = node.height();
        // With content, one bounded axis drives the other through the aspect ratio: content 32x16
        // with width FIXED 64 and height NATURAL gives h = round(64*16/32) = 32. The FILL height
        // case applies only when the available height is finite. In document mode with both axes
        // natural, content 400x200 in 300 available width gives w = 300 and h = round(200*300/400)
        // = 150; Math.min never scales up.
        if (ready) {
            if (ww.mode != Size.Mode.NATURAL && hh.mode == Size.Mode.NATURAL) { w = ww.mode == Size.Mode.FIXED ? ww.value : constraints.availableWidth; h = round((double) w * state.content.height / state.content.width); }
            else if (ww.mode == Size.Mode.NATURAL && (hh.mode == Size.Mode.FIXED || (hh.mode == Size.Mode.FILL && constraints.availableHeight != Integer.MAX_VALUE))) { h = hh.mode == Size.Mode.FIXED ? hh.value : hh.constrain(constraints.availableHeight); w = round((double) h * state.content.width / state.content.height); }
            else if (options.document && ww.mode == Size.Mode.NATURAL && hh.mode == Size.Mode.NATURAL) { int max = Math.min(w, constraints.availableWidth); h = round((double) h * max / w); w = max; } // 文档模式按可用宽度等比缩小
        }
        // The node's own size modes get the final say through constrain.
        return new MeasuredSize(ww.constrain(w), hh.constrain(h));
    }
    /**
     * Clamps to 0..Integer.MAX_VALUE so a huge aspect-ratio product cannot overflow the int cast.
     */
    private static int round(double value) { return (int) Math.min(Integer.MAX_VALUE, Math.max(0, Math.round(value))); }

    @Override
    public ChildPlacements arrange(SceneNode node, LayoutBox box, SceneChildMeasurer childMeasurer) {
        // A visible placeholder fills the whole node box; a hidden one gets no placement.
        return placeholder != null && placeholder.visible()
                ? new ChildPlacements(Collections.singletonList(new ChildPlacements.Entry(
                placeholder, new LayoutBox(0, 0, box.width, box.height))))
                : new ChildPlacements(Collections.emptyList());
    }

    @Override public List<ReadableSignal<?>> paintDependencies(SceneNode node) {
        // Declaring the theme signal as a paint dependency makes theme changes repaint the node.
        return themeSource == null ? Collections.emptyList() : Collections.singletonList(themeSource);
    }

    @Override public boolean passiveHover() { return options.tooltip; }

    @Override
    public void preparePaint(SceneNode node, SceneGeometryView geometry, SceneTextMeasurer text, long metricsRevision) {
        ItemImageFacts facts = state != null && state.content != null ? state.content.itemFacts() : null;
        SceneGeometryView.Entry entry = geometry.get(node);
        // With nothing to draw, the cache is dropped, so paint sees quantityText as null and skips
        // the text.
        if (facts == null || !options.quantity || facts.quantity.isEmpty() || entry == null) {
            quantityText = null;
            quantityFacts = null;
            quantityStyle = null;
            quantityInk = null;
            return;
        }
        // The same ImagePlacement.fit call as in paint, so the text is fitted to the area where
        // the image is actually drawn.
        ImagePlacement placement = ImagePlacement.fit(state.content, entry.box, options);
        prepareQuantity(facts, node.style(), placement, text, metricsRevision);
    }

    /** 逐步缩小字号，直到数量文字的墨迹能放进图像区域（宽度全部、高度一半）。 */
    private void prepareQuantity(ItemImageFacts facts, TextStyle style, ImagePlacement placement, SceneTextMeasurer text, long metricsRevision) {
        // Facts are compared by identity and style by equals; any change in placement size or
        // metrics revision refits.
        if (quantityText != null && quantityFacts == facts && style.equals(quantityStyle)
                && quantityWidth == placement.width && quantityHeight == placement.height
                && quantityMetrics == metricsRevision) return;
        quantityText = null;
        quantityInk = null;
        // An empty placement leaves quantityText null, so no text is drawn.
        if (placement.width <= 0f || placement.height <= 0f) return;
        // The first try uses the style's em, capped at half the placement height; for example, em
        // 9 in a placement 16 high starts at 8.
        float em = Math.min(style.logicalEm, placement.height * 0.5f);
        while (em > 0f) {
            float scale = em / style.logicalEm;
            TextDecoration d = style.decoration;
            TextEffects e = style.effects;
            // Decoration offsets, decoration thicknesses and bold advance scale with em;
            // italicShear is passed through unscaled.
            TextDecoration decoration = new TextDecoration(d.underlineTop * scale, d.underlineThickness * scale, d.underlineStartOffset * scale, d.strikeTop * scale, d.strikeThickness * scale);
            TextEffects effects = new TextEffects(e.bold, e.italic, e.underline, e.strike, e.obfuscated, e.boldAdvance * scale, e.italicShear);
            TextStyle scaled = new TextStyle(style.font, em, style.color, style.candidates(), effects, decoration, style.fontStyle);
            TextLayout layout = text.layout(facts.quantity, scaled, Integer.MAX_VALUE, TextPolicy.SINGLE_LINE);
            InkBounds ink = quantityInk(layout);
            float inkWidth = ink.right - ink.left, inkHeight = ink.bottom - ink.top;
            // An axis with zero ink counts as fitting on that axis.
            float widthScale = inkWidth > 0f ? placement.width / inkWidth : 1f;
            float heightScale = inkHeight > 0f ? placement.height * 0.5f / inkHeight : 1f;
            float scaleDown = Math.min(1f, Math.min(widthScale, heightScale));
            if (scaleDown >= 1f) {
                quantityText = layout;
                quantityInk = ink;
                quantityFacts = facts;
                quantityStyle = style;
                quantityWidth = placement.width;
                quantityHeight = placement.height;
                quantityMetrics = metricsRevision;
                return;
            }
            // Shrinks in proportion to the overflow plus 5% more, so em strictly decreases: ink 20
            // wide in a placement 16 wide gives scale 0.8, and em 8 becomes 8*0.8*0.95 = 6.08. A
            // next size that is not positive or not smaller throws rather than looping forever.
            float next = em * scaleDown * 0.95f;
            if (next <= 0f || next >= em) throw new IllegalStateException("数量字形墨迹无法随字号适配图像区域");
            em = next;
        }
    }

    /** 合并布局中所有字形与装饰线的墨迹范围；任一字形墨迹未知时退回整个布局框。 */
    private static InkBounds quantityInk(TextLayout layout) {
        // Infinity sentinels let the first glyph or decoration set every edge.
        float left = Float.POSITIVE_INFINITY, top = left, right = Float.NEGATIVE_INFINITY, bottom = right;
        for (TextLayout.Line line : layout.lines()) {
            for (TextLayout.Glyph glyph : line.glyphs()) {
                InkBounds ink = glyph.inkBounds;
                // One glyph with unknown ink makes the whole layout box the ink.
                if (!ink.known) return new InkBounds(true, 0f, 0f, layout.width, layout.height);
                // Glyphs with empty ink, such as spaces, add nothing.
                if (ink.right <= ink.left || ink.bottom <= ink.top) continue;
                left = Math.min(left, glyph.x + ink.left);
                top = Math.min(top, glyph.y + ink.top);
                right = Math.max(right, glyph.x + ink.right);
                bottom = Math.max(bottom, glyph.y + ink.bottom);
            }
            for (TextLayout.Decoration d : line.decorations()) {
                left = Math.min(left, d.x);
                top = Math.min(top, d.y);
                right = Math.max(right, d.x + d.width);
                bottom = Math.max(bottom, d.y + d.height);
            }
        }
        // With no ink found at all, an empty box at the origin is returned.
        return left == Float.POSITIVE_INFINITY ? new InkBounds(true, 0f, 0f, 0f, 0f) : new InkBounds(true, left, top, right, bottom);
    }

    @Override public SceneTooltip.Hint tooltip(SceneNode node, SceneGeometryView geometry) {
        ItemImageFacts facts = state != null && state.content != null ? state.content.itemFacts() : null;
        // A tooltip appears only for item content when the tooltip option is on and the tooltip
        // source is not empty.
        if (facts == null || !options.tooltip || facts.tooltip.source.isEmpty()) return null;
        // The tooltip uses the current theme with the node's text style applied.
        SceneTheme styled = theme.withTextStyle(node.style());
        return new SceneTooltip.Hint(new SceneTooltip.Content(facts.tooltip, ""), new SceneTooltip.Options().width(Float.MAX_VALUE), styled);
    }

    /**
     * The placeholder node is the fallback child, which is null when none was given.
     */
    @Override public SceneNode paintFallbackChild(SceneNode node) { return placeholder; }

    @Override public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder target) {
        paint(node, geometry, target, null);
    }

    @Override
    public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder target, PaintPlan fallbackPaint) {
        SceneGeometryView.Entry entry = geometry.get(node);
        if (entry == null) return;
        // A placeholder's fallbackPaint serves for both pending and failed; without a placeholder,
        // each gets a rect filled with panel or failureColor, with the alt text.
        PaintPlan pending = placeholder == null ? defaultFallback(node, entry, false) : fallbackPaint;
        PaintPlan failed = placeholder == null ? defaultFallback(node, entry, true) : fallbackPaint;
        if (state == null || state.content == null) {
            // Null state or LOADING picks pending; any other status without content picks failed.
            PaintPlan selected = state == null || state.status == ImageState.Status.LOADING ? pending : failed;
            if (selected != null) for (PaintCommand command : selected.commands()) target.add(command);
            return;
        }
        LayoutBox clip = entry.clip;
        // COVER can overflow the box, so the clip is narrowed to the node box.
        if (options.fit == ImageOptions.Fit.COVER) clip = clip == null ? entry.box : clip.intersect(entry.box);
        ImagePlacement placement = ImagePlacement.fit(state.content, entry.box, options);
        PaintPlanBuilder overlay = new PaintPlanBuilder();
        ItemImageFacts facts = state.content.itemFacts();
        if (facts != null) {
            LayoutBox overlayClip = clip == null ? entry.box : clip.intersect(entry.box);
            int right = (int) Math.floor(placement.x + placement.width);
            // The quantity box is placed so the ink's right and bottom edges meet the image's: a
            // placement right edge at 42 with ink.right 11 gives x = floor(42 - 11) = 31.
            int bottom = (int) Math.floor(placement.y + placement.height);
            // 数量文字的墨迹右下角对齐图像右下角
            if (quantityText != null) overlay.add(PaintCommand.text(
                    new LayoutBox((int) Math.floor(placement.x + placement.width - quantityInk.right),
                            (int) Math.floor(placement.y + placement.height - quantityInk.bottom),
                            quantityText.width, quantityText.height), overlayClip, quantityText));
            if (options.durability && facts.durabilityVisible) {
                // The bar is sized in content pixels: 13 wide and 2 high, with an x offset of one
                // content pixel. A 16x16 item drawn at 32 gives width 26, height 4, x =
                // floor(placement.x + 2), sitting on the bottom edge; the colored fill covers
                // round(26*remaining) pixels of the upper half over a black background.
                int width = Math.max(0, (int) Math.floor(placement.width * 13f / state.content.width));
                int height = Math.max(1, (int) Math.ceil(placement.height * 2f / state.content.height));
                int x = (int) Math.floor(placement.x + placement.width / state.content.width);
                int y = bottom - height;
                overlay.add(PaintCommand.rect(new LayoutBox(x, y, width, height), overlayClip, 0xFF000000));
                overlay.add(PaintCommand.rect(new LayoutBox(x, y,
                        (int) Math.round(width * facts.durabilityRemaining), Math.max(1, height / 2)), overlayClip, facts.durabilityColor));
            }
        }
        // The image command carries both fallback plans and the overlay along with the placement.
        target.add(PaintCommand.image(entry.box, clip, placement, pending, failed, overlay.build()));
    }

    private PaintPlan defaultFallback(SceneNode node, SceneGeometryView.Entry entry, boolean failed) {
        LayoutBox clip = entry.clip == null ? entry.box : entry.clip.intersect(entry.box);
        PaintPlanBuilder target = new PaintPlanBuilder();
        target.add(PaintCommand.rect(entry.box, clip, failed ? failureColor : theme.panel));
        // The alt text is painted from the geometry entry's text only when the node has text.
        if (!node.text().isEmpty()) target.add(PaintCommand.text(entry.box, clip, entry.text));
        return target.build();
    }
}
