/*
 * Keeps the current snapshot and its listeners under this object's monitor. subscribe delivers the
 * current snapshot right away. publish swaps in a new snapshot and then feeds it to each listener.
 * close drops all listeners and makes later calls throw.
 */
package club.jalsavex.uilib.ui.scene.localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/** 保存当前语言快照并向订阅者发布后续替换的可变本地化来源，可直接作为响应绑定来源使用 */
public final class MutableLocalizationSource implements LocalizationSource, AutoCloseable {
  private LocalizationSnapshot current;
  private Object publication;
  private final List<Consumer<LocalizationSnapshot>> listeners =
      new ArrayList<Consumer<LocalizationSnapshot>>();
  private boolean closed;

  public MutableLocalizationSource(LocalizationSnapshot initial) {
    current = Objects.requireNonNull(initial, "initial");
  }

  @Override
  public synchronized LocalizationSnapshot current() {
    checkAlive();
    return current;
  }

  /**
   * 订阅时在持锁状态下同步发送当前快照；同步失败时撤销订阅并向调用方传播
   */
  @Override
  public synchronized Subscription subscribe(
      Consumer<LocalizationSnapshot> listener) {
    checkAlive();
    Consumer<LocalizationSnapshot> subscriber = Objects.requireNonNull(listener, "listener");
    // The listener is added before the first delivery, so a publish made from inside that delivery
    // on the same thread reaches it too.
    listeners.add(subscriber);
    try {
      subscriber.accept(current);
    } catch (RuntimeException | Error failure) {
      listeners.remove(subscriber);
      throw failure;
    }
    return () -> {
      synchronized (MutableLocalizationSource.this) {
        listeners.remove(subscriber);
      }
    };
  }

  /**
   * 先提交本次替换后的当前快照，再把相同快照按订阅顺序逐个传递
   */
  public synchronized void publish(LocalizationSnapshot next) {
    checkAlive();
    LocalizationSnapshot replacement = Objects.requireNonNull(next, "next");
    // Set before notifying, so a listener that calls current() sees the replacement.
    current = replacement;
    Object token = new Object();
    // A listener that publishes again replaces the token and ends this loop. With listeners L1 and
    // L2, if L1 publishes B while A is being delivered, both receive B and L2 never receives A.
    publication = token;
    RuntimeException firstRuntime = null;
    Error firstError = null;
    // Iterating a copy lets listeners subscribe or unsubscribe during delivery. A listener removed
    // during the loop still receives this snapshot.
    for (Consumer<LocalizationSnapshot> listener : new ArrayList<Consumer<LocalizationSnapshot>>(
        listeners)) {
      if (closed || publication != token) {
        break;
      }
      try {
        listener.accept(replacement);
      } catch (RuntimeException | Error failure) {
        // Every listener runs even after failures. The first failure is rethrown, with later
        // distinct failures suppressed onto it.
        if (firstRuntime == null && firstError == null) {
          if (failure instanceof RuntimeException) {
            firstRuntime = (RuntimeException) failure;
          } else {
            firstError = (Error) failure;
          }
        } else if (failure != firstRuntime && failure != firstError) {
          if (firstRuntime != null) {
            firstRuntime.addSuppressed(failure);
          } else {
            firstError.addSuppressed(failure);
          }
        }
      }
    }
    if (firstError != null) {
      throw firstError;
    }
    if (firstRuntime != null) {
      throw firstRuntime;
    }
  }

  private void checkAlive() {
    if (closed) {
      throw new IllegalStateException("语言资料来源已关闭");
    }
  }

  @Override
  public synchronized void close() {
    if (closed) {
      return;
    }
    closed = true;
    listeners.clear();
  }
}
