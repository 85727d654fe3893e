/*
 * Registry that caps how many playback sessions run at once. open builds a MediaSession with the
 * shared decoder factory, audio sink factory and budget, registers it under a fresh id and starts
 * it; released removes it again. presented and retainPresentation route a frame key to its session
 * by sessionId. close marks the service closed, then closes a copy of the sessions and gathers
 * their failures.
 */
package club.jalsavex.uilib.ui.media;

import club.jalsavex.uilib.ui.media.spi.MediaAudioSinkFactory;
import club.jalsavex.uilib.ui.media.spi.MediaDecoderFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 播放会话注册表；创建上限只控制并发数量
 */
public final class MediaService implements AutoCloseable {
  /**
   * The counter is static, so ids are unique across all services in the JVM and start at 1.
   */
  private static final AtomicLong IDS=new AtomicLong();
  private final MediaDecoderFactory decoders;
  private final MediaAudioSinkFactory audio;
  private final MediaBudget budget;
  private final Map<Long,MediaSession> sessions=new LinkedHashMap<>();
  private boolean closed;

  public MediaService(MediaDecoderFactory decoders,MediaAudioSinkFactory audio,MediaBudget budget) {
    this.decoders=Objects.requireNonNull(decoders,"decoders");
    this.audio=Objects.requireNonNull(audio,"audio");
    this.budget=Objects.requireNonNull(budget,"budget");
  }

  public synchronized MediaSession open(MediaSource source,boolean autoplay) {
    if(closed) throw new IllegalStateException("媒体服务已关闭");
    // Only currently registered sessions count, so a released session frees its slot.
    if(sessions.size()>=budget.sessions) throw new IllegalStateException("媒体会话预算已满");
    long id=IDS.incrementAndGet();
    MediaSession s=new MediaSession(this,id,Objects.requireNonNull(source,"source"),
                                    autoplay,decoders,audio,budget);
    sessions.put(id,s);
    s.start();
    return s;
  }

  /**
   * 回报某帧已经显示；会话不存在时返回 null
   */
  public MediaPresentation presented(MediaFrameKey key,long sampledNanos) {
    Objects.requireNonNull(key,"key");
    // The lock covers only the map lookup; the session call runs outside it, so session work never
    // holds the service monitor.
    MediaSession session;synchronized(this) { session=sessions.get(key.sessionId); }
    return session==null?null:session.presented(key,sampledNanos);
  }

  /** 保留确切帧；会话不存在时返回 null */
  public MediaFrameLease retainPresentation(MediaFrameKey key) {
    Objects.requireNonNull(key,"key");
    MediaSession session;synchronized(this) { session=sessions.get(key.sessionId); }
    return session==null?null:session.retainPresentation(key);
  }

  public synchronized int activeSessions() { return sessions.size(); }

  synchronized void released(long id) { sessions.remove(id); }

  @Override public void close() {
    ArrayList<MediaSession> owned;
    synchronized(this) {
      // Later calls return at once without closing anything again.
      if(closed) return;
      closed=true;
      // Sessions are closed outside the lock, from a copy, so the map may change, for example
      // through released, while they close.
      owned=new ArrayList<>(sessions.values());
    }
    Throwable failure=null;
    for(MediaSession session:owned) {
      // Every session is closed even if an earlier one throws; the first failure is kept and later
      // ones are attached to it as suppressed.
      try { session.close(); } catch(Throwable next) { failure=combine(failure,next); }
    }
    if(failure!=null)
      throw new IllegalStateException("媒体服务释放失败",failure);
  }

  /**
   * Returns first with next attached as suppressed, skipping the case where both are the same
   * object, which addSuppressed would reject.
   */
  static Throwable combine(Throwable first,Throwable next) {
    if(first==null) return next;
    if(first!=next) first.addSuppressed(next);
    return first;
  }
}
