/*
 * Bundles the spatial and feedback strategies for an entrance with an x/y starting offset,
 * rejecting null strategies and non-finite offsets up front so readers of the public fields need
 * no checks.
 */
package club.jalsavex.uilib.ui.scene.motion;

import java.util.Objects;

/// Entrance motion strategies and starting offset.
public final class EntranceOptions {

    public final MotionSpec spatial;
    public final MotionSpec feedback;
    public final float offsetX;
    public final float offsetY;

    public EntranceOptions(MotionSpec spatial, MotionSpec feedback, float offsetX, float offsetY) {
        this.spatial = Objects.requireNonNull(spatial, "入场空间策略");
        this.feedback = Objects.requireNonNull(feedback, "入场反馈策略");
        if (!Float.isFinite(offsetX) || !Float.isFinite(offsetY)) {
            throw new IllegalArgumentException("入场位移必须有限");
        }
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
