/*
 * Immutable record of an unrecoverable background pipeline failure, naming the source, the stage
 * and the cause; no field is null-checked.
 */
package club.jalsavex.uilib.ui.media;

/** 后台媒体流水线的不可恢复失败记录 */
public final class MediaFailure {
  public final MediaSource source;
  public final String stage;
  public final Throwable cause;
  public MediaFailure(MediaSource source,String stage,Throwable cause) {
    this.source=source;this.stage=stage;this.cause=cause;
  }
}
