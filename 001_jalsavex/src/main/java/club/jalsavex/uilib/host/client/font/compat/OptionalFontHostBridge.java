/*
 * Routes text paint plans to drawing: the first extension service that returns a bridge is used,
 * otherwise a Direct bridge draws each plan at once through the sink. Direct never queues anything
 * and releases the lease of every submit before returning.
 */
package club.jalsavex.uilib.host.client.font.compat;

import club.jalsavex.uilib.host.client.extension.MinecraftHostExtension;
import club.jalsavex.uilib.host.client.extension.MinecraftHostExtensions;
import club.jalsavex.uilib.host.client.font.context.FontRenderContext;
import club.jalsavex.uilib.host.client.gl.GlApi;
import club.jalsavex.uilib.ui.scene.paint.PaintPlan;

import java.util.Objects;

/** 字体延期/立即回放入口。 */
public interface OptionalFontHostBridge extends AutoCloseable {
    void submit(PaintPlan plan, FontRenderContext topCaller, AutoCloseable lease);
    void abort();
    int pending();
    @Override void close();

    /**
     * Passes no GL access, so services receive gl as null.
     */
    static OptionalFontHostBridge create(ClassLoader loader, ReplaySink sink, int queueCapacity) { return create(loader, null, sink, queueCapacity); }
    /** 按顺序枚举扩展服务，取第一个提供的桥；都不提供时直接回放。 */
    static OptionalFontHostBridge create(ClassLoader loader, GlApi gl, ReplaySink sink, int queueCapacity) {
        Objects.requireNonNull(loader, "loader"); Objects.requireNonNull(sink, "sink");
        // Services are asked in the order MinecraftHostExtensions lists them; a null answer means
        // that service offers no bridge.
        for (MinecraftHostExtension service : MinecraftHostExtensions.services()) {
            OptionalFontHostBridge bridge = service.fontBridge(loader, gl, sink, queueCapacity);
            if (bridge != null) return bridge;
        }
        return new Direct(sink);
    }

    interface ReplaySink {
        void draw(PaintPlan plan, FontRenderContext topCaller);
        void registerVisible(PaintPlan validatedPlan, FontRenderContext callerRaster);
        FontRenderContext capture();
    }

    final class Direct implements OptionalFontHostBridge {
        private final ReplaySink sink; private boolean closed;
        Direct(ReplaySink sink) { this.sink = sink; }
        @Override public void submit(PaintPlan plan, FontRenderContext topCaller, AutoCloseable lease) {
            Objects.requireNonNull(lease, "lease");
            // The lease is released even when the bridge is closed or the draw throws.
            try {
                if (closed) throw new IllegalStateException("font bridge已关闭");
                sink.draw(plan, topCaller);
            } finally { FontHostOrderQueue.release(lease); }
        }
        /**
         * Nothing is held back, so there is nothing to abort or count.
         */
        @Override public void abort() {}
        @Override public int pending() { return 0; }
        /**
         * Only sets the flag; later submits throw but still release their lease.
         */
        @Override public void close() { closed = true; }
    }
}
