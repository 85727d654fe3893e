/*
 * Keeps a bounded set of GL textures holding decoded video frames and lends them to one draw pass
 * at a time through a Frame. prepare walks a paint plan's video commands and keeps those that
 * reach the viewport. For each distinct frame key it retains a media lease, then either reuses a
 * slot that already holds that key or picks a slot and uploads into it, evicting unpinned slots to
 * stay under the byte budget. The draw pass resolves textures and records submissions through the
 * Frame, and takeSubmissions moves those leases into Submission tickets. Closing the Frame closes
 * every lease not handed over; all GL work is checked to run on the constructing thread.
 */
package club.jalsavex.uilib.host.client.gl;

import club.jalsavex.uilib.ui.media.MediaFrameKey;
import club.jalsavex.uilib.ui.media.MediaFrameLease;
import club.jalsavex.uilib.ui.media.MediaPresentation;
import club.jalsavex.uilib.ui.media.MediaService;
import club.jalsavex.uilib.ui.media.MediaVideoFrame;
import club.jalsavex.uilib.ui.scene.geometry.SceneClipRegion;
import club.jalsavex.uilib.ui.scene.geometry.SceneMesh;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlan;
import club.jalsavex.uilib.ui.scene.video.VideoPlacement;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** 持有视频帧纹理、一块复用上传区和逐帧租约，须在所属GL线程使用。 */
public final class GlVideoResources implements AutoCloseable {
    /**
     * Budgets used by the two-argument constructor: eight textures and 80 MiB, that is 83,886,080
     * bytes.
     */
    public static final int DEFAULT_TEXTURES = 8;
    public static final long DEFAULT_BYTES = 80L * 1024 * 1024;

    /**
     * Reusable texture holder: texture 0 means no GL texture, a null key means the contents belong
     * to no frame, and bytes is the size counted into the owner's total.
     */
    private static final class Slot {
        MediaFrameKey key;
        int texture;
        int width;
        int height;
        long bytes;
    }

    /**
     * Binds a slot to the lease retained for this pass; submittedNanos 0 means not yet submitted,
     * and transferred means a Submission now owns the lease.
     */
    private static final class Entry {
        final Slot slot;
        final MediaFrameLease lease;
        long submittedNanos;
        boolean transferred;

        Entry(Slot slot, MediaFrameLease lease) {
            this.slot = slot;
            this.lease = lease;
        }
    }

    private final GlApi gl;
    private final MediaService service;
    /**
     * Captured at construction; check and snapshot compare the calling thread against it.
     */
    private final Thread thread = Thread.currentThread();
    private final int maxTextures;
    private final long maxBytes;
    /**
     * The scratch upload buffer is one direct buffer sized to the whole byte budget, which the
     * constructor keeps within int range.
     */
    private final int scratchBytes;
    private final List<Slot> slots = new ArrayList<>();

    /**
     * Allocated on first upload and dropped when all slots are retired or on close.
     */
    private ByteBuffer scratch;
    /**
     * Sum of slot.bytes over all slots: upload adds the size change and release subtracts.
     */
    private long bytes;
    private long peakBytes;
    private int peakTextures;
    /**
     * The single open Frame; Frame.close sets it back to null.
     */
    private Frame active;
    private boolean closed;

    public GlVideoResources(GlApi gl, MediaService service) {
        this(gl, service, DEFAULT_TEXTURES, DEFAULT_BYTES);
    }

    public GlVideoResources(GlApi gl, MediaService service, int maxTextures, long maxBytes) {
        // The 4-byte floor matches the 4 bytes per pixel that the upload loop steps over, and the
        // int ceiling is needed because scratch is allocated with the cast value.
        if (maxTextures < 1 || maxBytes < 4L || maxBytes > Integer.MAX_VALUE) throw new IllegalArgumentException("无效视频GPU预算");
        this.gl = Objects.requireNonNull(gl, "gl");
        this.service = Objects.requireNonNull(service, "service");
        this.maxTextures = maxTextures;
        this.maxBytes = maxBytes;
        this.scratchBytes = (int) maxBytes;
    }

