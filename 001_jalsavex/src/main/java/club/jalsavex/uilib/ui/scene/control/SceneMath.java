/*
 * Lays out MathContent with MathLayoutEngine and shows it as a scene control, with embedded images
 * placed as ordinary child nodes. The create methods check the embeds, then build a root node
 * holding the embed children plus zero-size paint-segment nodes, and bind the content, theme and
 * optional equation-number signals. resolve caches one layout keyed on measurer, content identity,
 * style apart from colour, and equation number; measure, layoutText and presentText all go through
 * it. presentText also records finalLayout, which arrange and painting need. Painting is split at
 * each embed: the root paints the first chunk, segment nodes paint the middle chunks, and
 * paintAfterChildren paints the last.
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
import club.jalsavex.uilib.ui.scene.layout.SceneLayoutEngine;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.runtime.BindingActivation;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;
import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.TextPolicy;
import club.jalsavex.uilib.ui.scene.text.TextStyle;
import club.jalsavex.uilib.ui.scene.text.math.MathContent;
import club.jalsavex.uilib.ui.scene.text.math.MathEmbedMetrics;
import club.jalsavex.uilib.ui.scene.text.math.MathLayout;
import club.jalsavex.uilib.ui.scene.text.math.MathLayoutEngine;
import club.jalsavex.uilib.ui.scene.text.math.MathStyle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** 以场景控件呈现 {@link MathContent}，嵌入图像作为普通子节点排布。 */
public final class SceneMath implements SceneControl {
    /** 嵌入节点及其排版度量。 */
    public static final class Embed {
        /**
         * The image subtree placed at the position the engine assigns to this embed's id.
         */
        public final SceneNode node;
        public final MathEmbedMetrics metrics;

        /**
         * Only null is rejected here; create also requires an unparented SceneImage that passes
         * the passive checks.
         */
        public Embed(SceneNode node, MathEmbedMetrics metrics) {
            this.node = Objects.requireNonNull(node, "node");
            this.metrics = Objects.requireNonNull(metrics, "metrics");
        }
    }

    /** 嵌入图像的测量与绘制输入。 */
    private final Map<String, Embed> slots;
    /** 交给排版引擎的嵌入度量。 */
    private final Map<String, MathEmbedMetrics> metrics;
    /** 公式版式样式；正文颜色随 SceneNode 变化单独读取，不进入缓存键。 */
    private final MathStyle mathStyle;
    /** 数学内容的测量依赖。 */
    private final ReadableSignal<MathContent> contentDependency;
    /**
     * Null when no equation-number signal was given; measureDependencies then lists only the
     * content signal.
     */
    private final ReadableSignal<Integer> equationNumberDependency;

    /** 公式初始编号，由绑定信号更新。 */
    private int initialEquationNumber = 1;
    /** 缓存布局所针对的编号，保证编号变化时清除旧排版。 */
    private int cachedInitialEquationNumber;

    private final MathLayoutEngine engine = new MathLayoutEngine();

    /** 最近一次绑定的数学内容。 */
    private MathContent content;

    /** 排版缓存键。 */
    private MathContent cachedContent;
    /**
     * Compared with colour ignored, so a change of colour alone takes the cheaper recolour path in
     * resolve.
     */
    private TextStyle cachedStyle;
    /**
     * The text-glyph projection of the whole layout, returned by layoutText and presentText.
     */
    private TextLayout cachedText;
    /**
     * Integer box around all ink, relative to layout coordinates; it can start at negative x/y
     * when glyphs or strokes stick out past the nominal width/height.
     */
    private LayoutBox presentationBounds;

    /** 在相邻嵌入之间续绘公式内容的被动绘制段节点。 */
    private final List<SceneNode> paintSegments = new ArrayList<SceneNode>();
    /** 按嵌入切分的绘制片段，分别由根节点与段节点绘制。 */
    private List<List<PaintPart>> paintChunks = Collections.emptyList();

