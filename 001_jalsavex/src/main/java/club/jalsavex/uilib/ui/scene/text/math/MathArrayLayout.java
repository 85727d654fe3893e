/*
 * Lays out array, matrix and similar environments described by one ArraySpec, in four passes that
 * must run in order. The measure pass boxes every cell, insert column and row tag, and finds
 * column widths and row heights and depths. The positionRows pass stacks rows from the top and
 * places horizontal rules. The positionColumns pass places columns, inserts and vertical rules
 * from left to right. The compose pass puts everything relative to the array baseline, draws the
 * rules, adds tags and may wrap the result in delimiters. Coordinates use y growing downward.
 */
package club.jalsavex.uilib.ui.scene.text.math;

import java.util.ArrayList;
import java.util.List;

/**
 * 负责数组、矩阵和环境的布局。
 */
final class MathArrayLayout {
    /**
     * 布局数组节点。
     *
     * @param session 当前布局会话
     * @param node 数组节点
     * @param outer 外部数学样式
     * @return 数组布局盒子
     */
    static MathBox layout(MathLayoutEngine.Session session, MathContent.Node node, MathLayoutContext outer) {
        MathContent.ArraySpec spec = (MathContent.ArraySpec) node.payload;
        // The display-only check runs before anything is measured, so an inline use fails at once
        // with a LayoutFailure.
        if (spec.displayRequired && !outer.display)
            throw new MathLayoutEngine.LayoutFailure("layout", node, "环境仅允许显示公式: " + spec.environment);

        session.font(outer, node);
        // Cells use spec.cellStyle applied on top of outer, or outer itself when it is null. Tags,
        // gaps and rules keep using outer.
        MathLayoutContext cell = spec.cellStyle == null ? outer
                : outer.declaredStyle(MathLayoutEngine.style(spec.cellStyle));
        Measurement measurement = measure(session, node, outer, cell, spec);
        RowCoordinates rows = positionRows(session, node, outer, spec, measurement);
        ColumnCoordinates columns = positionColumns(outer, cell, spec, measurement);
        return compose(session, node, outer, spec, measurement, rows, columns);
    }

