/*
 * Builds read-only text nodes: the page domain's write access is checked, then
 * SceneTextControl.create is called with the text, theme, policy and false.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.Objects;

/** 只读标签：校验页面写权限后委托 {@link SceneTextControl} 创建。 */
public final class SceneLabel {

    private SceneLabel() { }

    /** 创建使用 {@link SceneTextPolicy#WRAP} 的标签。 */
    public static SceneNode create(ScenePageContext context, ReadableSignal<String> text, ReadableSignal<SceneTheme> theme) {
        // With no policy given, WRAP is used.
        return create(context, text, theme, SceneTextPolicy.WRAP);
    }

    /** 创建标签节点，文本与主题由信号绑定，policy 决定文本显示策略。 */
    public static SceneNode create(ScenePageContext context, ReadableSignal<String> text, ReadableSignal<SceneTheme> theme, SceneTextPolicy policy) {
        Objects.requireNonNull(context, "context").domain().checkWrite();
        return SceneTextControl.create(text, theme, policy, false);
    }
}