    /**
     * Either text is set and entry is null, or entry holds a rule or stroke and text is null.
     */
    private static final class PaintPart {
        final MathLayout.Entry entry; final TextLayout text;
        PaintPart(MathLayout.Entry entry, TextLayout text) { this.entry = entry; this.text = text; }
    }

    /**
     * A child node with no size and no children that paints chunk number `chunk` of the root's
     * control, so formula content between two embeds is painted in that child's turn.
     */
    private final class PassiveMathPaintSegment implements SceneControl {
        final SceneNode root; final int chunk;
        PassiveMathPaintSegment(SceneNode root, int chunk) { this.root = root; this.chunk = chunk; }
        public MeasuredSize measure(SceneNode n, Constraints c, SceneTextMeasurer m) {
            return new MeasuredSize(0, 0);
        }
        public ChildPlacements arrange(SceneNode n, LayoutBox b, SceneChildMeasurer m) {
            return new ChildPlacements(Collections.emptyList());
        }
        public TextLayout layoutText(SceneNode n, SceneTextMeasurer m, int w) {
            // With no pieces the result has no lines, only the root layout's diagnostics and the
            // presentation extent.
            return project(cachedLayout, "", root.style(), Collections.<MathLayout.TextPiece>emptyList(), presentationBounds);
        }
        public void paint(SceneNode n, SceneGeometryView g, PaintPlanBuilder target) {
            paintChunk(root, g, target, chunk);
        }
    }

    /**
     * Slots are copied into a LinkedHashMap, and metrics is built from that copy, so both keep the
     * caller's map order.
     */
    private SceneMath(Map<String, Embed> slots, MathStyle mathStyle, ReadableSignal<MathContent> contentDependency, ReadableSignal<Integer> equationNumberDependency) {
        this.contentDependency = contentDependency; this.equationNumberDependency = equationNumberDependency;
        this.slots = Collections.unmodifiableMap(new LinkedHashMap<String, Embed>(slots));
        Map<String, MathEmbedMetrics> values = new LinkedHashMap<String, MathEmbedMetrics>();
        for (Map.Entry<String, Embed> slot : slots.entrySet()) values.put(slot.getKey(), slot.getValue().metrics);
        this.metrics = Collections.unmodifiableMap(values);
        this.mathStyle = mathStyle;
    }

    /** 以当前有效主题建立数学节点，嵌入标识按引用严格唯一且必须无父。 */
    public static SceneNode create(ScenePageContext context, ReadableSignal<MathContent> source,
                                   MathStyle mathStyle, Map<String, Embed> embeds) {
        // Uses the page's current theme signal and no equation-number signal.
        return create(context, source, context.theme(), mathStyle, embeds);
    }

    public static SceneNode create(ScenePageContext context, ReadableSignal<MathContent> source,
                                   MathStyle mathStyle, Map<String, Embed> embeds,
                                   ReadableSignal<Integer> initialEquationNumber) {
        // Uses the page's current theme signal with the given equation-number signal.
        return create(context, source, context.theme(), mathStyle, embeds, initialEquationNumber);
    }

    /** 以显式主题建立数学节点。 */
    public static SceneNode create(ScenePageContext context, ReadableSignal<MathContent> source,
                                   ReadableSignal<SceneTheme> theme,
                                   MathStyle mathStyle, Map<String, Embed> embeds) {
        // Without an equation-number signal the numbering stays at 1.
        return create(context, source, theme, mathStyle, embeds, null);
    }

