/*
 * Immutable theme of colors, text style, spacing and motion for scene controls. The public
 * textStyle, padding and gap are derived in the constructor: when the matching inherited flag is
 * set, the unscaled base values are scaled by density and control size. Every with method rebuilds
 * from the stored base values, so scaling is never applied twice. The public constructor turns all
 * scaling off, while defaults, light and dark turn it on.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.scene.motion.MotionSpec;
import club.jalsavex.uilib.ui.scene.text.TextStyle;

import java.util.Objects;

/** 场景控件共享外观与运动语义。 */
public final class SceneTheme {
    private static final MotionSpec DEFAULT_FEEDBACK = MotionSpec.tween(
            140000000L, MotionSpec.SMOOTH);
    private static final MotionSpec DEFAULT_SPATIAL = MotionSpec.spring(0.28, 0.82);

    public final TextStyle textStyle;
    public final MotionSpec feedbackMotion;
    public final MotionSpec spatialMotion;
    public final int panel;
    public final int button;
    public final int hover;
    public final int pressed;
    public final int focus;
    public final int disabled;
    public final int disabledText;
    public final int tooltip;
    public final int tooltipText;
    public final int padding;
    public final int gap;
    public final SceneDensity density;
    public final SceneControlSize controlSize;
    /**
     * The unscaled inputs are kept so copies can rescale from the originals. Each inherited flag
     * says whether the matching public value is scaled.
     */
    private final TextStyle baseTextStyle;
    private final int basePadding;
    private final int baseGap;
    private final boolean inheritedText;
    private final boolean inheritedPadding;
    private final boolean inheritedGap;

    /**
     * Values are used exactly as given, with default motions and no density or size scaling.
     */
    public SceneTheme(TextStyle textStyle, int panel, int button, int hover, int pressed, int focus,
                      int disabled, int disabledText, int tooltip, int tooltipText,
                      int padding, int gap) {
        this(textStyle, panel, button, hover, pressed, focus, disabled, disabledText,
                tooltip, tooltipText, padding, gap, DEFAULT_FEEDBACK, DEFAULT_SPATIAL,
                SceneDensity.COMFORTABLE, SceneControlSize.REGULAR, false, false, false);
    }

    private SceneTheme(TextStyle textStyle, int panel, int button, int hover, int pressed,
                       int focus, int disabled, int disabledText, int tooltip, int tooltipText,
                       int padding, int gap, MotionSpec feedback, MotionSpec spatial,
                       SceneDensity density, SceneControlSize controlSize, boolean inheritedText,
                       boolean inheritedPadding, boolean inheritedGap) {
        this.density = Objects.requireNonNull(density, "控件密度");
        this.controlSize = Objects.requireNonNull(controlSize, "控件尺寸角色");
        feedbackMotion = Objects.requireNonNull(feedback, "主题反馈动效");
        spatialMotion = Objects.requireNonNull(spatial, "主题空间动效");
        baseTextStyle = Objects.requireNonNull(textStyle, "textStyle");
        // Negative spacing is rejected before any scaling is applied.
        if (padding < 0 || gap < 0) {
            throw new IllegalArgumentException("主题间距不能为负");
        }
        basePadding = padding;
        baseGap = gap;
        this.inheritedText = inheritedText;
        this.inheritedPadding = inheritedPadding;
        this.inheritedGap = inheritedGap;
        // Scaling is skipped when the product is exactly 1. Example: scales 1.2 and 0.5 turn em 18
        // into 10.8.
        float textScale = density.textScale * controlSize.textScale;
        this.textStyle = inheritedText && textScale != 1f
                ? textStyle.withEm(textStyle.logicalEm * textScale) : textStyle;
        // Example: padding 8 with scales 1.25 and 1 gives 10.
        this.padding = inheritedPadding ? spacing(padding) : padding;
        this.gap = inheritedGap ? spacing(gap) : gap;
        this.panel = panel;
        this.button = button;
        this.hover = hover;
        this.pressed = pressed;
        this.focus = focus;
        this.disabled = disabled;
        this.disabledText = disabledText;
        this.tooltip = tooltip;
        this.tooltipText = tooltipText;
    }

    /**
     * Same values as the public constructor, but with all three inherited flags on, so density and
     * size changes rescale text and spacing.
     */
    static SceneTheme defaults(TextStyle textStyle, int panel, int button, int hover, int pressed,
                               int focus, int disabled, int disabledText, int tooltip,
                               int tooltipText, int padding, int gap) {
        return new SceneTheme(textStyle, panel, button, hover, pressed, focus, disabled,
                disabledText, tooltip, tooltipText, padding, gap, DEFAULT_FEEDBACK,
                DEFAULT_SPATIAL, SceneDensity.COMFORTABLE, SceneControlSize.REGULAR,
                true, true, true);
    }

