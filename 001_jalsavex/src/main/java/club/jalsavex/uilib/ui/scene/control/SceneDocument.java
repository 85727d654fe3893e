/*
 * Builds scene nodes for document content: a block container whose children are regenerated from
 * the document's blocks, and a rich-text paragraph whose control lays out attributed text with
 * math and image children embedded as inline boxes. The paragraph control and every inline child's
 * theme read one ScopedResolved, so text is resolved once per declaration and style, and each
 * child takes the text style at its offset. Layout runs layoutParagraph (resolve, measure inline
 * children, build text, lay out), then presentText computes child placements that arrange shifts
 * by padding. Hit-testing maps inline children and glyph clusters back to links, and activation
 * forwards a link target to the caller's callback.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.image.ImageOptions;
import club.jalsavex.uilib.ui.scene.image.ImageSource;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.SceneLayoutEngine;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.runtime.BindingActivation;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.text.AttributedText;
import club.jalsavex.uilib.ui.scene.text.DocumentContent;
import club.jalsavex.uilib.ui.scene.text.InlineBox;
import club.jalsavex.uilib.ui.scene.text.InlineContent;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;
import club.jalsavex.uilib.ui.scene.text.TableContent;
import club.jalsavex.uilib.ui.scene.text.TextContent;
import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.TextStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * 文档公共API：{@code document}是块容器，{@code document.paragraph}是行内文本。
 */
public final class SceneDocument {
    /**
     * Holds static factories only and is never instantiated.
     */
    private SceneDocument() { }

    /**
     * 创建文档根节点；块子节点以块声明本身为键。
     */
    public static SceneNode create(ScenePageContext context, ReadableSignal<DocumentContent> content,
            DocumentResources resources, Consumer<String> activate) {
        // Uses the page context's theme signal as the theme.
        return create(context, content, context.theme(), resources, activate);
    }

    public static SceneNode create(ScenePageContext context, ReadableSignal<DocumentContent> content,
            ReadableSignal<SceneTheme> theme, DocumentResources resources, Consumer<String> activate) {
        // The write check on the context's domain runs before any node is built; resources is not
        // checked here and may be null.
        Objects.requireNonNull(context, "context").domain().checkWrite();
        Objects.requireNonNull(content, "content");
        Objects.requireNonNull(theme, "theme");
        Objects.requireNonNull(activate, "activate");
        SceneNode root = new SceneNode();
        // Block spacing follows the theme's gap and is re-applied whenever the theme signal
        // changes.
        root.bind(NodeBinding.value(theme, (node, value) -> node.gap(value.gap)));
        root.bind(NodeBinding.repeat(
                () -> content.get().blocks(),
                block -> block,
                signal -> createBlockChild(context, signal, theme, resources, activate)));
        return root;
    }

    /**
     * 创建rich-text段落节点；{@code InlineContent}组成其直接子节点。
     */
    public static SceneNode paragraph(ScenePageContext context, ReadableSignal<TextContent> content,
            DocumentResources resources, Consumer<String> activate) {
        return paragraph(context, content, context.theme(), resources, activate);
    }

    public static SceneNode paragraph(ScenePageContext context, ReadableSignal<TextContent> content,
            ReadableSignal<SceneTheme> theme, DocumentResources resources, Consumer<String> activate) {
        Objects.requireNonNull(context, "context").domain().checkWrite();
        Objects.requireNonNull(content, "content");
        Objects.requireNonNull(theme, "theme");
        Objects.requireNonNull(activate, "activate");
        // The same cache instance is handed to the control and to every inline child's scoped
        // theme, so both see one resolved text per declaration and base style.
        ScopedResolved shared = new ScopedResolved(content, theme);
        Paragraph control = new Paragraph(activate, resources, shared);
        SceneNode root = new SceneNode().control(control);
        // Reacts only when a different declaration object arrives: caches are dropped, map entries
        // for inline items no longer listed are removed, the source text is set, and an attached
        // runtime is told to relayout the node.
        root.bind(NodeBinding.value(content, (node, value) -> {
            if (control.declaration != value) {
                control.declaration = value;
                control.invalidate();
                control.items.keySet().retainAll(value.inlineContents());
                node.text(value.source);
                if (node.runtime() != null) {
                    node.runtime().invalidate(node);
                }
            }
        }));
        root.bind(NodeBinding.value(theme, (node, value) -> node.style(value.textStyle)));
        // Each inline child is recorded in items under its declaration, because measureInline and
        // pointerTarget look children up there and fail or miss without it.
        root.bind(NodeBinding.repeat(
                () -> content.get().inlineContents(),
                item -> item,
                signal -> {
                    InlineContent item = signal.get();
                    SceneNode child = createInlineChild(context, item, theme, resources, shared);
                    control.items.put(item, child);
                    return child;
                }));
        // Closing the binding drops all cached layout state, so a reattached paragraph resolves
        // again; refresh has nothing to do.
        root.bind((runtime, node, owner) -> new BindingActivation() {
            @Override public void refresh() { }
            @Override public void close() { control.invalidate(); }
        });
        return root;
    }

