/*
 * Static bridge that sends Minecraft's vanilla font calls to a shared fixed-size font service. It
 * turns each FontRendererAccess's height, flags, palette and text mapping into cached
 * VanillaTextService settings, which answer the measuring calls. draw and drawSplit build a
 * PaintPlan of text commands and submit it through a lazily created OptionalFontHostBridge, along
 * with a captured render context. The bridge calls back into a ReplaySink, which first registers
 * visible demand and later draws. Both steps resample every text command through
 * WorldFontSampling, and the draw step then forgets the plan. install must run before any other
 * call, active only holds on the installing thread, and close resets all static state so install
 * can run again.
 */
package club.jalsavex.uilib.host.client.font;

import club.jalsavex.uilib.host.client.extension.MinecraftHostExtensions;
import club.jalsavex.uilib.host.client.font.compat.OptionalFontHostBridge;
import club.jalsavex.uilib.host.client.font.context.FontRenderContext;
import club.jalsavex.uilib.host.client.font.context.LwjglFontContextCapture;
import club.jalsavex.uilib.host.client.font.context.RasterPolicy;
import club.jalsavex.uilib.host.client.font.context.StandardFontContext;
import club.jalsavex.uilib.host.client.font.vanilla.VanillaTextService;
import club.jalsavex.uilib.host.client.gl.GlPaintPlanRenderer;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlan;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.text.RasterSampling;
import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.TextPolicy;
import club.jalsavex.uilib.ui.scene.text.font.FontTextService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import org.lwjgl.opengl.Display;

/**
 * Minecraft 原版文字到共享固定字体服务的转换器。
 * 它不创建第二套字形图集或 GPU 状态机，只维护原版命令格式与 GUI 缩放后
 * 固定字号选择之间的映射。
 */
public final class MinecraftVanillaFont {
    /**
     * Keyed by renderer instance and held weakly, so an entry goes away once its renderer is
     * collected; settings() replaces an entry whenever the renderer's metrics, palette or mapping
     * change.
     */
    private static final Map<FontRendererAccess, SettingsEntry> SETTINGS = new WeakHashMap<>();
    /**
     * Fixed raster levels handed to the sampling policy; every world sampling result is chosen
     * against this one policy.
     */
    private static final RasterPolicy RASTER = new RasterPolicy(32, 48, 64, 96, 128, 192, 256, 384, 512);

    private static VanillaTextService text;
    private static LwjglFontContextCapture capture;
    private static OptionalFontHostBridge bridge;
    private static WorldFontSampling samplingFacts;
    /**
     * Recorded by install; active() returns false on any other thread, so callers fall back to
     * vanilla drawing there.
     */
    private static Thread ownerThread;
    private static volatile boolean installed;
    /**
     * Every box drawn here, shadow included, sits 2 pixels above the y the caller asked for.
     */
    private static final int DRAW_Y_OFFSET = -2;

    private MinecraftVanillaFont() {
    }

    /**
     * Fonts are reached through a supplier instead of being captured now. Sampling memory is
     * capped at 4096 commands. A second install without close throws.
     */
    public static void install() {
        if (installed) throw new IllegalStateException("原版字体入口重复安装");
        text = new VanillaTextService((Supplier<FontTextService>) () -> MinecraftFontServices.shared().fonts());
        samplingFacts = new WorldFontSampling(RASTER, 4096);
        ownerThread = Thread.currentThread();
        installed = true;
    }

    public static boolean active() {
        return installed &&
                Thread.currentThread() == ownerThread &&
                VanillaFontOptions.enabled();
    }

    /**
     * A cached entry is reused only if height, unicode and bidi flags, the identity of the mapping
     * operator and the palette contents all still match. Otherwise a fresh entry is built and
     * stored, and the renderer's current palette is compared again on every call.
     */
    private static VanillaTextService.Settings settings(FontRendererAccess font, boolean shadow) {
        int height = font.qz$fontHeight();
        if (height <= 0) throw new IllegalArgumentException("标准FONT_HEIGHT须为正数");
        int[] palette = font.qz$palette();
        IntUnaryOperator mapping = MinecraftHostExtensions.textMapping();
        SettingsEntry entry = SETTINGS.get(font);
        if (entry == null || entry.height != height || entry.unicode != font.qz$unicode() ||
                entry.bidi != font.qz$bidi() || entry.normal.textMapping != mapping ||
                !Arrays.equals(entry.palette, palette)) {
            entry = new SettingsEntry(
                    height,
                    font.qz$unicode(),
                    font.qz$bidi(),
                    palette,
                    mapping
            );
            SETTINGS.put(font, entry);
        }
        return shadow ? entry.shadow : entry.normal;
    }

