/*
 * Owns the client text stack. It holds a FontTextService for style resolution and layout, an
 * AsyncGlyphRasterizer that rasterizes requested glyphs, a lazily created GlGlyphAtlas, and the
 * GlPaintPlanRenderer instances built over them. Frames are bracketed as presentations:
 * beginPresentation resets a per-presentation upload budget, registerVisibleDemand and prepare
 * admit glyph keys into a bounded demand set and spend that budget, and endPresentation trims
 * rasterizer and atlas work to that demand. Open Prepared handles are counted, so neither
 * endPresentation nor close may run while one is open. Methods that call check() must run on the
 * constructing thread and before close.
 */
package club.jalsavex.uilib.host.client.font;

import club.jalsavex.uilib.host.client.font.context.FontRenderContext;
import club.jalsavex.uilib.host.client.gl.GlApi;
import club.jalsavex.uilib.host.client.gl.GlGlyphAtlas;
import club.jalsavex.uilib.host.client.gl.GlImageResources;
import club.jalsavex.uilib.host.client.gl.GlPaintPlanRenderer;
import club.jalsavex.uilib.host.client.gl.GlProgramProvider;
import club.jalsavex.uilib.host.client.gl.GlVideoResources;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.paint.PaintPlan;
import club.jalsavex.uilib.ui.scene.text.AttributedText;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;
import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.TextPolicy;
import club.jalsavex.uilib.ui.scene.text.TextStyle;
import club.jalsavex.uilib.ui.scene.text.font.FontResources;
import club.jalsavex.uilib.ui.scene.text.font.FontSource;
import club.jalsavex.uilib.ui.scene.text.font.FontTextService;
import club.jalsavex.uilib.ui.scene.text.font.glyph.AsyncGlyphRasterizer;
import club.jalsavex.uilib.ui.scene.text.font.glyph.GlyphKey;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.FontEngine;
import club.jalsavex.uilib.ui.scene.text.math.MathFont;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Client font runtime owning font text services, the glyph rasterizer and GL glyph resources.
 *
 * <p>Usable only from the creating thread.
 */
public final class ClientFontServices implements SceneTextMeasurer, AutoCloseable {

    /**
     * Budget bundle with final fields: the rasterizer CPU budget, atlas mode and size budget, the
     * per-presentation upload budget, the quad capacity given to each renderer, and the cap on
     * distinct glyph keys admitted per presentation.
     */
    public static final class Settings {
        public final AsyncGlyphRasterizer.Budget cpu;
        public final GlGlyphAtlas.Mode mode;
        public final GlGlyphAtlas.Budget atlas;
        public final GlGlyphAtlas.UploadBudget upload;
        public final int quadCapacity;
        public final int maxDemand;

        public Settings(AsyncGlyphRasterizer.Budget cpu, GlGlyphAtlas.Mode mode,
                        GlGlyphAtlas.Budget atlas, GlGlyphAtlas.UploadBudget upload,
                        int quadCapacity, int maxDemand) {
            // Both counts must be at least 1; with maxDemand 0, admitDemand would reject every
            // key.
            if (quadCapacity < 1 || maxDemand < 1) {
                throw new IllegalArgumentException("无效客户端提交预算");
            }
            this.cpu = Objects.requireNonNull(cpu, "cpu");
            this.mode = Objects.requireNonNull(mode, "mode");
            this.atlas = Objects.requireNonNull(atlas, "atlas");
            this.upload = Objects.requireNonNull(upload, "upload");
            this.quadCapacity = quadCapacity;
            this.maxDemand = maxDemand; 
        }

        /**
         * The upload budget is read positionally as bytes, nanos and calls, giving 262144 bytes,
         * 2,000,000 ns (2 ms) and 16 upload calls per presentation; quad capacity and maxDemand
         * are both 2048.
         */
        public static Settings defaults() {
            return new Settings(
                    new AsyncGlyphRasterizer.Budget(
                            512, 2048, 256,
                            64L * 1024L * 1024L,
                            16, 256L * 1024L * 1024L, 64, 256.0f),
                    GlGlyphAtlas.Mode.TEXTURE_2D,
                    new GlGlyphAtlas.Budget(
                            512, 2, 16, 8192, 2048,
                            32L * 1024L * 1024L),
                    new GlGlyphAtlas.UploadBudget(256L * 1024L,
                            2_000_000L, 16), 2048, 2048);
        }
    }

