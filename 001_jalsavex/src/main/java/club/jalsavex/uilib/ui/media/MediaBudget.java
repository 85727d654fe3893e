/*
 * Immutable hard limits on media memory and time. Video frames, audio blocks and device buffers
 * each get a count, a byte limit and a nanosecond limit, and the constructor rejects values that
 * are too small. The deferred-packet, deferred-decoded and presentation limits are fixed in every
 * instance, and DEFAULT supplies one complete configuration.
 */
package club.jalsavex.uilib.ui.media;

/**
 * 媒体内存预算的硬上限
 *
 * 视频帧数量和音频块数量独立记录
 */
public final class MediaBudget {
  /** 默认预算：最多四路并发 */
  public static final MediaBudget DEFAULT = new MediaBudget(4,8,80L*1024*1024,300_000_000L,64,2L*1024*1024,1_000_000_000L,16,256L*1024,300_000_000L);
  public final int sessions,videoFrames,audioBlocks,deviceBuffers;
  /**
   * These limits are field initializers, not constructor parameters, so every budget, DEFAULT
   * included, carries the same values.
   */
  public final int deferredPackets=512;
  public final int presentationRecords=128;
  public final int presentationLeases=16;
  public final int deferredDecodedItems=64;
  public final long deferredDecodedBytes=8L*1024*1024;
  public final long deferredDecodedNanos=2_000_000_000L;
  public final long deferredBytes=8L*1024*1024,deferredNanos=10_000_000_000L;
  public final long videoBytes,videoNanos,audioBytes,audioNanos,deviceBytes,deviceNanos;
  public MediaBudget(int sessions,int videoFrames,long videoBytes,long videoNanos,
                     int audioBlocks,long audioBytes,long audioNanos,
                     int deviceBuffers,long deviceBytes,long deviceNanos) {
    // The minimums are not uniform: videoFrames needs at least 2, videoBytes at least 4,
    // audioBytes and deviceBytes at least 2, and everything else at least 1. For example,
    // videoFrames=1 throws.
    if(sessions<1||videoFrames<2||videoBytes<4||videoNanos<1||
       audioBlocks<1||audioBytes<2||audioNanos<1||
       deviceBuffers<1||deviceBytes<2||deviceNanos<1)
      throw new IllegalArgumentException("媒体预算必须有限且为正");
    this.sessions=sessions;this.videoFrames=videoFrames;this.videoBytes=videoBytes;
    this.videoNanos=videoNanos;this.audioBlocks=audioBlocks;this.audioBytes=audioBytes;
    this.audioNanos=audioNanos;this.deviceBuffers=deviceBuffers;this.deviceBytes=deviceBytes;
    this.deviceNanos=deviceNanos;
  }
}
