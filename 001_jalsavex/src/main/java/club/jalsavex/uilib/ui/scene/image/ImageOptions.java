/*
 * Immutable settings for an image element: layout size, fit mode, alignment, placeholder size, alt
 * text, and flags for document use and host-item overlays. Each fluent method copies every field
 * into a new instance through the private constructor and changes only one, so the validation
 * there runs on every change. The public constructor leaves the quantity, durability and tooltip
 * flags off. defaults() gives natural size, CONTAIN, centered alignment and a 32 by 32
 * placeholder.
 */
package club.jalsavex.uilib.ui.scene.image;

import club.jalsavex.uilib.ui.scene.layout.Size;

import java.util.Objects;

/** 不可变的图像元素选项。 */
public final class ImageOptions {

    /** 布局宽度。 */
    public final Size width;

    /** 布局高度。 */
    public final Size height;

    /** 内容适配策略。 */
    public final Fit fit;

    /** [0,1]图像对齐。 */
    public final float alignX, alignY;

    /** 加载或不支持占位尺寸。 */
    public final int placeholderWidth, placeholderHeight;

    /** 无障碍非视觉替代文本。 */
    public final String alt;

    /** 是否作为文档资产。 */
    public final boolean document;

    /** 是否在宿主物品图像角落绘制堆叠数量。 */
    public final boolean quantity;

    /** 是否绘制只读耐久条。 */
    public final boolean durability;

    /** 是否显示工具提示。 */
    public final boolean tooltip;

    public ImageOptions(Size width, Size height, Fit fit, float alignX, float alignY,
                        int placeholderWidth, int placeholderHeight, String alt, boolean document) {
        this(width, height, fit, alignX, alignY, placeholderWidth, placeholderHeight, alt,
                document, false, false, false);
    }

    private ImageOptions(Size width, Size height, Fit fit, float alignX, float alignY,
                         int placeholderWidth, int placeholderHeight, String alt, boolean document,
                         boolean quantity, boolean durability, boolean tooltip) {
        this.quantity = quantity;
        this.durability = durability;
        this.tooltip = tooltip;
        this.width = Objects.requireNonNull(width, "width");
        this.height = Objects.requireNonNull(height, "height");
        this.fit = Objects.requireNonNull(fit, "fit");
        // Alignment must be finite and within 0 to 1 because ImagePlacement multiplies it by the
        // free space. NaN is caught by isFinite, since it would pass the range comparisons.
        // Negative placeholder sizes are rejected; zero is allowed.
        if (!Float.isFinite(alignX) || !Float.isFinite(alignY) || alignX < 0.0F || alignX > 1.0F
                || alignY < 0.0F || alignY > 1.0F || placeholderWidth < 0 || placeholderHeight < 0)
            throw new IllegalArgumentException("无效图像占位/对齐");
        this.alignX = alignX;
        this.alignY = alignY;
        this.placeholderWidth = placeholderWidth;
        this.placeholderHeight = placeholderHeight;
        this.alt = Objects.requireNonNull(alt, "alt");
        this.document = document;
    }

    public static ImageOptions defaults() {
        return new ImageOptions(Size.natural(), Size.natural(), Fit.CONTAIN,
                0.5F, 0.5F, 32, 32, "", false);
    }

    /**
     * Each copy method returns a new instance and leaves the receiver unchanged, so one options
     * value can be shared and derived from.
     */
    public ImageOptions size(Size w, Size h) {
        return new ImageOptions(w, h, fit, alignX, alignY, placeholderWidth, placeholderHeight, alt, document, quantity, durability, tooltip);
    }

    public ImageOptions fit(Fit f) {
        return new ImageOptions(width, height, f, alignX, alignY, placeholderWidth, placeholderHeight, alt, document, quantity, durability, tooltip);
    }

    public ImageOptions alt(String value) {
        return new ImageOptions(width, height, fit, alignX, alignY, placeholderWidth, placeholderHeight, value, document, quantity, durability, tooltip);
    }

    public ImageOptions quantity(boolean value) {
        return new ImageOptions(width, height, fit, alignX, alignY, placeholderWidth, placeholderHeight, alt, document, value, durability, tooltip);
    }

    public ImageOptions durability(boolean value) {
        return new ImageOptions(width, height, fit, alignX, alignY, placeholderWidth, placeholderHeight, alt, document, quantity, value, tooltip);
    }

    public ImageOptions tooltip(boolean value) {
        return new ImageOptions(width, height, fit, alignX, alignY, placeholderWidth, placeholderHeight, alt, document, quantity, durability, value);
    }

    /**
     * Only turns the document flag on; no method here turns it off again on an existing instance.
     */
    public ImageOptions document() {
        return new ImageOptions(width, height, fit, alignX, alignY, placeholderWidth, placeholderHeight, alt, true, quantity, durability, tooltip);
    }

    /** 图像内容适配枚举。 */
    public enum Fit {
        /**
         * CONTAIN scales the content to fit inside the box, COVER scales it to fill the box,
         * STRETCH takes the box size, and NATIVE keeps the content's pixel size, as applied in
         * ImagePlacement.fit.
         */
        CONTAIN, COVER, STRETCH, NATIVE
    }

}
