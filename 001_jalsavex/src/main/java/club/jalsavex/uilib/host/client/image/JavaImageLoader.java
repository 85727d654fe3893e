/*
 * Turns image sources into deferred tasks that yield RGBA pixel content, decoding with ImageIO.
 * prepare chooses a path by source kind: bitmaps pass straight through, resource streams are
 * opened at once and wrapped in a closeable task, and HTTP locations are fetched inside the task.
 * The resource and HTTP paths both pass bytes through read, which enforces the encoded-byte
 * budget, and then through decode, which checks the pixel budget and optional region before
 * copying pixels. All limits come from the Budget given at construction.
 */
package club.jalsavex.uilib.host.client.image;

import club.jalsavex.uilib.ui.scene.image.ImageContent;
import club.jalsavex.uilib.ui.scene.image.ImageLoader;
import club.jalsavex.uilib.ui.scene.image.ImageSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * JDK ImageIO 加载器。编码字节预算覆盖资源输入与下载，像素预算限制单张解码尺寸。
 */
public final class JavaImageLoader implements ImageLoader {
    /**
     * Supplies a stream for a resource location; the task built in prepare closes it after
     * decoding or when the task is closed.
     */
    public interface Resources { InputStream snapshot(String location) throws IOException; }
    /**
     * Immutable limits; pixelBytes must be at least 4 because each decoded pixel costs four bytes.
     */
    public static final class Budget {
        public final int encodedBytes, pixelBytes, connectMillis, readMillis, totalMillis;
        public Budget(int encodedBytes, int pixelBytes, int connectMillis, int readMillis, int totalMillis) {
            if (encodedBytes < 1 || pixelBytes < 4 || connectMillis < 1 || readMillis < 1 || totalMillis < 1)
                throw new IllegalArgumentException("无效加载预算");
            this.encodedBytes = encodedBytes;
            this.pixelBytes = pixelBytes;
            this.connectMillis = connectMillis;
            this.readMillis = readMillis;
            this.totalMillis = totalMillis;
        }
        /**
         * 8 MiB encoded, 16 MiB of RGBA pixels (4,194,304 pixels, e.g. 2048x2048), 3 s connect, 3
         * s per read and 10 s total per download.
         */
        public static Budget defaults() { return new Budget(8 * 1024 * 1024, 16 * 1024 * 1024, 3_000, 3_000, 10_000); }
    }
    private final Resources resources; private final Budget budget;
    /**
     * resources may be null, in which case only RESOURCE sources fail.
     */
    public JavaImageLoader(Resources resources, Budget budget) { this.resources = resources; this.budget = Objects.requireNonNull(budget, "budget"); }