    public static SceneNode create(ScenePageContext context, ReadableSignal<MathContent> source,
                                   ReadableSignal<SceneTheme> theme,
                                   MathStyle mathStyle, Map<String, Embed> embeds,
                                   ReadableSignal<Integer> initialEquationNumber) {
        // The context's write check comes before any argument checks or node building.
        Objects.requireNonNull(context, "context").domain().checkWrite();
        Objects.requireNonNull(source, "source"); Objects.requireNonNull(theme, "theme");
        Objects.requireNonNull(mathStyle, "mathStyle");
        Objects.requireNonNull(embeds, "embeds");
        // Identity set, so one SceneNode instance used under two ids is rejected even if the
        // nodes' equals would let it through.
        Map<String, Embed> copy = new LinkedHashMap<String, Embed>(); Set<SceneNode> identities = Collections.newSetFromMap(new IdentityHashMap<SceneNode, Boolean>());
        for (Map.Entry<String, Embed> entry : embeds.entrySet()) {
            String id = Objects.requireNonNull(entry.getKey(), "embed id"); Embed value = Objects.requireNonNull(entry.getValue(), "embed");
            // Rejects an empty id, a repeated id or a node instance already used by another embed.
            if (id.isEmpty() || copy.put(id, value) != null || !identities.add(value.node)) throw new IllegalArgumentException("嵌入标识与节点身份必须唯一");
            // Each embed must be an image with no parent, since it is added here as a child of the
            // new root.
            if (!(value.node.control() instanceof SceneImage) || value.node.parent() != null) throw new IllegalArgumentException("嵌入必须是未归属的 SceneImage");
            passive(value.node);
        }
        SceneMath control = new SceneMath(copy, mathStyle, source, initialEquationNumber);
        SceneNode root = new SceneNode().control(control).textPolicy(TextPolicy.NO_WRAP);
        for (Embed slot : copy.values()) root.add(slot.node);
        // One segment per gap between embeds: 3 embeds give segments for chunks 1 and 2, while
        // chunk 3 is painted by paintAfterChildren. Segments are added after every embed child.
        for (int i = 1; i < copy.size(); i++) { SceneNode segment = new SceneNode().control(control.new PassiveMathPaintSegment(root, i)); control.paintSegments.add(segment); root.add(segment); }
        // Stores the content for resolve and puts its source on the node as text; a null value
        // throws.
        root.bind(NodeBinding.value(source, (node, value) -> { control.content = Objects.requireNonNull(value, "content"); node.text(value.source); }));
        // A new theme only swaps the node style; resolve later decides whether this needs a full
        // relayout or just a recolour.
        root.bind(NodeBinding.value(theme, (node, value) -> node.style(value.textStyle)));
        if (initialEquationNumber != null) root.bind(NodeBinding.value(initialEquationNumber, (node, value) -> {
            // Null or values below 1 are rejected, so numbering always starts at a positive
            // number.
            if (value == null || value.intValue() < 1) throw new IllegalArgumentException("公式初始编号必须为正整数");
            control.initialEquationNumber = value.intValue();
        }));
        // When the binding closes, caches are dropped through clear, while slots and segment nodes
        // stay.
        root.bind((runtime, node, owner) -> new BindingActivation() {
            @Override public void refresh() {}
            @Override public void close() { control.clear(); }
        });
        return root;
    }

    /** 校验嵌入子树未挂载、未销毁且不含交互能力。 */
    private static void passive(SceneNode node) {
        SceneControl control = node.control();
        if (node.runtime() != null || node.destroyed() || node.focusable() || node.clickFocus()
                || node.clickAction() != null || node.scrollAction() != null || node.escapeAction() != null
                || node.modal() || node.scrollable() || control != null && (control.capturesPointer()
                || control.scrollableContent() || control.acceptsTextInput(node))) {
            throw new IllegalArgumentException("数学嵌入只接受未挂载、非 focusable 的呈现型图像子树");
        }
        for (SceneNode child : node.children()) passive(child);
    }

    /** 返回最终呈现使用的版式；尚未呈现时为 null。 */
    public static MathLayout layout(SceneNode node) {
        if (!(node.control() instanceof SceneMath)) throw new IllegalArgumentException("不是数学控件");
        // Set only in presentText and reset by clear, so it stays null until the node has been
        // presented.
        return ((SceneMath) node.control()).finalLayout;
    }

    private MathLayout finalLayout;

