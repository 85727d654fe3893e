/*
 * Closed nanosecond interval whose start is non-negative and whose end is not before its start.
 */
package club.jalsavex.uilib.ui.media;

/** 纳秒时间域的闭区间 */
public final class MediaRange {
  public final long startNanos,endNanos;
  public MediaRange(long startNanos,long endNanos) {
    if(startNanos<0||endNanos<startNanos) throw new IllegalArgumentException("无效媒体区间");
    this.startNanos=startNanos;this.endNanos=endNanos;
  }
  /**
   * Both ends are inclusive, so the range 5..5 contains exactly 5.
   */
  public boolean contains(long nanos) { return nanos>=startNanos&&nanos<=endNanos; }
}
