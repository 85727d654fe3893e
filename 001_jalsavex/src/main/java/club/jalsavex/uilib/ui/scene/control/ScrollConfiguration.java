/*
 * Publishes the persisted scroll-step setting, default 60 and required positive, to reactive
 * domains. The constructor caches the current value in a volatile field and keeps it current
 * through an effect owned by a child of the given owner. bind gives same-domain callers a direct
 * read of the session. Other domains get their own signal, seeded with the cached value and
 * updated by an effect that posts each new value into that domain.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.config.ConfigCodecs;
import club.jalsavex.uilib.ui.config.ConfigKey;
import club.jalsavex.uilib.ui.config.ConfigSession;
import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;

import java.util.Objects;

/** 全局滚轮距离配置适配器。它只监听自身持久设置，不持有控件节点或可见项缓存。 */
public final class ScrollConfiguration {

    public static final ConfigKey<Integer> KEY = new ConfigKey<>("ui.scrollStep",
            ConfigCodecs.INTEGER, 60, ScrollConfiguration::validStep)
            .withComment("UILib全局滚轮距离：每单位滚轮输入移动的像素数，须为正整数；应用或文件重载后生效，保存后重启保留。节点显式scrollStep优先。");

    public static boolean validStep(int value) {
        return value > 0;
    }

    private final ReactiveDomain domain;
    private final ConfigSession session;
    private final Owner scope;
    /**
     * Volatile because bind reads it from the target domain's side to seed a new signal.
     */
    private volatile int published;

    public ScrollConfiguration(ReactiveDomain domain, ConfigSession session, Owner owner) {
        this.domain = Objects.requireNonNull(domain, "domain");
        domain.checkWrite();
        this.session = Objects.requireNonNull(session, "session");
        published = session.get(KEY);
        scope = Objects.requireNonNull(owner, "owner").child();
        // Effect reruns when the session value changes and refreshes the cache.
        domain.effect(scope, () -> published = session.get(KEY));
    }

    /** 创建目标域内的只读视图；同域直接读源，跨域经由目标域投递最新值。 */
    public ReadableSignal<Integer> bind(ReactiveDomain target, Owner owner) {
        // Caller must be allowed to write the target domain.
        Objects.requireNonNull(target, "target").checkWrite();
        Objects.requireNonNull(owner, "owner");
        if (target == domain) {
            return () -> session.get(KEY);
        }
        Signal<Integer> step = target.signal(published);
        Delivery delivery = new Delivery();
        // On owner disposal: set closed at once, then close the subscription inside the source
        // domain, where it was created.
        owner.own(() -> {
            delivery.closed = true;
            domain.execute(() -> {
                if (delivery.subscription != null) {
                    delivery.subscription.close();
                }
            });
        });
        // Subscription is set up in the source domain and skipped if bind's owner already closed
        // or this configuration's scope is disposed.
        domain.execute(() -> {
            if (delivery.closed || scope.isDisposed()) {
                return;
            }
            delivery.subscription = scope.child();
            domain.effect(delivery.subscription, () -> {
                int next = session.get(KEY);
                // Every change gets a fresh token, and a queued post applies only if it is still
                // the latest. Example: 40 then 80 queued; the task for 40 sees another token and
                // skips, so 80 is set.
                Object token = new Object();
                delivery.latest = token;
                if (!delivery.closed) {
                    target.execute(() -> {
                        if (!delivery.closed && delivery.latest == token) {
                            step.set(next);
                        }
                    });
                }
            });
        });
        return step;
    }

    /**
     * Shared by both domains: closed and latest are volatile, while subscription is only used in
     * the source domain.
     */
    private static final class Delivery {
        volatile boolean closed;
        volatile Object latest;
        Owner subscription;
    }
}