    /** 绑定关闭时清除排版缓存和测量器批次；保留创建时已验证的嵌入快照。 */
    private void clear() {
        // A fresh empty reference makes the next resolve mismatch on the measurer and lay out
        // again.
        batch = new WeakReference<SceneTextMeasurer>(null); cachedContent = null; cachedStyle = null;
        finalLayout = null; cachedLayout = null; cachedText = null; presentationBounds = null; paintChunks = Collections.emptyList();
    }
    /**
     * Content and equation number decide layout; theme changes reach resolve through the node
     * style instead.
     */
    @Override public List<ReadableSignal<?>> measureDependencies(SceneNode node) {
        return equationNumberDependency == null ? Collections.<ReadableSignal<?>>singletonList(contentDependency)
                : Arrays.<ReadableSignal<?>>asList(contentDependency, equationNumberDependency);
    }
    /** 返回相对呈现边界的公式基线。 */
    public static float presentationBaseline(SceneNode node) {
        if (!(node.control() instanceof SceneMath)) throw new IllegalArgumentException("不是数学控件");
        SceneMath math = (SceneMath) node.control();
        if (math.cachedLayout == null || math.presentationBounds == null) throw new IllegalStateException("公式尚未测量");
        // Example: layout baseline 12 and bounds y of -3 give 15, measured from the top of the
        // presentation box.
        return math.cachedLayout.baseline - math.presentationBounds.y;
    }
    /** 缓存所针对的测量器；测量器变化时重新排版。 */
    private WeakReference<SceneTextMeasurer> batch = new WeakReference<SceneTextMeasurer>(null);
    private MathLayout cachedLayout;
    /**
     * Returns the cached layout, rebuilding it when the measurer, content instance, non-colour
     * style or equation number changed; a colour-only change recolours the existing layout.
     */
    private MathLayout resolve(SceneNode node, SceneTextMeasurer text) {
        MathContent current = Objects.requireNonNull(content, "数学内容尚未绑定");
        // Putting the cached colour onto the current style and comparing tests every style field
        // except colour.
        if (batch.get() != text || cachedContent != current || cachedStyle == null
                || !node.style().withColor(cachedStyle.color).equals(cachedStyle) || cachedInitialEquationNumber != initialEquationNumber) {
            // Baseline shift, letter spacing and highlight are cleared before layout, so the node
            // style's values for these never reach the formula engine.
            cachedLayout = engine.layout(current, text.resolveStyle(node.style()).withBaselineShift(0f).withLetterSpacing(0f).withHighlight(null), mathStyle, text, metrics, initialEquationNumber);
            cachedInitialEquationNumber = initialEquationNumber;
            cachedContent = current; cachedStyle = node.style(); batch = new WeakReference<SceneTextMeasurer>(text);
            // Bounds must be computed before projecting, because both the text projection and the
            // chunks are offset by its origin.
            presentationBounds = presentationBounds(cachedLayout);
            cachedText = project(cachedLayout, current.source, node.style(), cachedLayout.pieces, presentationBounds);
            paintChunks = chunks(cachedLayout, current.source, node.style(), presentationBounds);
        } else if (node.style().color != cachedStyle.color) {
            cachedLayout = cachedLayout.withColor(node.style().color);
            cachedStyle = node.style();
            cachedText = project(cachedLayout, current.source, cachedStyle, cachedLayout.pieces, presentationBounds);
            paintChunks = chunks(cachedLayout, current.source, cachedStyle, presentationBounds);
        }
        return cachedLayout;
    }
    /**
     * Constraints are ignored; the size is always the presentation box, which includes ink
     * overflow.
     */
    @Override public MeasuredSize measure(SceneNode n, Constraints c, SceneTextMeasurer m) { resolve(n, m); return new MeasuredSize(presentationBounds.width, presentationBounds.height); }
    @Override public TextLayout layoutText(SceneNode n, SceneTextMeasurer m, int w) { resolve(n, m); return cachedText; }
    /**
     * The complete layout, slot and budget are ignored; the point is recording the layout used at
     * presentation.
     */
    @Override public TextLayout presentText(SceneNode n, TextLayout complete, int slot, int budget, SceneTextMeasurer m) { finalLayout = resolve(n, m); return cachedText; }

