/*
 * Builds a popup menu trigger whose entries come from a reactive list of keyed items, each tied to
 * a SceneCommand. Creation calls checkWrite on the page domain and runs under a child owner of the
 * page scope. The source list is passed through ScenePopupList.checked, keyed by item key. The
 * popup list labels each entry from its name signal, enables it from the command's executable
 * signal and calls tryExecute when the entry is chosen.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.List;
import java.util.Objects;

/** 由命令项组成的弹出菜单。 */
public final class SceneMenu {
    private SceneMenu() {}

    /** 单个菜单项。 */
    public static final class Item<K> {
        public final K key;
        public final ReadableSignal<String> name;
        public final SceneCommand command;

        /**
         * All three parts are required; a null throws NullPointerException with the given label.
         */
        public Item(K key, ReadableSignal<String> name, SceneCommand command) {
            this.key = Objects.requireNonNull(key, "菜单键");
            this.name = Objects.requireNonNull(name, "名称");
            this.command = Objects.requireNonNull(command, "共享命令");
        }
    }

    /** 创建菜单触发器；选中项时尝试执行其命令。 */
    public static <K> SceneNode create(ScenePageContext page, ReadableSignal<String> name,
                                        ReadableSignal<List<Item<K>>> source,
                                        ReadableSignal<SceneTheme> theme) {
        Objects.requireNonNull(page, "page").domain().checkWrite();
        Objects.requireNonNull(name, "触发名称");
        Objects.requireNonNull(theme, "主题");
        // The child owner is shared by the checked list and the popup, so both live under the page
        // scope.
        Owner owner = page.scope().child();
        ReadableSignal<List<Item<K>>> checked = ScenePopupList.checked(
                page, owner, Objects.requireNonNull(source, "菜单来源"), item -> item.key);
        return new ScenePopupList<>(page, owner, checked, item -> item.key,
                item -> item.name.get(), item -> item.command.executable().get(),
                () -> null, name, item -> item.command.tryExecute(), theme, true).node();
    }

    public static <K> SceneNode create(ScenePageContext page, ReadableSignal<String> name,
                                        ReadableSignal<List<Item<K>>> source) {
        return create(page, name, source, page.theme());
    }
}
