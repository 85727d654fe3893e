package club.jalsavex.uilib.ui.scene.video;

import club.jalsavex.uilib.ui.media.MediaVideoFrame;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;

import java.util.Objects;

/**
 * Resolves a video frame's aspect ratio into one bounded scene rectangle and alignment.
 */
public final class VideoPlacement {
    /** Supported target-aspect modes. */
    public enum Fit { CONTAIN, COVER, STRETCH }

    public final MediaVideoFrame frame;
    public final float x, y, width, height;

    private VideoPlacement(MediaVideoFrame frame, float x, float y,
                            float width, float height) {
        this.frame = frame;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Moves the position only; the size is unchanged.
     */
    public VideoPlacement translated(int dx, int dy) {
        return new VideoPlacement(frame, x + dx, y + dy, width, height);
    }

    /**
     * Creates a placement of the frame in the box.  Both alignments use 0..1. Contain fits entirely and
     * cover fills entirely from that normalized position; stretch deliberately uses the box.
     */
    public static VideoPlacement fit(
            MediaVideoFrame frame, LayoutBox box, Fit fit,
            float alignX, float alignY) {
        Objects.requireNonNull(frame, "frame");
        Objects.requireNonNull(box, "box");
        Objects.requireNonNull(fit, "fit");
        // Rejects NaN, infinities and any alignment outside 0..1.
        if (!Float.isFinite(alignX) || !Float.isFinite(alignY)
                || alignX < 0 || alignX > 1 || alignY < 0 || alignY > 1)
            throw new IllegalArgumentException("视频对齐须在0到1之间");
        float w = box.width;
        float h = box.height;
        if (fit != Fit.STRETCH) {
            // Example: a 400x300 box and a 1920x1080 frame give sx 0.208 and sy 0.278. Contain
            // yields 400x225; cover yields about 533x300.
            float sx = box.width / (float) frame.width;
            float sy = box.height / (float) frame.height;
            float scale = fit == Fit.COVER ? Math.max(sx, sy) : Math.min(sx, sy);
            w = frame.width * scale;
            h = frame.height * scale;
        }
        // With cover the free space is negative, so alignX 0.5 puts x about 67 px left of the box.
        return new VideoPlacement(frame,
                box.x + (box.width - w) * alignX,
                box.y + (box.height - h) * alignY, w, h);
    }
}
