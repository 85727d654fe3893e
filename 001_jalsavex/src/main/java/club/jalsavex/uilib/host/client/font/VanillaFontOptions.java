/*
 * Holds the enable flag, font candidate list and aggressive-batching flag as one immutable
 * snapshot in a volatile field. publish swaps in a whole new snapshot, so a reader never sees
 * values from two different publishes. Defaults are built during class initialisation, and an
 * IOException there surfaces as UncheckedIOException. Loading, reloading and the theme and user
 * settings calls are handed straight to MinecraftApplicationConfiguration.
 */
package club.jalsavex.uilib.host.client.font;

import club.jalsavex.uilib.host.client.settings.MinecraftApplicationConfiguration;
import club.jalsavex.uilib.ui.config.ConfigCodecs;
import club.jalsavex.uilib.ui.config.ConfigKey;
import club.jalsavex.uilib.ui.render.batch.BatchingConfiguration;
import club.jalsavex.uilib.ui.scene.control.ThemeConfiguration;
import club.jalsavex.uilib.ui.scene.text.font.FontCandidateConfiguration;
import club.jalsavex.uilib.ui.scene.text.font.FontTextService;
import club.jalsavex.uilib.ui.settings.SettingsConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 可整体发布与重载的原版字体宿主设置快照。 */
public final class VanillaFontOptions {
    /**
     * Defaults to true, so vanilla text is taken over unless the configuration says otherwise.
     */
    public static final ConfigKey<Boolean> REPLACE_VANILLA =
            new ConfigKey<>("mc.replaceVanillaFont", ConfigCodecs.BOOLEAN, true)
                    .withComment("是否使用 UILib 接管 MC 原版文字绘制。");
    public static final ConfigKey<Boolean> AGGRESSIVE_BATCHING = BatchingConfiguration.KEY;

    /**
     * Volatile so a snapshot published on one thread is seen whole by readers on others.
     */
    private static volatile Settings settings = defaults();

    private VanillaFontOptions() {
    }

    /**
     * The candidate list comes from the font service's default sources loaded with this class's
     * loader, and the two flags take their keys' defaults.
     */
    private static Settings defaults() {
        try {
            return new Settings(
                    REPLACE_VANILLA.defaultValue(),
                    FontCandidateConfiguration.defaults(
                            FontTextService.defaultSources(
                                    VanillaFontOptions.class.getClassLoader(),
                                    1L
                            )
                    ),
                    AGGRESSIVE_BATCHING.defaultValue()
            );
        } catch (IOException failure) {
            throw new UncheckedIOException("字体默认声明初始化失败", failure);
        }
    }

    private static final class Settings {
        final boolean enabled;
        final List<String> candidates;
        final boolean aggressiveBatching;

        Settings(boolean enabled, List<String> candidates, boolean aggressiveBatching) {
            this.enabled = enabled;
            // Copied and wrapped, so later changes to the caller's list never reach readers, and
            // readers cannot change it.
            this.candidates = Collections.unmodifiableList(new ArrayList<>(candidates));
            this.aggressiveBatching = aggressiveBatching;
        }
    }

    /**
     * Carries over the batching flag of the snapshot current at call time.
     */
    public static void publish(boolean enabled, List<String> candidates) {
        publish(enabled, candidates, settings.aggressiveBatching);
    }

    /** 单次发布使原版字体总开关与激进批处理保持同一配置代次。 */
    public static void publish(boolean enabled, List<String> candidates, boolean aggressiveBatching) {
        settings = new Settings(enabled, candidates, aggressiveBatching);
    }

    public static boolean enabled() {
        return settings.enabled;
    }

    public static List<String> candidates() {
        return settings.candidates;
    }

    public static boolean aggressiveBatching() {
        return settings.aggressiveBatching;
    }

    public static void load(File legacyFile) {
        MinecraftApplicationConfiguration.load(legacyFile);
    }

    /** 返回应用配置中的主题配置。 */
    public static ThemeConfiguration themeConfiguration() {
        return MinecraftApplicationConfiguration.themes();
    }

    /** 返回应用配置中的用户设置配置。 */
    public static SettingsConfiguration settingsConfiguration() {
        return MinecraftApplicationConfiguration.settings();
    }

    static void reload() {
        MinecraftApplicationConfiguration.reload();
    }
}
