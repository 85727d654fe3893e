/*
 * Immutable counts of input a decoder has read but not yet emitted. EMPTY is all zero and is
 * MediaDecoder's default.
 */
package club.jalsavex.uilib.ui.media.spi;

/** 解码器已读取但尚未输出的输入队列。 */
public final class MediaDecoderBuffering {
    public static final MediaDecoderBuffering EMPTY = new MediaDecoderBuffering(0L, 0, 0L);
    public final long bytes, nanos; public final int packets;
    public MediaDecoderBuffering(long bytes, int packets, long nanos) {
        this.bytes = bytes; this.packets = packets; this.nanos = nanos;
    }
}