    private static Measurement measure(MathLayoutEngine.Session session, MathContent.Node node,
                                       MathLayoutContext outer, MathLayoutContext cell, MathContent.ArraySpec spec) {
        // The logical column count is the widest row, but at least the number of ALIGN
        // descriptors.
        int logicalColumns = 0;
        for (MathContent.RowSpec row : spec.rows)
            logicalColumns = Math.max(logicalColumns, row.cellCount);
        List<MathContent.ColumnSpec> descriptors = new ArrayList<>(spec.columns);
        int alignColumns = 0;
        for (MathContent.ColumnSpec descriptor : descriptors)
            if (descriptor.type == MathContent.ColumnSpec.Type.ALIGN) alignColumns++;
        logicalColumns = Math.max(logicalColumns, alignColumns);
        // Rows with more cells than ALIGN descriptors get centred ALIGN descriptors with NaN gaps
        // (so defaults apply) and no insert child. These are added to a copy, leaving spec.columns
        // unchanged. After this the ALIGN count equals logicalColumns.
        for (int i = alignColumns; i < logicalColumns; i++)
            descriptors.add(new MathContent.ColumnSpec(
                    MathContent.ColumnSpec.Type.ALIGN, "c", Double.NaN, Double.NaN, -1));

        int rowCount = spec.rows.size();
        if (spec.singleRow && rowCount > 1)
            throw new MathLayoutEngine.LayoutFailure("layout", node, "单行环境收到多行结构");

        MathBox[][] cells = new MathBox[rowCount][logicalColumns];
        MathBox[] inserts = new MathBox[descriptors.size()];
        MathBox[] tags = new MathBox[rowCount];
        float[] columnWidths = new float[logicalColumns];
        float[] rowAscents = new float[rowCount];
        float[] rowDescents = new float[rowCount];
        float font = outer.em;
        // "CD" rows are spaced by 3 x-heights, other rows by 1.2 em. The strut is 70% above and
        // 30% below, scaled by stretch: em 10 and stretch 1 give 8.4 and 3.6. Every row is at
        // least the strut's size, even when empty.
        float baselineSkip = spec.separation.equals("CD")
                ? 3f * session.xHeight(outer, node) : 1.2f * font;
        float strutAscent = (float) (0.7 * spec.stretch * baselineSkip);
        float strutDescent = (float) (0.3 * spec.stretch * baselineSkip);

        // Insert boxes are built once, indexed by descriptor position, and shared by every row.
        for (int i = 0; i < descriptors.size(); i++) {
            MathContent.ColumnSpec descriptor = descriptors.get(i);
            if (descriptor.type == MathContent.ColumnSpec.Type.INSERT)
                inserts[i] = session.box(node.children.get(descriptor.insertChild), cell);
        }

        float tagColumn = 0f;
        for (int row = 0; row < rowCount; row++) {
            MathContent.RowSpec spanning = spec.rows.get(row);
            rowAscents[row] = strutAscent;
            rowDescents[row] = strutDescent;
            for (int column = 0; column < logicalColumns; column++) {
                // Missing cells in a short row become empty boxes, so later passes can index every
                // row and column.
                MathBox measured = column < spanning.cellCount
                        ? session.box(node.children.get(spanning.firstCell + column), cell) : new MathBox();
                cells[row][column] = measured;
                columnWidths[column] = Math.max(columnWidths[column], measured.width);
                rowAscents[row] = Math.max(rowAscents[row], measured.ascent);
                rowDescents[row] = Math.max(rowDescents[row], measured.descent);
            }
            for (MathBox insert : inserts)
                if (insert != null) {
                    rowAscents[row] = Math.max(rowAscents[row], insert.ascent);
                    rowDescents[row] = Math.max(rowDescents[row], insert.descent);
                }
            // An explicit tag child is boxed in TEXT style. Otherwise an automatic tag takes the
            // next equation number, so numbers are used in row order. tagColumn tracks the widest
            // tag.
            if (spanning.tagChild >= 0) tags[row] = session.box(
                    node.children.get(spanning.tagChild), outer.style(MathStyle.TEXT));
            else if (spanning.automaticTag) tags[row] = session.tagNumber(
                    node, outer, session.consumeEquationNumber(node));
            if (tags[row] != null) {
                tagColumn = Math.max(tagColumn, tags[row].width);
                rowAscents[row] = Math.max(rowAscents[row], tags[row].ascent);
                rowDescents[row] = Math.max(rowDescents[row], tags[row].descent);
            }
            // A positive gap sets the row depth to at least strut depth plus gap without stacking
            // on a deeper row: strut 3.6, gap 5 and depth 4 give 8.6. The jot of 0.3 em is then
            // added, and a negative gap is subtracted after it.
            float extra = session.dimension(spanning.gapAfter, outer, node);
            if (extra > 0) rowDescents[row] = Math.max(rowDescents[row], strutDescent + extra);
            if (spec.addJot) rowDescents[row] += 0.3f * font;
            if (extra < 0) rowDescents[row] += extra;
        }
        return new Measurement(descriptors, cells, inserts, tags, columnWidths,
                rowAscents, rowDescents, tagColumn);
    }

