/*
 * Immutable counters and peaks for one session, unpacked by fixed index from a flat long array.
 */
package club.jalsavex.uilib.ui.media;

/** 播放会话的不可变计数 */
public final class MediaStatistics {
  public final long decodedVideoFrames,decodedAudioBlocks,presentedFrames;
  public final long droppedFrames,skippedFrames;
  public final long peakVideoBytes,peakVideoFrames,peakVideoNanos;
  public final long peakAudioBytes,peakAudioBlocks,peakAudioNanos;
  public final long peakDeviceBytes,peakDeviceBuffers,peakDeviceNanos;
  public final long peakDeferredBytes,peakDeferredPackets,peakDeferredNanos;
  public final long pendingPresentationFrames;
  public final long peakDeferredDecodedBytes,peakDeferredDecodedItems,peakDeferredDecodedNanos;
  public final long firstVideoDecodedNanos,firstAudioStartedNanos;
  public final long firstPresentedNanos,openedNanos;
  /**
   * Index layout: 0–4 decode and presentation counts; 5–13 video, audio and device peaks; 14–17
   * first-event and open times; 18–20 deferred peaks; 21 pending presentations; 22–24 deferred
   * decoded peaks. The array needs at least 25 entries.
   */
  MediaStatistics(long[] values) {
    decodedVideoFrames=values[0];decodedAudioBlocks=values[1];presentedFrames=values[2];
    droppedFrames=values[3];skippedFrames=values[4];
    peakVideoBytes=values[5];peakVideoFrames=values[6];peakVideoNanos=values[7];
    peakAudioBytes=values[8];peakAudioBlocks=values[9];peakAudioNanos=values[10];
    peakDeviceBytes=values[11];peakDeviceBuffers=values[12];peakDeviceNanos=values[13];
    peakDeferredBytes=values[18];peakDeferredPackets=values[19];peakDeferredNanos=values[20];
    pendingPresentationFrames=values[21];
    peakDeferredDecodedBytes=values[22];peakDeferredDecodedItems=values[23];
    peakDeferredDecodedNanos=values[24];
    firstVideoDecodedNanos=values[14];firstAudioStartedNanos=values[15];
    firstPresentedNanos=values[16];openedNanos=values[17];
  }
}
