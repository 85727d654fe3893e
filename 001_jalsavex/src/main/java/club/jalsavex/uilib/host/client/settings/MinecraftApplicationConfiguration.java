/*
 * Builds and owns the client's one application configuration. load runs once, under the line-70
 * check: it gathers the built-in font sources, declares a schema and prepares a YAML document from
 * the legacy file. Then, inside the reactive domain, it publishes that document to a session,
 * builds settings, theme and scroll configurations, and adds two effects that push font options
 * and candidate lists to the font services. All of this lives in static fields, and every domain
 * action passes through a queue that pumpOwner drains. The accessors and reload need a finished
 * load; close drains that queue, then disposes the owner and closes settings.
 */
package club.jalsavex.uilib.host.client.settings;

import club.jalsavex.uilib.host.client.font.FontConfigurationFiles;
import club.jalsavex.uilib.host.client.font.MinecraftFontServices;
import club.jalsavex.uilib.host.client.font.VanillaFontOptions;
import club.jalsavex.uilib.ui.config.ConfigDocument;
import club.jalsavex.uilib.ui.config.ConfigKey;
import club.jalsavex.uilib.ui.config.ConfigSchema;
import club.jalsavex.uilib.ui.config.ConfigSession;
import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.control.ScrollConfiguration;
import club.jalsavex.uilib.ui.scene.control.ThemeConfiguration;
import club.jalsavex.uilib.ui.scene.text.font.FontCandidateConfiguration;
import club.jalsavex.uilib.ui.scene.text.font.FontSource;
import club.jalsavex.uilib.ui.scene.text.font.FontTextService;
import club.jalsavex.uilib.ui.settings.SettingsConfiguration;

import cpw.mods.fml.client.event.ConfigChangedEvent;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.FMLLog;
import cpw.mods.fml.common.eventhandler.EventBus;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;

/** 客户端应用配置的唯一资源拥有者：装配配置、发布运行时策略并清理所有订阅。 */
public final class MinecraftApplicationConfiguration {
    /**
     * The only instance, since the constructor is private; it is registered on the FML event bus
     * so that changed receives events, and it is unregistered when the owner is disposed.
     */
    private static final MinecraftApplicationConfiguration LISTENER = new MinecraftApplicationConfiguration();
    /**
     * Holds the domain's pending actions: executeOwner adds to it and pumpOwner drains it, so it
     * is a concurrent queue that other threads can fill while one thread drains.
     */
    private static final ConcurrentLinkedQueue<Runnable> OWNER_ACTIONS = new ConcurrentLinkedQueue<>();
    /**
     * Every action this domain runs is handed to executeOwner, so it passes through OWNER_ACTIONS.
     */
    private static final ReactiveDomain DOMAIN = new ReactiveDomain(MinecraftApplicationConfiguration::executeOwner);

    private static ConfigSession session;
    private static SettingsConfiguration settings;
    private static ThemeConfiguration themes;
    private static ScrollConfiguration scroll;
    private static ConfigKey<List<String>> fonts;
    private static Path path;
    private static Owner owner;
    /**
     * A counter that the settings callback raises by one for each update; the second effect reads
     * it so that each raise runs that effect again.
     */
    private static Signal<Long> reloadResources;

