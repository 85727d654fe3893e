/*
 * Opens a page on a reactive domain and returns a handle at once, before the page exists. open
 * enqueues a task that creates the owner scope, runtime, frame pipeline and ScenePageContext and
 * then runs page.build; if that task fails, fail ends the session. Input, semantic queries and
 * inspections that arrive before the pipeline exists are queued behind that task, and queued work
 * rechecks the volatile ended flag so nothing runs after the end. Ending through close or fail
 * retires input once, completes pending semantic and inspection futures, and closes pipeline,
 * runtime and scope.
 */
package club.jalsavex.uilib.ui.scene.host;

import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.input.SceneKeyEvent;
import club.jalsavex.uilib.ui.scene.input.SceneNavigationEvent;
import club.jalsavex.uilib.ui.scene.input.ScenePointerEvent;
import club.jalsavex.uilib.ui.scene.inspection.SceneInspectionSnapshot;
import club.jalsavex.uilib.ui.scene.runtime.SceneRuntime;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticRequest;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** 页面会话：正常关闭与异步失败都会释放页面的生命周期资源。 */
public final class ScenePageSession implements AutoCloseable {
    private final ReactiveDomain domain;
    /**
     * Set to true by close or fail and never reset; queued tasks and wrapped fallbacks read it to
     * skip work once the page has ended.
     */
    private volatile boolean ended;
    /**
     * Null until the open task runs and again after release, which is why runtime() and pipeline()
     * throw in both states.
     */
    private volatile SceneRuntime runtime;
    private volatile SceneFramePipeline pipeline;
    private Owner scope;
    /**
     * Cleared on first use, so the callback runs at most once across close and fail.
     */
    private Consumer<ScenePageSession> retireInput;
    /**
     * Semantic completions not yet handed to the pipeline; each is removed when its future
     * completes or just before the pipeline takes it over.
     */
    private final Set<SceneSemanticCompletion> semanticRequests =
            Collections.synchronizedSet(new HashSet<>());
    /**
     * Inspection futures still outstanding; each removes itself on completion, and close or fail
     * completes whatever remains.
     */
    private final Set<CompletableFuture<SceneInspectionSnapshot>> inspections =
            Collections.synchronizedSet(new HashSet<>());

    private ScenePageSession(ReactiveDomain domain, Consumer<ScenePageSession> retireInput) {
        this.domain = domain;
        this.retireInput = retireInput;
    }

    /** 在异步调度域中创建页面并返回立即可用的生命周期句柄。 */
    public static ScenePageSession open(
            ReactiveDomain domain, SceneHost host, SceneTextMeasurer text, ScenePage page) {
        return open(domain, host, text, page, ignored -> {});
    }

    /** 创建页面；retireInput 在页面结束时最多调用一次。 */
    public static ScenePageSession open(
            ReactiveDomain domain,
            SceneHost host,
            SceneTextMeasurer text,
            ScenePage page,
            Consumer<ScenePageSession> retireInput) {
        Objects.requireNonNull(domain, "domain");
        Objects.requireNonNull(host, "host");
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(page, "page");
        ScenePageSession session =
                new ScenePageSession(domain, Objects.requireNonNull(retireInput, "retireInput"));
        domain.enqueue(
                () -> {
                    // A session closed before this task runs builds nothing.
                    if (session.ended) {
                        return;
                    }
                    // Order matters: the runtime needs the host size before the pipeline wraps it,
                    // and the inspection supplier is installed before page.build so page code may
                    // call inspect().
                    session.scope = domain.owner();
                    session.runtime = new SceneRuntime(domain);
                    session.runtime.prepareViewport(host.width(), host.height());
                    session.pipeline = new SceneFramePipeline(session.runtime, host, text);
                    ScenePageContext context =
                            new ScenePageContext(
                                    domain,
                                    session.scope,
                                    session.runtime,
                                    host.themeConfiguration(),
                                    host.mediaViews(),
                                    host.scrollConfiguration());
                    context.inspection(session::inspect);
                    page.build(context);
                },
                session::fail);
        return session;
    }

    public ReactiveDomain domain() {
        return domain;
    }

    public boolean ended() {
        return ended;
    }

    public SceneRuntime runtime() {
        if (runtime == null) {
            throw new IllegalStateException("页面尚未初始化");
        }
        return runtime;
    }

    public SceneFramePipeline pipeline() {
        if (pipeline == null) {
            throw new IllegalStateException("页面尚未初始化");
        }
        return pipeline;
    }

    /**
     * Drops the action once ended; before the pipeline exists it queues the action behind the open
     * task and rechecks ended when it runs; otherwise it runs the action immediately.
     */
    private void dispatch(Runnable action) {
        domain.checkDispatch();
        if (ended) {
            return;
        }
        if (pipeline == null) {
            domain.enqueue(
                    () -> {
                        if (!ended) {
                            action.run();
                        }
                    });
        } else {
            action.run();
        }
    }

    /**
     * 查询页面语义。
     *
     * <p>请求可在页面初始化之前发起；页面已结束时以 {@link SceneSemanticRequest.Result#CLOSED} 完成。
     */
    public CompletableFuture<SceneSemanticRequest.Result> semantic(SceneSemanticRequest request) {
        return enqueueSemantic(request, null);
    }

