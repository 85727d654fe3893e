/*
 * Confines reactive state to one thread-bound domain. Work submitted from another thread is queued
 * under a lock and drained on the executor, with the domain installed in a thread-local; work on
 * the domain's own thread runs inline. Each outermost operation first runs the queued effects and
 * then the cleanups registered during it. Batched updates collect observations and notify them
 * once, when the outermost invalidation scope exits. Signals, computed values, effects and
 * observations are created here, and every write is checked against the current domain and against
 * the read-only and computation depths.
 */
package club.jalsavex.uilib.ui.reactive;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** 状态更新的线程边界，同一时刻仅允许一个线程执行业务操作。 */
public final class ReactiveDomain {

    /**
     * Holds the domain whose drain loop is running on this thread; current(), checkAccess and the
     * inline-or-queue choice in execute and enqueue all depend on it.
     */
    private static final ThreadLocal<ReactiveDomain> CURRENT = new ThreadLocal<>();

    private final Executor executor;
    private final ArrayDeque<Runnable> actions = new ArrayDeque<>();
    private final ArrayDeque<Effect> effects = new ArrayDeque<>();
    private final ArrayDeque<Observation> observations = new ArrayDeque<>();
    /**
     * Counts nested invalidate(Runnable) scopes; queued observations are notified only when this
     * returns to zero.
     */
    private int invalidationDepth;
    private boolean drainingObservations;
    /**
     * Guarded by the actions lock and true while a drainActions task is submitted or running, so
     * only one drain is handed to the executor at a time.
     */
    private boolean scheduled;
    /**
     * Counts nested operation calls; effects and cleanups are drained only when it is back to
     * zero.
     */
    private int depth;
    private int readOnlyDepth;
    private boolean drainingEffects;
    private boolean drainingCleanups;
    private final ArrayDeque<Runnable> cleanups = new ArrayDeque<>();
    /**
     * Package-visible for the tracking types; a nonzero computationDepth makes checkWrite fail.
     */
    Tracker tracker;
    int computationDepth;

    public ReactiveDomain(Executor executor) {
        this.executor = Objects.requireNonNull(executor, "executor");
    }

    public static ReactiveDomain direct() {
        return new ReactiveDomain(Runnable::run);
    }

    public static ReactiveDomain current() {
        ReactiveDomain domain = CURRENT.get();
        if (domain == null) {
            throw new IllegalStateException("状态访问不在状态域内");
        }
        return domain;
    }

    /**
     * Lets operation recognise the action and pass its failure to the handler before rethrowing
     * it.
     */
    private static final class FailureBoundary implements Runnable {
        final Runnable action;
        final Consumer<Throwable> failed;

        FailureBoundary(Runnable action, Consumer<Throwable> failed) {
            this.action = action;
            this.failed = failed;
        }

        @Override
        public void run() {
            action.run();
        }
    }

    /** 在本状态域内执行操作，并将本次操作产生的副作用完成传播。 */
    public void execute(Runnable action, Consumer<Throwable> failed) {
        execute(new FailureBoundary(Objects.requireNonNull(action, "action"),
                Objects.requireNonNull(failed, "failed")));
    }

    /**
     * On the domain's own thread the action runs at once as a nested operation; from any other
     * thread it is queued.
     */
    public void execute(Runnable action) {
        Objects.requireNonNull(action, "action");
        if (CURRENT.get() == this) {
            operation(action);
            return;
        }
        enqueue(action);
    }

    /** 跨线程请求进入状态域，出队时执行这一个操作。 */
    public void enqueue(Runnable action) {
        Objects.requireNonNull(action, "action");
        // Queuing from inside the domain counts as a write, so it is refused in read-only or
        // derivation contexts.
        if (CURRENT.get() == this) {
            checkWrite();
        }
        boolean start;
        synchronized (actions) {
            actions.add(action);
            // Only the caller that flips scheduled from false submits a drain; later callers only
            // append to the queue that the running drain will reach.
            start = !scheduled;
            if (start) {
                scheduled = true;
            }
        }
        if (start) {
            // Submitted outside the lock, so a direct executor, which runs drainActions on this
            // same thread, does not hold the actions lock while actions run.
            executor.execute(this::drainActions);
        }
    }

    public void enqueue(Runnable action, Consumer<Throwable> failed) {
        enqueue(new FailureBoundary(Objects.requireNonNull(action, "action"),
                Objects.requireNonNull(failed, "failed")));
    }

