/*
 * Copies a glyph bitmap rendered by FreeType from native memory into a Java array and wraps it as
 * a GlyphBitmap. BGRA color bitmaps become RGBA with four bytes per pixel; gray and mono bitmaps
 * become one coverage byte per pixel, scaled to 0 to 255. Pitch, buffer and gray levels are
 * checked before any native read.
 */
package club.jalsavex.uilib.host.font.freetype;

import club.jalsavex.uilib.ui.scene.text.font.nativefont.GlyphBitmap;

import java.nio.ByteBuffer;

import org.lwjgl.util.freetype.FT_Bitmap;
import org.lwjgl.util.freetype.FreeType;

import static org.lwjgl.system.MemoryUtil.memAddress;
import static org.lwjgl.system.MemoryUtil.memGetByte;

final class FreeTypeBitmap {
    static GlyphBitmap copy(FT_Bitmap bitmap, float bearingX, float bearingY, float pixelScale) {
        int width = bitmap.width(), height = bitmap.rows();
        int mode = bitmap.pixel_mode() & 0xff;
        boolean color = mode == FreeType.FT_PIXEL_MODE_BGRA;
        // multiplyExact throws ArithmeticException instead of allocating a wrapped size when width
        // times height times bytes-per-pixel overflows.
        byte[] pixels = new byte[Math.multiplyExact(Math.multiplyExact(width, height), color ? 4 : 1)];
        // An empty bitmap returns before the mode, pitch and buffer checks, so it succeeds
        // whatever its pixel mode.
        if (width == 0 || height == 0) return color
                ? new GlyphBitmap(width, height, bearingX, bearingY, pixelScale, true, pixels)
                : GlyphBitmap.coverage(width, height, bearingX, bearingY, pixelScale, pixels);
        if (!color && mode != FreeType.FT_PIXEL_MODE_GRAY
                && mode != FreeType.FT_PIXEL_MODE_MONO)
            throw new IllegalStateException("Unsupported FreeType bitmap pixel mode: " + mode);
        // Mono packs eight pixels per byte: width 10 needs (10 + 7) / 8 = 2 bytes per row.
        int rowBytes = color ? Math.multiplyExact(width, 4)
                : mode == FreeType.FT_PIXEL_MODE_MONO ? (width + 7) / 8 : width;
        // The long cast keeps Math.abs from returning a negative value for Integer.MIN_VALUE.
        if (Math.abs((long) bitmap.pitch()) < rowBytes)
            throw new IllegalStateException("Invalid FreeType bitmap pitch");
        // Only the buffer's address is used; rows are then read by address and pitch.
        ByteBuffer buffer = bitmap.buffer(1);
        if (buffer == null) throw new IllegalStateException("Missing FreeType bitmap buffer");
        long address = memAddress(buffer);
        int grayLevels = bitmap.num_grays() & 0xffff;
        if (mode == FreeType.FT_PIXEL_MODE_GRAY && grayLevels < 2)
            throw new IllegalStateException("Invalid gray levels");
        for (int y = 0; y < height; y++) {
            // A negative pitch means the rows run bottom-up in memory: with height 3 and pitch -4,
            // row 0 is read at offset (0 - 2) * -4 = 8 and row 2 at offset 0.
            long row = address + (long) (bitmap.pitch() < 0 ? y - (height - 1) : y) * bitmap.pitch();
            for (int x = 0; x < width; x++) {
                int dest = (y * width + x) * (color ? 4 : 1);
                if (color) {
                    // BGRA -> RGBA
                    long src = row + x * 4L;
                    pixels[dest] = memGetByte(src + 2L);
                    pixels[dest + 1] = memGetByte(src + 1L);
                    pixels[dest + 2] = memGetByte(src);
                    pixels[dest + 3] = memGetByte(src + 3L);
                } else {
                    // Mono bits are read most significant first: x = 9 reads byte 1 with mask 128
                    // >>> 1 = 64. Gray values are scaled by 255 / (levels - 1): with 128 levels,
                    // 127 maps to 255; the min clamps bytes above levels - 1.
                    int alpha = mode == FreeType.FT_PIXEL_MODE_MONO
                            ? (memGetByte(row + x / 8) & (128 >>> (x & 7))) != 0 ? 255 : 0
                            : Math.min(255, (memGetByte(row + x) & 255) * 255 / (grayLevels - 1));
                    pixels[dest] = (byte) alpha;
                }
            }
        }
        return color
                ? new GlyphBitmap(width, height, bearingX, bearingY, pixelScale, true, pixels)
                : GlyphBitmap.coverage(width, height, bearingX, bearingY, pixelScale, pixels);
    }
}
