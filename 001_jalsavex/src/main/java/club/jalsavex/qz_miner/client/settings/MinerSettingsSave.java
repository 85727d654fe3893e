/*
 * Commits a settings draft with at most one commit in flight, tracked by the saving flag. save
 * checks the closed state, lifecycle, admission and draft validity, then hops io to ui so admit
 * can recheck admission before the commit runs on io. The result returns to ui through finish,
 * which clears saving and calls the completion. Once closed or out of lifecycle, results are
 * dropped without a callback. The boolean return tells whether a commit was scheduled; some
 * refusals still report through the completion synchronously.
 */
package club.jalsavex.qz_miner.client.settings;

import club.jalsavex.qz_miner.config.CommittedSnapshot;
import club.jalsavex.qz_miner.config.ConfigBootstrap;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** 串行提交配置文件；结果回到 ui executor 再调用完成回调。 */
public final class MinerSettingsSave implements AutoCloseable {
    private final Executor io, ui;
    /**
     * A false lifecycle means results are dropped silently, while a false admission is reported to
     * the caller as an error.
     */
    private final BooleanSupplier lifecycle;
    private final BooleanSupplier admission;
    private volatile boolean closed;
    /**
     * Set only in save and cleared only in finish, so a dropped result leaves it set.
     */
    private boolean saving;

    public MinerSettingsSave(Executor io, Executor ui, BooleanSupplier lifecycle) {
        // With one supplier, lifecycle also serves as the admission check.
        this(io, ui, lifecycle, lifecycle);
    }

    public MinerSettingsSave(Executor io, Executor ui, BooleanSupplier lifecycle,
                             BooleanSupplier admission) {
        this.io = Objects.requireNonNull(io, "io"); this.ui = Objects.requireNonNull(ui, "ui");
        this.lifecycle = Objects.requireNonNull(lifecycle, "lifecycle");
        this.admission = Objects.requireNonNull(admission, "admission");
    }
    public boolean save(MinerSettingsDraft draft, Consumer<Result> completion) {
        // These refusals return false without ever calling the completion.
        if (closed || saving || !lifecycle.getAsBoolean()) return false;
        if (!admission.getAsBoolean()) {
            completion.accept(new Result(null, "页面连接或管理资格已变更，请重新打开设置"));
            return false;
        }
        MinerSettingsDraft.Validation validated = draft.validate();
        if (!validated.valid()) {   // 校验失败立即返回，不进入 IO。
            completion.accept(new Result(null, validated.errors.toString()));
            return false;
        }
        saving = true;
        try {
            // admit runs on the ui executor after passing through io; the commit itself is queued
            // on io again from there.
            io.execute(() -> ui.execute(() -> admit(draft, validated, completion)));
            return true;
        } catch (RuntimeException failure) {
            // executor 拒绝时通过同一结果通道释放 saving 并通知页面。
            finish(new Result(null, failure.getMessage()), completion);
            return false;
        }
    }

    private void admit(MinerSettingsDraft draft, MinerSettingsDraft.Validation validated,
                       Consumer<Result> completion) {
        if (closed || !lifecycle.getAsBoolean()) return;
        if (!admission.getAsBoolean()) { // 等待调度期间资格可能已变，提交前重新检查。
            finish(new Result(null, "页面连接或管理资格已变更，请重新打开设置"), completion);
            return;
        }
        try {
            io.execute(() -> {
                Result result;
                // The commit takes the draft baseline plus the validated updates; any exception
                // becomes an error Result carrying its message, which may be null.
                try { result = new Result(ConfigBootstrap.commit(draft.baseline(), validated.updates), null); } catch (Exception failure) { result = new Result(null, failure.getMessage()); }
                Result completed = result;
                ui.execute(() -> finish(completed, completion));
            });
        } catch (RuntimeException failure) {    // 队列拒绝不被吞掉；同步释放 saving 保持页面可恢复。
            finish(new Result(null, failure.getMessage()), completion);
        }
    }

    private void finish(Result result, Consumer<Result> completion) {
        // Once closed or out of lifecycle, the result is discarded and saving stays set.
        if (closed || !lifecycle.getAsBoolean()) return; saving = false; completion.accept(result);
    }
    @Override public void close() { closed = true; }
    /**
     * Success means a committed snapshot exists; otherwise error holds the failure text.
     */
    public static final class Result {
        public final CommittedSnapshot committed; public final String error;
        Result(CommittedSnapshot committed, String error) { this.committed = committed; this.error = error; }
        public boolean success() { return committed != null; }
    }
}