    /**
     * Holds two Settings that share metrics and mapping. The shadow one swaps in a darker palette,
     * so shadow text resolves colour codes to darker colours.
     */
    private static final class SettingsEntry {
        final int height;
        final boolean unicode;
        final boolean bidi;
        final int[] palette;
        final VanillaTextService.Settings normal;
        final VanillaTextService.Settings shadow;

        SettingsEntry(
                int height,
                boolean unicode,
                boolean bidi,
                int[] palette,
                IntUnaryOperator mapping
        ) {
            // The shadow palette reads indices 16..31, so fewer than 32 colours is rejected here,
            // not at draw time.
            if (palette == null || palette.length < 32) {
                throw new IllegalArgumentException("标准字体须提供32色调色板");
            }
            this.height = height;
            this.unicode = unicode;
            this.bidi = bidi;
            // The snapshot is what later calls compare with Arrays.equals, so mutating the
            // caller's array afterwards still forces a rebuild.
            this.palette = palette.clone();
            int[] dark = palette.clone();
            // The upper half is copied over the lower half; for example, colour code 3 in shadow
            // text takes palette[19].
            for (int i = 0; i < 16; i++) dark[i] = palette[i + 16];
            float em = height;
            float baseline = height;
            normal = new VanillaTextService.Settings(
                    em,
                    height,
                    baseline,
                    bidi,
                    unicode,
                    palette,
                    mapping
            );
            shadow = new VanillaTextService.Settings(
                    em,
                    height,
                    baseline,
                    bidi,
                    unicode,
                    dark,
                    mapping
            );
        }
    }

    /**
     * All measuring methods use the non-shadow settings, so results do not depend on whether the
     * text is later drawn with a shadow.
     */
    public static int width(FontRendererAccess font, String source) {
        return text.width(source, settings(font, false));
    }

    public static int charWidth(FontRendererAccess font, char c) {
        return text.charWidth(c, settings(font, false));
    }

    public static String trim(
            FontRendererAccess font,
            String source,
            int width,
            boolean reverse
    ) {
        return text.trim(source, width, reverse, settings(font, false));
    }

    public static List<String> list(FontRendererAccess font, String source, int width) {
        return text.list(source, width, settings(font, false));
    }

    public static String wrap(FontRendererAccess font, String source, int width) {
        return text.wrap(source, width, settings(font, false));
    }

    public static int sizeToWidth(FontRendererAccess font, String source, int width) {
        return text.sizeToWidth(source, width, settings(font, false));
    }

    public static int splitHeight(FontRendererAccess font, String source, int width) {
        return text.splitHeight(source, width, settings(font, false));
    }

    public static String bidiString(FontRendererAccess font, String source) {
        return text.bidiString(source, settings(font, false));
    }

    /**
     * If the top six alpha bits are zero the colour is made opaque: 0x00FF0000 and 0x03FF0000 both
     * become 0xFFFF0000, while 0x04FF0000 is kept as given.
     */
    private static int normalizeColor(int color) {
        return (color & 0xfc000000) == 0 ? color | 0xff000000 : color;
    }

    /**
     * Keeps alpha and divides each RGB channel by 4. Masking off each channel's low two bits first
     * stops the shift from carrying bits into the next channel, for example 0xFFFFFFFF becomes
     * 0xFF3F3F3F.
     */
    private static int shadowColor(int color) {
        return (color & 0xff000000) | ((color & 0xfcfcfc) >>> 2);
    }

    /**
     * One-command plan whose box width rounds the advance up, for example 10.2 becomes 11.
     */
    private static PaintPlan plan(TextLayout layout, int x, int y) {
        return new PaintPlanBuilder().add(PaintCommand.text(
                new LayoutBox(x, y + DRAW_Y_OFFSET, (int) Math.ceil(layout.advanceWidth), layout.height),
                null,
                layout
        )).build();
    }

