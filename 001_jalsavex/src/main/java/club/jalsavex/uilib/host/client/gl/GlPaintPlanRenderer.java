/*
 * Draws a PaintPlan with OpenGL in two phases: a prepare phase that works out which glyphs are
 * visible and opens atlas, image and video frames, and a replay phase that turns each paint
 * command into textured quads. collectVisibleDemand builds a Preparation of per-command visibility
 * facts and leaves it in pendingPreparation. The next prepare call takes it, reuses it if plan,
 * viewport and context still match, and wraps the opened frames in a Prepared that owns them. A
 * Replay opened from that Prepared sets the shared replaying field so the quad renderer's texture
 * resolver can reach its image and video textures. Text facts are kept in a bounded
 * least-recently-used memo that is cleared when fonts are invalidated.
 */
package club.jalsavex.uilib.host.client.gl;

import club.jalsavex.uilib.host.client.font.context.FontRenderContext;
import club.jalsavex.uilib.ui.media.MediaFrameKey;
import club.jalsavex.uilib.ui.render.batch.OrderedQuadBatch;
import club.jalsavex.uilib.ui.render.batch.OrderedQuadCollector;
import club.jalsavex.uilib.ui.scene.geometry.SceneClipRegion;
import club.jalsavex.uilib.ui.scene.geometry.SceneMesh;
import club.jalsavex.uilib.ui.scene.image.ImageContent;
import club.jalsavex.uilib.ui.scene.image.ImagePlacement;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlan;
import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.font.FontTextService;
import club.jalsavex.uilib.ui.scene.text.font.glyph.AsyncGlyphRasterizer;
import club.jalsavex.uilib.ui.scene.text.font.glyph.GlyphKey;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.InkBounds;
import club.jalsavex.uilib.ui.scene.video.VideoPlacement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Owns the quad renderer and the font-invalidation subscription, and releases both in close.
 * Prepared and Replay are inner classes because they share the counters, the memo and the
 * replaying field.
 */
public final class GlPaintPlanRenderer implements AutoCloseable {
    private final GlProgramProvider programs;
    private final AsyncGlyphRasterizer cpu;
    private final GlGlyphAtlas atlas;
    private final GlQuadRenderer quads;
    /**
     * Quad capacity passed both to the GlQuadRenderer and to every OrderedQuadCollector that a
     * replay opens.
     */
    private final int capacity;
    /**
     * Upper bound on distinct glyph keys returned by collectVisibleDemand; the constructor rejects
     * values below 1.
     */
    private final int maxDemand;
    private final GlImageResources images;
    private final GlApi gl;
    private final GlVideoResources videos;
    /**
     * The Prepared whose replay scope is open, or null. The texture resolver uses it for negative
     * resource ids other than Long.MIN_VALUE. open() sets it, and Replay close or a failed reopen
     * clears it.
     */
    private Prepared replaying;
    /**
     * Copied into each Prepared when it is built, so changing it later does not affect Prepared
     * objects that already exist.
     */
    private boolean allowReordering;
    /**
     * Preparation left by the last collectVisibleDemand call. The next prepare takes it and clears
     * the field, so it is used at most once.
     */
    private Preparation pendingPreparation;
    /**
     * Memo limits: at most 256 entries, with a total weight of at most 8192 glyph occurrences over
     * all entries.
     */
    private static final int FACTS_ENTRIES = 256;
    private static final int FACTS_GLYPHS = 8192;
    /**
     * Access-ordered map (third constructor argument true), so iteration starts at the least
     * recently used entry. It is null when no FontTextService was given, which turns off both the
     * memo and cachedText.
     */
    private final LinkedHashMap<CommandKey, CommandFacts> commandFactsMemo;
    private AutoCloseable fontInvalidation;
    /**
     * Sum of the weights (visible keys plus clipped count) of the entries currently held in
     * commandFactsMemo.
     */
    private int memoGlyphs;

    private boolean closed;
    /**
     * Incremented once per Prepared to give it a unique textureEpoch. That epoch is the generation
     * of its negative texture references, so a reference from another Prepared fails the check in
     * resolveTexture.
     */
    private long resourceEpoch;
    /**
     * Running totals kept across all calls and never reset: glyph occurrences culled as invisible,
     * demand keys dropped over budget, visible glyphs with no resident atlas entry, and glyphs
     * emitted as quads.
     */
    private long clippedGlyphs;
    private long demandOverflow;
    private long blankGlyphs;
    private long drawnGlyphs;
    /**
     * Counts visibility tests. There is one per distinct Glyph object in each freshly computed
     * CommandFacts; memo hits add nothing.
     */
    long visibilityChecks;

    /**
     * Convenience overload with no image service. Any IMAGE command in a plan then makes prepare
     * fail.
     */
    public GlPaintPlanRenderer(GlApi gl, AsyncGlyphRasterizer cpu, GlGlyphAtlas atlas, int quadCapacity,
            int maxDemand, GlProgramProvider programs) {
        this(gl, cpu, atlas, quadCapacity, maxDemand, programs, null);
    }

    /**
     * Convenience overload with no video service. Any VIDEO command then makes prepare fail.
     */
    public GlPaintPlanRenderer(GlApi gl, AsyncGlyphRasterizer cpu, GlGlyphAtlas atlas, int quadCapacity,
            int maxDemand, GlProgramProvider programs, GlImageResources images) {
        this(gl, cpu, atlas, quadCapacity, maxDemand, programs, images, null);
    }

    /**
     * Convenience overload with no font service, which leaves the command-facts memo and text quad
     * caching off.
     */
    public GlPaintPlanRenderer(GlApi gl, AsyncGlyphRasterizer cpu, GlGlyphAtlas atlas, int quadCapacity,
            int maxDemand, GlProgramProvider programs, GlImageResources images, GlVideoResources videos) {
        this(gl, cpu, atlas, quadCapacity, maxDemand, programs, images, videos, null);
    }

    /**
     * Main constructor. Only gl, cpu, atlas and programs are required; images, videos and fonts
     * may be null.
     */
    public GlPaintPlanRenderer(GlApi gl, AsyncGlyphRasterizer cpu, GlGlyphAtlas atlas, int quadCapacity,
            int maxDemand, GlProgramProvider programs, GlImageResources images, GlVideoResources videos,
            FontTextService fonts) {
                this.commandFactsMemo = fonts == null ? null : new LinkedHashMap<>(32, 0.75f, true);
        this.images = images;
        this.videos = videos;
        this.gl = Objects.requireNonNull(gl, "gl");
        this.programs = Objects.requireNonNull(programs, "programs");
        if (maxDemand < 1) throw new IllegalArgumentException("无效需求预算");
        this.cpu = Objects.requireNonNull(cpu, "cpu");
        this.atlas = Objects.requireNonNull(atlas, "atlas");
        this.capacity = quadCapacity;
        this.maxDemand = maxDemand;
        // The resolver routes each quad texture id. Long.MIN_VALUE goes to host captures, ids of
        // zero or more go to the glyph atlas, and other negative ids go to the Prepared being
        // replayed. Negative ids are only added while a Replay has set replaying. The host-capture
        // branch is only reached when an image service exists, because drawImage needs a ready
        // image frame first.
        this.quads = new GlQuadRenderer(gl, quadCapacity, (resource, generation) -> {
            // Long.MIN_VALUE marks a host item capture texture
            if (resource == Long.MIN_VALUE)
                return images.resolveHostCapture(generation);
            if (resource >= 0) return atlas.resolve(resource, generation);
            if (replaying == null) throw new IllegalStateException("纹理引用没有所属回放");
            return replaying.resolveTexture(resource, generation);
        }, programs);
        // If subscribing to font invalidation fails, the quad renderer built just above is closed
        // before rethrowing. Any close failure is attached as suppressed, so the original failure
        // is the one reported.
        try {
            this.fontInvalidation = fonts == null ? null : fonts.onInvalidated(this::clearCommandFacts);
        } catch (RuntimeException | Error failure) {
            try { quads.close(); } catch (Throwable next) { if (next != failure) failure.addSuppressed(next); }
            throw failure;
        }
    }