    @Override
    public ChildPlacements arrange(SceneNode node, LayoutBox constraints, SceneChildMeasurer measurer) {
        // Content layers on this node are rejected before any placement.
        SceneLayoutEngine.rejectContentLayers(node, node, "math content");
        List<ChildPlacements.Entry> placements = new ArrayList<ChildPlacements.Entry>();
        // Embeds are checked again after attachment, because bindings may have given them
        // interactive abilities since create.
        for (Embed slot : slots.values()) passiveAttached(slot.node);
        // Before presentText no placements are returned, so embeds are left unplaced.
        if (finalLayout != null) {
            int index = 0;
            for (MathLayout.Embed embed : finalLayout.embeds) {
                // 零尺寸绘制段，位于前后两个嵌入之间，续绘其间的公式内容。
                if (index > 0) placements.add(new ChildPlacements.Entry(paintSegments.get(index - 1), new LayoutBox(0, 0, 0, 0)));
                index++; SceneNode child = slots.get(embed.id).node;
                // Shifted by padding and by the bounds origin; example: padding 4, embed.x 10,
                // bounds x -2 gives x 16.
                placements.add(ChildPlacements.Entry.contentBox(child, bounds(node.padding() + embed.x - presentationBounds.x, node.padding() + embed.y - presentationBounds.y, embed.width, embed.height)));
            }
        }
        return new ChildPlacements(placements);
    }

    /**
     * Same interaction checks as passive, minus the runtime and destroyed checks, since the embeds
     * are attached by now; a failure here is a state error, not an argument error.
     */
    private static void passiveAttached(SceneNode node) {
        SceneControl control = node.control();
        if (node.focusable() || node.clickFocus() || node.clickAction() != null || node.scrollAction() != null
                || node.escapeAction() != null || node.modal() || node.scrollable() || control != null
                && (control.capturesPointer() || control.scrollableContent() || control.acceptsTextInput(node))) {
            throw new IllegalStateException("数学图像绑定不能获得主动交互资格");
        }
        for (SceneNode child : node.children()) passiveAttached(child);
    }

    /** 绘制前再次校验嵌入未获得交互能力。 */
    @Override public void preparePaint(SceneNode node, SceneGeometryView geometry,
                                       SceneTextMeasurer measurer, long revision) {
        for (Embed slot : slots.values()) passiveAttached(slot.node);
    }

    /**
     * The root paints chunk 0, the content before the first embed, before its children.
     */
    @Override public void paint(SceneNode n, SceneGeometryView g, PaintPlanBuilder target) { paintChunk(n, g, target, 0); }

    @Override public void paintAfterChildren(SceneNode n, SceneGeometryView g, PaintPlanBuilder target) {
        // With one chunk there are no embeds and paint already drew everything, so this runs only
        // when chunks were split.
        if (paintChunks.size() > 1) paintChunk(n, g, target, paintChunks.size() - 1);
    }

    private void paintChunk(SceneNode n, SceneGeometryView g, PaintPlanBuilder target, int chunk) {
        // Skips painting when the node has no geometry, has not been presented, or the chunk index
        // is out of range.
        SceneGeometryView.Entry scene = g.get(n); if (scene == null || finalLayout == null || chunk >= paintChunks.size()) return;
        // Content-box top-left, sized to the presentation box.
        LayoutBox origin = new LayoutBox(scene.box.x + n.padding(), scene.box.y + n.padding(),
                presentationBounds.width, presentationBounds.height);
        for (PaintPart part : paintChunks.get(chunk)) {
            // Text parts were already shifted by the bounds origin in project, so they only need
            // the origin box.
            if (part.text != null) target.add(PaintCommand.text(origin, scene.clip, part.text));
            else if (part.entry.rule != null) {
                MathLayout.Rule r = part.entry.rule;
                // Rules are in layout coordinates and are shifted here by origin minus bounds
                // origin.
                target.add(PaintCommand.rect(bounds(origin.x + r.x - presentationBounds.x, origin.y + r.y - presentationBounds.y, r.width, r.height), scene.clip, r.color));
            } else {
                // Any part that is neither text nor rule is drawn as a stroke.
                MathLayout.Stroke l = part.entry.stroke;
                target.add(PaintCommand.line(origin.x + l.x1 - presentationBounds.x, origin.y + l.y1 - presentationBounds.y, origin.x + l.x2 - presentationBounds.x, origin.y + l.y2 - presentationBounds.y, l.width, scene.clip, l.color));
            }
        }
    }

