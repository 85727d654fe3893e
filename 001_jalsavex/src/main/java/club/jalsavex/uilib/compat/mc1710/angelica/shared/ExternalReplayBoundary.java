/*
 * Wraps an externally issued replay in DrawState host calls: a full entry stabilizes the host,
 * then suspends it, runs the replay and resumes it, while a piggybacked flush skips stabilization.
 * While a boundary is active, further calls on the same instance just run their replay.
 */
package club.jalsavex.uilib.compat.mc1710.angelica.shared;

import java.lang.reflect.InvocationTargetException;

/**
 * 外部native GL绘制的宿主状态边界。
 * 搭载在宿主已有flush/draw点时只包住实际回放；完整draw入口先稳定宿主状态。
 */
final class ExternalReplayBoundary {
    private final DrawState state;
    private boolean active;

    ExternalReplayBoundary(DrawState state) {
        this.state = state;
    }

    void withinHostFlush(Runnable replay) {
        run(replay, false);
    }

    void run(Runnable replay) {
        run(replay, true);
    }

    /**
     * Resume is issued through the Guard only after suspend succeeded, so it still runs when the
     * replay throws; active is cleared in finally so a failed barrier does not block later calls.
     */
    private void run(Runnable replay, boolean stabilize) {
        if (active) {
            replay.run();
            return;
        }
        active = true;
        try {
            if (stabilize) {
                invoke(0);
            }
            invoke(1);
            try (Guard ignored = new Guard()) {
                replay.run();
            }
        } finally {
            active = false;
        }
    }

    private final class Guard implements AutoCloseable {
        @Override
        public void close() {
            invoke(2);
        }
    }

    /**
     * Codes 0, 1 and 2 select stabilize, suspend and resume; an InvocationTargetException is
     * unwrapped so runtime exceptions and errors from the host surface unchanged, and other causes
     * or ABI failures become IllegalStateException.
     */
    private void invoke(int operation) {
        try {
            if (operation == 0) state.stabilizeHost();
            else if (operation == 1) state.suspendHost();
            else state.resumeHost();
        } catch (InvocationTargetException failure) {
            Throwable cause = failure.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException("Angelica外部回放屏障失败", cause);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Angelica外部回放屏障ABI失败", failure);
        }
    }
}
