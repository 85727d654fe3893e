/*
 * Immutable shortcut that binds one key and an exact set of modifiers to a command. The
 * constructor collapses the modifier arguments into four flags, and matches() compares those flags
 * with a key event.
 */
package club.jalsavex.uilib.ui.scene.input;

import club.jalsavex.uilib.ui.scene.control.SceneCommand;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * 场景页面或模态层的执行期快捷键快照。
 *
 * <p>实例是不可变值：重复修饰符只保留一份，命名顺序不会改变结果。</p>
 */
public final class SceneShortcut {
    public enum Scope { PAGE, MODAL }
    public enum Modifier { PRIMARY, SHIFT, ALT, EXTRA }

    public final SceneKey key;
    public final boolean primary;
    public final boolean shift;
    public final boolean alt;
    public final boolean extra;
    public final SceneCommand command;

    private SceneShortcut(SceneKey key, SceneCommand command,
                          Modifier... modifiers) {
        this.key = Objects.requireNonNull(key, "key");
        this.command = Objects.requireNonNull(command, "command");
        // An EnumSet drops duplicates and ignores order, so (SHIFT, PRIMARY, SHIFT) yields the
        // same flags as primaryShift.
        Set<Modifier> values = EnumSet.noneOf(Modifier.class);
        // A null array or any null element throws NullPointerException.
        for (Modifier modifier : Objects.requireNonNull(modifiers, "modifiers")) {
            values.add(Objects.requireNonNull(modifier, "modifier"));
        }
        this.primary = values.contains(Modifier.PRIMARY);
        this.shift = values.contains(Modifier.SHIFT);
        this.alt = values.contains(Modifier.ALT);
        this.extra = values.contains(Modifier.EXTRA);
    }

    public static SceneShortcut of(SceneKey key, SceneCommand command,
                                   Modifier... modifiers) {
        return new SceneShortcut(key, command, modifiers);
    }

    public static SceneShortcut primary(SceneKey key, SceneCommand command) {
        return of(key, command, Modifier.PRIMARY);
    }

    public static SceneShortcut primaryShift(SceneKey key, SceneCommand command) {
        return of(key, command, Modifier.PRIMARY, Modifier.SHIFT);
    }

    public boolean matches(SceneKeyEvent event) {
        // Every modifier flag must equal the event's, so an extra held modifier blocks the match:
        // a Primary+Shift press does not trigger primary(key). Only DOWN-phase events can match.
        return event.phase == SceneKeyEvent.Phase.DOWN
                && key == event.key
                && primary == event.primary
                && shift == event.shift
                && alt == event.alt
                && extra == event.extra;
    }
}
