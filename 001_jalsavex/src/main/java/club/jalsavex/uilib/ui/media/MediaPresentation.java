/*
 * Pairs a displayed video frame with the audio output position sampled at the same moment, plus
 * the device sample time.
 */
package club.jalsavex.uilib.ui.media;

/** 已显示视频帧，以及对应音频输出位置的同一快照 */
public final class MediaPresentation {
  public final MediaFrameKey key;
  public final long sampledNanos;
  public final long videoPresentationNanos;
  public final long audioPositionNanos;
  public final long synchronizationErrorNanos;
  public final long deviceSampledNanos;
  public final boolean hasAudio;
  MediaPresentation(MediaFrameKey key,long sampled,long pts,
                    long position,long deviceSampled,boolean hasAudio) {
    this.key=key;sampledNanos=sampled;videoPresentationNanos=pts;
    // Sync error is video time minus audio position; a positive value means the frame's timestamp
    // is later than the audio. For example, pts 1000 and position 900 give 100.
    audioPositionNanos=position;synchronizationErrorNanos=pts-position;
    deviceSampledNanos=deviceSampled;this.hasAudio=hasAudio;
  }
}
