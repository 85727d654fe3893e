package club.jalsavex.uilib.host.client.font;

import club.jalsavex.uilib.ui.scene.layout.LayoutBox;

/**
 * UI rectangles use a top-left origin; OpenGL scissor and viewport boxes use a bottom-left origin.
 */
public final class FramebufferCoordinates {

    private FramebufferCoordinates() { }

    /** Flips a bottom-left-origin Y into a top-left-origin row. */
    public static int mouseY(int framebufferHeight, int rawY) {
        // Example: with height 600, raw 0 gives 599 and raw 599 gives 0. toIntExact throws if the
        // result leaves the int range.
        return Math.toIntExact((long) framebufferHeight - rawY - 1L);
    }

    /** Maps UI coordinates directly to the framebuffer: (0,0)=top-left. */
    public static float[] orthographic(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("framebuffer不可为空");
        }
        // Column-major: x 0 maps to -1 and x width to +1; y 0 maps to +1 and y height to -1.
        return new float[] {
            2f / width, 0f, 0f, 0f,
            0f, -2f / height, 0f, 0f,
            0f, 0f, 1f, 0f,
            -1f, 1f, 0f, 1f
        };
    }

    /** Converts the GL scissor box into a top-left-origin clip clamped to the framebuffer. */
    public static LayoutBox viewportClip(int width, int height, boolean scissor, int[] box) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("无效framebuffer尺寸");
        }
        if (!scissor) {
            return new LayoutBox(0, 0, width, height);
        }
        // Longs keep box sums from overflowing. Example: with height 600, box (10,20,100,50) gives
        // top 530, bottom 580 and clip (10,530,100,50). A box fully outside the framebuffer yields
        // zero width or height.
        long left = Math.max(0L, box[0]);
        long right = Math.min(width, (long) box[0] + box[2]);
        long top = Math.max(0L, (long) height - box[1] - box[3]);
        long bottom = Math.min(height, (long) height - box[1]);
        int x = (int) Math.min(width, left);
        int y = (int) Math.min(height, top);
        return new LayoutBox(x, y,
                (int) Math.max(0L, right - left), (int) Math.max(0L, bottom - top));
    }
}
