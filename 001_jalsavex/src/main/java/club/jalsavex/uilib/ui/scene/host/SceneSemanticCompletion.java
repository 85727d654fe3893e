/*
 * Settles a semantic request once: it runs the optional callback first and then completes the
 * future. Every call after the first is ignored. If no upstream cause was given, a callback
 * failure becomes the future's failure and is also rethrown to the caller. If a cause was given,
 * the callback failure is attached to it as suppressed and is not rethrown.
 */
package club.jalsavex.uilib.ui.scene.host;

import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticRequest;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

/** 同时终结 Future 与请求端回调；回调抛出的异常会使 Future 失败，且 Future 只终结一次。 */
final class SceneSemanticCompletion {
    final CompletableFuture<SceneSemanticRequest.Result> future;
    private final BiConsumer<SceneSemanticRequest.Result, Throwable> callback;
    /**
     * Set before the callback runs, so a finish called again from inside the callback returns at
     * once.
     */
    private boolean finished;

    SceneSemanticCompletion(CompletableFuture<SceneSemanticRequest.Result> future,
            BiConsumer<SceneSemanticRequest.Result, Throwable> callback) {
        this.future = future;
        this.callback = callback;
    }

    void finish(SceneSemanticRequest.Result value, Throwable cause) {
        if (finished) return;
        finished = true;
        Throwable caught = cause;
        try {
            if (callback != null) callback.accept(value, cause);
        } catch (RuntimeException | Error error) {
            if (caught == null) caught = error;
            else if (error != caught) caught.addSuppressed(error);
        }
        if (caught == null) future.complete(value);
        else future.completeExceptionally(caught);
        // Only a failure that started in the callback escapes; an upstream cause is reported only
        // through the future.
        if (cause == null) {
            if (caught instanceof Error) throw (Error) caught;
            if (caught instanceof RuntimeException) throw (RuntimeException) caught;
        }
    }
}
