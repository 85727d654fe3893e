/*
 * Immutable result of shaping, exposed as a random-access List of glyphs. EMPTY is a shared
 * zero-glyph run.
 */
package club.jalsavex.uilib.ui.scene.text.font.nativefont;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

/** 不可变的整形结果。 */
public final class ShapeRun extends AbstractList<ShapedGlyph> implements RandomAccess {
    public static final ShapeRun EMPTY = new ShapeRun(Collections.emptyList());

    private final List<ShapedGlyph> glyphs;

    public ShapeRun(List<ShapedGlyph> glyphs) {
        // Later changes to the caller's list do not show here. Mutators inherited from
        // AbstractList throw UnsupportedOperationException.
        this.glyphs = Collections.unmodifiableList(new ArrayList<>(glyphs));
    }

    @Override public ShapedGlyph get(int index) { return glyphs.get(index); }
    @Override public int size() { return glyphs.size(); }
}
