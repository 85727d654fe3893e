/*
 * Key identifiers whose declaration order matters: letter and printable compare ordinals, so
 * moving or inserting constants changes both results.
 */
package club.jalsavex.uilib.ui.scene.input;

public enum SceneKey {
    A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S,
    T, U, V, W, X, Y, Z,
    LEFT, RIGHT, UP, DOWN, HOME, END, PAGE_UP, PAGE_DOWN,
    BACKSPACE, DELETE, TAB, ENTER, SPACE, ESCAPE, KEYPAD_ENTER,
    F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12,
    DIGIT_0, DIGIT_1, DIGIT_2, DIGIT_3, DIGIT_4,
    DIGIT_5, DIGIT_6, DIGIT_7, DIGIT_8, DIGIT_9, SLASH, COMMA, PERIOD,
    MINUS, EQUAL, SEMICOLON, APOSTROPHE, LEFT_BRACKET, RIGHT_BRACKET, BACKSLASH, GRAVE, INSERT;

    public boolean letter() { return ordinal() <= Z.ordinal(); }
    public boolean printable() {
        // The DIGIT_0 to GRAVE range covers digits and punctuation; INSERT sits after GRAVE and is
        // not printable.
        return letter() || this == SPACE || (ordinal() >= DIGIT_0.ordinal() && ordinal() <= GRAVE.ordinal());
    }
}
