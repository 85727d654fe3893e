/*
 * A tracker that splits reading from notifying. refresh re-runs read only while dirty and records
 * sources. The first invalidation after a clean read marks it dirty and passes it to the domain.
 * notifyChanged runs the callback unless closed.
 */
package club.jalsavex.uilib.ui.reactive;

/** 可跟踪多个状态源、按批次通知一次的显式观察序列。 */
public final class Observation extends Tracker implements AutoCloseable {
    private final Runnable read;
    private final Runnable changed;
    private boolean dirty = true;

    Observation(ReactiveDomain domain, Runnable read, Runnable changed) {
        super(domain);
        this.read = read;
        this.changed = changed;
    }

    /** 在独立依赖上下文中读取后备状态；连续写合并为脏标记。 */
    public void refresh() {
        checkAlive();
        if (!dirty) return;
        var outer = domain.tracker;
        detachSources(); domain.tracker = this;
        // dirty is cleared only when read completes, so a throwing read is retried on the next
        // refresh.
        try { read.run(); dirty = false; } finally { domain.tracker = outer; }
    }

    @Override
    void invalidate() {
        // While it is still dirty, further writes are ignored, so many writes before the next
        // refresh give one domain notification.
        if (disposed || dirty) return;
        dirty = true;
        domain.invalidate(this);
    }

    void notifyChanged() { if (!disposed) changed.run(); }

    @Override
    public void close() {
        domain.checkWrite();
        if (disposed) return;
        disposed = true; detachSources();
    }
}
