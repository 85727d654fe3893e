package club.jalsavex.uilib.ui.scene.text;

import java.util.Objects;

/** Logical range with its fully resolved text style. */
public final class StyleSpan { public final int logicalStart, logicalEnd; public final TextStyle style;
    /**
     * Empty or reversed ranges are rejected: start must be non-negative and end strictly greater.
     */
    public StyleSpan(int s, int e, TextStyle style) { if(s<0||e<=s) throw new IllegalArgumentException("无效属性范围"); logicalStart=s; logicalEnd=e; this.style=Objects.requireNonNull(style,"style"); } }
