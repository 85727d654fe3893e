/*
 * Immutable metadata snapshot. UNKNOWN stands for media that is not ready, with duration -1, no
 * seekable or buffered range, and size 0x0.
 */
package club.jalsavex.uilib.ui.media;

/** 媒体元数据快照；未知字段使用明确的零值或 -1 表示 */
public final class MediaInfo {
  public static final MediaInfo UNKNOWN=new MediaInfo(false,false,false,-1,null,null,0,0);
  public final boolean ready,hasVideo,hasAudio;
  public final long durationNanos;
  /** 支持 seek 的数据范围，可为 null */
  public final MediaRange seekable;
  public final MediaRange buffered;
  /** 视频显示分辨率；未知时为 0x0 */
  public final int width,height;
  public MediaInfo(boolean ready,boolean hasVideo,boolean hasAudio,
                   long durationNanos,MediaRange seekable,MediaRange buffered,
                   int width,int height) {
    // Duration -1 means unknown, so only values below -1 are rejected; width and height may be 0
    // when the size is unknown.
    if(durationNanos<-1||width<0||height<0) throw new IllegalArgumentException("无效媒体事实");
    this.ready=ready;this.hasVideo=hasVideo;this.hasAudio=hasAudio;
    this.durationNanos=durationNanos;this.seekable=seekable;this.buffered=buffered;
    this.width=width;this.height=height;
  }
  /**
   * A duration of zero counts as known.
   */
  public boolean durationKnown() { return durationNanos>=0; }
}
