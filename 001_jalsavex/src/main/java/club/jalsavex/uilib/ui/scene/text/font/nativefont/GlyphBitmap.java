/*
 * Holds one rasterized glyph as an owned pixel array, either four-byte RGBA or one-byte coverage,
 * plus its size, bearings and pixel scale. Readers receive RGBA through pixels or pixelsBuffer.
 * They can also stream a row range into their own buffer with copyRgba or copyCoverage, and either
 * layout is converted on the fly. styled builds a new bitmap with bold and italic applied by
 * bilinear resampling, sizing the result with GlyphRasterStyle.envelope. Every instance passes the
 * private constructor's validation.
 */
package club.jalsavex.uilib.ui.scene.text.font.nativefont;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * 内部持有的完整栅格结果。公开访问器只返回副本或只读视图，
 * 因而不会泄露内部像素数组。
 */
public final class GlyphBitmap {
    public final int width;
    public final int height;
    public final float bearingX;
    public final float bearingY;
    public final float pixelScale;
    public final boolean color;

    /**
     * Row-major. A pixel starts at (y * width + x) * 4 for RGBA, or sits at y * width + x for
     * coverage.
     */
    private final byte[] data;
    private final boolean singleChannel;

    /** 构造一份自有像素快照；调用者之后修改传入数组不会影响该实例。 */
    public GlyphBitmap(int width, int height, float bearingX, float bearingY,
                       float pixelScale, boolean color, byte[] rgba) {
        this(width, height, bearingX, bearingY, pixelScale, color, rgba, false);
    }

    /** 构造一份单通道覆盖率快照，不额外展开为调用方持有的 RGBA 大数组。 */
    public static GlyphBitmap coverage(int width, int height, float bearingX, float bearingY,
                                       float pixelScale, byte[] coverage) {
        return new GlyphBitmap(width, height, bearingX, bearingY, pixelScale, false, coverage, true);
    }

    private GlyphBitmap(int width, int height, float bearingX, float bearingY,
                        float pixelScale, boolean color, byte[] data, boolean singleChannel) {
        // multiplyExact throws ArithmeticException when width * height * channels overflows int,
        // so a wrapped product cannot match a short array. A null array throws
        // NullPointerException at data.length.
        if (width < 0 || height < 0 || !Float.isFinite(bearingX)
                || !Float.isFinite(bearingY) || !Float.isFinite(pixelScale)
                || pixelScale <= 0 || data.length != Math.multiplyExact(
                        Math.multiplyExact(width, height), singleChannel ? 1 : 4)) {
            throw new IllegalArgumentException("无效 owned bitmap");
        }
        this.width = width;
        this.height = height;
        this.bearingX = bearingX;
        this.bearingY = bearingY;
        this.pixelScale = pixelScale;
        this.color = color;
        this.singleChannel = singleChannel;
        // The clone happens after validation, and the instance keeps only its own copy.
        this.data = data.clone();
    }

    /** 判断像素数据是否为单通道覆盖率；公开格式仍是 RGBA。 */
    public boolean singleChannel() { return singleChannel; }

    /** 返回内部像素数据字节数。 */
    public int byteSize() { return data.length; }

    /** 返回调用方私有的 RGBA 副本，长度为 width * height * 4。 */
    public byte[] pixels() {
        if (!singleChannel) return data.clone();
        // Each coverage byte is repeated into all four channels, so coverage 128 becomes R = G = B
        // = A = 128.
        byte[] expanded = new byte[Math.multiplyExact(data.length, 4)];
        copyRgba(java.nio.ByteBuffer.wrap(expanded), 0, height);
        return expanded;
    }

    /** 返回整张图的只读 RGBA 视图；内部缓冲不会被单通道格式暴露。 */
    public java.nio.ByteBuffer pixelsBuffer() {
        // Coverage bitmaps build a fresh expanded copy on each call. RGBA bitmaps wrap the
        // internal array itself, read-only.
        return java.nio.ByteBuffer.wrap(singleChannel ? pixels() : data).asReadOnlyBuffer();
    }

    /** 把行范围以 RGBA 顺序写入调用方缓冲。 */
    public void copyRgba(java.nio.ByteBuffer destination, int firstRow, int rows) {
        checkCopy(destination, firstRow, rows, 4);
        // Offsets count pixels. With width 10, firstRow 2 and rows 3, pixels 20 to 49 are copied,
        // which are RGBA bytes 80 to 199. Writing starts at the destination's position and
        // advances it.
        int first = firstRow * width;
        int count = rows * width;
        if (!singleChannel) {
            destination.put(data, first * 4, count * 4);
            return;
        }
        for (int i = first; i < first + count; i++) {
            for (int channel = 0; channel < 4; channel++) destination.put(data[i]);
        }
    }

    /** 把行范围写入调用方拥有的单通道覆盖率缓冲；彩色 RGBA 取 alpha。 */
    public void copyCoverage(java.nio.ByteBuffer destination, int firstRow, int rows) {
        checkCopy(destination, firstRow, rows, 1);
        int first = firstRow * width;
        int count = rows * width;
        if (singleChannel) {
            destination.put(data, first, count);
            return;
        }
        // Byte 3 of each RGBA pixel is its alpha.
        for (int i = first; i < first + count; i++) destination.put(data[i * 4 + 3]);
    }

    private void checkCopy(java.nio.ByteBuffer destination, int firstRow,
                           int rows, int channels) {
        Objects.requireNonNull(destination, "destination");
        // Writing firstRow > height - rows instead of firstRow + rows > height avoids int
        // overflow. rows 0 passes and copies nothing.
        if (firstRow < 0 || rows < 0 || rows > height || firstRow > height - rows) {
            throw new IndexOutOfBoundsException("无效 bitmap 行范围");
        }
        // Both checks run before any put, so a failing call leaves the destination unchanged.
        if (destination.remaining() < Math.multiplyExact(
                Math.multiplyExact(width, rows), channels)) {
            throw new java.nio.BufferOverflowException();
        }
    }

