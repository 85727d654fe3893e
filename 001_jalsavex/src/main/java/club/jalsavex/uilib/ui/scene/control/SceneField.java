/*
 * Builds a labelled form field around an editor node, driven by a labels signal. Name and
 * description sit in a column, split against the value area, with an error label below. The
 * description and error labels hide when their strings are empty, and the error uses 0.86 em in
 * the palette's error colour. The editor's semantics are labelled by the name and described by the
 * help and error nodes. The page domain must allow writes, since creation calls checkWrite first.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.SceneLayouts;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;

import java.util.Objects;

/** 把一个编辑内容绑定到无障碍标签、说明和错误文本。 */
public final class SceneField {
    private SceneField() {
    }

    /** 字段的动态标签。 */
    public static final class Labels {
        /**
         * All three strings are required to be non-null; an empty description or error hides that
         * label.
         */
        public final String name;
        public final String description;
        public final String error;
        public final boolean inline;

        public Labels(String name, String description, String error) {
            this(name, description, error, false);
        }

        public Labels(String name, String description, String error, boolean inline) {
            this.name = Objects.requireNonNull(name);
            this.description = Objects.requireNonNull(description);
            this.error = Objects.requireNonNull(error);
            this.inline = inline;
        }
    }

    /** 区分显示内容、编辑器与辅助动作，由编辑器承担无障碍关联。 */
    public static final class Content {
        public final SceneNode view;
        public final SceneNode editor;
        public final SceneNode actions;

        /**
         * With a single node, the editor is also the view and there are no actions.
         */
        public Content(SceneNode editor) {
            this(editor, editor, null);
        }

        public Content(SceneNode view, SceneNode editor, SceneNode actions) {
            this.view = Objects.requireNonNull(view);
            this.editor = Objects.requireNonNull(editor);
            this.actions = actions;
        }
    }

    public static SceneNode create(
        ScenePageContext page, ReadableSignal<SceneTheme> theme, ReadableSignal<Labels> labels, SceneNode editor
    ) {
        return create(page, theme, labels, new Content(editor));
    }

    public static SceneNode create(
        ScenePageContext page, ReadableSignal<SceneTheme> theme, ReadableSignal<Labels> labels, Content content
    ) {
        // The write check runs before any node is created.
        Objects.requireNonNull(page).domain().checkWrite();
        Objects.requireNonNull(labels);
        Objects.requireNonNull(content);
        // The appearance's scope is attached to the returned column through own, tying its
        // lifetime to the field.
        SceneAppearance style = new SceneAppearance(page, theme);
        SceneNode name = style.label(() -> labels.get().name, 1.0f, false);
        SceneNode help = style.label(() -> labels.get().description, 0.86f, true).bind(NodeBinding.value(
            () -> !labels.get().description.isEmpty(), SceneNode::visible));
        SceneNode error = style.label(() -> labels.get().error, 0.86f, false).bind(NodeBinding.value(
            style.colors,
            (node, palette) -> node.style(palette.source.textStyle.withEm(
                palette.source.textStyle.logicalEm * 0.86f).withColor(palette.error)))
        ).bind(NodeBinding.value(
            () -> !labels.get().error.isEmpty(), SceneNode::visible));
        content.editor.bind(NodeBinding.semantics(() -> SceneSemantics.builder()
            .labelledBy(name).describedBy(help, error).build()));
        SceneNode value = content.view;
        if (content.actions != null) {
            // Both options scale with the theme em; with em 16 they are 192 and round(9.6) = 10.
            value = SceneLayouts.split(
                content.view, content.actions, () -> new SceneLayouts.SplitOptions(
                    Math.round(theme.get().textStyle.logicalEm * 12.0f),
                    Math.round(theme.get().textStyle.logicalEm * 0.6f)));
        }
        // The first option is 15 em (240 at em 16) when inline; otherwise it is Integer.MAX_VALUE.
        SceneNode split = SceneLayouts.split(
            SceneAppearance.column(6).add(name).add(help), value,
            () -> new SceneLayouts.SplitOptions(
                labels.get().inline
                    ? Math.round(theme.get().textStyle.logicalEm * 15.0f) : Integer.MAX_VALUE,
                Math.round(theme.get().textStyle.logicalEm * 0.6f)));
        // The outer column fills the available width with natural height and places the error
        // below the split.
        return SceneAppearance.column(6).size(Size.fill(1), Size.natural())
            .add(split).add(error).own(style.scope);
    }
}
