/*
 * Carries the state that a host item image shows: a quantity label, tooltip text, and whether a
 * durability bar is visible, with its fraction and color. The string constructor wraps the tooltip
 * with TextContent.plain and delegates, so both paths share the null and range checks.
 */
package club.jalsavex.uilib.ui.scene.image;

import club.jalsavex.uilib.ui.scene.text.TextContent;

import java.util.Objects;

/** 宿主物品图像的状态事实。 */
public final class ItemImageFacts {

    public final String quantity;
    /** 工具提示文本；可由纯字符串构造。 */
    public final TextContent tooltip;
    public final boolean durabilityVisible;
    public final double durabilityRemaining;
    public final int durabilityColor;

    public ItemImageFacts(String quantity, String tooltip, boolean durabilityVisible,
                          double durabilityRemaining, int durabilityColor) {
        this(quantity, TextContent.plain(tooltip), durabilityVisible, durabilityRemaining, durabilityColor);
    }

    public ItemImageFacts(String quantity, TextContent tooltip, boolean durabilityVisible,
                          double durabilityRemaining, int durabilityColor) {
        this.quantity = Objects.requireNonNull(quantity, "quantity");
        this.tooltip = Objects.requireNonNull(tooltip, "tooltip");
        // Durability is a fraction from 0 to 1 inclusive; NaN and infinities are rejected even
        // when the bar is hidden.
        if (!Double.isFinite(durabilityRemaining) || durabilityRemaining < 0.0 || durabilityRemaining > 1.0)
            throw new IllegalArgumentException("无效耐久事实");
        this.durabilityVisible = durabilityVisible;
        this.durabilityRemaining = durabilityRemaining;
        this.durabilityColor = durabilityColor;
    }

}
