/*
 * Routes edit events and accessibility requests into changes on one shared SceneEditState, and
 * decides when to send a submission request to onSubmit according to the SubmitPolicy. Each path
 * that changes text first checks the readOnly signal and, where relevant, the composing flag. It
 * then runs the caller's hook, changes the state, and calls inputChanged with the snapshot taken
 * before the change, so the INPUT policy fires only when the committed text really differs. The
 * static helpers map offsets between the stored text and the displayed text, where an active
 * composition replaces the selected range.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.edit.SceneEditState;
import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticRequest;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;

import java.util.Objects;
import java.util.function.Consumer;

/** 执行编辑命令、语义动作，并按提交策略触发提交。 */
final class SceneEditCommands {
    /**
     * Shared edit model: every command changes it, and snapshot() is read before and after a
     * change to compare text.
     */
    private final SceneEditState state;
    private final ReadableSignal<Boolean> readOnly;
    private final Consumer<SceneEditState.Submission> onSubmit;
    private final SceneTextField.SubmitPolicy policy;

    SceneEditCommands(SceneEditState state, ReadableSignal<Boolean> readOnly, Consumer<SceneEditState.Submission> onSubmit,
        SceneTextField.SubmitPolicy policy) {
        this.state = state;
        this.readOnly = readOnly;
        this.onSubmit = onSubmit;
        this.policy = policy;
    }

    /**
     * The exposed value is the committed text, never the composition. While the field is read-only
     * or composing, the only action offered is FOCUS, and only when the node is focusable;
     * otherwise SET_TEXT and SUBMIT are added.
     */
    SceneSemantics semantics(SceneNode node, SceneSemantics.Role role, String description) {
        SceneEditState.Snapshot current = state.snapshot().get();
        boolean locked = readOnly.get();
        SceneSemantics.Builder result = SceneSemantics.builder(role).value(current.text).readOnly(locked).actions();
        if (description != null && !description.isEmpty()) {
            result.description(description);
        }
        if (locked || current.composing) {
            if (node.focusable()) {
                result.actions(SceneSemantics.Action.FOCUS);
            }
        } else if (node.focusable()) {
            result.actions(SceneSemantics.Action.FOCUS, SceneSemantics.Action.SET_TEXT, SceneSemantics.Action.SUBMIT);
        } else {
            result.actions(SceneSemantics.Action.SET_TEXT, SceneSemantics.Action.SUBMIT);
        }
        return result.build();
    }

    /**
     * Returns false, meaning unhandled and unchanged, when the field is read-only or composing,
     * when SET_TEXT has null text, or for any other action; beforeMutation runs only on paths that
     * go on to change the state.
     */
    boolean semanticAction(SceneSemanticRequest request, Runnable beforeMutation) {
        SceneEditState.Snapshot before = state.snapshot().get();
        if (readOnly.get() || before.composing) {
            return false;
        }
        switch (request.action) {
            case SET_TEXT:
                if (request.text == null) {
                    return false;
                }
                beforeMutation.run();
                state.replaceAll(request.text);
                inputChanged(before);
                return true;
            case SUBMIT:
                beforeMutation.run();
                submit();
                return true;
            default:
                return false;
        }
    }

    /**
     * Splices the composition over the selected range; for example, text "abcd" with anchor 1,
     * caret 3 and composition "xyz" displays as "axyzd".
     */
    static String display(SceneEditState.Snapshot value) {
        if (!value.composing) {
            return value.text;
        }
        int start = Math.min(value.anchor, value.caret);
        int end = Math.max(value.anchor, value.caret);
        return value.text.substring(0, start) + value.composition + value.text.substring(end);
    }

    /**
     * Offsets before the range are unchanged, offsets inside it collapse to the end of the
     * composition, and later offsets shift by composition length minus range length; with the
     * example above, 2 maps to 4 and 4 maps to 5.
     */
    static int toDisplay(SceneEditState.Snapshot value, int offset) {
        if (!value.composing) {
            return offset;
        }
        int start = Math.min(value.anchor, value.caret);
        int end = Math.max(value.anchor, value.caret);
        return offset < start ? offset : offset <= end
            ? start + value.composition.length() : offset - (end - start) + value.composition.length();
    }

    /**
     * Inverse of toDisplay: display offsets strictly inside the composition fall back to the range
     * start, and the composition end maps to the range end; with the example above, 2 maps to 1, 4
     * maps to 3 and 5 maps to 4.
     */
    static int fromDisplay(SceneEditState.Snapshot value, int offset) {
        if (!value.composing) {
            return offset;
        }
        int start = Math.min(value.anchor, value.caret);
        int end = Math.max(value.anchor, value.caret);
        int preeditEnd = start + value.composition.length();
        return offset <= start ? offset : offset < preeditEnd
            ? start : offset - value.composition.length() + end - start;
    }