    /**
     * Only paragraph controls take the alignment, and any other node is left untouched; the value
     * is applied when text is presented.
     */
    static void alignParagraph(SceneNode node, TableContent.Alignment alignment) {
        if (node.control() instanceof Paragraph) {
            ((Paragraph) node.control()).alignment = alignment;
        }
    }

    private static SceneNode createBlockChild(ScenePageContext context,
            ReadableSignal<DocumentContent.Block> signal, ReadableSignal<SceneTheme> theme,
            DocumentResources resources, Consumer<String> activate) {
        return SceneDocumentBlocks.create(context, signal, theme, resources, activate);
    }

    /**
     * Rebuilt on every read, so the child's text style tracks both the theme and the resolved
     * style at the item's offset.
     */
    private static ReadableSignal<SceneTheme> scopedTheme(
            ReadableSignal<SceneTheme> theme, ScopedResolved shared, InlineContent item) {
        return () -> theme.get().withTextStyle(shared.get().text.styleAt(item.offset));
    }

    private static SceneNode createInlineChild(ScenePageContext context, InlineContent item,
            ReadableSignal<SceneTheme> theme, DocumentResources resources, ScopedResolved shared) {
        ReadableSignal<SceneTheme> scoped = scopedTheme(theme, shared, item);
        // Math items never need resources; every other kind is handled as an image, which does.
        if (item.kind == InlineContent.Kind.MATH) {
            return SceneMath.create(context, () -> item.math, scoped, item.mathStyle, Collections.emptyMap());
        }
        // A paragraph without resources still works as long as it has no image items.
        if (resources == null) {
            throw new IllegalArgumentException("img声明需要DocumentResources图像服务");
        }
        DocumentResources.ImageReference reference = resources.reference(item.source);
        // Without a registered reference, the source is looked up again by name on every read of
        // the signal.
        ReadableSignal<ImageSource> source = reference == null
                ? (() -> resources.source(item.source))
                : reference.source;
        return SceneImage.create(context, resources.images, source, () -> imageOptions(item, reference), scoped);
    }

    /**
     * Starts from the reference's current options, or defaults when there is none, switches them
     * to document mode, and overrides size, fit and alt from the item. For example, width 120 and
     * no height give fixed(120) by natural height.
     */
    private static ImageOptions imageOptions(InlineContent item, DocumentResources.ImageReference reference) {
        ImageOptions original = reference == null ? ImageOptions.defaults() : reference.options.get();
        return original.document()
                .size(item.width == null ? Size.natural() : Size.fixed(item.width.intValue()),
                        item.height == null ? Size.natural() : Size.fixed(item.height.intValue()))
                .fit(item.fit).alt(item.alt);
    }

    /**
     * Memoises TextContent.resolve keyed on declaration identity and base-style equality.
     */
    private static final class ScopedResolved {
        final ReadableSignal<TextContent> source;
        final ReadableSignal<SceneTheme> theme;
        TextContent declaration;
        TextStyle style;
        TextContent.Resolved value;

        ScopedResolved(ReadableSignal<TextContent> source, ReadableSignal<SceneTheme> theme) {
            this.source = source;
            this.theme = theme;
        }

        TextContent.Resolved get() {
            TextContent current = source.get();
            TextStyle base = theme.get().textStyle;
            // After clear both keys are null, so the next call always resolves, because a non-null
            // style never equals null.
            if (current != declaration || !base.equals(style)) {
                value = current.resolve(base);
                declaration = current;
                style = base;
            }
            return value;
        }

        /**
         * Forces the next get to resolve again even if declaration and theme are unchanged.
         */
        void clear() {
            declaration = null;
            style = null;
            value = null;
        }
    }

    /**
     * One inline child together with the box it occupies in the text.
     */
    private static final class MeasuredInline {
        final InlineContent item;
        final SceneNode child;
        final InlineBox box;

        MeasuredInline(InlineContent item, SceneNode child, InlineBox box) {
            this.item = item;
            this.child = child;
            this.box = box;
        }

