/*
 * A per-playback handle that opens independent decoders at a position. It also reports a start
 * position and a refresh deadline. Defaults: start at 0, never refresh, refresh returns the
 * current value, close does nothing.
 */
package club.jalsavex.uilib.ui.media.spi;

import club.jalsavex.uilib.ui.media.MediaInfo;

/** 归属一次播放来源、可重复打开独立解码器的能力箱。 */
public interface MediaDecoderSource extends AutoCloseable {
    MediaDecoder open(long positionNanos, boolean seeking,
                      MediaCancellation cancellation) throws Exception;
    /** 初始播放位置。 */
    default long initialPositionNanos() { return 0L; }
    /** 需要刷新来源的截止时刻；默认永不到期。 */
    default long refreshDeadlineNanos() { return Long.MAX_VALUE; }
    /** 刷新媒体信息；默认返回当前值。 */
    default MediaInfo refresh(MediaInfo current, MediaCancellation op) throws Exception {
        return current;
    }
    @Override default void close() throws Exception {}
}