    /**
     * Writes the selected committed text; an empty selection writes an empty string, and a missing
     * clipboard makes this a no-op.
     */
    static void copy(SceneEditState.Snapshot value, SceneEditEvent event) {
        if (event.clipboard != null) {
            event.clipboard.write(value.text.substring(Math.min(value.anchor, value.caret), Math.max(value.anchor, value.caret)));
        }
    }

    /**
     * Submits only under the INPUT policy, and only when the text changed, so commands with no
     * effect, such as undo with nothing to undo, send nothing; it passes false to request, unlike
     * submit and blur.
     */
    void inputChanged(SceneEditState.Snapshot before) {
        if (policy == SceneTextField.SubmitPolicy.INPUT
            && !before.text.equals(state.snapshot().get().text)) {
            onSubmit.accept(state.request(false));
        }
    }

    /**
     * Submits whatever the policy is; the undo history group is closed before the request is
     * built.
     */
    void submit() {
        state.breakHistoryGroup();
        onSubmit.accept(state.request(true));
    }

    /**
     * The snapshot is taken before the composition is discarded, so the active check reflects the
     * state at blur time; submission needs eligible, the BLUR policy, an active field and write
     * access.
     */
    void blur(boolean eligible) {
        SceneEditState.Snapshot before = state.snapshot().get();
        state.breakHistoryGroup();
        state.composition("", false);
        if (eligible && policy == SceneTextField.SubmitPolicy.BLUR
            && before.active && !readOnly.get()) {
            onSubmit.accept(state.request(true));
        }
    }

    /**
     * Returns whether the event was consumed. Composition events are always consumed; while
     * read-only, only an update that ends composition (composing false) is applied, so composition
     * can be finished but not started or continued.
     */
    boolean input(SceneEditState.Snapshot before, SceneEditEvent event, Runnable beforeInput) {
        boolean locked = readOnly.get();
        if (event.compositionEvent) {
            beforeInput.run();
            if (!locked || !event.composing) {
                state.composition(event.text, event.composing);
            }
            return true;
        }
        if (event.text != null) {
            beforeInput.run();
            if (!locked) {
                // Committed text ends any pending composition first; the flag passed to
                // replaceSelection is true only for non-atomic text typed outside a composition.
                if (before.composing) {
                    state.composition("", false);
                }
                state.replaceSelection(event.text, !event.atomic && !before.composing);
                inputChanged(before);
            }
            return true;
        }
        // While composing, any command except ESCAPE is swallowed so it cannot act on the text
        // under the preedit.
        return event.command != null && before.composing && !locked
            && event.command != SceneEditEvent.Command.ESCAPE;
    }

    /** 执行编辑命令，返回该命令是否已被处理。 */
    boolean command(SceneEditState.Snapshot before, SceneEditEvent event, Runnable beforeMutation,
                    String language) {
        // Read-only fields consume editing commands without effect; word movement and COPY still
        // work because they leave the text unchanged.
        boolean locked = readOnly.get();
        switch (event.command) {
            case BACKSPACE:
            case DELETE:
            case UNDO:
            case REDO:
                if (locked) {
                    return true;
                }
                beforeMutation.run();
                switch (event.command) {
                    case BACKSPACE: state.deleteBackward(); break;
                    case DELETE: state.deleteForward(); break;
                    case UNDO: state.undo(); break;
                    case REDO: state.redo(); break;
                    // Unreachable, because the outer switch lets only these four commands through.
                    default: throw new AssertionError(event.command);
                }
                inputChanged(before);
                return true;
            case WORD_LEFT:
            case WORD_RIGHT:
                beforeMutation.run();
                state.moveWord(event.command == SceneEditEvent.Command.WORD_LEFT ? -1 : 1,
                    event.shift, language);
                return true;
            case WORD_BACKSPACE:
            case WORD_DELETE:
                if (locked) {
                    return true;
                }
                beforeMutation.run();
                state.deleteWord(event.command == SceneEditEvent.Command.WORD_BACKSPACE ? -1 : 1,
                    language);
                inputChanged(before);
                return true;
            case COPY:
                copy(before, event);
                return true;
            case CUT:
            case PASTE:
                // Without a clipboard, CUT and PASTE are consumed as no-ops.
                if (locked || event.clipboard == null) {
                    return true;
                }
                beforeMutation.run();
                if (event.command == SceneEditEvent.Command.CUT) {
                    // Copies from the before snapshot, so the removed text is exactly what goes to
                    // the clipboard.
                    copy(before, event);
                    state.replaceSelection("", false);
                } else {
                    // Any composition is discarded before the paste; a null clipboard read throws
                    // a NullPointerException labelled "clipboard text".
                    state.composition("", false);
                    state.replaceSelection(Objects.requireNonNull(event.clipboard.read(), "clipboard text"), false);
                }
                inputChanged(before);
                return true;
            default:
                return false;
        }
    }
}
