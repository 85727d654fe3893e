/*
 * Shows one value at a time and plays an entrance animation only when the value's key changes. The
 * value is wrapped as a list of zero or one items and passed to a keyed repeat, so an unchanged
 * key keeps the existing node. A null value removes the content.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.SceneLayouts;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.motion.EntranceOptions;
import club.jalsavex.uilib.ui.scene.motion.PresenceOptions;
import club.jalsavex.uilib.ui.scene.motion.SceneMotion;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * 单元素入场内容容器，仅在内容身份变化时触发
 */
public final class SceneAnimatedContent {
    private SceneAnimatedContent() {
    }

    /**
     * 创建身份级动画。
     */
    public static <T, K> SceneNode create(ScenePageContext page, ReadableSignal<T> source,
                                          Function<T, K> key, Function<ReadableSignal<T>, SceneNode> content,
                                          ReadableSignal<EntranceOptions> options) {
        // Arguments are checked at creation so that a null fails here with a named message, not
        // later inside a reactive callback.
        Objects.requireNonNull(page, "页面");
        Objects.requireNonNull(source, "内容来源");
        Objects.requireNonNull(key, "内容键");
        Objects.requireNonNull(content, "内容声明");
        Objects.requireNonNull(options, "内容动效");
        // A null source value becomes an empty list, which removes the current child instead of
        // rendering null.
        ReadableSignal<List<T>> values = () -> {
            T value = source.get();
            return value == null ? Collections.emptyList() : Collections.singletonList(value);
        };
        // Each key gets its own wrapper node built from a per-item value signal, and the entrance
        // motion is bound to that wrapper.
        return SceneLayouts.overlay().size(Size.natural(), Size.natural()).bind(NodeBinding.repeat(values, key, value -> {
            SceneNode node = SceneLayouts.overlay().size(Size.natural(), Size.natural())
                    .add(Objects.requireNonNull(content.apply(value), "内容节点"));
            return node.bind(SceneMotion.enter(options));
        }, () -> new PresenceOptions(options.get().feedback).budget(2)));
    }
}
