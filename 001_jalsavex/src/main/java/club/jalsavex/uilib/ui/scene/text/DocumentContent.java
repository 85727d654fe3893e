/*
 * Models a parsed document as an immutable tree of blocks, each tagged with a Kind and carrying
 * only the fields that kind uses: text for paragraphs, headings and code, a formula and style for
 * math, a table for tables, and child blocks for quotes, lists and list items. Static factories on
 * Block fill the unused fields with null, 0, false, 1 or empty strings and validate what their
 * kind needs. Child lists and the top-level block list both pass through the shared copy helper.
 * The document also keeps its source TextInput and diagnostics next to the blocks.
 */
package club.jalsavex.uilib.ui.scene.text;

import club.jalsavex.uilib.ui.scene.text.math.MathContent;
import club.jalsavex.uilib.ui.scene.text.math.MathStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Immutable block-level document model. */
public final class DocumentContent {
    public static final class Block {
        public enum Kind { PARAGRAPH, HEADING, QUOTE, LIST, LIST_ITEM, CODE, RULE, MATH, TABLE }
        public final Kind kind; public final TextContent paragraph; public final MathContent math;
        public final TableContent table;
        public final MathStyle style;
        /**
         * sourceStart and sourceEnd hold the block's source range; orderedStart is 1 for every
         * kind except lists, which take the caller's value.
         */
        public final int headingLevel, orderedStart, sourceStart, sourceEnd;
        public final boolean ordered, tight; public final String codeInfo;
        private final List<Block> children;
        private Block(Kind kind, TextContent paragraph, MathContent math, MathStyle style,
                      TableContent table, List<Block> children, int level, boolean ordered,
                      int orderedStart, boolean tight, String info, int start, int end) {
            // Source range must be non-negative and not reversed; the factories without a range
            // use 0..0.
            if (start < 0 || end < start) throw new IllegalArgumentException("无效块来源");
            this.kind = kind; this.paragraph = paragraph; this.math = math; this.style = style;
            this.table = table; this.children = copy(children); this.headingLevel = level;
            this.ordered = ordered; this.orderedStart = orderedStart; this.tight = tight;
            this.codeInfo = info; sourceStart = start; sourceEnd = end;
        }
        /**
         * Shared by paragraph, heading and code: content must be non-null, and the block has no
         * children and is not ordered.
         */
        private static Block text(Kind kind, TextContent content, int level, String info,
                                  int start, int end) {
            return new Block(kind, Objects.requireNonNull(content, "text"), null, null, null,
                    Collections.emptyList(), level, false, 1, false, info, start, end);
        }
        /**
         * Range 0..0 marks a paragraph built without source positions.
         */
        public static Block paragraph(TextContent content) { return paragraph(content, 0, 0); }
        public static Block paragraph(TextContent content, int start, int end) { return text(Kind.PARAGRAPH, content, 0, "", start, end); }
        public static Block heading(TextContent content, int level, int start, int end) {
            if (level < 1 || level > 6) throw new IllegalArgumentException("标题层级必须为1至6");
            return text(Kind.HEADING, content, level, "", start, end); }
        public static Block code(TextContent content, String info, int start, int end) {
            return text(Kind.CODE, content, 0, Objects.requireNonNull(info, "info"), start, end); }
        /**
         * Quote, list, list item and rule go through here; start is the ordered start number,
         * while s and e are the source range.
         */
        private static Block container(Kind kind, List<Block> children, boolean ordered, int start,
                                       boolean tight, int s, int e) {
            return new Block(kind, null, null, null, null, children, 0, ordered, start, tight, "", s, e);
        }
        public static Block quote(List<Block> children, int start, int end) {
            return container(Kind.QUOTE, children, false, 1, false, start, end); }
        public static Block list(List<Block> children, boolean ordered, int start, boolean tight,
                                 int blockStart, int blockEnd) {
            return container(Kind.LIST, children, ordered, start, tight, blockStart, blockEnd); }
        public static Block listItem(List<Block> children, int start, int end) {
            return container(Kind.LIST_ITEM, children, false, 1, false, start, end); }
        /**
         * A rule is a container with no children, so it has no text, math or table.
         */
        public static Block rule(int start, int end) { return container(Kind.RULE, Collections.emptyList(), false, 1, false, start, end); }
        public static Block formula(MathContent math, MathStyle style) { return formula(math, style, 0, 0); }
        public static Block formula(MathContent math, MathStyle style, int start, int end) {
            return new Block(Kind.MATH, null, Objects.requireNonNull(math, "math"),
                    Objects.requireNonNull(style, "style"), null, Collections.emptyList(), 0, false, 1, false, "", start, end); }
        public static Block table(TableContent table, int start, int end) {
            return new Block(Kind.TABLE, null, null, null,
                    Objects.requireNonNull(table, "table"), Collections.emptyList(), 0, false, 1,
                    false, "", start, end);
        }
        public List<Block> children() { return children; }
    }
    /**
     * Rejects a null list or any null element at construction time, and keeps a private copy so
     * the returned view cannot change through the caller's list.
     */
    private static List<Block> copy(List<Block> blocks) {
        List<Block> copy = new ArrayList<>(Objects.requireNonNull(blocks, "blocks"));
        for (Block block : copy) Objects.requireNonNull(block, "block");
        return Collections.unmodifiableList(copy);
    }
    private final List<Block> blocks; private final TextInput input;
    private final List<TextLayout.Diagnostic> diagnostics;
    /**
     * This form has no input, so input() returns null, and no diagnostics.
     */
    public DocumentContent(List<Block> blocks) { this(blocks, null, Collections.emptyList()); }
    public DocumentContent(List<Block> blocks, TextInput input,
                           List<TextLayout.Diagnostic> diagnostics) {
        this.blocks = copy(blocks); this.input = input;
        // Diagnostics are copied and checked element by element, same as blocks.
        List<TextLayout.Diagnostic> items = new ArrayList<>(Objects.requireNonNull(diagnostics,
                "diagnostics"));
        for (TextLayout.Diagnostic item : items) Objects.requireNonNull(item, "diagnostic");
        this.diagnostics = Collections.unmodifiableList(items);
    }
    public static DocumentContent paragraph(TextContent text) { return new DocumentContent(Collections.singletonList(Block.paragraph(text))); }
    public List<Block> blocks() { return blocks; }
    public TextInput input() { return input; }
    public List<TextLayout.Diagnostic> diagnostics() { return diagnostics; }
}
