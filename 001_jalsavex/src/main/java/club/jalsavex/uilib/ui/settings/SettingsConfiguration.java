/*
 * Keeps the settings page, a ConfigSession and one config file in step. Candidate font lists are
 * frozen and passed to a validator. Only after validation finishes does an apply call write all
 * keys to the session, in one setAll on the domain. save and reload do file I/O off the domain in
 * a queue where each operation waits for the previous one to publish, then publish back on the
 * domain, updating the saved baseline and the persisting count. Every outstanding future sits in
 * requests so close can end it with a CancellationException, and async callbacks check the closed
 * flag under the lifecycle lock before returning to the domain.
 */
package club.jalsavex.uilib.ui.settings;

import club.jalsavex.uilib.ui.config.ConfigDocument;
import club.jalsavex.uilib.ui.config.ConfigKey;
import club.jalsavex.uilib.ui.config.ConfigSchema;
import club.jalsavex.uilib.ui.config.ConfigSession;
import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.render.batch.BatchingConfiguration;
import club.jalsavex.uilib.ui.scene.control.ScrollConfiguration;
import club.jalsavex.uilib.ui.scene.control.ThemeConfiguration;
import club.jalsavex.uilib.ui.scene.control.ThemeMode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;

/**
 * 设置页与配置文件之间的事务边界。
 *
 * <p>候选字体先经过验证，再与其余设置一起写入 {@link ConfigSession}；保存和重载按顺序在后台读写文件，
 * 结果回到本域发布。</p>
 */
public final class SettingsConfiguration implements AutoCloseable {
    /** 一份不可变的设置快照。 */
    public static final class Snapshot {
        /** 候选字体族名。 */
        private final List<String> candidates;

        /** Minecraft 字体覆盖开关；没有对应配置键时为 false。 */
        private final boolean replace;

        /** 界面亮暗主题。 */
        private final ThemeMode theme;

        /** 激进批渲染开关。 */
        private final boolean aggressiveBatching;

        /** 一次鼠标滚轮的滚动距离。 */
        private final int scrollStep;

        /**
         * Each shorter constructor delegates to a longer one, filling theme LIGHT, batching false
         * and the scroll key's default step, so every path ends in the five-argument constructor's
         * checks.
         */
        public Snapshot(List<String> candidates, boolean replace) {
            this(candidates, replace, ThemeMode.LIGHT, false);
        }

        public Snapshot(List<String> candidates, boolean replace, ThemeMode theme) {
            this(candidates, replace, theme, false);
        }

        public Snapshot(List<String> candidates, boolean replace, ThemeMode theme, boolean aggressiveBatching) {
            this(candidates, replace, theme, aggressiveBatching,
                    ScrollConfiguration.KEY.defaultValue());
        }

        public Snapshot(
                List<String> candidates,
                boolean replace,
                ThemeMode theme,
                boolean aggressiveBatching,
                int scrollStep) {
            // The step is checked first, so an invalid step throws IllegalArgumentException before
            // the candidate list is copied or the theme is null-checked.
            if (!ScrollConfiguration.validStep(scrollStep)) {
                throw new IllegalArgumentException("滚轮距离必须为正");
            }
            this.scrollStep = scrollStep;
            this.aggressiveBatching = aggressiveBatching;
            // freeze copies the list and rejects a null list or null entry, so later changes to
            // the caller's list do not reach the snapshot and candidates() cannot be modified.
            this.candidates = freeze(candidates);
            this.replace = replace;
            this.theme = Objects.requireNonNull(theme, "theme");
        }

        public List<String> candidates() {
            return candidates;
        }

        public boolean replace() {
            return replace;
        }

        public ThemeMode theme() {
            return theme;
        }

        public boolean aggressiveBatching() {
            return aggressiveBatching;
        }

        public int scrollStep() {
            return scrollStep;
        }

