/*
 * Supplies the built-in font sources for one resource generation: every font resource stream is
 * opened up front on the thread that constructed this object, and each stream is later handed out
 * once to a worker thread. capture builds and caches a ResourceGeneration until resourcesReloaded
 * clears it. The generation acts as a class loader that serves the captured streams by path, and
 * as a closeable that releases any left unread. Reads and close are refused on the constructing
 * thread, while capture and reload are refused on any other thread.
 */
package club.jalsavex.uilib.host.resource;

import club.jalsavex.uilib.host.client.font.FontResourcePreparation;
import club.jalsavex.uilib.host.client.image.JavaImageLoader;
import club.jalsavex.uilib.host.embedded.EmbeddedSceneServices;
import club.jalsavex.uilib.ui.scene.text.font.FontResources;
import club.jalsavex.uilib.ui.scene.text.font.FontSource;
import club.jalsavex.uilib.ui.scene.text.font.FontTextService;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 按资源代际捕获字体资源流的字体来源。
 *
 * <p>捕获只在客户端线程进行；捕获到的流只能在资源worker上读取和关闭，资源重载后旧捕获失效。</p>
 */
public final class ResourceManagerFontSources implements EmbeddedSceneServices.FontSources {
    /**
     * Font paths must start with this prefix, which is cut off and replaced by the qz_uilib:
     * namespace, so assets/qz_uilib/fonts/a.ttf is opened as qz_uilib:fonts/a.ttf.
     */
    private static final String PREFIX = "assets/qz_uilib/";

    private final ClassLoader parent;
    private final JavaImageLoader.Resources resources;
    /**
     * The thread that runs the constructor becomes the only one allowed to capture or reload.
     */
    private final Thread thread = Thread.currentThread();
    private ResourceGeneration current;
    private FontResourcePreparation.Sources captured;

    public ResourceManagerFontSources(
            ClassLoader parent,
            JavaImageLoader.Resources resources
    ) {
        this.parent = Objects.requireNonNull(parent, "parent");
        this.resources = Objects.requireNonNull(resources, "resources");
    }

    @Override
    public List<FontSource> forGeneration(long generation) throws IOException {
        return capture(generation).builtins;
    }

    @Override
    public FontResourcePreparation.Sources capture(long generation) throws IOException {
        checkThread();
        // The cached Sources is reused until resourcesReloaded, even when a later call passes a
        // different generation number.
        if (captured == null) {
            current = new ResourceGeneration();
            captured = new FontResourcePreparation.Sources(
                    current,
                    generation,
                    FontTextService.defaultSources(current, generation),
                    current
            );
        }
        return captured;
    }

    @Override
    public void resourcesReloaded() {
        checkThread();
        // Only the references are dropped; streams still held by the old generation are not closed
        // here.
        captured = null;
        current = null;
    }

    private void checkThread() {
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("字体资源捕获仅限客户端线程");
        }
    }

    private final class ResourceGeneration
            extends ClassLoader
            implements AutoCloseable {
        private final Map<String, InputStream> streams = new LinkedHashMap<>();
        private IOException openingFailure;
        private boolean closed;

        ResourceGeneration() {
            super(parent);
            // Streams are opened eagerly on the client thread. The first failure is recorded and
            // stops the loop, leaving the streams opened so far in the map for close.
            for (String path : FontResources.resourcePaths()) {
                try {
                    InputStream stream = resources.snapshot(
                            "qz_uilib:" + path.substring(PREFIX.length())
                    );
                    if (stream == null) {
                        throw new IOException("字体资源不存在: " + path);
                    }
                    streams.put(path, stream);
                } catch (IOException failure) {
                    openingFailure = new IOException(
                            "MC字体资源捕获失败: " + path,
                            failure
                    );
                    break;
                }
            }
        }

        @Override
        public InputStream getResourceAsStream(String path) {
            // Paths outside the prefix fall back to normal class loading through the parent.
            if (!path.startsWith(PREFIX)) {
                return super.getResourceAsStream(path);
            }
            if (Thread.currentThread() == thread) {
                throw new IllegalStateException("字体read必须交资源worker: " + path);
            }
            if (openingFailure != null) {
                throw new IllegalStateException(
                        openingFailure.getMessage(),
                        openingFailure
                );
            }
            if (closed) {
                throw new IllegalStateException("字体资源代际已结束: " + path);
            }
            // Removing the entry makes each stream single-use: the caller owns it and must close
            // it, and a second request for the same path fails.
            InputStream stream = streams.remove(path);
            if (stream == null) {
                throw new IllegalStateException("本代字体stream未捕获或已消费: " + path);
            }
            return stream;
        }

        @Override
        public void close() throws IOException {
            if (Thread.currentThread() == thread) {
                throw new IllegalStateException("字体stream必须由资源worker关闭");
            }
            // The flag is set before closing so any later read is refused. Only streams never
            // handed out are closed; the first IOException is thrown and the rest are attached to
            // it as suppressed.
            closed = true;
            IOException failure = null;
            for (InputStream stream : streams.values()) {
                try {
                    stream.close();
                } catch (IOException next) {
                    if (failure == null) {
                        failure = next;
                    } else {
                        failure.addSuppressed(next);
                    }
                }
            }
            streams.clear();
            if (failure != null) {
                throw failure;
            }
        }
    }
}
