// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package org.lwjgl.input;

import static org.lwjgl.glfw.GLFW.*;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.lwjgl.opengl.Display;

/**
 * LWJGL 2 keyboard over the GLFW window: key and character callbacks, which run inside
 * Display.update(), fill a queue that next() walks. A key press carries the character typed with
 * it; characters that follow no press arrive as KEY_NONE events.
 */
public final class Keyboard {
    public static final int KEY_NONE = 0;
    public static final int KEY_ESCAPE = 1;
    public static final int KEY_1 = 2;
    public static final int KEY_2 = 3;
    public static final int KEY_3 = 4;
    public static final int KEY_4 = 5;
    public static final int KEY_5 = 6;
    public static final int KEY_6 = 7;
    public static final int KEY_7 = 8;
    public static final int KEY_8 = 9;
    public static final int KEY_9 = 10;
    public static final int KEY_0 = 11;
    public static final int KEY_MINUS = 12;
    public static final int KEY_EQUALS = 13;
    public static final int KEY_BACK = 14;
    public static final int KEY_TAB = 15;
    public static final int KEY_Q = 16;
    public static final int KEY_W = 17;
    public static final int KEY_E = 18;
    public static final int KEY_R = 19;
    public static final int KEY_T = 20;
    public static final int KEY_Y = 21;
    public static final int KEY_U = 22;
    public static final int KEY_I = 23;
    public static final int KEY_O = 24;
    public static final int KEY_P = 25;
    public static final int KEY_LBRACKET = 26;
    public static final int KEY_RBRACKET = 27;
    public static final int KEY_RETURN = 28;
    public static final int KEY_LCONTROL = 29;
    public static final int KEY_A = 30;
    public static final int KEY_S = 31;
    public static final int KEY_D = 32;
    public static final int KEY_F = 33;
    public static final int KEY_G = 34;
    public static final int KEY_H = 35;
    public static final int KEY_J = 36;
    public static final int KEY_K = 37;
    public static final int KEY_L = 38;
    public static final int KEY_SEMICOLON = 39;
    public static final int KEY_APOSTROPHE = 40;
    public static final int KEY_GRAVE = 41;
    public static final int KEY_LSHIFT = 42;
    public static final int KEY_BACKSLASH = 43;
    public static final int KEY_Z = 44;
    public static final int KEY_X = 45;
    public static final int KEY_C = 46;
    public static final int KEY_V = 47;
    public static final int KEY_B = 48;
    public static final int KEY_N = 49;
    public static final int KEY_M = 50;
    public static final int KEY_COMMA = 51;
    public static final int KEY_PERIOD = 52;
    public static final int KEY_SLASH = 53;
    public static final int KEY_RSHIFT = 54;
    public static final int KEY_LMENU = 56;
    public static final int KEY_SPACE = 57;
    public static final int KEY_F1 = 59;
    public static final int KEY_F2 = 60;
    public static final int KEY_F3 = 61;
    public static final int KEY_F4 = 62;
    public static final int KEY_F5 = 63;
    public static final int KEY_F6 = 64;
    public static final int KEY_F7 = 65;
    public static final int KEY_F8 = 66;
    public static final int KEY_F9 = 67;
    public static final int KEY_F10 = 68;
    public static final int KEY_F11 = 87;
    public static final int KEY_F12 = 88;
    public static final int KEY_NUMPADENTER = 156;
    public static final int KEY_RCONTROL = 157;
    public static final int KEY_RMENU = 184;
    public static final int KEY_HOME = 199;
    public static final int KEY_UP = 200;
    public static final int KEY_PRIOR = 201;
    public static final int KEY_LEFT = 203;
    public static final int KEY_RIGHT = 205;
    public static final int KEY_END = 207;
    public static final int KEY_DOWN = 208;
    public static final int KEY_NEXT = 209;
    public static final int KEY_INSERT = 210;
    public static final int KEY_DELETE = 211;
    public static final int KEY_LMETA = 219;
    public static final int KEY_RMETA = 220;

    private static final class Event {
        final int key;
        final boolean state;
        final boolean repeat;
        final long nanos = System.nanoTime();
        char character;

