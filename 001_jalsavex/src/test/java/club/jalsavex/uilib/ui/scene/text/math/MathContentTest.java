/*
 * Parses one formula covering a fraction, a root, a relation, a sum with limits, a Greek letter
 * and a matrix. It checks for no diagnostics and for seven top-level nodes of the expected kinds.
 */
package club.jalsavex.uilib.ui.scene.text.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MathContentTest {
    @Test
    void commonFormulaParsesThroughTheCatalogs() {
        MathContent content = MathContent.parse("\\frac{a}{b} + \\sqrt{x^2} \\le \\sum_{i=1}^n \\alpha_i"
                + " \\begin{pmatrix} a & b \\\\ c & d \\end{pmatrix}");
        List<String> messages = new ArrayList<>();
        for (MathLayout.Diagnostic d : content.diagnostics) messages.add(d.message);
        assertEquals(List.of(), messages);
        List<MathContent.Node> row = content.root.children;
        List<MathContent.Kind> kinds = new ArrayList<>();
        for (MathContent.Node n : row) kinds.add(n.kind);
        // A base with sub- or superscripts becomes one SCRIPTS node, with the sum or alpha glyph
        // as its first child.
        assertEquals(List.of(MathContent.Kind.FRAC, MathContent.Kind.GLYPH, MathContent.Kind.ROOT,
                MathContent.Kind.GLYPH, MathContent.Kind.SCRIPTS, MathContent.Kind.SCRIPTS,
                MathContent.Kind.ARRAY), kinds);
        assertEquals("\u2264", row.get(3).value);
        assertEquals("rel", ((MathContent.GlyphSpec) row.get(3).payload).atomGroup);
        assertEquals("\u2211", row.get(4).first.value);
        assertEquals("\u03b1", row.get(5).first.value);
        MathContent.ArraySpec matrix = (MathContent.ArraySpec) row.get(6).payload;
        // pmatrix gives round delimiters, and the two lines split by a double backslash give two
        // rows.
        assertEquals(List.of("(", ")", "2"), List.of(matrix.leftDelimiter, matrix.rightDelimiter,
                String.valueOf(matrix.rows.size())));
    }
}
