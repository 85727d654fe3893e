/*
 * Value key for one frame, made of session id, generation and sequence; equals and hashCode use
 * all three, so keys work in hash-based collections.
 */
package club.jalsavex.uilib.ui.media;

/** 以会话、代际和序号明确标识一帧 */
public final class MediaFrameKey {
  public final long sessionId;
  public final long generation;
  public final long sequence;
  public MediaFrameKey(long sessionId,long generation,long sequence) {
    this.sessionId=sessionId;this.generation=generation;this.sequence=sequence;
  }
  @Override public boolean equals(Object o) {
    if(!(o instanceof MediaFrameKey)) return false;
    MediaFrameKey k=(MediaFrameKey)o;
    return sessionId==k.sessionId&&generation==k.generation&&sequence==k.sequence;
  }
  @Override public int hashCode() {
    // The hash folds the three longs with multiplier 31, then XORs the high and low halves into an
    // int. For example, key 1:2:3 gives 31+2=33, then 33*31+3=1026.
    long h=sessionId*31+generation;h=h*31+sequence;return (int)(h^(h>>>32));
  }
  @Override public String toString() { return sessionId+":"+generation+":"+sequence; }
}
