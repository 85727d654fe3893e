/*
 * Builds the display node of an edit field: a focusable node that takes focus on click, fills the
 * width and keeps its natural height. Three bindings keep the node's text, its theme metrics and
 * its read-only state in step with their signals.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.edit.SceneEditState;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.text.TextPolicy;

final class SceneEditBindings {
    private SceneEditBindings() {}

    static SceneNode create(
        SceneControl control,
        SceneEditState state,
        ReadableSignal<SceneTheme> theme,
        ReadableSignal<Boolean> readOnly,
        TextPolicy textPolicy
    ) {
        SceneNode node = new SceneNode()
            .control(control)
            .textPolicy(textPolicy)
            .size(Size.fill(1), Size.natural())
            .focusable(true)
            .clickFocus(true)
            .onClick(() -> {
            });
        node.bind(NodeBinding.value(
            state.snapshot(),
            (target, value) -> target.text(SceneEditCommands.display(value))
        ));
        node.bind(NodeBinding.value(theme, (target, value) -> {
            // Field metrics supply the default text style and padding each time the theme changes.
            SceneControlMetrics metrics = value.metrics(SceneControlMetrics.Kind.FIELD);
            target.defaultStyle(metrics.textStyle).defaultPadding(metrics.padding);
        }));
        node.bind(NodeBinding.value(readOnly, (target, locked) -> {
            // Only switching to read-only acts, by invalidating the node's text composition;
            // unlocking does nothing.
            if (locked) {
                target.runtime().invalidateComposition(target);
            }
        }));
        return node;
    }
}
