/*
 * Pairs a boolean availability signal with an action. tryExecute reads the signal and runs the
 * action only when it is true. beforeExecute returns a new command that shares the same signal and
 * runs the preparation before the action, leaving this command unchanged.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;

import java.util.Objects;

/** 将操作的可用性和副作用绑定成一个命令。 */
public final class SceneCommand {
    private final ReadableSignal<Boolean> executable;
    private final Runnable action;

    private SceneCommand(ReadableSignal<Boolean> executable, Runnable action) {
        this.executable = Objects.requireNonNull(executable, "executable");
        this.action = Objects.requireNonNull(action, "action");
    }

    /** 由可用状态和执行动作创建命令。 */
    public static SceneCommand of(ReadableSignal<Boolean> executable, Runnable action) {
        return new SceneCommand(executable, action);
    }

    public ReadableSignal<Boolean> executable() { return executable; }

    /** 返回先运行前置动作、再执行当前动作的新命令。 */
    public SceneCommand beforeExecute(Runnable preparation) {
        Objects.requireNonNull(preparation, "preparation");
        // If the preparation throws, the original action does not run.
        return new SceneCommand(executable, () -> { preparation.run(); action.run(); });
    }

    /** 仅在可用时执行动作，返回是否已执行。 */
    public boolean tryExecute() {
        // The signal value is unboxed, so a null value throws a NullPointerException instead of
        // counting as unavailable.
        if (!executable.get()) return false;
        action.run();
        return true;
    }
}
