/*
 * Four math typesetting styles; script() and fraction() give the style used one level down,
 * bottoming out at SCRIPT_SCRIPT.
 */
package club.jalsavex.uilib.ui.scene.text.math;

/** 数学排版风格 */
public enum MathStyle {
    DISPLAY,
    TEXT,
    SCRIPT,
    SCRIPT_SCRIPT;

    MathStyle script() {
        return this == DISPLAY || this == TEXT ? SCRIPT : SCRIPT_SCRIPT;
    }

    MathStyle fraction() {
        return this == DISPLAY ? TEXT : script();
    }
}
