/*
 * A side effect re-run by the domain. invalidate only enqueues it; run clears old sources and
 * executes the action as the current tracker, so its reads become fresh sources.
 */
package club.jalsavex.uilib.ui.reactive;

/** 调度器驱动的响应式副作用。 */
public final class Effect extends Tracker implements AutoCloseable {
    private final Runnable action;
    boolean queued;

    Effect(ReactiveDomain domain, Runnable action) {
        super(domain);
        this.action = action;
    }

    void run() {
        checkAlive();
        var outer = domain.tracker;
        detachSources(); domain.tracker = this;
        // The outer tracker is restored in finally, so a throwing action does not leave this
        // effect as the domain's tracker.
        try { action.run(); } finally { domain.tracker = outer; }
    }

    @Override
    void invalidate() {
        if (disposed) return;
        domain.enqueue(this);
    }

    public void dispose() {
        domain.checkWrite();
        if (disposed) return;
        disposed = true; detachSources();
    }

    @Override
    public void close() {
        dispose();
    }
}