        @Override
        public boolean equals(Object other) {
            // Any object that is not a Snapshot, including null, is unequal.
            if (!(other instanceof Snapshot next)) {
                return false;
            }
            // All five values take part, and candidate lists compare element by element in order,
            // so [A, B] and [B, A] differ; hashCode uses the same five values, so equal snapshots
            // hash alike.
            return replace == next.replace
                    && aggressiveBatching == next.aggressiveBatching
                    && scrollStep == next.scrollStep
                    && theme == next.theme
                    && candidates.equals(next.candidates);
        }

        @Override
        public int hashCode() {
            return Objects.hash(candidates, replace, theme, aggressiveBatching, scrollStep);
        }
    }

    /** 在后台线程运行的文件操作，可能抛出 {@linkplain IOException}。 */
    @FunctionalInterface
    private interface FileOperation {
        /**
         * The returned document goes to fileOperation's publish step: save returns the document it
         * wrote, reload the one it read.
         */
        ConfigDocument run() throws IOException;
    }

    private final ReactiveDomain domain;
    private final ConfigSession session;
    private final ConfigKey<List<String>> fontKey;
    /**
     * May be null when there is no Minecraft override; every read of it is guarded by a null check
     * and falls back to false.
     */
    private final ConfigKey<Boolean> mcKey;
    private final Path path;
    private final List<String> builtins;
    /** 应用前验证候选字体；可同步或异步完成。 */
    private final Function<List<String>, CompletableFuture<Void>> validateCandidates;
    /**
     * Set at construction from current(), and afterwards only by a successful save or reload.
     */
    private final Signal<Snapshot> saved;
    private final Signal<String> resourceError;
    private final Runnable reloadResources;
    /**
     * True while pendingFiles is above zero.
     */
    private final Signal<Boolean> persisting;

    /** 未完成的文件操作数。 */
    private int pendingFiles;

    /** 关闭标志。 */
    private volatile boolean closed;

    /** 与异步回调同步关闭状态。 */
    private final Object lifecycle = new Object();

    /** 所有未完成的请求；关闭时以取消结束。 */
    private final Set<CompletableFuture<?>> requests = new LinkedHashSet<>();

    /** 串行文件操作的队尾。 */
    private CompletableFuture<Void> fileTail = CompletableFuture.completedFuture(null);

    /**
     * Uses a no-op resource reload.
     */
    public SettingsConfiguration(
            ReactiveDomain domain,
            ConfigSession session,
            ConfigKey<List<String>> fontKey,
            ConfigKey<Boolean> mcKey,
            Path path,
            List<String> builtinCandidates,
            Consumer<List<String>> validateCandidates) {
        this(domain, session, fontKey, mcKey, path, builtinCandidates, validateCandidates, () -> {
        });
    }

    /**
     * Wraps the synchronous validator through immediate, so both kinds of validator share one code
     * path.
     */
    public SettingsConfiguration(
            ReactiveDomain domain,
            ConfigSession session,
            ConfigKey<List<String>> fontKey,
            ConfigKey<Boolean> mcKey,
            Path path,
            List<String> builtinCandidates,
            Consumer<List<String>> validateCandidates,
            Runnable reloadResources) {
        this(immediate(validateCandidates), domain, session, fontKey, mcKey, path,
                builtinCandidates, reloadResources);
    }

    /** 使用异步验证器创建。 */
    public static SettingsConfiguration withAsyncValidation(
            ReactiveDomain domain,
            ConfigSession session,
            ConfigKey<List<String>> fontKey,
            ConfigKey<Boolean> mcKey,
            Path path,
            List<String> builtinCandidates,
            Function<List<String>, CompletableFuture<Void>> validateCandidates,
            Runnable reloadResources) {
        // The function is stored unchanged; it must return a non-null future, otherwise
        // validateCandidates ends the request with a NullPointerException.
        return new SettingsConfiguration(validateCandidates, domain, session, fontKey, mcKey, path,
                builtinCandidates, reloadResources);
    }

