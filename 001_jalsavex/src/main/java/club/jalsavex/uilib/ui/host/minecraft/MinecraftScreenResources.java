/*
 * Bundles a scene page session and an input resource so that one close releases both of them.
 * Close detaches both fields first, releases the input before the session, and throws the first
 * failure with any later one attached as suppressed. A checked exception from the input is wrapped
 * in IllegalStateException.
 */
package club.jalsavex.uilib.ui.host.minecraft;

import club.jalsavex.uilib.ui.scene.host.ScenePageSession;

/**
 * Minecraft 屏幕资源聚合。
 *
 * <p>持有一份场景页面和一份输入资源。释放前两者即被置空，重复 close 不再触达已释放的资源；
 * 先释放输入再释放页面，首个失败抛出，后续失败附加为 suppressed。</p>
 */
final class MinecraftScreenResources implements AutoCloseable {
    private ScenePageSession session;
    private AutoCloseable inputs;

    MinecraftScreenResources(ScenePageSession session, AutoCloseable inputs) {
        this.session = session;
        this.inputs = inputs;
    }

    @Override
    public void close() {
        // Both fields are read and cleared before anything is closed. A second close therefore
        // finds nulls and does nothing, even when the first close threw.
        ScenePageSession opened = session;
        AutoCloseable closing = inputs;
        session = null;
        inputs = null;
        Throwable failure = null;
        try {
            if (closing != null) closeInput(closing);
        } catch (RuntimeException | Error exception) {
            failure = exception;
        }
        // The session is still closed when the input release failed, so one failure never leaks
        // the other resource.
        try {
            if (opened != null) opened.close();
        } catch (RuntimeException | Error exception) {
            if (failure == null) failure = exception;
            else if (exception != failure) failure.addSuppressed(exception);
        }
        if (failure instanceof Error) throw (Error) failure;
        if (failure instanceof RuntimeException) throw (RuntimeException) failure;
    }

    /**
     * Unchecked failures pass through unchanged, and checked ones become IllegalStateException, so
     * close needs no throws clause.
     */
    private static void closeInput(AutoCloseable input) {
        try {
            input.close();
        } catch (RuntimeException | Error nativeFailure) {
            throw nativeFailure;
        } catch (Exception nativeFailure) {
            throw new IllegalStateException("MC输入资源释放失败", nativeFailure);
        }
    }
}