    /** 开启后之后准备的prepared允许批次重排；默认保持提交顺序。 */
    public void allowBatchReordering(boolean enabled) { this.allowReordering = enabled; }
    /**
     * Read-only views of the running counters; the quad counters come from the owned
     * GlQuadRenderer.
     */
    public long clippedGlyphs() { return clippedGlyphs; }
    public long demandOverflow() { return demandOverflow; }
    public long blankGlyphs() { return blankGlyphs; }
    public long drawnGlyphs() { return drawnGlyphs; }
    public GlQuadRenderer.Counters counters() { return quads.counters(); }

    /** 只扫描可见文本；返回集合保持图层与命令顺序。 */
    public Set<GlyphKey> collectVisibleDemand(PaintPlan plan, LayoutBox viewport) {
        // Without a render context, visibility is a rectangle test against the viewport and
        // command clips, and the memo is bypassed because it needs a context.
        return collectVisibleDemand(new Preparation(
                Objects.requireNonNull(plan, "plan"), Objects.requireNonNull(viewport, "viewport"), null));
    }

    /** 按渲染上下文的完整投影与裁剪判定字形可见性。 */
    public Set<GlyphKey> collectVisibleDemand(PaintPlan plan, FontRenderContext context) {
        // Checks the context up front because GlFontVisibility.viewport is called before the
        // Preparation constructor runs.
        Objects.requireNonNull(context, "context");
        return collectVisibleDemand(new Preparation(
                Objects.requireNonNull(plan, "plan"), GlFontVisibility.viewport(context), context));
    }

    /**
     * Keeps the Preparation for the following prepare call, then merges visible keys in layer and
     * command order under the maxDemand budget. A command whose whole set fits is added at once.
     * Otherwise keys are added one by one, and each key occurrence arriving after the budget is
     * full counts as overflow. Example: maxDemand 3, demand {a,b}, next command keys [b,c,d] → b
     * and c are kept, d adds one overflow, result {a,b,c}.
     */
    private Set<GlyphKey> collectVisibleDemand(Preparation preparation) {
        pendingPreparation = preparation;
        // Fast path for a single command. Its fact set is returned as is because it is already
        // unmodifiable. If it exceeds the budget it falls through to the loop, which counts its
        // clipped glyphs there instead, so they are counted only once.
        if (preparation.commands.size() == 1) {
            CommandFacts facts = preparation.command(preparation.commands.get(0));
            if (facts.visibleDemand.size() <= maxDemand) {
                clippedGlyphs += facts.clipped;
                return facts.visibleDemand;
            }
        }
        LinkedHashSet<GlyphKey> demand = new LinkedHashSet<>();
        for (PaintCommand command : preparation.commands) {
            CommandFacts facts = preparation.command(command);
            clippedGlyphs += facts.clipped;
            if (facts.visibleDemand.size() <= maxDemand - demand.size()) {
                demand.addAll(facts.visibleDemand);
                continue;
            }
            for (GlyphKey key : facts.visibleKeys) {
                if (demand.size() >= maxDemand && !demand.contains(key)) demandOverflow++;
                else demand.add(key);
            }
        }
        return Collections.unmodifiableSet(demand);
    }

    /** 按上下文解析采样视图，并以上下文的可见源准备已接纳的需求。 */
    public Prepared prepareDemandContext(PaintPlan plan, FontRenderContext context, GlGlyphAtlas.UploadBudget budget,
            Collection<GlyphKey> admitted, Runnable onClose) {
        Objects.requireNonNull(context, "context");
        // The context path never retains pending uploads, and the sampling view comes from the
        // context's program, which Replay.open later checks against the same context.
        return prepareDemandView(plan, GlFontVisibility.viewport(context), budget, admitted, false, onClose,
                resolveSamplingView(context), context);
    }

    /** 预览程序使用直通RGBA采样，其余使用预乘RGBA采样。 */
    public GlGlyphAtlas.SamplingView resolveSamplingView(FontRenderContext context) {
        return !programs.preview(context)
            ? GlGlyphAtlas.SamplingView.PREMULT_RGBA : GlGlyphAtlas.SamplingView.STRAIGHT_RGBA;
    }

    public Prepared prepare(PaintPlan plan, LayoutBox viewport,
            GlGlyphAtlas.UploadBudget budget) {
        // Computing the demand here sets pendingPreparation, so prepareDemand reuses those facts
        // instead of scanning the plan again.
        return prepareDemand(plan, viewport, budget, collectVisibleDemand(plan, viewport), true, null);
    }

    public Prepared prepareDemand(PaintPlan plan, LayoutBox viewport,
            GlGlyphAtlas.UploadBudget budget, Collection<GlyphKey> demand,
            boolean retainPending, Runnable onClose) {
        // The public demand path always samples premultiplied RGBA and has no context, so any
        // Replay of it must use the mvp form of begin.
        return prepareDemandView(plan, viewport, budget, demand, retainPending, onClose,
                GlGlyphAtlas.SamplingView.PREMULT_RGBA, null);
    }

    /**
     * Shared by every prepare entry point. It builds the glyph layers, prepares and freezes the
     * atlas frame, opens image and video frames, and hands all of them to a new Prepared.
     */
    private Prepared prepareDemandView(PaintPlan plan, LayoutBox viewport,
            GlGlyphAtlas.UploadBudget budget, Collection<GlyphKey> demand,
            boolean retainPending, Runnable onClose, GlGlyphAtlas.SamplingView view,
            FontRenderContext visibilityContext) {
        Objects.requireNonNull(plan, "plan"); Objects.requireNonNull(viewport, "viewport");
        // Taking and clearing the pending preparation stops a later, unrelated prepare from
        // reusing it.
        Preparation preparation = pendingPreparation;
        pendingPreparation = null;
        if (preparation == null || !preparation.matches(plan, viewport, visibilityContext))
            preparation = new Preparation(plan, viewport, visibilityContext);
        // Admitted keys are grouped into the layers where they first become visible. needsSolid
        // tells the atlas whether a solid texel is required.
        GlGlyphAtlas.Frame frame = atlas.beginFrameLayers(preparation.glyphLayers(demand),
                !retainPending, view, preparation.needsSolid);
        GlImageResources.Frame imageFrame = null; GlVideoResources.Frame videoFrame = null;
        // Only the atlas frame exists at this point, so it is the only thing closed if prepare or
        // freeze fails.
        try { frame.prepare(cpu, budget, retainPending); frame.freeze(); } catch (RuntimeException | Error failure) {
            for (AutoCloseable owned : new AutoCloseable[]{frame}) {
                try { owned.close(); } catch (Throwable next) { if (next != failure) failure.addSuppressed(next); }
            }
            throw failure;
        }
        // These checks use the prepared command list from the plan's resource layers: a plan with
        // an IMAGE or VIDEO command but no matching service fails here, not during replay.
        try { if (images != null) imageFrame = images.prepare(plan);
            else for (PaintCommand command : preparation.commands)
                if (command.kind == PaintCommand.Kind.IMAGE) throw new IllegalStateException("缺少图像GL宿主服务");
            if (videos != null) videoFrame = videos.prepare(plan, viewport);
            else for (PaintCommand command : preparation.commands)
                if (command.kind == PaintCommand.Kind.VIDEO) throw new IllegalStateException("缺少视频GL宿主服务");
            // If the Prepared constructor throws, for example when the epoch is used up, the catch
            // closes the video, image and atlas frames in that order.
            return new Prepared(preparation, frame, imageFrame, videoFrame, onClose);
        } catch (RuntimeException | Error failure) {
            for (AutoCloseable owned : new AutoCloseable[]{videoFrame, imageFrame, frame}) if (owned != null) {
                try { owned.close(); } catch (Throwable next) { if (next != failure) failure.addSuppressed(next); }
            }
            throw failure;
        }
    }

