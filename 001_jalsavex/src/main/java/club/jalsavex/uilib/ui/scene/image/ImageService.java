/*
 * Hands out leases whose signal reports the loading state of an ImageSource within a reactive
 * domain; callers close a lease once they no longer need the state.
 */
package club.jalsavex.uilib.ui.scene.image;

import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;

/** 图像生命周期服务；以租约形式提供加载状态。 */
public interface ImageService {
    Lease acquire(ImageSource source, ReactiveDomain domain);
    /** 重新加载图像源。 */
    void reload(ImageSource source);

    interface Lease extends AutoCloseable {
        ReadableSignal<ImageState> state();
        @Override
        void close();
    }

}
