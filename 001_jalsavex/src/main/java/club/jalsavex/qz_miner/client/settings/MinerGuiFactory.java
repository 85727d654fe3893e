/*
 * Makes the Mods list's config button open MinerSettingsScreen. initialize keeps nothing, and the
 * empty category set with a null handler means no runtime option screens are offered.
 */
package club.jalsavex.qz_miner.client.settings;

import cpw.mods.fml.client.IModGuiFactory;

import java.util.Collections;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

/** The Mods list's config button opens the miner settings screen; no runtime option categories. */
public final class MinerGuiFactory implements IModGuiFactory {
    @Override
    public void initialize(Minecraft minecraftInstance) {
    }

    @Override
    public Class<? extends GuiScreen> mainConfigGuiClass() {
        return MinerSettingsScreen.class;
    }

    @Override
    public Set<RuntimeOptionCategoryElement> runtimeGuiCategories() {
        return Collections.emptySet();
    }

    @Override
    public RuntimeOptionGuiHandler getHandlerFor(RuntimeOptionCategoryElement element) {
        // Returns null for any element, since this factory lists no categories.
        return null;
    }
}