        /**
         * Identity for item and child, exact float equality for the box, so any change in size or
         * baseline counts as different.
         */
        boolean sameMetrics(MeasuredInline other) {
            return item == other.item && child == other.child && box.offset == other.box.offset
                    && box.width == other.box.width && box.height == other.box.height
                    && box.baseline == other.box.baseline;
        }
    }

    /**
     * One layout request; when resolved text and all inline metrics equal the previous request,
     * the earlier AttributedText object is reused instead of being rebuilt.
     */
    private static final class ParagraphRequest {
        final TextContent.Resolved resolved;
        final List<MeasuredInline> inline;
        final AttributedText text;

        ParagraphRequest(TextContent.Resolved resolved, List<MeasuredInline> inline, ParagraphRequest previous) {
            this.resolved = resolved;
            this.inline = inline;
            if (sameMetrics(previous)) {
                text = previous.text;
            } else {
                List<InlineBox> boxes = new ArrayList<>();
                for (MeasuredInline measured : inline) {
                    boxes.add(measured.box);
                }
                text = resolved.text.withInlineBoxes(boxes);
            }
        }

        private boolean sameMetrics(ParagraphRequest previous) {
            // No previous request, different resolved text or a different number of inline items
            // always rebuild.
            if (previous == null || resolved != previous.resolved || inline.size() != previous.inline.size()) {
                return false;
            }
            for (int i = 0; i < inline.size(); i++) {
                if (!inline.get(i).sameMetrics(previous.inline.get(i))) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Text control behind the paragraph node; declaration is written by the content binding, and
     * the other fields are caches derived from it.
     */
    private static final class Paragraph implements SceneControl {
        final Consumer<String> activate;
        final DocumentResources resources;
        final Map<InlineContent, SceneNode> items = new IdentityHashMap<>();
        TableContent.Alignment alignment = TableContent.Alignment.DEFAULT;
        TextContent declaration;
        /**
         * The declaration the current resolved text belongs to; pointer handling answers only
         * while it equals declaration, so hits on stale layout are ignored.
         */
        TextContent interactionDeclaration;
        final ScopedResolved shared;
        TextContent.Resolved resolved;
        /**
         * Most recent layout request; it feeds text reuse and is read right after layout by
         * measureParagraph.
         */
        ParagraphRequest fontRequest;
        List<ChildPlacements.Entry> placements = Collections.emptyList();

        Paragraph(Consumer<String> activate, DocumentResources resources, ScopedResolved shared) {
            this.activate = activate;
            this.resources = resources;
            this.shared = shared;
        }

        /**
         * Drops every cache, including the shared resolve; stored placements become empty until
         * the next presentText.
         */
        void invalidate() {
            interactionDeclaration = null;
            shared.clear();
            resolved = null;
            fontRequest = null;
            placements = Collections.emptyList();
        }

        @Override public TextLayout layoutText(SceneNode node, SceneTextMeasurer text, int width) {
            return layoutParagraph(node, text, width, null);
        }

        /**
         * Fails if the content binding has not yet delivered a declaration. A new resolved object
         * also discards fontRequest, so text from the old resolve is never reused.
         */
        private void resolveContent() {
            if (declaration == null) {
                throw new IllegalStateException("文档尚未激活");
            }
            TextContent.Resolved current = shared.get();
            if (current != resolved) {
                resolved = current;
                interactionDeclaration = declaration;
                fontRequest = null;
            }
        }

        /**
         * Each child is measured at the full width with unbounded height. A null child measurer is
         * rejected only when items exist, so a paragraph with no inline content lays out without
         * one.
         */
        private List<MeasuredInline> measureInline(TextContent.Resolved content, SceneChildMeasurer children, int width) {
            List<MeasuredInline> result = new ArrayList<>();
            for (InlineContent item : content.inlineContents()) {
                if (children == null) {
                    throw new IllegalArgumentException("行内子内容需要scene子测量能力");
                }
                SceneNode child = items.get(item);
                if (child == null) {
                    throw new IllegalStateException("内联声明没有同树子项");
                }
                MeasuredSize size = children.measureChild(child, new Constraints(width, Integer.MAX_VALUE));
                // Math sits on its own presentation baseline; other children use their height, so
                // their bottom rests on the text baseline.
                float baseline = item.kind == InlineContent.Kind.MATH
                        ? SceneMath.presentationBaseline(child) : size.height;
                result.add(new MeasuredInline(item, child,
                        new InlineBox(item.offset, size.width, size.height, baseline)));
            }
            return result;
        }

        @Override public TextLayout layoutText(SceneNode node, SceneTextMeasurer text, int width,
                SceneChildMeasurer children) {
            return layoutParagraph(node, text, width, children);
        }

        private TextLayout layoutParagraph(SceneNode node, SceneTextMeasurer text, int width,
                SceneChildMeasurer children) {
            SceneLayoutEngine.rejectContentLayers(node, node, "document paragraph");
            resolveContent();
            // Passing the previous request lets unchanged inline metrics reuse the already built
            // text.
            ParagraphRequest current = new ParagraphRequest(resolved, measureInline(resolved, children, width), fontRequest);
            fontRequest = current;
            TextLayout layout = text.layout(current.text, width, node.textPolicy());
            List<TextLayout.Diagnostic> diagnostics = new ArrayList<>(layout.diagnostics());
            // Non-empty clusters that straddle a link boundary get a STYLE_COALESCED diagnostic,
            // since a whole cluster is attributed to the link at its start.
            for (TextLayout.Line line : layout.lines()) {
                for (TextLayout.Cluster cluster : line.clusters()) {
                    if (cluster.logicalEnd > cluster.logicalStart
                            && current.resolved.crossesLinkBoundary(cluster.logicalStart, cluster.logicalEnd)) {
                        diagnostics.add(new TextLayout.Diagnostic(TextLayout.Diagnostic.Kind.STYLE_COALESCED,
                                cluster.sourceStart, cluster.sourceEnd,
                                "链接边界跨完整文字簇，按起始逻辑位置归属"));
                    }
                }
            }
            // When nothing was added the original layout is returned as is; otherwise it is copied
            // field by field with the extended list and its policy reapplied.
            return diagnostics.size() == layout.diagnostics().size() ? layout
                    : new TextLayout(layout.width, layout.height, layout.advanceWidth, layout.advanceHeight,
                    layout.style, layout.lines(), layout.logicalText, layout.originalText, layout.generation,
                    diagnostics, layout.input).withPolicy(layout.policy());
        }

        /**
         * An inline item is placed where a cluster starts at its offset and covers exactly one
         * logical unit, the placeholder for the box. If two items share an offset, the later one
         * replaces the earlier in the map.
         */
        private List<ChildPlacements.Entry> place(TextLayout layout, List<MeasuredInline> inline) {
            if (inline.isEmpty()) {
                return java.util.Collections.emptyList();
            }
            List<ChildPlacements.Entry> arranged = new ArrayList<>();
            Map<Integer, MeasuredInline> offsets = new HashMap<>();
            for (MeasuredInline measured : inline) {
                offsets.put(measured.box.offset, measured);
            }
            for (TextLayout.Line line : layout.lines()) {
                for (TextLayout.Cluster cluster : line.clusters()) {
                    MeasuredInline measured = offsets.get(cluster.logicalStart);
                    if (measured != null && cluster.logicalEnd == cluster.logicalStart + 1) {
                        InlineBox box = measured.box;
                        float x = cluster.x;
                        // Aligns the box baseline with the line baseline. For example, line
                        // baseline 20, shift 0 and box baseline 14 give top 6.
                        float y = line.baseline + cluster.style.baselineShift - box.baseline;
                        // Position is floored and size truncated to whole pixels.
                        int left = (int) Math.floor(x);
                        int top = (int) Math.floor(y);
                        arranged.add(new ChildPlacements.Entry(measured.child,
                                new LayoutBox(left, top, (int) box.width, (int) box.height)));
                    }
                }
            }
            return arranged;
        }

        @Override public TextLayout presentText(SceneNode node, TextLayout full, int width, int height,
                SceneTextMeasurer text, SceneChildMeasurer children) {
            // Alignment is applied first so the placements match the aligned lines.
            return presentParagraph(SceneTextPresentation.align(full, width, alignment), width, children);
        }

        private TextLayout presentParagraph(TextLayout full, int width, SceneChildMeasurer children) {
            resolveContent();
            // Children are measured again at the presented width, and the result is stored for
            // arrange.
            placements = place(full, measureInline(resolved, children, width));
            return full;
        }

        @Override public MeasuredSize measure(SceneNode node, Constraints constraints, SceneTextMeasurer text) {
            return measureParagraph(node, constraints, text, null);
        }

        @Override public MeasuredSize measure(SceneNode node, Constraints constraints, SceneTextMeasurer text,
                SceneChildMeasurer children) {
            return measureParagraph(node, constraints, text, children);
        }

        private MeasuredSize measureParagraph(SceneNode node, Constraints constraints, SceneTextMeasurer text,
                SceneChildMeasurer children) {
            // The size is the largest extent of the layout box, any line's right or bottom, and
            // any placed child, rounded up. fontRequest here is the request layoutParagraph just
            // stored.
            TextLayout layout = layoutParagraph(node, text, constraints.availableWidth, children);
            float right = layout.width;
            float bottom = layout.height;
            for (TextLayout.Line line : layout.lines()) {
                right = Math.max(right, SceneTextPresentation.right(line));
                bottom = Math.max(bottom, SceneTextPresentation.bottom(line));
            }
            for (ChildPlacements.Entry placed : place(layout, fontRequest.inline)) {
                right = Math.max(right, placed.relativeBox.x + placed.relativeBox.width);
                bottom = Math.max(bottom, placed.relativeBox.y + placed.relativeBox.height);
            }
            return new MeasuredSize((int) Math.ceil(right), (int) Math.ceil(bottom));
        }

        /**
         * Returns the placements from the last presentText, shifted from text coordinates into the
         * padded node box.
         */
        @Override public ChildPlacements arrange(SceneNode node, LayoutBox box, SceneChildMeasurer childMeasurer) {
            if (node.padding() == 0) {
                return new ChildPlacements(placements);
            }
            List<ChildPlacements.Entry> padded = new ArrayList<>();
            for (ChildPlacements.Entry placement : placements) {
                LayoutBox relative = placement.relativeBox;
                padded.add(new ChildPlacements.Entry(placement.child, new LayoutBox(
                        relative.x + node.padding(), relative.y + node.padding(), relative.width, relative.height)));
            }
            return new ChildPlacements(padded);
        }

        /**
         * The text box is inset by padding on every side and clamped at zero. For example, width
         * 10 with padding 8 gives width 0.
         */
        @Override public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder target) {
            SceneGeometryView.Entry entry = geometry.get(node);
            if (entry != null) {
                target.add(PaintCommand.text(new LayoutBox(entry.box.x + node.padding(), entry.box.y + node.padding(),
                        Math.max(0, entry.box.width - node.padding() * 2), Math.max(0, entry.box.height - node.padding() * 2)),
                        entry.clip, entry.text));
            }
        }

        /**
         * Returns null while the layout belongs to an older declaration, before any resolve, or
         * when the point lies outside the node's clip.
         */
        @Override public Object pointerTarget(SceneNode node, SceneGeometryView geometry, int x, int y) {
            SceneGeometryView.Entry entry = geometry.get(node);
            if (entry == null || interactionDeclaration != declaration || resolved == null
                    || (entry.clip != null && !entry.clip.contains(x, y))) {
                return null;
            }
            List<InlineContent> inline = resolved.inlineContents();
            // Inline children are checked last to first, so a later item wins where boxes overlap,
            // and a hit returns the link at that item's offset.
            for (int i = inline.size() - 1; i >= 0; i--) {
                InlineContent item = inline.get(i);
                SceneGeometryView.Entry child = geometry.get(items.get(item));
                if (child != null && child.box.contains(x, y)
                        && (child.clip == null || child.clip.contains(x, y))) {
                    return resolved.linkAt(item.offset);
                }
            }
            // The point is converted to text-local coordinates by removing the node origin and
            // padding, matching the inset used by paint.
            float localX = x - entry.box.x - node.padding();
            float localY = y - entry.box.y - node.padding();
            for (TextLayout.Line line : entry.text.lines()) {
                // Lines cover the half-open span from y to y plus line height, and clusters cover
                // x to x plus advance.
                if (localY < line.y || localY >= line.y + line.lineHeight) {
                    continue;
                }
                for (TextLayout.Cluster cluster : line.clusters()) {
                    if (cluster.logicalEnd > cluster.logicalStart && localX >= cluster.x
                            && localX < cluster.x + cluster.advance) {
                        return resolved.linkAt(cluster.logicalStart);
                    }
                }
            }
            return null;
        }

        /**
         * A target counts only if the layout is current and the resolved text still contains that
         * link.
         */
        @Override public boolean pointerTargetValid(SceneNode node, Object target) {
            return interactionDeclaration == declaration && resolved != null && resolved.containsLink(target);
        }

        @Override public void activatePointer(SceneNode node, Object target) {
            if (pointerTargetValid(node, target)) {
                // The target was checked against the resolved links above, so the cast holds. The
                // link target is passed through resources when present, or unchanged when it is
                // not.
                String value = ((TextContent.Link) target).target;
                activate.accept(resources == null ? value : resources.target(value));
            }
        }
    }
}
