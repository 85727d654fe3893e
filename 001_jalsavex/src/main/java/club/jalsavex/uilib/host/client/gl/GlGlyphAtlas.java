/*
 * Keeps glyph bitmaps in OpenGL textures ("groups"), each holding one or more square pages packed
 * row by row, with a 1-pixel empty border around every glyph. A caller opens a Frame with
 * prioritized glyph demand. It calls prepare to drain CPU rasterization and upload rows within a
 * per-frame byte, time and call budget, then freeze to fix what lookup sees, resolves textures
 * through resolve, and finally closes the Frame. Groups touched by the open Frame stay pinned.
 * Unpinned groups are evicted whole, least recently used first, when slot, group-count or byte
 * limits are hit. A glyph upload cut short by the budget is saved per sampling view and resumed by
 * a later Frame.
 */
package club.jalsavex.uilib.host.client.gl;

import club.jalsavex.uilib.ui.scene.text.font.glyph.AsyncGlyphRasterizer;
import club.jalsavex.uilib.ui.scene.text.font.glyph.GlyphKey;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.GlyphBitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * OpenGL 多页字形图集，使用纹理数组或二维纹理。
 *
 * <p>GPU 上传受单帧预算限制，未完成的字形可跨帧按行续传。当前帧用到的字形组保持固定，
 * 不会被逐出。所有方法必须在 GL 线程上调用。
 */
public final class GlGlyphAtlas implements GlQuadRenderer.ResourceProvider, AutoCloseable {

  private static final int GL_R8 = 0x8229;
  private static final int GL_RED = 0x1903;
  private static final int GL_RGBA8 = 0x8058;
  private static final int GL_RGBA = 0x1908;
  private static final int GL_UNSIGNED_BYTE = 0x1401;
  private static final int GL_TEXTURE_2D = 0x0DE1;
  private static final int GL_TEXTURE_2D_ARRAY = 0x8C1A;
  private static final int GL_MAX_TEXTURE_SIZE = 0x0D33;
  private static final int GL_MAX_ARRAY_TEXTURE_LAYERS = 0x88FF;
  private static final int GL_TEXTURE_MIN_FILTER = 0x2801;
  private static final int GL_TEXTURE_MAG_FILTER = 0x2800;
  private static final int GL_TEXTURE_WRAP_S = 0x2802;
  private static final int GL_TEXTURE_WRAP_T = 0x2803;
  private static final int GL_TEXTURE_BASE_LEVEL = 0x813C;
  private static final int GL_TEXTURE_MAX_LEVEL = 0x813D;
  private static final int GL_LINEAR = 0x2601;
  private static final int GL_CLAMP_TO_EDGE = 0x812F;
  private static final int GL_ACTIVE_TEXTURE = 0x84E0;
  private static final int GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS = 0x8B4D;
  private static final int GL_TEXTURE0 = 0x84C0;
  private static final int GL_TEXTURE_BINDING_2D = 0x8069;
  private static final int GL_TEXTURE_BINDING_2D_ARRAY = 0x8C1D;

  /**
   * TEXTURE_ARRAY gives each group budget.layers pages, TEXTURE_2D gives one page; STRAIGHT_RGBA
   * groups always use a single-layer 2D texture regardless of mode.
   */
  public enum Mode { TEXTURE_2D, TEXTURE_ARRAY }
  /**
   * PREMULT_RGBA stores non-color glyphs as 1-byte coverage; STRAIGHT_RGBA always stores 4 bytes,
   * with color glyphs un-premultiplied and non-color glyphs white with coverage in alpha.
   */
  public enum SamplingView { PREMULT_RGBA, STRAIGHT_RGBA }

  /** 字形键与采样视图组成的图集键。 */
  private static final class ViewKey {
    final GlyphKey glyph;
    final SamplingView view;
    ViewKey(GlyphKey glyph, SamplingView view) { this.glyph = glyph; this.view = view; }
    @Override public int hashCode() { return 31 * glyph.hashCode() + view.hashCode(); }
    @Override public boolean equals(Object other) {
      return other instanceof ViewKey && glyph.equals(((ViewKey) other).glyph) && view == ((ViewKey) other).view;
    }
  }

  /** 图集容量与显存预算。 */
  public static final class Budget {
    public final int pageSize, layers, maxGroups, maxResidents, maxDemand;
    public final long gpuBytes;
    public Budget(int pageSize, int layers, int maxGroups, int maxResidents, int maxDemand, long gpuBytes) {
      if (pageSize < 4 || layers < 1 || maxGroups < 1 || maxResidents < 1 || maxDemand < 1 || gpuBytes < 4L) {
        throw new IllegalArgumentException("无效图集预算");
      }
      this.pageSize = pageSize; this.layers = layers; this.maxGroups = maxGroups;
      this.maxResidents = maxResidents; this.maxDemand = maxDemand; this.gpuBytes = gpuBytes;
    }
  }

