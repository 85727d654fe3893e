/*
 * Contract for snapshot providers: current() reads the snapshot now, and subscribe() feeds a
 * listener until its handle is closed.
 */
package club.jalsavex.uilib.ui.scene.localization;

import java.util.function.Consumer;

/**
 * 声明语言素材的读取与订阅契约；成功订阅后会同步收到当前快照。
 */
public interface LocalizationSource {
    /** @return 当前已加载、立即可读取的语言快照 */
    LocalizationSnapshot current();

    /**
     * 同步监听失败时会撤销刚建立的订阅并向调用方传播。
     *
     * @param listener 后续语言快照投递目标
     * @return 停止接收后续快照的句柄
     */
    Subscription subscribe(Consumer<LocalizationSnapshot> listener);

    /** 撤销语言源订阅的句柄，关闭后不再接收后续快照。 */
    interface Subscription extends AutoCloseable {
        /**
         * Redeclared without a checked exception, so closing needs no catch.
         */
        @Override
        void close();
    }
}
