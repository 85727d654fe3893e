/*
 * Builds and tears down the font, image and configuration services of an embedded scene, moving
 * work between a background executor and the thread that created the container. Asynchronous
 * completions are queued through postOwner and run only when that thread calls pumpResources,
 * while reactive work goes through the domain, whose executor runs inline on the owner thread and
 * queues from any other thread. Initialization reads or creates the settings file, prepares fonts
 * from the stored candidates, then builds the font and image services and the configuration
 * objects before completing ready. Each acquired resource is pushed onto a stack that close
 * unwinds in reverse. Later candidate changes and resource reloads go through applyFonts, where
 * only the newest request may publish.
 */
package club.jalsavex.uilib.host.embedded;

import club.jalsavex.uilib.host.client.font.ClientFontServices;
import club.jalsavex.uilib.host.client.font.FontResourcePreparation;
import club.jalsavex.uilib.host.client.gl.GlApi;
import club.jalsavex.uilib.host.client.gl.GlProgramProvider;
import club.jalsavex.uilib.host.client.image.ClientImageServices;
import club.jalsavex.uilib.host.client.image.JavaImageLoader;
import club.jalsavex.uilib.ui.config.ConfigDocument;
import club.jalsavex.uilib.ui.config.ConfigKey;
import club.jalsavex.uilib.ui.config.ConfigSchema;
import club.jalsavex.uilib.ui.config.ConfigSession;
import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.scene.control.ScrollConfiguration;
import club.jalsavex.uilib.ui.scene.control.ThemeConfiguration;
import club.jalsavex.uilib.ui.scene.image.ImageService;
import club.jalsavex.uilib.ui.scene.image.SharedImageService;
import club.jalsavex.uilib.ui.scene.text.font.FontCandidateConfiguration;
import club.jalsavex.uilib.ui.scene.text.font.FontResources;
import club.jalsavex.uilib.ui.scene.text.font.FontSource;
import club.jalsavex.uilib.ui.scene.text.font.FontTextService;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.FontEngine;
import club.jalsavex.uilib.ui.settings.SettingsConfiguration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Lifecycle container for embedded scene services.
 *
 */
public final class EmbeddedSceneServices implements AutoCloseable {
    /** Font sources supplied by the host for each resource generation. */
    public interface FontSources {
        /** Lists the font sources for a resource generation. */
        List<FontSource> forGeneration(long resourceRevision) throws IOException;

        /** Called on the owner thread before a new resource generation is captured. */
        default void resourcesReloaded() {
        }

        /**
         * The default uses the class loader of FontTextService and lists the sources for the same
         * revision; the implementation built by the short open overload overrides it to use the
         * caller's class loader instead.
         */
        default FontResourcePreparation.Sources capture(long resourceRevision) throws IOException {
            return new FontResourcePreparation.Sources(
                FontTextService.class.getClassLoader(),
                resourceRevision,
                forGeneration(resourceRevision)
            );
        }
    }

    /**
     * Captured at construction; pumpResources, close, resourcesReloaded and every accessor guarded
     * by requireReady compare against this thread.
     */
    private final Thread owner = Thread.currentThread();
    /**
     * Concurrent queue because postOwner adds from executor threads while the owner polls in
     * pumpResources.
     */
    private final ConcurrentLinkedQueue<Runnable> ownerActions = new ConcurrentLinkedQueue<>();
    /**
     * Routing the domain through executeOwner means reactive work scheduled off the owner thread
     * waits for the next pump.
     */
    private final ReactiveDomain domain = new ReactiveDomain(this::executeOwner);
    /**
     * Cleanup stack: later services are pushed later and therefore closed first. The preparation
     * is always the bottom entry, pushed in the constructor.
     */
    private final Deque<AutoCloseable> resources = new ArrayDeque<>();
    private final FontResourcePreparation preparation = new FontResourcePreparation();
    /**
     * Completes normally only after the domain-side setup has run; completes exceptionally on a
     * setup failure, and close cancels it if still pending.
     */
    private final CompletableFuture<Void> ready = new CompletableFuture<>();
    private final FontSources fontSources;
    private FontResourcePreparation.Sources sources;
    private FontResources publishedFonts;
    private ClientFontServices fonts;
    private ClientImageServices images;
    private ConfigSession configuration;
    private ConfigKey<List<String>> candidates;
    private SettingsConfiguration settings;
    private ThemeConfiguration themes;
    private ScrollConfiguration scroll;
    /**
     * The initial capture uses revision 1. resourceRevision is pre-incremented on each reload, so
     * the first reload captures generation 2. applyFonts later overwrites revision with the
     * published preparation's revision.
     */
    private long revision = 1;
    private long resourceRevision = 1;
    /**
     * Incremented by every applyFonts call; a request whose number no longer equals this value is
     * stale and is cancelled.
     */
    private long fontRequest;
    /**
     * Pending font updates, kept so close can cancel them; each completion removes itself once
     * done.
     */
    private final Set<CompletableFuture<Void>> fontUpdates = new LinkedHashSet<>();
    /**
     * Volatile because postOwner and executeOwner read it from non-owner threads; closing is only
     * written on the owner and marks the teardown phase.
     */
    private volatile boolean closed;
    private boolean closing;

