/*
 * Mirrors a localization source in a reactive domain. A signal holds the latest snapshot, and the
 * language and text values are computed from it inside a child scope. Deliveries from the source
 * are queued through domain.execute. A queued delivery is applied only if the binding is still
 * open and no newer delivery has arrived since. Disposing the child scope, as close() does, marks
 * the binding closed and closes the subscription.
 */
package club.jalsavex.uilib.ui.scene.localization;

import club.jalsavex.uilib.ui.reactive.Computed;
import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;

import java.util.Objects;

/**
 * 订阅本地化来源并将语言快照发布到响应域。
 */
public final class LocalizationBinding implements AutoCloseable {
    private final ReactiveDomain domain;
    private final Owner scope;
    private final Signal<LocalizationSnapshot> snapshot;
    private final Computed<String> language;
    private LocalizationSource.Subscription subscription;
    private volatile boolean closed;
    private volatile Object delivery;

    /**
     * 调用方必须处于写入阶段。来源投递的快照经响应域排队后写入信号，只有最新一次投递生效；
     * 订阅失败时关闭绑定、释放子作用域并向调用方抛出。
     *
     * @param source 翻译素材来源，可以是静态快照，也可以是异步投递的外部来源
     */
    public LocalizationBinding(ReactiveDomain domain, Owner owner, LocalizationSource source) {
        this.domain = Objects.requireNonNull(domain, "domain");
        domain.checkWrite();
        Objects.requireNonNull(owner, "owner");
        LocalizationSource localizationSource = Objects.requireNonNull(source, "source");
        snapshot = domain.signal(localizationSource.current());
        scope = owner.child();
        // Cleanup is registered before subscribing so that a failed subscribe can still be undone
        // through close(). At that point subscription may still be null.
        scope.own(() -> {
            closed = true;
            if (subscription != null) {
                subscription.close();
            }
        });
        language = domain.computed(scope, () -> snapshot.get().language());
        try {
            // A source that follows the contract delivers its current snapshot synchronously here,
            // so a write of that snapshot is queued at once.
            subscription = localizationSource.subscribe(next -> {
                LocalizationSnapshot replacement = Objects.requireNonNull(next, "snapshot");
                Object token = new Object();
                // Each delivery replaces the volatile token. If snapshots X and then Y arrive
                // before the queued tasks run, X's task sees Y's token and skips, so only Y is
                // written.
                delivery = token;
                if (!closed) {
                    domain.execute(() -> {
                        // Checked again because close may run between queueing and execution.
                        if (!closed && delivery == token) {
                            snapshot.set(replacement);
                        }
                    });
                }
            });
        } catch (RuntimeException | Error failure) {
            try {
                close();
            } catch (RuntimeException | Error cleanupFailure) {
                // A throwable cannot suppress itself, so the same object thrown again by cleanup
                // is not added.
                if (cleanupFailure != failure) {
                    failure.addSuppressed(cleanupFailure);
                }
            }
            throw failure;
        }
    }

    public ReadableSignal<LocalizationSnapshot> snapshot() {
        checkAlive();
        return snapshot;
    }

    public ReadableSignal<String> language() {
        checkAlive();
        return language;
    }

    /**
     * 返回随语言更新的只读派生文本。格式参数数组会被复制，避免输入被绕过响应域就地修改。
     */
    public Computed<String> text(String key, Object... arguments) {
        checkAlive();
        String templateKey = LocalizationSnapshot.requireKey(key);
        Object[] values = Objects.requireNonNull(arguments, "arguments").clone();
        // The snapshot is the only signal read, so the text follows language changes while the
        // copied arguments stay fixed.
        return domain.computed(scope, () -> snapshot.get().format(templateKey, values));
    }

    /**
     * 动态模板键与格式参数来自可读信号，随其变化重新计算。
     */
    public Computed<String> text(ReadableSignal<String> key, ReadableSignal<?>... arguments) {
        checkAlive();
        ReadableSignal<String> templateKey = Objects.requireNonNull(key, "key");
        ReadableSignal<?>[] sources = Objects.requireNonNull(arguments, "arguments").clone();
        for (ReadableSignal<?> source : sources) {
            Objects.requireNonNull(source, "argument source");
        }
        // Each evaluation reads the key, every argument signal in order, and then the snapshot. An
        // empty key value throws during evaluation rather than at this call.
        return domain.computed(scope, () -> {
            String currentKey = LocalizationSnapshot.requireKey(templateKey.get());
            Object[] values = new Object[sources.length];
            for (int index = 0; index < sources.length; index++) {
                values[index] = sources[index].get();
            }
            return snapshot.get().format(currentKey, values);
        });
    }

    private void checkAlive() {
        domain.checkAccess();
        if (closed) {
            throw new IllegalStateException("语言绑定已关闭");
        }
    }

    @Override
    public void close() {
        // Write access is checked even when the binding is already closed.
        domain.checkWrite();
        if (closed) {
            return;
        }
        closed = true;
        scope.dispose();
    }
}