    private static RowCoordinates positionRows(MathLayoutEngine.Session session, MathContent.Node node,
                                               MathLayoutContext outer, MathContent.ArraySpec spec,
                                               Measurement measurement) {
        int rowCount = measurement.cells.length;
        float font = outer.em;
        float ruleThickness = 0.04f * font;
        float[] rowBaselines = new float[rowCount];
        List<Float> horizontalRules = new ArrayList<>();
        List<Boolean> horizontalDashes = new ArrayList<>();
        float y = 0f;
        // The loop runs to rowCount inclusive, so lines whose beforeRow equals rowCount are drawn
        // below the last row.
        for (int row = 0; row <= rowCount; row++) {
            boolean firstLine = true;
            for (MathContent.LineSpec line : spec.lines)
                if (line.beforeRow == row) {
                    // Several lines before the same row are 0.25 em apart, and each rule takes
                    // 0.04 em of height.
                    if (!firstLine) y += 0.25f * font;
                    horizontalRules.add(y);
                    horizontalDashes.add(line.dashed);
                    y += ruleThickness;
                    firstLine = false;
                }
            if (row < rowCount) {
                y += measurement.heights[row];
                // A row's baseline sits its height below the row top, and its depth then moves y
                // down to the next row top.
                rowBaselines[row] = y;
                y += measurement.depths[row];
            }
        }
        float axis = session.c(outer, node, MathFont.Constant.AXIS_HEIGHT);
        // The baseline offset from the top is half the total height plus the axis height, which
        // centres the array on the math axis: total 40 and axis 2.5 give 22.5.
        float verticalAlignment = y / 2f + axis;
        return new RowCoordinates(rowBaselines, horizontalRules, horizontalDashes, y, verticalAlignment);
    }

    private static ColumnCoordinates positionColumns(MathLayoutContext outer, MathLayoutContext cell,
                                                     MathContent.ArraySpec spec, Measurement measurement) {
        int columnCount = measurement.widths.length;
        List<MathContent.ColumnSpec> descriptors = measurement.descriptions;
        float font = outer.em;
        // The default gap on each side of a column is 0.2778 of the cell em for "small", zero for
        // "subarray" and 0.5 em otherwise, so two columns are 1 em apart by default.
        float defaultGap = spec.separation.equals("small") ? 0.2778f * cell.em
                : (spec.separation.equals("subarray") ? 0f : 0.5f * font);
        float[] columnLeft = new float[columnCount];
        float[] insertLeft = new float[descriptors.size()];
        List<Float> verticalRules = new ArrayList<>();
        List<Boolean> verticalDashes = new ArrayList<>();
        float x = 0f;
        int column = 0;
        boolean previousRule = false;
        for (int i = 0; i < descriptors.size(); i++) {
            MathContent.ColumnSpec descriptor = descriptors.get(i);
            if (descriptor.type == MathContent.ColumnSpec.Type.SOLID
                    || descriptor.type == MathContent.ColumnSpec.Type.DASHED) {
                // Rules take no width of their own; only two rules in a row are pushed 0.2 em
                // apart.
                if (previousRule) x += 0.2f * font;
                verticalRules.add(x);
                verticalDashes.add(descriptor.type == MathContent.ColumnSpec.Type.DASHED);
                previousRule = true;
            } else {
                previousRule = false;
                if (descriptor.type == MathContent.ColumnSpec.Type.INSERT) {
                    // Insert columns default to zero gaps, and their x is stored by descriptor
                    // index, not by logical column.
                    x += gap(descriptor.preGap, 0f, font);
                    insertLeft[i] = x;
                    x += measurement.inserts[i].width + gap(descriptor.postGap, 0f, font);
                } else {
                    // The first column's leading gap and the last column's trailing gap are
                    // dropped unless outerSpacing is set.
                    if (column > 0 || spec.outerSpacing) x += gap(descriptor.preGap, defaultGap, font);
                    columnLeft[column] = x;
                    x += measurement.widths[column];
                    if (column < columnCount - 1 || spec.outerSpacing) x += gap(descriptor.postGap, defaultGap, font);
                    column++;
                }
            }
        }
        ColumnCoordinates columns = new ColumnCoordinates(
                columnLeft, insertLeft, verticalRules, verticalDashes, x);
        return columns;
    }