    private static Function<List<String>, CompletableFuture<Void>> immediate(
            Consumer<List<String>> validator) {
        Objects.requireNonNull(validator, "validateCandidates");
        // The validator runs when the function is applied, and an already completed future means
        // validation passed; a throw from the consumer escapes the function rather than producing
        // a failed future.
        return candidates -> {
            validator.accept(candidates);
            return CompletableFuture.completedFuture(null);
        };
    }

    private SettingsConfiguration(
            Function<List<String>, CompletableFuture<Void>> validateCandidates,
            ReactiveDomain domain,
            ConfigSession session,
            ConfigKey<List<String>> fontKey,
            ConfigKey<Boolean> mcKey,
            Path path,
            List<String> builtinCandidates,
            Runnable reloadResources) {
        this.domain = Objects.requireNonNull(domain, "domain");
        // Access is checked before current() reads the session below.
        domain.checkAccess();
        this.session = Objects.requireNonNull(session, "session");
        this.fontKey = Objects.requireNonNull(fontKey, "fontKey");
        this.mcKey = mcKey;
        this.path = Objects.requireNonNull(path, "path");
        this.builtins = freeze(builtinCandidates);
        this.validateCandidates = Objects.requireNonNull(validateCandidates, "validateCandidates");
        // current() reads session, fontKey and mcKey, which is why those fields are assigned above
        // this line.
        this.saved = domain.signal(current());
        this.resourceError = domain.signal("");
        this.persisting = domain.signal(false);
        this.reloadResources = Objects.requireNonNull(reloadResources, "reloadResources");
    }

    /**
     * Copies before checking the elements, so the check and the stored list see the same contents;
     * a null list fails naming candidates, a null element naming candidate.
     */
    private static List<String> freeze(List<String> values) {
        List<String> copy = new ArrayList<>(Objects.requireNonNull(values, "candidates"));
        for (String value : copy) {
            Objects.requireNonNull(value, "candidate");
        }
        return Collections.unmodifiableList(copy);
    }

    public ReactiveDomain domain() {
        return domain;
    }

    public Path path() {
        return path;
    }

    public List<String> builtinCandidates() {
        return builtins;
    }

    /** 是否有 Minecraft 字体覆盖键。 */
    public boolean hasMinecraft() {
        return mcKey != null;
    }

    /** schema 是否包含批渲染键。 */
    public boolean hasBatching() {
        // Optional keys are detected by schema membership; when a key is absent, current(),
        // snapshot and applyValidated neither read nor write it.
        return session.schema().keys().contains(BatchingConfiguration.KEY);
    }

    /** schema 是否包含滚轮距离键。 */
    public boolean hasScrolling() {
        return session.schema().keys().contains(ScrollConfiguration.KEY);
    }

    public int defaultScrollStep() {
        return ScrollConfiguration.KEY.defaultValue();
    }

    public List<String> defaultCandidates() {
        return fontKey.defaultValue();
    }

    public boolean defaultReplace() {
        // Without an override key the default is false, matching current().
        return mcKey != null && mcKey.defaultValue();
    }

    public ThemeMode defaultTheme() {
        return ThemeConfiguration.KEY.defaultValue();
    }

    public boolean defaultAggressiveBatching() {
        return BatchingConfiguration.KEY
                .defaultValue()
                .booleanValue();
    }

    public Snapshot current() {
        // The theme key is read unconditionally, while batching falls back to false and the scroll
        // step to defaultScrollStep() when absent; a stored step that fails validStep makes this
        // throw IllegalArgumentException.
        return new Snapshot(session.get(fontKey), mcKey != null && session.get(mcKey),
                session.get(ThemeConfiguration.KEY),
                hasBatching() && session.get(BatchingConfiguration.KEY),
                hasScrolling() ? session.get(ScrollConfiguration.KEY) : defaultScrollStep());
    }

    /** 最近一次保存或重载后的基线。 */
    public ReadableSignal<Snapshot> saved() {
        return saved;
    }

    /** 资源更新失败的信息；成功时为空。 */
    public ReadableSignal<String> resourceError() {
        return resourceError;
    }