  /** 单帧上传预算：字节、纳秒与调用次数。 */
  public static final class UploadBudget {
    public final long bytes, nanos;
    public final int calls;
    public UploadBudget(long bytes, long nanos, int calls) {
      if (bytes < 0L || nanos < 0L || calls < 0) throw new IllegalArgumentException("无效帧上传预算");
      this.bytes = bytes; this.nanos = nanos; this.calls = calls;
    }
  }

  /** 字形常驻条目；指定纹理帧关闭前保持固定。 */
  public static final class Resident {
    public final long resource, generation;
    public final int layer, width, height;
    public final float u0, v0, u1, v1, bearingX, bearingY, pixelScale;
    public final boolean color;
    public final SamplingView samplingView;
    private final Group group;
    private Resident(Group group, int layer, int x, int y, int pageSize, GlyphBitmap b) {
      this.group = group; this.samplingView = group.view; resource = group.resource; generation = group.generation;
      this.layer = layer;
      width = b.width; height = b.height; bearingX = b.bearingX; bearingY = b.bearingY;
      pixelScale = b.pixelScale; color = b.color;
      u0 = (x + 1f) / pageSize; v0 = (y + 1f) / pageSize;
      u1 = (x + 1f + b.width) / pageSize; v1 = (y + 1f + b.height) / pageSize;
    }
    /**
     * Samples the center of the 3x3 white block reserved at page origin, so linear filtering reads
     * only white texels.
     */
    private Resident(Group group, int pageSize) {
      this.group = group; samplingView = group.view; resource = group.resource; generation = group.generation;
      layer = 0; width = 1; height = 1; bearingX = bearingY = 0; pixelScale = 1; color = false;
      u0 = u1 = 1.5f / pageSize; v0 = v1 = 1.5f / pageSize;
    }
  }

  /** 图集统计快照。 */
  public static final class Stats {
    public final long gpuBytes, uploadedBytes, uploadCalls, createdGroups, evictedGroups, rejected, version;
    public final int groups, residents;
    private Stats(GlGlyphAtlas a) {
      gpuBytes = a.gpuBytes; uploadedBytes = a.uploadedBytes; uploadCalls = a.uploadCalls;
      createdGroups = a.createdGroups; evictedGroups = a.evictedGroups; rejected = a.rejected;
      version = a.version; groups = a.groups.size(); residents = a.residents.size();
    }
  }

  /**
   * Shelf packer: x is the cursor in the current row, y the row top, rowHeight the tallest glyph
   * placed in the row.
   */
  private static final class Page {
    int x, y, rowHeight;

    /**
     * If the glyph does not fit the rest of the row, it is tested on a new row starting at
     * y+rowHeight. Example with size 64, x=50, y=0, rowHeight=20: w=20, h=10 gives 70>64, then
     * 0+20+10<=64, so it fits.
     */
    boolean fits(int w, int h, int size) {
      return w <= size && h <= size &&
          (x + w <= size ? y + h <= size : y + rowHeight + h <= size);
    }

    /**
     * Callers check fits first; with the example above this wraps to x=0, y=20, returns {0,20},
     * and leaves x=20 and rowHeight=10.
     */
    int[] allocate(int w, int h, int size) {
      if (x + w > size) { x = 0; y += rowHeight; rowHeight = 0; }
      int[] p = {x, y};
      x += w; rowHeight = Math.max(rowHeight, h);
      return p;
    }
  }

  /** 单个纹理对象/纹理数组及其页槽位。 */
  private static final class Group {
    final long resource, generation;
    final int texture, target, bytesPerPixel, internalFormat, pixelFormat;
    final long bytes;
    final boolean color;
    final Page[] pages;
    long lastUsed;
    boolean pinned, whiteReady, presentationPinned;
    final SamplingView view;
    final List<ViewKey> keys = new ArrayList<>();

    Group(long resource, long generation, int texture, boolean color,
          int layers, SamplingView view, int target, long bytes) {
      this.target = target; this.view = view;
      this.resource = resource; this.generation = generation; this.texture = texture;
      this.color = color; this.bytes = bytes;
      bytesPerPixel = GlGlyphAtlas.bytesPerPixel(color, view);
      internalFormat = bytesPerPixel == 1 ? GL_R8 : GL_RGBA8;
      pixelFormat = bytesPerPixel == 1 ? GL_RED : GL_RGBA;
      pages = new Page[layers];
      for (int i = 0; i < layers; i++) pages[i] = new Page();
    }
  }

  /** 正在分片的单个字形上传。 */
  private static final class Upload {
    final GlyphKey key; final GlyphBitmap bitmap; final Resident resident; final int x, y; int row;
    Upload(GlyphKey key, GlyphBitmap bitmap, Resident resident, int x, int y) {
      this.key = key; this.bitmap = bitmap; this.resident = resident; this.x = x; this.y = y;
    }
  }

  /** 单帧上传进度，跟踪字节、时间与调用次数预算。 */
  private final class UploadProgress {
    final UploadBudget limit; final long start = System.nanoTime(); long remaining; int calls;
    UploadProgress(UploadBudget limit) { this.limit = limit; remaining = limit.bytes; }
    boolean canSubmit(long length) {
      return calls < limit.calls && remaining >= length && System.nanoTime() - start < limit.nanos;
    }
    void record(long length) {
      // Also feeds the atlas-wide totals reported by Stats.
      remaining -= length; uploadedBytes += length; uploadCalls++; calls++;
    }
  }

