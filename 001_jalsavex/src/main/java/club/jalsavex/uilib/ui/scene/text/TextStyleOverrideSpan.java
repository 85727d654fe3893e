/*
 * Binds a TextStyleOverride to a text range; construction rejects a negative start, an empty or
 * reversed range such as 5 to 5, and a null override.
 */
package club.jalsavex.uilib.ui.scene.text;

import java.util.Objects;

/** 覆盖最终 TextStyle 的部分文本索引范围（[start, end)） */
public final class TextStyleOverrideSpan {
    public final int start;
    public final int end;
    public final TextStyleOverride style;

    public TextStyleOverrideSpan(int start, int end, TextStyleOverride style) {
        if (start < 0 || end <= start) throw new IllegalArgumentException("无效属性意图范围");
        this.start = start;
        this.end = end;
        this.style = Objects.requireNonNull(style, "style");
    }
}
