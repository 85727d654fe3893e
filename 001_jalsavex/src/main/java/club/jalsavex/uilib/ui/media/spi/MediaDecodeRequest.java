/*
 * An immutable request naming which streams to advance, together with the current size of the
 * deferred packet queue.
 */
package club.jalsavex.uilib.ui.media.spi;

/** 向解码实现声明本次需要推进的音频或视频。 */
public final class MediaDecodeRequest {
    public final boolean video, audio;
    /** 延迟队列中的字节数、时长与包数。 */
    public final long deferredBytes, deferredNanos; public final int deferredPackets;

    /**
     * The constructor takes bytes, packets, then nanos, which is not the order the fields are
     * declared in.
     */
    public MediaDecodeRequest(boolean video, boolean audio, long deferredBytes,
                              int deferredPackets, long deferredNanos) {
        this.video = video;
        this.audio = audio;
        this.deferredBytes = deferredBytes;
        this.deferredPackets = deferredPackets;
        this.deferredNanos = deferredNanos;
    }
}