  /**
   * Captured at construction; check rejects calls from any other thread.
   */
  private final Thread thread = Thread.currentThread();
  private final GlApi gl;
  /**
   * Holds one 3x3 RGBA block, 36 bytes.
   */
  private final ByteBuffer whiteScratch = ByteBuffer.allocateDirect(9 * 4).order(ByteOrder.nativeOrder());
  private ByteBuffer uploadScratch;

  private final Mode mode;
  private final Budget budget;
  private final int layers, target;
  /**
   * Keyed by resource id in creation order; that order decides which group is tried first for
   * placement and for the solid block.
   */
  private final LinkedHashMap<Long, Group> groups = new LinkedHashMap<>();
  private final Map<ViewKey, Resident> residents = new HashMap<>();

  private long gpuBytes, uploadedBytes, uploadCalls, createdGroups, evictedGroups, rejected, version;
  /**
   * Ids and generations start at 1 and grow by one per created group; clock is a logical counter,
   * not time.
   */
  private long nextResource = 1, nextGeneration = 1, clock;
  private boolean closed;
  /**
   * At most one Frame is active; uploading is the glyph being written for it and is cleared or
   * saved into partials when the Frame closes.
   */
  private Frame active;
  private Upload uploading;
  /**
   * Hold the suspended parent Frame and its pending upload while a delegate runs;
   * borrowFrozenFrame keeps at most one entry in each.
   */
  private final List<Frame> borrowedParents = new ArrayList<>();
  private final List<Upload> borrowedUploads = new ArrayList<>();

  /**
   * 在已冻结的父帧期间执行一次委托渲染。委托可以开启并关闭自己的帧；期间父帧及其待续上传
   * 所在的字形组保持固定，结束后恢复父帧与其上传。委托未关闭的帧会被关闭并报错。只允许一层借用。
   */
  public void borrowFrozenFrame(Runnable delegated) {
    check();
    Frame parent = active;
    if (parent == null || !parent.frozen) throw new IllegalStateException("委托借用需要冻结的父Frame");
    if (!borrowedParents.isEmpty()) {
      throw new IllegalStateException("物品字体委托只允许一层借用");
    }
    // The pending upload is detached so the delegate's Frames cannot continue or drop it, but
    // hasPartial and residentSlots still see it through borrowedUploads.
    Upload pending = uploading;
    borrowedParents.add(parent);
    borrowedUploads.add(pending);
    // Clearing active lets the delegate call beginFrame, which rejects a second open Frame.
    active = null; uploading = null;
    try { delegated.run(); }
    finally {
      boolean leaked = active != null;
      // A Frame the delegate left open is closed so its pending upload is saved and pins are
      // released before the parent is restored.
      try { if (leaked) active.close(); }
      finally {
        borrowedParents.clear(); borrowedUploads.clear();
        // A Frame's close clears every group's pinned flag, so the parent's groups and upload
        // group are pinned again here.
        active = parent; uploading = pending; pinParents();
      }
      // Thrown only after the parent state is restored, so the atlas remains usable.
      if (leaked) throw new IllegalStateException("委托字体consumer未关闭Frame");
    }
  }

  /**
   * Re-applies pins after Frame.close cleared all of them: borrowed parents and their uploads,
   * then the active Frame and its upload.
   */
  private void pinParents() {
    for (Upload upload : borrowedUploads) if (upload != null) upload.resident.group.pinned = true;
    for (Frame parent : borrowedParents) parent.pin();
    if (active != null) active.pin();
    if (uploading != null) uploading.resident.group.pinned = true;
  }
  /**
   * At most one saved upload per view; beginFrameLayers removes the one matching its view and may
   * resume it.
   */
  private final EnumMap<SamplingView, Upload> partials = new EnumMap<>(SamplingView.class);
  /**
   * Non-null only during Frame.prepare. createGroup, the upload paths and prepareSolid call its
   * prepare() before binding, and evict treats its saved textures as bound.
   */
  private GlCpuUploadScope preparingState;

  /**
   * Validates that a page fits GL limits and that one full group at 1 byte per pixel fits
   * gpuBytes. Example: pageSize 1024 and 4 layers need 4,194,304 bytes.
   */
  public GlGlyphAtlas(GlApi gl, Mode mode, Budget budget) {
    this.gl = Objects.requireNonNull(gl, "gl");
    this.mode = Objects.requireNonNull(mode, "mode");
    this.budget = Objects.requireNonNull(budget, "budget");
    this.layers = mode == Mode.TEXTURE_ARRAY ? budget.layers : 1;
    this.target = mode == Mode.TEXTURE_ARRAY
        ? GL_TEXTURE_2D_ARRAY : GL_TEXTURE_2D;
    if (budget.pageSize > gl.glGetInteger(GL_MAX_TEXTURE_SIZE)
        || layers > gl.glGetInteger(GL_MAX_ARRAY_TEXTURE_LAYERS)
        || (long) budget.pageSize * budget.pageSize * layers > budget.gpuBytes) {
      throw new IllegalArgumentException("图集配置超出GL能力/预算");
    }
  }