    private EmbeddedSceneServices(FontSources sources) {
        this.fontSources = Objects.requireNonNull(sources, "fontSources");
        // Pushed first so the preparation is closed last, after everything built from its results.
        resources.push(preparation);
    }

    /**
     * Creates a font service container using the default font sources of the given class loader.
     *
     * @param settings the file that persists the user settings
     * @param fontClassLoader the classloader that provides default font resources
     * @param fontEngine font engine
     * @param gl GL 接口
     * @param imageResources 图像资源列表
     * @return a disposable embedded resource container
     * @throws IOException if the font sources cannot be captured
     */
    public static EmbeddedSceneServices open(Path settings, ClassLoader fontClassLoader, FontEngine fontEngine,
                                             GlApi gl, JavaImageLoader.Resources imageResources)
            throws IOException {
        return open(settings, fontClassLoader, fontEngine, gl, imageResources,
            new FontSources() {
                @Override public List<FontSource> forGeneration(long resourceRevision) throws IOException {
                    return FontTextService.defaultSources(fontClassLoader, resourceRevision);
                }

                @Override public FontResourcePreparation.Sources capture(long resourceRevision) throws IOException {
                    return new FontResourcePreparation.Sources(fontClassLoader, resourceRevision,
                        forGeneration(resourceRevision));
                }
            });
    }

    /** Creates a font service container using custom font sources. */
    public static EmbeddedSceneServices open(Path settings, ClassLoader fontClassLoader, FontEngine fontEngine,
                                             GlApi gl, JavaImageLoader.Resources imageResources,
                                             FontSources fontSources) throws IOException {
        // If initialization throws, the partly built container is closed and the original failure
        // rethrown. Failures that occur after initialize returns reach the caller through ready
        // instead.
        EmbeddedSceneServices result = new EmbeddedSceneServices(fontSources);
        try {
            result.initialize(settings.toAbsolutePath().normalize(), fontEngine, gl, imageResources);
            return result;
        } catch (IOException | RuntimeException | Error failure) {
            try {
                result.close();
            } catch (Throwable cleanup) {
                // Guards against addSuppressed on the same throwable, which would throw
                // IllegalArgumentException.
                if (cleanup != failure) {
                    failure.addSuppressed(cleanup);
                }
            }
            throw failure;
        }
    }

