/*
 * Keeps UI font submissions in draw order with Angelica's batched font segments. submit does one
 * of three things: records a display-list command, queues the plan behind pending Angelica
 * segments, or replays it at once. In every case the plan runs under a snapshot of the host shader
 * program. The static hooks sealed, beforeOldReplay, beginFlush, endFlush, discarded and
 * frameEnded forward to the single active bridge. The bridge uses FontHostOrderQueue to draw
 * queued UI text before the segments it preceded. All instance work is confined to the
 * constructing thread and ends with abort or close.
 */
package club.jalsavex.uilib.compat.mc1710.angelica.shared;

import club.jalsavex.uilib.host.client.font.compat.FontHostOrderQueue;
import club.jalsavex.uilib.host.client.font.compat.OptionalFontHostBridge;
import club.jalsavex.uilib.host.client.font.context.FontRenderContext;
import club.jalsavex.uilib.host.client.gl.GlApi;
import club.jalsavex.uilib.ui.scene.paint.PaintPlan;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;

/**
 * 借助order mixin安装的hook，把字体提交与Angelica批量字体segment排序，
 * 并在宿主程序状态快照下回放。
 */
public final class AngelicaBridge implements OptionalFontHostBridge {
    /** 全部静态hook委托的唯一活动bridge。 */
    private static AngelicaBridge active;
    /** 已并入现有回放的提交在队列中占用的空项。 */
    private static final Runnable MERGED_TICKET = () -> {};
    /**
     * Thread that built the bridge; check rejects calls from any other thread.
     */
    private final Thread thread = Thread.currentThread();
    private final ReplaySink sink;
    private final FontHostOrderQueue queue;
    private final HostProgramSnapshot.Capture snapshots;
    private final ExternalReplayBoundary replayBoundary;
    /**
     * Reflective handles resolved once in the constructor: the renderer's private methods and
     * fields, the segment fields, and the DisplayListManager operations.
     */
    private final Method seal, defer, recording, listMode, record, pause, resume;
    private final Field arena, depth, segments, deferred, segmentOwner, from, to;
    private final Class<?> commandType;
    /**
     * Nesting level of host flushes; the queue tail is drained only when this returns to zero.
     */
    private int flushDepth;
    /**
     * primed records whether the segments that already existed at the first non-recording submit
     * have been registered with the queue.
     */
    private boolean closed, primed;
    /**
     * Latest mergeable replay run. Consecutive eligible plans are appended to it, and any other
     * event clears it, so plans never merge across an intervening item.
     */
    private FontReplayRun fontTail;
    /**
     * Segments whose preceding submissions were already replayed during the current flush,
     * compared by identity. It is cleared when the outermost flush ends and on abort.
     */
    private final IdentityHashMap<Object, Boolean> replayed = new IdentityHashMap<>();

