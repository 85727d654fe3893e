/*
 * Immutable table model in which a table holds rows, each row holds cells, and each cell holds
 * document blocks plus an alignment, a header flag and its source offsets. The Cell and Row
 * constructors and the table constructor copy each incoming list into an unmodifiable list,
 * rejecting a null list or null element. Cell and Row also reject bad source ranges. The column
 * count is fixed once from the widest row, so rows may have different cell counts.
 */
package club.jalsavex.uilib.ui.scene.text;

import java.util.Objects;

/** 表格模型。 */
public final class TableContent {
    public enum Alignment { DEFAULT, LEFT, CENTER, RIGHT }

    /** 表格单元格。 */
    public static final class Cell {
        private final java.util.List<DocumentContent.Block> content; public final Alignment alignment;
        public final boolean header; public final int sourceStart; public final int sourceEnd;
        public Cell(java.util.List<DocumentContent.Block> content, Alignment alignment, boolean header, int sourceStart, int sourceEnd) { range(sourceStart, sourceEnd); this.content = immutable(content); this.alignment = Objects.requireNonNull(alignment, "alignment"); this.header = header; this.sourceStart = sourceStart; this.sourceEnd = sourceEnd; }
        public java.util.List<DocumentContent.Block> content() { return content; }
    }
    /** 表格行。 */
    public static final class Row {
        private final java.util.List<Cell> cells; public final int sourceStart; public final int sourceEnd;
        public Row(java.util.List<Cell> cells, int sourceStart, int sourceEnd) { range(sourceStart, sourceEnd); this.cells = immutable(cells); this.sourceStart = sourceStart; this.sourceEnd = sourceEnd; }
        public java.util.List<Cell> cells() { return cells; }
    }
    private final java.util.List<Row> rows; private final int columnCount;
    public TableContent(java.util.List<Row> rows) {
        this.rows = immutable(rows);
        int columns = 0;
        // Column count is the largest cell count over all rows, e.g. rows with 2, 3 and 1 cells
        // give 3; no rows, or rows with no cells, give 0.
        for (Row row : this.rows) columns = Math.max(columns, row.cells().size());
        columnCount = columns;
    }
    public java.util.List<Row> rows() { return rows; }
    public int columnCount() { return columnCount; }
    /**
     * Only a negative start or an end before the start is rejected, so an empty range with start
     * equal to end is accepted.
     */
    private static void range(int start, int end) { if (start < 0 || end < start) throw new IllegalArgumentException("无效表格来源"); }
    /**
     * Copying before checking means later changes to the caller's list never reach the model, and
     * the null check covers exactly what is stored.
     */
    private static <T> java.util.List<T> immutable(java.util.List<T> values) { java.util.List<T> copy = new java.util.ArrayList<>(Objects.requireNonNull(values, "values")); for (T value : copy) Objects.requireNonNull(value, "value"); return java.util.Collections.unmodifiableList(copy); }
}