    /**
     * Captured at construction; check() rejects calls from any other thread.
     */
    private final Thread thread = Thread.currentThread();
    private final Settings settings;
    private final GlApi gl;
    private final GlProgramProvider programs;
    private final FontTextService fonts;
    private final AsyncGlyphRasterizer rasterizer;
    private final List<GlPaintPlanRenderer> renderers =
            new ArrayList<GlPaintPlanRenderer>();
    /**
     * Null until atlas() first runs, so no GL objects exist until a renderer is created or prepare
     * needs the atlas.
     */
    private GlGlyphAtlas atlas;
    /**
     * Created lazily by sharedPlanRenderer; releasePlanRenderer refuses it, so it lives until
     * close.
     */
    private GlPaintPlanRenderer sharedRenderer;
    private boolean closed;
    /**
     * Rasterizer stats version recorded by the last pumpReady.
     */
    private long readyVersion;
    private boolean presenting;
    /**
     * When false, registerVisibleDemand refuses to run outside an explicit presentation, while
     * prepare opens one and closes it along with its handle. When true, both open a presentation
     * on demand and leave it for an explicit endPresentation.
     */
    private final boolean presentationBoundaryRequired;
    private long epochId;
    /**
     * Counts down from 0, so implicitly started presentations get epoch ids -1, -2, -3 in turn.
     */
    private long autoEpoch;
    /**
     * Remaining budget of the current presentation; it is reset by beginPresentation and lowered
     * after each prepare, never below zero.
     */
    private long remainingBytes;
    private long remainingNanos;
    /**
     * Amounts actually spent; unlike the remaining values these are not floored, so they can
     * exceed the budget.
     */
    private long usedBytes;
    private long usedNanos;
    /**
     * Keys refused because the demand set was already at maxDemand.
     */
    private long rejectedDemand;
    private int remainingCalls;
    private int usedCalls;
    /**
     * Open Prepared handles returned by prepare; each handle's close callback decrements it.
     */
    private int preparedCount;
    private boolean allowBatchReordering;
    /**
     * Ordered glyph keys admitted in the current presentation, never more than settings.maxDemand.
     */
    private final LinkedHashSet<GlyphKey> presentationDemand = new LinkedHashSet<GlyphKey>();

    /** 当前 presentation 的预算使用快照. */
    public static final class PresentationStats {
        public final long epochId;
        public final long uploadedBytes;
        public final long prepareNanos;
        public final long rejectedDemand;
        public final long remainingBytes;
        public final long remainingNanos;
        public final int uploadCalls;
        public final int demand;
        public final int remainingCalls;
        public final int activePrepared;
        public final boolean active;

        /**
         * Copies the owner's counters at call time, so later presentation activity does not change
         * the snapshot.
         */
        private PresentationStats(ClientFontServices owner) {
            this.epochId = owner.epochId;
            this.uploadedBytes = owner.usedBytes;
            this.prepareNanos = owner.usedNanos;
            this.rejectedDemand = owner.rejectedDemand;
            this.remainingBytes = owner.remainingBytes;
            this.remainingNanos = owner.remainingNanos;
            this.uploadCalls = owner.usedCalls;
            this.demand = owner.presentationDemand.size();
            this.remainingCalls = owner.remainingCalls;
            this.activePrepared = owner.preparedCount;
            this.active = owner.presenting;
        }
    }

    public PresentationStats presentationStats() {
        check();
        return new PresentationStats(this);
    }

    /** Starts a presentation and resets its upload budget. */
    public void beginPresentation(long epochId) {
        check();
        // Presentations do not nest; the open one must be ended first.
        if (presenting) {
            throw new IllegalStateException("上一个presentation尚未结束");
        }
        this.epochId = epochId;
        presentationDemand.clear();
        presenting = true;
        remainingBytes = settings.upload.bytes;
        remainingCalls = settings.upload.calls;
        remainingNanos = settings.upload.nanos;
        usedBytes = 0L;
        usedCalls = 0;
        usedNanos = 0L;
        rejectedDemand = 0L;
        // Drains glyphs the rasterizer has finished, so readyVersion is current when the
        // presentation starts.
        pumpReady();
    }

