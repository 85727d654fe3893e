/*
 * Orders deferred text replays against sealed segments, on the one thread that built the queue.
 * One counter numbers both sealed segments and submitted tickets, so a segment's number falls
 * between the tickets submitted before and after it. Each drain replays, oldest first, every
 * ticket below a bound and releases its lease. beforeOld bounds the drain by a segment's number,
 * while beforeUnsealedTail and drainTail drain everything. A failed drain closes the queue,
 * releasing every lease still held.
 */
package club.jalsavex.uilib.host.client.font.compat;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Objects;

/** 所有同队列字体绘制共用唯一序列；旧segment或未封口tail执行前都先drain。 */
public final class FontHostOrderQueue implements AutoCloseable {
    private final Thread thread = Thread.currentThread();
    private final int capacity;
    private long sequence;
    /**
     * Keyed by identity, so equal but distinct segments get separate numbers.
     */
    private final IdentityHashMap<Object, Long> old = new IdentityHashMap<>();
    private final ArrayDeque<Ticket> tickets = new ArrayDeque<>();
    /**
     * True while a drain runs; it blocks nested drains and submits made from inside a replay.
     */
    private boolean draining;

    private static final class Ticket {
        final long sequence;
        final Runnable replay;
        final AutoCloseable lease;
        Ticket(long sequence, Runnable replay, AutoCloseable lease) {
            this.sequence = sequence;
            this.replay = replay;
            this.lease = lease;
        }
    }

    public FontHostOrderQueue(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("queue容量必须正数");
        this.capacity = capacity;
    }

    private void check() {
        if (Thread.currentThread() != thread) throw new IllegalStateException("font host queue只能宿主线程访问");
    }

    /** 登记已封口的旧segment；幂等避免同一segment被多次登记。 */
    public void sealed(Object segment) {
        check();
        if (old.containsKey(segment)) return;
        // Example: ticket A gets 1, this segment 2 and a later ticket B 3; beforeOld on this
        // segment then replays A only.
        old.put(Objects.requireNonNull(segment, "segment"), ++sequence);
    }

    public void submit(Runnable replay, AutoCloseable lease) {
        check();
        Objects.requireNonNull(replay, "replay");
        Objects.requireNonNull(lease, "lease");
        if (draining) throw new IllegalStateException("文字回放不能重新提交同队列");
        // The bound is kept by refusing the ticket, not by draining early.
        if (tickets.size() >= capacity) throw new IllegalStateException("font host延期需求超过有界queue，未强制TESR flush");
        tickets.addLast(new Ticket(++sequence, replay, lease));
    }

    /** 旧segment执行前：先回放其登记序号之前的延期文字。 */
    public void beforeOld(Object identity) {
        check();
        Long seq = old.remove(identity);
        if (seq == null) throw new IllegalStateException("未登记的旧font segment");
        drain(seq);
    }

    /** 未封口tail前flush所有已延期文字。 */
    public void beforeUnsealedTail() {
        check();
        // Taking a fresh number puts the bound above every ticket already submitted.
        drain(++sequence);
    }

    /** 渲染尾部flush所有延期文字并清空旧segment登记。 */
    public void drainTail() {
        check();
        drain(Long.MAX_VALUE);
        // Also drops segments that beforeOld never reached.
        old.clear();
    }

    private void drain(long before) {
        if (draining) throw new IllegalStateException("font host queue回放重入");
        draining = true;
        try {
            // Tickets are held in increasing number order, so stopping at the first one at or
            // above the bound leaves exactly the later ones queued.
            for (Ticket ticket; !tickets.isEmpty() && tickets.peekFirst().sequence < before; ) {
                ticket = tickets.removeFirst();
                try { ticket.replay.run(); }
                finally { release(ticket.lease); }
            }
        } catch (RuntimeException | Error e) {
            // Releases the remaining leases so none outlive a failed replay; a cleanup failure is
            // attached to the original as suppressed.
            try { close(); } catch (RuntimeException cleanupFailure) { e.addSuppressed(cleanupFailure); }
            throw e;
        }
        finally { draining = false; }
    }

    public int pending() { check(); return tickets.size(); }
    public boolean containsOld(Object identity) { check(); return old.containsKey(identity); }

    public static void release(AutoCloseable lease) {
        try { lease.close(); }
        catch (RuntimeException e) { throw e; }
        catch (Exception e) { throw new IllegalStateException("font source lease释放失败", e); }
    }

    @Override public void close() {
        check();
        RuntimeException failure = null;
        // Keeps releasing after a failure so one bad lease cannot strand the rest; the first
        // failure is thrown, with later ones suppressed.
        while (!tickets.isEmpty()) {
            try { release(tickets.removeFirst().lease); }
            catch (RuntimeException e) { if (failure == null) failure = e; else failure.addSuppressed(e); }
        }
        old.clear();
        if (failure != null) throw failure;
    }
}
