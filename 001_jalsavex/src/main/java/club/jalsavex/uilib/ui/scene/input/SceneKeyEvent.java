/*
 * Immutable key event with modifier flags, repeat state, an optional clipboard and a DOWN or UP
 * phase; key and phase must be non-null. The short constructor defaults the phase to DOWN, and
 * withPhase copies every other field. An application chord is any of primary, alt or extra, while
 * a text key needs none of them plus a printable key, with shift allowed.
 */
package club.jalsavex.uilib.ui.scene.input;

import java.util.Objects;

/**
 * 宿主已经合并快捷修饰键后的按键语义。
 * primary 为平台主快捷键修饰；extra 为扩展修饰。
 */
public final class SceneKeyEvent {
    public enum Phase { DOWN, UP }
    public final SceneKey key;
    public final boolean primary;
    public final boolean shift;
    public final boolean alt;
    public final boolean extra;
    public final boolean repeat;
    public final SceneEditEvent.Clipboard clipboard;
    public final Phase phase;

    public SceneKeyEvent(SceneKey key, boolean primary, boolean shift, boolean alt,
                         boolean extra, boolean repeat, SceneEditEvent.Clipboard clipboard) {
        this(key, primary, shift, alt, extra, repeat, clipboard, Phase.DOWN);
    }

    public SceneKeyEvent(SceneKey key, boolean primary, boolean shift, boolean alt,
                         boolean extra, boolean repeat, SceneEditEvent.Clipboard clipboard,
                         Phase phase) {
        this.key = Objects.requireNonNull(key, "key");
        this.primary = primary;
        this.shift = shift;
        this.alt = alt;
        this.extra = extra;
        this.repeat = repeat;
        this.clipboard = clipboard;
        this.phase = Objects.requireNonNull(phase, "phase");
    }

    public SceneKeyEvent withPhase(Phase phase) {
        return new SceneKeyEvent(key, primary, shift, alt, extra, repeat, clipboard, phase);
    }
    public boolean applicationChord() { return primary || alt || extra; }
    public boolean textKey() { return !primary && !alt && !extra && key.printable(); }
    /**
     * Unlike textKey, plainSpace also excludes shift.
     */
    public boolean plainSpace() { return key == SceneKey.SPACE && !primary && !shift && !alt && !extra; }
}
