/*
 * Plays one media source by running a decoder thread and an output thread that share state through
 * a single monitor, `lock`. The public calls (play, pause, seek, source, volume, muted) change
 * that state under the lock and wake both loops. A seek or a source switch raises `generation` and
 * cancels the current token, so work already in flight throws its results away. The decoder thread
 * reads items, checks them against `budget`, and then queues video frames and PCM blocks or defers
 * them. The output thread feeds PCM to the audio sink, moves the playback clock from the device
 * position or from monotonic time, selects frames, and works out the state. Selected frames are
 * tracked by presentation records, which leases pin and which otherwise expire.
 */
package club.jalsavex.uilib.ui.media;

import club.jalsavex.uilib.ui.media.spi.MediaAudioPosition;
import club.jalsavex.uilib.ui.media.spi.MediaAudioSink;
import club.jalsavex.uilib.ui.media.spi.MediaAudioSinkFactory;
import club.jalsavex.uilib.ui.media.spi.MediaCancellation;
import club.jalsavex.uilib.ui.media.spi.MediaDecodeRequest;
import club.jalsavex.uilib.ui.media.spi.MediaDecoded;
import club.jalsavex.uilib.ui.media.spi.MediaDecoder;
import club.jalsavex.uilib.ui.media.spi.MediaDecoderFactory;
import club.jalsavex.uilib.ui.media.spi.MediaDecoderSource;
import club.jalsavex.uilib.ui.media.spi.MediaInputState;
import club.jalsavex.uilib.ui.media.spi.MediaPcm;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.CancellationException;

/**
 * 媒体会话拥有解码和输出两个线程。会话锁只保护纯值状态；调用驱动时不持有该锁。
 * 取消采用代数令牌：旧工作线程只会在会话锁内校验代数后发布，从而保证旧样本不可见。
 */
public final class MediaSession implements AutoCloseable {

    /**
     * 会话标识，用于把帧键绑定到本会话。
     */
    public final long sessionId;
    private final MediaService service;
    private final MediaDecoderFactory decoders;
    private final MediaAudioSinkFactory audio;
    private final MediaBudget budget;
    /**
     * Monitor for every non-volatile field. Each mutation calls notifyAll, and both worker loops
     * wait on this object, so every change makes them look at the state again.
     */
    private final Object lock = new Object();
    private final Thread decoderThread;
    private final Thread outputThread;
    private final ArrayDeque<MediaVideoFrame> videos = new ArrayDeque<>();
    private final ArrayDeque<MediaPcm> pcm = new ArrayDeque<>();
    private final ArrayDeque<MediaDecoded> decodedAhead = new ArrayDeque<>();
    private final LinkedHashMap<MediaFrameKey, PresentationRecord> records = new LinkedHashMap<>();
    /**
     * Counters and high-water marks that snapshot copies into MediaStatistics. Only this class
     * writes them.
     */
    private final long[] stats = new long[25];
    private volatile boolean closed;
    /**
     * Raised by each change() and by close(). Workers capture it and publish only while it is
     * unchanged. It is volatile so that presentationActive can read it without the lock.
     */
    private volatile long generation = 1;
    /**
     * Cancellation for the current generation only, passed to decoder.open. It is replaced on
     * every seek or source switch and also cancelled by fail().
     */
    private Token token = new Token();
    /**
     * Cancellation for the lifetime of the source handle. It survives a seek within the same
     * source and is cancelled only on a source switch or on close.
     */
    private Token sourceToken = new Token();
    /**
     * Compared by the decoder thread with its handleVersion to decide when to close the old source
     * handle and open a new one.
     */
    private long sourceVersion = 1;
    private MediaSource source;
    private MediaInfo info = MediaInfo.UNKNOWN;
    private MediaState state = MediaState.LOADING;
    private MediaFailure failure;
    private Throwable cleanupFailure;
    private MediaVideoFrame current;

    private boolean playIntent;
    private boolean muted;
    private boolean eof;
    private boolean outputReady;
    private boolean seeking;
    private boolean seekPresented;
    private boolean videoTimeBlocked;
    private double volume = 1.0;
    /**
     * Position the current generation starts from: the seek target, or the handle's initial
     * position once initializeGeneration replaces the 0 used for a plain source switch.
     */
    private long target;
    /**
     * Playback position in nanoseconds. Within one generation it only moves forward through
     * Math.max in advanceClock; change() resets it to the target.
     */
    private long position;
    /**
     * System.nanoTime at which position was last sampled.
     */
    private long sampled = System.nanoTime();
    /**
     * Bytes of every queued frame plus the current frame, because select() subtracts a frame only
     * when it is replaced.
     */
    private long videoBytes;
    private long videoNanos;
    private long audioBytes;
    private long audioNanos;
    /**
     * -1 when nothing is pending. It holds the pause position when play() resumes a live seekable
     * stream. While it is set, outputPlay() is false, so output waits until refreshSource has
     * checked that position against the window.
     */
    private long resumePositionNanos = -1;
    /**
     * Feeds frame keys and is never reset, so keys stay unique across generations.
     */
    private long sequence;
    /**
     * End time of the furthest video frame queued. The monotonic clock is capped at this value.
     */
    private long decodedVideoEnd;
    private long lastVideoDuration;
    /**
     * Size and duration of the last decoded audio item. requestAudio uses them to estimate whether
     * the next item will fit.
     */
    private long lastAudioBytes;
    private long lastAudioDuration;
    /**
     * Totals of the deferred items held in decodedAhead. deferDecoded caps them.
     */
    private long aheadBytes;
    private long aheadNanos;
    private long decodedAudioEnd;
    /**
     * -1 until the decoder reports where audio input ends, or until input runs out.
     */
    private long audioInputEnd = -1;
    private boolean audioInputEnded;
    /**
     * Total pins across all records. retainPresentation caps it at 16.
     */
    private int leases;
    private MediaAudioPosition audioPosition;

    MediaSession(
        MediaService service,
        long id,
        MediaSource source,
        boolean autoplay,
        MediaDecoderFactory decoders,
        MediaAudioSinkFactory audio,
        MediaBudget budget
    ) {
        this.service = service;
        this.sessionId = id;
        this.source = source;
        this.playIntent = autoplay;
        this.decoders = decoders;
        this.audio = audio;
        this.budget = budget;
        // stats[17] keeps the construction time.
        stats[17] = System.nanoTime();
        this.decoderThread = new Thread(this::decodeLoop, "uilib-media-decoder-" + id);
        this.outputThread = new Thread(this::outputLoop, "uilib-media-output-" + id);
        // Daemon threads do not keep the JVM alive. Both threads are only created here; start()
        // must run once to launch them.
        decoderThread.setDaemon(true);
        outputThread.setDaemon(true);
    }

    /**
     * 启动解码与输出线程。
     */
    void start() {
        decoderThread.start();
        outputThread.start();
    }

    /**
     * 返回会话状态的一致快照。
     */
    public MediaSnapshot snapshot() {
        synchronized (lock) {
            // stats[21] is recomputed on every snapshot as the number of selected frames not yet
            // presented.
            stats[21] = 0;
            for (var record : records.values()) {
                if (!record.presented) {
                    stats[21]++;
                }
            }
            // The reported info is rebuilt only so that its buffered range can come from
            // buffered() at this moment.
            var facts = new MediaInfo(
                info.ready,
                info.hasVideo,
                info.hasAudio,
                info.durationNanos,
                info.seekable,
                buffered(),
                info.width,
                info.height
            );
            return new MediaSnapshot(
                state,
                source,
                facts,
                position,
                generation,
                sampled,
                playIntent,
                muted,
                outputReady,
                volume,
                current,
                failure,
                new MediaStatistics(stats)
            );
        }
    }

