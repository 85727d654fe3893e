/*
 * Keeps a scroll offset within 0 to limit for direct, pixel and wheel moves.
 */
package club.jalsavex.uilib.ui.scene.control;

/// 单轴滚动偏移的钳制与换算，中间结果用 long 计算以免溢出。
final class SceneControlViewport {
    private SceneControlViewport() {}

    static int clamp(int offset, int limit) {
        return Math.max(0, Math.min(offset, limit));
    }

    static int moved(int offset, int limit, int pixels) {
        return (int) Math.max(
            0,
            Math.min((long) limit, (long) offset + pixels));
    }

    /**
     * A positive step count gives negative pixels: 3 steps of 20 give -60, clamped to int range.
     */
    static int wheelPixels(int steps, int line) {
        return (int) Math.max(
            Integer.MIN_VALUE,
            Math.min((long) Integer.MAX_VALUE, -(long) steps * line));
    }

    /**
     * Uses the same sign rule as wheelPixels on the offset. Offset 100 with 3 steps of 20 gives
     * 40, never below 0 or above limit.
     */
    static int scrolled(int offset, int limit, int steps, int line) {
        return (int) Math.max(0,
            Math.min((long) limit, (long) offset - (long) steps * line));
    }
}
