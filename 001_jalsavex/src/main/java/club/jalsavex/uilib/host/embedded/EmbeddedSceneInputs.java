/*
 * Turns the embedder's raw input into calls on a page session. Keys are mapped from Key to
 * SceneKey: Tab, Enter, keypad Enter, Space and Escape go through their own adapters, and other
 * named keys go straight through the key adapter. Characters become text edits, with UTF-16
 * surrogate pairs put back together. availability switches every adapter on or off, and
 * historyDrained tells them what is still held down, so stale key and button states are settled.
 * The modifier flags from the most recent key call are reused for every event the adapters build.
 */
package club.jalsavex.uilib.host.embedded;

import club.jalsavex.uilib.ui.scene.host.SceneEditInputAdapter;
import club.jalsavex.uilib.ui.scene.host.SceneEscapeInputAdapter;
import club.jalsavex.uilib.ui.scene.host.SceneKeyInputAdapter;
import club.jalsavex.uilib.ui.scene.host.SceneKeyPressInputAdapter;
import club.jalsavex.uilib.ui.scene.host.ScenePageSession;
import club.jalsavex.uilib.ui.scene.host.SceneTabInputAdapter;
import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.input.SceneKey;
import club.jalsavex.uilib.ui.scene.input.SceneKeyEvent;
import club.jalsavex.uilib.ui.scene.input.SceneNavigationEvent;
import club.jalsavex.uilib.ui.scene.input.ScenePointerEvent;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticRequest;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

/** 以注入布尔状态归一化嵌入输入；调用方只断言 GUI 可用性和低级输入状态。 */
public final class EmbeddedSceneInputs {
    private final ScenePageSession page;
    private final SceneEditEvent.Clipboard clipboard;

    /** 宿主层译码后的按键。 */
    public enum Key { OTHER, TAB, ENTER, KEYPAD_ENTER, SPACE, ESCAPE, LEFT_SHIFT,
            RIGHT_SHIFT, LEFT, RIGHT, UP, DOWN, HOME, END, PAGE_UP, PAGE_DOWN,
            BACKSPACE, DELETE, A, C, X, V, Z, Y, B, D, E, F, G, H, I, J, K, L,
            M, N, O, P, Q, R, S, T, U, W, F1, F2, F3, F4, F5, F6, F7, F8, F9,
            F10, F11, F12, DIGIT_0, DIGIT_1, DIGIT_2, DIGIT_3, DIGIT_4,
            DIGIT_5, DIGIT_6, DIGIT_7, DIGIT_8, DIGIT_9, SLASH, COMMA, PERIOD,
            MINUS, EQUAL, SEMICOLON, APOSTROPHE, LEFT_BRACKET, RIGHT_BRACKET,
            BACKSLASH, GRAVE, INSERT }

    private final SceneEditInputAdapter edits = new SceneEditInputAdapter();
    private final SceneKeyInputAdapter keys;
    /**
     * Maps each physical code to the named key it was pressed as, while it is held; historyDrained
     * removes codes that are no longer held.
     */
    private final Map<Integer, SceneKey> physicalKeys = new HashMap<>();
    private final SceneTabInputAdapter tab;
    private final SceneEscapeInputAdapter escape;
    private final SceneKeyPressInputAdapter enter;
    private final SceneKeyPressInputAdapter keypadEnter;
    private final SceneKeyPressInputAdapter space;
    private boolean active;
    /**
     * Starts true, so pointer input other than UP events is dropped until a drain, while active,
     * reports that all buttons are released.
     */
    private boolean pointerSuspended = true;
    /**
     * Set by the latest key call and read by event(), so the events the adapters build carry the
     * modifiers of the last key.
     */
    private boolean control;
    private boolean shift;
    private boolean alt;
    private boolean extra;
    private boolean repeat;
    /**
     * A high surrogate waiting for its low half; 0 means none. Pointer input, composition, a focus
     * change, losing availability and some key presses clear it.
     */
    private char pendingHigh;
    /**
     * The focused value seen by the last character; when it changes, a waiting high surrogate is
     * dropped so half a pair never reaches another field.
     */
    private Object pendingOwner;