    /**
     * Intersects a requested box with the viewport, and a null request means the whole viewport.
     * Long arithmetic keeps x + width from overflowing int. Example: requested (10,10,50,50),
     * viewport (0,0,40,100) → right = min(60,40) = 40 → (10,10,30,50). Disjoint boxes clamp to
     * zero width or height.
     */
    private static LayoutBox clip(LayoutBox requested, LayoutBox viewport) {
        if (requested == null) return viewport;
        long left = Math.max((long) requested.x, viewport.x), top = Math.max((long) requested.y, viewport.y);
        long right = Math.min((long) requested.x + requested.width, (long) viewport.x + viewport.width);
        long bottom = Math.min((long) requested.y + requested.height, (long) viewport.y + viewport.height);
        return new LayoutBox((int) left, (int) top, (int) Math.max(0, right - left), (int) Math.max(0, bottom - top));
    }

    /**
     * Value key for everything that can change context-based visibility: 16 MVP floats, 4
     * projection viewport ints, the scissor flag, 4 scissor ints, the source framebuffer height
     * and 4 viewport box ints, 30 values in all. Floats are stored as raw bits, so equality is
     * bitwise: -0.0 and 0.0 differ, and identical NaN bits are equal.
     */
    private static final class VisibilitySource {
        private final int[] values = new int[30];
        private final int hash;

