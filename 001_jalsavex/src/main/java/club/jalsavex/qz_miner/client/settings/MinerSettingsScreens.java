/*
 * Builds the miner settings screen and its session, and sorts the client into one of four access
 * levels. session captures the connection token and the access level once, then builds the draft,
 * save job and page inside a ReactiveDomain that runs its tasks through CLIENT. Save work goes to
 * the IO worker, and its results come back through CLIENT and then the domain. Both staleness
 * checks compare live state against the captured values, so a save can tell when the connection or
 * the access level has changed since the screen opened.
 */
package club.jalsavex.qz_miner.client.settings;

import club.jalsavex.qz_miner.client.ClientConnectionLifecycle;
import club.jalsavex.qz_miner.client.ClientI18n;
import club.jalsavex.qz_miner.client.ClientMainThreadDispatcher;
import club.jalsavex.qz_miner.client.hud.MinerHudLayoutScreen;
import club.jalsavex.qz_miner.config.ConfigBootstrap;
import club.jalsavex.uilib.ui.reactive.ReactiveDomain;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayerMP;

/// Opens and binds the miner-owned settings screen to decoded definitions, draft state, and save jobs.
public final class MinerSettingsScreens {
    /// Single worker with a bounded queue; saturation rejects work instead of silently discarding it.
    /// 单工作线程与有界队列；饱和时拒绝工作，不静默丢弃。
    public static final Executor IO = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(4), task -> {
                Thread thread = new Thread(task, "qz-miner-config-io");
                // Daemon, so a pending save never keeps the JVM alive.
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Turns a false result from ClientMainThreadDispatcher.tryRun into a
     * RejectedExecutionException, so callers see a refused task instead of a silent drop.
     */
    public static final Executor CLIENT = task -> { if (!ClientMainThreadDispatcher.tryRun(task)) throw new RejectedExecutionException("\u5ba2\u6237\u7aef\u5df2\u5173\u95ed"); };

    private MinerSettingsScreens() {}

    public static void open(GuiScreen parent) {
        Minecraft.func_71410_x().func_147108_a(new MinerSettingsScreen(parent));
    }

    static Session session(GuiScreen parent) {
        Minecraft mc = Minecraft.func_71410_x();
        ClientConnectionLifecycle.Token token = ClientConnectionLifecycle.capture();
        MinerSettingsAccess access = access();
        // Token identity check: true only while capture() still returns the same token object that
        // was taken when the session was built.
        BooleanSupplier lifecycle = () -> ClientConnectionLifecycle.capture() == token;
        // Stricter than lifecycle: also fails when the access level has changed, for example from
        // INTEGRATED_ADMIN to INTEGRATED_READ_ONLY.
        BooleanSupplier current = () -> lifecycle.getAsBoolean() && access() == access;
        ReactiveDomain domain = new ReactiveDomain(CLIENT);
        // One-element array lets the lambda hand out the Session; the method returns whatever is
        // stored there when execute returns, which is null if the task has not run by then.
        Session[] created = new Session[1];
        domain.execute(() -> {
            MinerSettingsDraft draft = new MinerSettingsDraft(ConfigBootstrap.document(), access);
            // Save completions go to CLIENT first, then into the domain, so they apply on the same
            // path as the page's own work.
            MinerSettingsSave save = new MinerSettingsSave(IO, task -> CLIENT.execute(() -> domain.execute(task)), lifecycle, current);
            MinerSettingsPage page = new MinerSettingsPage(domain, draft, save,
                    key -> ClientI18n.tr(key), key -> {
                        String value = ClientServerConfigFacts.value(key);
                        // An empty server fact shows the unknown text; otherwise the confirmed
                        // text is followed by a space and the value.
                        return value.isEmpty() ? ClientI18n.tr("settings.qz_miner.unknown")
                                : ClientI18n.tr("settings.qz_miner.confirmed") + " " + value;
                    }, () -> mc.func_147108_a(parent), () -> open(parent), () -> mc.func_147108_a(MinerHudLayoutScreen.create(parent)));
            created[0] = new Session(domain, page, current);
        });
        return created[0];
    }

    public static MinerSettingsAccess access() {
        Minecraft mc = Minecraft.func_71410_x();
        // No connection at all means the settings are being opened from the menu.
        if (mc.field_71441_e == null && !ClientConnectionLifecycle.capture().isConnectionActive()) {
            return MinerSettingsAccess.MENU;
        }
        if (mc.func_71356_B() && mc.func_71401_C() != null && mc.field_71439_g != null) {
            EntityPlayerMP authority = mc.func_71401_C().func_71203_ab().func_152612_a(mc.field_71439_g.func_70005_c_());
            // Admin only when the player lookup is non-null and the check with 4 and "qzminer"
            // passes; otherwise the integrated view is read-only.
            boolean admin = authority != null && authority.func_70003_b(4, "qzminer");
            return admin ? MinerSettingsAccess.INTEGRATED_ADMIN
                    : MinerSettingsAccess.INTEGRATED_READ_ONLY;
        }
        // Every other connected case is treated as remote.
        return MinerSettingsAccess.REMOTE;
    }

    static final class Session {
        final ReactiveDomain domain;
        final MinerSettingsPage page;
        final BooleanSupplier current;
        Session(ReactiveDomain domain, MinerSettingsPage page, BooleanSupplier current) {
            this.domain = domain; this.page = page; this.current = current;
        }
    }
}