    /** 附带完成通知的语义查询。 */
    public CompletableFuture<SceneSemanticRequest.Result> semantic(
            SceneSemanticRequest request,
            BiConsumer<SceneSemanticRequest.Result, Throwable> completion) {
        return enqueueSemantic(request, Objects.requireNonNull(completion, "完成通知"));
    }

    private CompletableFuture<SceneSemanticRequest.Result> enqueueSemantic(
            SceneSemanticRequest request,
            BiConsumer<SceneSemanticRequest.Result, Throwable> callback) {
        domain.checkDispatch();
        Objects.requireNonNull(request, "语义请求");
        SceneSemanticCompletion result = new SceneSemanticCompletion(new CompletableFuture<>(), callback);
        semanticRequests.add(result);
        // Tracking lets close and fail finish the request if the page ends before it reaches the
        // pipeline.
        result.future.whenComplete((value, error) -> semanticRequests.remove(result));
        Runnable enqueue =
                () -> {
                    if (ended) {
                        result.finish(SceneSemanticRequest.Result.CLOSED, null);
                    } else {
                        // Once handed to the pipeline the request is no longer tracked here, so
                        // finishSemanticRequests will not complete it.
                        semanticRequests.remove(result);
                        pipeline().semantic(request, result);
                    }
                };
        // Queued only while the page is still being built; an ended session answers CLOSED at
        // once, and a ready one asks the pipeline now. If the queued task fails, the future
        // completes with that failure.
        if (pipeline == null && !ended) {
            domain.enqueue(enqueue, failure -> result.finish(null, failure));
        } else {
            enqueue.run();
        }
        return result.future;
    }

    /**
     * Copies under the set's lock because iterating a synchronized set needs it, and finishing
     * removes entries through whenComplete. With no failure each request gets CLOSED and the first
     * callback exception is thrown after all are tried, later ones suppressed onto it: callbacks
     * throwing X then Y throw X carrying Y. With a failure, callback exceptions are suppressed
     * onto that failure and nothing is thrown.
     */
    private void finishSemanticRequests(Throwable failure) {
        List<SceneSemanticCompletion> pending;
        synchronized (semanticRequests) {
            pending = new ArrayList<>(semanticRequests);
        }
        Throwable first = failure;
        for (SceneSemanticCompletion result : pending) {
            try {
                result.finish(
                        failure == null ? SceneSemanticRequest.Result.CLOSED : null,
                        failure);
            } catch (RuntimeException | Error next) {
                if (first == null) {
                    first = next;
                } else if (first != next) {
                    first.addSuppressed(next);
                }
            }
        }
        if (failure == null) {
            if (first instanceof Error) {
                throw (Error) first;
            }
            if (first instanceof RuntimeException) {
                throw (RuntimeException) first;
            }
        }
    }

    public CompletableFuture<SceneInspectionSnapshot> inspect() {
        domain.checkDispatch();
        CompletableFuture<SceneInspectionSnapshot> result = new CompletableFuture<>();
        inspections.add(result);
        // Unlike semantic requests, an inspection stays tracked until it completes, even after the
        // pipeline has it.
        result.whenComplete((value, failure) -> inspections.remove(result));
        Runnable request =
                () -> {
                    if (ended) {
                        result.complete(SceneInspectionSnapshot.CLOSED);
                    } else {
                        pipeline().inspect(result);
                    }
                };
        if (pipeline == null && !ended) {
            domain.enqueue(request, result::completeExceptionally);
        } else {
            request.run();
        }
        return result;
    }

    /** 设置页面检查记录的开关来源。 */
    public void inspectionRecording(ReadableSignal<Boolean> source) {
        Objects.requireNonNull(source, "检查记录来源");
        // Goes through dispatch so it waits for the pipeline, then runs via domain.execute and
        // checks ended again before touching the runtime.
        dispatch(
                () ->
                        domain.execute(
                                () -> {
                                    if (!ended) {
                                        runtime().inspectionRecording(source);
                                    }
                                }));
    }

    /**
     * Copies and clears under the lock, then completes outside it so completion callbacks never
     * run while the lock is held.
     */
    private void finishInspections(Throwable failure) {
        List<CompletableFuture<SceneInspectionSnapshot>> pending;
        synchronized (inspections) {
            pending = new ArrayList<>(inspections);
            inspections.clear();
        }
        for (CompletableFuture<SceneInspectionSnapshot> result : pending) {
            if (failure == null) {
                result.complete(SceneInspectionSnapshot.CLOSED);
            } else {
                result.completeExceptionally(failure);
            }
        }
    }

    public void pointer(ScenePointerEvent event) {
        Objects.requireNonNull(event, "event");
        dispatch(() -> pipeline().pointer(event));
    }

    public void focusLost() {
        dispatch(() -> pipeline().focusLost());
    }

    public void navigation(SceneNavigationEvent event) {
        Objects.requireNonNull(event, "event");
        dispatch(() -> pipeline().navigation(event));
    }

    public void key(SceneKeyEvent event) {
        key(event, null);
    }