  private void check() {
    if (Thread.currentThread() != thread) throw new IllegalStateException("图集仅限所属GL线程");
    if (closed) throw new IllegalStateException("图集已关闭");
  }

  public Stats stats() { check(); return new Stats(this); }

  /**
   * True only for published glyphs; a glyph still being uploaded is not resident.
   */
  public boolean isResident(GlyphKey key, SamplingView view) {
    check();
    return residents.containsKey(
        new ViewKey(Objects.requireNonNull(key, "key"), Objects.requireNonNull(view, "view")));
  }

  /**
   * Defaults are no upload preservation, PREMULT_RGBA and no solid block, with all demand in one
   * priority layer.
   */
  public Frame beginFrame(Collection<GlyphKey> demand) { return beginFrame(demand, false); }

  public Frame beginFrame(Collection<GlyphKey> demand, boolean preserveUpload) {
    return beginFrame(demand, preserveUpload, SamplingView.PREMULT_RGBA);
  }

  public Frame beginFrame(Collection<GlyphKey> demand, boolean preserveUpload, SamplingView view) {
    return beginFrame(demand, preserveUpload, view, false);
  }

  public Frame beginFrame(Collection<GlyphKey> demand, boolean preserveUpload,
                          SamplingView view, boolean needsSolid) {
    return beginFrameLayers(Collections.singletonList(demand), preserveUpload, view, needsSolid);
  }

  /** 按优先级分层的字形需求开始一个图集范围。 */
  public Frame beginFrameLayers(List<? extends Collection<GlyphKey>> layers, boolean preserveUpload,
                                SamplingView view, boolean needsSolid) {
    check();
    if (active != null) throw new IllegalStateException("先结束上一个图集范围");
    Frame frame = new Frame(view, needsSolid, preserveUpload);
    for (Collection<GlyphKey> layer : layers) {
      List<GlyphKey> admitted = new ArrayList<>();
      for (GlyphKey key : layer) {
        if (frame.demand.contains(key)) continue;
        if (frame.demand.size() >= budget.maxDemand) { rejected++; continue; }
        frame.demand.add(key); admitted.add(key);
      }
      if (!admitted.isEmpty()) frame.priorityLayers.add(admitted);
    }
    // Only the first layer is pinned now; later layers are pinned as prepare reaches them.
    if (!frame.priorityLayers.isEmpty()) frame.pinLayer(frame.priorityLayers.get(0));
    // The saved upload for this view is resumed only when preserveUpload is set or its key is in
    // the first priority layer; otherwise it is discarded.
    uploading = partials.remove(view);
    if (uploading != null && !preserveUpload && (frame.priorityLayers.isEmpty()
        || !frame.priorityLayers.get(0).contains(uploading.key))) uploading = null;
    // Pinning keeps eviction from deleting the texture that the resumed upload writes into.
    if (uploading != null) frame.pinGroup(uploading.resident.group);
    active = frame;
    return frame;
  }

  /** 结束一个 epoch：解除展示固定，并丢弃不在需求中的待续上传。 */
  public void retainUploadDemand(Collection<GlyphKey> demand) {
    check();
    if (active != null) throw new IllegalStateException("先关闭Frame再结束epoch");
    for (Group group : groups.values()) group.presentationPinned = false;
    if (uploading != null && !demand.contains(uploading.key)) uploading = null;
    for (Iterator<Upload> pending = partials.values().iterator(); pending.hasNext(); ) {
      if (!demand.contains(pending.next().key)) pending.remove();
    }
  }

  /** 固定当前帧用到的字形组，直到关闭为止。 */
  public final class Frame implements AutoCloseable {
    public final SamplingView view;
    private final boolean needsSolid, preserveUpload;
    private Resident white;

    /**
     * Frames opened with preserveUpload also set presentationPinned, which survives close until
     * retainUploadDemand runs.
     */
    private void pinGroup(Group group) {
      group.pinned = true;
      if (preserveUpload) group.presentationPinned = true;
    }

    /**
     * Non-null only when the Frame needs a solid block, uses STRAIGHT_RGBA and prepare could
     * upload or reuse the white block.
     */
    public Resident solid() {
      checkFrame();
      if (!frozen) throw new IllegalStateException("先freeze");
      return white;
    }

    private Frame(SamplingView view, boolean needsSolid, boolean preserveUpload) {
      this.view = view; this.needsSolid = needsSolid; this.preserveUpload = preserveUpload;
    }
    private final LinkedHashSet<GlyphKey> demand = new LinkedHashSet<>();
    private final List<List<GlyphKey>> priorityLayers = new ArrayList<>();
    /**
     * Residents captured for this Frame; after freeze, lookup reads only this map.
     */
    private final Map<GlyphKey, Resident> visible = new HashMap<>();
    private boolean frozen, done;

