/*
 * Prepares font resources on a single daemon worker. Each Sources holds one baseline future built
 * from its builtins, and each prepare call chains a stage onto it that resolves the declared
 * candidates and selects them from that baseline. Request methods and the first close must run on
 * the thread that created the instance. The latest request is remembered by Sources identity and
 * declarations, so a repeat returns the same future until validate, applied or close clears it.
 */
package club.jalsavex.uilib.host.client.font;

import club.jalsavex.uilib.ui.scene.text.font.FontCandidateConfiguration;
import club.jalsavex.uilib.ui.scene.text.font.FontFamilyResolver;
import club.jalsavex.uilib.ui.scene.text.font.FontResources;
import club.jalsavex.uilib.ui.scene.text.font.FontSource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 后台发现并准备文件字体。
 */
public final class FontResourcePreparation implements AutoCloseable {
    /**
     * The prepared future is created at most once per instance and then shared by every request
     * made with it.
     */
    public static final class Sources {
        private CompletableFuture<FontResources> prepared;
        public final ClassLoader loader;
        public final long revision;
        public final List<FontSource> builtins;
        /** Transient resources live only until the asynchronous prepared baseline completes. */
        private final AutoCloseable preparationStreams;

        public Sources(ClassLoader loader, long revision, List<FontSource> builtins) {
            this(loader, revision, builtins, null);
        }

        public Sources(ClassLoader loader, long revision, List<FontSource> builtins,
                AutoCloseable preparationStreams) {
            this.preparationStreams = preparationStreams;
            this.loader = Objects.requireNonNull(loader, "loader");
            this.revision = revision;
            this.builtins = Collections.unmodifiableList(new ArrayList<>(builtins));
        }
    }

    /**
     * Seeds an already completed baseline, so prepare never schedules the builtin preparation for
     * these sources.
     */
    public static Sources preparedSources(ClassLoader loader, FontResources prepared,
            List<FontSource> builtins) {
        Sources sources = new Sources(loader, prepared.revision, builtins);
        sources.prepared = CompletableFuture.completedFuture(prepared);
        return sources;
    }

    private final Thread owner = Thread.currentThread();
    /**
     * One thread runs the baseline and selection stages one after another in submission order; as
     * a daemon it does not keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(action -> {
        Thread thread = new Thread(action, "uilib-font-resources");
        thread.setDaemon(true);
        return thread;
    });

    // 这些字段共同记录最近一次请求。
    private Sources requestedSources;
    private List<String> requestedDeclarations;
    private CompletableFuture<FontResources> requested;
    private boolean closed;

    public Executor executor() {
        check();
        return worker;
    }

    private void check() {
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("字体准备请求必须在owner线程递交");
        }
        if (closed) {
            throw new IllegalStateException("字体准备owner已关闭");
        }
    }

    /**
     * Clears the remembered request first, so a new selection future is built even for identical
     * inputs; the sources' baseline is still reused.
     */
    public CompletableFuture<FontResources> validate(Sources sources, List<String> declarations,
            List<Path> directories) {
        check();
        requestedSources = null;
        requestedDeclarations = null;
        requested = null;
        return prepare(sources, declarations, directories);
    }

    public void applied(Sources sources, List<String> declarations) {
        check();
        // Forgets the request only when it is the current one, compared by sources identity and
        // declaration equality; a stale result leaves it in place.
        if (sources == requestedSources && declarations.equals(requestedDeclarations)) {
            requestedSources = null;
            requestedDeclarations = null;
            requested = null;
        }
    }

    public CompletableFuture<FontResources> prepare(Sources sources, List<String> declarations,
            List<Path> directories) {
            check();
            // Directories are not part of this match, so the same sources and declarations with
            // other directories return the earlier future.
            if (sources == requestedSources && declarations.equals(requestedDeclarations)) {
                return requested;
            }
            if (sources.prepared == null) {
                sources.prepared = CompletableFuture.supplyAsync(() -> {
                    try {
                        // The preparation streams, possibly null, are closed once the baseline is
                        // built; a checked failure from closing becomes IllegalStateException,
                        // while runtime failures pass through unchanged.
                        try (AutoCloseable streams = sources.preparationStreams) {
                            return FontResources.prepare(sources.loader, sources.revision,
                                    sources.builtins, sources.builtins);
                        }
                    } catch (RuntimeException | Error failure) {
                        throw failure;
                    } catch (Exception failure) {
                        throw new IllegalStateException("字体来源准备关闭失败", failure);
                    }
                }, worker);
            }
            // Copied on the owner thread so later changes to the caller's lists cannot reach the
            // worker stage.
            List<String> values = Collections.unmodifiableList(new ArrayList<>(declarations));
            List<Path> available = Collections.unmodifiableList(new ArrayList<>(directories));
            requestedSources = sources;
            requestedDeclarations = values;
            // Runs on the worker after the baseline; if the baseline failed, this future fails
            // with it.
            requested = sources.prepared.thenApplyAsync(base -> {
                try {
                    List<Path> files = new ArrayList<>();
                    for (String path : FontCandidateConfiguration.files(values)) {
                        files.add(Paths.get(path));
                    }
                FontFamilyResolver resolver = new FontFamilyResolver(files, available, sources.revision,
                        System.err::println);
                // Each candidate gets an id from its position, so position 2 yields system-file-2.
                List<FontSource> selected = FontCandidateConfiguration.resolve(values, sources.builtins,
                    (candidate, position) -> resolver.family(Paths.get(candidate), "system-file-" + position));
                return base.select(selected);
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }, worker);
        return requested;
    }

    @Override
    public void close() {
        // A repeated close returns before the thread check, so only the first call must come from
        // the owner thread.
        if (closed) {
            return;
        }
        check();
        closed = true;
        requested = null;
        requestedSources = null;
        requestedDeclarations = null;
        // Queued stages still run to completion; awaitClose waits for them and does no thread
        // check.
        worker.shutdown();
    }

    public boolean awaitClose(long timeoutMillis) throws InterruptedException {
        return worker.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