    public void key(SceneKeyEvent event, Runnable fallback) {
        Objects.requireNonNull(event, "event");
        // The fallback is wrapped so it does nothing if the session ended before the pipeline
        // invokes it.
        dispatch(() -> pipeline().key(event, fallback == null ? null : () -> {
            if (!ended) {
                fallback.run();
            }
        }));
    }

    public void edit(SceneEditEvent event) {
        Objects.requireNonNull(event, "event");
        // Passes no fallback, unlike the two-argument form, which requires one.
        dispatch(() -> pipeline().edit(event, null));
    }

    public void edit(SceneEditEvent event, Runnable fallback) {
        Objects.requireNonNull(event, "event");
        Objects.requireNonNull(fallback, "fallback");
        dispatch(() -> pipeline().edit(event, () -> {
            if (!ended) {
                fallback.run();
            }
        }));
    }

    public void editOrNavigate(SceneEditEvent event, SceneNavigationEvent fallback) {
        Objects.requireNonNull(event, "event");
        Objects.requireNonNull(fallback, "fallback");
        dispatch(() -> pipeline().editOrNavigate(event, fallback));
    }

    public void escape(Runnable fallback) {
        Objects.requireNonNull(fallback, "fallback");
        dispatch(() -> pipeline().escape(() -> {
            if (!ended) {
                fallback.run();
            }
        }));
    }

    public void frame() {
        dispatch(() -> pipeline().frame());
    }

    /**
     * Steps run in a fixed order: mark ended, retire input, answer pending inspections and
     * semantic requests with CLOSED, close the pipeline, then defer release to the domain's
     * cleanup. Each step runs even if an earlier one failed; the first failure is kept and later
     * ones are suppressed onto it. A failure from deferCleanup is thrown by itself only when
     * nothing failed before, and a checked throwable from retireInput is wrapped in
     * IllegalStateException.
     */
    @Override
    public void close() {
        domain.checkDispatch();
        if (ended) {
            return;
        }
        ended = true;
        Throwable failure = null;
        try {
            retireInput();
        } catch (Throwable next) {
            failure = next;
        }
        try {
            finishInspections(null);
        } catch (RuntimeException | Error next) {
            if (failure == null) {
                failure = next;
            } else if (next != failure) {
                failure.addSuppressed(next);
            }
        }
        try {
            finishSemanticRequests(null);
        } catch (RuntimeException | Error next) {
            if (failure == null) {
                failure = next;
            } else if (next != failure) {
                failure.addSuppressed(next);
            }
        }
        try {
            if (pipeline != null) {
                pipeline.close();
            }
        } catch (RuntimeException | Error next) {
            if (failure == null) {
                failure = next;
            } else if (next != failure) {
                failure.addSuppressed(next);
            }
        }
        Throwable first = failure;
        try {
            domain.deferCleanup(this::release);
        } catch (RuntimeException | Error next) {
            if (first == null) {
                throw next;
            }
            if (next != first) {
                first.addSuppressed(next);
            }
        }
        if (failure instanceof Error) {
            throw (Error) failure;
        }
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
        if (failure != null) {
            throw new IllegalStateException("页面结束失败", failure);
        }
    }

    private void retireInput() {
        // Reads and clears the field before calling, so a reentrant or later call finds null and
        // does nothing.
        Consumer<ScenePageSession> retiring = retireInput;
        retireInput = null;
        if (retiring != null) {
            retiring.accept(this);
        }
    }

    /**
     * Runs when the open task fails: the same steps as close, but pending futures complete with
     * the original failure and release runs immediately. Every cleanup error is suppressed onto
     * the original, and nothing is thrown from here.
     */
    private void fail(Throwable original) {
        ended = true;
        try {
            retireInput();
        } catch (Throwable cleanup) {
            if (cleanup != original) {
                original.addSuppressed(cleanup);
            }
        }
        try {
            finishSemanticRequests(original);
        } catch (Throwable cleanup) {
            if (cleanup != original) {
                original.addSuppressed(cleanup);
            }
        }
        try {
            finishInspections(original);
        } catch (Throwable cleanup) {
            if (cleanup != original) {
                original.addSuppressed(cleanup);
            }
        }
        try {
            release();
        } catch (Throwable cleanup) {
            if (cleanup != original) {
                original.addSuppressed(cleanup);
            }
        }
    }

    private void release() {
        Throwable failure = null;
        // Fields are cleared before closing so runtime() and pipeline() throw from this point on;
        // closing goes pipeline, runtime, scope, and each is attempted even if an earlier one
        // throws.
        AutoCloseable[] resources = {pipeline, runtime, scope};
        pipeline = null;
        runtime = null;
        scope = null;
        for (AutoCloseable resource : resources) {
            if (resource != null) {
                try {
                    resource.close();
                } catch (Throwable next) {
                    if (failure == null) {
                        failure = next;
                    } else if (next != failure) {
                        failure.addSuppressed(next);
                    }
                }
            }
        }
        if (failure instanceof Error) {
            throw (Error) failure;
        }
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
        if (failure != null) {
            throw new IllegalStateException("页面释放失败", failure);
        }
    }
}