    /**
     * Returns the x just past the drawn text, plus 1 when a shadow is drawn. A null source only
     * enables alpha and returns 0. An empty source records the colour as tail state and returns x
     * (or x+1) without submitting anything.
     */
    public static int draw(
            FontRendererAccess font,
            String source,
            int x,
            int y,
            int color,
            boolean shadow
    ) {
        if (source == null) {
            font.qz$enableAlpha();
            return 0;
        }
        color = normalizeColor(color);
        VanillaTextService.Settings style = settings(font, false);
        if (source.isEmpty()) {
            font.qz$tailState(color);
            return x + (shadow ? 1 : 0);
        }
        // Laid out once with unbounded width and no wrapping; the shadow box reuses this layout's
        // size, so shadow and body cover the same area.
        TextLayout logical = text.layout(source, style, color, Float.MAX_VALUE, TextPolicy.NO_WRAP);
        font.qz$enableAlpha();
        FontRenderContext context = capture();
        PaintPlanBuilder plans = new PaintPlanBuilder();
        // 阴影先于主体进入同一绘制计划。
        if (shadow) {
            plans.add(PaintCommand.text(
                    new LayoutBox(x + 1, y + 1 + DRAW_Y_OFFSET, (int) Math.ceil(logical.advanceWidth), logical.height),
                    null,
                    text.layout(source, settings(font, true), shadowColor(color), Float.MAX_VALUE, TextPolicy.NO_WRAP)
            ));
        }
        plans.add(PaintCommand.text(
                new LayoutBox(x, y + DRAW_Y_OFFSET, (int) Math.ceil(logical.advanceWidth), logical.height),
                null,
                logical
        ));
        PaintPlan plan = plans.build();
        // A local copy keeps the forget callback tied to the instance in use at submit time, even
        // if close later sets the field to null.
        WorldFontSampling facts = samplingFacts;
        hostBridge().submit(plan, context, () -> facts.forget(plan));
        // The renderer's tail state takes the colour in effect at the end of the source, after any
        // formatting codes, not the starting colour.
        font.qz$tailState(text.terminalColor(source, style, color));
        // The fractional advance is truncated toward zero here, while the box width above rounds
        // it up.
        return (int) (x + logical.advanceWidth + (shadow ? 1 : 0));
    }

    /**
     * Lays out with the given width under the NORMAL policy so text wraps, and submits it as one
     * command. Unlike draw, it returns nothing, adds no shadow and has no separate empty-text
     * path.
     */
    public static void drawSplit(
            FontRendererAccess font,
            String source,
            int x,
            int y,
            int width,
            int color
    ) {
        color = normalizeColor(color);
        VanillaTextService.Settings style = settings(font, false);
        TextLayout logical = text.layout(source, style, color, width, TextPolicy.NORMAL);
        font.qz$enableAlpha();
        PaintPlan plan = plan(logical, x, y);
        WorldFontSampling facts = samplingFacts;
        hostBridge().submit(plan, capture(), () -> facts.forget(plan));
        font.qz$tailState(text.terminalColor(source, style, color));
    }

    /**
     * The LWJGL capture object is made on first use from the shared GL services and matrix access.
     * Each call then snapshots the window height and current resource revision into a standard
     * context.
     */
    private static FontRenderContext capture() {
        ClientFontServices owner = MinecraftFontServices.shared();
        if (capture == null) {
            capture = new LwjglFontContextCapture(
                    owner.gl(),
                    MinecraftHostExtensions.matrices(
                            MinecraftVanillaFont.class.getClassLoader(),
                            owner.gl()
                    )
            );
        }
        // 以窗口高度与客户端资源修订捕获当前绘制上下文。
        FontRenderContext context = capture.capture(
                Display.getHeight(),
                MinecraftFontServices.resourceRevision(),
                0
        );
        return StandardFontContext.from(context);
    }