    /** Ends the current presentation, retaining only its demanded glyphs in pending work. */
    public void endPresentation() {
        check();
        if (!presenting) {
            throw new IllegalStateException("没有活动presentation");
        }
        // Open Prepared handles still spend this presentation's budget, so ending is refused until
        // each is closed.
        if (preparedCount != 0) {
            throw new IllegalStateException(
                    "先关闭所有Prepared再结束presentation");
        }
        // Both trims are attempted even if the first throws. The first failure is rethrown with
        // the second attached as suppressed, and the finally block clears presenting in every
        // case.
        try {
            Throwable failure = null;
            try {
                rasterizer.retainPending(presentationDemand);
            } catch (RuntimeException | Error error) {
                failure = error;
            }
            try {
                if (atlas != null) {
                    atlas.retainUploadDemand(presentationDemand);
                }
            } catch (RuntimeException | Error error) {
                if (failure == null) {
                    failure = error;
                } else if (failure != error) {
                    failure.addSuppressed(error);
                }
            }
            // Only RuntimeException or Error can have been caught, so the casts below cannot fail.
            if (failure instanceof Error) {
                throw (Error) failure;
            }
            if (failure != null) {
                throw (RuntimeException) failure;
            }
            // Reached only when both trims succeeded.
            pumpReady();
        } finally {
            presenting = false;
        }
    }

    /**
     * Collects the visible glyph demand of a plan, admits it into the current presentation and
     * requests rasterization of glyphs not yet resident.
     */
    public Set<GlyphKey> registerVisibleDemand(GlPaintPlanRenderer renderer,
                                               PaintPlan plan,
                                               FontRenderContext context) {
        checkRenderer(renderer);
        // Without the boundary flag, a deferred consumer has no later point at which to end an
        // implicit presentation, so one must already be open.
        if (!presentationBoundaryRequired && !presenting) {
            throw new IllegalStateException("延期consumer需要显式presentation或真实present边界");
        }
        if (!presenting) {
            // Opens a presentation with the next negative epoch; it stays open until
            // endPresentation.
            beginPresentation(--autoEpoch);
        }
        Set<GlyphKey> admitted = admitDemand(
                renderer.collectVisibleDemand(plan, context));
        // An empty admission means nothing to rasterize; the set is returned as is.
        if (admitted.isEmpty()) {
            return admitted;
        }
        // Without an atlas no key can be resident, so every admitted key is requested; the
        // sampling view is resolved once for the whole loop.
        GlGlyphAtlas.SamplingView view = atlas == null ? null
                : renderer.resolveSamplingView(context);
        for (GlyphKey key : admitted) {
            if (atlas != null && atlas.isResident(key, view)) {
                continue;
            }
            rasterizer.request(key);
        }
        return admitted;
    }

    /** Runs a delegated consumer inside the sole active parent Prepared. */
    public void withDelegatedConsumer(Runnable delegated) {
        check();
        // Exactly one Prepared must be open. The count is lowered while the delegate runs, so a
        // prepare call inside it passes the no-open-Prepared check, and it is restored even if the
        // delegate throws.
        if (preparedCount != 1) {
            throw new IllegalStateException("字体委托需要唯一父Prepared");
        }
        preparedCount--;
        try {
            // May create the atlas, which needs GL 3.2.
            atlas().borrowFrozenFrame(delegated);
        } finally {
            preparedCount++;
        }
    }

    /**
     * Accepts only renderers created here and not yet released.
     */
    private void checkRenderer(GlPaintPlanRenderer renderer) {
        check();
        if (!renderers.contains(renderer)) {
            throw new IllegalArgumentException("renderer不属于该owner");
        }
    }

