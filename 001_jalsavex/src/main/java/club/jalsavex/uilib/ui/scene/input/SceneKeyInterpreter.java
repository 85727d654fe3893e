/*
 * Translates key events into edit commands and navigation intents, and turns a direction back into
 * a synthetic key event. Both edit and navigation ignore UP-phase events and any event with alt or
 * extra held. edit maps keys through separate tables for with and without primary, then lets TAB,
 * non-repeat Enter and non-repeat plain Space override the result.
 */
package club.jalsavex.uilib.ui.scene.input;

public final class SceneKeyInterpreter {
    private SceneKeyInterpreter() {}

    public static SceneEditEvent edit(SceneKeyEvent event) {
        if (event.phase != SceneKeyEvent.Phase.DOWN) return null;
        if (event.alt || event.extra) return null;
        SceneEditEvent.Command command = null;
        if (event.primary) switch (event.key) {
            case LEFT -> command = SceneEditEvent.Command.WORD_LEFT;
            case RIGHT -> command = SceneEditEvent.Command.WORD_RIGHT;
            case BACKSPACE -> command = SceneEditEvent.Command.WORD_BACKSPACE;
            case DELETE -> command = SceneEditEvent.Command.WORD_DELETE;
            case A -> command = SceneEditEvent.Command.SELECT_ALL;
            case C -> command = SceneEditEvent.Command.COPY;
            case X -> command = SceneEditEvent.Command.CUT;
            case V -> command = SceneEditEvent.Command.PASTE;
            // Primary+Z is undo and adding shift makes it redo; primary+Y is redo whatever the
            // shift state.
            case Z -> command = event.shift ? SceneEditEvent.Command.REDO : SceneEditEvent.Command.UNDO;
            case Y -> command = SceneEditEvent.Command.REDO;
            case HOME -> command = SceneEditEvent.Command.DOCUMENT_HOME;
            case END -> command = SceneEditEvent.Command.DOCUMENT_END;
            case UP -> command = SceneEditEvent.Command.UP;
            case DOWN -> command = SceneEditEvent.Command.DOWN;
            case PAGE_UP -> command = SceneEditEvent.Command.PAGE_UP;
            case PAGE_DOWN -> command = SceneEditEvent.Command.PAGE_DOWN;
            default -> {}
        } else switch (event.key) {
            case LEFT -> command = SceneEditEvent.Command.LEFT;
            case RIGHT -> command = SceneEditEvent.Command.RIGHT;
            case BACKSPACE -> command = SceneEditEvent.Command.BACKSPACE;
            case DELETE -> command = SceneEditEvent.Command.DELETE;
            case HOME -> command = SceneEditEvent.Command.HOME;
            case END -> command = SceneEditEvent.Command.END;
            case UP -> command = SceneEditEvent.Command.UP;
            case DOWN -> command = SceneEditEvent.Command.DOWN;
            case PAGE_UP -> command = SceneEditEvent.Command.PAGE_UP;
            case PAGE_DOWN -> command = SceneEditEvent.Command.PAGE_DOWN;
            default -> {}
        }
        // TAB overrides any table result, even with primary held; shift travels in the event
        // rather than changing the command.
        if (event.key == SceneKey.TAB) command = SceneEditEvent.Command.TAB;
        // Repeated Enter gives no command at all, since neither table maps Enter; primary turns
        // confirm into submit.
        if (!event.repeat && (event.key == SceneKey.ENTER || event.key == SceneKey.KEYPAD_ENTER)) {
            command = event.primary ? SceneEditEvent.Command.SUBMIT
                    : SceneEditEvent.Command.CONFIRM;
        }
        // Plain Space, with no modifier including shift, becomes ACTIVATE_ONLY on the first press;
        // repeats and shifted spaces return null.
        if (!event.repeat && event.plainSpace()) {
            command = SceneEditEvent.Command.ACTIVATE_ONLY;
        }
        // Example: primary+shift+Z on DOWN gives REDO with shift true, and the event's clipboard
        // is passed along unchanged.
        return command == null ? null : SceneEditEvent.command(command, event.shift, event.clipboard);
    }

    public static SceneKeyEvent direction(SceneNavigationEvent direction) {
        return switch (direction) {
            // Synthetic events have no modifiers, no repeat, no clipboard and the DOWN phase, so
            // edit maps them to the plain arrow commands.
            case LEFT -> new SceneKeyEvent(SceneKey.LEFT, false, false, false, false, false, null);
            case RIGHT -> new SceneKeyEvent(SceneKey.RIGHT, false, false, false, false, false, null);
            case UP -> new SceneKeyEvent(SceneKey.UP, false, false, false, false, false, null);
            case DOWN -> new SceneKeyEvent(SceneKey.DOWN, false, false, false, false, false, null);
            // NEXT, PREVIOUS and ACTIVATE are rejected.
            default -> throw new IllegalArgumentException("需要四方向意图");
        };
    }

    public static SceneNavigationEvent navigation(SceneKeyEvent event) {
        if (event.phase != SceneKeyEvent.Phase.DOWN || event.alt || event.extra) return null;
        // TAB is checked before the primary test, so primary+TAB still navigates; shift picks
        // PREVIOUS.
        if (event.key == SceneKey.TAB) return event.shift
                ? SceneNavigationEvent.PREVIOUS : SceneNavigationEvent.NEXT;
        // Arrows navigate only without primary, even while repeating; primary arrows fall through
        // to the Enter check and return null.
        if (!event.primary) switch (event.key) {
            case LEFT -> { return SceneNavigationEvent.LEFT; }
            case RIGHT -> { return SceneNavigationEvent.RIGHT; }
            case UP -> { return SceneNavigationEvent.UP; }
            case DOWN -> { return SceneNavigationEvent.DOWN; }
            default -> {}
        }
        // Enter activates only on the first press, with or without primary.
        return !event.repeat && (event.key == SceneKey.ENTER || event.key == SceneKey.KEYPAD_ENTER)
                ? SceneNavigationEvent.ACTIVATE : null;
    }
}