    private void check() {
        if (closed || Thread.currentThread() != thread) throw new IllegalStateException("视频GPU owner已关闭或不在GL线程");
    }

    public Frame prepare(PaintPlan plan, LayoutBox viewport) {
        check();
        // Only one Frame may be open, because slot pinning is tracked per Frame.
        if (active != null) throw new IllegalStateException("先结束视频Frame");
        Frame frame = new Frame();
        active = frame;
        try {
            // Deduplicates by frame key in paint order; putIfAbsent keeps the first frame object
            // seen for each key.
            Map<MediaFrameKey, MediaVideoFrame> demand = new LinkedHashMap<>();
            for (PaintCommand command : plan.resourceCommands())
                if (command.kind == PaintCommand.Kind.VIDEO && visible(command, viewport)) demand.putIfAbsent(command.video.frame.key, command.video.frame);
            long required = 0L;
            for (MediaVideoFrame image : demand.values()) {
                // A null lease skips the key without counting it against the budget.
                MediaFrameLease lease = service.retainPresentation(image.key);
                if (lease == null) continue;
                frame.leases.put(image.key, lease);
                // addExact throws ArithmeticException instead of wrapping to a negative total.
                required = Math.addExact(required, image.bytes());
                // The budget applies to the whole plan: with defaults, a ninth distinct leased
                // frame fails even when earlier ones are already resident.
                if (frame.leases.size() > maxTextures || required > maxBytes) throw new IllegalStateException("本计划视频纹理需求超预算");
                // 3379 = GL_MAX_TEXTURE_SIZE
                if (image.width > gl.glGetInteger(3379) || image.height > gl.glGetInteger(3379))
                    throw new IllegalArgumentException("视频超出GL纹理尺寸");
                // A slot already holding this key is reused without upload, and its Entry pins it
                // so chooseSlot cannot take it later in this pass.
                for (Slot slot : slots) if (image.key.equals(slot.key)) { frame.entries.put(image.key, new Entry(slot, lease)); break; }
            }
            // With no leased frames in this pass, every slot's texture is deleted and the scratch
            // buffer dropped.
            if (frame.leases.isEmpty()) retireIdle();
            for (MediaVideoFrame image : demand.values()) {
                MediaFrameLease lease = frame.leases.get(image.key);
                // Inactive leases stay in leases without an entry, so Frame.close still closes
                // them.
                if (lease == null || frame.entries.containsKey(image.key) || !lease.active()) continue;
                Slot slot = chooseSlot(frame, image.bytes());
                upload(slot, image);
                frame.entries.put(image.key, new Entry(slot, lease));
            }
            return frame;
        } catch (RuntimeException | Error failure) {
            try { frame.close(); } catch (Throwable next) { if (next != failure) failure.addSuppressed(next); }
            throw failure;
        }
    }

    /**
     * Releases every slot and carries on after a failure so the rest are still freed; slots whose
     * delete threw keep their texture and stay listed, and the first unchecked failure is rethrown
     * with the others suppressed.
     */
    private void retireIdle() {
        Throwable failure = null;
        for (Slot slot : slots) {
            try { release(slot); } catch (Throwable next) { if (failure == null) failure = next; else if (next != failure) failure.addSuppressed(next); }
        }
        slots.removeIf(slot -> slot.texture == 0);
        scratch = null;
        if (failure instanceof Error) throw (Error) failure;
        if (failure instanceof RuntimeException) throw (RuntimeException) failure;
    }

