/*
 * Three size presets, each pairing a text scale with a spacing scale that spreads wider around
 * REGULAR.
 */
package club.jalsavex.uilib.ui.scene.control;

/// Control size presets scaling text and spacing.
public enum SceneControlSize {
    SMALL(0.9f, 0.8f),
    REGULAR(1f, 1f),
    LARGE(1.15f, 1.25f);

    final float textScale;
    final float spacingScale;

    SceneControlSize(float textScale, float spacingScale) {
        this.textScale = textScale;
        this.spacingScale = spacingScale;
    }
}