    /** 在成为活动bridge前校验全部Angelica ABI与order mixin。 */
    public AngelicaBridge(Class<?> font, ClassLoader loader, GlApi gl, ReplaySink sink, int capacity) {
        this.sink = sink;
        this.snapshots = new HostProgramSnapshot.Capture(loader, gl);
        this.queue = new FontHostOrderQueue(capacity);
        try {
            // 绑定被桥接的Angelica所在loader，而非桥类所在loader。
            this.replayBoundary = new ExternalReplayBoundary(DrawState.bind(loader));
            // Probes for the method added by the order mixin; if it is absent, construction fails
            // with NoSuchMethodException.
            font.getMethod("uilibFontOrderHooksInstalled");
            this.seal = declared(font, "sealBatchSegment");
            this.defer = declared(font, "shouldDeferNow");
            this.arena = field(font, "arenaOwner");
            this.depth = field(font, "batchDepth");
            this.segments = field(font, "batchSegments");
            this.deferred = field(font, "deferredSegments");
            Class<?> segment = Class.forName(font.getName() + "$TextSegment", false, loader);
            this.segmentOwner = field(segment, "owner");
            this.from = field(segment, "cmdStart");
            this.to = field(segment, "cmdEnd");
            Class<?> lists = Class.forName("com.gtnewhorizons.angelica.glsm.DisplayListManager", false, loader);
            this.commandType = Class.forName("com.gtnewhorizons.angelica.glsm.recording.commands.DisplayListCommand", false, loader);
            Class<?> recorder = Class.forName("com.gtnewhorizons.angelica.glsm.recording.CommandRecorder", false, loader);
            this.recording = lists.getMethod("isRecording");
            this.listMode = lists.getMethod("getListMode");
            this.record = lists.getMethod("recordComplexCommand", commandType);
            this.pause = lists.getMethod("pauseRecording");
            this.resume = lists.getMethod("resumeRecording", recorder);
            // Builds the FontDrawCmd[] class from an empty array so the two renderer methods below
            // can be checked by exact signature. Their handles are not kept.
            Class<?> cmds = Array.newInstance(Class.forName(font.getName() + "$FontDrawCmd", false, loader), 0).getClass();
            declared(font, "drawCommands", cmds, int.class, int.class, font);
            declared(font, "emitRangeThroughPipeline", font, cmds, int.class, int.class,
                    int.class, float.class, float.class, float.class);
        } catch (ReflectiveOperationException | LinkageError failure) {
            throw new IllegalStateException("Angelica字体bridge ABI或order mixin未安装；不能安全开启替代", failure);
        }
        // Checked after all reflection, so a failed probe never claims the static slot. A second
        // bridge is refused until the first is closed.
        if (active != null) throw new IllegalStateException("Angelica字体bridge只能有一个共享owner");
        active = this;
    }