    /** 执行资源更新，失败记录到 {@link #resourceError()}。 */
    public void updateResources(Runnable update) {
        updateResources(update, false);
    }

    /** 同 {@link #updateResources(Runnable)}，但失败会继续抛出。 */
    public void updateResourcesOrThrow(Runnable update) {
        updateResources(update, true);
    }

    private void updateResources(Runnable update, boolean propagate) {
        domain.checkWrite();
        Objects.requireNonNull(update, "update");
        try {
            update.run();
            // Cleared only on success, so one good update removes the message left by an earlier
            // failure.
            resourceError.set("");
        } catch (RuntimeException failure) {
            String reason = failure.getMessage();
            // A failure without a message falls back to the class's simple name; for example an
            // IllegalStateException with a null message gives the reason IllegalStateException.
            if (reason == null || reason.isEmpty()) {
                reason = failure.getClass().getSimpleName();
            }
            resourceError.set("字体资源更新失败：" + path + " — " + reason);
            // Only RuntimeException is caught; an Error from update passes through without setting
            // resourceError.
            if (propagate) {
                throw failure;
            }
        }
    }

    /** 运行同步或异步验证；结果回到本域完成。 */
    CompletableFuture<Void> validateCandidates(List<String> candidates) {
        domain.checkWrite();
        checkOpen();
        List<String> frozen = freeze(candidates);
        CompletableFuture<Void> result = new CompletableFuture<>();
        // Registered before the validator runs, so close can cancel it while validation is
        // pending.
        requests.add(result);
        try {
            // The validator is invoked inside domain.readOnly; a null future fails requireNonNull,
            // and that or a runtime throw from a synchronous validator lands in the catch below,
            // completing result exceptionally.
            CompletableFuture<Void> preparing = domain.readOnly(() -> Objects.requireNonNull(
                    validateCandidates.apply(frozen), "validation"));
            // This callback may run on whichever thread completes the validator's future.
            preparing.whenComplete((ignored, failure) -> {
                // Checking closed and scheduling under the same lock that close uses to set the
                // flag means close cannot slip in between; once closed, nothing is scheduled and
                // result is left to close's cancellation.
                synchronized (lifecycle) {
                    if (closed) {
                        return;
                    }
                    domain.execute(() -> {
                        // Checked again because close may run after the task was scheduled but
                        // before it runs on the domain.
                        if (closed) {
                            return;
                        }
                        requests.remove(result);
                        if (failure == null) {
                            result.complete(null);
                        } else {
                            result.completeExceptionally(failure);
                        }
                    }, result::completeExceptionally);
                }
            });
        } catch (RuntimeException failure) {
            requests.remove(result);
            result.completeExceptionally(failure);
        }
        return result;
    }

