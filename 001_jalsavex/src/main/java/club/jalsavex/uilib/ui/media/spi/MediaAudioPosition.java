/*
 * An immutable snapshot of one audio output, taken at sampledNanos. The at() method extrapolates
 * from it to the media clock at a later drawing moment, and never goes past what the device has
 * queued.
 */
package club.jalsavex.uilib.ui.media.spi;

/** 音频输出端绘制时刻对应的时钟和已提交媒体量。 */
public final class MediaAudioPosition {
    /** 采样时的媒体时钟。 */
    public final long positionNanos; public final long sampledNanos;
    /** 当前输出设备延迟。 */ public final long outputLatencyNanos;
    /** 仍在设备端队列中的数据。 */ public final long queuedBytes, queuedNanos;
    /** 设备端队列结束的媒体时刻。 */
    public final long queuedEndNanos;
    /** 设备端缓冲区数量。 */ public final int queuedBuffers;
    /** 设备是否正在消耗队列；只有播放期间媒体时钟才外推。 */ public final boolean playing;

    public MediaAudioPosition(long positionNanos, long sampledNanos, long outputLatencyNanos,
                              long queuedBytes, long queuedNanos, long queuedEndNanos, int queuedBuffers,
                              boolean playing) {
        this.positionNanos = positionNanos;
        this.sampledNanos = sampledNanos;
        this.outputLatencyNanos = outputLatencyNanos;
        this.queuedBytes = queuedBytes;
        this.queuedNanos = queuedNanos;
        this.queuedEndNanos = queuedEndNanos;
        this.queuedBuffers = queuedBuffers;
        this.playing = playing;
    }

    /** 从本次输出端采样外推同一绘制时刻的媒体时钟。 */
    public long at(long anchorNanos) {
        // Only a playing device moves the clock forward. When it is paused, elapsed is 0 and the
        // sampled position is returned, still clamped.
        long elapsed = playing ? anchorNanos - sampledNanos : 0L;
        long position = positionNanos + elapsed;
        // The result is clamped to [0, queuedEndNanos]. Example: position 1.0 s sampled at t=10 s,
        // anchor t=10.5 s, queue ending at 1.2 s. The position 1.5 s is capped to 1.2 s.
        return Math.max(0L, Math.min(queuedEndNanos, position));
    }
}
