/*
 * Assembles a choice dialog from a virtual list of option rows, a title taken from options, and a
 * single cancel action, all handed to SceneDialog.create. Each row is an action that calls select
 * with its key. A row shows as active when its key equals selected, and its enabled flag is bound
 * to the option's own enabled signal. A SceneAppearance scope owns the computed list signal and is
 * attached to the returned dialog through own.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/** 在对话框中以列表展示选项，选择或取消时回调。 */
public final class SceneChoiceDialog {
    private SceneChoiceDialog() {
    }

    public static <K> SceneNode create(ScenePageContext page, ReadableSignal<SceneTheme> theme,
                                       ReadableSignal<Boolean> open, ReadableSignal<SceneDialog.Options> options,
                                       ReadableSignal<List<SceneSelect.Option<K>>> items,
                                       ReadableSignal<K> selected, Consumer<K> select,
                                       Runnable dismiss) {
        // Supplies a fixed default text for the cancel action.
        return create(page, theme, open, options, items, selected, select, () -> "取消选择", dismiss);
    }

    public static <K> SceneNode create(ScenePageContext page, ReadableSignal<SceneTheme> theme,
                                       ReadableSignal<Boolean> open, ReadableSignal<SceneDialog.Options> options,
                                       ReadableSignal<List<SceneSelect.Option<K>>> items,
                                       ReadableSignal<K> selected, Consumer<K> select,
                                       ReadableSignal<String> dismissText, Runnable dismiss) {
        // The domain write check runs first; dismissText, select and selected are rejected early
        // if null.
        Objects.requireNonNull(page).domain().checkWrite();
        Objects.requireNonNull(dismissText); Objects.requireNonNull(select);
        Objects.requireNonNull(selected);
        SceneAppearance style = new SceneAppearance(page, theme);
        // Mirrors items in a computed signal created inside the style scope, so the list input
        // lives as long as that scope.
        ReadableSignal<List<SceneSelect.Option<K>>> visibleItems = page.domain()
                .computed(style.scope, items::get);
        // Rows are keyed by item.key, and each row reads its option through the item signal, so
        // name, key and enabled always come from the current option.
        SceneNode list = SceneVirtualList.create(page, visibleItems, item -> item.key, item -> {
            SceneNode row = style.label(() -> item.get().name.get(), 1F, false).padding(12);
            return style.action(() -> item.get().name.get(), row,
                    () -> select.accept(item.get().key), SceneAppearance.Role.ENTRY,
                    () -> Objects.equals(selected.get(), item.get().key))
                    .size(Size.fill(1), Size.natural())
                    .bind(NodeBinding.value(() -> item.get().enabled.get(), SceneNode::enabled));
        }).node();
        // The cancel action has no separate content and uses the OUTLINE role. It sits in the
        // actions row and is also passed separately to Content, together with dismiss.
        SceneNode cancel = style.action(dismissText, null, dismiss, SceneAppearance.Role.OUTLINE);
        // The title row shows the dialog name from options at 1.2 scale.
        SceneNode title = SceneAppearance.column(0).padding(16).add(
                style.label(() -> options.get().name, 1.2F, false));
        SceneNode actions = SceneAppearance.row(8).padding(12).add(cancel);
        // own ties the style scope, and with it the computed list signal, to the dialog node.
        return SceneDialog.create(page, theme, open, options, new SceneDialog.Content(
                title, list, actions, cancel, dismiss)).own(style.scope);
    }
}