    boolean isClosed() {
        return closed;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("设置配置已关闭");
        }
    }

    /** 幂等关闭，并取消所有未完成的请求。 */
    @Override
    public void close() {
        // Requires write access; repeat calls return early.
        domain.checkWrite();
        if (closed) {
            return;
        }
        synchronized (lifecycle) {
            closed = true;
        }
        // Walks a copy taken before clearing, so callbacks triggered by completing a request
        // cannot disturb the set during the loop.
        CompletableFuture<?>[] pending = requests.toArray(new CompletableFuture<?>[0]);
        requests.clear();
        for (CompletableFuture<?> request : pending) {
            request.completeExceptionally(new CancellationException("设置配置已关闭"));
        }
    }

    public CompletableFuture<Void> apply(
            List<String> candidates,
            boolean replace) {
        // The theme is read from current() at call time, unlike the batching and scroll values in
        // the other overloads, which are read only when the write runs.
        return apply(candidates, replace, current().theme());
    }

    public CompletableFuture<Void> apply(
            List<String> candidates,
            boolean replace,
            ThemeMode theme) {
        // Suppliers let the write read batching and scroll step from the session after validation,
        // so changes made while validation was pending are not replaced by values captured
        // earlier.
        return applySelection(candidates, replace, theme,
                () -> current().aggressiveBatching(),
                () -> current().scrollStep());
    }

    public CompletableFuture<Void> apply(
            List<String> candidates,
            boolean replace,
            ThemeMode theme,
            boolean aggressiveBatching) {
        return applySelection(candidates, replace, theme, () -> aggressiveBatching,
                () -> current().scrollStep());
    }

    /** 验证通过后才写入配置。 */
    public CompletableFuture<Void> apply(
            List<String> candidates,
            boolean replace,
            ThemeMode theme,
            boolean aggressiveBatching,
            int scrollStep) {
        return applySelection(candidates, replace, theme, () -> aggressiveBatching,
                () -> scrollStep);
    }

    private CompletableFuture<Void> applySelection(
            List<String> candidates,
            boolean replace,
            ThemeMode theme,
            BooleanSupplier aggressiveBatching,
            IntSupplier scrollStep) {
        domain.checkWrite();
        checkOpen();
        // Candidates are frozen once here, and the same list is validated and written.
        List<String> frozen = freeze(candidates);
        Objects.requireNonNull(theme, "theme");
        // The caller gets the composed future: a validation failure or cancellation fails it
        // without writing, otherwise it follows the write's result.
        return validateCandidates(frozen).thenCompose(ignored -> {
            CompletableFuture<Void> result = new CompletableFuture<>();
            // The write gets its own entry in requests, so close can also cancel it while it waits
            // in the domain queue.
            requests.add(result);
            domain.enqueue(() -> {
                // After close the task writes nothing and leaves result to close's cancellation.
                if (closed) {
                    return;
                }
                // 在清理阶段移除并完成请求；写入失败时已先以异常结束。
                domain.deferCleanup(() -> {
                    requests.remove(result);
                    result.complete(null);
                });
                try {
                    // Supplier values are taken here, on the domain, just before setAll.
                    applyValidated(
                            frozen,
                            replace,
                            theme,
                            aggressiveBatching.getAsBoolean(),
                            scrollStep.getAsInt());
                } catch (RuntimeException failure) {
                    result.completeExceptionally(failure);
                }
            }, result::completeExceptionally);
            return result;
        });
    }

    void applyValidated(
            List<String> candidates,
            boolean replace,
            ThemeMode theme,
            boolean aggressiveBatching) {
        // Fills the scroll step from the current session state.
        applyValidated(candidates, replace, theme, aggressiveBatching,
                current().scrollStep());
    }

    void applyValidated(
            List<String> candidates,
            boolean replace,
            ThemeMode theme,
            boolean aggressiveBatching,
            int scrollStep) {
        // No validation happens here; callers of this package-private method write the candidates
        // exactly as given.
        domain.checkWrite();
        checkOpen();
        // Example: without an override key and with a schema lacking the batching and scroll keys,
        // updates holds only fontKey and the theme key, in that insertion order.
        Map<ConfigKey<?>, Object> updates = new LinkedHashMap<>();
        updates.put(fontKey, candidates);
        if (mcKey != null) {
            updates.put(mcKey, replace);
        }
        updates.put(ThemeConfiguration.KEY, theme);
        if (hasBatching()) {
            updates.put(BatchingConfiguration.KEY, aggressiveBatching);
        }
        if (hasScrolling()) {
            updates.put(ScrollConfiguration.KEY, scrollStep);
        }
        // 所有键通过一次 setAll 写入。
        session.setAll(updates);
    }

    /** 在后台写文件；完成后更新保存基线。 */
    public CompletableFuture<Void> save() {
        domain.checkWrite();
        checkOpen();
        // Captured on the domain before the background write, so edits made after save() returns
        // are not in this file write.
        ConfigDocument captured = session.snapshot();
        // Built from the same captured document, so saved matches exactly what was written.
        Snapshot baseline = snapshot(captured);
        // saved changes only after the write succeeds; a failed write leaves the baseline as it
        // was.
        return fileOperation(() -> {
            captured.write(path);
            return captured;
        }, written -> saved.set(baseline));
    }

    /** 先读文件再发布；读取失败时当前状态保持不变。 */
    public CompletableFuture<Void> reload() {
        domain.checkWrite();
        checkOpen();
        // Taken on the domain, so the background read does not touch the session.
        ConfigSchema schema = session.schema();
        // A failed read skips this publish step, so the session and saved keep their values.
        return fileOperation(() -> ConfigDocument.read(schema, path), loaded -> {
            // saved and the session change inside one batch, then resources reload; a runtime
            // throw from reloadResources fails the returned future even though the loaded document
            // is already published.
            domain.batch(() -> {
                saved.set(snapshot(loaded));
                session.publish(loaded);
            });
            reloadResources.run();
        });
    }

    /** 有文件操作未完成时为 true。 */
    public ReadableSignal<Boolean> persisting() {
        return persisting;
    }

    private Snapshot snapshot(ConfigDocument document) {
        // Mirrors current() but reads a document, with the same fallbacks for absent keys.
        return new Snapshot(
                document.get(fontKey),
                mcKey != null && document.get(mcKey),
                document.get(ThemeConfiguration.KEY),
                hasBatching() && document.get(BatchingConfiguration.KEY),
                hasScrolling() ? document.get(ScrollConfiguration.KEY) : defaultScrollStep());
    }

    private CompletableFuture<Void> fileOperation(
            FileOperation operation, Consumer<ConfigDocument> publish) {
        // Completed only in the domain cleanup below; registering it lets close cancel it.
        CompletableFuture<Void> settled = new CompletableFuture<>();
        requests.add(settled);
        // Each operation chains on the previous one's settled future, which completes only after
        // publication, so operations run one at a time in call order and each sees the previous
        // one's results.
        CompletableFuture<Void> previous = fileTail;
        // 队尾忽略失败，使后续文件操作照常执行。
        fileTail = settled.handle((ignored, failure) -> null);
        // Counts scheduled operations; the domain task below decrements it and persisting follows
        // it.
        pendingFiles++;
        // Without an executor argument, thenApplyAsync runs the I/O on CompletableFuture's default
        // async executor, off the domain.
        previous.thenApplyAsync(ignored -> {
            // A close that happened while this operation waited in the queue stops it before it
            // touches the file.
            if (closed) {
                throw new CancellationException("设置配置已关闭");
            }
            try {
                return operation.run();
            } catch (IOException failure) {
                // Wrapped so the lambda can throw it; it is unwrapped below.
                throw new CompletionException(failure);
            }
        }).whenComplete((document, failure) -> {
            synchronized (lifecycle) {
                if (closed) {
                    return;
                }
                // A one-element array so the domain task and its failure handler can replace the
                // outcome from inside lambdas; a CompletionException is unwrapped to its cause, so
                // callers see the IOException itself.
                Throwable[] outcome = {
                        failure instanceof CompletionException completion ? completion.getCause() : failure
                };
                domain.enqueue(() -> {
                    if (closed) {
                        return;
                    }
                    // Registered before publish runs, so settled is completed with whatever
                    // outcome holds at cleanup time, including a publish failure recorded below.
                    domain.deferCleanup(() -> {
                        requests.remove(settled);
                        if (outcome[0] == null) {
                            settled.complete(null);
                        } else {
                            settled.completeExceptionally(outcome[0]);
                        }
                    });
                    try {
                        if (outcome[0] == null) {
                            publish.accept(document);
                        }
                    } catch (RuntimeException problem) {
                        outcome[0] = problem;
                    } finally {
                        // Decremented whether publish succeeds or fails; with two queued saves the
                        // count goes 2, then 1 (still persisting), then 0, which sets persisting
                        // to false.
                        persisting.set(--pendingFiles != 0);
                    }
                }, problem -> outcome[0] = problem);
            }
        });
        // Set after scheduling, on the calling domain thread.
        persisting.set(true);
        // Callers get a dependent future, so completing it from outside affects neither settled
        // nor the file queue.
        return settled.<Void>thenApply(ignored -> null);
    }
}