    private void drainActions() {
        // The previous value is restored in finally, so a drain started on a thread already inside
        // another domain leaves that domain current afterwards.
        ReactiveDomain previous = CURRENT.get();
        CURRENT.set(this);
        try {
            while (true) {
                Runnable action;
                synchronized (actions) {
                    action = actions.poll();
                    // scheduled is cleared in the same lock as the empty poll, so a concurrent
                    // enqueue either sees true and its action is polled here, or sees false and
                    // starts a new drain.
                    if (action == null) {
                        scheduled = false;
                        return;
                    }
                }
                operation(action);
            }
        } catch (RuntimeException | Error failure) {
            // Actions still queued stay queued, and resetting scheduled lets the next enqueue
            // submit a fresh drain that picks them up.
            synchronized (actions) {
                scheduled = false;
            }
            throw failure;
        } finally {
            CURRENT.set(previous);
        }
    }

    /** 执行一个操作；最外层操作结束时处理副作用与延迟清理。 */
    private void operation(Runnable action) {
        Throwable primary = null;
        try {
            depth++;
            try {
                action.run();
            } finally {
                depth--;
            }
            // Only the outermost operation drains effects; an operation started from inside an
            // effect finds drainingEffects set and leaves the queue to the loop that is already
            // running.
            if (depth == 0) {
                drainEffects();
            }
        } catch (RuntimeException | Error failure) {
            primary = failure;
            // If the handler itself throws, its failure is attached as suppressed, so the action's
            // own failure is what propagates.
            if (action instanceof FailureBoundary) {
                try {
                    ((FailureBoundary) action).failed.accept(failure);
                } catch (RuntimeException | Error cleanup) {
                    if (cleanup != failure) {
                        failure.addSuppressed(cleanup);
                    }
                }
            }
            throw failure;
        } finally {
            // Cleanups run after every outermost operation, including a failed one, but not when
            // the operation was started by an effect or a cleanup that is still draining.
            if (depth == 0 && !drainingEffects && !drainingCleanups) {
                try {
                    drainCleanups();
                } catch (RuntimeException | Error cleanup) {
                    // A cleanup failure is thrown only when the action succeeded; otherwise it is
                    // suppressed onto the action's failure.
                    if (primary == null) {
                        throw cleanup;
                    }
                    if (cleanup != primary) {
                        primary.addSuppressed(cleanup);
                    }
                }
            }
        }
    }

    /** 登记在最外层操作结束后执行的清理。 */
    public void deferCleanup(Runnable cleanup) {
        Objects.requireNonNull(cleanup, "cleanup");
        // From outside the domain the registration is routed through execute, so it reaches the
        // cleanup queue on the domain's thread.
        if (CURRENT.get() != this) {
            execute(() -> deferCleanup(cleanup));
            return;
        }
        checkWrite();
        cleanups.add(cleanup);
    }

    private void drainCleanups() {
        drainingCleanups = true;
        Throwable failure = null;
        try {
            // Every cleanup runs even if earlier ones throw, including cleanups added during the
            // drain; the first failure is rethrown at the end, with later ones suppressed onto it.
            while (!cleanups.isEmpty()) {
                try {
                    cleanups.remove().run();
                } catch (RuntimeException | Error next) {
                    if (failure == null) {
                        failure = next;
                    } else if (next != failure) {
                        failure.addSuppressed(next);
                    }
                }
            }
        } finally {
            drainingCleanups = false;
        }
        if (failure instanceof Error) {
            throw (Error) failure;
        }
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
    }

    /** 合并一组状态更新，并在回调结束时只提交一次失效。 */
    public void batch(Runnable action) {
        checkAccess();
        // The body runs inside invalidate, so observations queued by its writes are notified once
        // at the end, and inside operation, so effects drain afterwards.
        operation(() -> invalidate(Objects.requireNonNull(action, "action")));
    }

    void invalidate(Runnable action) {
        Throwable primary = null;
        invalidationDepth++;
        try {
            action.run();
        } catch (RuntimeException | Error failure) {
            primary = failure;
            throw failure;
        } finally {
            invalidationDepth--;
            // Nested batches leave notification to the outermost one; drainingObservations stops a
            // notifier that writes state from draining again recursively.
            if (invalidationDepth == 0 && !drainingObservations) {
                try {
                    drainObservations();
                } catch (RuntimeException | Error failure) {
                    if (primary == null) {
                        throw failure;
                    }
                    if (primary != failure) {
                        primary.addSuppressed(failure);
                    }
                }
            }
        }
    }

