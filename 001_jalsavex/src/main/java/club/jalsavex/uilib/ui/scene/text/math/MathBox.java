/*
 * Holds one laid-out math fragment: width, ascent, descent, italic correction, atom class and a
 * flat list of entries in box coordinates, with the baseline at y 0 and y growing downward.
 * Merging a child, or adding a rule or stroke, appends translated entries and grows ascent and
 * descent to cover them, but never changes width, which callers set themselves. finish moves every
 * entry down by the ascent so the top becomes 0, and builds a MathLayout whose height is ascent
 * plus descent.
 */
package club.jalsavex.uilib.ui.scene.text.math;

import java.util.ArrayList;
import java.util.List;

final class MathBox {
    float width, ascent, descent, italic;
    Atom atom = Atom.ORD;
    final List<MathLayout.Entry> entries = new ArrayList<>();

    enum Atom { ORD, OP, BIN, REL, OPEN, CLOSE, PUNCT, INNER, NONE }

    void entry(MathLayout.Entry entry) { entries.add(entry); }

    void piece(MathLayout.TextPiece piece) {
        entry(MathLayout.Entry.text(piece));
    }

    void embed(MathLayout.Embed embed) {
        entry(MathLayout.Entry.embed(embed));
    }

    /**
     * Returns the text pieces in entry order and skips rule, stroke and embed entries.
     */
    List<MathLayout.TextPiece> pieces() {
        List<MathLayout.TextPiece> result = new ArrayList<>();
        for (MathLayout.Entry entry : entries)
            if (entry.piece != null) result.add(entry.piece);
        return result;
    }

    void add(MathBox child, float x, float y) {
        // A child with ascent 5 placed at y -2 raises this box's ascent to at least 7.
        ascent = Math.max(ascent, child.ascent - y);
        descent = Math.max(descent, child.descent + y);
        for (MathLayout.Entry entry : child.entries)
            entries.add(entry.translated(x, y));
    }

    /**
     * 合并另一条数学内容，与 add 相同。
     */
    void append(MathBox child, float x, float y) {
        add(child, x, y);
    }

    void rule(float x, float y, float width, float height, int color, int start, int end) {
        entry(MathLayout.Entry.fill(new MathLayout.Rule(x, y, width, height, color, start, end)));
        // The rule's top edge is at y: y -3 and height 4 give ascent 3 and descent 1.
        ascent = Math.max(ascent, -y);
        descent = Math.max(descent, y + height);
    }

    void stroke(float x1, float y1, float x2, float y2, float lineWidth,
                int color, int start, int end) {
        entry(MathLayout.Entry.stroke(new MathLayout.Stroke(
                x1, y1, x2, y2, lineWidth, color, start, end)));
        // Half the line width past the highest and lowest endpoints is counted as vertical extent.
        float outside = lineWidth / 2f;
        ascent = Math.max(ascent, -Math.min(y1, y2) + outside);
        descent = Math.max(descent, Math.max(y1, y2) + outside);
    }

    MathBox shifted(float x, float y, float nominalWidth) {
        // The whole box is wrapped as one child of a new box; nominalWidth replaces the width,
        // while atom and italic are carried over.
        MathBox shifted = new MathBox();
        shifted.add(this, x, y);
        shifted.width = nominalWidth;
        shifted.atom = atom;
        shifted.italic = italic;
        return shifted;
    }

    MathLayout finish(List<MathLayout.Diagnostic> diagnostics) {
        return finish(diagnostics, 1);
    }

    MathLayout finish(List<MathLayout.Diagnostic> diagnostics,
                            int nextEquationNumber) {
        List<MathLayout.Entry> finished = new ArrayList<>();
        for (MathLayout.Entry entry : entries)
            finished.add(entry.translated(0f, ascent));
        // The width is clamped at zero, while the height and baseline come from the ascent and
        // descent gathered so far.
        return new MathLayout(Math.max(0f, width), ascent + descent, ascent,
                finished, diagnostics, false, null, nextEquationNumber);
    }
}
