/*
 * Builds a search row holding a magnifier graphic, a text editor bound to the given edit state,
 * and a close button that runs the clear action. The public factories differ only in whether the
 * default clear label is used and whether the row paints its own field surface, and all of them go
 * through one private builder. The returned View also carries a command that moves keyboard focus
 * to the editor, but only while the editor is mounted in the page's runtime and can take input.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.edit.SceneEditState;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;

import java.util.Objects;
import java.util.function.Consumer;

/** Search capsule with sibling clear control. */
public final class SceneSearchField {
    private SceneSearchField() {}

    /** Search row, its editor and a command that focuses the editor. */
    public static final class View {
        /**
         * Whole row to insert into a parent; the editor is also a child of it.
         */
        public final SceneNode node;
        public final SceneNode editor;
        /**
         * Command that requests focus for the editor once the editor is attached and interactive.
         */
        public final SceneCommand focus;

        private View(SceneNode node, SceneNode editor, SceneCommand focus) {
            this.node = node;
            this.editor = editor;
            this.focus = focus;
        }
    }

    /** Create framed field with the default clear label. */
    public static View create(ScenePageContext page, SceneEditState state, ReadableSignal<SceneTheme> theme,
                              Consumer<SceneEditState.Submission> submit, SceneTextField.SubmitPolicy policy,
                              ReadableSignal<String> placeholder, Runnable clear) {
        // Default clear label, passed as a constant supplier.
        return create(page, state, theme, submit, policy, placeholder, () -> "清空搜索", clear);
    }

    /** Create framed field with a custom clear label. */
    public static View create(ScenePageContext page, SceneEditState state, ReadableSignal<SceneTheme> theme,
                              Consumer<SceneEditState.Submission> submit, SceneTextField.SubmitPolicy policy,
                              ReadableSignal<String> placeholder, ReadableSignal<String> clearText,
                              Runnable clear) {
        return create(page, state, theme, submit, policy, placeholder, clearText, clear, true);
    }

    /** Create editor-only search content for wrappers with external surface. */
    public static View content(ScenePageContext page, SceneEditState state, ReadableSignal<SceneTheme> theme,
                               Consumer<SceneEditState.Submission> submit, SceneTextField.SubmitPolicy policy,
                               ReadableSignal<String> placeholder, Runnable clear) {
        return content(page, state, theme, submit, policy, placeholder, () -> "清空搜索", clear);
    }

    /** Create editor-only search content without drawing a capsule surface. */
    public static View content(ScenePageContext page, SceneEditState state, ReadableSignal<SceneTheme> theme,
                               Consumer<SceneEditState.Submission> submit, SceneTextField.SubmitPolicy policy,
                               ReadableSignal<String> placeholder, ReadableSignal<String> clearText,
                               Runnable clear) {
        return create(page, state, theme, submit, policy, placeholder, clearText, clear, false);
    }

    /**
     * The framed flag decides whether the row draws the field surface itself or leaves it to an
     * outer wrapper.
     */
    private static View create(ScenePageContext page, SceneEditState state, ReadableSignal<SceneTheme> theme,
                               Consumer<SceneEditState.Submission> submit, SceneTextField.SubmitPolicy policy,
                               ReadableSignal<String> placeholder, ReadableSignal<String> clearText, Runnable clear,
                               boolean framed) {
        // Checks write access on the page's domain before any node is built, so a null page fails
        // here.
        Objects.requireNonNull(page).domain().checkWrite();
        Objects.requireNonNull(clear);
        Objects.requireNonNull(clearText);
        SceneAppearance style = new SceneAppearance(page, theme);
        // The editor theme is read through a supplier each time, so changes to the appearance
        // colours reach the editor without rebuilding it.
        SceneNode editor = SceneTextField.create(page, state, () -> style.colors.get().editorTheme(), () -> false,
                submit, policy, placeholder, false);
        SceneNode row = SceneAppearance.row(4).size(Size.fill(1), Size.natural());
        if (framed) {
            // The surface paints the field role around the whole row and is linked to the editor;
            // it is registered as the row's control and then installed on the row.
            SceneAppearance.Surface surface = new SceneAppearance.Surface(style.colors,
                    SceneAppearance.Role.FIELD, editor, () -> false);
            row.control(surface);
            surface.install(row);
        }
        // The search graphic takes the current theme with its text colour swapped for the muted
        // colour, and this is recomputed on every read.
        row.add(SceneIconButton.graphic(page, () -> SceneIconButton.Symbol.SEARCH,
                () -> theme.get().withTextStyle(theme.get().textStyle.withColor(style.colors.get().muted))).padding(8));
        row.add(editor);
        // The clear button is visible only while the edit state's text is non-empty, so an empty
        // field shows no clear control.
        row.add(SceneIconButton.create(page, SceneIconButton.Symbol.CLOSE, clearText, theme, clear)
                .bind(NodeBinding.value(() -> !state.text().get().isEmpty(), SceneNode::visible)));
        // Enabled only when the editor belongs to this page's runtime, is focusable and is
        // interactive; running it asks the focus router to focus the editor's captured mount.
        SceneCommand focus = SceneCommand.of(() -> editor.runtime() == page.runtime() && editor.focusable()
                && page.runtime().interactive(editor), () -> page.runtime().focusRouter().request(
                page.runtime().captureMount(editor)));
        // The row owns the appearance scope, so the reactive resources of that scope share the
        // row's lifetime.
        return new View(row.own(style.scope), editor, focus);
    }
}
