/*
 * The contract for one audio device: PCM chunks go in through queue, playback is toggled with
 * playing, and position() samples a MediaAudioPosition. Every call except deviceDescription may
 * throw.
 */
package club.jalsavex.uilib.ui.media.spi;

/** 单个音频输出设备。 */
public interface MediaAudioSink extends AutoCloseable {
    /** 追加 PCM；返回 false 表示未接受。 */
    boolean queue(MediaPcm data) throws Exception;

    /** 开始或暂停设备播放。 */
    void playing(boolean playing) throws Exception;

    /** 设置设备线性音量增益。 */
    void gain(double linear) throws Exception;

    /** 按代次和位置重置输出。 */
    void reset(long generation, long positionNanos) throws Exception;

    /** 采样当前输出位置。 */
    MediaAudioPosition position() throws Exception;

    /** 已选择的设备描述。 */
    String deviceDescription();

    @Override
    void close() throws Exception;
}