    /**
     * 在会话锁内计算缓冲范围。
     *
     * <p>音频终点取设备已入队终点与 PCM 队列末块终点中的较大者；视频终点为已解码视频的结束时间。
     * 音视频都存在时取两者交集，单轨则返回该轨。</p>
     */
    private MediaRange buffered() {
        // Worked example: current frame at 1.0 s and decodedVideoEnd 3.0 s, position 1.2 s and
        // audio queued to 2.5 s give 1.2..2.5. The result is null once closed, with no frame, with
        // no audio end, or when the range would be empty.
        if (closed) {
            return null;
        }
        long start = 0;
        long end = Long.MAX_VALUE;
        if (info.hasVideo) {
            // With no current frame, the start comes from the first queued frame.
            MediaVideoFrame first = current == null ? videos.peek() : current;
            if (first == null) {
                return null;
            }
            start = Math.max(start, first.presentationNanos);
            end = Math.min(end, decodedVideoEnd);
        }
        if (info.hasAudio) {
            // The device's queued end is used when known; otherwise 0, which the check below
            // treats as nothing buffered.
            long audioEnd = audioPosition == null ? 0 : audioPosition.queuedEndNanos;
            if (!pcm.isEmpty()) {
                audioEnd = Math.max(audioEnd, pcm.peekLast().presentationNanos + pcm.peekLast().durationNanos);
            }
            if (audioEnd <= 0) {
                return null;
            }
            start = Math.max(start, position);
            end = Math.min(end, audioEnd);
        }
        // end stays Long.MAX_VALUE only when the info has neither track, and then no range exists.
        return end == Long.MAX_VALUE || end < start ? null : new MediaRange(Math.max(0, start), end);
    }

    public void play() {
        synchronized (lock) {
            ensureOpen();
            // A pause position is captured only when a live stream (negative duration) with a
            // known seekable window leaves the paused state with no failure and no seek pending.
            // Output then waits until refreshSource confirms the position is still inside the
            // window.
            if (!playIntent && failure == null && !seeking && info.durationNanos < 0 && info.seekable != null) {
                resumePositionNanos = position;
            }
            playIntent = true;
            lock.notifyAll();
        }
    }

    public void pause() {
        synchronized (lock) {
            ensureOpen();
            playIntent = false;
            // Pausing drops any pending resume check, so the output clock does not stay held.
            resumePositionNanos = -1;
            lock.notifyAll();
        }
    }

    private boolean outputPlay() {
        return playIntent && resumePositionNanos < 0;
    }

    public void volume(double value) {
        // NaN and infinities are rejected before the lock, together with values outside 0..1.
        if (!Double.isFinite(value) || value < 0 || value > 1) {
            throw new IllegalArgumentException("音量必须为0..1");
        }
        synchronized (lock) {
            ensureOpen();
            volume = value;
            lock.notifyAll();
        }
    }

    public void muted(boolean value) {
        synchronized (lock) {
            ensureOpen();
            muted = value;
            lock.notifyAll();
        }
    }

    public void source(MediaSource source) {
        Objects.requireNonNull(source, "source");
        synchronized (lock) {
            ensureOpen();
            change(source, 0, false);
        }
    }

    /**
     * 打开新来源并直接定位到指定位置。
     *
     * <p>位置为 0 时等同于 source(source)；否则以定位状态切换来源，同时作废旧来源。</p>
     */
    public void source(MediaSource source, long positionNanos) {
        Objects.requireNonNull(source, "source");
        if (positionNanos < 0) {
            throw new IllegalArgumentException("来源起始位置必须非负");
        }
        synchronized (lock) {
            ensureOpen();
            // Position 0 is a plain switch. change(…, false) already replaces the source token and
            // the info.
            if (positionNanos == 0) {
                change(source, 0, false);
                return;
            }
            // With seek=true, change() keeps the source token, so the lines below replace it by
            // hand.
            change(source, positionNanos, true);
            // 带定位的来源切换同样必须立即让旧来源停止发布，而不是在新 seek 完成后。
            sourceToken.cancelled = true;
            sourceToken = new Token();
            sourceVersion++;
            info = MediaInfo.UNKNOWN;
        }
    }

    public void seek(long nanos) {
        synchronized (lock) {
            ensureOpen();
            // A null seekable range rejects every target, including while the info is still
            // unknown.
            if (info.seekable == null || !info.seekable.contains(nanos)) {
                throw new IllegalArgumentException("定位目标不在当前可定位范围内");
            }
            change(source, nanos, true);
        }
    }

