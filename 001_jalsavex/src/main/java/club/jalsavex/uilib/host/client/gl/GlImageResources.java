/*
 * Keeps decoded images as GL textures in an access-ordered cache capped by texture count and total
 * bytes, and hands them out per frame. prepare walks each resource layer of a paint plan. It pins
 * images that are already cached into a new Frame, then admits the rest: host items are only
 * recorded for host rendering, and pixel images are uploaded under a per-frame budget of calls and
 * bytes. Room for uploads is made by evicting least recently used textures that the frame has not
 * pinned and that no unit has bound. Only one Frame may be open at a time, and it must be closed
 * before the next prepare, before hostItems is replaced, and before close.
 */
package club.jalsavex.uilib.host.client.gl;

import club.jalsavex.uilib.ui.scene.image.ImageContent;
import club.jalsavex.uilib.ui.scene.image.ImagePlacement;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlan;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Session-owned GPU images. Frames pin the residents they use so eviction skips them. */
public final class GlImageResources implements GlQuadRenderer.ResourceProvider, AutoCloseable {
    /**
     * check() rejects any call made from a thread other than the one that constructed the owner.
     */
    private final Thread thread = Thread.currentThread();
    private final GlApi gl;
    private final int maxTextures;
    private final long maxBytes;
    /**
     * The access-order flag (true) makes iteration start at the least recently used entry, which
     * is the one evictUnused removes first; the get in pinResidents counts as an access.
     */
    private final LinkedHashMap<Long, Resident> cache = new LinkedHashMap<>(16, .75F, true);
    private final Listener listener; private final long uploadBytes; private final int uploadCalls; private HostItems hostItems;
    private final GlHostItemCapture hostCapture;
    /**
     * bytes is the sum of content.bytes() over every cached resident; active is the one open
     * Frame, or null.
     */
    private long bytes; private Frame active; private boolean closed;
    /**
     * presentation reports an image as drawn this frame (deferred false) or postponed to a later
     * frame (deferred true); the default failure forwards to presentation as not deferred.
     */
    public interface Listener { void presentation(long identity, boolean deferred, String diagnostic);
        default void failure(long identity, String stage, boolean unsupported, String diagnostic) { presentation(identity, false, diagnostic); } }
    public interface HostItems { boolean supports(ImageContent content); void render(ImagePlacement image, LayoutBox clip, int width, int height); }
    /**
     * Replacing the adapter is refused while a Frame is open, so host items admitted by one
     * adapter's supports() are rendered by that same adapter.
     */
    public void hostItems(HostItems adapter) { check(); if (active != null) throw new IllegalStateException("先关闭图像Frame"); hostItems = Objects.requireNonNull(adapter, "adapter"); }
    /**
     * A runtime failure is not rethrown: it marks the identity failed in the active frame, so
     * ready() turns false for it, reports stage item-render, and returns false.
     */
    public boolean renderHost(ImagePlacement image, LayoutBox clip, int width, int height) { check();
        try { hostItems.render(image, clip, width, height); return true; }
        catch (RuntimeException failure) { active.failed.add(image.content.identity); listener.failure(image.content.identity, "item-render", false, failure.toString()); return false; }
    }
    /**
     * Has the same failure handling as renderHost but returns null; on success the capture comes
     * from hostCapture, using the current adapter.
     */
    GlHostItemCapture.Capture captureHost(ImagePlacement image, LayoutBox clip, int width, int height) {
        check();
        try { return hostCapture.capture(image, clip, width, height, hostItems); }
        catch (RuntimeException failure) { active.failed.add(image.content.identity); listener.failure(image.content.identity, "item-render", false, failure.toString()); return null; }
    }
    GlHostItemCapture.Capture captureHostLocal(ImagePlacement placement, LayoutBox clip) {
        check();
        try { return hostCapture.captureLocal(placement, clip, hostItems); }
        catch (RuntimeException failure) { active.failed.add(placement.content.identity);
            listener.failure(placement.content.identity, "item-render", false, failure.toString()); return null; }
    }

