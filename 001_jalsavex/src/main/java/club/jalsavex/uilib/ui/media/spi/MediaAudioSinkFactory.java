/*
 * A one-method factory, so callers can supply the platform audio device; open may throw a checked
 * exception.
 */
package club.jalsavex.uilib.ui.media.spi;

import club.jalsavex.uilib.ui.media.MediaBudget;

/** 按当前预算创建平台音频设备。 */
public interface MediaAudioSinkFactory {
    MediaAudioSink open(MediaBudget budget) throws Exception;
}