    /**
     * 按原始 ink 尺寸应用粗体偏移与斜体错切。
     *
     * <p>使用双线性采样；返回实例保持原有彩色状态与通道格式。
     */
    public GlyphBitmap styled(GlyphRasterStyle style) {
        Objects.requireNonNull(style, "style");
        // A NORMAL style or an empty bitmap returns this same instance, with no copy.
        if (style.normal() || width == 0 || height == 0) return this;
        // The ink box is passed y-down, with top = -bearingY and with right and bottom adding the
        // size times pixelScale. envelope divides by pixelScale, so its result is in output
        // pixels.
        double[] envelope = style.envelope(bearingX, -bearingY,
                bearingX + width * (double) pixelScale,
                -bearingY + height * (double) pixelScale, pixelScale);
        double envelopeWidth = envelope[2] - envelope[0];
        double envelopeHeight = envelope[3] - envelope[1];
        int channels = singleChannel ? 1 : 4;
        // Rejects boxes under one pixel, results over 67,108,864 bytes, and edges that do not fit
        // in int, before anything is allocated.
        if (!Double.isFinite(envelopeWidth) || !Double.isFinite(envelopeHeight)
                || envelopeWidth < 1 || envelopeHeight < 1
                || envelopeWidth > Integer.MAX_VALUE || envelopeHeight > Integer.MAX_VALUE
                || envelopeWidth * envelopeHeight * channels > 67_108_864.0
                || Math.abs(envelope[0]) > Integer.MAX_VALUE || Math.abs(envelope[1]) > Integer.MAX_VALUE
                || Math.abs(envelope[2]) > Integer.MAX_VALUE || Math.abs(envelope[3]) > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("字形变体超过可分配像素范围");
        }
        // Converts the pixel-unit origin back by multiplying by pixelScale and negating top to
        // return to bearingY's sign.
        float outBearingX = (float) (envelope[0] * pixelScale);
        float outBearingY = (float) (-envelope[1] * pixelScale);
        if (!Float.isFinite(outBearingX) || !Float.isFinite(outBearingY)) {
            throw new IllegalArgumentException("变体bearing溢出");
        }
        // envelope floors and ceils its edges, so these casts drop no fraction.
        int outWidth = (int) envelopeWidth;
        int outHeight = (int) envelopeHeight;
        byte[] out = new byte[Math.multiplyExact(Math.multiplyExact(outWidth, outHeight), channels)];
        double sourceLeft = (double) bearingX / pixelScale;
        double sourceTop = (double) (-bearingY) / pixelScale;
        // The bold offset in output pixels, which is how far the overlaid copy is shifted right.
        double boldShear = (double) style.boldOffset / pixelScale;
        for (int y = 0; y < outHeight; y++) {
            // The +.5 targets the pixel centre. Subtracting .5 again in sourceY makes integer
            // source coordinates land on source pixel centres.
            double outputY = envelope[1] + y + .5;
            double sourceY = outputY - sourceTop - .5;
            for (int x = 0; x < outWidth; x++) {
                // Adding italicShear * outputY inverts envelope's x - shear * y mapping, so each
                // output pixel samples the unsheared source.
                double outputX = envelope[0] + x + .5 + style.italicShear * outputY;
                double sourceX = outputX - sourceLeft - .5;
                // Channel 3 is the copy's alpha. For coverage bitmaps, pixel ignores the channel,
                // so this is the coverage itself.
                double copyAlpha = boldShear == 0 ? 0 : sample(sourceX - boldShear, sourceY, 3);
                for (int channel = 0; channel < channels; channel++) {
                    double value = sample(sourceX, sourceY, channel);
                    // 偏移副本叠在原字形之上，原字形按副本的 alpha 衰减
                    if (boldShear != 0) value = sample(sourceX - boldShear, sourceY, channel)
                            + value * (1 - copyAlpha / 255);
                    // Rounded and clamped to 0..255 before narrowing to a byte.
                    out[(y * outWidth + x) * channels + channel] = (byte)
                            Math.max(0, Math.min(255, Math.round(value)));
                }
            }
        }
        return new GlyphBitmap(outWidth, outHeight, outBearingX, outBearingY, pixelScale, color, out, singleChannel);
    }

    private double sample(double x, double y, int channel) {
        // At one pixel or more outside the bitmap, every neighbour is off-image, so 0 is returned
        // early. Within that band, pixel supplies 0 for the missing neighbours, so edges fade out
        // over one pixel.
        if (x <= -1 || y <= -1 || x >= width || y >= height) return 0;
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        double fx = x - x0, fy = y - y0;
        // For example, x = 0.25 and y = 0 give fx = .25 and fy = 0, so the result is 0.75 * p(0,0)
        // + 0.25 * p(1,0).
        return pixel(x0, y0, channel) * (1 - fx) * (1 - fy)
                + pixel(x0 + 1, y0, channel) * fx * (1 - fy)
                + pixel(x0, y0 + 1, channel) * (1 - fx) * fy
                + pixel(x0 + 1, y0 + 1, channel) * fx * fy;
    }

    private int pixel(int x, int y, int channel) {
        // Coverage data has one byte per pixel, so the channel argument is ignored.
        return x < 0 || y < 0 || x >= width || y >= height ? 0
                : data[singleChannel ? y * width + x : (y * width + x) * 4 + channel] & 0xFF;
    }
}
