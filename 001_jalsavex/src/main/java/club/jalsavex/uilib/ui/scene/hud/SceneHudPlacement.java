/*
 * Immutable value holding an anchor, two unclamped offsets and a scale. The constructor rejects a
 * null anchor, non-finite offsets, and a scale that is not a finite positive number. Equality
 * compares the primitives with ==, which is reflexive here because NaN cannot get in.
 */
package club.jalsavex.uilib.ui.scene.hud;

import java.util.Objects;

/** HUD 的位置状态；偏移是未裁切的目标位置，排列时再夹到可用区域内。 */
public final class SceneHudPlacement {
    /**
     * Laid out as a 3x3 grid; SceneHudLayout reads the column as the horizontal fraction and the
     * row as the vertical one.
     */
    public enum Anchor {
        TOP_LEFT, TOP_CENTER, TOP_RIGHT,
        CENTER_LEFT, CENTER, CENTER_RIGHT,
        BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
    }

    public final Anchor anchor;
    public final double offsetX;
    public final double offsetY;
    public final float scale;

    public SceneHudPlacement(Anchor anchor, double offsetX, double offsetY, float scale) {
        this.anchor = Objects.requireNonNull(anchor, "anchor");
        // Rejects NaN or infinite offsets, and any scale that is zero, negative, NaN or infinite.
        if (!Double.isFinite(offsetX) || !Double.isFinite(offsetY)
                || !Float.isFinite(scale) || scale <= 0f) {
            throw new IllegalArgumentException("HUD 偏移须有限，缩放须为有限正数");
        }
        // 把 -0 归一为 0，使 hashCode 与 equals 保持一致。
        this.offsetX = offsetX == 0d ? 0d : offsetX;
        this.offsetY = offsetY == 0d ? 0d : offsetY;
        this.scale = scale;
    }

    @Override public boolean equals(Object other) {
        if (!(other instanceof SceneHudPlacement)) return false;
        SceneHudPlacement value = (SceneHudPlacement) other;
        return anchor == value.anchor && offsetX == value.offsetX
                && offsetY == value.offsetY && scale == value.scale;
    }

    @Override public int hashCode() {
        // Boxes the values to Double and Float, whose hash codes differ for -0 and 0, so hashing
        // depends on the normalisation done in the constructor.
        return Objects.hash(anchor, offsetX, offsetY, scale);
    }
}
