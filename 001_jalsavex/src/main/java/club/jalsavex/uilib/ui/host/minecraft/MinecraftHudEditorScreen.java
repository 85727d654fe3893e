/*
 * Reuses the scene screen as-is for a given domain and page, overriding only func_73868_f so that
 * it always returns false.
 */
package club.jalsavex.uilib.ui.host.minecraft;

import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.scene.host.ScenePage;

/** HUD 编辑界面，打开时不暂停游戏。 */
public final class MinecraftHudEditorScreen extends MinecraftSceneScreen {
    public MinecraftHudEditorScreen(ReactiveDomain domain, ScenePage page) {
        super(domain, page);
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }
}
