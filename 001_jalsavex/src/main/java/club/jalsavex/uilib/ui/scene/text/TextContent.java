/*
 * Wraps a text source with a mode and turns it into a paragraph only when first needed, then
 * caches it per instance. RICH_TAGS sources go through RichTagsParser, which also yields a
 * canonical tag string. PLAIN sources become one unstyled paragraph whose canonical string is the
 * escaped input. resolve applies a base TextStyle to the cached paragraph and packs styled text,
 * links, inline contents and semantic spans into a Resolved snapshot. Instances built from an
 * existing ParagraphContent skip parsing and carry no canonical string, so serializeRichTags on
 * their Resolved throws.
 */
package club.jalsavex.uilib.ui.scene.text;

import java.util.Objects;

/**
 * 文本内容模型。
 *
 * <p>PLAIN 原样保留输入文本；RICH_TAGS 按标签文法解析，
 * 并提供语义化属性/行内对象与 DSL 往返序列化。
 */
public final class TextContent {
    public enum Mode { PLAIN, RICH_TAGS }

    /**
     * Target and title must both be non-null; the one-argument constructor uses an empty title.
     */
    public static final class Link {
        public final String target; public final String title;
        public Link(String target) { this(target, ""); }
        public Link(String target, String title) {
            this.target = Objects.requireNonNull(target, "target");
            this.title = Objects.requireNonNull(title, "title");
        }
    }
    public static final class LinkSpan {
        public final int start, end; public final Link link;
        public LinkSpan(int start, int end, Link link) {
            // Spans are half-open [start, end) and must hold at least one character, so start
            // equal to end is rejected.
            if (start < 0 || end <= start) throw new IllegalArgumentException("无效链接范围");
            this.start = start; this.end = end; this.link = Objects.requireNonNull(link, "link");
        }
    }
    public static final class Resolved {
        public final AttributedText text; private final java.util.List<LinkSpan> links;
        private final java.util.List<InlineContent> inline; private final java.util.List<TextSemanticSpan> semantics;
        /**
         * Null when the content came from a prebuilt paragraph; serializeRichTags then throws
         * instead of returning it.
         */
        private final String serialized;
        Resolved(AttributedText text, java.util.List<LinkSpan> links, String serialized) { this(text, links, serialized, java.util.Collections.emptyList()); }
        Resolved(AttributedText text, java.util.List<LinkSpan> links, String serialized, java.util.List<InlineContent> inline) { this(text, links, serialized, inline, java.util.Collections.emptyList()); }
        Resolved(AttributedText text, java.util.List<LinkSpan> links, String serialized, java.util.List<InlineContent> inline, java.util.List<TextSemanticSpan> semantics) {
            this.semantics = java.util.Collections.unmodifiableList(new java.util.ArrayList<>(semantics));
            this.inline = java.util.Collections.unmodifiableList(new java.util.ArrayList<>(inline));
            this.text = text; this.links = java.util.Collections.unmodifiableList(new java.util.ArrayList<>(links)); this.serialized = serialized;
        }
        public java.util.List<TextSemanticSpan> semantics() { return semantics; }
        public java.util.List<InlineContent> inlineContents() { return inline; }
        public java.util.List<LinkSpan> links() { return links; }
        public Link linkAt(int offset) {
            // Lower-bound search for the first span whose end lies past offset, then a check that
            // it starts at or before offset; with spans [0,4) and [6,9), offset 5 lands on the
            // second span, whose start 6 exceeds 5, so null is returned. The search relies on
            // links being ordered by offset.
            int low = 0, high = links.size();
            while (low < high) {
                int middle = (low + high) >>> 1;
                if (links.get(middle).end <= offset) low = middle + 1; else high = middle;
            }
            return low < links.size() && links.get(low).start <= offset ? links.get(low).link : null;
        }
        /** 按引用判断是否包含该链接。 */
        public boolean containsLink(Object appearance) {
            // Compares by identity, so a separate Link with the same target and title gives false.
            for (LinkSpan link : links) if (link.link == appearance) return true;
            return false;
        }
        /** 二分定位候选链接；只返回是否跨越 [start,end) 边界。 */
        public boolean crossesLinkBoundary(int start, int end) {
            // Same lower-bound search as linkAt: skips every span that ends at or before start.
            int low = 0, high = links.size();
            while (low < high) {
                int middle = (low + high) >>> 1;
                if (links.get(middle).end <= start) low = middle + 1; else high = middle;
            }
            // Each span starting before end overlaps the range, and it crosses when it does not
            // cover the whole range; link [2,8) against range [3,6) covers it and gives false,
            // against [5,10) gives true because 8 is below 10. No overlapping span gives false.
            for (int i = low; i < links.size() && links.get(i).start < end; i++) {
                LinkSpan link = links.get(i);
                if (link.start > start || link.end < end) return true;
            }
            return false;
        }
        public String serializeRichTags() {
            if (serialized == null) throw new UnsupportedOperationException("typed属性意图不提供DSL往返序列化");
            return serialized;
        }
    }