    /**
     * With a transform or bounded shape clip, the transformed placement mesh is tested against the
     * effective clip narrowed to the viewport; otherwise a plain axis-aligned overlap against the
     * clip box or viewport is used.
     */
    private static boolean visible(PaintCommand command, LayoutBox viewport) {
        VideoPlacement placement = command.video;
        if (!command.transform.identity() || !command.shapeClip.unbounded()) {
            SceneClipRegion clip = command.effectiveClip().intersect(SceneClipRegion.rectangle(viewport));
            return placement.width > 0 && placement.height > 0
                    && clip.intersects(SceneMesh.rectangle(placement.x, placement.y, placement.width, placement.height)
                    .transformed(command.transform));
        }
        LayoutBox clip = command.clip == null ? viewport : command.clip.intersect(viewport);
        // Strict comparisons treat edge-touching as hidden: for a clip spanning x 0 to 100, a
        // placement at x 100 fails placement.x < 100; clip coordinates are widened to double
        // before adding.
        return clip.width > 0 && clip.height > 0 && placement.width > 0 && placement.height > 0
                && placement.x < (double) clip.x + clip.width && placement.y < (double) clip.y + clip.height
                && placement.x + placement.width > clip.x && placement.y + placement.height > clip.y;
    }

    /**
     * Takes the first slot not pinned by this pass, or adds a slot while under maxTextures, then
     * releases other unpinned slots in list order until the total fits.
     */
    private Slot chooseSlot(Frame frame, long required) {
        Slot selected = null;
        for (Slot slot : slots) if (!frame.pinned(slot)) { selected = slot; break; }
        if (selected == null) {
            if (slots.size() >= maxTextures) throw new IllegalStateException("视频纹理槽预算已满");
            selected = new Slot();
            slots.add(selected);
        }
        for (Slot slot : slots) {
            // The selected slot's current bytes are swapped for required: with budget 80, total
            // 70, selected 10 and required 30, 70 - 10 + 30 = 90 exceeds 80, so other slots are
            // released until the sum fits.
            if (bytes - selected.bytes + required <= maxBytes) break;
            if (slot != selected && !frame.pinned(slot)) release(slot);
        }
        if (bytes - selected.bytes + required > maxBytes) throw new IllegalStateException("视频纹理字节预算已满");
        // The key stays null until upload sets it, so the slot does not claim its old frame while
        // its contents are replaced.
        selected.key = null;
        return selected;
    }

    /**
     * Copies the frame's pixels into scratch, premultiplies colour by alpha in place, then uploads
     * into the slot's texture.
     */
    private void upload(Slot slot, MediaVideoFrame frame) {
        if (scratch == null) scratch = ByteBuffer.allocateDirect(scratchBytes);
        scratch.clear();
        scratch.put(frame.pixels());
        scratch.flip();
        // 预乘 alpha
        for (int i = 0; i < scratch.limit(); i += 4) {
            int alpha = scratch.get(i + 3) & 0xFF;
            // Opaque pixels are skipped; otherwise each colour channel is scaled with rounding,
            // e.g. 200 at alpha 128 gives (200 * 128 + 127) / 255 = 100.
            if (alpha == 255) continue;
            for (int c = 0; c < 3; c++) scratch.put(i + c, (byte) (((scratch.get(i + c) & 0xFF) * alpha + 127) / 255));
        }
        // 3553 = GL_TEXTURE_2D
        try (GlCpuUploadScope ignored = new GlCpuUploadScope(gl, 3553)) {
            // New texture storage is allocated only when the slot has none or the size changed;
            // same-size frames are overwritten in place with glTexSubImage2D.
            boolean allocate = slot.texture == 0 || slot.width != frame.width || slot.height != frame.height;
            if (slot.texture == 0) slot.texture = gl.glGenTextures();
            try {
                gl.glBindTexture(3553, slot.texture);
                if (allocate) {
                    // 线性过滤，边缘钳制
                    gl.glTexParameteri(3553, 10241, 9729);
                    gl.glTexParameteri(3553, 10240, 9729);
                    gl.glTexParameteri(3553, 10242, 33071);
                    gl.glTexParameteri(3553, 10243, 33071);
                    // RGBA8 内部格式，RGBA / UNSIGNED_BYTE 数据
                    gl.glTexImage2D(3553, 0, 32856, frame.width, frame.height, 0, 6408, 5121, scratch);
                    // Adjusts the total by the size difference, e.g. replacing a 4 MB slot with 8
                    // MB of data adds 4 MB.
                    bytes += frame.bytes() - slot.bytes;
                    slot.bytes = frame.bytes();
                    slot.width = frame.width;
                    slot.height = frame.height;
                } else {
                    gl.glTexSubImage2D(3553, 0, 0, 0, frame.width, frame.height, 6408, 5121, scratch);
                }
                // Set only after the GL calls return, so resolve accepts this slot only once its
                // data is uploaded.
                slot.key = frame.key;
                peakBytes = Math.max(peakBytes, bytes);
                peakTextures = Math.max(peakTextures, textureCount());
            } catch (RuntimeException | Error failure) {
                // On failure the slot is released so neither its texture nor its byte count
                // lingers.
                release(slot);
                throw failure;
            }
        }
    }

