/*
 * A lazily cached derived value. Invalidation only marks it dirty and forwards to dependents. get
 * re-runs the derivation with itself as the domain's tracker, recording what it reads, then
 * registers with the outer tracker.
 */
package club.jalsavex.uilib.ui.reactive;

import java.util.function.Supplier;

/** 惰性派生值；失效只标记派生式为脏，真实求值发生在读取点。 */
public final class Computed<T> extends Tracker implements ReadableSignal<T>, AutoCloseable {
    private final Supplier<T> derivation;
    private T value;
    private boolean dirty = true, computing;

    Computed(ReactiveDomain domain, Supplier<T> derivation) {
        super(domain);
        this.derivation = derivation;
    }

    @Override
    public T get() {
        checkAlive();
        // Re-entering get during its own derivation means a dependency cycle.
        if (computing) throw new IllegalStateException("派生依赖循环");
        if (dirty) {
            var outer = domain.tracker;
            // Old sources are dropped first, so this run records only what it reads now.
            detachSources(); domain.tracker = this;
            computing = true; domain.computationDepth++;
            try { value = derivation.get(); dirty = false; }
            finally {
                domain.computationDepth--; computing = false;
                domain.tracker = outer;
            }
        }
        track();
        return value;
    }

    @Override
    void invalidate() {
        // Already dirty means dependents were already notified, which stops repeated propagation.
        if (dirty || disposed) return;
        dirty = true;
        invalidateDependents();
    }

    public void dispose() {
        domain.checkWrite();
        if (disposed) return;
        disposed = true; detachSources(); value = null; invalidateDependents();
    }

    @Override
    public void close() {
        dispose();
    }
}