    private void initialize(Path path, FontEngine fontEngine, GlApi gl,
                            JavaImageLoader.Resources imageResources) throws IOException {
        // The builtins of the first capture define the candidate key and thus the schema of the
        // settings file.
        sources = fontSources.capture(revision);
        List<FontSource> builtins = sources.builtins;
        candidates = FontCandidateConfiguration.key(builtins);
        ConfigSchema schema = ConfigSchema.of(candidates, ThemeConfiguration.KEY, ScrollConfiguration.KEY);
        // Starts a preparation with the default candidates before the settings file is read.
        preparation.prepare(sources, FontCandidateConfiguration.defaults(builtins),
            Collections.<Path>emptyList());
        // File access runs on the preparation executor. A missing file is replaced by defaults,
        // creating parent directories first; IOException is wrapped so it can leave the supplier.
        CompletableFuture.supplyAsync(() -> {
            try {
                if (Files.exists(path)) {
                    return ConfigDocument.read(schema, path);
                }
                ConfigDocument defaults = ConfigDocument.defaults(schema);
                if (path.getParent() != null) {
                    Files.createDirectories(path.getParent());
                }
                defaults.write(path);
                return defaults;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, preparation.executor())
            .whenComplete((document, failure) -> postOwner(() -> {
                // Once closing, results are dropped; close has already cancelled ready.
                if (closed || closing) {
                    return;
                }
                if (failure != null) {
                    ready.completeExceptionally(failure);
                    // Throwing here propagates out of the pumpResources call that ran this action.
                    throw resourceFailure(failure);
                }
                // Prepares again, this time with the candidates stored in the settings document.
                preparation.prepare(sources, document.get(candidates), Collections.<Path>emptyList())
                    .whenComplete((prepared, error) -> postOwner(() -> {
                        if (closed || closing) {
                            return;
                        }
                        if (error != null) {
                            ready.completeExceptionally(error);
                            throw resourceFailure(error);
                        }
                        try {
                            fonts = new ClientFontServices(prepared, ClientFontServices.Settings.defaults(),
                                    false, fontEngine, gl, GlProgramProvider.NONE);
                            // The cleanup is pushed right after creation so a failure while
                            // building images still releases the font service.
                            resources.push(this::closeFonts);
                            publishedFonts = prepared;
                            images = new ClientImageServices(gl, new JavaImageLoader(imageResources,
                                JavaImageLoader.Budget.defaults()), SharedImageService.Budget.defaults());
                            resources.push(this::closeImages);
                            // Configuration objects are created inside the reactive domain; if the
                            // domain rejects the task, the handler fails ready.
                            domain.enqueue(() -> {
                                if (closed || closing) {
                                    ready.cancel(false);
                                    return;
                                }
                                Owner root = domain.owner();
                                // Pushed after images, so the root owner is closed through the
                                // domain before the image and font services.
                                resources.push(() -> domain.execute(root::close));
                                configuration = new ConfigSession(domain, schema);
                                configuration.publish(document);
                                themes = new ThemeConfiguration(domain, configuration, root);
                                scroll = new ScrollConfiguration(domain, configuration, root);
                                // Settings get validateFonts for asynchronous candidate checks and
                                // this container's resourcesReloaded as its reload callback.
                                settings = SettingsConfiguration.withAsyncValidation(domain, configuration,
                                    candidates, null, path, FontCandidateConfiguration.defaults(builtins),
                                    this::validateFonts, this::resourcesReloaded);
                                // Effect registered under root that hands the configured candidate
                                // list to applyFonts.
                                domain.effect(root, () -> applyFonts(configuration.get(candidates)));
                                // ready completes in deferred cleanup, after the current domain
                                // work has finished.
                                domain.deferCleanup(() -> ready.complete(null));
                            }, ready::completeExceptionally);
                        } catch (RuntimeException | Error publishFailure) {
                            ready.completeExceptionally(publishFailure);
                            // ready is failed first, then the error is rethrown out of the pump.
                            throw publishFailure;
                        }
                    }));
            }));
    }

    /**
     * Unlike executeOwner, this never runs the action inline, even on the owner thread; it always
     * waits for a pump.
     */
    private void postOwner(Runnable action) {
        if (closed) {
            return;
        }
        ownerActions.add(action);
        // 关闭清空和发布追加存在竞态；追加后若已关闭，则自行撤销刚才的动作。
        if (closed) {
            ownerActions.remove(action);
        }
    }

    private void executeOwner(Runnable action) {
        if (closed) {
            return;
        }
        if (Thread.currentThread() == owner) {
            action.run();
            return;
        }
        ownerActions.add(action);
        if (closed) {
            ownerActions.remove(action);
        }
    }

    /** Pump resource loading and font publishing actions submitted to the owner thread. */
    public void pumpResources() {
        // The pump drains until the queue is empty, including actions added while draining. An
        // exception from an action stops the loop and leaves the remaining actions queued.
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("\u5d4c\u5165\u8d44\u6e90\u5fc5\u987b\u7531owner\u7ebf\u7a0b\u63a8\u8fdb");
        }
        if (closed) {
            return;
        }
        for (Runnable action; (action = ownerActions.poll()) != null; ) {
            action.run();
        }
    }

    /** Completes once resources are loaded and published to the owner. */
    public CompletableFuture<Void> ready() {
        return ready;
    }

    private void requireReady() {
        // Example: before the pumped setup runs, fonts is null and this throws; after close
        // cancels ready, isCompletedExceptionally is true and it also throws.
        if (Thread.currentThread() != owner || fonts == null || !ready.isDone()
                || ready.isCompletedExceptionally() || closed) {
            throw new IllegalStateException("\u5d4c\u5165\u8d44\u6e90\u5c1a\u672a\u5728owner\u53d1\u5e03\u6216\u5df2\u5173\u95ed");
        }
    }

    /** Returns the reactive domain driven on the owner thread. */
    public ReactiveDomain domain() {
        // Not guarded by requireReady, so the domain is reachable before resources are published.
        return domain;
    }

    /** Returns the published font service. Unpublished resources will throw an exception. */
    public ClientFontServices fonts() {
        requireReady();
        return fonts;
    }

    /** Returns settings configuration. Unpublished resources will throw an exception. */
    public SettingsConfiguration settings() {
        requireReady();
        return settings;
    }

    /** Returns the theme configuration. Unpublished resources will throw an exception. */
    public ThemeConfiguration themes() {
        requireReady();
        return themes;
    }

    /** Returns scrolling configuration. Unpublished resources will throw an exception. */
    public ScrollConfiguration scroll() {
        requireReady();
        return scroll;
    }

    /** Returns the shared image service. Publication and owner access are required. */
    public ImageService images() {
        requireReady();
        return images.images();
    }

    ClientImageServices clientImages() {
        requireReady();
        return images;
    }

    private CompletableFuture<Void> validateFonts(List<String> candidates) {
        // Only validates the candidate list against the current sources and discards the result;
        // nothing is published.
        return preparation.validate(sources, candidates, Collections.<Path>emptyList()).thenApply(result -> null);
    }

    /** 只有最新的请求会发布字体，过期请求被取消。 */
    private CompletableFuture<Void> applyFonts(List<String> candidates) {
        // Example: calls with lists A then B take requests 1 and 2; when A's preparation finishes,
        // fontRequest is 2, so A's completion is cancelled and only B can publish.
        long request = ++fontRequest;
        CompletableFuture<Void> completion = new CompletableFuture<>();
        fontUpdates.add(completion);
        completion.whenComplete((result, failure) -> fontUpdates.remove(completion));
        // Captured now so applied reports the generation actually prepared, even if a reload
        // replaces sources meanwhile.
        FontResourcePreparation.Sources requestedSources = sources;
        preparation.prepare(requestedSources, candidates, Collections.<Path>emptyList())
            .whenComplete((prepared, failure) -> postOwner(() -> {
                // Checked again inside the domain task, because a newer request or close can
                // arrive between the two steps.
                if (closed || closing || request != fontRequest) {
                    completion.cancel(false);
                    return;
                }
                try {
                    domain.enqueue(() -> {
                        if (closed || closing || request != fontRequest) {
                            completion.cancel(false);
                            return;
                        }
                        // A preparation failure is rethrown inside updateResourcesOrThrow, so
                        // settings handle it as a failed resource update.
                        settings.updateResourcesOrThrow(() -> {
                            if (failure != null) {
                                throw resourceFailure(failure);
                            }
                            // An identity check skips the reload when these prepared resources are
                            // already the published ones.
                            if (publishedFonts != prepared) {
                                fonts.reload(prepared);
                                publishedFonts = prepared;
                                revision = prepared.revision;
                            }
                        });
                        // Reached only if the update block returned normally.
                        preparation.applied(requestedSources, candidates);
                        domain.deferCleanup(() -> completion.complete(null));
                    }, completion::completeExceptionally);
                } catch (RuntimeException | Error error) {
                    completion.completeExceptionally(error);
                }
            }));
        return completion;
    }

    /** Handles a client resource reload; must be called on the owner thread. */
    public CompletableFuture<Void> resourcesReloaded() {
        if (Thread.currentThread() != owner || closed || closing) {
            throw new IllegalStateException("\u8d44\u6e90\u91cd\u8f7d\u5fc5\u987b\u5728\u6709\u6548owner\u7ebf\u7a0b\u9012\u4ea4");
        }
        fontSources.resourcesReloaded();
        try {
            // Pre-increment: the first reload captures generation 2. An IOException is wrapped
            // because this method declares no checked exceptions.
            sources = fontSources.capture(++resourceRevision);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        preparation.prepare(sources, FontCandidateConfiguration.defaults(sources.builtins), Collections.<Path>emptyList());
        CompletableFuture<Void> completion = new CompletableFuture<>();
        fontUpdates.add(completion);
        completion.whenComplete((result, failure) -> fontUpdates.remove(completion));
        // Chained on ready, so a reload requested during setup waits for it; a failed setup fails
        // this completion with the same error.
        ready.whenComplete((result, failure) -> postOwner(() -> {
            if (closed || closing) {
                completion.cancel(false);
                return;
            }
            if (failure != null) {
                completion.completeExceptionally(failure);
                return;
            }
            domain.enqueue(() -> {
                if (closed || closing) {
                    completion.cancel(false);
                    return;
                }
                // Images are reloaded before fonts are re-applied with the current candidates.
                images.resourcesReloaded();
                // The outcome of applyFonts is passed through, so a cancelled stale request fails
                // this completion with its CancellationException.
                applyFonts(configuration.get(candidates)).whenComplete((appliedResult, applyFailure) -> {
                    if (applyFailure == null) {
                        completion.complete(null);
                    } else {
                        completion.completeExceptionally(applyFailure);
                    }
                });
            }, completion::completeExceptionally);
        }));
        return completion;
    }

    /**
     * Unwraps nested CompletionException layers. Errors are thrown directly, runtime exceptions
     * returned, and checked ones wrapped; e.g. CompletionException(UncheckedIOException) returns
     * the UncheckedIOException.
     */
    private static RuntimeException resourceFailure(Throwable failure) {
        for (; failure instanceof CompletionException && failure.getCause() != null;
             failure = failure.getCause()) {
        }
        if (failure instanceof Error) {
            throw (Error) failure;
        }
        return failure instanceof RuntimeException ? (RuntimeException) failure
            : new IllegalStateException("\u5b57\u4f53\u8d44\u6e90\u51c6\u5907\u5931\u8d25", failure);
    }

    private void closeFonts() {
        fonts.close();
    }

    private void closeImages() {
        images.close();
    }

    @Override
    public void close() {
        // Idempotent, and a re-entrant call during teardown returns at once.
        if (closed || closing) {
            return;
        }
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("\u5d4c\u5165\u8d44\u6e90\u5fc5\u987b\u5728owner\u7ebf\u7a0b\u7ed3\u675f");
        }
        // Set before anything is cancelled so that queued callbacks see it and back out.
        closing = true;
        if (!ready.isDone()) {
            ready.cancel(false);
        }
        // 关闭期间禁止待发布资源回到已释放的OpenGL持有者。
        for (CompletableFuture<Void> update : new ArrayList<>(fontUpdates)) {
            update.cancel(false);
        }
        Throwable failure = null;
        try {
            // One pump lets queued callbacks observe closing and cancel their completions.
            pumpResources();
        } catch (Throwable pumpFailure) {
            failure = pumpFailure;
        }
        try {
            // Settings are closed through the domain before the resource stack is unwound.
            domain.execute(() -> {
                if (settings != null) {
                    settings.close();
                }
            });
            pumpResources();
        } catch (Throwable cleanupFailure) {
            if (failure == null) {
                failure = cleanupFailure;
            } else if (failure != cleanupFailure) {
                failure.addSuppressed(cleanupFailure);
            }
        }
        // Each release is followed by a pump. The first failure becomes primary and later ones are
        // suppressed onto it.
        while (!resources.isEmpty()) {
            try {
                resources.pop().close();
                pumpResources();
            } catch (Throwable cleanupFailure) {
                if (failure == null) {
                    failure = cleanupFailure;
                } else if (failure != cleanupFailure) {
                    failure.addSuppressed(cleanupFailure);
                }
            }
        }
        // Set only after teardown so pumpResources still drains during close; anything queued
        // after that is discarded.
        closed = true;
        ownerActions.clear();
        if (failure instanceof Error) {
            throw (Error) failure;
        }
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
        if (failure != null) {
            throw new IllegalStateException("\u5d4c\u5165\u5bbf\u4e3b\u8d44\u6e90\u91ca\u653e\u5931\u8d25", failure);
        }
    }
}
