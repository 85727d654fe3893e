/*
 * Gives Forge the screen class for UILib's configuration and declares no runtime option
 * categories. SettingsScreen takes the installed settings from MinecraftApplicationConfiguration
 * and shows them as a SettingsPage. That page's close callback passes the parent screen to
 * func_147108_a.
 */
package club.jalsavex.uilib.host.client.settings;

import club.jalsavex.uilib.ui.host.minecraft.MinecraftSceneScreen;
import club.jalsavex.uilib.ui.settings.SettingsConfiguration;
import club.jalsavex.uilib.ui.settings.SettingsPage;

import cpw.mods.fml.client.IModGuiFactory;

import java.util.Collections;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

/**
 * UILib 的 Forge 配置界面工厂。
 * 不向 Minecraft 宣告 runtime 选项分类。
 */
public final class UILibGuiFactory implements IModGuiFactory {
    @Override
    public void initialize(Minecraft minecraftInstance) {
        // 无需初始化。
    }

    @Override
    public Class<? extends GuiScreen> mainConfigGuiClass() {
        return SettingsScreen.class;
    }

    @Override
    public Set<RuntimeOptionCategoryElement> runtimeGuiCategories() {
        return Collections.emptySet();
    }

    @Override
    public RuntimeOptionGuiHandler getHandlerFor(RuntimeOptionCategoryElement element) {
        // No categories are declared, so no handler is ever needed here and null is returned.
        return null;
    }

    /** 设置页屏幕，关闭时返回父屏幕。 */
    public static final class SettingsScreen extends MinecraftSceneScreen {
        /**
         * Throws IllegalStateException when MinecraftApplicationConfiguration.load has not run.
         */
        public SettingsScreen(GuiScreen parent) {
            this(parent, MinecraftApplicationConfiguration.settings());
        }

        private SettingsScreen(GuiScreen parent, SettingsConfiguration configuration) {
            super(configuration.domain(),
                    new SettingsPage(configuration, () -> Minecraft.func_71410_x().func_147108_a(parent)));
        }
    }
}
