/*
 * A scene host for embedding: its size comes from injected suppliers, and its fonts, images,
 * themes and scroll settings come from shared services. Painting goes through a framebuffer
 * renderer built from those services. A media pump exists only when a media service was given. The
 * semantic snapshot is swapped whole on each change and reset on close.
 */
package club.jalsavex.uilib.host.embedded;

import club.jalsavex.uilib.host.client.font.FramebufferSceneRenderer;
import club.jalsavex.uilib.ui.media.MediaService;
import club.jalsavex.uilib.ui.scene.control.ScrollConfiguration;
import club.jalsavex.uilib.ui.scene.control.ThemeConfiguration;
import club.jalsavex.uilib.ui.scene.host.SceneHost;
import club.jalsavex.uilib.ui.scene.paint.PaintPlan;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticSnapshot;
import club.jalsavex.uilib.ui.scene.video.MediaViewPump;

import java.util.Objects;
import java.util.function.IntSupplier;

/** 嵌入式场景宿主：以注入的尺寸与共享服务渲染场景。 */
public final class EmbeddedSceneHost implements SceneHost, AutoCloseable {
    private final EmbeddedSceneServices services;
    private final IntSupplier width;
    private final IntSupplier height;
    private final FramebufferSceneRenderer renderer;
    private final MediaViewPump mediaViews;
    /**
     * Volatile, so a snapshot stored by semanticsChanged is seen by later reads on other threads;
     * it starts as EMPTY.
     */
    private volatile SceneSemanticSnapshot semanticSnapshot = SceneSemanticSnapshot.EMPTY;

    public EmbeddedSceneHost(EmbeddedSceneServices services, IntSupplier width, IntSupplier height,
            MediaService media) {
        this.services = Objects.requireNonNull(services, "services");
        this.width = Objects.requireNonNull(width, "width");
        this.height = Objects.requireNonNull(height, "height");
        this.renderer = new FramebufferSceneRenderer(
                services.fonts(), services.clientImages(), media, false);
        // With no media service this stays null, so mediaViews() returns null and prepareResources
        // and close skip it.
        this.mediaViews = media == null ? null : new MediaViewPump();
    }

    @Override
    public SceneSemanticSnapshot semantics() {
        return semanticSnapshot;
    }

    @Override
    public void semanticsChanged(SceneSemanticSnapshot snapshot) {
        semanticSnapshot = snapshot;
    }

    @Override
    public int width() {
        // The size is read from the supplier on every call, so it follows the embedder without
        // being cached.
        return width.getAsInt();
    }

    @Override
    public int height() {
        return height.getAsInt();
    }

    @Override
    public long metricsRevision() {
        // Uses the font generation, so the revision changes whenever the fonts are regenerated.
        return services.fonts().fonts().generation();
    }

    @Override
    public ThemeConfiguration themeConfiguration() {
        return services.themes();
    }

    @Override
    public ScrollConfiguration scrollConfiguration() {
        return services.scroll();
    }

    @Override
    public MediaViewPump mediaViews() {
        return mediaViews;
    }

    @Override
    public void prepareResources() {
        services.clientImages().prepareResources();
        if (mediaViews != null) mediaViews.prepareResources();
    }

    @Override
    public void replay(PaintPlan plan) {
        // Each replay reads the current width and height, so a resize takes effect on the next
        // paint.
        renderer.replay(plan, width(), height());
    }

    @Override
    public void close() {
        // Both resources are closed even if the first close fails. The first failure is rethrown
        // with the second attached as suppressed, and the identity check keeps a throwable from
        // being suppressed into itself.
        semanticSnapshot = SceneSemanticSnapshot.EMPTY;
        Throwable first = null;
        try {
            renderer.close();
        } catch (RuntimeException | Error failure) {
            first = failure;
        }
        try {
            if (mediaViews != null) mediaViews.close();
        } catch (RuntimeException | Error failure) {
            if (first == null) first = failure;
            else if (failure != first) first.addSuppressed(failure);
        }
        // Only RuntimeException or Error can be caught above, so these two casts cover every
        // failure.
        if (first instanceof Error) throw (Error) first;
        if (first instanceof RuntimeException) throw (RuntimeException) first;
    }
}
