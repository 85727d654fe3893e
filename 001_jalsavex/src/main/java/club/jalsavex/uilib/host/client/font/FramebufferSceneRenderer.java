/*
 * Draws a paint plan into a framebuffer of the given size, using a plan renderer obtained lazily
 * from ClientFontServices. The draw is clipped to the current GL scissor box, and the caller's
 * viewport is restored afterwards. Video submissions from each drawn plan are staged in
 * GlVideoSubmissions, then completed at once, held until completePresentation when deferred, or
 * dropped by discardPresentation. close releases the staged submissions, the plan renderer and the
 * video resources in that order.
 */
package club.jalsavex.uilib.host.client.font;

import club.jalsavex.uilib.host.client.gl.GlApi;
import club.jalsavex.uilib.host.client.gl.GlPaintPlanRenderer;
import club.jalsavex.uilib.host.client.gl.GlVideoResources;
import club.jalsavex.uilib.host.client.gl.GlVideoSubmissions;
import club.jalsavex.uilib.host.client.image.ClientImageServices;
import club.jalsavex.uilib.ui.media.MediaPresentation;
import club.jalsavex.uilib.ui.media.MediaService;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.paint.PaintPlan;

import java.util.List;
import java.util.Objects;

/**
 * Replays paint plans into a framebuffer of explicit size and stages their video presentations.
 */
public final class FramebufferSceneRenderer implements AutoCloseable {
    private static final int GL_VIEWPORT = 2978;
    private static final int GL_SCISSOR_BOX = 3088;
    private static final int GL_SCISSOR_TEST = 3089;

    private final ClientFontServices owner;
    private final ClientImageServices images;
    private final GlVideoResources videos;
    private final boolean deferredPresentation;
    private final GlVideoSubmissions submissions = new GlVideoSubmissions(16);
    /**
     * Created on the first replay with a positive size and reused until close hands it back to
     * owner.
     */
    private GlPaintPlanRenderer renderer;
    private boolean closed;

    public FramebufferSceneRenderer(ClientFontServices owner) {
        this(owner, null);
    }

    public FramebufferSceneRenderer(ClientFontServices owner, ClientImageServices images) {
        this(owner, images, null, false);
    }

    public FramebufferSceneRenderer(ClientFontServices owner, ClientImageServices images,
            MediaService media, boolean deferredPresentation) {
        this.owner = Objects.requireNonNull(owner, "owner");
        this.images = images;
        // Video resources exist only when a media service is given; without them mediaResources
        // reports EMPTY.
        videos = media == null ? null : new GlVideoResources(owner.gl(), media);
        this.deferredPresentation = deferredPresentation;
    }

    /** Replays the plan and stages its video submissions; on failure the staged ones are discarded. */
    public void replay(PaintPlan plan, int width, int height) {
        if (closed) {
            throw new IllegalStateException("screen renderer已关闭");
        }
        // Ready work is pumped before the size check, so even a zero-sized replay still pumps.
        owner.pumpReady();
        if (width <= 0 || height <= 0) {
            return;
        }
        if (renderer == null) {
            renderer = owner.createPlanRenderer(images == null ? null : images.textures(), videos);
        }
        GlApi gl = owner.gl();
        // Reads the scissor box and viewport before drawing; the saved viewport is written back
        // afterwards.
        int[] scissor = new int[4];
        int[] viewport = new int[4];
        gl.glGetIntegerv(GL_SCISSOR_BOX, scissor);
        gl.glGetIntegerv(GL_VIEWPORT, viewport);
        // With width 800, height 600 and scissor box {10, 20, 100, 50}, the clip is x 10, y 530,
        // width 100, height 50; with scissor disabled it is the whole framebuffer.
        LayoutBox visible = FramebufferCoordinates.viewportClip(
                width, height, gl.glIsEnabled(GL_SCISSOR_TEST), scissor);
        try {
            try (GlPaintPlanRenderer.Prepared prepared =
                    owner.prepare(renderer, plan, visible)) {
                // The finally block restores the saved viewport even when rendering throws.
                gl.glViewport(0, 0, width, height);
                try {
                    prepared.render(
                            FramebufferCoordinates.orthographic(width, height), height, false);
                } finally {
                    gl.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
                }
                // Submissions are taken while prepared is still open and only after rendering
                // succeeded.
                submissions.add(prepared.takeVideoSubmissions());
            }
            if (!deferredPresentation) {
                // Without deferral the presentation completes right after drawing.
                completePresentation(System.nanoTime());
            }
        } catch (RuntimeException | Error failure) {
            // Any failure discards what is staged and then rethrows the original, with a discard
            // failure attached as suppressed.
            try {
                discardPresentation();
            } catch (Throwable next) {
                if (next != failure) {
                    failure.addSuppressed(next);
                }
            }
            throw failure;
        }
    }

    /** Publishes media submitted by the latest frame only after its framebuffer was presented. */
    public List<MediaPresentation> completePresentation(long sampledNanos) {
        if (closed) {
            throw new IllegalStateException("screen renderer已关闭");
        }
        return submissions.complete(sampledNanos);
    }

    /** Releases staged media presentations when the visible framebuffer will not be presented. */
    public void discardPresentation() {
        // Unlike completePresentation, this has no closed check.
        submissions.close();
    }

    public int pendingPresentations() {
        return submissions.pendingCount();
    }

    public GlVideoResources.Snapshot mediaResources() {
        return videos == null ? GlVideoResources.Snapshot.EMPTY : videos.snapshot();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Marked closed before releasing, so a later close does not try a failing release again.
        closed = true;
        Throwable failure = null;
        // Every resource is closed even if an earlier one throws; the lambda reads renderer when
        // it runs, and a null videos entry is skipped.
        AutoCloseable[] resources = {
            submissions,
            () -> {
                if (renderer != null) {
                    owner.releasePlanRenderer(renderer);
                }
            },
            videos
        };
        for (AutoCloseable resource : resources) {
            if (resource == null) {
                continue;
            }
            try {
                resource.close();
            } catch (Throwable next) {
                if (failure == null) {
                    failure = next;
                } else if (failure != next) {
                    failure.addSuppressed(next);
                }
            }
        }
        // The first failure is rethrown with its type kept and later ones suppressed; a checked
        // one is wrapped.
        if (failure instanceof Error) {
            throw (Error) failure;
        }
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
        if (failure != null) {
            throw new IllegalStateException("framebuffer资源释放失败", failure);
        }
    }
}