    /**
     * Runs of consecutive TEXT entries become one projected TextLayout, and each EMBED entry ends
     * the current chunk. Example: entries T,T,rule,embed,T give chunk 0 [text, rule] and chunk 1
     * [text]. Embeds add no part, and there is always one more chunk than embed entries.
     */
    private static List<List<PaintPart>> chunks(MathLayout value, String source, TextStyle style, LayoutBox extent) {
        List<List<PaintPart>> chunks = new ArrayList<List<PaintPart>>(); List<PaintPart> chunk = new ArrayList<PaintPart>(); chunks.add(chunk);
        List<MathLayout.TextPiece> texts = new ArrayList<MathLayout.TextPiece>();
        for (MathLayout.Entry entry : value.entries) {
            if (entry.kind == MathLayout.Entry.Kind.TEXT) { texts.add(entry.piece); continue; }
            flushText(chunk, texts, value, source, style, extent);
            if (entry.kind == MathLayout.Entry.Kind.EMBED) { chunk = new ArrayList<PaintPart>(); chunks.add(chunk); }
            else chunk.add(new PaintPart(entry, null));
        }
        flushText(chunk, texts, value, source, style, extent); return chunks;
    }

    private static void flushText(List<PaintPart> chunk, List<MathLayout.TextPiece> texts, MathLayout value, String source, TextStyle style, LayoutBox extent) {
        // An empty run adds nothing, so back-to-back non-text entries make no empty text parts.
        if (texts.isEmpty()) return;
        // The list is cleared after flushing, ready for the next run.
        chunk.add(new PaintPart(null, project(value, source, style, texts, extent))); texts.clear();
    }

    private static LayoutBox presentationBounds(MathLayout value) {
        // Starts from the nominal box (0,0,width,height), so the result never shrinks below the
        // layout's own size.
        float left = 0f, top = 0f, right = value.width, bottom = value.height;
        for (MathLayout.Entry entry : value.entries) {
            if (entry.piece != null) {
                MathLayout.TextPiece piece = entry.piece;
                for (TextLayout.Line line : piece.text.lines()) {
                    for (TextLayout.Glyph glyph : line.glyphs()) {
                        // Glyphs with empty ink, such as spaces, do not widen the bounds.
                        if (glyph.inkBounds.right <= glyph.inkBounds.left || glyph.inkBounds.bottom <= glyph.inkBounds.top) continue;
                        left = Math.min(left, piece.x + glyph.x + glyph.inkBounds.left);
                        top = Math.min(top, piece.y + glyph.y + glyph.inkBounds.top);
                        right = Math.max(right, piece.x + glyph.x + glyph.inkBounds.right);
                        bottom = Math.max(bottom, piece.y + glyph.y + glyph.inkBounds.bottom);
                    }
                    for (TextLayout.Decoration decoration : line.decorations()) {
                        left = Math.min(left, piece.x + decoration.x);
                        top = Math.min(top, piece.y + decoration.y);
                        right = Math.max(right, piece.x + decoration.x + decoration.width);
                        bottom = Math.max(bottom, piece.y + decoration.y + decoration.height);
                    }
                }
                continue;
            }
            float x1; float y1; float x2; float y2;
            if (entry.rule != null) {
                MathLayout.Rule rule = entry.rule;
                x1 = rule.x; y1 = rule.y; x2 = x1 + rule.width; y2 = y1 + rule.height;
            } else if (entry.stroke != null) {
                // Half the line width is added on every side; a stroke from (0,5) to (10,5) with
                // width 2 covers x -1..11 and y 4..6.
                MathLayout.Stroke stroke = entry.stroke; float half = stroke.width / 2f;
                x1 = Math.min(stroke.x1, stroke.x2) - half; y1 = Math.min(stroke.y1, stroke.y2) - half;
                x2 = Math.max(stroke.x1, stroke.x2) + half; y2 = Math.max(stroke.y1, stroke.y2) + half;
            } else {
                MathLayout.Embed embed = entry.embed;
                x1 = embed.x; y1 = embed.y; x2 = x1 + embed.width; y2 = y1 + embed.height;
            }
            left = Math.min(left, x1); top = Math.min(top, y1); right = Math.max(right, x2); bottom = Math.max(bottom, y2);
        }
        return bounds(left, top, right - left, bottom - top);
    }

