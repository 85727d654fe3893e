/*
 * Static factories for NodeBinding, each of which is activated with a runtime, a node and an owner
 * and returns a BindingActivation that can be refreshed and closed. Most factories either
 * construct a dedicated binding class or compose the generic value binding, which observes a
 * signal through the runtime's reactive domain and applies each read to the node. The composite
 * bindings (scrollMotion, layoutMotion) wrap that inner value activation. Their close stops the
 * observation first, then removes the runtime-side configuration for the node.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.reactive.Observation;
import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.control.SceneTheme;
import club.jalsavex.uilib.ui.scene.control.SceneTooltip;
import club.jalsavex.uilib.ui.scene.input.SceneShortcut;
import club.jalsavex.uilib.ui.scene.motion.EntranceOptions;
import club.jalsavex.uilib.ui.scene.motion.MotionSpec;
import club.jalsavex.uilib.ui.scene.motion.PresenceOptions;
import club.jalsavex.uilib.ui.scene.motion.ScrollMotionOptions;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;

import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;

/** 将单个节点与响应式源的绑定关系封装为可激活、可关闭的单元 */
public interface NodeBinding {

    /** 将绑定激活并关联到给定节点和所有者 */
    BindingActivation activate(SceneRuntime runtime, SceneNode node, Owner owner);

    /** 以键为身份源、以声明函数创建条目的列表列协调 */
    static <T, K> NodeBinding repeat(ReadableSignal<List<T>> source, Function<T, K> key,
                                     Function<ReadableSignal<T>, SceneNode> declaration) {
        // Without exits, RepeatBinding receives null, so no presence source is registered and
        // reconcile gets no exit options.
        return new RepeatBinding<T, K>(source, key, declaration);
    }

    /** 按入场策略为节点绑定入场 */
    static NodeBinding enter(ReadableSignal<EntranceOptions> options) {
        // The null check runs when the binding is declared, so a missing source fails then rather
        // than at activation.
        Objects.requireNonNull(options, "入场策略来源");
        // The runtime builds the whole activation; this lambda only forwards the node, source and
        // owner.
        return (runtime, node, owner) -> runtime.bindEntrance(node, options, owner);
    }

    /** 根据布尔源声明节点的存在性，并附带存在性策略 */
    static NodeBinding presence(ReadableSignal<Boolean> present, ReadableSignal<PresenceOptions> options) {
        return new PresenceBinding(present, options);
    }

    /** 将节点移动到目标节点下 */
    static NodeBinding move(ReadableSignal<SceneNode> destination) {
        return new MoveBinding(destination);
    }

    /** 列表所有者控制其子树装配与拆除 */
    static NodeBinding ownedChildren(ReadableSignal<List<SceneNode>> source) {
        return new ChildrenBinding(source, true);
    }

    /** 带退场策略的 ownedChildren */
    static NodeBinding ownedChildren(ReadableSignal<List<SceneNode>> source,
                                     ReadableSignal<PresenceOptions> exits) {
        return new ChildrenBinding(source, true, exits);
    }

    /** 带退场策略的 repeat */
    static <T, K> NodeBinding repeat(ReadableSignal<List<T>> source, Function<T, K> key,
                                     Function<ReadableSignal<T>, SceneNode> declaration,
                                     ReadableSignal<PresenceOptions> exits) {
        return new RepeatBinding<T, K>(source, key, declaration, exits);
    }

    /**
     * Uses the same ChildrenBinding as ownedChildren, but passes the flag false where both
     * ownedChildren overloads pass true.
     */
    static NodeBinding children(ReadableSignal<List<SceneNode>> source) {
        return new ChildrenBinding(source, false);
    }

    /** 源值变化时按时长与缓动过渡 */
    static NodeBinding transition(ReadableSignal<Float> source, long durationNanos, DoubleUnaryOperator easing, BiConsumer<SceneNode, Float> apply) {
        return new TransitionBinding(source, durationNanos, easing, apply);
    }

    /** 源值变化时动画过渡 */
    static NodeBinding motion(ReadableSignal<Float> source, ReadableSignal<MotionSpec> strategy, BiConsumer<SceneNode, Float> apply) {
        // The short form forwards spatial as false and a null channel to the full motion overload.
        return motion(source, strategy, false, null, apply);
    }

    /** 滚动动画 */
    static NodeBinding scrollMotion(ReadableSignal<ScrollMotionOptions> options) {
        return (runtime, node, owner) -> {
            // The motion policy value is read and discarded, which makes it a dependency of this
            // observation, so a policy change re-applies the scroll options even when the options
            // signal is unchanged.
            BindingActivation value = value(() -> {
                runtime.motionPolicy().get();
                return options.get();
            }, (target, snapshot) -> runtime.configureScrollMotion(target, snapshot)).activate(runtime, node, owner);
            return new BindingActivation() {
                @Override
                public void refresh() {
                    value.refresh();
                }
                @Override
                public void close() {
                    value.close();
                    // The inner observation is closed before the runtime's scroll motion entry for
                    // this node is removed.
                    runtime.removeScrollMotion(node);
                }
            };
        };
    }

    /**
     * layoutPositions and layoutSize differ only in the size flag; layoutMotion uses it to pick
     * the channel name and the kind of layout motion.
     */
    static NodeBinding layoutPositions(ReadableSignal<MotionSpec> source) {
        return layoutMotion(source, false);
    }