    private static MathBox compose(MathLayoutEngine.Session session, MathContent.Node node,
                                         MathLayoutContext outer, MathContent.ArraySpec spec,
                                         Measurement measurement, RowCoordinates rows,
                                         ColumnCoordinates columns) {
        float font = outer.em;
        float ruleThickness = 0.04f * font;
        // Subtracting the baseline offset moves the origin from the array top to its baseline.
        // Ascent and descent are clamped at zero.
        float axis = rows.offset;
        float height = rows.total;
        MathBox arrayBox = new MathBox();
        arrayBox.ascent = Math.max(0f, axis);
        arrayBox.descent = Math.max(0f, height - axis);
        for (int row = 0; row < measurement.cells.length; row++) {
            int logicalColumn = 0;
            for (int descriptorIndex = 0; descriptorIndex < measurement.descriptions.size();
                 descriptorIndex++) {
                MathContent.ColumnSpec descriptor = measurement.descriptions.get(descriptorIndex);
                if (descriptor.type == MathContent.ColumnSpec.Type.INSERT)
                    arrayBox.add(measurement.inserts[descriptorIndex], columns.insertX[descriptorIndex],
                            rows.baselines[row] - axis);
                else if (descriptor.type == MathContent.ColumnSpec.Type.ALIGN) {
                    MathBox cell = measurement.cells[row][logicalColumn];
                    float gap = measurement.widths[logicalColumn] - cell.width;
                    // Alignment uses the column's spare width: width 20 and cell 12 give an offset
                    // of 8 for "r", 4 for centre and 0 for "l".
                    float horizontal = "l".equals(descriptor.align) ? 0f
                            : ("r".equals(descriptor.align) ? gap : gap / 2f);
                    arrayBox.add(cell, columns.columnX[logicalColumn] + horizontal,
                            rows.baselines[row] - axis);
                    logicalColumn++;
                }
            }
            // Tags go in a column one em after the content and are right-aligned inside it at
            // contentWidth + em + tagWidth - tag width.
            if (measurement.tags[row] != null)
                arrayBox.add(measurement.tags[row], columns.contentWidth + font + measurement.tagWidth
                        - measurement.tags[row].width, rows.baselines[row] - axis);
        }
        // Vertical rules span the full height, while horizontal rules span only contentWidth and
        // leave out the tag column.
        for (int i = 0; i < columns.verticalX.size(); i++)
            line(arrayBox, columns.verticalX.get(i), -axis, columns.verticalX.get(i), height - axis,
                    ruleThickness, columns.verticalDashed.get(i), font, outer, node);
        for (int i = 0; i < rows.horizontalY.size(); i++)
            line(arrayBox, 0, rows.horizontalY.get(i) - axis, columns.contentWidth,
                    rows.horizontalY.get(i) - axis, ruleThickness, rows.horizontalDashed.get(i),
                    font, outer, node);
        // The tag column and its em of separation add to the width only when some tag has width.
        arrayBox.width = columns.contentWidth + (measurement.tagWidth > 0 ? font + measurement.tagWidth : 0f);
        arrayBox.atom = MathBox.Atom.ORD;
        // Vertical rules are centred on their x, so one at 0 sticks out by half its thickness. The
        // box is shifted right by that amount and widened to cover it: thickness 0.4 gives a shift
        // of 0.2.
        if (!columns.verticalX.isEmpty()) {
            float minimum = 0f;
            float maximum = arrayBox.width;
            for (float rule : columns.verticalX) {
                minimum = Math.min(minimum, rule - ruleThickness / 2f);
                maximum = Math.max(maximum, rule + ruleThickness / 2f);
            }
            if (minimum < 0 || maximum > arrayBox.width)
                arrayBox = arrayBox.shifted(-minimum, 0f, maximum - minimum);
        }
        // When only one delimiter is set, fence returns an empty box for the other side, so that
        // side adds no width.
        if (spec.leftDelimiter != null || spec.rightDelimiter != null) {
            float delimitedHeight = session.delimiterTarget(arrayBox, outer, node);
            MathBox left = fence(session, node, outer, spec.leftDelimiter, delimitedHeight, MathBox.Atom.OPEN);
            MathBox right = fence(session, node, outer, spec.rightDelimiter, delimitedHeight, MathBox.Atom.CLOSE);
            MathBox env = new MathBox();
            env.add(left, 0f, 0f);
            env.add(arrayBox, left.width, 0f);
            env.add(right, left.width + arrayBox.width, 0f);
            env.width = left.width + arrayBox.width + right.width;
            env.atom = MathBox.Atom.INNER;
            arrayBox = env;
        }
        return arrayBox;
    }

