/*
 * A polled cancellation probe; check() turns a true cancelled() into an unchecked
 * CancellationException.
 */
package club.jalsavex.uilib.ui.media.spi;

import java.util.concurrent.CancellationException;

/** 向解码实现传入的操作级取消观察点。 */
public interface MediaCancellation {
    /** 当前操作已取消时返回 true。 */
    boolean cancelled();

    /** 已取消时抛出 CancellationException 中止当前操作。 */
    default void check() {
        if (cancelled()) throw new CancellationException("媒体操作已取消");
    }
}
