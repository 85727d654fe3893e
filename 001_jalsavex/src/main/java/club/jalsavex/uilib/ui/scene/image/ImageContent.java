/*
 * Holds an immutable image, either as an RGBA pixel buffer that is copied in and out, or as a
 * host-item image that has a size and no buffer, built through the protected constructor. Each
 * instance takes a process-wide increasing identity, which ImageSource.bitmap uses in its
 * location.
 */
package club.jalsavex.uilib.ui.scene.image;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/** 图像内容；纯像素位图或宿主物品图像。 */
public class ImageContent {

    /** 内容来自纯像素或宿主物品。 */
    public final Kind kind;

    /**
     * Shared counter; incrementAndGet makes the first identity 1 and each later instance one
     * higher, even across threads.
     */
    private static final AtomicLong IDS = new AtomicLong();

    /** 运行时唯一标识。 */
    public final long identity = IDS.incrementAndGet();

    /** 图像像素宽度。 */
    public final int width;

    /** 图像像素高度。 */
    public final int height;

    private final byte[] rgba;

    public ImageContent(int width, int height, byte[] rgba) {
        // The byte count is computed as a long, so 32768 by 16384 gives 2^31 bytes, which is above
        // Integer.MAX_VALUE and is rejected instead of overflowing.
        if (width < 1 || height < 1 || (long) width * height * 4L > Integer.MAX_VALUE)
            throw new IllegalArgumentException("无效图像尺寸");
        if (Objects.requireNonNull(rgba, "rgba").length != (long) width * height * 4L)
            throw new IllegalArgumentException("RGBA字节数不符");
        this.kind = Kind.PIXELS;
        this.width = width;
        this.height = height;
        this.rgba = rgba.clone();
    }

    /** 创建无纯像素缓冲的宿主图像。 */
    protected ImageContent(int width, int height) {
        if (width < 1 || height < 1) throw new IllegalArgumentException("无效宿主图像尺寸");
        this.kind = Kind.HOST_ITEM;
        this.width = width;
        this.height = height;
        this.rgba = null;
    }

    /** 宿主物品状态事实；位图内容为null。 */
    public ItemImageFacts itemFacts() {
        return null;
    }

    /** 原始RGBA字节数；宿主图像为0。 */
    public long bytes() {
        return rgba == null ? 0L : rgba.length;
    }

    /** RGBA防御副本；宿主图像不可作为位图读取。 */
    public byte[] pixels() {
        if (rgba == null) throw new UnsupportedOperationException("宿主物品不是位图");
        // Each call copies the buffer, so a caller's changes never reach this content.
        return rgba.clone();
    }

    public enum Kind {
        PIXELS, HOST_ITEM
    }

}