    /** 在客户端主线程上同步泵出队列，否则投递到主线程执行。 */
    private static void executeOwner(Runnable action) {
        // The action is queued before pumping, so it runs in FIFO order after any actions already
        // waiting.
        OWNER_ACTIONS.add(action);
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft.func_152345_ab()) pumpOwner();
        else minecraft.func_152344_a(MinecraftApplicationConfiguration::pumpOwner);
    }

    /**
     * Loops until the queue is empty, so actions queued by a running action also run now; if an
     * action throws, the rest stay queued until the next pump.
     */
    private static void pumpOwner() {
        Runnable action;
        while ((action = OWNER_ACTIONS.poll()) != null) action.run();
    }

    private MinecraftApplicationConfiguration() {}

    public static void load(File legacyFile) {
        if (!Minecraft.func_71410_x().func_152345_ab())
            throw new IllegalStateException("MC应用配置安装仅限客户端主线程");
        if (session != null) throw new IllegalStateException("MC应用配置重复安装");
        try {
            // The built-in sources feed both the font key and, later, the defaults and the YAML
            // preparation, so all of them use the same list.
            List<FontSource> builtins = FontTextService.defaultSources(
                    MinecraftApplicationConfiguration.class.getClassLoader(), 1L);
            ConfigKey<List<String>> declaredFonts = FontCandidateConfiguration.key(builtins);
            ConfigSchema schema = ConfigSchema.of(VanillaFontOptions.REPLACE_VANILLA, declaredFonts,
                    ThemeConfiguration.KEY, VanillaFontOptions.AGGRESSIVE_BATCHING,
                    ScrollConfiguration.KEY);
            Path selected = FontConfigurationFiles.yamlPath(legacyFile.toPath());
            ConfigDocument document = FontConfigurationFiles.prepare(schema, legacyFile.toPath(),
                    VanillaFontOptions.REPLACE_VANILLA, declaredFonts, builtins);
            // All static state is assigned inside the domain, in this order: the session is
            // created and given the document before any reader of it is built.
            DOMAIN.execute(() -> {
                fonts = declaredFonts;
                path = selected;
                session = new ConfigSession(DOMAIN, schema);
                session.publish(document);
                reloadResources = DOMAIN.signal(0L);
                // The last argument bumps reloadResources, for example from 0 to 1, which runs the
                // second effect again.
                settings = SettingsConfiguration.withAsyncValidation(DOMAIN, session, fonts,
                        VanillaFontOptions.REPLACE_VANILLA, path,
                        FontCandidateConfiguration.defaults(builtins),
                        MinecraftFontServices::validateCandidates,
                        () -> reloadResources.set(reloadResources.get() + 1L));
                // The themes, scroll, both effects and the bus unregistration are tied to this
                // owner; settings is not, so closeOnOwner closes it separately.
                owner = DOMAIN.owner();
                themes = new ThemeConfiguration(DOMAIN, session, owner);
                scroll = new ScrollConfiguration(DOMAIN, session, owner);
                // Publishes the replace flag, the font list and the batching flag together, then
                // reports the batching flag to the font services.
                DOMAIN.effect(owner, () -> {
                    boolean aggressive = session.get(VanillaFontOptions.AGGRESSIVE_BATCHING);
                    VanillaFontOptions.publish(session.get(VanillaFontOptions.REPLACE_VANILLA),
                            session.get(fonts), aggressive);
                    MinecraftFontServices.batchingChanged(aggressive);
                });
                DOMAIN.effect(owner, () -> {
                    // The value is discarded; the read only makes the effect depend on the
                    // counter, so a reload reruns it even when the font list is unchanged.
                    reloadResources.get();
                    List<String> declarations = session.get(fonts);
                    // The declarations are forwarded only while the font services report that an
                    // update can be taken.
                    if (MinecraftFontServices.configurationUpdateAvailable())
                        MinecraftFontServices.configurationChanged(declarations);
                });
                EventBus bus = FMLCommonHandler.instance().bus();
                bus.register(LISTENER);
                owner.own(() -> bus.unregister(LISTENER));
            });
        } catch (IOException failure) {
            throw new UncheckedIOException("MC应用配置初始化失败: " + legacyFile, failure);
        }
        FMLLog.info("[Qz-UILib] 核心配置文件=%s；修改后通过资源重载更新", path);
    }

    /**
     * Each accessor throws until load has set its field.
     */
    public static ThemeConfiguration themes() {
        if (themes == null) throw new IllegalStateException("MC应用配置尚未安装");
        return themes;
    }

    public static ScrollConfiguration scroll() {
        if (scroll == null) throw new IllegalStateException("MC应用配置尚未安装");
        return scroll;
    }

    public static SettingsConfiguration settings() {
        if (settings == null) throw new IllegalStateException("MC应用配置尚未安装");
        return settings;
    }

    /**
     * The returned future mirrors settings().reload(); a failure before that call, such as
     * settings() throwing, goes to the domain's failure handler and completes the future
     * exceptionally.
     */
    public static CompletableFuture<Void> reload() {
        CompletableFuture<Void> completed = new CompletableFuture<>();
        DOMAIN.execute(() -> settings().reload().whenComplete((ignored, failure) -> {
            if (failure == null) completed.complete(null);
            else completed.completeExceptionally(failure);
        }), completed::completeExceptionally);
        return completed;
    }

    public static void close() {
        if (!Minecraft.func_71410_x().func_152345_ab())
            throw new IllegalStateException("MC应用配置关闭仅限客户端主线程");
        /*
         * 先排空主线程残留动作，再释放拥有者；
         * 若排空自身抛错，仍回收拥有者并传播原始异常。
         */
        try {
            pumpOwner();
        } catch (RuntimeException | Error primary) {
            try {
                closeOnOwner();
            } catch (RuntimeException | Error cleanup) {
                // Throwable.addSuppressed rejects its own instance, so the same throwable is never
                // added to itself.
                if (cleanup != primary) primary.addSuppressed(cleanup);
            }
            throw primary;
        }
        closeOnOwner();
    }

    /**
     * The try-with-resources closes the owner even if settings.close throws; when load never ran,
     * owner is null and the language skips the close.
     */
    private static void closeOnOwner() {
        DOMAIN.execute(() -> {
            try (Owner closingOwner = owner) {
                if (settings != null) settings.close();
            }
        });
        // Drains whatever the closing action queued, so the cleanup finishes before close returns.
        pumpOwner();
    }

    /** 在配置拥有者仍有效时通过设置更新字体资源。 */
    public static CompletableFuture<Void> applyFontResources(Runnable actualApply) {
        Objects.requireNonNull(actualApply, "actualApply");
        CompletableFuture<Void> completed = new CompletableFuture<>();
        DOMAIN.enqueue(() -> {
            DOMAIN.deferCleanup(() -> completed.complete(null));
            // owner 已关闭时拒绝重建，使调用方得到明确失败。
            if (owner == null || owner.isDisposed()) throw new CancellationException(
                    "MC应用配置所属资源范围已结束");
            settings().updateResourcesOrThrow(actualApply);
        }, completed::completeExceptionally);
        return completed;
    }

    /** 本模组配置变更时通知字体服务应用当前候选字体。 */
    @SubscribeEvent
    public void changed(ConfigChangedEvent.OnConfigChangedEvent event) {
        if ("qz_uilib".equals(event.modID) && MinecraftFontServices.configurationUpdateAvailable())
            MinecraftFontServices.configurationChanged(VanillaFontOptions.candidates());
    }
}