    public EmbeddedSceneInputs(ScenePageSession page, SceneEditEvent.Clipboard clipboard,
            Runnable closeRequest) {
        this.page = Objects.requireNonNull(page, "page");
        this.clipboard = Objects.requireNonNull(clipboard, "clipboard");
        // Only an Escape DOWN event carries closeRequest to the page; every other event passes
        // null.
        this.keys = new SceneKeyInputAdapter(event -> page.key(event,
                event.key == SceneKey.ESCAPE && event.phase == SceneKeyEvent.Phase.DOWN
                        ? closeRequest : null));
        // Tab takes shift from the direction, not the shift field: PREVIOUS means shift.
        this.tab = new SceneTabInputAdapter(direction -> this.keys.key(
                new SceneKeyEvent(SceneKey.TAB, control,
                        direction == SceneNavigationEvent.PREVIOUS, alt, extra, repeat, clipboard)));
        this.escape = new SceneEscapeInputAdapter(() -> this.keys.key(event(SceneKey.ESCAPE)));
        this.enter = new SceneKeyPressInputAdapter(() -> this.keys.key(event(SceneKey.ENTER)));
        this.keypadEnter = new SceneKeyPressInputAdapter(() -> this.keys.key(event(SceneKey.KEYPAD_ENTER)));
        this.space = new SceneKeyPressInputAdapter(() -> this.keys.key(event(SceneKey.SPACE)));
    }

    public CompletableFuture<SceneSemanticRequest.Result> semantic(
            SceneSemanticRequest request) {
        return page.semantic(request);
    }

    public CompletableFuture<SceneSemanticRequest.Result> semantic(
            SceneSemanticRequest request,
            BiConsumer<SceneSemanticRequest.Result, Throwable> completion) {
        return page.semantic(request, completion);
    }

    private SceneKeyEvent event(SceneKey key) {
        return new SceneKeyEvent(key, control, shift, alt, extra, repeat, clipboard);
    }

    public void availability(boolean available) {
        // Only on a change from active to unavailable: focus is lost, pointer input is suspended
        // and any half surrogate is dropped.
        if (active && !available) {
            page.focusLost();
            pointerSuspended = true;
            pendingHigh = 0;
        }
        active = available;
        edits.availability(available);
        keys.availability(available);
        tab.availability(available);
        escape.availability(available);
        enter.availability(available);
        keypadEnter.availability(available);
        space.availability(available);
    }

    public void historyDrained(Set<Integer> physical, Set<Key> special, boolean buttonsReleased) {
        edits.historyDrained(physical);
        // Drops the keys that are no longer held. The named set then holds what remains plus the
        // mapped special keys; the shift keys map to null, so they reach only the Tab adapter.
        physicalKeys.keySet().retainAll(physical);
        Set<SceneKey> named = EnumSet.noneOf(SceneKey.class);
        named.addAll(physicalKeys.values());
        for (Key key : special) {
            SceneKey value = named(key);
            if (value != null) named.add(value);
        }
        keys.historyDrained(named);
        tab.historyDrained(special.contains(Key.TAB),
                special.contains(Key.LEFT_SHIFT), special.contains(Key.RIGHT_SHIFT));
        escape.historyDrained(special.contains(Key.ESCAPE));
        enter.historyDrained(special.contains(Key.ENTER));
        keypadEnter.historyDrained(special.contains(Key.KEYPAD_ENTER));
        space.historyDrained(special.contains(Key.SPACE));
        // Resumes pointer input with a single all-buttons-released event, once the host reports
        // that no buttons are down.
        if (active && pointerSuspended && buttonsReleased) {
            page.pointer(ScenePointerEvent.allButtonsReleased());
            pointerSuspended = false;
        }
    }

    public void pointer(ScenePointerEvent event) {
        pendingHigh = 0;
        // UP events always reach the page, even while suspended or inactive, so a release is not
        // lost.
        if ((active && !pointerSuspended) || event.kind == ScenePointerEvent.Kind.UP) page.pointer(event);
    }

    public void key(int physical, Key key, boolean down, boolean repeat, boolean control, boolean shift) {
        key(physical, key, down, repeat, control, shift, false, false);
    }

