/*
 * Builds a single-choice dropdown on top of ScenePopupList, using a child owner scope of the page.
 * Options come from an observed list and each option's enabled state and name are observed
 * separately. The shown title is the name of the option whose key equals the selected key, or the
 * placeholder when no option matches. Choosing an option reports its key to the change callback
 * only when it differs from the current selection, and the placeholder also becomes the node's
 * semantic description.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Scene 单选下拉框。
 *
 * <p>选项列表是观察源；禁用判断是逐项观察源。
 */
public final class SceneSelect {
    private SceneSelect() {}

    /** 下拉选项，key 是稳定业务身份，name 是纯文本，enabled 决定可否选择。 */
    public static final class Option<K> {
        /**
         * Options are matched to the selection by equals on this key, not by object identity.
         */
        public final K key;
        public final ReadableSignal<String> name;
        public final ReadableSignal<Boolean> enabled;

        public Option(K key, ReadableSignal<String> name, ReadableSignal<Boolean> enabled) {
            // Every part is required; null key, name or enabled source fails at construction.
            this.key = Objects.requireNonNull(key, "选项键");
            this.name = Objects.requireNonNull(name, "名称");
            this.enabled = Objects.requireNonNull(enabled, "可用来源");
        }

        public Option(K key, ReadableSignal<String> name) {
            // Without an enabled source the option is always selectable.
            this(key, name, () -> true);
        }
    }

    /** 创建默认占位符“请选择”的 select。 */
    public static <K> SceneNode create(ScenePageContext page,
                                       ReadableSignal<List<Option<K>>> options,
                                       ReadableSignal<K> selected,
                                       Consumer<K> change,
                                       ReadableSignal<SceneTheme> theme) {
        return create(page, options, selected, change, () -> "请选择", theme);
    }

    /** 创建使用页面主题的 select。 */
    public static <K> SceneNode create(ScenePageContext page,
                                       ReadableSignal<List<Option<K>>> options,
                                       ReadableSignal<K> selected,
                                       Consumer<K> change) {
        // Uses the page's theme signal together with the default placeholder overload.
        return create(page, options, selected, change, page.theme());
    }

    /** 创建自定义占位符和主题的 select。 */
    public static <K> SceneNode create(ScenePageContext page,
                                       ReadableSignal<List<Option<K>>> options,
                                       ReadableSignal<K> selected,
                                       Consumer<K> change,
                                       ReadableSignal<String> placeholder,
                                       ReadableSignal<SceneTheme> theme) {
        return create(page, options, selected, change, placeholder, theme, true);
    }

    /** 创建 select，framed=false 适合外部 field/combo 已提供表面装饰。 */
    public static <K> SceneNode create(ScenePageContext page, ReadableSignal<List<Option<K>>> options,
                                        ReadableSignal<K> selected, Consumer<K> change,
                                        ReadableSignal<String> placeholder, ReadableSignal<SceneTheme> theme, boolean framed) {
        // Write access on the page's domain is checked before the other arguments are validated.
        Objects.requireNonNull(page, "page").domain().checkWrite();
        Objects.requireNonNull(selected, "选中来源");
        Objects.requireNonNull(change, "选择意图");
        Objects.requireNonNull(placeholder, "占位名称");
        Objects.requireNonNull(theme, "主题");
        // One child owner is shared by the checked option source and the popup list, so both are
        // tied to the same scope of the page.
        Owner owner = page.scope().child();
        // The popup list and the title both read the checked list returned here rather than the
        // raw options source, keyed by each option's key.
        ReadableSignal<List<Option<K>>> checked = ScenePopupList.checked(page, owner,
                Objects.requireNonNull(options, "选项来源"), value -> value.key);
        // Scans the list in order and returns the first match; with no match, or a selected key
        // missing from the list, the placeholder is shown.
        ReadableSignal<String> title = () -> {
            for (Option<K> option : checked.get()) {
                if (Objects.equals(option.key, selected.get())) return option.name.get();
            }
            return placeholder.get();
        };
        return new ScenePopupList<>(page, owner,
                checked, option -> option.key, option -> option.name.get(), option -> option.enabled.get(),
                selected, title, option -> {
                    // Re-choosing the current option does not call change, so callers are not
                    // notified of a selection that did not move.
                    if (!Objects.equals(selected.get(), option.key)) change.accept(option.key);
                }, theme, false, framed
        ).node().bind(NodeBinding.semantics(() -> SceneSemantics.builder()
                .description(placeholder.get()).build()));
    }
}