    static NodeBinding layoutSize(ReadableSignal<MotionSpec> source) {
        return layoutMotion(source, true);
    }

    static NodeBinding layoutMotion(ReadableSignal<MotionSpec> source, boolean size) {
        return (runtime, node, owner) -> {
            // Each activation claims the channel with a fresh Object as its token. The owner is
            // also given the claim, so it is tied to the owner as well as to this activation's
            // close.
            AutoCloseable claim = runtime.claimMotion(node, size ? "layoutSize" : "layoutPositions", new Object());
            owner.own(claim);
            // Both the policy and the source are read inside the supplier. A change to either one
            // re-resolves the spec with true as the second argument and reconfigures layout
            // motion.
            BindingActivation value = value(() -> runtime.motionPolicy().get().resolve(source.get(), true),
                    (target, snapshot) -> runtime.configureLayoutMotion(target, size, snapshot)).activate(runtime, node, owner);
            return new BindingActivation() {
                @Override
                public void refresh() {
                    value.refresh();
                }
                @Override
                public void close() {
                    value.close();
                    // Teardown order is observation, then the layout motion for the same size
                    // flag, then the claim; a checked exception from the claim is rethrown as
                    // IllegalStateException.
                    runtime.removeLayoutMotion(node, size);
                    try {
                        claim.close();
                    } catch (Exception failure) { throw new IllegalStateException("布局运动通道释放失败", failure); }
                }
            };
        };
    }

    /**
     * spatial and channel go to MotionBinding unchanged; the short motion overload passes null for
     * channel.
     */
    static NodeBinding motion(ReadableSignal<Float> source, ReadableSignal<MotionSpec> strategy, boolean spatial, Object channel, BiConsumer<SceneNode, Float> apply) {
        return new MotionBinding(source, strategy, spatial, channel, apply);
    }

    /** 从初始值入场至目标 */
    static NodeBinding motionFrom(ReadableSignal<Float> initial, ReadableSignal<Float> source, ReadableSignal<MotionSpec> strategy, boolean spatial, Object channel, BiConsumer<SceneNode, Float> apply) {
        // Only initial is null-checked here; the other arguments reach MotionBinding as given.
        return new MotionBinding(Objects.requireNonNull(initial, "入场来源"), source, strategy, spatial, channel, apply);
    }

    /** 按给定时长短暂施加的值绑定 */
    static <T> NodeBinding transientValue(ReadableSignal<T> source, long durationNanos, BiConsumer<SceneNode, T> apply) {
        return new TransientBinding<T>(source, durationNanos, apply);
    }

    /**
     * 始终启用的 hoverWithin，并设置入场延迟
     */
    static NodeBinding hoverWithin(long enterDelayNanos, BiConsumer<SceneNode, Boolean> apply) {
        // ReadableSignal is used as a lambda returning true, so the enabled source never turns
        // hover tracking off.
        return hoverWithin(() -> true, enterDelayNanos, apply);
    }

    /**
     * 当悬停状态变化时触发回调
     */
    static NodeBinding hoverWithin(ReadableSignal<Boolean> enabled, long enterDelayNanos, BiConsumer<SceneNode, Boolean> apply) {
        return new HoverBinding(enabled, enterDelayNanos, apply);
    }

    /** 为节点绑定提示框 */
    static NodeBinding tooltip(ReadableSignal<SceneTooltip.Content> content, ReadableSignal<SceneTooltip.Options> options, ReadableSignal<SceneTheme> theme) {
        return new TooltipBinding(content, options, theme);
    }

    /**将快捷键条目与节点绑定到运行时 */
    static NodeBinding shortcuts(SceneShortcut.Scope scope, SceneShortcut... entries) {
        // The varargs array is cloned, so later writes to the caller's array do not change what is
        // registered at activation.
        SceneShortcut[] copy = entries.clone();
        return (runtime, node, owner) -> {
            // Registration happens once at activation and refresh does nothing. close lets
            // unchecked exceptions through and wraps checked ones in IllegalStateException.
            AutoCloseable registration = runtime.bindShortcuts(node, scope, copy);
            return new BindingActivation() {
                @Override
                public void refresh() {
                }
                @Override
                public void close() {
                    try {
                        registration.close();
                    } catch (RuntimeException | Error failure) {
                        throw failure;
                    } catch (Exception failure) { throw new IllegalStateException("快捷键绑定释放失败", failure); }
                }
            };
        };
    }

    /** 将语义源绑定到节点 */
    static NodeBinding semantics(ReadableSignal<SceneSemantics> source) {
        // The runtime returns the activation directly, so refresh and close behaviour come from
        // bindSemantics.
        return (runtime, node, owner) -> runtime.bindSemantics(node, source);
    }

    /** 属性通用值绑定 */
    static <T> NodeBinding value(ReadableSignal<T> source, BiConsumer<SceneNode, T> apply) {
        return (runtime, node, owner) -> {
            // The effect reads the source and applies it to the node in one callback, so every
            // signal read during apply is tracked too. The second callback asks the runtime to
            // invalidate this node's binding, and refresh delegates to observation.refresh.
            Observation observation = runtime.domain().observe(owner, () -> apply.accept(node, source.get()),
                    () -> runtime.invalidateBinding(node));
            return new BindingActivation() {
                @Override
                public void refresh() {
                    observation.refresh();
                }
                @Override
                public void close() {
                    observation.close();
                }
            };
        };
    }
}
