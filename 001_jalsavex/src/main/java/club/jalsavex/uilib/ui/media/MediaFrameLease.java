/*
 * Caller-held handle on one presented frame that hands it back to its session on close. The atomic
 * flag makes close idempotent, so releasePresentation runs at most once per lease.
 */
package club.jalsavex.uilib.ui.media;

import java.util.concurrent.atomic.AtomicBoolean;

/** 调用方持有的呈现引用，关闭时向会话释放该帧 */
public final class MediaFrameLease implements AutoCloseable {
  public final MediaFrameKey key;
  private final MediaSession session;
  private final AtomicBoolean closed=new AtomicBoolean();
  MediaFrameLease(MediaSession session,MediaFrameKey key) {
    this.session=session;this.key=key;
  }
  /**
   * Reports true only while the lease is unclosed and the session still reports the key as
   * presented.
   */
  public boolean active() { return !closed.get()&&session.presentationActive(key); }
  @Override public void close() { if(closed.compareAndSet(false,true)) session.releasePresentation(key); }
}