    GlQuadRenderer.Texture resolveHostCapture(long generation) { check(); return hostCapture.resolve(generation); }

    public long retainedHostCaptureBytes() { check(); return hostCapture.retainedBytes(); }

    private static final class Resident { final ImageContent content; final int texture;
        Resident(ImageContent content, int texture) { this.content = content; this.texture = texture; } }

    /**
     * The defaults are 16 MiB and 4 uploads per frame, a listener that ignores events, and,
     * through the next constructor, 32 MiB for host captures.
     */
    public GlImageResources(GlApi gl, int maxTextures, long maxBytes) {
        this(gl, maxTextures, maxBytes, 16L << 20, 4, (identity, pending, failure) -> { });
    }
    public GlImageResources(GlApi gl, int maxTextures, long maxBytes, long uploadBytes, int uploadCalls,
            Listener listener) { this(gl, maxTextures, maxBytes, uploadBytes, uploadCalls, listener, 32L << 20); }

    public GlImageResources(GlApi gl, int maxTextures, long maxBytes, long uploadBytes, int uploadCalls,
            Listener listener, long hostCaptureBytes) {
        // A minimum of 4 bytes matches the 4-byte pixel stride that upload walks.
        if (uploadBytes < 4 || uploadCalls < 1) throw new IllegalArgumentException("无效上传预算");
        this.uploadBytes = uploadBytes; this.uploadCalls = uploadCalls;
        this.listener = Objects.requireNonNull(listener, "listener");
        if (maxTextures < 1 || maxBytes < 4) throw new IllegalArgumentException("无效图像GPU预算");
        this.gl = Objects.requireNonNull(gl, "gl"); this.maxTextures = maxTextures; this.maxBytes = maxBytes;
        this.hostCapture = new GlHostItemCapture(gl, hostCaptureBytes);
    }

    private void check() { if (Thread.currentThread() != thread || closed) throw new IllegalStateException("图像纹理owner已关闭或不在GL线程"); }

    private static final class UploadBudget { long uploaded; int calls; }

    /**
     * Each layer pins and admits before the next layer starts, so earlier layers get the upload
     * budget first. An identity seen in an earlier layer is skipped later. On any throw the
     * half-built frame is closed, which clears active so that a later prepare can run.
     */
    public Frame prepare(PaintPlan plan) {
        check();
        if (active != null) throw new IllegalStateException("先关闭图像Frame");
        Frame frame = new Frame(); active = frame; Set<Long> seen = new HashSet<>();
        try { UploadBudget budget = new UploadBudget();
            for (List<PaintCommand> layer : plan.resourceLayers()) {
                LinkedHashMap<Long, ImageContent> demand = collectLayerDemand(layer, seen);
                pinResidents(demand.values(), frame);
                // Pinning a whole layer before admitting keeps makeRoom from evicting a cached
                // texture that the same layer needs.
                for (ImageContent content : demand.values()) if (!frame.residents.containsKey(content.identity)) admit(content, frame, budget);
            }
            return frame;
        } catch (RuntimeException | Error failure) { frame.close(); throw failure; }
    }

    /**
     * seen is shared across all layers of one prepare, so an image in layers 1 and 3 is demanded
     * only in layer 1. Insertion order is first appearance, which sets upload priority.
     */
    private LinkedHashMap<Long, ImageContent> collectLayerDemand(List<PaintCommand> layer, Set<Long> seen) {
        LinkedHashMap<Long, ImageContent> demand = new LinkedHashMap<>();
        for (PaintCommand command : layer) {
            // 只收集本帧首次出现的图像
            if (command.kind != PaintCommand.Kind.IMAGE || !seen.add(command.image.content.identity)) continue;
            demand.put(command.image.content.identity, command.image.content);
        } return demand;
    }

