/*
 * Builds clickable button nodes. The public overloads fill in the WRAP label policy and a null
 * icon, then reach createWithIcon. The package-level variants choose a SceneTextControl
 * presentation: modern, trailing icon or leading icon. Each builder requires a non-null context
 * and calls its domain's checkWrite before building, sizes the node, and then passes it through
 * action. The command overloads use the command's tryExecute as the click and hand the built node
 * to SceneControlBindings.command.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.Objects;

/** 普通按钮的低层外观组合。 */
public final class SceneButton {
    /**
     * Not instantiable; the class only holds static factories.
     */
    private SceneButton() {
    }

    public static SceneNode create(ScenePageContext context, ReadableSignal<String> label,
                                   ReadableSignal<SceneTheme> theme, Runnable click) {
        // A plain button defaults to the WRAP label policy.
        return create(context, label, theme, click, SceneTextPolicy.WRAP);
    }

    public static SceneNode create(ScenePageContext context, ReadableSignal<String> label,
                                   ReadableSignal<SceneTheme> theme, Runnable click,
                                   SceneTextPolicy labelPolicy) {
        // A plain button goes through the leading-icon builder with a null icon signal.
        return createWithIcon(context, label, theme, click, labelPolicy, null);
    }

    /** 将按钮绑定到命令。 */
    public static SceneNode create(ScenePageContext context, ReadableSignal<String> label,
                                   ReadableSignal<SceneTheme> theme, SceneCommand command) {
        return create(context, label, theme, command, SceneTextPolicy.WRAP);
    }

    public static SceneNode create(ScenePageContext context, ReadableSignal<String> label,
                                   ReadableSignal<SceneTheme> theme, SceneCommand command,
                                   SceneTextPolicy labelPolicy) {
        // Checked up front so a null command fails with the message "command" before any node is
        // built.
        Objects.requireNonNull(command, "command");
        // Because the click runs tryExecute, a click while the command's executable signal is
        // false does nothing. The finished node and the same command then go to
        // SceneControlBindings.command.
        return SceneControlBindings.command(create(context, label, theme,
                command::tryExecute, labelPolicy), command);
    }

    static SceneNode createModern(ScenePageContext context, ReadableSignal<String> label,
                                  ReadableSignal<SceneAppearance.Palette> colors, Runnable click,
                                  SceneAppearance.Role role, ReadableSignal<SceneIconButton.Symbol> icon,
                                  SceneTextPolicy labelPolicy) {
        // The domain write check runs before any node is created.
        Objects.requireNonNull(context, "context").domain().checkWrite();
        // Natural size on both axes, unlike the leading and trailing icon builders, which fill the
        // width with weight 1.
        SceneNode button = SceneTextControl.createModern(label, colors, role, icon, labelPolicy)
                .size(Size.natural(), Size.natural());
        return action(button, click);
    }

    /** 以任意内容组成按钮，可访问名称单独给出。 */
    static SceneNode createModern(ScenePageContext context, ReadableSignal<String> accessibleName,
                                  SceneNode content, ReadableSignal<SceneAppearance.Palette> colors,
                                  Runnable click, SceneAppearance.Role role,
                                  ReadableSignal<Boolean> active) {
        Objects.requireNonNull(context, "context").domain().checkWrite();
        // The arbitrary content and the separate accessible name both go to SceneTextControl,
        // along with the active signal that marks the button's current state.
        SceneNode button = SceneTextControl.createModern(accessibleName, content, colors,
                role, active).size(Size.natural(), Size.natural());
        return action(button, click);
    }

    /**
     * Shared finishing step for every builder: the button takes keyboard focus and is focused by a
     * click. A null click handler is rejected with the message "action".
     */
    private static SceneNode action(SceneNode button, Runnable click) {
        return button.focusable(true).clickFocus(true).onClick(Objects.requireNonNull(click, "action"));
    }

    /** 构建带尾随图标的按钮。 */
    static SceneNode createWithTrailingIcon(ScenePageContext context, ReadableSignal<String> label,
                                            ReadableSignal<SceneTheme> theme, Runnable click,
                                            SceneTextPolicy labelPolicy,
                                            ReadableSignal<SceneIconButton.Symbol> icon) {
        Objects.requireNonNull(context, "context").domain().checkWrite();
        // Delegates with wide set to true; the delegate repeats the same write check.
        return createWithTrailingIcon(context, label, theme, click, labelPolicy, icon, true);
    }

    static SceneNode createWithTrailingIcon(ScenePageContext context, ReadableSignal<String> label,
                                            ReadableSignal<SceneTheme> theme, Runnable click,
                                            SceneTextPolicy labelPolicy,
                                            ReadableSignal<SceneIconButton.Symbol> icon,
                                            boolean wide) {
        Objects.requireNonNull(context, "context").domain().checkWrite();
        // Fills the available width with weight 1 and keeps its natural height.
        SceneNode button = SceneTextControl.createTrailing(
                label, theme, labelPolicy, icon, wide).size(Size.fill(1), Size.natural());
        return action(button, click);
    }

    /** 构建带前置图标的按钮。 */
    static SceneNode createWithIcon(ScenePageContext context, ReadableSignal<String> label,
                                    ReadableSignal<SceneTheme> theme, Runnable click,
                                    SceneTextPolicy labelPolicy, ReadableSignal<SceneIconButton.Symbol> icon) {
        Objects.requireNonNull(context, "context").domain().checkWrite();
        // Same sizing as the trailing variant: full width with weight 1, natural height.
        SceneNode button = SceneTextControl.create(label, theme, labelPolicy, true, icon)
                .size(Size.fill(1), Size.natural());
        return action(button, click);
    }
}