    /**
     * Callers hold the lock. The old token is cancelled before generation moves, so any worker
     * that checks valid() afterwards fails. The buffers are cleared at once so that no old sample
     * outlives the switch.
     */
    private void change(MediaSource source, long target, boolean seek) {
        token.cancelled = true;
        token = new Token();
        generation++;
        clearFrames();
        this.source = source;
        this.target = target;
        position = target;
        resumePositionNanos = -1;
        sampled = System.nanoTime();
        audioInputEnded = false;
        seekPresented = false;
        outputReady = false;
        eof = false;
        audioPosition = null;
        failure = null;
        seeking = seek;
        // Decoded ends restart at the target, so buffered() and the monotonic clock measure from
        // the new position.
        decodedAudioEnd = target;
        decodedVideoEnd = target;
        audioInputEnd = -1;
        lastAudioBytes = 0;
        lastAudioDuration = 0;
        lastVideoDuration = 0;
        // A seek keeps the decoder's MediaInfo, so seekable stays usable for later seeks within
        // the same media.
        if (!seek) {
            // seek 表示同一媒体内部定位，来源句柄保留；
            // 只有来源切换才取消并丢弃旧来源。
            sourceToken.cancelled = true;
            sourceToken = new Token();
            sourceVersion++;
            info = MediaInfo.UNKNOWN;
        }
        // The state shown until the output loop settles it again.
        state = seek ? MediaState.SEEKING : MediaState.LOADING;
        lock.notifyAll();
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("媒体会话已关闭");
        }
    }

    /**
     * The check each worker makes, with the generation and token it captured, before publishing
     * anything.
     */
    private boolean valid(long gen, Token operation) {
        return !closed && generation == gen && !operation.cancelled;
    }

    private void clearFrames() {
        // stats[4] counts dropped frames: everything still queued plus each selected frame that
        // was never presented.
        stats[4] += videos.size();
        for (var record : records.values()) {
            if (!record.presented) {
                stats[4]++;
            }
        }
        videos.clear();
        pcm.clear();
        decodedAhead.clear();
        records.clear();
        current = null;
        // Outstanding leases are discarded along with the records. A later releasePresentation
        // finds no record and returns.
        leases = 0;
        videoTimeBlocked = false;
        aheadNanos = 0;
        aheadBytes = 0;
        audioNanos = 0;
        audioBytes = 0;
        videoNanos = 0;
        videoBytes = 0;
    }

    private void decodeLoop() {
        new DecoderOwner().run();
    }

    private final class DecodeOperation {
        /**
         * The initializers copy session fields. Construct this only while holding the lock, as
         * run() does, so the copy is one consistent state.
         */
        final long gen = generation;
        final long seekTarget = target;
        final long version = sourceVersion;
        final MediaSource selected = source;
        final Token operation = token;
        final Token lifetime = sourceToken;
        final boolean selectedSeeking = seeking;
        /**
         * Failure stage reported if the open step throws. decodeItems switches it as it goes.
         */
        String stage = "open";
    }

    private final class DecoderOwner {
        /**
         * Generation the owner last started decoding. handleVersion is the source version its
         * handle belongs to.
         */
        private long seen;
        private long handleVersion = -1;
        private MediaDecoderSource handle;
        /**
         * Set after a decode or refresh error. It turns refresh polling off (wait 0) until a new
         * generation clears it.
         */
        private boolean refreshFailed;

        void run() {
            try {
                while (true) {
                    final DecodeOperation work;
                    synchronized (lock) {
                        // Waits only while no new generation exists. A timeout of 0 waits until
                        // notified.
                        if (!closed && seen == generation) {
                            // 等待代数变化或下一次来源刷新期限。
                            waitForChange(refreshFailed ? 0 : sourceWait(handle));
                        }
                        if (closed) {
                            return;
                        }
                        work = new DecodeOperation();
                    }
                    // Same generation, so the last decode has finished or stopped. Only the source
                    // refresh runs, keeping a live window up to date.
                    if (seen == work.gen) {
                        refresh(work);
                        continue;
                    }
                    seen = work.gen;
                    refreshFailed = false;
                    // selectSource runs first, so a changed source version closes the old handle
                    // before decode opens a new one.
                    selectSource(work.version);
                    decode(work);
                }
            } finally {
                // The handle outlives single decodes, so it is closed only when the loop exits. A
                // close error is kept for close() to throw.
                if (handle != null) {
                    try {
                        handle.close();
                    } catch (Throwable error) {
                        synchronized (lock) {
                            cleanupFailure = MediaService.combine(cleanupFailure, error);
                            recordCleanup(error);
                        }
                    }
                }
            }
        }

        private void refresh(DecodeOperation work) {
            if (refreshFailed) {
                return;
            }
            try {
                // refreshSource itself skips the call unless a deadline is due or a resume
                // position is pending.
                refreshSource(handle, work.version, work.lifetime);
            } catch (Throwable error) {
                refreshFailed = true;
                synchronized (lock) {
                    // An error is reported only if nothing has moved on since the work was
                    // captured.
                    if (valid(work.gen, work.operation) && sourceVersion == work.version && !work.lifetime.cancelled) {
                        fail(work.selected, "source-refresh", error);
                    }
                }
            }
        }

        private void selectSource(long version) {
            if (handleVersion == version) {
                return;
            }
            // The handle of an older source version is closed here. Its replacement is opened
            // lazily in decode.
            if (handle != null) {
                try {
                    handle.close();
                } catch (Throwable error) {
                    synchronized (lock) {
                        recordCleanup(error);
                    }
                }
                handle = null;
            }
            handleVersion = version;
        }

        private void decode(DecodeOperation work) {
            MediaDecoder decoder = null;
            Throwable problem = null;
            try {
                if (handle == null) {
                    // The handle is opened with the source-lifetime token, so it survives
                    // cancellation of a single generation.
                    handle = decoders.openSource(work.selected, work.lifetime);
                }
                decoder = handle.open(work.seekTarget, work.selectedSeeking, work.operation);
                work.operation.check();
                long seekTarget = initializeGeneration(work, decoder);
                work.stage = "decode";
                decodeItems(work, decoder, seekTarget);
            } catch (Throwable error) {
                // Cancellation, or any error after the operation token was cancelled, is treated
                // as stale work and dropped quietly.
                if (!(error instanceof CancellationException) && !work.operation.cancelled) {
                    // 解码失败后停止来源刷新轮询，直到下一代数开始。
                    problem = error;
                    refreshFailed = true;
                }
            } finally {
                // The decoder is always closed. A close error is merged into the decode error and
                // also kept as a cleanup failure.
                if (decoder != null) {
                    try {
                        decoder.close();
                    } catch (Throwable error) {
                        problem = MediaService.combine(problem, error);
                        synchronized (lock) {
                            cleanupFailure = MediaService.combine(cleanupFailure, error);
                        }
                    }
                }
                if (problem != null) {
                    synchronized (lock) {
                        // The failure is published only while this generation is still current.
                        if (valid(work.gen, work.operation)) {
                            fail(work.selected, work.stage, problem);
                        } else if (closed && failure != null) {
                            MediaService.combine(failure.cause, problem);
                        }
                    }
                }
            }
        }

        private long initializeGeneration(DecodeOperation work, MediaDecoder decoder) {
            long seekTarget = work.seekTarget;
            synchronized (lock) {
                if (valid(work.gen, work.operation)) {
                    // A plain source switch has no seek target, so the handle's initial position
                    // becomes the start (for example, a live stream that does not begin at 0).
                    if (!work.selectedSeeking) {
                        seekTarget = handle.initialPositionNanos();
                        target = position = seekTarget;
                        decodedVideoEnd = decodedAudioEnd = seekTarget;
                    }
                    var facts = decoder.info();
                    // qualifyVideo may throw here. The failure is then reported with stage "open"
                    // and the info is left unassigned.
                    qualifyVideo(facts);
                    info = facts;
                }
            }
            return seekTarget;
        }

        private void decodeItems(DecodeOperation work, MediaDecoder decoder, long seekTarget) throws Exception {
            var inputConsumed = false;
            while (true) {
                // The stage is set before each step, so any failure is reported with the step that
                // raised it.
                work.stage = "source-refresh";
                refreshSource(handle, work.version, work.lifetime);
                work.operation.check();
                work.stage = "decode";
                final MediaDecodeRequest request;
                synchronized (lock) {
                    if (!valid(work.gen, work.operation)) {
                        throw new CancellationException();
                    }
                    var video = requestVideo();
                    var audio = requestAudio();
                    // A deferred item that now fits is queued before anything new is read, which
                    // keeps each track in order.
                    var delayed = takeDecodedAhead(seekTarget);
                    if (delayed != null) {
                        enqueueDecoded(delayed, work.gen, seekTarget, work.operation);
                        continue;
                    }
                    // After input ends, the loop waits for deferred items to drain, then sets eof
                    // and finishes this generation.
                    if (inputConsumed) {
                        if (decodedAhead.isEmpty()) {
                            eof = true;
                            lock.notifyAll();
                            return;
                        }
                        waitForChange(0);
                        continue;
                    }
                    // Neither track has room. The loop sleeps until the output thread frees budget
                    // or the source refresh deadline arrives.
                    if (!video && !audio) {
                        waitForChange(sourceWait(handle));
                        continue;
                    }
                    // Fixed limits passed to the decoder for this read, together with the tracks
                    // that have room.
                    request = new MediaDecodeRequest(
                        video,
                        audio,
                        8_388_608L,
                        512,
                        10_000_000_000L
                    );
                }
                work.operation.check();
                // The read can block, so it runs outside the lock. Its result is checked against
                // the generation afterwards.
                var item = decoder.read(request);
                work.operation.check();
                var facts = decoder.info();
                var held = decoder.buffering();
                var terminal = decoder.inputState();
                synchronized (lock) {
                    // A seek or source switch during the read makes this item stale, so it is
                    // dropped.
                    if (!valid(work.gen, work.operation)) {
                        return;
                    }
                    qualifyVideo(facts);
                    info = facts;
                    acceptInput(terminal);
                    stats[18] = Math.max(stats[18], held.bytes);
                    stats[19] = Math.max(stats[19], held.packets);
                    stats[20] = Math.max(stats[20], held.nanos);
                    // A null item means the input is used up. Audio is then marked as ended at the
                    // furthest decoded audio time.
                    if (item == null) {
                        inputConsumed = true;
                        audioInputEnded = true;
                        audioInputEnd = Math.max(audioInputEnd, decodedAudioEnd);
                        lock.notifyAll();
                    } else if (item == MediaDecoded.YIELD) {
                        // YIELD means nothing is ready yet. A 2 ms wait that releases the lock
                        // keeps the loop from spinning.
                        waitForChange(2);
                    } else {
                        // acceptDecoded may wait on the lock until budget frees up. The wait
                        // releases the monitor, so the output thread keeps running.
                        acceptDecoded(item, work.gen, seekTarget, work.operation);
                    }
                }
            }
        }
    }

    private void acceptDecoded(MediaDecoded item, long gen, long seekTarget, Token operation) {
        if (item.video && (item.data.remaining() > budget.videoBytes || item.durationNanos > budget.videoNanos)
            || !item.video && (item.data.remaining() > budget.audioBytes
            || item.durationNanos > budget.audioNanos
            || item.data.remaining() > budget.deviceBytes
            || item.durationNanos > budget.deviceNanos)) {
            // 超出预算的单项永远无法入队，继续等待会永久阻塞解码线程，因此直接失败。
            throw new IllegalStateException("单个解码项超过输出预算");
        }
        // decodedAudioEnd and the last-item estimate advance even if the item is deferred below.
        if (!item.video) {
            decodedAudioEnd = Math.max(decodedAudioEnd, item.presentationNanos + item.durationNanos);
            lastAudioBytes = item.data.remaining();
            lastAudioDuration = item.durationNanos;
        }
        // Items ending at or before the seek target always pass. The enqueue methods then drop
        // them or trim them away.
        if (canQueueDecoded(item, seekTarget)) {
            enqueueDecoded(item, gen, seekTarget, operation);
        } else {
            deferDecoded(item);
        }
    }

    private void enqueueDecoded(MediaDecoded item, long gen, long seekTarget, Token operation) {
        if (item.video) {
            enqueueVideo(item, gen, seekTarget, operation);
        } else {
            enqueueAudio(item, gen, seekTarget, operation);
        }
    }

    /**
     * 返回距离下一次来源刷新期限的毫秒数。无刷新期限时返回 0（无限等待，直到状态变化），
     * 等待恢复暂停位置时返回 1。
     */
    private long sourceWait(MediaDecoderSource handle) {
        // While a pause position is pending, the decoder polls every 1 ms, so refreshSource can
        // check the window soon.
        if (resumePositionNanos >= 0) {
            return 1;
        }
        long deadline = handle == null ? Long.MAX_VALUE : handle.refreshDeadlineNanos();
        // Rounds up, so the wait never ends before the deadline. Worked example: 2.5 ms left gives
        // (2_500_000 + 999_999) / 1_000_000 = 3 ms. The minimum of 1 keeps a passed deadline from
        // meaning "wait forever".
        return deadline == Long.MAX_VALUE ? 0 : Math.max(1, (deadline - System.nanoTime() + 999_999) / 1_000_000);
    }

    /**
     * 只有刷新期限到期或等待恢复暂停位置时才检查来源；刷新结果在会话锁内整体替换 MediaInfo。
     * 暂停或当前位置一旦退出可定位窗口即失败，而不是悄悄漂移到新端点。
     */
    private void refreshSource(MediaDecoderSource handle, long version, Token lifetime) throws Exception {
        if (handle == null) {
            return;
        }
        final long refreshGeneration;
        final boolean due;
        final MediaInfo before;
        final MediaInfo refreshed;
        synchronized (lock) {
            // A handle from a replaced source version must not touch the info.
            if (closed || version != sourceVersion) {
                return;
            }
            // A pending resume forces the window check even before the deadline. The old info is
            // then reused unchanged.
            due = System.nanoTime() >= handle.refreshDeadlineNanos();
            if (!due && resumePositionNanos < 0) {
                return;
            }
            before = info;
            refreshGeneration = generation;
        }
        // 刷新可能阻塞较久，不能持有会话锁。
        refreshed = due ? handle.refresh(before, lifetime) : before;
        synchronized (lock) {
            // The result is dropped if a seek, a source switch or a close happened while the lock
            // was released.
            if (closed || version != sourceVersion || lifetime.cancelled || generation != refreshGeneration) {
                return;
            }
            info = refreshed;
            // The check applies to a pending resume, or to a paused session whose stream was live
            // before or after the refresh.
            var checkPause = resumePositionNanos >= 0
                || !playIntent && (before.durationNanos < 0 || refreshed.durationNanos < 0);
            var pausedPosition = resumePositionNanos >= 0 ? resumePositionNanos : position;
            if (failure == null && !seeking && checkPause && refreshed.seekable != null
                && !refreshed.seekable.contains(pausedPosition)) {
                fail(
                    source,
                    "live-window",
                    new IllegalStateException(
                        "暂停/当前位置已退出直播窗口: position="
                            + pausedPosition
                            + " window="
                            + refreshed.seekable.startNanos
                            + ".."
                            + refreshed.seekable.endNanos
                    )
                );
            }
            // Clearing the resume position lets outputPlay() become true again. If the check
            // failed, the session is already FAILED.
            resumePositionNanos = -1;
            lock.notifyAll();
        }
    }

    private void acceptInput(MediaInputState terminal) {
        if (terminal.audioEnded && terminal.audioEndNanos >= 0) {
            // Waiters are woken only when the end state actually changes.
            var changed = !audioInputEnded || audioInputEnd != terminal.audioEndNanos;
            audioInputEnded = true;
            audioInputEnd = terminal.audioEndNanos;
            if (changed) {
                lock.notifyAll();
            }
        }
    }

    private boolean videoStorageAvailable(long bytes) {
        // The current frame takes one of the videoFrames slots. Worked example: with a limit of 3,
        // two queued frames plus a current frame leave no room.
        return videos.size() + (current == null ? 0 : 1) < budget.videoFrames
            && videoBytes + bytes <= budget.videoBytes;
    }

    private boolean videoTimeAvailable(long duration) {
        // 只统计当前帧尚未播放的部分与队列中的视频时长。
        return remainingVideoNanos() + duration <= budget.videoNanos;
    }

    private boolean videoFits(long bytes, long duration) {
        return videoStorageAvailable(bytes) && videoTimeAvailable(duration);
    }

    private boolean audioFits(long bytes, long duration) {
        return pcm.size() < budget.audioBlocks
            && audioBytes + bytes <= budget.audioBytes
            && audioNanos + duration <= budget.audioNanos;
    }

    /**
     * qualifyVideo may throw when the stream's frame size cannot fit the budget.
     */
    private boolean requestVideo() {
        var bytes = qualifyVideo(info);
        var storage = videoStorageAvailable(bytes);
        var time = videoTimeAvailable(nextVideoDuration());
        // Marks the case where only the time budget blocks, so the output loop wakes the decoder
        // once playback frees time.
        videoTimeBlocked = info.hasVideo && storage && !time;
        // Video is not requested while a video item is deferred, so the deferred item enters the
        // queue first.
        return info.hasVideo && storage && time && !hasDeferredTrack(true);
    }

    /**
     * 只有没有延后的音频项，且按上一块估算下一块仍能放入 PCM 队列时才请求音频。
     */
    private boolean requestAudio() {
        // Before any audio item has been seen, the estimate is 0 bytes and 0 ns, so only the block
        // count and the current totals can block.
        return info.hasAudio && !hasDeferredTrack(false) && audioFits(lastAudioBytes, lastAudioDuration);
    }

    /**
     * 跳过 seek 前的完整媒体项，乱序视频因此不会占据仅用于展示目标帧的预算。被部分覆盖的
     * 视频帧仍保留；被部分覆盖的 PCM 在入队前裁剪。
     */
    private boolean canQueueDecoded(MediaDecoded item, long seekTarget) {
        if (item.presentationNanos + item.durationNanos <= seekTarget) {
            return true;
        }
        return item.video
            ? videoFits(item.data.remaining(), item.durationNanos)
            : audioFits(item.data.remaining(), item.durationNanos);
    }

    /**
     * 延后项按轨道保持 FIFO，以保留同轨顺序。任一轨道的队首已适合时即可取出它，因此
     * 音频不会被排队在缓冲更多视频帧之后。
     */
    private MediaDecoded takeDecodedAhead(long seekTarget) {
        var seenVideo = false;
        var seenAudio = false;
        var iterator = decodedAhead.iterator();
        while (iterator.hasNext()) {
            var item = iterator.next();
            var first = item.video ? !seenVideo : !seenAudio;
            if (item.video) {
                seenVideo = true;
            } else {
                seenAudio = true;
            }
            if (first && canQueueDecoded(item, seekTarget)) {
                iterator.remove();
                aheadBytes -= item.data.remaining();
                aheadNanos -= item.durationNanos;
                return item;
            }
        }
        return null;
    }

    private void deferDecoded(MediaDecoded item) {
        // Deferred storage is capped at 64 items, 8 MiB and 2 s of media in total.
        if (decodedAhead.size() >= 64
            || aheadBytes + item.data.remaining() > 8_388_608L
            || aheadNanos + item.durationNanos > 2_000_000_000L) {
            // 延后存储已满时无法再保存该项，直接在解码线程内失败。
            throw new IllegalStateException("顺序decoder忽略轨道需求，raw延后存储超过明确预算: bytes="
                + (aheadBytes + item.data.remaining())
                + " items="
                + (decodedAhead.size() + 1)
                + " nanos="
                + (aheadNanos + item.durationNanos));
        }
        // 复制数据，使延后项不再引用解码器的缓冲区。
        var copy = new byte[item.data.remaining()];
        // duplicate() copies without moving the source buffer's position.
        item.data.duplicate().get(copy);
        var frozen = item.video
            ? MediaDecoded.video(
                item.presentationNanos,
                item.durationNanos,
                item.width,
                item.height,
                ByteBuffer.wrap(copy)
            )
            : MediaDecoded.audio(
                item.presentationNanos,
                item.sampleRate,
                item.channels,
                ByteBuffer.wrap(copy)
            );
        decodedAhead.add(frozen);
        aheadBytes += copy.length;
        aheadNanos += frozen.durationNanos;
        stats[22] = Math.max(stats[22], aheadBytes);
        stats[23] = Math.max(stats[23], decodedAhead.size());
        stats[24] = Math.max(stats[24], aheadNanos);
    }

    /**
     * Linear scan. decodedAhead holds at most 64 items.
     */
    private boolean hasDeferredTrack(boolean video) {
        for (var item : decodedAhead) {
            if (item.video == video) {
                return true;
            }
        }
        return false;
    }

    private boolean hasDeferredAudio() {
        return hasDeferredTrack(false);
    }

    /**
     * 返回一帧所需的字节数。新帧与下一帧必须能同时放入视频预算，字节数也必须可用 int 寻址。
     */
    private long qualifyVideo(MediaInfo facts) {
        // Without a known size no frame cost can be worked out, so 0 bytes are reserved.
        if (!facts.hasVideo || facts.width == 0 || facts.height == 0) {
            return 0;
        }
        var pixels = (long) facts.width * facts.height;
        // Frames cost 4 bytes per pixel. pixels ≤ videoBytes / 8 keeps two frames within budget,
        // and 536_870_911 × 4 still fits in an int. Worked example: 1920 × 1080 = 2,073,600 pixels
        // = 8,294,400 bytes, which needs videoBytes ≥ 16,588,800.
        if (pixels > 536_870_911L || pixels > budget.videoBytes / 8) {
            throw new IllegalStateException("视频帧与下一帧共存超过预算或可寻址范围");
        }
        var bytes = pixels * 4;
        // A size change must still leave room for the frame on screen next to a new one.
        if (current != null && current.bytes() > budget.videoBytes - bytes) {
            throw new IllegalStateException("动态视频帧与当前展示共存超过预算");
        }
        return bytes;
    }

    private long nextVideoDuration() {
        // Prefers the duration of the first deferred video item, since that frame is queued next.
        for (var item : decodedAhead) {
            if (item.video) {
                return item.durationNanos;
            }
        }
        return lastVideoDuration;
    }

    private long remainingVideoNanos() {
        if (current == null) {
            return videoNanos;
        }
        // Worked example: current frame at 1.000 s lasting 40 ms, position 1.010 s, so 10 ms has
        // played. With videoNanos of 120 ms, 110 ms remains.
        var consumed = Math.max(0, Math.min(
            current.durationNanos,
            position - current.presentationNanos
        ));
        return Math.max(0, videoNanos - consumed);
    }

    private void enqueueVideo(MediaDecoded item, long gen, long seekTarget, Token operation) {
        // A frame wholly before the seek target is counted as dropped in stats[4] and never shown.
        if (item.presentationNanos + item.durationNanos <= seekTarget && item.presentationNanos < seekTarget) {
            stats[4]++;
            return;
        }
        long bytes = (long) item.width * item.height * 4;
        if (bytes > budget.videoBytes || item.durationNanos > budget.videoNanos) {
            throw new IllegalStateException("单个视频帧超过预算");
        }
        // The wait releases the lock, so the output thread can select frames and free budget.
        while (valid(gen, operation) && !videoFits(bytes, item.durationNanos)) {
            videoTimeBlocked = true;
            waitForChange(0);
        }
        if (!valid(gen, operation)) {
            return;
        }
        // The key carries the session and generation, so retainPresentation and presented reject
        // it after a seek.
        var frame = new MediaVideoFrame(
            new MediaFrameKey(sessionId, gen, ++sequence),
            item.presentationNanos,
            item.durationNanos,
            item.width,
            item.height,
            item.data
        );
        videos.add(frame);
        videoBytes += frame.bytes();
        videoNanos += frame.durationNanos;
        lastVideoDuration = frame.durationNanos;
        stats[0]++;
        if (stats[14] == 0) {
            stats[14] = System.nanoTime();
        }
        // decodedVideoEnd only grows, even if frames arrive out of order.
        decodedVideoEnd = Math.max(decodedVideoEnd, frame.presentationNanos + frame.durationNanos);
        stats[5] = Math.max(stats[5], videoBytes);
        stats[6] = Math.max(stats[6], videos.size() + (current == null ? 0 : 1));
        stats[7] = Math.max(stats[7], remainingVideoNanos());
        videoTimeBlocked = false;
        lock.notifyAll();
    }

    private void enqueueAudio(MediaDecoded item, long gen, long seekTarget, Token operation) {
        var data = item.data.duplicate();
        var pts = item.presentationNanos;
        if (pts < seekTarget) {
            // Rounds the frame count up, treating each sample as 2 bytes. Worked example: 10 ms
            // before the target at 48,000 Hz stereo gives 480 frames, 1,920 bytes skipped, and pts
            // advanced by 10,000,000 ns.
            var frames = ((seekTarget - pts) * item.sampleRate + 999_999_999) / 1_000_000_000;
            var bytes = frames * item.channels * 2;
            // A block wholly before the target is dropped.
            if (bytes >= data.remaining()) {
                return;
            }
            data.position(data.position() + (int) bytes);
            pts += frames * 1_000_000_000 / item.sampleRate;
        }
        // Duration is recomputed from the remaining bytes, so trimmed blocks carry their shortened
        // length.
        var duration = data.remaining()
            / (item.channels * 2)
            * 1_000_000_000L
            / item.sampleRate;
        if (data.remaining() > budget.audioBytes
            || duration > budget.audioNanos
            || data.remaining() > budget.deviceBytes
            || duration > budget.deviceNanos) {
            throw new IllegalStateException("单个PCM块超过预算");
        }
        // The wait releases the lock until the output thread takes blocks off the PCM queue.
        while (valid(gen, operation) && !audioFits(data.remaining(), duration)) {
            waitForChange(0);
        }
        if (!valid(gen, operation)) {
            return;
        }
        // The block carries its generation, so it can be checked against the session's generation.
        var block = new MediaPcm(gen, pts, item.sampleRate, item.channels, data);
        pcm.add(block);
        audioBytes += block.bytes();
        audioNanos += block.durationNanos;
        stats[1]++;
        stats[8] = Math.max(stats[8], audioBytes);
        stats[9] = Math.max(stats[9], pcm.size());
        stats[10] = Math.max(stats[10], audioNanos);
        lock.notifyAll();
    }

    /**
     * 判断下一个 PCM 块是否可能放入设备队列；尚无测量值时只要有待送的块即为真。
     */
    private boolean queueMayFit(MediaAudioPosition measured) {
        var next = pcm.peek();
        // Every device limit must leave room for the head PCM block.
        return next != null
            && (measured == null
            || measured.queuedBuffers < budget.deviceBuffers
            && measured.queuedBytes + next.bytes() <= budget.deviceBytes
            && measured.queuedNanos + next.durationNanos <= budget.deviceNanos);
    }

    private long presentationWait(long now) {
        var deadline = Long.MAX_VALUE;
        for (var entry : records.entrySet()) {
            var record = entry.getValue();
            var currentKey = current != null && current.key.equals(entry.getKey());
            // The current frame stays on screen until playback passes its end after eof.
            var finished = eof
                && videos.isEmpty()
                && position >= record.pts + record.duration;
            if (record.pins == 0 && !record.presented && (!currentKey || finished)) {
                // Records expire 1 s after selection, and the wait targets the earliest such
                // expiry.
                deadline = Math.min(deadline, record.selectedNanos + 1_000_000_000);
            }
        }
        // Rounded up to whole milliseconds. 0 means no record is waiting to expire, so the wait is
        // unbounded.
        return deadline == Long.MAX_VALUE ? 0 : Math.max(1, (deadline - now + 999_999) / 1_000_000);
    }

    private void outputLoop() {
        new OutputOwner().run();
    }

    private final class OutputOwner {
        /**
         * Owned by the output thread alone and touched without the lock.
         */
        private MediaAudioSink sink;
        private MediaAudioPosition measured;
        private long seen;
        /**
         * Monotonic clock: position = base + (now − anchor) while clockRunning.
         */
        private long anchor;
        private long base;
        private boolean clockRunning;
        private boolean appliedPlay;
        /**
         * Starts as NaN, so the first comparison never matches and the sink always receives an
         * initial gain.
         */
        private double appliedGain = Double.NaN;

        void run() {
            try {
                while (true) {
                    final long gen;
                    final long seekTarget;
                    final MediaInfo facts;
                    final boolean failed;
                    // Copies the fields under the lock. Device calls then run without it.
                    synchronized (lock) {
                        if (closed) {
                            return;
                        }
                        gen = generation;
                        seekTarget = target;
                        facts = info;
                        failed = failure != null;
                    }
                    try {
                        startGeneration(gen, seekTarget);
                        // After a failure, the sink is closed and the thread sleeps until a new
                        // generation or close.
                        if (failed) {
                            closeSink();
                            synchronized (lock) {
                                if (!closed && generation == gen) {
                                    waitForChange(0);
                                }
                                continue;
                            }
                        }
                        // false means the generation changed during device calls, so the loop
                        // restarts with fresh values.
                        if (facts.hasAudio && !updateAudio(gen, seekTarget)) {
                            continue;
                        }
                        synchronized (lock) {
                            if (closed || generation != gen || failure != null) {
                                continue;
                            }
                            var now = System.nanoTime();
                            var tail = advanceClock(facts, now);
                            // Wakes a decoder blocked on the video time budget once playback has
                            // used enough of the current frame.
                            if (videoTimeBlocked && videoTimeAvailable(nextVideoDuration())) {
                                lock.notifyAll();
                            }
                            // Selects every frame that is due. When paused with nothing on screen,
                            // the first queued frame is shown at once, for example after a seek.
                            while (!videos.isEmpty()
                                && (videos.peek().presentationNanos <= position
                                || current == null && !playIntent)
                            ) {
                                select(videos.remove());
                            }
                            settlePlayback(tail, now);
                            // 等待状态变化，或下一次音频命令、展示记录到期。
                            waitForChange(nextWait(now));
                        }
                    } catch (Throwable error) {
                        // Errors fail the session only while their generation is current.
                        synchronized (lock) {
                            if (!closed && generation == gen) {
                                fail(source, "audio/output", error);
                            }
                        }
                    }
                }
            } finally {
                if (sink != null) {
                    try {
                        // closeAudio has already recorded any error, so it is ignored here.
                        closeAudio(sink);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        private void startGeneration(long gen, long seekTarget) throws Exception {
            if (seen == gen) {
                return;
            }
            // Each generation gets a fresh sink, reset to its own generation and target when it is
            // reopened.
            closeSink();
            measured = null;
            appliedGain = Double.NaN;
            appliedPlay = false;
            seen = gen;
            clockRunning = false;
            // The clock restarts stopped at the new target.
            base = seekTarget;
            anchor = System.nanoTime();
        }

        private void closeSink() throws Exception {
            if (sink == null) {
                return;
            }
            // The field is cleared before closing, so a failing close is not retried on the same
            // sink.
            var old = sink;
            sink = null;
            closeAudio(old);
        }

        private boolean updateAudio(long gen, long seekTarget) throws Exception {
            if (sink == null) {
                sink = audio.open(budget);
                sink.reset(gen, seekTarget);
            }
            final boolean refresh;
            synchronized (lock) {
                if (closed || generation != gen) {
                    return false;
                }
                var desired = outputPlay();
                var gain = muted ? 0 : volume;
                // Device calls are skipped only when nothing can change: the sink is measured,
                // play and gain are applied, it is not playing, nothing is queued, and no block
                // would fit.
                refresh = measured == null
                    || desired != appliedPlay
                    || gain != appliedGain
                    || measured.playing
                    || desired && measured.queuedBuffers > 0
                    || queueMayFit(measured);
            }
            if (!refresh) {
                return true;
            }
            // Measured before queueing. This value decides below whether a stopped device with
            // buffers needs a play command.
            measured = sink.position();
            var queued = queueAudio(gen);
            final boolean desired;
            final double gain;
            synchronized (lock) {
                if (closed || generation != gen) {
                    return false;
                }
                // Read again, because the lock was released during the device calls.
                desired = outputPlay();
                gain = muted ? 0 : volume;
            }
            if (gain != appliedGain) {
                sink.gain(gain);
                appliedGain = gain;
            }
            // Play is sent again when new data was queued or when a stopped device holds buffers
            // (for example, after an underrun), not only when the intent changes.
            if (desired != appliedPlay || desired && (queued || !measured.playing && measured.queuedBuffers > 0)) {
                sink.playing(desired);
            }
            appliedPlay = desired;
            // Measured again, so advanceClock sees the effect of the commands just sent.
            measured = sink.position();
            return true;
        }

        private boolean queueAudio(long gen) throws Exception {
            var queued = false;
            // Up to deviceBuffers blocks per call. sink.queue returning false means the device is
            // full.
            for (var i = 0; i < budget.deviceBuffers; i++) {
                final MediaPcm block;
                synchronized (lock) {
                    if (closed || generation != gen) {
                        return queued;
                    }
                    block = pcm.peek();
                }
                // The block is handed to the device without the lock.
                if (block == null
                    || !sink.queue(block)) {
                    return queued;
                }
                queued = true;
                synchronized (lock) {
                    // The block is removed only if it is still the head of the queue in the same
                    // generation, since a change() during the device call clears the queue.
                    if (generation == gen && pcm.peek() == block) {
                        pcm.remove();
                        audioBytes -= block.bytes();
                        audioNanos -= block.durationNanos;
                        lock.notifyAll();
                    }
                }
            }
            return queued;
        }

        private boolean advanceClock(MediaInfo facts, long now) {
            if (facts.hasAudio && measured != null) {
                audioPosition = measured;
                // Within a generation, position never moves backward, even if the device reports
                // an earlier time.
                position = Math.max(position, measured.positionNanos);
                sampled = measured.sampledNanos;
                outputReady |= measured.queuedBuffers > 0;
                stats[11] = Math.max(stats[11], measured.queuedBytes);
                stats[12] = Math.max(stats[12], measured.queuedBuffers);
                stats[13] = Math.max(stats[13], measured.queuedNanos);
                if (measured.playing && stats[15] == 0) {
                    stats[15] = sampled;
                }
                // Once audio has played out but video runs past it, the monotonic clock takes over
                // from the device.
                var tail = audioTail();
                if (tail && outputPlay()) {
                    advanceMonotonic(now);
                    sampled = now;
                } else {
                    pauseClock(now);
                }
                return tail;
            }
            // Video-only playback: the clock runs while playing and a frame is available.
            var available = info.ready && (current != null || !videos.isEmpty());
            if (outputPlay() && available) {
                advanceMonotonic(now);
                // Without eof, the clock stops at the end of the decoded video, so the state can
                // become BUFFERING.
                if (position >= decodedVideoEnd && !eof) {
                    pauseClock(now);
                }
            } else {
                pauseClock(now);
            }
            sampled = now;
            outputReady = available;
            return false;
        }

        private boolean audioTail() {
            // True only when all audio input has been decoded, queued and played out, and video
            // extends beyond the audio's end.
            return audioInputEnded
                && audioInputEnd >= 0
                && decodedAudioEnd >= audioInputEnd
                && !hasDeferredAudio()
                && pcm.isEmpty()
                && measured.queuedBuffers == 0
                && measured.positionNanos >= measured.queuedEndNanos
                && info.hasVideo
                && decodedVideoEnd > measured.queuedEndNanos;
        }

        private void advanceMonotonic(long now) {
            if (!clockRunning) {
                base = position;
                anchor = now;
                clockRunning = true;
            }
            // Worked example: base 2.00 s and 40 ms since anchor gives 2.04 s, or 2.03 s if
            // decodedVideoEnd is 2.03 s.
            position = Math.max(position, Math.min(decodedVideoEnd, base + now - anchor));
        }

        /**
         * Rebasing at the current position lets a later restart continue from there.
         */
        private void pauseClock(long now) {
            clockRunning = false;
            base = position;
            anchor = now;
        }

        private void settlePlayback(boolean tail, long now) {
            // Audio counts as active when there is no audio track, when the device is playing, or
            // when video plays on after the audio tail.
            var audioActive = !info.hasAudio || audioPosition != null && audioPosition.playing || tail;
            var drainedAudio = !info.hasAudio
                || audioPosition != null
                && audioPosition.queuedBuffers == 0
                && audioPosition.positionNanos >= audioPosition.queuedEndNanos;
            // A seek to the exact end of the seekable window can reach eof without any frame, and
            // still counts as drained.
            var endpoint = eof
                && seeking
                && videos.isEmpty()
                && current == null
                && info.seekable != null
                && target == info.seekable.endNanos;
            var drainedVideo = !info.hasVideo
                || endpoint
                || videos.isEmpty()
                && current != null
                && position >= current.presentationNanos + current.durationNanos;
            // A paused seek is ready once the device holds data but is stopped. A playing seek is
            // ready once audio is active.
            var seekAudioReady = playIntent
                ? audioActive
                : !info.hasAudio
                || audioPosition != null
                && !audioPosition.playing
                && (audioPosition.queuedBuffers > 0 || tail);
            // The seek ends only when the target frame has been presented, if there is video.
            if (seeking
                && info.ready
                && (!info.hasVideo || seekPresented)
                && seekAudioReady
            ) {
                seeking = false;
            }
            expirePresentations(now);
            // Checked in priority order: ENDED, SEEKING, LOADING, paused or ready, PLAYING, then
            // BUFFERING.
            if (eof && drainedAudio && drainedVideo) {
                state = MediaState.ENDED;
                seeking = false;
            } else if (seeking) {
                state = MediaState.SEEKING;
            } else if (!info.ready) {
                state = MediaState.LOADING;
            } else if (!outputPlay()) {
                // PAUSED means output has data ready; READY means it has none yet.
                state = outputReady ? MediaState.PAUSED : MediaState.READY;
            } else if (audioActive
                && outputReady
                && (info.hasAudio || position < decodedVideoEnd)
            ) {
                state = MediaState.PLAYING;
            } else {
                state = MediaState.BUFFERING;
            }
        }

        private long nextWait(long now) {
            var commandDue = info.hasAudio
                && (sink == null
                || appliedPlay != outputPlay()
                || appliedGain != (muted ? 0 : volume)
                || queueMayFit(measured));
            var advancing = outputPlay()
                && state != MediaState.ENDED
                && (state != MediaState.BUFFERING
                || audioPosition != null && audioPosition.playing);
            // Polls every 2 ms while device commands are pending or the clock advances. Otherwise
            // it sleeps until the next record expiry, or until notified.
            return commandDue || advancing ? 2 : presentationWait(now);
        }
    }

    private void closeAudio(MediaAudioSink sink) throws Exception {
        try {
            sink.close();
        } catch (Throwable error) {
            synchronized (lock) {
                cleanupFailure = MediaService.combine(cleanupFailure, error);
                recordCleanup(error);
            }
            // Errors and exceptions are rethrown unchanged. Any other Throwable is wrapped.
            if (error instanceof Error v) {
                throw v;
            }
            if (error instanceof Exception v) {
                throw v;
            }
            throw new RuntimeException(error);
        }
    }

    private void select(MediaVideoFrame next) {
        // The replaced frame's bytes and time leave the budget. The new frame counts until it is
        // replaced in turn.
        if (current != null) {
            videoBytes -= current.bytes();
            videoNanos -= current.durationNanos;
        }
        current = next;
        records.put(
            next.key,
            new PresentationRecord(next.presentationNanos, next.durationNanos, System.nanoTime())
        );
        // 选择新帧时立即清理过期的展示记录。
        expirePresentations(System.nanoTime());
        lock.notifyAll();
    }

    /**
     * 为已选择的帧取得展示租约。会话已关闭、代数不符、记录不存在或租约已满时返回 null。
     */
    public MediaFrameLease retainPresentation(MediaFrameKey key) {
        synchronized (lock) {
            var record = records.get(key);
            // A key from an earlier generation, or one whose record has expired, gets no lease.
            if (closed
                || key.generation != generation
                || record == null
                || leases >= 16
            ) {
                return null;
            }
            // A pin keeps the record from expiring until releasePresentation.
            record.pins++;
            leases++;
            return new MediaFrameLease(this, key);
        }
    }

    /**
     * 帧键属于本会话的当前代数且会话未关闭时为真。
     */
    boolean presentationActive(MediaFrameKey key) {
        // Reads only volatile and final fields, so it needs no lock.
        return !closed && generation == key.generation && sessionId == key.sessionId;
    }

    void releasePresentation(MediaFrameKey key) {
        synchronized (lock) {
            var record = records.get(key);
            if (record == null || record.pins == 0) {
                return;
            }
            record.pins--;
            leases--;
            // The record goes away at its last unpin unless it is still on screen. An unpresented
            // removal counts in stats[3].
            if (record.pins == 0 && (current == null || !current.key.equals(key))) {
                if (!record.presented) {
                    stats[3]++;
                }
                records.remove(key);
            }
            lock.notifyAll();
        }
    }

    private void expirePresentations(long now) {
        var iterator = records.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            var record = entry.getValue();
            var currentKey = current != null && current.key.equals(entry.getKey());
            var finished = eof && videos.isEmpty() && position >= record.pts + record.duration;
            // Pinned records are never removed here.
            if (record.pins == 0) {
                // 记录未超限时，保留仍在展示的当前帧和未超时的未展示帧。
                if ((!record.presented || currentKey)
                    && records.size() <= 128
                    && (currentKey && !finished
                    || record.presented
                    || now - record.selectedNanos <= 1_000_000_000L)
                ) {
                    continue;
                }
                if (!record.presented) {
                    stats[3]++;
                }
                iterator.remove();
            }
        }
    }

    /**
     * 记录帧已展示，并返回展示时刻的位置信息。帧已失效、会话已失败或已记录过时返回 null。
     */
    MediaPresentation presented(MediaFrameKey key, long at) {
        synchronized (lock) {
            var record = records.get(key);
            if (closed
                || failure != null
                || key.generation != generation
                || record == null
                || record.presented
            ) {
                return null;
            }
            // Only the first call for a record counts.
            record.presented = true;
            stats[2]++;
            if (stats[16] == 0) {
                stats[16] = at;
            }
            // A seek is shown only once a frame reaching past the target has been presented.
            if (seeking && record.pts + record.duration > target) {
                seekPresented = true;
            }
            var device = audioPosition == null ? sampled : audioPosition.sampledNanos;
            // With audio, the position is interpolated from the device sample at the presentation
            // time.
            var pos = info.hasAudio && audioPosition != null ? audioPosition.at(at) : position;
            lock.notifyAll();
            return new MediaPresentation(key, at, record.pts, pos, device, info.hasAudio);
        }
    }

    private void fail(MediaSource source, String stage, Throwable error) {
        // The first failure's source and stage are kept. Later errors are merged into its cause.
        if (failure == null) {
            failure = new MediaFailure(source, stage, error);
        } else {
            MediaService.combine(failure.cause, error);
        }
        state = MediaState.FAILED;
        // Cancelling the token stops the decoder. The output loop sees failure and closes the
        // sink.
        token.cancelled = true;
        lock.notifyAll();
    }

    private void recordCleanup(Throwable error) {
        if (failure == null) {
            // Cleanup errors become a failure with stage "close" if none is set yet.
            failure = new MediaFailure(source, "close", error);
        } else {
            MediaService.combine(failure.cause, error);
        }
    }

    private void waitForChange(long millis) {
        try {
            // 0 waits until notified. Every caller checks its condition again, so spurious wakeups
            // do no harm.
            lock.wait(millis);
        } catch (InterruptedException ignored) {
            // 会话生命周期用取消/代数关闭；已中断状态不能导致同一线程自旋。
        }
    }

    @Override
    public void close() {
        boolean initiator;
        synchronized (lock) {
            // Only the first caller changes the state and may throw the cleanup failure. Later
            // callers still join the threads and call service.released.
            initiator = !closed;
            if (initiator) {
                closed = true;
                generation++;
                token.cancelled = true;
                sourceToken.cancelled = true;
                clearFrames();
                outputReady = false;
                audioPosition = null;
                state = MediaState.CLOSED;
                lock.notifyAll();
            }
        }
        var interrupted = false;
        for (var thread : new Thread[] {decoderThread, outputThread}) {
            // A worker thread that calls close does not join itself, which would never return.
            if (thread != Thread.currentThread()) {
                while (thread.isAlive()) {
                    try {
                        thread.join();
                    } catch (InterruptedException ignored) {
                        interrupted = true;
                    }
                }
            }
        }
        service.released(sessionId);
        // The interrupt is restored only after the joins, so the waits above are not cut short.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        synchronized (lock) {
            if (initiator && cleanupFailure != null) {
                throw new IllegalStateException("媒体会话释放失败", cleanupFailure);
            }
        }
    }

    private static final class Token implements MediaCancellation {
        /**
         * Volatile, so drivers may poll it from any thread without the lock.
         */
        volatile boolean cancelled;

        @Override
        public boolean cancelled() {
            return cancelled;
        }
    }

    private static final class PresentationRecord {
        final long pts;
        final long duration;
        /**
         * System.nanoTime at selection. Expiry counts 1 s from this value.
         */
        final long selectedNanos;
        boolean presented;
        /**
         * Number of open leases. Non-zero keeps the record from expiring.
         */
        int pins;

        PresentationRecord(long pts, long duration, long selectedNanos) {
            this.pts = pts;
            this.duration = duration;
            this.selectedNanos = selectedNanos;
        }
    }
}
