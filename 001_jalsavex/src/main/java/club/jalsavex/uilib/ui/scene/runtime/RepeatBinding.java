/*
 * Reconciles a keyed list into child entries. Each distinct key gets one writable cell signal and
 * one entry node built once by the declaration function; later runs write the new value into the
 * cell and reuse the node. The state is stored on the owning node under this binding. Each run
 * builds the ordered entry list, passes it to runtime.reconcile, then prunes the maps to the
 * current keys. Any failure destroys entries never attached to a runtime.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.reactive.Observation;
import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.motion.PresenceOptions;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

final class RepeatBinding<T, K> implements NodeBinding {

    /**
     * The maps stay in step: values and nodes share the same keys, and keys is the identity-based
     * reverse of nodes.
     */
    private static final class State<T, K> {
        /** 按键保存条目的值 Signal */
        final Map<K, Signal<T>> values = new LinkedHashMap<K, Signal<T>>();
        /** 按 key 拥有的稳定条目节点 */
        final Map<K, SceneNode> nodes = new LinkedHashMap<K, SceneNode>();
        /** 节点到键的身份映射 */
        final Map<SceneNode, K> keys = new IdentityHashMap<SceneNode, K>();
    }

    private final ReadableSignal<List<T>> source;
    private final Function<T, K> key;
    private final Function<ReadableSignal<T>, SceneNode> declaration;

    /** 可选的退场策略来源 */
    private final ReadableSignal<PresenceOptions> exits;

    /** 创建不带退场策略的重复绑定 */
    RepeatBinding(ReadableSignal<List<T>> source, Function<T, K> key,
            Function<ReadableSignal<T>, SceneNode> declaration) {
        this(source, key, declaration, null);
    }

    /** 创建带退场策略的重复绑定 */
    RepeatBinding(ReadableSignal<List<T>> source, Function<T, K> key,
            Function<ReadableSignal<T>, SceneNode> declaration,
            ReadableSignal<PresenceOptions> exits) {
        // exits may be null; then registration is a no-op and reconcile receives null exit
        // options.
        this.exits = exits;
        this.source = source;
        this.key = key;
        this.declaration = declaration;
    }

    /** 释放从未插入活动树的孤立条目 */
    private static void releaseUnattached(State<?, ?> state) {
        Throwable failure = null;
        for (SceneNode entry : state.nodes.values()) {
            // Skips entries owned by other state, already attached to a runtime, or retired. Every
            // remaining entry is tried; the first failure is thrown afterwards, with later
            // distinct ones suppressed.
            if (entry.logicalOwner() != state || entry.runtime() != null
                    || entry.retired()) continue;
            try {
                entry.destroy();
            } catch (RuntimeException | Error error) {
                if (failure == null) failure = error;
                else if (failure != error) failure.addSuppressed(error);
            }
        }
        if (failure instanceof Error) throw (Error) failure;
        if (failure instanceof RuntimeException) throw (RuntimeException) failure;
    }

    @Override
    public BindingActivation activate(SceneRuntime runtime, SceneNode node, Owner owner) {
        @SuppressWarnings("unchecked")
        State<T, K> state = (State<T, K>) node.declarationState(this, () -> {
            State<T, K> created = new State<T, K>();
            // 配置错误可能留下未插入条目；在拥有节点销毁时释放
            node.own(() -> releaseUnattached(created));
            return created;
        });
        AutoCloseable registration = exits == null ? (() -> {}) : runtime.registerPresenceSource(node, state);
        owner.own(registration);
        Observation observation = runtime.domain().observe(owner, () -> {
            try {
                List<T> current = new ArrayList<T>(source.get()); // 源列表浅复制
                Set<K> keys = new HashSet<K>();
                // Duplicates are checked before any cell or node is created. A list whose keys are
                // a, b, a fails here without touching the state; the key is computed again for the
                // message.
                for (T value : current) if (!keys.add(key.apply(value))) {
                    throw new IllegalArgumentException("业务列表键重复: " + node.id() + " / " + key.apply(value));
                }
                List<SceneNode> next = new ArrayList<SceneNode>();
                for (T value : current) {
                    K identity = key.apply(value);
                    Signal<T> cell = state.values.get(identity);
                    // A new key seeds its cell with the value and calls the declaration once. The
                    // result must be non-null, not destroyed, and not yet attached to a runtime or
                    // parent.
                    if (cell == null) {
                        cell = runtime.domain().signal(value);
                        state.values.put(identity, cell);
                        SceneNode created = declaration.apply(cell);
                        if (created == null || created.destroyed() || created.runtime() != null || created.parent() != null) {
                            throw new IllegalArgumentException("条目声明不可拥有: " + node.id() + " / " + identity);
                        }
                        created.frameworkOwnership(runtime, state);
                        state.nodes.put(identity, created);// 键 -> 节点
                        state.keys.put(created, identity);// 节点 -> 键
                    } else {
                        // For an existing key only the cell changes, so the reused entry node sees
                        // the new value through its signal.
                        cell.set(value);
                    }
                    SceneNode entry = state.nodes.get(identity);
                    // Entries whose logical owner is no longer this state are left out of the list
                    // passed to reconcile.
                    if (entry.logicalOwner() == state) next.add(entry);
                }
                // exits is read inside the effect, so changed exit options re-run reconciliation.
                // reconcile receives state.keys before pruning, including keys of nodes dropped in
                // this run.
                runtime.reconcile(node, next, state, true, exits == null ? null : exits.get(), state.keys);
                // Keys absent from this run lose their cells and nodes only after reconcile has
                // handled them.
                state.values.keySet().retainAll(keys);
                state.nodes.keySet().retainAll(keys);
                // 只保留仍被持有节点的键映射
                state.keys.keySet().retainAll(state.nodes.values());
            } catch (RuntimeException | Error failure) {
                try {
                    // 释放尚未插入树的条目
                    releaseUnattached(state);
                } catch (RuntimeException | Error cleanup) {
                    if (cleanup != failure) failure.addSuppressed(cleanup);
                }
                // The original failure is rethrown after cleanup; a different cleanup failure is
                // attached as suppressed.
                throw failure;
            }
        }, () -> runtime.invalidateBinding(node));
        return new BindingActivation() {
            @Override public void refresh() { observation.refresh(); }
            @Override public void close() {
                // 先关闭观察再释放退场源注册；观察关闭失败时仍释放注册
                try {
                    // If closing the observation throws, the registration is still released before
                    // the original throwable is rethrown.
                    observation.close();
                } catch (Throwable e) {
                    try {
                        registration.close();
                    } catch (RuntimeException | Error failure) {
                        throw failure;
                    } catch (Exception failure) { throw new IllegalStateException("退场集合释放失败", failure); }
                    throw e;
                }
                try {
                    registration.close();
                } catch (RuntimeException | Error failure) {
                    throw failure;
                } catch (Exception failure) { throw new IllegalStateException("退场集合释放失败", failure); }
            }
        };
    }
}