    @Override public Callable<ImageContent> prepare(ImageSource source) throws Exception {
        switch (source.kind) {
            case BITMAP: return () -> source.bitmap;
            case INVALID: throw new Failure(false, "resolve", "无效图像来源: " + source.location);
            // The stream is opened now on the calling thread, so only reading and decoding run
            // inside the task.
            case RESOURCE:
                if (resources == null) throw new Failure(true, "resolve", "宿主缺少资源图像适配: " + source);
                final InputStream stream;
                try { stream = resources.snapshot(source.location); }
                catch (IOException failure) { throw new Failure("resource", failure); }
                // close may run on another thread to cancel, so owned is read and cleared under
                // the task's lock, and a second close does nothing.
                return new Task() {
                    private InputStream owned = stream;
                    public synchronized void close() throws IOException { if (owned != null) { owned.close(); owned = null; } }
                    @Override public ImageContent call() throws Exception {
                        final InputStream input;
                        synchronized (this) { input = owned; }
                        if (input == null) throw new IOException("资源快照已取消");
                        // Deadline 0 turns off the total time limit for resources; finally
                        // releases the stream whether decoding succeeds or fails.
                        try { return decode(read(input, 0L), source.region); } finally { close(); }
                    }
                };
            case HTTP: return () -> download(source.location);
            default: throw new Failure(true, "resolve", "宿主缺少物品图像适配: " + source);
        }
    }
    /**
     * Checks interruption and the deadline before each chunk, so cancellation is seen between
     * reads, not during a blocked read. The size check runs before writing: exactly encodedBytes
     * is accepted, one byte more fails.
     */
    private byte[] read(InputStream input, long deadline) throws IOException, Failure {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
        while (true) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("图像请求已取消");
            if (deadline != 0 && System.nanoTime() > deadline) throw new SocketTimeoutException("图像请求总时限");
            int read = input.read(buffer);
            if (read < 0) return out.toByteArray();
            if ((long) out.size() + read > budget.encodedBytes) throw new Failure(false, "budget", "编码图像超过字节预算");
            out.write(buffer, 0, read);
        }
    }
    /**
     * At most two attempts: a 502, 503 or 504 status, or an IOException, on the first attempt
     * sleeps 100 ms and retries, and a second one becomes a Failure; continue still runs finally,
     * so each attempt disconnects.
     */
    private ImageContent download(String location) throws Exception {
        for (int attempt = 0; ; attempt++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(location).openConnection();
                connection.setConnectTimeout(budget.connectMillis); connection.setReadTimeout(budget.readMillis);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "image/*");
                // The long multiplication avoids int overflow, e.g. 10,000 ms becomes
                // 10,000,000,000 ns; the limit is only checked inside read.
                long deadline = System.nanoTime() + budget.totalMillis * 1_000_000L;
                int status = connection.getResponseCode();
                if (status == 502 || status == 503 || status == 504) {
                    if (attempt != 0) throw new Failure(false, "http", "HTTP " + status);
                    Thread.sleep(100); continue;
                }
                if (status < 200 || status >= 300) throw new Failure(false, "http", "HTTP " + status + "（首版不自动跟随重定向）");
                // An unknown length (-1) passes here, and read still enforces the budget.
                if (connection.getContentLengthLong() > budget.encodedBytes) throw new Failure(false, "budget", "HTTP内容长度超过预算");
                byte[] encoded;
                try (InputStream input = connection.getInputStream()) { encoded = read(input, deadline); }
                return decode(encoded, null);
            } catch (IOException transientFailure) {
                if (attempt == 0 && !Thread.currentThread().isInterrupted()) { Thread.sleep(100); continue; }
                throw new Failure("http", transientFailure);
            } finally { if (connection != null) connection.disconnect(); }
        }
    }
    /**
     * Dimensions are read from the header before decoding, so an oversized image is rejected
     * without allocating its pixels: with defaults 2048x2048 passes and 2049x2048 fails. Region
     * bounds use long so x plus width cannot overflow.
     */
    private ImageContent decode(byte[] encoded, ImageSource.Region region) throws Exception {
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(encoded))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw new Failure(false, "decode", "不支持的图像编码");
            ImageReader reader = readers.next();
            try {
                reader.setInput(input, true, true);
                int width = reader.getWidth(0), height = reader.getHeight(0);
                if (width < 1 || height < 1 || (long) width * height > budget.pixelBytes / 4)
                    throw new Failure(false, "budget", "图像维度超过解码预算: " + width + "x" + height);
                if (region != null && ((long) region.x + region.width > width || (long) region.y + region.height > height))
                    throw new Failure(false, "region", "所选区域超出图像");
                BufferedImage image = reader.read(0);
                int x = region == null ? 0 : region.x, y = region == null ? 0 : region.y;
                int w = region == null ? width : region.width, h = region == null ? height : region.height;
                // Packed ARGB becomes row-major RGBA bytes; e.g. 0x80FF0000 is written as FF, 00,
                // 00, 80.
                byte[] rgba = new byte[w * h * 4];
                for (int yy = 0; yy < h; yy++) for (int xx = 0; xx < w; xx++) {
                    int argb = image.getRGB(x + xx, y + yy), at = (yy * w + xx) * 4;
                    rgba[at] = (byte) (argb >>> 16); rgba[at + 1] = (byte) (argb >>> 8);
                    rgba[at + 2] = (byte) argb; rgba[at + 3] = (byte) (argb >>> 24);
                }
                return new ImageContent(w, h, rgba);
            } catch (Failure failure) { throw failure; }
            catch (IOException failure) { throw new Failure("decode", failure); }
            finally { reader.dispose(); }
        }
    }
}