    public static SceneTheme light() {
        return defaults(new TextStyle("default", 18, 0xFF20252B)
                        .withDefaultHighlightColor(0x88FFD54F),
                0xFFF4F6F8, 0xFFE2E8EF, 0xFFD1E1F2, 0xFFB9D1EB, 0xFF71717A,
                0xFFE4E6E9, 0xFF777D85, 0xFF20252B, 0xFFFFFFFF, 8, 8);
    }

    public static SceneTheme dark() {
        return defaults(new TextStyle("default", 18, 0xFFF1F4F8)
                        .withDefaultHighlightColor(0x887A5A16),
                0xFF20252B, 0xFF37414D, 0xFF465C74, 0xFF294866, 0xFFA1A1AA,
                0xFF30353D, 0xFF8C949F, 0xFFF1F4F8, 0xFF20252B, 8, 8);
    }

    /**
     * Passing baseTextStyle means the new density scales from the unscaled style, not from the
     * already scaled one.
     */
    public SceneTheme withDensity(SceneDensity value) {
        return copy(baseTextStyle, inheritedText, feedbackMotion, spatialMotion, value, controlSize);
    }

    public SceneTheme withControlSize(SceneControlSize value) {
        return copy(baseTextStyle, inheritedText, feedbackMotion, spatialMotion, density, value);
    }

    public SceneTheme withMotion(MotionSpec feedback, MotionSpec spatial) {
        return copy(baseTextStyle, inheritedText, feedback, spatial, density, controlSize);
    }

    /**
     * An explicit style turns text inheritance off, so later density or size changes leave its
     * size alone.
     */
    public SceneTheme withTextStyle(TextStyle style) {
        return copy(style, false, feedbackMotion, spatialMotion, density, controlSize);
    }

    /**
     * Swaps only the colors. Base spacing, text style, motion and flags are all kept.
     */
    public SceneTheme withColors(int panel, int button, int hover, int pressed, int focus,
                                 int disabled, int disabledText, int tooltip, int tooltipText) {
        return new SceneTheme(baseTextStyle, panel, button, hover, pressed, focus, disabled,
                disabledText, tooltip, tooltipText, basePadding, baseGap, feedbackMotion,
                spatialMotion, density, controlSize, inheritedText, inheritedPadding, inheritedGap);
    }

    /**
     * Keeps colors and base spacing. Only the text style, text flag, motion, density and size can
     * change.
     */
    private SceneTheme copy(TextStyle style, boolean inheritText, MotionSpec feedback,
                            MotionSpec spatial, SceneDensity density, SceneControlSize size) {
        return new SceneTheme(style, panel, button, hover, pressed, focus, disabled,
                disabledText, tooltip, tooltipText, basePadding, baseGap, feedback,
                spatial, density, size, inheritText, inheritedPadding, inheritedGap);
    }

    /**
     * Replaces the appearance while keeping motion, density, size and the text flag. Gap scaling
     * is always on, and padding scaling follows inheritPadding.
     */
    SceneTheme appearance(TextStyle style, int panel, int button, int hover, int pressed,
                          int focus, int disabled, int disabledText, int tooltip,
                          int tooltipText, int padding, int gap, boolean inheritPadding) {
        return new SceneTheme(style, panel, button, hover, pressed, focus, disabled,
                disabledText, tooltip, tooltipText, padding, gap, feedbackMotion,
                spatialMotion, density, controlSize, inheritedText, inheritPadding, true);
    }

    TextStyle baseTextStyle() {
        return baseTextStyle;
    }

    /**
     * Half the base padding, but at least 4, then scaled when padding is inherited. Example: base
     * 8 gives 4, and base 20 gives 10.
     */
    int symbolPadding() {
        int value = Math.max(4, basePadding / 2);
        return inheritedPadding ? spacing(value) : value;
    }

    /**
     * Rounds to the nearest integer using the current scales. Example: 8 × 0.75 gives 6.
     */
    int spacing(int value) {
        return Math.round(value * density.spacingScale * controlSize.spacingScale);
    }

    public SceneControlMetrics metrics(SceneControlMetrics.Kind kind) {
        return metrics(kind, textStyle);
    }

    /**
     * Both kind and effectiveStyle must be non-null; the metrics are computed against this theme.
     */
    public SceneControlMetrics metrics(SceneControlMetrics.Kind kind, TextStyle effectiveStyle) {
        return new SceneControlMetrics(this, Objects.requireNonNull(kind, "控件族"),
                Objects.requireNonNull(effectiveStyle, "有效字体"));
    }
}