    /**
     * Each resident found gets its group pinned and a new clock tick, which protects it from LRU
     * eviction.
     */
    private void pinLayer(Collection<GlyphKey> layer) {
      for (GlyphKey key : layer) {
        Resident resident = visible.get(key); boolean known = resident != null;
        if (!known) resident = residents.get(new ViewKey(key, view));
        if (resident == null) continue;
        pinGroup(resident.group); resident.group.lastUsed = ++clock;
        if (!known) visible.put(key, resident);
      }
    }

    public Collection<GlyphKey> demand() { return Collections.unmodifiableSet(demand); }

    /**
     * Before freeze this reads the shared map, so a glyph published later in prepare is found;
     * after freeze only captured residents are returned.
     */
    public Resident lookup(GlyphKey key) {
      checkFrame();
      return frozen ? visible.get(key) : residents.get(new ViewKey(key, view));
    }

    private void checkFrame() {
      GlGlyphAtlas.this.check();
      if (done || GlGlyphAtlas.this.active != this) throw new IllegalStateException("图集范围已结束");
    }

    /**
     * 排空已完成的光栅化结果，为未常驻的字形请求 CPU 光栅化，并在单帧上传预算内上传。
     */
    public void prepare(AsyncGlyphRasterizer cpu, UploadBudget uploadBudget) {
      prepare(cpu, uploadBudget, true);
    }

    public void prepare(AsyncGlyphRasterizer cpu, UploadBudget uploadBudget, boolean retainPending) {
      checkFrame();
      if (frozen) throw new IllegalStateException("绘制期间禁止上传");
      if (cpu != null) {
        // Narrows pending rasterization to this Frame's demand before collecting up to maxDemand
        // finished bitmaps.
        if (retainPending) cpu.retainPending(demand);
        cpu.drainReady(budget.maxDemand);
      } else if (!demand.isEmpty()) throw new IllegalArgumentException("非empty glyph需须提供CPUworker");
      // Nothing to upload when every demanded key is captured and no straight solid block is
      // needed; uploadBudget is still required to be non-null.
      if (visible.size() == demand.size() && (!needsSolid || view != SamplingView.STRAIGHT_RGBA)) {
        Objects.requireNonNull(uploadBudget, "uploadBudget"); return;
      }
      // Asks the rasterizer only for keys with no resident in this view.
      for (GlyphKey key : demand) {
        if (visible.containsKey(key) || residents.containsKey(new ViewKey(key, view))) continue;
        cpu.request(key);
      }
      UploadProgress progress = new UploadProgress(uploadBudget);
      // STRAIGHT_RGBA groups are always 2D textures, so the scope is opened for that target
      // instead of the atlas target.
      int uploadTarget = view == SamplingView.STRAIGHT_RGBA ? GL_TEXTURE_2D : GlGlyphAtlas.this.target;
      try (GlCpuUploadScope state = GlCpuUploadScope.deferred(GlGlyphAtlas.this.gl, uploadTarget)) {
        GlGlyphAtlas.this.preparingState = state;
        if (needsSolid && view == SamplingView.STRAIGHT_RGBA) prepareSolid(progress);
        // Layers run in priority order. When the budget runs out, the key loop breaks, but later
        // layers are still pinned by pinLayer.
        for (List<GlyphKey> layer : priorityLayers) {
          pinLayer(layer);
          for (GlyphKey key : layer) {
            if (!progress.canSubmit(1)) break;
            // Skips already resident keys. While an upload is in progress only its own key and
            // view may continue, so at most one glyph is in progress per atlas.
            if (visible.containsKey(key) || residents.containsKey(new ViewKey(key, view))
                || uploading != null && (!uploading.key.equals(key) || uploading.resident.samplingView != view)) continue;
            if (uploading == null) {
              // Bitmaps not yet rasterized are skipped and retried in a later prepare.
              GlyphBitmap bitmap = cpu.peek(key); if (bitmap == null) continue;
              // allocate returns null when the glyph is too large or no space could be freed; that
              // key is skipped.
              uploading = allocate(key, bitmap, view);
              if (uploading == null) continue;
            }
            // False means the budget ran out mid-glyph; uploading stays set so close saves it for
            // a later Frame.
            if (!uploadRows(uploading, progress)) break;
            Upload completed = uploading; publish(completed); visible.put(key, completed.resident);
          }
        }
      } finally {
        GlGlyphAtlas.this.preparingState = null;
      }
    }

    /**
     * Reuses the first group of this view; every STRAIGHT_RGBA group reserves a 3x3 block at page
     * origin when created. A new group is created only if 36 bytes can still be submitted.
     */
    private void prepareSolid(UploadProgress progress) {
      Group whiteGroup = null;
      for (Group group : groups.values()) {
        if (group.view == view) { whiteGroup = group; break; }
      }
      if (whiteGroup == null && progress.canSubmit(9 * 4)) whiteGroup = createGroup(false, view);
      if (whiteGroup == null) return;
      pinGroup(whiteGroup); whiteGroup.lastUsed = ++clock;
      if (!whiteGroup.whiteReady && progress.canSubmit(9 * 4)) {
        whiteScratch.clear();
        // 36 bytes of 0xff make an opaque white 3x3 block.
        for (int i = 0; i < 9 * 4; i++) whiteScratch.put((byte) 0xff);
        whiteScratch.flip();
        preparingState.prepare();
        gl.glBindTexture(whiteGroup.target, whiteGroup.texture);
        gl.glTexSubImage2D(whiteGroup.target, 0, 0, 0, 3, 3, GL_RGBA, GL_UNSIGNED_BYTE, whiteScratch);
        whiteGroup.whiteReady = true;
        progress.record(9 * 4);
      }
      // If the budget blocked the upload, white stays null and solid() returns null.
      if (whiteGroup.whiteReady) white = new Resident(whiteGroup, budget.pageSize);
    }