    /**
     * Deletes the texture and subtracts the slot's bytes; the Slot object stays in the list for
     * reuse unless a caller removes zero-texture slots.
     */
    private void release(Slot slot) {
        if (slot.texture != 0) gl.glDeleteTextures(slot.texture);
        bytes -= slot.bytes;
        slot.texture = slot.width = slot.height = 0;
        slot.bytes = 0L;
        slot.key = null;
    }

    /**
     * Checks only the thread, so it also works after close; it counts textures itself because
     * textureCount would throw once closed.
     */
    public Snapshot snapshot() {
        if (Thread.currentThread() != thread) throw new IllegalStateException("视频GPU快照不在所属线程");
        int textures = 0;
        for (Slot slot : slots) if (slot.texture != 0) textures++;
        return new Snapshot(textures, bytes, scratch == null ? 0 : scratch.capacity(), peakTextures, peakBytes, closed,
                maxTextures, maxBytes, scratchBytes);
    }

    public static final class Snapshot {
        /**
         * A closed, zero-budget snapshot for callers that have no owner to query.
         */
        public static final Snapshot EMPTY = new Snapshot(0, 0L, 0, 0, 0L, true, 0, 0L, 0);
        public final int textureCount;
        public final long retainedBytes;
        public final long peakBytes;
        public final int peakTextures;
        /**
         * Current scratch capacity, 0 when unallocated; scratchLimit below is the configured size.
         */
        public final int scratchBytes;
        public final boolean closed;
        public final int maxTextures;
        public final long maxBytes;
        public final int scratchLimit;

        private Snapshot(int textureCount, long retainedBytes, int scratchBytes,
                         int peakTextures, long peakBytes, boolean closed,
                         int maxTextures, long maxBytes, int scratchLimit) {
            this.textureCount = textureCount;
            this.retainedBytes = retainedBytes;
            this.scratchBytes = scratchBytes;
            this.peakTextures = peakTextures;
            this.peakBytes = peakBytes;
            this.closed = closed;
            this.maxTextures = maxTextures;
            this.maxBytes = maxBytes;
            this.scratchLimit = scratchLimit;
        }
    }

    /**
     * Like the other getters, throws once closed or off the owning thread.
     */
    public long retainedBytes() { check(); return bytes; }
    public long peakBytes() { check(); return peakBytes; }

    public int textureCount() {
        check();
        int count = 0;
        for (Slot slot : slots) if (slot.texture != 0) count++;
        return count;
    }

    public int peakTextures() { check(); return peakTextures; }
    public int scratchBytes() { check(); return scratch == null ? 0 : scratch.capacity(); }

    public final class Frame implements AutoCloseable {
        private final Map<MediaFrameKey, MediaFrameLease> leases = new LinkedHashMap<>();
        private final Map<MediaFrameKey, Entry> entries = new LinkedHashMap<>();
        private boolean done;

        /**
         * A slot is pinned when any entry of this pass uses it, which keeps chooseSlot from
         * evicting it.
         */
        private boolean pinned(Slot slot) {
            for (Entry entry : entries.values()) if (entry.slot == slot) return true;
            return false;
        }