    /**
     * Admits demand up to the presentation's bounded size. Already admitted keys are always accepted and
     * do not count against the bound.
     */
    private Set<GlyphKey> admitDemand(Collection<GlyphKey> incoming) {
        // The incoming set is reused as the result only if it is a Set that fits in the remaining
        // room, so nothing can be rejected. Example: with maxDemand 2048 and 2000 keys admitted,
        // 48 slots remain; a 40-key set is reused, while a 60-key set is copied key by key.
        boolean reuseIncoming = incoming instanceof Set
                && incoming.size()
                <= settings.maxDemand - presentationDemand.size();
        Set<GlyphKey> admitted = reuseIncoming
                ? (Set<GlyphKey>) incoming
                : new LinkedHashSet<GlyphKey>();
        for (GlyphKey key : incoming) {
            // Once the cap is reached, keys already admitted still pass, while new keys only raise
            // rejectedDemand. For example, with the set full, a repeated key is returned but a
            // fresh key is dropped.
            if (presentationDemand.size() >= settings.maxDemand
                    && !presentationDemand.contains(key)) {
                rejectedDemand++;
                continue;
            }
            presentationDemand.add(key);
            if (!reuseIncoming) {
                admitted.add(key);
            }
        }
        // A freshly built result is wrapped as unmodifiable.
        return reuseIncoming
                ? admitted
                : Collections.unmodifiableSet(admitted);
    }

    /**
     * Prepares with the current presentation's remaining upload budget. Without an active presentation a
     * call-local one is started.
     */
    public GlPaintPlanRenderer.Prepared prepare(GlPaintPlanRenderer renderer,
                                                PaintPlan plan,
                                                LayoutBox viewport) {
        // A null context selects the viewport path of the private overload.
        return prepare(renderer, plan, viewport, null);
    }

    /** Overload taking an explicit font render context. */
    public GlPaintPlanRenderer.Prepared prepare(GlPaintPlanRenderer renderer,
                                                PaintPlan plan,
                                                FontRenderContext context) {
        // Required because a null context would select the viewport path instead.
        Objects.requireNonNull(context, "context");
        return prepare(renderer, plan, null, context);
    }

    private GlPaintPlanRenderer.Prepared prepare(GlPaintPlanRenderer renderer,
            PaintPlan plan, LayoutBox viewport, FontRenderContext context) {
        checkRenderer(renderer);
        // Renderers share one atlas, so at most one Prepared may be open at a time.
        if (preparedCount != 0) {
            throw new IllegalStateException("共享atlas只允许即时短Prepared");
        }
        // Computed before beginPresentation changes presenting. It is true only when this call
        // opens a presentation that the returned handle must also end.
        boolean automatic = !presenting && !presentationBoundaryRequired;
        if (!presenting) {
            beginPresentation(--autoEpoch);
        }
        try {
            Set<GlyphKey> admitted = admitDemand(
                    context == null
                            ? renderer.collectVisibleDemand(plan, viewport)
                            : renderer.collectVisibleDemand(plan, context));
            GlGlyphAtlas sharedAtlas = atlas();
            // Atlas upload counters are sampled before and after preparing; their difference is
            // what this call spent.
            GlGlyphAtlas.Stats before = sharedAtlas.stats();
            long start = System.nanoTime();
            long availableNanos = remainingNanos;
            try {
                // The renderer receives only what remains of the presentation budget, not the full
                // settings budget.
                GlGlyphAtlas.UploadBudget budget = new GlGlyphAtlas.UploadBudget(
                        remainingBytes,
                        availableNanos,
                        remainingCalls);
                // Runs when the Prepared is closed. It frees the slot and, for a call-local
                // presentation, ends it, which applies the demand trims.
                Runnable onClose = () -> {
                    preparedCount--;
                    if (automatic) {
                        endPresentation();
                    }
                };
                renderer.allowBatchReordering(allowBatchReordering);
                GlPaintPlanRenderer.Prepared prepared = context == null
                        ? renderer.prepareDemand(plan, viewport, budget,
                        admitted, false, onClose)
                        : renderer.prepareDemandContext(plan, context, budget,
                        admitted, onClose);
                // Counted only once the renderer has returned a handle; if preparing throws, the
                // count is unchanged.
                preparedCount++;
                return prepared;
            } finally {
                GlGlyphAtlas.Stats after = sharedAtlas.stats();
                long bytes = after.uploadedBytes - before.uploadedBytes;
                int calls = Math.toIntExact(
                        after.uploadCalls - before.uploadCalls);
                long elapsed = System.nanoTime() - start;
                usedBytes += bytes;
                usedCalls += calls;
                usedNanos += elapsed;
                remainingBytes = Math.max(0L, remainingBytes - bytes);
                remainingCalls = Math.max(0, remainingCalls - calls);
                remainingNanos = Math.max(0L, remainingNanos - elapsed);
            }
        } catch (RuntimeException | Error failure) {
            // endPresentation refuses while any Prepared is open, so a call-local presentation is
            // ended on failure only when none is.
            if (automatic && preparedCount == 0) {
                endPresentation();
            }
            throw failure;
        }
    }

