/*
 * Adapts the Minecraft client to the scene host interfaces. Text measurement and layout go to the
 * shared font services, and images come from the shared image services. Paint plans are replayed
 * through one framebuffer renderer at the current LWJGL display size. The renderer always exists,
 * but the media view pump exists only when a media service is supplied. The latest semantic
 * snapshot pushed by the scene is kept for readers. Closing releases the renderer and then the
 * pump.
 */
package club.jalsavex.uilib.ui.host.minecraft;

import club.jalsavex.uilib.host.client.font.ClientFontServices;
import club.jalsavex.uilib.host.client.font.FramebufferSceneRenderer;
import club.jalsavex.uilib.host.client.font.MinecraftFontServices;
import club.jalsavex.uilib.host.client.image.ClientImageServices;
import club.jalsavex.uilib.host.client.image.MinecraftImageServices;
import club.jalsavex.uilib.host.client.settings.MinecraftApplicationConfiguration;
import club.jalsavex.uilib.ui.media.MediaService;
import club.jalsavex.uilib.ui.scene.control.ScrollConfiguration;
import club.jalsavex.uilib.ui.scene.control.ThemeConfiguration;
import club.jalsavex.uilib.ui.scene.host.SceneHost;
import club.jalsavex.uilib.ui.scene.image.ImageService;
import club.jalsavex.uilib.ui.scene.paint.PaintPlan;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticSnapshot;
import club.jalsavex.uilib.ui.scene.text.AttributedText;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;
import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.TextPolicy;
import club.jalsavex.uilib.ui.scene.text.TextStyle;
import club.jalsavex.uilib.ui.scene.text.math.MathFont;
import club.jalsavex.uilib.ui.scene.video.MediaViewPump;

import java.util.Objects;

import org.lwjgl.opengl.Display;

/** Minecraft 宿主的文本、图片和帧重放适配器。 */
public final class MinecraftSceneHost
        implements SceneHost, SceneTextMeasurer, AutoCloseable {
    /**
     * Process-wide shared instances, so every host built here measures and draws with the same
     * font and image state.
     */
    private final ClientFontServices fonts = MinecraftFontServices.shared();
    private final ClientImageServices images = MinecraftImageServices.shared();
    private final FramebufferSceneRenderer renderer;
    private final MediaViewPump mediaViews;
    /**
     * Volatile because the snapshot may be read from another thread than the one that set it. It
     * starts as EMPTY so readers never see null.
     */
    private volatile SceneSemanticSnapshot semantics = SceneSemanticSnapshot.EMPTY;

    public MinecraftSceneHost() {
        // Chains with a null media service, so this host has no media view pump.
        this((MediaService) null);
    }

    /** 创建帧缓冲渲染器；提供媒体服务时同时创建媒体视图泵。 */
    public MinecraftSceneHost(MediaService media) {
        // The pump is created only alongside a media service, so mediaViews() and
        // prepareResources() must handle null.
        mediaViews = media == null ? null : new MediaViewPump();
        renderer = new FramebufferSceneRenderer(fonts, images, media,
                false);
    }

    /**
     * Returns null when the host was built without a media service.
     */
    public MediaViewPump mediaViews() { return mediaViews; }

    public SceneSemanticSnapshot semantics() { return semantics; }

    @Override
    public void semanticsChanged(SceneSemanticSnapshot snapshot) {
        // Rejects null, so semantics() keeps returning a usable snapshot.
        semantics = Objects.requireNonNull(snapshot, "语义快照");
    }

    @Override
    public ThemeConfiguration themeConfiguration() {
        return MinecraftApplicationConfiguration.themes();
    }

    @Override
    public ScrollConfiguration scrollConfiguration() {
        return MinecraftApplicationConfiguration.scroll();
    }

    @Override
    public ImageService images() {
        return images.images();
    }

    /** 准备图片资源和媒体视图资源。 */
    public void prepareResources() {
        // Image resources are prepared first, and the pump is prepared only if one was created.
        images.prepareResources();
        if (mediaViews != null) mediaViews.prepareResources();
    }

    @Override
    public int width() {
        // Width and height are read live from the display on each call rather than cached, so a
        // window resize shows up on the next replay.
        return Display.getWidth();
    }

    @Override
    public int height() {
        return Display.getHeight();
    }

    @Override
    public long metricsRevision() {
        // Uses the font collection's generation counter as the metrics revision, so cached text
        // measurements can be compared against it.
        return fonts.fonts().generation();
    }

    @Override
    public TextStyle resolveStyle(TextStyle style) {
        return fonts.resolveStyle(style);
    }

    @Override
    public MathFont mathFont(TextStyle style) {
        return fonts.mathFont(style);
    }

    @Override
    public TextLayout layout(String text, TextStyle style,
                             int availableWidth) {
        return fonts.layout(text, style, availableWidth);
    }

    @Override
    public TextLayout layout(String text, TextStyle style,
                             int availableWidth, TextPolicy policy) {
        return fonts.layout(text, style, availableWidth, policy);
    }

    @Override
    public TextLayout layout(AttributedText text, float availableWidth,
                             TextPolicy policy) {
        return fonts.layout(text, availableWidth, policy);
    }

    @Override
    public void replay(PaintPlan plan) {
        // Passes the display size at replay time, so each frame targets the current window
        // dimensions.
        renderer.replay(plan, width(), height());
    }

    @Override
    public void close() {
        // Closes the renderer first and still attempts the pump if the renderer fails. The first
        // failure is rethrown with its own type, and any later one is attached as suppressed.
        Throwable failure = null;
        try { renderer.close(); } catch (RuntimeException | Error e) { failure = e; }
        try {
            if (mediaViews != null) mediaViews.close();
        } catch (RuntimeException | Error e) {
            if (failure == null) failure = e;
            else if (e != failure) failure.addSuppressed(e);
        }
        if (failure instanceof Error) throw (Error) failure;
        if (failure instanceof RuntimeException) throw (RuntimeException) failure;
    }
}