        Event(int key, boolean state, boolean repeat, char character) {
            this.key = key;
            this.state = state;
            this.repeat = repeat;
            this.character = character;
        }
    }

    private static final Deque<Event> QUEUE = new ArrayDeque<>();
    private static final boolean[] DOWN = new boolean[256];
    private static Event current;
    private static Event awaitingCharacter;
    private static boolean created;
    private static boolean repeatEvents;
    private static boolean swallowCharacters;

    private Keyboard() {}

    /** Listens to the window of Display; Display.create() calls this. */
    public static void create() {
        long window = Display.getWindow();
        glfwSetKeyCallback(window, (w, key, scancode, action, mods) -> key(translate(key), action));
        glfwSetCharCallback(window, (w, codepoint) -> character(codepoint));
        created = true;
    }

    public static void destroy() {
        created = false;
        QUEUE.clear();
        current = awaitingCharacter = null;
        Arrays.fill(DOWN, false);
    }

    /** A key event with a GLFW action; the GLFW callback and the launcher's key commands call this. */
    public static void key(int key, int action) {
        boolean down = action != GLFW_RELEASE, repeat = action == GLFW_REPEAT;
        DOWN[key] = down;
        awaitingCharacter = null;
        // Without repeat events a held key reports nothing, not even its repeated characters.
        swallowCharacters = repeat && !repeatEvents;
        if (swallowCharacters) return;
        Event event = new Event(key, down, repeat, '\0');
        QUEUE.add(event);
        if (down) awaitingCharacter = event;
    }

    /** A typed character; the GLFW callback and the launcher's type command call this. */
    public static void character(int codepoint) {
        if (swallowCharacters) return;
        for (char c : Character.toChars(codepoint)) {
            if (awaitingCharacter != null) awaitingCharacter.character = c;
            else QUEUE.add(new Event(KEY_NONE, true, false, c));
            awaitingCharacter = null;
        }
    }

    public static boolean isCreated() { return created; }

    public static boolean next() {
        current = QUEUE.poll();
        if (current == awaitingCharacter) awaitingCharacter = null;
        return current != null;
    }

    public static long getEventNanoseconds() { return current == null ? 0L : current.nanos; }

    public static int getEventKey() { return current == null ? KEY_NONE : current.key; }

    public static boolean getEventKeyState() { return current != null && current.state; }

    public static char getEventCharacter() { return current == null ? '\0' : current.character; }

    public static boolean isRepeatEvent() { return current != null && current.repeat; }

    public static boolean isKeyDown(int key) { return key >= 0 && key < DOWN.length && DOWN[key]; }

    public static boolean areRepeatEventsEnabled() { return repeatEvents; }

    public static void enableRepeatEvents(boolean enable) { repeatEvents = enable; }