    /**
     * Created on first draw with a 4096 limit. The sink supplies context capture, visible-demand
     * registration and the actual draw, all of which resample the plan through the facts instance
     * current at creation.
     */
    private static OptionalFontHostBridge hostBridge() {
        if (bridge == null) {
            WorldFontSampling facts = samplingFacts;
            bridge = OptionalFontHostBridge.create(
                    MinecraftVanillaFont.class.getClassLoader(),
                    MinecraftFontServices.shared().gl(),
                    new OptionalFontHostBridge.ReplaySink() {
                        @Override
                        public FontRenderContext capture() {
                            return MinecraftVanillaFont.capture();
                        }

                        @Override
                        public void registerVisible(
                                PaintPlan plan,
                                FontRenderContext context
                        ) {
                            // Registration samples with remember set, so the later draw can reuse
                            // the same result. On any failure the plan's stored samplings are
                            // dropped before rethrowing.
                            try {
                                ClientFontServices owner = MinecraftFontServices.shared();
                                GlPaintPlanRenderer renderer = owner.sharedPlanRenderer();
                                owner.registerVisibleDemand(
                                        renderer,
                                        sampled(plan, context, facts, true),
                                        context
                                );
                            } catch (RuntimeException | Error failure) {
                                facts.forget(plan);
                                throw failure;
                            }
                        }

                        @Override
                        public void draw(PaintPlan plan, FontRenderContext context) {
                            // The prepared render is closed by try-with-resources, and the plan's
                            // stored samplings are dropped whether or not rendering succeeds.
                            try {
                                ClientFontServices owner = MinecraftFontServices.shared();
                                GlPaintPlanRenderer renderer = owner.sharedPlanRenderer();
                                try (GlPaintPlanRenderer.Prepared prepared =
                                             owner.prepare(
                                                     renderer,
                                                     sampled(plan, context, facts, false),
                                                     context
                                             )) {
                                    prepared.render(context);
                                }
                            } finally {
                                facts.forget(plan);
                            }
                        }
                    },
                    4096
            );
        }
        return bridge;
    }

    /**
     * Rebuilds the plan with each text command replaced by its sampled layout, and copies other
     * commands unchanged. tick counts 50 ms steps, so 1,000,000,000 ns gives tick 20. The text's
     * hashCode is passed as the last argument to text.sample.
     */
    private static PaintPlan sampled(
            PaintPlan plan,
            FontRenderContext context,
            WorldFontSampling facts,
            boolean remember
    ) {
        WorldFontSampling.Source source = WorldFontSampling.Source.capture(context);
        PaintPlanBuilder builder = new PaintPlanBuilder();
        long tick = System.nanoTime() / 50_000_000L;
        for (PaintCommand command : plan.commands()) {
            if (command.kind != PaintCommand.Kind.TEXT) {
                builder.add(command);
                continue;
            }
            TextLayout layout = command.text;
            RasterSampling sampling = facts.sample(command, context, source, remember);
            TextLayout sample = text.sample(
                    layout,
                    sampling,
                    tick,
                    layout.input.text.hashCode()
            );
            builder.add(PaintCommand.text(command.box, null, sample));
        }
        return builder.build();
    }

    /** 原版屏幕的呈现栅栏使用；未构造后端则不创建任何GL资源。 */
    public static void beforePresent() {
        // Throws if the bridge still holds unconsumed tickets. Otherwise it drops this frame's
        // stored samplings but keeps the memo of recent ones.
        if (bridge != null && bridge.pending() != 0) {
            throw new IllegalStateException("呈现之前仍有未消费的宿主字体票据：" + bridge.pending());
        }
        if (samplingFacts != null) samplingFacts.endFrame();
    }

    /**
     * Clears both the per-frame entries and the memo, so later draws sample again against the new
     * font resources.
     */
    static void fontResourcesChanged() {
        if (samplingFacts != null) samplingFacts.clear();
    }

    /**
     * installed drops first so active() turns false. The finally block resets every field and the
     * settings cache even if closing the bridge throws.
     */
    public static void close() {
        installed = false;
        try {
            if (bridge != null) bridge.close();
        } finally {
            bridge = null;
            if (samplingFacts != null) samplingFacts.clear();
            samplingFacts = null;
            capture = null;
            text = null;
            SETTINGS.clear();
        }
    }
}