        /**
         * active also requires the lease to still be active, while ready needs only an entry, so a
         * frame whose lease lapsed after upload is ready but not active.
         */
        public boolean active(MediaFrameKey key) {
            Entry entry = entries.get(key);
            return !done && entry != null && entry.lease.active();
        }
        public boolean ready(MediaFrameKey key) { return !done && entries.containsKey(key); }

        public GlQuadRenderer.Texture resolve(MediaFrameKey key) {
            check();
            if (done) throw new IllegalStateException("视频Frame已结束");
            Entry entry = entries.get(key);
            // Rejects keys with no entry in this pass and entries whose slot no longer holds that
            // key.
            if (entry == null || !key.equals(entry.slot.key)) throw new IllegalArgumentException("失效视频纹理引用");
            return new GlQuadRenderer.Texture(3553, entry.slot.texture);
        }

        void submitted(MediaFrameKey key, long now) {
            Entry entry = entries.get(key);
            // Only the first time is kept, and a time of 0 reads as not submitted.
            if (entry != null && entry.submittedNanos == 0L) entry.submittedNanos = now;
        }

        /**
         * Each submitted entry is handed over at most once; marking it transferred stops close
         * from closing a lease the Submission now owns, so repeated calls return only newly
         * submitted entries.
         */
        public List<Submission> takeSubmissions() {
            check();
            if (done) throw new IllegalStateException("视频Frame已结束");
            List<Submission> result = new ArrayList<>();
            for (Entry entry : entries.values())
                if (entry.submittedNanos != 0L && !entry.transferred) {
                    entry.transferred = true;
                    result.add(new Submission(service, entry.lease, entry.submittedNanos));
                }
            return result;
        }

        @Override
        public void close() {
            // A second close returns before the thread check.
            if (done) return;
            check();
            done = true;
            // Leases with no entry and leases not handed over are closed here, and the finally
            // block frees the owner for the next prepare even if a lease close throws.
            try {
                for (Map.Entry<MediaFrameKey, MediaFrameLease> item : leases.entrySet()) {
                    Entry entry = entries.get(item.getKey());
                    if (entry == null || !entry.transferred) item.getValue().close();
                }
            }
            finally { entries.clear(); leases.clear(); active = null; }
        }
    }

    /** 持有已提交视频帧的媒体租约，呈现或关闭时释放。 */
    public static final class Submission implements AutoCloseable {
        private final MediaService service;
        private final MediaFrameLease lease;
        public final MediaFrameKey key;
        public final long submittedNanos;
        private boolean closed;

        private Submission(MediaService service, MediaFrameLease lease, long submittedNanos) {
            this.service = service;
            this.lease = lease;
            this.key = lease.key;
            this.submittedNanos = submittedNanos;
        }

        /**
         * Returns the service's presentation only while the lease is active and closes the ticket
         * in every case, so a second call returns null.
         */
        public MediaPresentation presented(long sampledNanos) {
            if (closed) return null;
            try { return lease.active() ? service.presented(key, sampledNanos) : null; }
            finally { close(); }
        }

        /**
         * Idempotent, so the lease is closed at most once.
         */
        @Override public void close() { if (!closed) { closed = true; lease.close(); } }
    }

    @Override
    public void close() {
        if (closed) return;
        check();
        // Refuses while a Frame is open, since its entries still reference slots.
        if (active != null) throw new IllegalStateException("先结束视频Frame");
        Throwable failure = null;
        for (Slot slot : slots) {
            try { release(slot); } catch (Throwable next) { if (failure == null) failure = next; else if (failure != next) failure.addSuppressed(next); }
        }
        slots.removeIf(slot -> slot.texture == 0);
        scratch = null;
        // Set before rethrowing, so a release failure still leaves the owner closed.
        closed = true;
        if (failure instanceof Error) throw (Error) failure;
        if (failure instanceof RuntimeException) throw (RuntimeException) failure;
    }
}