    private void pinResidents(Iterable<ImageContent> demand, Frame frame) {
        // A cache hit pins the resident for this frame, refreshes its recency and is reported as
        // presented at once.
        for (ImageContent content : demand) { Resident resident = cache.get(content.identity);
            if (resident != null) { frame.residents.put(content.identity, resident); listener.presentation(content.identity, false, null); }
        }
    }

    private void admit(ImageContent content, Frame frame, UploadBudget budget) {
        try {
            // Host items get no texture; they need only a supporting adapter and are recorded in
            // frame.host for ready().
            if (content.kind == ImageContent.Kind.HOST_ITEM) {
                if (hostItems == null || !hostItems.supports(content)) throw new UnsupportedOperationException("缺少宿主物品绘制适配");
                frame.host.add(content.identity); return; }
            // An image larger than the whole per-frame upload budget could never fit, so it fails
            // instead of being deferred forever.
            if (content.bytes() > uploadBytes) throw new IllegalArgumentException("单张图像超过上传字节预算");
            // Both sides are checked against a limit read from GL, and the byte size against the
            // cache cap; exceeding any of these is a failure, not a deferral.
            if (content.width > gl.glGetInteger(3379) || content.height > gl.glGetInteger(3379)
                    || content.bytes() > maxBytes) throw new IllegalArgumentException("图像超出GL尺寸/字节预算: "+content.identity);
            // Running out of budget defers the image: with uploadBytes of 16 MiB and 10 MiB
            // already used, a 7 MiB image waits for a later frame, but a 5 MiB image still fits.
            if (budget.calls >= uploadCalls || budget.uploaded + content.bytes() > uploadBytes) {
                listener.presentation(content.identity, true, null); return; }
            // If nothing is evictable, the image is deferred as well.
            if (!makeRoom(content, frame)) { listener.presentation(content.identity, true, null); return; }
            // The cache, byte total, frame pin and budget change only after upload returns, so a
            // throwing upload leaves them untouched.
            Resident resident = upload(content); cache.put(content.identity, resident); bytes += content.bytes();
            frame.residents.put(content.identity, resident); budget.uploaded += content.bytes(); budget.calls++;
            listener.presentation(content.identity, false, null); }
        catch (RuntimeException failure) { frame.failed.add(content.identity);
            listener.failure(content.identity, content.kind == ImageContent.Kind.HOST_ITEM ? "item-adapter" : "upload",
                failure instanceof UnsupportedOperationException, failure.toString()); }
    }

    /**
     * Evicts one texture per pass until the count is below maxTextures and the new bytes fit. For
     * example, with maxBytes 8 MiB, 6 MiB cached and 4 MiB incoming (10 > 8), at least one
     * eviction is needed.
     */
    private boolean makeRoom(ImageContent content, Frame frame) {
        while (cache.size() >= maxTextures || bytes + content.bytes() > maxBytes) if (!evictUnused(frame)) return false;
        return true;
    }

