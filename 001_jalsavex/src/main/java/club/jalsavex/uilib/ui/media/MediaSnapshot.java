/*
 * Read-only snapshot of one session: state, source, metadata, position, generation and sample
 * time, play intent, mute, volume, output readiness, the current video frame, any failure and
 * statistics. The package-private constructor stores values unchecked, so only package code
 * creates snapshots.
 */
package club.jalsavex.uilib.ui.media;

/**
 * 单个媒体会话的只读快照
 */
public final class MediaSnapshot {
  public final MediaState state;
  public final MediaSource source;
  public final MediaInfo info;
  public final long positionNanos,generation,sampledNanos;
  public final boolean playIntent,muted,outputReady;
  public final double volume;
  public final MediaVideoFrame video;
  public final MediaFailure failure;
  public final MediaStatistics statistics;
  MediaSnapshot(MediaState state,MediaSource source,MediaInfo info,
                long positionNanos,long generation,long sampledNanos,boolean playIntent,
                boolean muted,boolean outputReady,double volume,
                MediaVideoFrame video,MediaFailure failure,MediaStatistics statistics) {
    this.state=state;this.source=source;this.info=info;this.positionNanos=positionNanos;
    this.generation=generation;this.sampledNanos=sampledNanos;this.playIntent=playIntent;
    this.muted=muted;this.outputReady=outputReady;this.volume=volume;this.video=video;
    this.failure=failure;this.statistics=statistics;
  }
}