        VisibilitySource(FontRenderContext context, LayoutBox viewport) {
            float[] mvp = context.projection.mvp();
            for (int i = 0; i < 16; i++) values[i] = Float.floatToRawIntBits(mvp[i]);
            System.arraycopy(context.projection.viewport(), 0, values, 16, 4);
            values[20] = context.scissorEnabled ? 1 : 0;
            System.arraycopy(context.scissor(), 0, values, 21, 4);
            values[25] = context.sourceFramebufferHeight;
            values[26] = viewport.x; values[27] = viewport.y; values[28] = viewport.width; values[29] = viewport.height;
            // The hash is computed once because it feeds every CommandKey hash and memo lookup.
            hash = Arrays.hashCode(values);
        }

        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object other) {
            return other instanceof VisibilitySource && Arrays.equals(values, ((VisibilitySource) other).values);
        }
    }

    /**
     * Memo key for a text command. The TextLayout is compared by identity, box and clip by value,
     * and the visibility source by its 30 values, so commands sharing one layout at the same place
     * under the same projection share facts.
     */
    private static final class CommandKey {
        private final TextLayout layout;
        private final LayoutBox box;
        private final LayoutBox clip;
        private final VisibilitySource source;
        private final int hash;

        CommandKey(PaintCommand command, VisibilitySource source) {
            this.layout = command.text; this.box = command.box; this.clip = command.clip; this.source = source;
            int next = 31 * System.identityHashCode(layout) + source.hashCode();
            next = boxHash(next, box); this.hash = boxHash(next, clip);
        }

        private static int boxHash(int value, LayoutBox box) {
            // A null box only multiplies by 31, while a non-null box first adds a marker of 1, so
            // a null box and a zero-sized box at the origin usually hash differently.
            if (box == null) return 31 * value;
            value = 31 * value + 1; value = 31 * value + box.x; value = 31 * value + box.y;
            value = 31 * value + box.width; return 31 * value + box.height;
        }

        /**
         * Null-tolerant value comparison: two nulls are equal, one null is not.
         */
        private static boolean sameBox(LayoutBox left, LayoutBox right) {
            return left == right || left != null && right != null && left.x == right.x && left.y == right.y
                    && left.width == right.width && left.height == right.height;
        }

        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object other) {
            if (!(other instanceof CommandKey)) return false;
            CommandKey key = (CommandKey) other;
            return layout == key.layout && sameBox(box, key.box) && sameBox(clip, key.clip) && source.equals(key.source);
        }
    }

    /**
     * Weight is the command's total glyph occurrences (visible plus clipped). Entries heavier than
     * 8192 are never stored. Least recently used entries are dropped until there are fewer than
     * 256 entries and memoGlyphs + weight is at most 8192. Example: memoGlyphs 8000, weight 300 →
     * drop oldest entries until memoGlyphs ≤ 7892. Because weight ≤ 8192, the loop stops before
     * the iterator runs out.
     */
    private void remember(CommandKey key, CommandFacts facts) {
        long weight = facts.visibleKeys.size() + facts.clipped;
        if (weight > FACTS_GLYPHS) return;
        Iterator<CommandFacts> oldest = commandFactsMemo.values().iterator();
        while (commandFactsMemo.size() >= FACTS_ENTRIES || memoGlyphs > FACTS_GLYPHS - weight) {
            CommandFacts retired = oldest.next();
            memoGlyphs -= (int) (retired.visibleKeys.size() + retired.clipped);
            oldest.remove();
        }
        commandFactsMemo.put(key, facts);
        memoGlyphs += (int) weight;
    }

    /**
     * Runs on font invalidation and on close. It also drops the pending preparation, so the next
     * prepare rebuilds facts instead of reusing ones computed earlier, and cached TextQuads held
     * by dropped facts go with them.
     */
    private void clearCommandFacts() {
        pendingPreparation = null;
        if (commandFactsMemo != null) commandFactsMemo.clear();
        memoGlyphs = 0;
    }

    /**
     * Snapshot of one plan under one viewport and optional context. It holds the flattened command
     * list from the resource layers, facts per command object, and whether any command needs the
     * atlas solid texel.
     */
    private final class Preparation {
        final PaintPlan plan;
        final LayoutBox viewport;
        final FontRenderContext context;
        private GlFontVisibility.Query visibility;
        private VisibilitySource source;
        final List<List<PaintCommand>> layers;
        final List<PaintCommand> commands;
        final Map<PaintCommand, CommandFacts> facts;
        final SceneClipRegion viewportClip;
        boolean needsSolid;

        Preparation(PaintPlan plan, LayoutBox viewport, FontRenderContext context) {
            if (closed) throw new IllegalStateException("renderer已关闭");
            this.plan = plan; this.viewport = viewport; this.context = context;
            // With a context, projection and scissor handle culling in the visibility query, so
            // the viewport does not clip here. Without one, the viewport rectangle is the outer
            // clip.
            this.viewportClip = context == null ? SceneClipRegion.rectangle(viewport) : SceneClipRegion.UNBOUNDED;
            this.layers = plan.resourceLayers();
            // A single layer is used directly as the command list; several layers are copied into
            // one list in layer order.
            if (layers.isEmpty()) commands = Collections.emptyList();
            else if (layers.size() == 1) commands = layers.get(0);
            else {
                List<PaintCommand> collected = new ArrayList<>(plan.commands().size());
                for (List<PaintCommand> layer : layers) collected.addAll(layer);
                commands = collected;
            }
            facts = new IdentityHashMap<>(commands.size());
            for (PaintCommand command : commands) {
                // needsSolid turns on for any rect, line, path or image command, or for a text
                // line with decorations.
                if (command.kind == PaintCommand.Kind.RECT || command.kind == PaintCommand.Kind.LINE
                        || command.kind == PaintCommand.Kind.PATH
                        || command.kind == PaintCommand.Kind.IMAGE) needsSolid = true;
                if (command.text != null) for (TextLayout.Line line : command.text.lines())
                    if (!line.decorations().isEmpty()) needsSolid = true;
                // Facts are computed eagerly for every command, so building a Preparation runs all
                // visibility tests and fills the memo.
                command(command);
            }
        }

        boolean matches(PaintPlan plan, LayoutBox viewport, FontRenderContext context) {
            // Plan and context must be the same objects; the viewport only needs equal
            // coordinates.
            return this.plan == plan && this.context == context && SceneGeometryView.sameBox(this.viewport, viewport);
        }

        /**
         * Created lazily because only context-based facts need it, and memo hits may make it
         * unnecessary.
         */
        private GlFontVisibility.Query visibility() {
            if (visibility == null) visibility = new GlFontVisibility.Query(context);
            return visibility;
        }

        /**
         * Facts are cached per command object. The shared memo is consulted only for
         * non-scene-geometry text under a context, with identity transform and unbounded shape
         * clip. The visibility source is built once per Preparation and shared by all its keys.
         */
        CommandFacts command(PaintCommand command) {
            CommandFacts known = facts.get(command);
            if (known != null) return known;
            CommandKey key = null;
            if (commandFactsMemo != null && context != null && command.kind == PaintCommand.Kind.TEXT
                    && command.text != null && !command.sceneGeometry && command.transform.identity()
                    && command.shapeClip.unbounded()) {
                if (source == null) source = new VisibilitySource(context, viewport);
                key = new CommandKey(command, source);
                known = commandFactsMemo.get(key);
            }
            if (known == null) {
                known = new CommandFacts(this, command);
                if (key != null) remember(key, known);
            }
            facts.put(command, known);
            return known;
        }

        /**
         * Splits the admitted keys into one list per layer, keeping each key only in the first
         * layer where it is visible. Admitted keys visible nowhere form a final extra layer, and
         * empty layers are dropped. Example: admitted {a,b,z}, layer 1 shows a, layer 2 shows a
         * and b → [[a],[b],[z]].
         */
        List<Collection<GlyphKey>> glyphLayers(Collection<GlyphKey> admitted) {
            LinkedHashSet<GlyphKey> remaining = new LinkedHashSet<>(admitted);
            List<Collection<GlyphKey>> result = new ArrayList<>();
            for (List<PaintCommand> commands : layers) {
                List<GlyphKey> layer = new ArrayList<>();
                for (PaintCommand command : commands) {
                    CommandFacts facts = command(command);
                    // Commands whose visible region is empty add nothing, even if they have keys.
                    if (facts.visible.empty()) continue;
                    for (GlyphKey key : facts.visibleDemand) if (remaining.remove(key)) layer.add(key);
                }
                if (!layer.isEmpty()) result.add(layer);
            }
            if (!remaining.isEmpty()) result.add(remaining);
            return result;
        }
    }

    /**
     * Per-command results: the visible region, the clip used when drawing, the glyph-to-key map
     * (null for culled glyphs), visible keys in draw order with repeats, and whether the text is
     * plain enough for quad caching.
     */
    private final class CommandFacts {
        final SceneClipRegion clip, visible;
        final Map<TextLayout.Glyph, GlyphKey> glyphs;
        final List<GlyphKey> visibleKeys;
        private final Set<GlyphKey> visibleDemand;
        private TextQuads textQuads;
        final boolean plainText;
        final long clipped;

        CommandFacts(Preparation preparation, PaintCommand command) {
            // The visible region is the command's effective clip within the viewport clip. The
            // draw clip starts as only the shape clip within the viewport clip.
            this.visible = command.effectiveClip().intersect(preparation.viewportClip);
            SceneClipRegion drawClip = command.shapeClip.intersect(preparation.viewportClip);
            // Under a context, scene geometry, a non-identity transform or a shape clip makes the
            // bounded visible region's mesh the draw clip.
            if (preparation.context != null && (command.sceneGeometry
                    || !command.transform.identity() || !command.shapeClip.unbounded())
                    && !visible.unbounded()) drawClip = SceneClipRegion.of(visible.mesh());
            this.clip = drawClip;
            int glyphCount = 0; boolean plain = true;
            // First pass sizes the maps and decides plainText; any decoration or any glyph with an
            // xExtension makes it false. addExact throws on int overflow. Without a context, text
            // whose visible region is empty is skipped, so it gets empty facts.
            if (command.kind == PaintCommand.Kind.TEXT && command.text != null
                    && (preparation.context != null || !visible.empty())) for (TextLayout.Line line : command.text.lines()) {
                glyphCount = Math.addExact(glyphCount, line.glyphs().size());
                if (!line.decorations().isEmpty()) plain = false;
                for (TextLayout.Glyph glyph : line.glyphs()) if (glyph.xExtension != null) plain = false;
            }
            this.plainText = plain;
            // Non-text commands and culled text end here with empty facts and zero clipped.
            if (glyphCount == 0) {
                glyphs = Collections.emptyMap(); visibleKeys = Collections.emptyList();
                visibleDemand = Collections.emptySet(); clipped = 0; return;
            }
            Map<TextLayout.Glyph, GlyphKey> glyphs = new IdentityHashMap<>(glyphCount);
            List<GlyphKey> visibleKeys = new ArrayList<>(glyphCount); long clipped = 0;
            if (command.kind == PaintCommand.Kind.TEXT && command.text != null
                    && (preparation.context != null || !visible.empty())) {
                // The rectangular clip is only needed by the no-context test; the context path
                // uses the visibility query.
                LayoutBox rectangularClip = preparation.context == null ? clip(command.clip, preparation.viewport) : null;
                for (TextLayout.Line line : command.text.lines()) for (TextLayout.Glyph glyph : line.glyphs()) {
                    // Each distinct Glyph object is tested once. Later occurrences reuse the
                    // stored result but still count toward visibleKeys or clipped.
                    if (!glyphs.containsKey(glyph)) {
                        visibilityChecks++;
                        boolean shown = preparation.context == null
                                ? GlPaintPlanRenderer.visible(command, glyph, rectangularClip, visible)
                                : preparation.visibility().visible(command, glyph, visible);
                        // A null value marks a culled glyph; containsKey tells it apart from a
                        // glyph not yet tested.
                        glyphs.put(glyph, shown ? GlyphKey.of(glyph) : null);
                    }
                    GlyphKey key = glyphs.get(glyph);
                    if (key == null) clipped++; else visibleKeys.add(key);
                }
            }
            this.glyphs = Collections.unmodifiableMap(glyphs);
            this.visibleKeys = Collections.unmodifiableList(visibleKeys);
            // Demand keeps each key once, in first-seen order, while visibleKeys keeps repeats.
            this.visibleDemand = Collections.unmodifiableSet(new LinkedHashSet<>(visibleKeys));
            this.clipped = clipped;
        }
    }

    /**
     * Glyphs with unknown ink bounds always count as visible. With identity transform and
     * unbounded shape clip, the ink box must overlap the clip with strict edges. Example: clip x
     * 0..100, ink left 1, right 6: glyph at x 98 gives 99 < 100, so shown; at x 100 it gives 101 <
     * 100, so hidden. Otherwise the ink rectangle is transformed and tested against the region.
     */
    private static boolean visible(PaintCommand command, TextLayout.Glyph glyph, LayoutBox clip, SceneClipRegion region) {
        InkBounds bounds = glyph.inkBounds; if (!bounds.known) return true;
        double x = (double) command.box.x + glyph.x, y = (double) command.box.y + glyph.y;
        boolean shown;
        if (command.transform.identity() && command.shapeClip.unbounded()) {
            shown = x + bounds.left < (long) clip.x + clip.width
                    && x + bounds.right > clip.x
                    && y + bounds.top < (long) clip.y + clip.height && y + bounds.bottom > clip.y;
        } else shown = region.intersects(SceneMesh.rectangle(x + bounds.left, y + bounds.top,
                    bounds.right - bounds.left, bounds.bottom - bounds.top).transformed(command.transform));
        return shown;
    }

    /**
     * Recorded quads and states for one plain text command. They stay valid while the atlas
     * version and evicted-group count are unchanged and the sampling view and command color match.
     */
    private static final class TextQuads {
        final long version, evictions; final GlGlyphAtlas.SamplingView view; final int color;
        final List<OrderedQuadBatch.State> states = new ArrayList<>();
        final List<OrderedQuadBatch.Quad> quads = new ArrayList<>();

        TextQuads(GlGlyphAtlas.Stats atlas, GlGlyphAtlas.SamplingView view, int color) {
            this.version = atlas.version; this.evictions = atlas.evictedGroups; this.view = view; this.color = color;
        }

        boolean matches(GlGlyphAtlas.Stats atlas, GlGlyphAtlas.SamplingView view, int color) {
            return version == atlas.version && evictions == atlas.evictedGroups
                    && this.view == view && this.color == color;
        }
    }

    /**
     * Owns the atlas, image and video frames for one prepared plan, plus the negative texture ids
     * its replay hands to the quad renderer. It allows one active Replay at a time and must not be
     * closed while one is open.
     */
    public final class Prepared implements AutoCloseable {
        public final PaintPlan plan; public final LayoutBox viewport;
        private final Preparation preparation; private final boolean allowReordering;
        private final GlGlyphAtlas.Frame frame;
        private boolean closed;
        private Replay active;
        private final Runnable onClose;
        private final GlImageResources.Frame imageFrame;
        private final GlVideoResources.Frame videoFrame;
        /**
         * textureEpoch is zero or less only after the long counter wraps, so the constructor
         * refuses such an epoch.
         */
        private final long textureEpoch = ++resourceEpoch;
        private final Map<Long, TextureRef> textureRefs = new HashMap<>();
        private final Map<Long, Long> imageRefs = new HashMap<>();
        private final Map<MediaFrameKey, Long> videoRefs = new HashMap<>();

        private Prepared(Preparation preparation, GlGlyphAtlas.Frame frame,
                GlImageResources.Frame imageFrame, GlVideoResources.Frame videoFrame, Runnable onClose) {
            this.preparation = preparation;
            this.allowReordering = GlPaintPlanRenderer.this.allowReordering;this.plan = preparation.plan;
            this.viewport = preparation.viewport;
            this.frame = frame; this.imageFrame = imageFrame; this.videoFrame = videoFrame; this.onClose = onClose;
            if (textureEpoch <= 0) throw new IllegalStateException("绘制资源代际耗尽");
            // Hands out ids -1, -2 and so on in command order to each distinct ready non-host
            // image identity and each ready video frame key. Example: image A, video V, image A
            // again → A gets -1, V gets -2, and the second A is skipped.
            for (PaintCommand command : preparation.commands) if (command.kind == PaintCommand.Kind.IMAGE
                    && imageFrame != null && imageFrame.ready(command.image.content.identity)
                    && command.image.content.kind != ImageContent.Kind.HOST_ITEM
                    && !imageRefs.containsKey(command.image.content.identity)) {
                long ref = -(textureRefs.size() + 1L);
                imageRefs.put(command.image.content.identity, ref);
                textureRefs.put(ref, new TextureRef(command.image.content.identity, null));
            } else if (command.kind == PaintCommand.Kind.VIDEO && videoFrame != null
                    && videoFrame.ready(command.video.frame.key) && !videoRefs.containsKey(command.video.frame.key)) {
                long ref = -(textureRefs.size() + 1L);
                videoRefs.put(command.video.frame.key, ref);
                textureRefs.put(ref, new TextureRef(0, command.video.frame.key));
            }
        }

        /**
         * Rejects ids this Prepared never issued and generations that are not its own epoch. Image
         * refs go to the image service, video refs to this Prepared's video frame.
         */
        private GlQuadRenderer.Texture resolveTexture(long resource, long generation) {
            check();
            TextureRef ref = textureRefs.get(resource);
            if (ref == null || generation != textureEpoch) throw new IllegalArgumentException("失效呈现纹理引用");
            return ref.video == null ? images.resolve(-ref.image, ref.image) : videoFrame.resolve(ref.video);
        }

        /** 回放结束后取出视频提交票据；没有视频帧时返回空列表。 */
        public List<GlVideoResources.Submission> takeVideoSubmissions() {
            check();
            if (active != null) throw new IllegalStateException("先结束回放再交接提交票据");
            return videoFrame == null ? Collections.emptyList() : videoFrame.takeSubmissions();
        }

        /** 只查询当前帧中的驻留字形。 */
        public GlGlyphAtlas.Resident resident(TextLayout.Glyph glyph) {
            check(); return frame.lookup(GlyphKey.of(glyph));
        }

        public int demandCount() { check(); return frame.demand().size(); }

        /**
         * Counts demanded keys that currently have a resident atlas entry.
         */
        public int readyCount() {
            check(); int n = 0;
            for (GlyphKey key : frame.demand()) if (frame.lookup(key) != null) n++;
            return n;
        }

        private void check() { if (closed) throw new IllegalStateException("prepared 已关闭"); }

        /**
         * The MVP is cloned so later changes by the caller do not alter the replay. A second begin
         * before the first replay closes is rejected.
         */
        public Replay begin(float[] mvp, int framebufferHeight, boolean depthEnabled) {
            check();
            if (active != null) throw new IllegalStateException("回放范围重入");
            Replay replay = new Replay(this, mvp.clone(), framebufferHeight, depthEnabled);
            active = replay; return replay;
        }

        /** 以渲染上下文的投影、帧缓冲高度与深度设置开始回放。 */
        public Replay begin(FontRenderContext context) {
            check();
            if (active != null) throw new IllegalStateException("回放范围重入");
            Replay replay = new Replay(this, Objects.requireNonNull(context, "context"));
            active = replay; return replay;
        }

        /**
         * Replays plan.commands() in plan order, not the layered order used during preparation.
         * try-with-resources closes the replay even if a draw throws.
         */
        public void render(FontRenderContext context) { try (Replay replay = begin(context)) {
            for (PaintCommand command : plan.commands()) replay.draw(command);
        }}

        public void render(float[] mvp, int framebufferHeight, boolean depthEnabled) {
            try (Replay replay = begin(mvp, framebufferHeight, depthEnabled)) {
                for (PaintCommand command : plan.commands()) replay.draw(command);
            }
        }

        /**
         * Refuses while a replay is open. The closed flag is set before releasing, so a repeated
         * call returns at once even if this one fails. Frames close as video, image, then atlas,
         * and onClose runs last. The first failure is kept and later ones are attached to it;
         * checked exceptions are wrapped.
         */
        @Override public void close() {
            if (closed) return;
            if (active != null) throw new IllegalStateException("先结束回放");
            closed = true;
            Throwable failure = null;
            for (AutoCloseable owned : new AutoCloseable[]{videoFrame, imageFrame, frame})
                if (owned != null) try { owned.close(); } catch (Throwable next) {
                if (failure == null) failure = next;
                else if (next != failure) failure.addSuppressed(next);
            }
            textureRefs.clear(); imageRefs.clear(); videoRefs.clear();
            try { if (onClose != null) onClose.run(); } catch (Throwable next) {
                if (failure == null) failure = next;
                else if (next != failure) failure.addSuppressed(next);
            }
            if (failure instanceof Error) throw (Error) failure;
            if (failure instanceof RuntimeException) throw (RuntimeException) failure;
            if (failure != null) throw new IllegalStateException("绘制准备资源释放失败", failure);
        }
    }

    /**
     * Exactly one side is in use: a null video key means the image identity is the target.
     */
    private static final class TextureRef {
        final long image; final MediaFrameKey video;

        TextureRef(long image, MediaFrameKey video) { this.image = image; this.video = video; }
    }

    /**
     * Result recorded per IMAGE command so an IMAGE_BRANCH_OVERLAY pointing at it through
     * branchSource can draw the pending or failed plan; READY draws nothing there.
     */
    private enum ImageChoice { READY, PENDING, FAILED }

    /**
     * One replay scope over a Prepared. It turns commands into quads through an
     * OrderedQuadCollector whose batches go to the current GlQuadRenderer scope, and it can pause
     * that scope for host drawing through delegate.
     */
    public final class Replay implements AutoCloseable {
        private final Prepared prepared; private final float[] mvp; private final int height; private final boolean depth;
        private FontRenderContext context;
        private final Preparation preparation;
        /**
         * Keyed by command identity because branchSource refers to the same command object.
         */
        private final Map<PaintCommand, ImageChoice> imageChoices = new IdentityHashMap<>();
        private GlQuadRenderer.Scope scope; private OrderedQuadCollector collector;
        /**
         * Facts of the command currently being drawn, read by state() and drawGlyph. draw saves
         * and restores them because drawPlan nests draw calls for overlays.
         */
        private PaintCommand geometryCommand; private SceneClipRegion geometryClip, geometryVisible;
        private CommandFacts geometryFacts; private TextQuads collectingText;
        private GlGlyphAtlas.Stats glyphResources;
        private MediaFrameKey videoSubmitting; private boolean closed;

        private Replay(Prepared prepared, float[] mvp, int height, boolean depth) {
            this.prepared = prepared; this.mvp = mvp; this.height = height; this.depth = depth;
            // The mvp form has no context, so it reuses the prepared facts only if they were also
            // built without one. Otherwise it computes fresh facts with the rectangle test.
            this.preparation = prepared.preparation.matches(prepared.plan, prepared.viewport, null)
                    ? prepared.preparation : new Preparation(prepared.plan, prepared.viewport, null);
            open();
        }

        private Replay(Prepared prepared, FontRenderContext context) {
            this.prepared = prepared; this.context = context; mvp = context.projection.mvp();
            height = context.sourceFramebufferHeight; depth = context.depthTest;
            // The context form reuses the prepared facts only when they came from this same
            // context object and an equal viewport.
            preparation = prepared.preparation.matches(prepared.plan, prepared.viewport, context)
                    ? prepared.preparation : new Preparation(prepared.plan, prepared.viewport, context);
            open();
        }

        /**
         * Runs at construction and again after every delegate. It checks the sampling view, begins
         * a quad scope, sets replaying, snapshots atlas stats for TextQuads checks, and creates a
         * fresh collector.
         */
        private void open() {
            if (context != null && prepared.frame.view != resolveSamplingView(context))
                throw new IllegalStateException("prepare/replay atlas采样view与activepass不一致");
            scope = context == null ? quads.begin(mvp, height, depth) : quads.begin(context);
            replaying = prepared; glyphResources = atlas.stats(); collector = new OrderedQuadCollector(capacity,
                    this::submitBatch, prepared.allowReordering);
        }

        /**
         * An ORDER_BARRIER flushes pending quads so nothing queued before it is reordered past it.
         * Commands with an empty visible region draw nothing, overlays included.
         */
        public void draw(PaintCommand command) {
            if (closed) throw new IllegalStateException("回放已结束");
            if (command.kind == PaintCommand.Kind.ORDER_BARRIER) { collector.flush(); return; }
            PaintCommand previous = geometryCommand; var previousClip = geometryClip;
            var previousVisible = geometryVisible; CommandFacts previousFacts = geometryFacts;
            try {
                geometryCommand = command; geometryFacts = preparation.command(command);
                geometryClip = geometryFacts.clip;
                geometryVisible = geometryFacts.visible;
                if (geometryVisible.empty()) return;
            LayoutBox clip = command.clip;
            switch (command.kind) {
                case RECT -> drawRect(command, clip);
                case LINE -> drawLine(command, clip);
                case PATH -> drawPath(command, clip);
                case VIDEO -> drawVideo(command, clip);
                case IMAGE -> drawImage(command, clip);
                case IMAGE_BRANCH_OVERLAY -> drawImageBranchOverlay(command);
                case TEXT -> drawText(command, clip);
                default -> { }
            }
            } finally { geometryCommand = previous; geometryClip = previousClip; geometryVisible = previousVisible; geometryFacts = previousFacts; }
        }

        /**
         * Every state carries the current command's transform and draw clip, so quads from
         * different commands batch together only when those match.
         */
        private OrderedQuadBatch.State state(int material, long resource, long generation, LayoutBox localClip) {
            return new OrderedQuadBatch.State(material, resource, generation, localClip,
                    geometryCommand.transform, geometryClip);
        }

        /**
         * Reads the mesh as a triangle list and sends each triangle as a quad whose last two
         * corners repeat the third vertex. Six vertices give two quads, at i = 0 and i = 3.
         * Straight-RGBA sampling needs the atlas solid texel, and the path is skipped if there is
         * none.
         */
        private void drawPath(PaintCommand command, LayoutBox clip) {
            SceneMesh mesh = command.mesh;
            if (mesh.empty()) return;
            GlGlyphAtlas.Resident white = prepared.frame.view == GlGlyphAtlas.SamplingView.STRAIGHT_RGBA
                    ? prepared.frame.solid() : null;
            if (prepared.frame.view == GlGlyphAtlas.SamplingView.STRAIGHT_RGBA && white == null) return;
            OrderedQuadBatch.State state = white == null ? state(0, 0, 0, clip)
                    : state(1, white.resource, white.generation, clip);
            float u = white == null ? 0 : white.u0, v = white == null ? 0 : white.v0;
            for (int i = 0; i < mesh.vertexCount(); i += 3) {
                float x2 = (float) mesh.x(i + 2), y2 = (float) mesh.y(i + 2);
                collector.add(state, new OrderedQuadBatch.Quad(
                        (float) mesh.x(i), (float) mesh.y(i), (float) mesh.x(i + 1), (float) mesh.y(i + 1), x2, y2, x2, y2,
                        u, v, u, v, u, v, u, v, 0, command.color));
            }
        }

        /**
         * While a video batch is being flushed, a frame that is no longer active is dropped
         * unsubmitted. Submit time is recorded only after the scope consumes the batch.
         */
        private void submitBatch(OrderedQuadBatch batch) {
            if (videoSubmitting != null
                    && (prepared.videoFrame == null || !prepared.videoFrame.active(videoSubmitting))) return;
            scope.consumeBatch(batch);
            // 视频帧只在批次实际提交后登记提交时间。
            if (videoSubmitting != null)
                prepared.videoFrame.submitted(videoSubmitting, System.nanoTime());
        }

        /**
         * Video is only for context-free replay. Flushing first sends earlier quads in their own
         * batch, and the second flush with videoSubmitting set makes only the video quad carry the
         * submission record.
         */
        private void drawVideo(PaintCommand command, LayoutBox clip) {
            if (context != null) throw new IllegalStateException("视频只支持framebuffer scene回放");
            VideoPlacement video = command.video;
            collector.flush();
            // 只绘制仍处于活动状态且已映射纹理引用的视频帧。
            if (prepared.videoFrame == null || !prepared.videoFrame.active(video.frame.key)) return;
            Long resource = prepared.videoRefs.get(video.frame.key);
            if (resource == null) return;
            collector.add(state(2, resource, prepared.textureEpoch, clip),
                    new OrderedQuadBatch.Quad(video.x, video.y, video.width, video.height,
                    0, 0, 1, 1, 0, command.color));
            videoSubmitting = video.frame.key;
            try { collector.flush(); } finally { videoSubmitting = null; }
        }

        /**
         * Draws nothing when the source image was READY or never recorded.
         */
        private void drawImageBranchOverlay(PaintCommand command) {
            ImageChoice choice = imageChoices.get(command.branchSource);
            if (choice == ImageChoice.PENDING) drawPlan(command.pendingPaint);
            else if (choice == ImageChoice.FAILED) drawPlan(command.failedPaint);
        }

        /**
         * Rect boxes become one solid quad; solid() picks the untextured or solid-texel form.
         */
        private void drawRect(PaintCommand command, LayoutBox clip) {
            solid(command.box.x, command.box.y, command.box.width, command.box.height, command.color, clip); }

        private void drawLine(PaintCommand command, LayoutBox clip) {
            if (command.line.empty()) return;
            GlGlyphAtlas.Resident white = prepared.frame.view == GlGlyphAtlas.SamplingView.STRAIGHT_RGBA
                    ? prepared.frame.solid() : null;
            if (prepared.frame.view == GlGlyphAtlas.SamplingView.STRAIGHT_RGBA && white == null) return;
            PaintCommand.Line line = command.line;
            collector.add(white == null ? state(0, 0, 0, clip) : state(1, white.resource, white.generation, clip),
                    OrderedQuadBatch.Quad.line(line.x0, line.y0, line.x1, line.y1, line.thickness,
                    white == null ? 0 : white.u0, white == null ? 0 : white.v0,
                    white == null ? 0 : white.u1, white == null ? 0 : white.v1, 0, command.color));
        }

        /**
         * An image that is not ready draws its failed plan if the service reports failure, and
         * otherwise its pending plan. Host items are drawn inside delegate, outside the quad
         * scope. Other images use this Prepared's negative id and epoch, then draw the ready
         * overlay.
         */
        private void drawImage(PaintCommand command, LayoutBox clip) {
            ImagePlacement image = command.image;
            if (context != null) throw new IllegalStateException("图像只支持framebuffer scene回放");
            if (prepared.imageFrame == null || !prepared.imageFrame.ready(image.content.identity)) {
                boolean failed = prepared.imageFrame != null && prepared.imageFrame.failed(image.content.identity);
                imageChoices.put(command, failed ? ImageChoice.FAILED : ImageChoice.PENDING);
                drawPlan(failed ? command.failedPaint : command.pendingPaint);
                return;
            }
            if (image.content.kind == ImageContent.Kind.HOST_ITEM) {
                boolean[] drawn = new boolean[1];
                GlHostItemCapture.Capture[] captured = new GlHostItemCapture.Capture[1];
                delegate(() -> {
                    int[] viewport = new int[4];
                    // 2978 = GL_VIEWPORT
                    gl.glGetIntegerv(2978, viewport);
                    // A transformed or shape-clipped host item is captured locally and then drawn
                    // as a quad. An opaque one, where the color's top byte is 255, is rendered
                    // directly into the framebuffer. Any other is captured inside the clipped
                    // viewport box so it can be drawn with the command color.
                    boolean geometryCapture = !command.transform.identity() || !command.shapeClip.unbounded();
                    if (geometryCapture) {
                        captured[0] = images.captureHostLocal(image, clip);
                        drawn[0] = captured[0] != null;
                    } else if ((command.color >>> 24) == 255) {
                        drawn[0] = images.renderHost(image, clip(clip, prepared.viewport), viewport[2], height);
                    } else {
                        captured[0] = images.captureHost(image, clip(clip, prepared.viewport), viewport[2], height);
                        drawn[0] = captured[0] != null;
                    }
                });
                // The capture quad uses the host-capture id with the capture's own generation,
                // with V coordinates reversed compared to regular images, and is flushed at once.
                if (drawn[0] && captured[0] != null && !captured[0].empty()) {
                    LayoutBox box = captured[0].box;
                    collector.add(state(2, Long.MIN_VALUE, captured[0].generation, clip),
                            new OrderedQuadBatch.Quad(box.x, box.y, box.width, box.height, 0, 1, 1, 0, 0, command.color));
                    collector.flush();
                }
                imageChoices.put(command, drawn[0] ? ImageChoice.READY : ImageChoice.FAILED);
                drawPlan(drawn[0] ? command.readyOverlay : command.failedPaint);
                return;
            }
            imageChoices.put(command, ImageChoice.READY);
            collector.add(state(2, prepared.imageRefs.get(image.content.identity), prepared.textureEpoch, clip),
                    new OrderedQuadBatch.Quad(image.x, image.y, image.width, image.height, 0, 0, 1, 1, 0, command.color));
            drawPlan(command.readyOverlay);
        }

        /**
         * Highlights are drawn first for every line so they sit under all glyphs. Each line's
         * other decorations are drawn right after that line's glyphs.
         */
        private void drawText(PaintCommand command, LayoutBox clip) {
            if (command.text == null) return;
            if (cachedText(command, clip)) return;
            for (TextLayout.Line line : command.text.lines()) for (TextLayout.Decoration decoration : line.decorations()) {
                if (decoration.kind != TextLayout.Decoration.Kind.HIGHLIGHT) continue;
                solid(command.box.x + decoration.x, command.box.y + decoration.y,
                        decoration.width, decoration.height, decoration.color, clip);
            }
            for (TextLayout.Line line : command.text.lines()) {
                for (TextLayout.Glyph glyph : line.glyphs()) drawGlyph(command, glyph, clip);
                for (TextLayout.Decoration decoration : line.decorations()) {
                    if (decoration.kind == TextLayout.Decoration.Kind.HIGHLIGHT) continue;
                    solid(command.box.x + decoration.x, command.box.y + decoration.y, decoration.width, decoration.height, decoration.color, clip);
                }
            }
        }

        /**
         * Caches only plain text under a context with the memo on. Cached quads are replayed when
         * the atlas stats, view and color match and every visible key is still resident. Otherwise
         * the glyphs are drawn while being recorded. The recording is kept only if no glyph came
         * up blank. It returns true in both cases, so drawText skips its own loop; plain text has
         * no decorations to miss.
         */
        private boolean cachedText(PaintCommand command, LayoutBox clip) {
            if (commandFactsMemo == null || context == null || command.sceneGeometry
                    || !command.transform.identity() || !command.shapeClip.unbounded()) return false;
            if (!geometryFacts.plainText) return false;
            TextQuads known = geometryFacts.textQuads;
            if (known != null && known.matches(glyphResources, prepared.frame.view, command.color)) {
                for (GlyphKey key : geometryFacts.visibleDemand) if (prepared.frame.lookup(key) == null) return false;
                for (int i = 0; i < known.quads.size(); i++) collector.add(known.states.get(i), known.quads.get(i));
                drawnGlyphs += known.quads.size();
                return true;
            }
            TextQuads pending = new TextQuads(glyphResources, prepared.frame.view, command.color);
            long blanksBefore = blankGlyphs;
            collectingText = pending;
            try { for (TextLayout.Line line : command.text.lines()) for (TextLayout.Glyph glyph : line.glyphs()) drawGlyph(command, glyph, clip); }
            finally { collectingText = null; }
            if (blankGlyphs == blanksBefore) geometryFacts.textQuads = pending;
            return true;
        }

        /**
         * Culled glyphs have no key and are skipped. A missing resident counts as blank, while a
         * zero-sized one is skipped uncounted. Position adds the bearing scaled by rasterToLayout.
         * A known paintClip crops the quad and scales UVs to match. Example: x 10, width 20, u
         * 0..1, crop right 20 → u1 = (20 − 10) / 20 = 0.5.
         */
        private void drawGlyph(PaintCommand command, TextLayout.Glyph glyph, LayoutBox clip) {
            GlyphKey key = geometryFacts.glyphs.get(glyph);
            if (key == null) return;
            GlGlyphAtlas.Resident r = prepared.frame.lookup(key);
            if (r == null) { blankGlyphs++; return; }
            if (r.width == 0 || r.height == 0) return;
            float ratio = glyph.rasterToLayout;
            float x = command.box.x + glyph.x + r.bearingX * ratio;
            float y = command.box.y + glyph.y - r.bearingY * ratio;
            float width = r.width * r.pixelScale * ratio, height = r.height * r.pixelScale * ratio;
            float u0 = r.u0, v0 = r.v0, u1 = r.u1, v1 = r.v1;
            if (glyph.paintClip.known) {
                float left = Math.max(x, command.box.x + glyph.x + glyph.paintClip.left);
                float top = Math.max(y, command.box.y + glyph.y + glyph.paintClip.top);
                float right = Math.min(x + width, command.box.x + glyph.x + glyph.paintClip.right);
                float bottom = Math.min(y + height, command.box.y + glyph.y + glyph.paintClip.bottom);
                if (right <= left || bottom <= top) return;
                u0 = r.u0 + (r.u1 - r.u0) * (left - x) / width; u1 = r.u0 + (r.u1 - r.u0) * (right - x) / width;
                v0 = r.v0 + (r.v1 - r.v0) * (top - y) / height; v1 = r.v0 + (r.v1 - r.v0) * (bottom - y) / height;
                x = left; y = top; width = right - left; height = bottom - top;
            }
            // A glyph's resolved style color overrides the command color.
            int color = glyph.resolvedStyle == null ? command.color : glyph.resolvedStyle.color;
            // Color glyphs use material 2, the other glyphs material 1; solid fills use 0 or 1
            // depending on the sampling view.
            OrderedQuadBatch.State state = state(r.color ? 2 : 1, r.resource, r.generation, clip);
            if (glyph.xExtension == null) {
                OrderedQuadBatch.Quad quad = new OrderedQuadBatch.Quad(
                    x, y, width, height, u0, v0, u1, v1, r.layer, color);
                collector.add(state, quad);
                if (collectingText != null) { collectingText.states.add(state); collectingText.quads.add(quad); }
            } else {
                float cut = command.box.x + glyph.x + glyph.xExtension.splitX, extra = glyph.xExtension.extraWidth;
                float splitU = u0 + (u1 - u0) * (cut - x) / width;
                if (cut > x) collector.add(state, new OrderedQuadBatch.Quad(x, y, cut - x, height, u0, v0, splitU, v1, r.layer, color));
                collector.add(state, new OrderedQuadBatch.Quad(cut, y, extra, height, splitU, v0, splitU, v1, r.layer, color));
                if (x + width > cut) collector.add(state, new OrderedQuadBatch.Quad(cut + extra, y, x + width - cut, height, splitU, v0, u1, v1, r.layer, color));
            }
            // One glyph counts once even when split into three quads.
            drawnGlyphs++;
        }

        private void drawPlan(PaintPlan plan) { if (plan != null) for (PaintCommand command : plan.commands()) draw(command); }

        /**
         * Straight RGBA fills sample the atlas solid texel with material 1 and are skipped if it
         * is missing. Premultiplied fills use untextured material 0.
         */
        private void solid(float x, float y, float width, float height, int color, LayoutBox clip) {
            if (prepared.frame.view == GlGlyphAtlas.SamplingView.STRAIGHT_RGBA) {
                GlGlyphAtlas.Resident white = prepared.frame.solid();
                if (white == null) return;
                collector.add(state(1, white.resource, white.generation, clip),
                        new OrderedQuadBatch.Quad(x, y, width, height,
                        white.u0, white.v0, white.u1, white.v1, 0, color));
                return;
            }
            collector.add(state(0, 0, 0, clip),
                    new OrderedQuadBatch.Quad(x, y, width, height, 0, 0, 0, 0, 0, color));
        }

        /** 关闭当前绘制范围后执行宿主绘制，结束后重新打开回放范围。 */
        public void delegate(Runnable delegated) {
            if (closed) throw new IllegalStateException("回放已结束");
            try { collector.flush(); } finally { scope.close(); scope = null; }
            try { Objects.requireNonNull(delegated, "delegate").run(); }
            catch (Throwable e) {
                try { open(); } catch (RuntimeException | Error failure) {
                    closed = true; prepared.active = null; replaying = null;
                    throw failure;
                }
                throw e;
            }
            try { open(); }
            catch (RuntimeException | Error failure) {
                closed = true; prepared.active = null; replaying = null;
                throw failure;
            }
        }

        /**
         * Flushes remaining quads, then closes the scope. The nested finally clears active and
         * replaying even if flush or scope close throws.
         */
        @Override public void close() {
            if (closed) return;
            closed = true;
            try { collector.flush(); }
            finally { try { if (scope != null) scope.close(); }
                finally { prepared.active = null; replaying = null; } }
        }
    }

    /**
     * Runs once. It clears the memo and pending preparation, unsubscribes from font invalidation,
     * and closes the quad renderer. A failure in the first step does not stop the second; the
     * first failure is rethrown and checked ones are wrapped. Preparation refuses to build once
     * closed.
     */
    @Override public void close() {
        if (closed) return;
        closed = true;
        clearCommandFacts();
        Throwable failure = null; AutoCloseable subscription = fontInvalidation; fontInvalidation = null;
        try { if (subscription != null) subscription.close(); } catch (Throwable next) { failure = next; }
        try { quads.close(); } catch (Throwable next) {
            if (failure == null) failure = next; else if (next != failure) failure.addSuppressed(next);
        }
        if (failure instanceof Error) throw (Error) failure;
        if (failure instanceof RuntimeException) throw (RuntimeException) failure;
        if (failure != null) throw new IllegalStateException("renderer资源释放失败", failure);
    }
}
