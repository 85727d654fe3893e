/*
 * The sequential decoding state for one opened media: read returns items in order and seek
 * repositions. The optional hooks for request-aware reads, end-of-input state and buffered input
 * each default to a neutral answer.
 */
package club.jalsavex.uilib.ui.media.spi;

import club.jalsavex.uilib.ui.media.MediaInfo;

/** 单个已打开媒体的顺序解码状态。 */
public interface MediaDecoder extends AutoCloseable {
    MediaInfo info();

    /** 返回下一已解码数据。 */
    MediaDecoded read() throws Exception;

    /** 按请求读取下一项；默认忽略请求。 */
    default MediaDecoded read(MediaDecodeRequest request) throws Exception { return read(); }

    /** 输入结束状态；默认未知。 */
    default MediaInputState inputState() { return MediaInputState.UNKNOWN; }

    /** 已读取但尚未输出的输入缓冲；默认为空。 */
    default MediaDecoderBuffering buffering() { return MediaDecoderBuffering.EMPTY; }
    void seek(long positionNanos) throws Exception;

    @Override
    void close() throws Exception;
}
