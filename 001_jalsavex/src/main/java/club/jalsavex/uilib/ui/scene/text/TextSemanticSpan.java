/*
 * Tags a non-empty range of text indices with a semantic kind; the constructor rejects a negative
 * start, an end not greater than the start (for example 4 to 4) and a null kind.
 */
package club.jalsavex.uilib.ui.scene.text;

import java.util.Objects;

/** 文本语义区间 */
public final class TextSemanticSpan {
    public final int start;
    public final int end;
    public final Kind kind;

    public enum Kind {
        IMPORTANCE,
        ATTENTION,
        EMPHASIS,
        ALTERNATE_VOICE,
        ANNOTATION,
        NO_LONGER_ACCURATE,
        DELETION
    }

    public TextSemanticSpan(int start, int end, Kind kind) {
        if (start < 0 || end <= start) {
            throw new IllegalArgumentException("无效语义范围");
        }
        this.start = start;
        this.end = end;
        this.kind = Objects.requireNonNull(kind, "kind");
    }
}