    /** The GL atlas is created lazily on first use. */
    public ClientFontServices(ClassLoader sources, long revision, Settings settings,
                              FontEngine engine, GlApi gl, GlProgramProvider programs) throws IOException {
        // Passes presentationBoundaryRequired as false.
        this(sources, revision, settings, false, engine, gl, programs);
    }

    public ClientFontServices(ClassLoader sources, long revision, Settings settings,
            boolean presentationBoundaryRequired, FontEngine engine, GlApi gl,
            GlProgramProvider programs) throws IOException {
        // Prepares the default font sources that the loader provides for the given revision.
        this(FontResources.prepare(sources, revision,
                        FontTextService.defaultSources(sources, revision)),
                settings, presentationBoundaryRequired, engine, gl, programs);
    }

    public ClientFontServices(FontResources resources, Settings settings,
            boolean presentationBoundaryRequired, FontEngine engine, GlApi gl,
            GlProgramProvider programs) {
        // No GL work happens here; the atlas is created on first use by atlas().
        this.presentationBoundaryRequired = presentationBoundaryRequired;
        this.gl = Objects.requireNonNull(gl, "gl");
        this.programs = Objects.requireNonNull(programs, "programs");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.fonts = new FontTextService(resources,
                Objects.requireNonNull(engine, "engine"),
                32, 256, 8192);
        // The rasterizer and the text service are built on the same engine.
        this.rasterizer = new AsyncGlyphRasterizer(settings.cpu, engine);
    }