    private static int translate(int glfwKey) {
        switch (glfwKey) {
            case GLFW_KEY_ESCAPE: return KEY_ESCAPE;
            case GLFW_KEY_MINUS: return KEY_MINUS;
            case GLFW_KEY_EQUAL: return KEY_EQUALS;
            case GLFW_KEY_BACKSPACE: return KEY_BACK;
            case GLFW_KEY_TAB: return KEY_TAB;
            case GLFW_KEY_LEFT_BRACKET: return KEY_LBRACKET;
            case GLFW_KEY_RIGHT_BRACKET: return KEY_RBRACKET;
            case GLFW_KEY_ENTER: return KEY_RETURN;
            case GLFW_KEY_LEFT_CONTROL: return KEY_LCONTROL;
            case GLFW_KEY_SEMICOLON: return KEY_SEMICOLON;
            case GLFW_KEY_APOSTROPHE: return KEY_APOSTROPHE;
            case GLFW_KEY_GRAVE_ACCENT: return KEY_GRAVE;
            case GLFW_KEY_LEFT_SHIFT: return KEY_LSHIFT;
            case GLFW_KEY_BACKSLASH: return KEY_BACKSLASH;
            case GLFW_KEY_COMMA: return KEY_COMMA;
            case GLFW_KEY_PERIOD: return KEY_PERIOD;
            case GLFW_KEY_SLASH: return KEY_SLASH;
            case GLFW_KEY_RIGHT_SHIFT: return KEY_RSHIFT;
            case GLFW_KEY_LEFT_ALT: return KEY_LMENU;
            case GLFW_KEY_SPACE: return KEY_SPACE;
            case GLFW_KEY_F11: return KEY_F11;
            case GLFW_KEY_F12: return KEY_F12;
            case GLFW_KEY_KP_ENTER: return KEY_NUMPADENTER;
            case GLFW_KEY_RIGHT_CONTROL: return KEY_RCONTROL;
            case GLFW_KEY_RIGHT_ALT: return KEY_RMENU;
            case GLFW_KEY_HOME: return KEY_HOME;
            case GLFW_KEY_UP: return KEY_UP;
            case GLFW_KEY_PAGE_UP: return KEY_PRIOR;
            case GLFW_KEY_LEFT: return KEY_LEFT;
            case GLFW_KEY_RIGHT: return KEY_RIGHT;
            case GLFW_KEY_END: return KEY_END;
            case GLFW_KEY_DOWN: return KEY_DOWN;
            case GLFW_KEY_PAGE_DOWN: return KEY_NEXT;
            case GLFW_KEY_INSERT: return KEY_INSERT;
            case GLFW_KEY_DELETE: return KEY_DELETE;
            case GLFW_KEY_LEFT_SUPER: return KEY_LMETA;
            case GLFW_KEY_RIGHT_SUPER: return KEY_RMETA;
            case GLFW_KEY_A: return KEY_A;
            case GLFW_KEY_B: return KEY_B;
            case GLFW_KEY_C: return KEY_C;
            case GLFW_KEY_D: return KEY_D;
            case GLFW_KEY_E: return KEY_E;
            case GLFW_KEY_F: return KEY_F;
            case GLFW_KEY_G: return KEY_G;
            case GLFW_KEY_H: return KEY_H;
            case GLFW_KEY_I: return KEY_I;
            case GLFW_KEY_J: return KEY_J;
            case GLFW_KEY_K: return KEY_K;
            case GLFW_KEY_L: return KEY_L;
            case GLFW_KEY_M: return KEY_M;
            case GLFW_KEY_N: return KEY_N;
            case GLFW_KEY_O: return KEY_O;
            case GLFW_KEY_P: return KEY_P;
            case GLFW_KEY_Q: return KEY_Q;
            case GLFW_KEY_R: return KEY_R;
            case GLFW_KEY_S: return KEY_S;
            case GLFW_KEY_T: return KEY_T;
            case GLFW_KEY_U: return KEY_U;
            case GLFW_KEY_V: return KEY_V;
            case GLFW_KEY_W: return KEY_W;
            case GLFW_KEY_X: return KEY_X;
            case GLFW_KEY_Y: return KEY_Y;
            case GLFW_KEY_Z: return KEY_Z;
            case GLFW_KEY_0: return KEY_0;
            case GLFW_KEY_1: return KEY_1;
            case GLFW_KEY_2: return KEY_2;
            case GLFW_KEY_3: return KEY_3;
            case GLFW_KEY_4: return KEY_4;
            case GLFW_KEY_5: return KEY_5;
            case GLFW_KEY_6: return KEY_6;
            case GLFW_KEY_7: return KEY_7;
            case GLFW_KEY_8: return KEY_8;
            case GLFW_KEY_9: return KEY_9;
            case GLFW_KEY_F1: return KEY_F1;
            case GLFW_KEY_F2: return KEY_F2;
            case GLFW_KEY_F3: return KEY_F3;
            case GLFW_KEY_F4: return KEY_F4;
            case GLFW_KEY_F5: return KEY_F5;
            case GLFW_KEY_F6: return KEY_F6;
            case GLFW_KEY_F7: return KEY_F7;
            case GLFW_KEY_F8: return KEY_F8;
            case GLFW_KEY_F9: return KEY_F9;
            case GLFW_KEY_F10: return KEY_F10;
            default: return KEY_NONE;
        }
    }
}
