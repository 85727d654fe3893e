/*
 * Describes one semantic action aimed at a target node, carrying a text or numeric payload only
 * when the action needs one. The three factories are the only way to build one.
 */
package club.jalsavex.uilib.ui.scene.semantics;

import java.util.Objects;

public final class SceneSemanticRequest {
    public enum Result { APPLIED, REJECTED, CLOSED }
    public final SceneSemanticId target;
    public final SceneSemantics.Action action;
    public final String text;
    public final double value;

    private SceneSemanticRequest(SceneSemanticId target, SceneSemantics.Action action, String text, double value) {
        // Target and action must be non-null. Text stays null and value stays 0 unless the text or
        // value factory supplies them.
        this.target = Objects.requireNonNull(target, "语义目标");
        this.action = Objects.requireNonNull(action, "语义动作");
        this.text = text;
        this.value = value;
    }

    public static SceneSemanticRequest of(SceneSemanticId target, SceneSemantics.Action action) {
        return new SceneSemanticRequest(target, action, null, 0);
    }

    public static SceneSemanticRequest text(SceneSemanticId target, String text) {
        return new SceneSemanticRequest(target, SceneSemantics.Action.SET_TEXT, Objects.requireNonNull(text, "文本"), 0);
    }

    public static SceneSemanticRequest value(SceneSemanticId target, double value) {
        return new SceneSemanticRequest(target, SceneSemantics.Action.SET_VALUE, null, value);
    }
}
