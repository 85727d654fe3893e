/*
 * Creates decoders for a resolved source. openSource wraps open into a MediaDecoderSource that
 * builds a fresh decoder per request and seeks only when asked.
 */
package club.jalsavex.uilib.ui.media.spi;

import club.jalsavex.uilib.ui.media.MediaSource;

/** 为一个具体内容来源创建解码器。 */
public interface MediaDecoderFactory {
    /** 打开已解析的内容来源。 */
    MediaDecoder open(MediaSource source, MediaCancellation cancellation) throws Exception;

    /** 默认每次打开都重新调用 open，需要时跳转到指定位置；失败时关闭解码器。 */
    default MediaDecoderSource openSource(MediaSource source, MediaCancellation lifetime) throws Exception {
        return new MediaDecoderSource() {
            @Override public MediaDecoder open(long position, boolean required,
                                               MediaCancellation op) throws Exception {
                // Each call opens with the per-operation cancellation, not the lifetime one given
                // to openSource.
                MediaDecoder decoder = MediaDecoderFactory.this.open(source, op);
                try {
                    // Without required, the decoder starts wherever open leaves it.
                    if (required) decoder.seek(position);
                    return decoder;
                } catch (Throwable fail) {
                    // A failed seek closes the half-prepared decoder so it is not leaked. Any
                    // close failure is attached as suppressed.
                    try { decoder.close(); } catch (Throwable cleanup) {
                        fail.addSuppressed(cleanup);
                    }
                    // Errors and Exceptions are rethrown unchanged. Any other Throwable is
                    // wrapped, because the method declares only Exception.
                    if (fail instanceof Error) throw (Error) fail;
                    if (fail instanceof Exception) throw (Exception) fail;
                    throw new RuntimeException(fail);
                }
            }
        };
    }
}
