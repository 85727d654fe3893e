/*
 * Stores the UI theme under a config key as the strings light or dark, and makes the saved value
 * available to reactive domains. The constructor seeds the volatile published copy from the
 * session, then keeps it current with an effect in a child of the owner's scope. bind either reads
 * the session directly or, for another domain, builds a signal there that the source domain's
 * effect updates by posting tasks to the target.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.config.ConfigCodec;
import club.jalsavex.uilib.ui.config.ConfigCodecs;
import club.jalsavex.uilib.ui.config.ConfigException;
import club.jalsavex.uilib.ui.config.ConfigKey;
import club.jalsavex.uilib.ui.config.ConfigSession;
import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;

import java.util.Objects;

/**
 * SceneUI主题的类型化配置入口与实时投影。
 */
public final class ThemeConfiguration {
    /** 配置分区下的主题钥；保存值为light或dark。 */
    public static final ConfigKey<ThemeMode> KEY = new ConfigKey<>(
        "ui.theme",
        new ConfigCodec<ThemeMode>() {
            // Only the exact lowercase strings are accepted, so a value such as "Dark" fails with
            // a ConfigException that names the path.
            @Override
            public ThemeMode read(Object element, String path) {
                String value = ConfigCodecs.STRING.read(element, path);
                if ("light".equals(value)) {
                    return ThemeMode.LIGHT;
                }
                if ("dark".equals(value)) {
                    return ThemeMode.DARK;
                }
                throw new ConfigException(path, "主题须为 light 或 dark");
            }

            // snapshot rejects null first, so a null theme fails instead of being written as
            // light.
            @Override
            public Object write(ThemeMode value) {
                return snapshot(value).isDark() ? "dark" : "light";
            }

            @Override
            public ThemeMode snapshot(ThemeMode value) {
                return Objects.requireNonNull(value, "theme");
            }
        },
        ThemeMode.LIGHT
    ).withComment("UILib全局主题：light（浅色）或dark（深色）；应用后生效，保存后重启保留。");

    private final ReactiveDomain domain;
    private final ConfigSession session;
    private final Owner scope;
    /**
     * Written by the effect in the source domain and read by bind callers in other domains, hence
     * volatile.
     */
    private volatile ThemeMode published;

    /**
     * 创建由拥有者释放的配置投影。
     */
    public ThemeConfiguration(ReactiveDomain domain, ConfigSession session, Owner owner) {
        this.domain = Objects.requireNonNull(domain, "domain");
        domain.checkWrite();
        this.session = Objects.requireNonNull(session, "session");
        this.published = session.get(KEY);
        // Disposing the owner disposes this child scope, which ends the tracking effect and every
        // delivery subscription created under it.
        this.scope = Objects.requireNonNull(owner, "owner").child();
        domain.effect(scope, () -> published = session.get(KEY));
    }

    /**
     * 把当前保存主题投影为目标域中的信号；同域时直接读取会话。
     */
    public ReadableSignal<ThemeMode> bind(ReactiveDomain target, Owner owner) {
        Objects.requireNonNull(target, "target").checkWrite();
        Objects.requireNonNull(owner, "owner");
        // In the same domain no copy is needed, and each read of the returned signal queries the
        // session.
        if (target == domain) {
            return () -> session.get(KEY);
        }

        Signal<ThemeMode> mode = target.signal(published);
        Delivery delivery = new Delivery();
        // closed is set at once so queued target tasks stop applying. The subscription is closed
        // on the source domain because that is where it was created.
        owner.own(() -> {
            delivery.closed = true;
            domain.execute(() -> {
                if (delivery.subscription != null) {
                    delivery.subscription.close();
                }
            });
        });
        domain.execute(() -> {
            if (delivery.closed || scope.isDisposed()) {
                return;
            }
            delivery.subscription = scope.child();
            domain.effect(delivery.subscription, () -> {
                ThemeMode next = session.get(KEY);
                // Each run stamps a fresh token. If runs for DARK and then LIGHT are both queued,
                // the DARK task sees a newer token and skips, so only LIGHT is set.
                Object token = new Object();
                delivery.latest = token;
                if (!delivery.closed) {
                    target.execute(() -> {
                        if (!delivery.closed && delivery.latest == token) {
                            mode.set(next);
                        }
                    });
                }
            });
        });
        return mode;
    }

    /**
     * State shared by the disposal hook, the source effect and the target tasks. subscription is
     * only touched inside domain.execute, so it is not volatile.
     */
    private static final class Delivery {
        volatile boolean closed;
        volatile Object latest;
        Owner subscription;
    }
}