    /**
     * Captures any published residents still missing from visible; keys never uploaded stay
     * absent, so lookup returns null for them. Calling it twice does nothing more.
     */
    public void freeze() {
      checkFrame();
      if (frozen) return;
      if (visible.size() == demand.size()) { frozen = true; return; }
      for (GlyphKey key : demand) {
        if (visible.containsKey(key)) continue;
        Resident resident = residents.get(new ViewKey(key, view));
        if (resident != null) { pinGroup(resident.group); visible.put(key, resident); }
      }
      frozen = true;
    }

    private void pin() {
      for (Resident resident : visible.values()) pinGroup(resident.group);
      if (white != null) pinGroup(white.group);
    }

/**
 * A second close returns at once. An in-progress upload replaces any saved one for this view. All
 * groups are unpinned, then pinParents pins any borrowed parent again.
 */
@Override public void close() {
      if (done) return; checkFrame();
      done = true;
      if (uploading != null) partials.put(view, uploading);
      uploading = null;
      for (Group g : groups.values()) g.pinned = false;
      active = null; pinParents();
    }
  }

  /**
   * Block row r maps to bitmap row job.row + r - 1, so padded row 0 and row height+1 stay zero
   * border. Example: height 10 gives 12 padded rows, and a 5-row block from row 0 covers bitmap
   * rows -1..3. Each row begins one border pixel in.
   */
  private ByteBuffer glyphBlock(Upload job, int rows, int rowBytes) {
    ByteBuffer data = uploadScratch(Math.multiplyExact(rows, rowBytes));
    Group group = job.resident.group;
    boolean straight = group.view == SamplingView.STRAIGHT_RGBA;
    // For non-color straight glyphs, the whole block including the border is prefilled white, so
    // border texels have white RGB with zero alpha.
    if (straight && !job.bitmap.color) {
      for (int i = 0; i < data.limit(); i += 4) {
        data.put(i, (byte) 0xff); data.put(i + 1, (byte) 0xff); data.put(i + 2, (byte) 0xff);
      }
    }
    for (int r = 0; r < rows; r++) {
      int bitmapRow = job.row + r - 1;
      if (bitmapRow < 0 || bitmapRow >= job.bitmap.height) continue;
      int start = r * rowBytes + group.bytesPerPixel; data.position(start);
      if (group.bytesPerPixel == 1) job.bitmap.copyCoverage(data, bitmapRow, 1);
      else {
        job.bitmap.copyRgba(data, bitmapRow, 1);
        if (straight) {
          for (int x = 0; x < job.bitmap.width; x++) {
            int offset = start + x * 4, alpha = data.get(offset + 3) & 0xff;
            for (int c = 0; c < 3; c++) {
              int premult = data.get(offset + c) & 0xff;
              // Un-premultiplies with rounding: premult 64 and alpha 128 give (16320+64)/128 =
              // 128. Alpha 0 yields 0, and non-color glyphs are forced to white.
              data.put(offset + c, (byte) (job.bitmap.color ? (alpha == 0 ? 0 : Math.min(255, (premult * 255 + alpha / 2) / alpha)) : 0xff));
            }
          }
        }
      }
    }
    // Rewinds to the block start with the limit at the exact block size so GL reads only this
    // block.
    data.position(0); data.limit(rows * rowBytes); return data;
  }

  /**
   * rowBytes counts the two border pixels. Example: width 30 at 4 bytes gives 128; with 1000 bytes
   * left, 7 rows are sent in this call, and the 64 KiB cap allows 512. canSubmit is re-checked
   * each pass, so call and time limits also stop the loop.
   */
  private boolean uploadRows(Upload job, UploadProgress progress) {
    Group group = job.resident.group;
    int rowBytes = Math.multiplyExact(job.bitmap.width + 2, group.bytesPerPixel), totalRows = job.bitmap.height + 2;
    while (job.row < totalRows && progress.canSubmit(rowBytes)) {
      int rows = (int) Math.min(totalRows - job.row, progress.remaining / rowBytes);
      rows = Math.min(rows, Math.max(1, 65536 / rowBytes));
      ByteBuffer data = glyphBlock(job, rows, rowBytes);
      preparingState.prepare(); gl.glBindTexture(job.resident.group.target, job.resident.group.texture);
      if (job.resident.group.target == GL_TEXTURE_2D_ARRAY) {
        // Array textures write into the resident's layer as a 1-deep z slice.
        gl.glTexSubImage3D(job.resident.group.target, 0, job.x, job.y + job.row, job.resident.layer, job.bitmap.width + 2,
            rows, 1, group.pixelFormat, GL_UNSIGNED_BYTE, data);
      } else {
        gl.glTexSubImage2D(job.resident.group.target, 0, job.x, job.y + job.row, job.bitmap.width + 2, rows,
            group.pixelFormat, GL_UNSIGNED_BYTE, data);
      }
      progress.record((long) rows * rowBytes); job.row += rows;
    }
    return job.row == totalRows;
  }

