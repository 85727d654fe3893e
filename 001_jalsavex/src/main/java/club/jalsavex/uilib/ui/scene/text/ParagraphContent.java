/*
 * Wraps a StyledText with three overlays, namely links, inline objects and semantic spans,
 * checking each against the text before keeping unmodifiable copies. Links must be ordered and
 * disjoint. Inline objects must sit on distinct U+FFFC placeholders with matching source ranges.
 * Semantic spans only need to end inside the text without splitting surrogate pairs. The
 * three-argument constructor supplies no semantic spans.
 */
package club.jalsavex.uilib.ui.scene.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Immutable link, inline and semantic overlays over an existing StyledText. */
public final class ParagraphContent {
    public final StyledText text; private final List<TextContent.LinkSpan> links;
    private final List<InlineContent> inline; private final List<TextSemanticSpan> semantics;
    public ParagraphContent(StyledText text, List<TextContent.LinkSpan> links,
                            List<InlineContent> inline) {
        this(text, links, inline, Collections.emptyList()); }
    public ParagraphContent(StyledText text, List<TextContent.LinkSpan> links,
                            List<InlineContent> inline, List<TextSemanticSpan> semantics) {
        this.text = Objects.requireNonNull(text, "text");
        List<TextContent.LinkSpan> linkCopy = new ArrayList<>(Objects.requireNonNull(links,
                "links"));
        int previous = 0;
        for (TextContent.LinkSpan link : linkCopy) {
            Objects.requireNonNull(link, "link span");
            // A link may start where the previous one ended but not before, so touching links pass
            // and overlapping ones fail: [0,4) then [4,9) passes, [0,4) then [3,9) does not.
            if (link.start < previous || link.end > text.input.text.length()
                    || splitsSurrogate(text.input.text, link.start)
                    || splitsSurrogate(text.input.text, link.end))
                throw new IllegalArgumentException("链接必须排序、不重叠且不切代理对");
            previous = link.end;
        }
        List<InlineContent> inlineCopy =
                new ArrayList<>(Objects.requireNonNull(inline, "inline"));
        int lastInline = -1;
        for (InlineContent content : inlineCopy) {
            Objects.requireNonNull(content, "inline content");
            // Offsets must strictly increase, which both keeps the list ordered and forbids two
            // objects on one placeholder.
            if (content.offset <= lastInline || content.offset >= text.input.text.length()
                    || text.input.text.charAt(content.offset) != '\uFFFC')
                throw new IllegalArgumentException("行内声明必须排序并唯一关联 U+FFFC");
            // The declared source range must equal the one the input maps that placeholder to,
            // keeping declaration and text in step.
            if (content.sourceStart != text.input.sourceStart(content.offset)
                    || content.sourceEnd != text.input.sourceEnd(content.offset))
                throw new IllegalArgumentException("行内来源必须匹配占位符来源范围及单位");
            lastInline = content.offset;
        }
        List<TextSemanticSpan> semanticCopy = new ArrayList<>(Objects.requireNonNull(semantics,
                "semantics"));
        // No ordering is checked, so semantic spans may come in any order and overlap.
        for (TextSemanticSpan span : semanticCopy) {
            Objects.requireNonNull(span, "semantic span");
            if (span.end > text.input.text.length()
                    || splitsSurrogate(text.input.text, span.start)
                    || splitsSurrogate(text.input.text, span.end))
                throw new IllegalArgumentException("语义范围须属于共同文本且不切代理对");
        }
        this.semantics = Collections.unmodifiableList(semanticCopy);
        this.links = Collections.unmodifiableList(linkCopy);
        this.inline = Collections.unmodifiableList(inlineCopy);
    }
    /**
     * True only when the boundary falls between a high and a low surrogate. Example: with a pair
     * at indices 1 and 2, boundary 2 splits it while 1 and 3 do not; 0 and the length never split.
     */
    private static boolean splitsSurrogate(String text, int boundary) {
        return boundary > 0 && boundary < text.length()
                && Character.isHighSurrogate(text.charAt(boundary - 1))
                && Character.isLowSurrogate(text.charAt(boundary)); }
    public List<TextContent.LinkSpan> links() { return links; }
    public List<TextSemanticSpan> semantics() { return semantics; }
    public List<InlineContent> inlineContents() { return inline; }
}
