/*
 * Lends each thread one reused direct native-order float buffer of 256 floats; every call clears
 * it, so contents and positions from an earlier call do not carry over.
 */
package club.jalsavex.uilib.host.client.font.compat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Compat raster常用的每线程direct float状态缓冲；limit至少16。 */
public final class CompatBuffers {
    private CompatBuffers() {}

    private static final ThreadLocal<FloatBuffer> FLOATS = ThreadLocal.withInitial(() ->
            ByteBuffer.allocateDirect(1024).order(ByteOrder.nativeOrder()).asFloatBuffer());

    public static FloatBuffer floats(int count) {
        if (count < 0 || count > 256) throw new IllegalArgumentException("兼容状态buffer越界");
        FloatBuffer b = FLOATS.get();
        b.clear();
        // Small requests are widened: count 5 gives limit 16, count 200 gives 200.
        b.limit(Math.max(16, count));
        return b;
    }
}