  /**
   * Makes the glyph visible to lookups, records its key in the group for eviction and bumps
   * version, which Stats reports.
   */
  private void publish(Upload job) {
    ViewKey key = new ViewKey(job.key, job.resident.samplingView);
    residents.put(key, job.resident); job.resident.group.keys.add(key);
    job.resident.group.lastUsed = ++clock; uploading = null; version++;
  }

  /**
   * Counts published glyphs plus in-progress uploads; the identity set counts an Upload referenced
   * from several places once.
   */
  private int residentSlots() {
    Set<Upload> pending = Collections.newSetFromMap(new IdentityHashMap<>());
    pending.addAll(partials.values());
    if (uploading != null) pending.add(uploading);
    for (Upload upload : borrowedUploads) if (upload != null) pending.add(upload);
    return residents.size() + pending.size();
  }

  /**
   * Order: reject oversized glyphs, evict until a slot is free, first-fit into existing groups of
   * matching color and view layer by layer, and only then create a group.
   */
  private Upload allocate(GlyphKey key, GlyphBitmap bitmap, SamplingView view) {
    int w = bitmap.width + 2, h = bitmap.height + 2; // 每边留 1 px 空白边框
    if (w > budget.pageSize || h > budget.pageSize || groupByteSize(bitmap.color, view) > budget.gpuBytes) {
      rejected++; return null;
    }
    // Each eviction removes a whole group, so several residents may disappear at once.
    while (residentSlots() >= budget.maxResidents) {
      if (!evict()) { rejected++; return null; }
    }
    for (Group g : groups.values()) {
      if (g.color != bitmap.color || g.view != view) continue;
      for (int layer = 0; layer < g.pages.length; layer++) {
        if (g.pages[layer].fits(w, h, budget.pageSize)) return place(key, bitmap, g, layer, w, h);
      }
    }
    Group newGroup = createGroup(bitmap.color, view);
    return newGroup == null ? null : place(key, bitmap, newGroup, 0, w, h);
  }

  /**
   * Only non-color glyphs in PREMULT_RGBA use 1-byte coverage (R8); all others use 4-byte RGBA.
   */
  private static int bytesPerPixel(boolean color, SamplingView view) {
    return !color && view == SamplingView.PREMULT_RGBA ? 1 : 4;
  }

  private long groupByteSize(boolean color, SamplingView view) {
    int groupLayers = view == SamplingView.STRAIGHT_RGBA ? 1 : layers;
    return (long) budget.pageSize * budget.pageSize * groupLayers
        * bytesPerPixel(color, view);
  }