    private static final class Measurement {
        final List<MathContent.ColumnSpec> descriptions;
        final MathBox[][] cells;
        final MathBox[] inserts;
        final MathBox[] tags;
        final float[] widths;
        final float[] heights;
        final float[] depths;
        final float tagWidth;

        Measurement(List<MathContent.ColumnSpec> descriptions, MathBox[][] cells,
                    MathBox[] inserts, MathBox[] tags, float[] widths,
                    float[] heights, float[] depths, float tagWidth) {
            this.descriptions = descriptions;
            this.cells = cells;
            this.inserts = inserts;
            this.tags = tags;
            this.widths = widths;
            this.heights = heights;
            this.depths = depths;
            this.tagWidth = tagWidth;
        }
    }

    private static final class RowCoordinates {
        final float[] baselines;
        final List<Float> horizontalY;
        final List<Boolean> horizontalDashed;
        final float total;
        final float offset;

        RowCoordinates(float[] baselines, List<Float> horizontalY,
                       List<Boolean> horizontalDashed, float total, float offset) {
            this.baselines = baselines;
            this.horizontalY = horizontalY;
            this.horizontalDashed = horizontalDashed;
            this.total = total;
            this.offset = offset;
        }
    }

    private static final class ColumnCoordinates {
        final float[] columnX;
        final float[] insertX;
        final List<Float> verticalX;
        final List<Boolean> verticalDashed;
        final float contentWidth;

        ColumnCoordinates(float[] columnX, float[] insertX, List<Float> verticalX,
                          List<Boolean> verticalDashed, float contentWidth) {
            this.columnX = columnX;
            this.insertX = insertX;
            this.verticalX = verticalX;
            this.verticalDashed = verticalDashed;
            this.contentWidth = contentWidth;
        }
    }

    /**
     * A NaN length means unset and gives the fallback. Otherwise length is an em multiple: 0.5
     * with font 10 gives 5.
     */
    private static float gap(double length, float fallback, float font) {
        return Double.isNaN(length) ? fallback : (float) length * font;
    }

    private static MathBox fence(MathLayoutEngine.Session session, MathContent.Node source,
                                   MathLayoutContext context, String delimiter, float height,
                                   MathBox.Atom atom) {
        if (delimiter == null) return new MathBox();
        // The synthetic delimiter node takes the array's source range, so the delimiter glyph maps
        // back to the same source.
        MathContent.Node synthetic = new MathContent.Node(
                MathContent.Kind.DELIMITER, source.start, source.end,
                delimiter, null, null, null, null);
        return session.delimiter(synthetic, context, height, atom);
    }

    private static void line(MathBox box, float x1, float y1, float x2, float y2,
                               float thickness, boolean dashed, float font, MathLayoutContext context,
                               MathContent.Node source) {
        // All callers here draw lines along one axis, so this sum is the real length.
        float length = Math.abs(x2 - x1) + Math.abs(y2 - y1);
        if (!dashed) {
            // A vertical rule is centred on x1, while a horizontal rule's top edge is at y1 and it
            // extends down by thickness.
            if (x1 == x2) box.rule(x1 - thickness / 2, y1, thickness, y2 - y1,
                    context.textStyle.color, source.start, source.end);
            else box.rule(x1, y1, x2 - x1, thickness, context.textStyle.color,
                    source.start, source.end);
            return;
        }
        // Dashes are 0.15 em long every 0.3 em, and the last one is clipped to length: em 10 and
        // length 10 give dashes at 0–1.5, 3–4.5, 6–7.5 and 9–10.
        float dash = 0.15f * font;
        float period = 0.3f * font;
        for (float position = 0f; position < length; position += period) {
            float end = Math.min(length, position + dash);
            if (x1 == x2) box.rule(x1 - thickness / 2, y1 + position, thickness, end - position,
                    context.textStyle.color, source.start, source.end);
            else box.rule(x1 + position, y1, end - position, thickness, context.textStyle.color,
                    source.start, source.end);
        }
    }
}
