/*
 * Defines the platform side of image loading: prepare turns an ImageSource into a callable that
 * produces ImageContent. Failure records the stage where loading stopped and whether the source
 * was unsupported.
 */
package club.jalsavex.uilib.ui.scene.image;

import java.util.concurrent.Callable;

/** 平台图像加载边界。 */
public interface ImageLoader {

    /** 为图像源准备加载任务。 */
    Callable<ImageContent> prepare(ImageSource source) throws Exception;

    interface Task extends Callable<ImageContent>, AutoCloseable {
        @Override
        void close() throws Exception;
    }

    /** 加载失败，附带失败阶段以及是否为不支持的来源。 */
    final class Failure extends Exception {
        public final boolean unsupported;
        public final String stage;
        public Failure(boolean unsupported, String stage, String diagnostic) {
            super(diagnostic);
            this.unsupported = unsupported;
            this.stage = stage;
        }
        /**
         * Wraps another exception, uses its toString as the message and always marks the failure
         * as supported.
         */
        public Failure(String stage, Throwable cause) {
            super(cause.toString(), cause);
            this.unsupported = false;
            this.stage = stage;
        }
    }

}