  /**
   * Evicts until both the group count and byte total allow a new group. Storage is allocated with
   * no data, linear filtering, edge clamping and a single mip level. Counters are updated only
   * after GL calls succeed; on failure the texture is deleted and the error rethrown.
   */
  private Group createGroup(boolean color, SamplingView view) {
    int groupTarget = view == SamplingView.STRAIGHT_RGBA
        ? GL_TEXTURE_2D : this.target;
    int groupLayers = view == SamplingView.STRAIGHT_RGBA ? 1 : layers;
    int bytesPerPixel = bytesPerPixel(color, view);
    int internalFormat = bytesPerPixel == 1 ? GL_R8 : GL_RGBA8;
    int pixelFormat = bytesPerPixel == 1 ? GL_RED : GL_RGBA;
    long size = groupByteSize(color, view);
    if (size > budget.gpuBytes) { rejected++; return null; }
    while (groups.size() >= budget.maxGroups || gpuBytes + size > budget.gpuBytes) {
      if (!evict()) { rejected++; return null; }
    }
    preparingState.prepare();
    int texture = gl.glGenTextures();
    try {
      gl.glBindTexture(groupTarget, texture);
      gl.glTexParameteri(groupTarget, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
      gl.glTexParameteri(groupTarget, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
      gl.glTexParameteri(groupTarget, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
      gl.glTexParameteri(groupTarget, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
      gl.glTexParameteri(groupTarget, GL_TEXTURE_BASE_LEVEL, 0);
      gl.glTexParameteri(groupTarget, GL_TEXTURE_MAX_LEVEL, 0);
      if (groupTarget == GL_TEXTURE_2D_ARRAY) {
        gl.glTexImage3D(groupTarget, 0, internalFormat, budget.pageSize, budget.pageSize, groupLayers, 0,
            pixelFormat, GL_UNSIGNED_BYTE, (ByteBuffer) null);
      } else {
        gl.glTexImage2D(groupTarget, 0, internalFormat, budget.pageSize, budget.pageSize, 0,
            pixelFormat, GL_UNSIGNED_BYTE, (ByteBuffer) null);
      }
      Group group = new Group(nextResource++, nextGeneration++, texture, color,
          groupLayers, view, groupTarget, size);
      groups.put(group.resource, group); gpuBytes += size; createdGroups++;
      // Reserves the 3x3 solid block so glyphs are never placed over it.
      if (view == SamplingView.STRAIGHT_RGBA) group.pages[0].allocate(3, 3, budget.pageSize);
      return group;
    } catch (RuntimeException | Error failure) {
      gl.glDeleteTextures(texture);
      throw failure;
    }
  }

  /**
   * The target group is pinned in the active Frame so the texture survives while rows are still
   * pending. pos is the top-left of the padded cell.
   */
  private Upload place(GlyphKey key, GlyphBitmap bitmap, Group group, int layer, int w, int h) {
    int[] pos = group.pages[layer].allocate(w, h, budget.pageSize); active.pinGroup(group);
    group.lastUsed = ++clock;
    return new Upload(key, bitmap, new Resident(group, layer, pos[0], pos[1], budget.pageSize, bitmap), pos[0], pos[1]);
  }

  private boolean hasPartial(Group group) {
    for (Upload pending : borrowedUploads) {
      if (pending != null && pending.resident.group == group) return true;
    }
    if (uploading != null && uploading.resident.group == group) return true;
    for (Upload pending : partials.values()) if (pending.resident.group == group) return true;
    return false;
  }

  /**
   * Collects textures bound on every unit for both targets, plus those saved by the upload scope,
   * then restores the active unit. It picks the unpinned, unbound group with the oldest lastUsed
   * and no pending upload. Returns false if none qualifies.
   */
  private boolean evict() {
    HashSet<Integer> bound = new HashSet<>();
    if (preparingState != null) preparingState.addSavedTexturesTo(bound);
    int activeUnit = gl.glGetInteger(GL_ACTIVE_TEXTURE), units = gl.glGetInteger(GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS);
    try {
      for (int i = 0; i < units; i++) {
        gl.glActiveTexture(GL_TEXTURE0 + i);
        bound.add(gl.glGetInteger(GL_TEXTURE_BINDING_2D_ARRAY));
        bound.add(gl.glGetInteger(GL_TEXTURE_BINDING_2D));
      }
    } finally { gl.glActiveTexture(activeUnit); }
    Group candidate = null;
    for (Group group : groups.values()) {
      if (!group.pinned && !group.presentationPinned && !bound.contains(group.texture)
          && !hasPartial(group) && (candidate == null || group.lastUsed < candidate.lastUsed)) candidate = group;
    }
    if (candidate == null) return false;
    for (ViewKey key : candidate.keys) residents.remove(key);
    groups.remove(candidate.resource); gl.glDeleteTextures(candidate.texture);
    gpuBytes -= candidate.bytes; evictedGroups++; return true;
  }

  /**
   * Grows to at least 64 KiB and is reused; the requested span is zeroed so border pixels upload
   * as zero.
   */
  private ByteBuffer uploadScratch(int bytes) {
    if (uploadScratch == null || uploadScratch.capacity() < bytes) {
      uploadScratch = ByteBuffer.allocateDirect(Math.max(bytes, 65536)).order(ByteOrder.nativeOrder());
    }
    uploadScratch.clear(); uploadScratch.limit(bytes);
    for (int i = 0; i < bytes; i++) uploadScratch.put(i, (byte) 0);
    return uploadScratch;
  }

  /**
   * Only valid during a frozen Frame. The group must still exist, be pinned and match the
   * generation, which rejects residents from evicted groups. 1-byte groups report coverage in RED,
   * others in ALPHA.
   */
  @Override
  public GlQuadRenderer.Texture resolve(long resource, long generation) {
    check();
    if (active == null || !active.frozen) throw new IllegalStateException("先冻结图集范围");
    Group group = groups.get(resource);
    if (group == null || !group.pinned || group.generation != generation) {
      throw new IllegalArgumentException("失效图集资源");
    }
    return new GlQuadRenderer.Texture(group.target, group.texture,
        group.bytesPerPixel == 1 ? GlQuadRenderer.CoverageChannel.RED
            : GlQuadRenderer.CoverageChannel.ALPHA);
  }

  /**
   * A second close returns at once. Every texture deletion is attempted; the first failure is
   * kept, later ones are added as suppressed, and it is rethrown after state is cleared.
   */
  @Override
  public void close() {
    if (closed) return; check();
    if (active != null) throw new IllegalStateException("先结束图集范围");
    closed = true; Throwable failure = null;
    for (Group group : groups.values()) {
      try { gl.glDeleteTextures(group.texture); }
      catch (RuntimeException | Error error) {
        if (failure == null) failure = error;
        else if (failure != error) failure.addSuppressed(error);
      }
    }
    groups.clear(); residents.clear(); uploading = null; partials.clear(); gpuBytes = 0;
    if (failure instanceof Error) throw (Error) failure;
    if (failure != null) throw (RuntimeException) failure;
  }
}