    public void key(int physical, Key key, boolean down, boolean repeat, boolean control, boolean shift,
            boolean alt, boolean extra) {
        // The modifiers are stored before dispatch because adapter callbacks build events from
        // these fields.
        this.control = control;
        this.shift = shift;
        this.alt = alt;
        this.extra = extra;
        this.repeat = repeat;
        edits.key(physical, down, repeat);
        SceneKey named = named(key);
        if (named != null) {
            if (down) physicalKeys.put(physical, named);
            else physicalKeys.remove(physical);
            // A press with Control, Alt or extra, or of a key that does not type text, drops a
            // waiting high surrogate; a plain A keeps it, and Control+A drops it.
            if (down && (control || alt || extra || !textKey(named))) pendingHigh = 0;
        }
        // The five special keys go to their adapters, and a release also sends an UP event. The
        // shift keys only update the Tab adapter, OTHER goes only to edits, and any other named
        // key sends DOWN or UP through the key adapter.
        switch (key) {
            case TAB -> { tab.tab(down, repeat); release(named, down); }
            case ENTER -> { enter.key(down, repeat); release(named, down); }
            case KEYPAD_ENTER -> { keypadEnter.key(down, repeat); release(named, down); }
            case SPACE -> { space.key(down, repeat); release(named, down); }
            case ESCAPE -> { escape.key(down, repeat); release(named, down); }
            case LEFT_SHIFT -> tab.shift(true, down);
            case RIGHT_SHIFT -> tab.shift(false, down);
            case OTHER -> {
            }
            default -> {
                if (named != null) {
                    if (down) keys.key(event(named));
                    else release(named, false);
                }
            }
        }
    }

    /**
     * Letters, digits, Space and the listed punctuation count as text keys; every other key is
     * not.
     */
    private static boolean textKey(SceneKey key) {
        if (key.letter() || key.name().startsWith("DIGIT_")) return true;
        return switch (key) {
            case SPACE, SLASH, COMMA, PERIOD, MINUS, EQUAL, SEMICOLON, APOSTROPHE,
                    LEFT_BRACKET, RIGHT_BRACKET, BACKSLASH, GRAVE -> true;
            default -> false;
        };
    }

    private void release(SceneKey key, boolean down) {
        if (!down) keys.key(event(key).withPhase(SceneKeyEvent.Phase.UP));
    }

    /**
     * OTHER and both shift keys have no scene key. Every other constant is looked up by its own
     * name, so it needs a SceneKey of the same name, or valueOf throws IllegalArgumentException.
     */
    private static SceneKey named(Key key) {
        return switch (key) {
            case OTHER, LEFT_SHIFT, RIGHT_SHIFT -> null;
            case KEYPAD_ENTER -> SceneKey.KEYPAD_ENTER;
            default -> SceneKey.valueOf(key.name());
        };
    }

    public void character(char character) {
        // Characters are dropped when editing is unavailable, when they are below 0x20, or while
        // Control is held.
        if (!edits.available() || character < 0x20 || control) return;
        // The focused value is read inside the domain into a one-element array, because a lambda
        // cannot assign a local variable.
        Object[] current = new Object[1];
        page.runtime().domain().execute(() -> current[0] = page.runtime().focusRouter().focused().get());
        if (pendingOwner != current[0]) {
            pendingHigh = 0;
            pendingOwner = current[0];
        }
        // A high surrogate is held back; a matching low one then sends both as one string, so
        // U+1F600 arrives as D83D then DE00 and is sent once. A lone low surrogate is dropped, and
        // any other character drops a waiting high surrogate and is sent alone.
        if (Character.isHighSurrogate(character)) pendingHigh = character;
        else if (Character.isLowSurrogate(character)) {
            if (pendingHigh != 0) {
                page.edit(SceneEditEvent.text(new String(new char[] {pendingHigh, character})));
                pendingHigh = 0;
            }
        } else {
            pendingHigh = 0;
            page.edit(SceneEditEvent.text(String.valueOf(character)));
        }
    }

    /** 编辑可用且未按下 Control 时接受原生文本输入。 */
    public boolean acceptsNativeText() {
        return edits.available() && !control;
    }

    /** 逐字符转发文本，UTF-16 代理对由 character 组合。 */
    public void text(String text) {
        // Each char goes through character, so the same filters and surrogate pairing apply to the
        // whole string.
        for (int i = 0; i < text.length(); i++) character(text.charAt(i));
    }

    public void composition(String text, boolean active) {
        // Composition input drops a waiting high surrogate even when editing is unavailable.
        pendingHigh = 0;
        if (edits.available()) page.edit(SceneEditEvent.composition(text, active));
    }
}