    /**
     * Deletes the first texture, from least to most recently used, that is neither pinned by the
     * frame nor bound, and keeps bytes in step. Returns false when every entry is protected.
     */
    private boolean evictUnused(Frame frame) {
        Iterator<Resident> it = cache.values().iterator();
        while (it.hasNext()) {
            Resident resident = it.next();
            if (!frame.residents.containsKey(resident.content.identity) && !bound(resident.texture)) {
                gl.glDeleteTextures(resident.texture); bytes -= resident.content.bytes(); it.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Steps through each unit index below a count read from GL, comparing the value read there
     * with texture. The finally block restores the unit selected beforehand, even after an early
     * return.
     */
    private boolean bound(int texture) {
        int unit = gl.glGetInteger(34016); int units = gl.glGetInteger(35661);
        try { for (int i = 0; i < units; i++) { gl.glActiveTexture(33984+i);
            if (gl.glGetInteger(32873) == texture) return true; } return false; }
        finally { gl.glActiveTexture(unit); }
    }

    private Resident upload(ImageContent content) {
        // If any GL call after glGenTextures throws, the new texture is deleted before the failure
        // is rethrown, so no texture name is left behind.
        try (GlCpuUploadScope ignored = new GlCpuUploadScope(gl, 3553)) {
            int texture = gl.glGenTextures();
        try {
            gl.glBindTexture(3553, texture);
            gl.glTexParameteri(3553, 10241, 9729);
            gl.glTexParameteri(3553, 10240, 9729);
            gl.glTexParameteri(3553, 10242, 33071);
            gl.glTexParameteri(3553, 10243, 33071);
            byte[] pixels = content.pixels();
            // Premultiplies RGB by alpha in place, with rounding: a channel of 200 at alpha 128
            // becomes (200*128+127)/255 = 100.
            for (int i = 0; i < pixels.length; i += 4) { int alpha = pixels[i+3] & 255;
                for (int c = 0; c < 3; c++) pixels[i+c] = (byte)(((pixels[i+c]&255)*alpha+127)/255); } // 预乘alpha
            // flip sets the position back to 0 and the limit to the pixel count, so the whole
            // array is passed to GL.
            ByteBuffer data = ByteBuffer.allocateDirect(pixels.length); data.put(pixels).flip();
            gl.glTexImage2D(3553, 0, 32856, content.width, content.height, 0,
                6408, 5121, data);
            return new Resident(content, texture);
        } catch (RuntimeException | Error failure) { gl.glDeleteTextures(texture); throw failure; } }
    }

    /**
     * Holds the result of one prepare: pinned residents, which are protected from eviction,
     * host-item identities, and identities that failed.
     */
    public final class Frame implements AutoCloseable {
        private final Map<Long, Resident> residents = new HashMap<>();
        private final Set<Long> failed = new HashSet<>(); private final Set<Long> host = new HashSet<>();
        private boolean done;
        /**
         * && binds tighter than ||, so a failure cancels readiness only for host items; a pinned
         * resident is always ready.
         */
        public boolean ready(long identity) { return residents.containsKey(identity) || host.contains(identity) && !failed.contains(identity); }
        public boolean failed(long identity) { return failed.contains(identity); }
        /**
         * A second close does nothing; the first close unpins the residents and frees the owner
         * for the next prepare.
         */
        @Override public void close() { if (done) return; check(); done = true; residents.clear(); active = null; }
    }

    /**
     * The resource is the negated identity, and generation must equal that identity: resource -42
     * with generation 42 resolves identity 42, while anything not pinned in the open frame is
     * rejected.
     */
    @Override public GlQuadRenderer.Texture resolve(long resource, long generation) {
        check(); if (active == null) throw new IllegalStateException("图像Frame未准备");
        Resident r = active.residents.get(-resource); if (r == null || generation != r.content.identity) throw new IllegalArgumentException("失效图像资源");
        return new GlQuadRenderer.Texture(3553, r.texture);
    }

    public long retainedBytes() { check(); return bytes; }

    /**
     * Closes hostCapture and deletes every texture even when earlier steps throw. The cache and
     * byte count are reset first, then the first failure is rethrown with the later ones
     * suppressed. A repeated close is a no-op.
     */
    @Override public void close() {
        if (closed) return; check(); if (active != null) throw new IllegalStateException("先结束图像Frame");
        closed = true; Throwable failure = null;
        try { hostCapture.close(); } catch (RuntimeException | Error next) { failure = next; }
        for (Resident resident : cache.values()) try { gl.glDeleteTextures(resident.texture); }
        catch (RuntimeException | Error next) { if (failure == null) failure = next; else if (failure != next) failure.addSuppressed(next); }
        cache.clear(); bytes = 0; if (failure instanceof Error) throw (Error) failure;
        if (failure != null) throw (RuntimeException)failure;
    }
}
