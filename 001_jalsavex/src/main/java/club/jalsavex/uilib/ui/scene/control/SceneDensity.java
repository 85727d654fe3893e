/*
 * Two densities, each pairing a text scale with a spacing scale.
 */
package club.jalsavex.uilib.ui.scene.control;

/** 组件密度；调整文字缩放与间距倍率。 */
public enum SceneDensity {
    COMPACT(0.9F, 0.75F), COMFORTABLE(1.0F, 1.0F);

    final float textScale;
    final float spacingScale;

    SceneDensity(float textScale, float spacingScale) {
        this.textScale = textScale;
        this.spacingScale = spacingScale;
    }
}
