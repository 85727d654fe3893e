/*
 * Renders an optional notice as a column holding a title and a body text, driven by a message
 * signal. A null message hides the whole column, an empty title hides only the title, and ERROR
 * messages draw the body in the theme's error color while all other kinds use the muted color. The
 * column exposes group semantics named after the title and owns its appearance scope; an optional
 * action node is appended last.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;

import java.util.Objects;

/**
 * 状态响应式通知。kind 只表达语义等级。
 */
public final class SceneNotice {
    private SceneNotice() {}

    public enum Kind { INFO, SUCCESS, WARNING, ERROR, EMPTY }

    /** 不可变展示内容。 */
    public static final class Message {
        public final Kind kind;
        public final String title;
        public final String text;

        /**
         * Every field is required; a null throws NullPointerException.
         */
        public Message(Kind kind, String title, String text) {
            this.kind = Objects.requireNonNull(kind);
            this.title = Objects.requireNonNull(title);
            this.text = Objects.requireNonNull(text);
        }
    }

    /** 创建纯展示节点。null 消息表示不展示。 */
    public static SceneNode create(ScenePageContext page, ReadableSignal<SceneTheme> theme,
                                   ReadableSignal<Message> message) {
        return create(page, theme, message, null);
    }

    /** 若提供动作节点，它附加在通知末尾。 */
    public static SceneNode create(ScenePageContext page, ReadableSignal<SceneTheme> theme,
                                   ReadableSignal<Message> message, SceneNode action) {
        // checkWrite on the page domain runs before any node is built, and a null message is
        // refused at once.
        Objects.requireNonNull(page).domain().checkWrite();
        Objects.requireNonNull(message);
        SceneAppearance style = new SceneAppearance(page, theme);
        SceneNode title = style.label(() -> message.get() == null ? "" : message.get().title, 1, false)
                .bind(NodeBinding.value(() -> message.get() != null && !message.get().title.isEmpty(),
                        SceneNode::visible));
        // 错误消息使用错误色，其余使用次要文字色。
        SceneNode text = style.label(() -> message.get() == null ? "" : message.get().text, .86f, true)
                .bind(NodeBinding.value(() -> message.get() != null && message.get().kind == Kind.ERROR
                                ? style.colors.get().error : style.colors.get().muted,
                        (node, color) -> node.style(theme.get().textStyle
                                .withEm(theme.get().textStyle.logicalEm * .86f).withColor(color))));
        SceneNode root = SceneAppearance.column(5)
                .add(title).add(text)
                .bind(NodeBinding.value(() -> message.get() != null, SceneNode::visible))
                .bind(NodeBinding.semantics(() -> SceneSemantics.builder(SceneSemantics.Role.GROUP)
                        .name(message.get() == null ? "" : message.get().title).build()))
                .own(style.scope);
        // The action joins the column after the body text, so it is laid out below it.
        if (action != null) {
            root.add(action);
        }
        return root;
    }
}