    public final Mode mode; public final String source;
    private final TextInput input;
    private static final class ContentResult {
        final ParagraphContent paragraph; final String canonical;
        ContentResult(ParagraphContent paragraph, String canonical) { this.paragraph = paragraph; this.canonical = canonical; }
    }
    /**
     * Null until content() first runs, unless an eager paragraph was given to the constructor.
     */
    private ContentResult content;

    private TextContent(Mode mode, String source, TextInput input) { this(mode, source, input, null); }
    /**
     * An eager paragraph is stored with a null canonical string, which later reaches Resolved as
     * its serialized value.
     */
    private TextContent(Mode mode, String source, TextInput input, ParagraphContent eager) { this.mode = Objects.requireNonNull(mode, "mode"); this.source = Objects.requireNonNull(source, "source"); this.input = Objects.requireNonNull(input, "input"); this.content = eager == null ? null : new ContentResult(eager, null); }
    /** 纯文本入口；原样保留输入。 */
    public static TextContent plain(String text) { return string(Mode.PLAIN, text); }
    /** 标签文法入口。 */
    public static TextContent richTags(String source) { return string(Mode.RICH_TAGS, source); }
    private static TextContent string(Mode mode, String source) { return new TextContent(mode, source, TextInput.string(source)); }
    public static TextContent of(Mode mode, TextInput input) { return new TextContent(mode, input.text, input); }
    public static TextContent styled(StyledText text) { return paragraph(new ParagraphContent(text, java.util.Collections.emptyList(), java.util.Collections.emptyList())); }
    /** 直接使用已构建的段落；此形态不提供 DSL 序列化。 */
    public static TextContent paragraph(ParagraphContent paragraph) {
        Objects.requireNonNull(paragraph, "value");
        StyledText styled = paragraph.text;
        // Source is the styled text's originalText when present, otherwise its input text; the
        // mode is PLAIN, but since content is already set no parsing happens.
        return new TextContent(Mode.PLAIN, styled.originalText == null ? styled.input.text : styled.originalText, styled.input, paragraph);
    }
    /** 首次访问时解析并缓存内容。 */
    private synchronized ContentResult content() {
        // Synchronized so concurrent first calls parse only once; every later call returns the
        // same cached result.
        if (content == null) {
            if (mode == Mode.RICH_TAGS) {
                RichTagsParser.Parsed parsed = RichTagsParser.parse(input, source);
                content = new ContentResult(parsed.content, parsed.canonical);
            } else {
                // Non-empty plain text gets one INHERIT override span over its whole length; empty
                // text gets none. The canonical form is the text passed through
                // RichTagsParser.escape.
                ParagraphContent paragraph = new ParagraphContent(new StyledText(input, null, input.text.isEmpty() ? java.util.Collections.emptyList() : java.util.Collections.singletonList(new TextStyleOverrideSpan(0, input.text.length(), TextStyleOverride.INHERIT)), TextStyleOverride.INHERIT, java.util.Collections.emptyList()), java.util.Collections.emptyList(), java.util.Collections.emptyList());
                content = new ContentResult(paragraph, RichTagsParser.escape(input.text));
            }
        }
        return content;
    }
    /** 只读语义区间。 */
    public java.util.List<TextSemanticSpan> semantics() { return content().paragraph.semantics(); }
    public java.util.List<InlineContent> inlineContents() { return content().paragraph.inlineContents(); }
    public Resolved resolve(TextStyle base) {
        // The base style is checked before any parsing is triggered.
        Objects.requireNonNull(base, "style");
        ContentResult parsed = content();
        ParagraphContent paragraph = parsed.paragraph;
        // Parsing is cached, but every call resolves styles again and builds a new Resolved.
        return new Resolved(paragraph.text.resolve(base), paragraph.links(), parsed.canonical, paragraph.inlineContents(), paragraph.semantics());
    }
}