    private void check() {
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("客户端字体owner仅限创建线程");
        }
        if (closed) {
            throw new IllegalStateException("客户端字体owner已关闭");
        }
    }

    public FontTextService fonts() {
        check();
        return fonts;
    }

    public TextStyle resolveStyle(TextStyle style) {
        check();
        return fonts.resolveStyle(style);
    }

    public MathFont mathFont(TextStyle style) {
        check();
        return fonts.mathFont(style);
    }

    public TextLayout layout(String text, TextStyle style, int availableWidth) {
        check();
        return fonts.layout(text, style, availableWidth);
    }

    public TextLayout layout(AttributedText text, float availableWidth,
                             TextPolicy policy) {
        check();
        return fonts.layout(text, availableWidth, policy);
    }

    public TextLayout layout(String text, TextStyle style, int availableWidth,
                             TextPolicy policy) {
        check();
        return fonts.layout(text, style, availableWidth, policy);
    }

    public AsyncGlyphRasterizer rasterizer() { check(); return rasterizer; }

    /** Sets whether renderers prepared by this owner may reorder batches. */
    public void allowBatchReordering(boolean enabled) {
        check();
        allowBatchReordering = enabled;
    }

    /**
     * Unlike the other accessors, this one performs no thread or closed check.
     */
    public Settings settings() { return settings; }
    public GlApi gl() { check(); return gl; }
    public boolean hasGlResources() { check(); return atlas != null; }
    public long readyVersion() { check(); return readyVersion; }

    public int pumpReady() {
        check();
        // Passes settings.cpu.ready to drainReady and returns the size of what it drains;
        // readyVersion then follows the rasterizer's stats version, so callers can compare it to
        // see whether new glyphs are ready.
        int count = rasterizer.drainReady(settings.cpu.ready).size();
        readyVersion = rasterizer.stats().version;
        return count;
    }

    /** Reloads the default font sources from the given loader. */
    public void reload(ClassLoader loader, long revision) throws IOException {
        check();
        List<FontSource> defaults = FontTextService.defaultSources(loader, revision);
        reload(FontResources.prepare(loader, revision, defaults, defaults));
    }

    /**
     * Reloads with a generation one above the current one and resolves sources against this
     * class's loader.
     */
    public void reload(List<FontSource> sources) {
        check();
        fonts.reload(FontResources.prepare(
                ClientFontServices.class.getClassLoader(), fonts.generation() + 1L, sources));
    }

    public void reload(FontResources resources) {
        check();
        fonts.reload(resources);
    }

    public GlGlyphAtlas atlas() {
        check();
        if (atlas == null) {
            // Checks the actual OpenGL 3.2 capability of the context; until the atlas exists,
            // every call throws when that capability is missing.
            if (!gl.capabilities().openGL32) {
                throw new IllegalStateException("共享字体backend要求实际GL3.2+能力，不能以bindings版本推断");
            }
            atlas = new GlGlyphAtlas(gl, settings.mode, settings.atlas);
        }
        return atlas;
    }

    public GlPaintPlanRenderer createPlanRenderer() {
        return createPlanRenderer(null);
    }

    /** Creates a renderer with the given image resources. */
    public GlPaintPlanRenderer createPlanRenderer(GlImageResources images) {
        return createPlanRenderer(images, null);
    }

    /** Creates a renderer with the given image and video resources. */
    public GlPaintPlanRenderer createPlanRenderer(GlImageResources images,
            GlVideoResources videos) {
        check();
        // Each renderer shares this owner's rasterizer, atlas and text service. Registering it
        // lets checkRenderer accept it and close release it. Creating a renderer also creates the
        // atlas.
        GlPaintPlanRenderer r = new GlPaintPlanRenderer(gl, rasterizer, atlas(),
                settings.quadCapacity, settings.maxDemand, programs, images, videos, fonts);
        renderers.add(r);
        return r;
    }

    /** Releases a non-shared renderer; the shared renderer is closed by the owner. */
    public void releasePlanRenderer(GlPaintPlanRenderer renderer) {
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("renderer必须在owner线程释放");
        }
        // Unlike check(), a closed owner is not an error here; close has already closed every
        // registered renderer, so the call just returns.
        if (closed) return;
        if (renderer == sharedRenderer) throw new IllegalArgumentException("共享即时renderer由owner关闭");
        if (!renderers.contains(renderer)) throw new IllegalArgumentException("renderer不属于该owner");
        renderer.close();
        renderers.remove(renderer);
    }

    public GlPaintPlanRenderer sharedPlanRenderer() {
        check();
        if (sharedRenderer == null) sharedRenderer = createPlanRenderer();
        return sharedRenderer;
    }

    @Override
    public void close() {
        // A repeated close returns before the thread check.
        if (closed) return;
        check();
        if (preparedCount != 0) {
            throw new IllegalStateException("退出前先关闭活动Prepared");
        }
        presenting = false;
        presentationDemand.clear();
        // Marked closed before resources are released, so the owner stays closed even if a release
        // below throws, and a second close returns at once.
        closed = true;
        Throwable failure = null;
        // Iterates a copy. Renderers, the atlas, the text service and the rasterizer are closed in
        // that order, each attempted even if an earlier one throws. The first failure is rethrown
        // at the end, with later ones suppressed.
        for (GlPaintPlanRenderer renderer : new ArrayList<GlPaintPlanRenderer>(renderers)) {
            try { renderer.close(); }
            catch (RuntimeException | Error error) {
                if (failure == null) failure = error; else if (failure != error) failure.addSuppressed(error);
            }
        }
        renderers.clear();
        try { if (atlas != null) atlas.close(); }
        catch (RuntimeException | Error error) {
            if (failure == null) failure = error; else if (failure != error) failure.addSuppressed(error);
        }
        try { fonts.close(); }
        catch (RuntimeException | Error error) {
            if (failure == null) {
                failure = error;
            } else if (failure != error) {
                failure.addSuppressed(error);
            }
        }
        try { rasterizer.close(); }
        catch (RuntimeException | Error error) {
            if (failure == null) failure = error; else if (failure != error) failure.addSuppressed(error);
        }
        if (failure instanceof Error) throw (Error) failure;
        if (failure != null) throw (RuntimeException) failure;
    }

    /** Waits for the rasterizer to finish closing. */
    public boolean awaitRasterizerClose(long timeoutMillis) throws InterruptedException {
        // Performs no owner check, so it can be called after close.
        return rasterizer.awaitClose(timeoutMillis);
    }
}