    /**
     * Rounds outward: x 1.5 with width 2.2 gives left 1, right ceil(3.7)=4, width 3.
     */
    private static LayoutBox bounds(float x, float y, float width, float height) {
        int left = (int) Math.floor(x); int top = (int) Math.floor(y);
        return new LayoutBox(left, top, (int) Math.ceil(x + width) - left, (int) Math.ceil(y + height) - top);
    }
    /**
     * Copies every line, glyph, cluster and decoration of the given pieces, moved by the piece
     * offset minus the extent origin, into one TextLayout of the extent's size. Generation comes
     * from the last piece, or 0 with none. Every math diagnostic becomes an UNSUPPORTED
     * diagnostic, prefixed with its stage.
     */
    private static TextLayout project(MathLayout value, String source, TextStyle style, List<MathLayout.TextPiece> pieces, LayoutBox extent) {
        List<TextLayout.Line> lines = new ArrayList<TextLayout.Line>();
        List<TextLayout.Diagnostic> diagnostics = new ArrayList<TextLayout.Diagnostic>(); long generation = 0L;
        for (MathLayout.TextPiece piece : pieces) {
            generation = piece.text.generation;
            for (TextLayout.Line line : piece.text.lines()) {
                List<TextLayout.Glyph> glyphs = new ArrayList<TextLayout.Glyph>(); List<TextLayout.Cluster> clusters = new ArrayList<TextLayout.Cluster>(); List<TextLayout.Decoration> decorations = new ArrayList<TextLayout.Decoration>();
                for (TextLayout.Glyph g : line.glyphs()) glyphs.add(new TextLayout.Glyph(g.source, g.size, g.glyphId, g.logicalStart, g.logicalEnd, g.sourceStart, g.sourceEnd, g.x + piece.x - extent.x, g.y + piece.y - extent.y, g.xAdvance, g.yAdvance, g.color, g.replacement, g.inkBounds, g.logicalEm, g.rasterToLayout, g.rasterStyle, g.resolvedStyle, g.clusterIndex, g.paintClip, g.xExtension));
                for (TextLayout.Cluster c : line.clusters()) clusters.add(new TextLayout.Cluster(c.logicalStart, c.logicalEnd, c.sourceStart, c.sourceEnd, c.glyphIndexStart, c.glyphIndexEnd, c.x + piece.x - extent.x, c.advance, c.style, c.rtl));
                for (TextLayout.Decoration d : line.decorations()) decorations.add(new TextLayout.Decoration(d.kind, d.x + piece.x - extent.x, d.y + piece.y - extent.y, d.width, d.height, d.color, d.logicalStart, d.logicalEnd, d.sourceStart, d.sourceEnd));
                lines.add(new TextLayout.Line(line.text, (int) Math.floor(line.x + piece.x - extent.x), (int) Math.floor(line.y + piece.y - extent.y), line.logicalStart, line.logicalEnd, line.sourceStart, line.sourceEnd, line.advance, line.baseline + piece.y - extent.y, line.ascent, line.descent, line.lineHeight, glyphs, clusters, decorations, line.paragraphRtl));
            }
        }
        for (MathLayout.Diagnostic diagnostic : value.diagnostics) diagnostics.add(new TextLayout.Diagnostic(TextLayout.Diagnostic.Kind.UNSUPPORTED, diagnostic.start, diagnostic.end, diagnostic.stage + ": " + diagnostic.message));
        return new TextLayout(extent.width, extent.height, extent.width, extent.height, style, lines, source, source, generation, diagnostics, value.sourceFallback == null ? null : value.sourceFallback.input);
    }
}
