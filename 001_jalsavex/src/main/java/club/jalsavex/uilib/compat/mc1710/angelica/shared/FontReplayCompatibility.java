/*
 * Decides whether two font draws may share one replay: both contexts must exist with a raster
 * state and report the same draw state, and their host program snapshots must be equal field by
 * field.
 */
package club.jalsavex.uilib.compat.mc1710.angelica.shared;

import club.jalsavex.uilib.host.client.font.context.FontRenderContext;

final class FontReplayCompatibility {
    private FontReplayCompatibility() {
    }

    static boolean same(FontRenderContext left, FontRenderContext right,
            HostProgramSnapshot leftSnapshot, HostProgramSnapshot rightSnapshot) {
        return left != null
                && right != null
                && left.rasterState != null
                && right.rasterState != null
                && sameSnapshot(leftSnapshot, rightSnapshot)
                && left.sameDrawState(right);
    }

    /**
     * Identical references, including two nulls, match; otherwise every listed field must be
     * equal, and extended matches when both are the same reference or the left one reports
     * sameValues with the right.
     */
    private static boolean sameSnapshot(HostProgramSnapshot left, HostProgramSnapshot right) {
        if (left == right) return true;
        return left != null
                && right != null
                && left.pipeline == right.pipeline
                && left.generation == right.generation
                && left.active == right.active
                && left.phase == right.phase
                && left.entityId == right.entityId
                && left.itemId == right.itemId
                && sameFloats(left.lightmapMatrix, right.lightmapMatrix)
                && (left.extended == right.extended
                || left.extended != null && left.extended.sameValues(right.extended));
    }

    private static boolean sameFloats(float[] left, float[] right) {
        if (left == right) return true;
        if (left.length != right.length) return false;
        for (int i = 0; i < left.length; i++) {
            if (!sameFloat(left[i], right[i])) return false;
        }
        return true;
    }

    /**
     * Raw bit comparison treats two NaNs with the same bits as equal and 0.0f and -0.0f as
     * different, unlike ==.
     */
    private static boolean sameFloat(float left, float right) {
        return Float.floatToRawIntBits(left) == Float.floatToRawIntBits(right);
    }
}
