/*
 * Immutable edit event built only through static factories: plain or committed text, composition
 * phases tied to a SceneCompositionSource, or a command with shift state and an optional
 * clipboard. Text-carrying events leave command null and command events leave text null, so
 * consumers can branch on which one is set. The sourced composition factories all go through
 * sourced, which requires a non-null source and marks COMMIT as atomic and every other phase as a
 * composition event.
 */
package club.jalsavex.uilib.ui.scene.input;

import java.util.Objects;

/** 宿主提供的编辑语义。 */
public final class SceneEditEvent {
    public enum CompositionPhase { BEGIN, UPDATE, COMMIT, CANCEL }

    public enum Command {
        LEFT, RIGHT, WORD_LEFT, WORD_RIGHT, WORD_BACKSPACE, WORD_DELETE,
        HOME, END, BACKSPACE, DELETE, SELECT_ALL, COPY, CUT, PASTE, UNDO, REDO,
        CONFIRM, SPACE, ACTIVATE_ONLY, TAB, ESCAPE, UP, DOWN,
        DOCUMENT_HOME, DOCUMENT_END, PAGE_UP, PAGE_DOWN, SUBMIT
    }

    /**
     * Every factory except command leaves this null, and command passes its argument through
     * without a null check.
     */
    public interface Clipboard {
        String read();
        void write(String value);
    }

    public final Command command;
    public final String text;
    public final boolean shift;
    public final boolean composing;
    /**
     * True for the deprecated composition factory and for the BEGIN, UPDATE and CANCEL phases,
     * never for COMMIT.
     */
    public final boolean compositionEvent;
    /**
     * True only for committed text and COMMIT-phase events.
     */
    public final boolean atomic;
    public final Clipboard clipboard;
    /**
     * Set only by the sourced factories; like compositionPhase it is null for every other event.
     */
    public final SceneCompositionSource compositionSource;
    public final CompositionPhase compositionPhase;


    private SceneEditEvent(Command command, String text, boolean shift, boolean composing,
                           Clipboard clipboard, boolean compositionEvent, boolean atomic) {
        // Events made through this constructor carry no composition source or phase.
        this(command, text, shift, composing, clipboard, compositionEvent, atomic, null, null);
    }

    private SceneEditEvent(Command command, String text, boolean shift, boolean composing,
                           Clipboard clipboard, boolean compositionEvent, boolean atomic,
                           SceneCompositionSource source, CompositionPhase phase) {
        this.compositionSource = source;
        this.compositionPhase = phase;
        this.command = command;
        this.text = text;
        this.shift = shift;
        this.composing = composing;
        this.clipboard = clipboard;
        this.compositionEvent = compositionEvent;
        this.atomic = atomic;
    }

    public static SceneEditEvent text(String value) {
        return new SceneEditEvent(null, Objects.requireNonNull(value, "text"), false, false, null, false, false);
    }

    public static SceneEditEvent committed(String value) {
        return new SceneEditEvent(null, Objects.requireNonNull(value, "text"), false, false, null, false, true);
    }

    /** @deprecated 不携带合成会话；应使用 compositionBegin/Update 携带 source。 */
    @Deprecated
    public static SceneEditEvent composition(String value, boolean active) {
        // composing mirrors active and compositionEvent is true, but source and phase stay null.
        return new SceneEditEvent(null, Objects.requireNonNull(value, "text"), false, active, null, true, false);
    }

    public static SceneEditEvent compositionBegin(SceneCompositionSource source, String text) {
        return sourced(source, text, true, CompositionPhase.BEGIN);
    }

    public static SceneEditEvent compositionUpdate(SceneCompositionSource source, String text, boolean active) {
        return sourced(source, text, active, CompositionPhase.UPDATE);
    }

    public static SceneEditEvent compositionCommit(SceneCompositionSource source, String text) {
        return sourced(source, text, false, CompositionPhase.COMMIT);
    }

    public static SceneEditEvent compositionCancel(SceneCompositionSource source) {
        // Cancel carries empty text with composing false, so text is non-null for every event that
        // is not a command.
        return sourced(source, "", false, CompositionPhase.CANCEL);
    }

    private static SceneEditEvent sourced(SceneCompositionSource source, String text,
                                          boolean active, CompositionPhase phase) {
        // Example: compositionCommit gives composing false, compositionEvent false, atomic true;
        // compositionUpdate(s, t, true) gives composing true, compositionEvent true, atomic false.
        return new SceneEditEvent(null, Objects.requireNonNull(text, "text"), false, active,
                null, phase != CompositionPhase.COMMIT, phase == CompositionPhase.COMMIT,
                Objects.requireNonNull(source, "source"), phase);
    }

    public static SceneEditEvent command(Command value, boolean shift, Clipboard clipboard) {
        // Text stays null here; shift and clipboard matter only for command events, since the
        // other factories fix shift to false and clipboard to null.
        return new SceneEditEvent(Objects.requireNonNull(value, "command"), null, shift, false, clipboard, false, false);
    }
}