    void invalidate(Observation observation) {
        // Only appends; the observation waits until the outermost invalidation scope drains the
        // queue.
        observations.add(observation);
    }

    private void drainObservations() {
        drainingObservations = true;
        Throwable failure = null;
        try {
            Observation observation;
            // Observations queued while notifying are polled in the same loop; failures are
            // collected as in drainCleanups.
            while ((observation = observations.poll()) != null) {
                try {
                    observation.notifyChanged();
                } catch (RuntimeException | Error next) {
                    if (failure == null) {
                        failure = next;
                    } else if (failure != next) {
                        failure.addSuppressed(next);
                    }
                }
            }
        } finally {
            drainingObservations = false;
        }
        if (failure instanceof Error) {
            throw (Error) failure;
        }
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
    }

    /** 声明本线程拥有的单值状态。 */
    public <T> Signal<T> signal(T initial) {
        checkAccess();
        return new Signal<>(this, initial);
    }

    /** 声明本线程拥有的纯派生计算。 */
    public <T> Computed<T> computed(Supplier<T> derivation) {
        checkAccess();
        return new Computed<>(this, Objects.requireNonNull(derivation, "derivation"));
    }

    /** 声明由 owner 管理生命周期的纯派生计算。 */
    public <T> Computed<T> computed(Owner owner, Supplier<T> derivation) {
        Computed<T> value = computed(derivation);
        owner.own(value);
        return value;
    }

    /** 声明依赖追踪副作用，并在绑定后排入首次执行。 */
    public Effect effect(Owner owner, Runnable action) {
        // The effect call resolves to the Effect overload, which puts the effect on the effect
        // queue instead of the action queue; it first runs when the outermost operation drains
        // effects.
        checkWrite();
        Effect effect = new Effect(this, Objects.requireNonNull(action, "action"));
        owner.own(effect);
        enqueue(effect);
        return effect;
    }

    /** 观察指定依赖集；仅一次批量失效通知外部处理器。 */
    public Observation observe(Owner owner, Runnable read, Runnable changed) {
        checkAccess();
        Observation observation = new Observation(this,
                Objects.requireNonNull(read, "read"),
                Objects.requireNonNull(changed, "changed"));
        owner.own(observation);
        return observation;
    }

    /** 创建一个生命周期所有者。 */
    public Owner owner() {
        checkAccess();
        return new Owner(this);
    }

    /** 在本状态域内分派时校验写入边界。 */
    public void checkDispatch() {
        // Checks writes only on the domain's thread; calls from other threads pass, because their
        // work is queued.
        if (CURRENT.get() == this) {
            checkWrite();
        }
    }

    /** 校验当前线程处于本状态域内。 */
    public void checkAccess() {
        if (CURRENT.get() != this) {
            throw new IllegalStateException("不可跨域直接访问状态");
        }
    }

    /** 在禁止业务状态写入的只读传播上下文内读取状态。 */
    public <T> T readOnly(Supplier<T> read) {
        checkAccess();
        // A counter, so nested readOnly calls keep writes blocked until the outermost one returns.
        readOnlyDepth++;
        try {
            return read.get();
        } finally {
            readOnlyDepth--;
        }
    }

    /** 校验业务状态写入边界。只读上下文与纯派生计算内不允许写入。 */
    public void checkWrite() {
        checkAccess();
        if (readOnlyDepth != 0) {
            throw new IllegalStateException("测量或绘制不能写业务状态");
        }
        if (computationDepth != 0) {
            throw new IllegalStateException("纯派生不能写状态");
        }
    }

    void enqueue(Effect effect) {
        // The queued flag removes duplicates, so an effect invalidated several times before the
        // drain runs once; disposed effects never enter the queue.
        if (!effect.queued && !effect.disposed) {
            effect.queued = true;
            effects.add(effect);
        }
    }

    private void drainEffects() {
        if (drainingEffects) {
            return;
        }
        drainingEffects = true;
        try {
            Effect effect;
            while ((effect = effects.poll()) != null) {
                // The flag is cleared before running, so invalidations during the effect's own run
                // can queue it again; effects disposed after queuing are skipped.
                effect.queued = false;
                if (!effect.disposed) {
                    effect.run();
                }
            }
        } finally {
            drainingEffects = false;
        }
    }
}