    private static Method declared(Class<?> type, String name, Class<?>... args)
            throws ReflectiveOperationException {
        Method m = type.getDeclaredMethod(name, args); m.setAccessible(true); return m;
    }
    private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name); f.setAccessible(true); return f;
    }
    /**
     * Any reflective failure, including an exception thrown by the target, becomes
     * IllegalStateException naming the method.
     */
    private static Object invoke(Method method, Object target, Object... args) {
        try { return method.invoke(target, args); } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Angelica接缝执行失败：" + method, failure);
        }
    }
    private static Object read(Field field, Object owner) {
        try { return field.get(owner); } catch (IllegalAccessException failure) {
            throw new IllegalStateException("Angelica状态读取失败：" + field, failure);
        }
    }

    private void check() {
        // Closed bridges and foreign threads are both rejected, because the fields here are
        // unsynchronized.
        if (closed || Thread.currentThread() != thread) {
            throw new IllegalStateException("Angelica bridge必须在活动owner宿主线程使用");
        }
    }

    /** 校验参数后按显示列表、延迟批次或立即回放提交；未转移的lease在退出时释放。 */
    @Override
    public void submit(PaintPlan plan, FontRenderContext context, AutoCloseable lease) {
        // lease is checked before the try, so a null lease never reaches release. Every later
        // failure releases it unless ownership passed to the queue or to a display-list command.
        Objects.requireNonNull(lease, "sourceLease");
        boolean transferred = false;
        try {
        check();
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(context, "context");
        // While a display list is recording, the plan is wrapped as a recorded command instead of
        // being drawn; its proxy implements Angelica's command type.
        if ((boolean) invoke(recording, null)) {
            clearFontTail();
            int mode = ((Number) invoke(listMode, null)).intValue();
            // Only these two recording modes are accepted; any other value fails before anything
            // is recorded.
            if (mode != 0x1300 && mode != 0x1301) {
                throw new IllegalStateException("未知显示列表录制模式");
            }
            DisplayListFontCommand logical = new DisplayListFontCommand(this, plan, lease);
            invoke(record, null, logical.proxy(commandType));
            transferred = true;
            // In the second mode the list also executes now, so the plan draws immediately as well
            // as being recorded.
            if (mode == 0x1301) logical.execute();
            return;
        }
        Object owner = read(arena, null);
        // On the first non-recording submit, the segments already deferred or already held by the
        // current arena owner are registered, so the queue can order against them.
        if (!primed) {
            for (Object segment : (List<?>) read(deferred, null)) {
                register(segment, read(segmentOwner, segment));
            }
            if (owner != null) {
                for (Object segment : (List<?>) read(segments, owner)) register(segment, owner);
            }
            primed = true;
        }
        // The arena's current segment is sealed before the queue decision, which closes the batch
        // that precedes this submission.
        if (owner != null) invoke(seal, owner);
        // The submission waits in three cases: Angelica says to defer now, the arena is inside a
        // batch (depth above zero), or deferred segments remain. Otherwise it is drained right
        // after being queued.
        boolean queued = (boolean) invoke(defer, null)
                || (owner != null && ((Number) read(depth, owner)).intValue() > 0)
                || !((List<?>) read(deferred, null)).isEmpty();
        // The host program is captured at submit time, so a later replay restores the state the
        // plan was submitted under.
        HostProgramSnapshot program = snapshots.capture();
        // Queued plans are registered as visible with the sink before they are actually drawn.
        if (queued) sink.registerVisible(plan, context);
        if (queued && FontReplayRun.eligible(plan)) {
            // 可被尾部回放接受的连续plan并入同一次回放。
            FontReplayRun tail = fontTail;
            // Merging needs a live tail that accepts this plan with the same context and program.
            // The merged plan occupies a MERGED_TICKET placeholder so the queue still owns its
            // lease, while the drawing happens in the tail run.
            if (tail != null && tail.accepts(plan, context, program)) {
                FontReplayRun.Addition addition = new FontReplayRun.Addition(plan);
                queue.submit(MERGED_TICKET, lease);
                transferred = true;
                tail.append(addition);
            } else {
                FontReplayRun run = new FontReplayRun(sink, plan, context, program);
                // The run clears fontTail when it starts executing, so nothing can be appended to
                // a run that is already drawing.
                queue.submit(() -> {
                    clearFontTail();
                    run.run();
                }, lease);
                transferred = true;
                fontTail = run;
            }
        } else {
            // A plan that is ineligible for merging, or is not queued, ends any merge chain and
            // replays alone inside its captured program snapshot.
            clearFontTail();
            queue.submit(() -> HostProgramSnapshot.replay(program,
                    () -> sink.draw(plan, context)), lease);
            transferred = true;
        }
            if (!queued) {
                // 未处于延迟批次时，立即在回放边界内排空队尾。
                clearFontTail();
                replayBoundary.run(queue::drainTail);
            }
        } finally {
            // Runs on every exit, including failures from check or the null checks, so a lease
            // that was not transferred is always released.
            if (!transferred) FontHostOrderQueue.release(lease);
        }
    }

    /** 暂停显示列表录制，在回放边界内以当前上下文直接绘制。 */
    void executeList(PaintPlan plan) {
        check();
        clearFontTail();
        // The recorder returned by pauseRecording is handed back to resumeRecording in finally,
        // even if drawing throws. Resuming is skipped when pause returned null.
        Object recorder = invoke(pause, null);
        try {
            replayBoundary.run(() -> {
                // The context is captured when the command executes, not when the plan was
                // submitted, so the draw uses the current state.
                FontRenderContext context = sink.capture();
                sink.draw(plan, context);
            });
        } finally {
            if (recorder != null) invoke(resume, null, recorder);
        }
    }

    private void onSealed(Object owner) {
        check();
        List<?> list = (List<?>) read(segments, owner);
        if (!list.isEmpty()) {
            // Only the last segment in the owner's list is examined; it is treated as the one just
            // sealed.
            Object segment = list.get(list.size() - 1);
            // 只登记尚未入队的新segment。
            if (!queue.containsOld(segment)) {
                // A segment the queue does not already hold loses any replayed mark, so its
                // predecessors can be replayed again.
                replayed.remove(segment);
                register(segment, owner);
            }
        }
    }

    /**
     * Every registration ends the merge chain, so later plans are queued after this segment.
     */
    private void register(Object segment, Object owner) {
        clearFontTail();
        queue.sealed(segment);
    }

    private void beforeOld(Object owner, int start, int end) {
        check();
        clearFontTail();
        // An empty command range only ends the merge chain; there is nothing to order it against.
        if (start == end) return;
        // The lookup searches the owner's sealed segments first, then the deferred ones, matching
        // owner identity and exact start and end.
        Object match = find((List<?>) read(segments, owner), owner, start, end);
        if (match == null) match = find((List<?>) read(deferred, null), owner, start, end);
        if (match != null) {
            // Already replayed in this flush: its predecessors were drained earlier, so nothing
            // more is done.
            if (replayed.containsKey(match)) return;
            // A matching segment that the queue never saw means a seal registration is missing, so
            // this fails instead of drawing out of order.
            if (!queue.containsOld(match)) {
                throw new IllegalStateException("旧font segment未被seal hook登记");
            }
            Object segment = match;
            // Queued UI items ahead of the segment are drawn inside the host-flush boundary before
            // the segment is replayed.
            replayBoundary.withinHostFlush(() -> queue.beforeOld(segment));
            replayed.put(match, Boolean.TRUE);
        } else {
            // With no matching segment, the range is treated as the unsealed tail, and the items
            // queued before that tail are flushed instead.
            replayBoundary.withinHostFlush(queue::beforeUnsealedTail);
        }
    }

    private Object find(List<?> list, Object owner, int start, int end) {
        for (Object segment : list) {
            if (read(segmentOwner, segment) == owner
                    && ((Number) read(from, segment)).intValue() == start
                    && ((Number) read(to, segment)).intValue() == end) return segment;
        }
        return null;
    }

    /** 供Mixin调用的segment封存委托。 */
    public static void sealed(Object owner) {
        // Every hook is a no-op while no bridge is active.
        if (active != null) active.onSealed(owner);
    }

    /** 旧segment回放前，先回放排在它之前的提交。 */
    public static void beforeOldReplay(Object owner, int start, int end) {
        if (active != null) active.beforeOld(owner, start, end);
    }

    /** 进入Host flush；允许嵌套。 */
    public static void beginFlush() {
        if (active != null) {
            // Entering a flush ends merging, so no plan merges across a flush boundary.
            active.check(); active.clearFontTail(); active.flushDepth++;
        }
    }

    /** 最外层Host flush结束时排空队尾并清除回放记录。 */
    public static void endFlush() {
        if (active != null) {
            active.check(); active.flushDepth--;
            // Example: begin, begin, end, end leaves depth 1 after the first end and drains only
            // at the second.
            if (active.flushDepth == 0) {
                active.clearFontTail(); active.replayBoundary.run(active.queue::drainTail);
                active.replayed.clear();
            }
        }
    }

    /** 不在Host flush中时放弃全部排队字体项。 */
    public static void discarded() {
        // A discard during a flush is ignored; only outside a flush does it abort the queue.
        if (active != null && active.flushDepth == 0) active.abort();
    }

    /** 帧结束时放弃全部排队字体项。 */
    public static void frameEnded() {
        // Unlike discarded, frame end aborts regardless of flush depth, which also resets an
        // unfinished flush.
        if (active != null) active.abort();
    }

    private void clearFontTail() { fontTail = null; }

    private void cancelFontTail() {
        // cancelFontTail also tells the run to cancel, whereas clearFontTail only forgets it.
        if (fontTail != null) fontTail.cancel();
        clearFontTail();
    }

    /** 取消尾部回放、重置flush状态并关闭队列。 */
    public void abort() {
        check();
        cancelFontTail();
        flushDepth = 0; replayed.clear();
        // The bridge stays active after abort; only close frees the static slot.
        queue.close();
    }

    @Override public int pending() { check(); return queue.pending(); }

    @Override public void close() {
        // Repeated close calls do nothing.
        if (!closed) {
            check();
            cancelFontTail();
            try {
                queue.close();
            } finally {
                // finally marks the bridge closed and frees the static slot even if closing the
                // queue throws, so a new bridge can be built.
                closed = true;
                if (active == this) active = null;
            }
        }
    }
}
