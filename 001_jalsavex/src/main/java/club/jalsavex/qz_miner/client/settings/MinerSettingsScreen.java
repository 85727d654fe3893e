/*
 * Hosts the settings page in a Minecraft screen and syncs it on every tick. Inside the page's
 * reactive domain, each tick pushes the current game language and session validity to the page.
 * Server facts are reprojected only when the confirmed flag, server chain radius, max blocks or
 * language differs from the last values seen.
 */
package club.jalsavex.qz_miner.client.settings;

import club.jalsavex.qz_miner.MyMod;
import club.jalsavex.qz_miner.chain.state.ChainClientState;
import club.jalsavex.uilib.ui.host.minecraft.MinecraftSceneScreen;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

/** 挖矿设置页的 Minecraft Screen 宿主。 */
public final class MinerSettingsScreen extends MinecraftSceneScreen {
    private final MinerSettingsScreens.Session session;
    private boolean knownFacts;
    /**
     * -1 is also what the tick uses when no chain state exists, so a missing state compares equal
     * until one appears.
     */
    private int knownRadius = -1, knownBlocks = -1;
    /**
     * Starts null, so the first tick with a non-null language triggers a refresh.
     */
    private String knownLanguage;

    /**
     * The session supplies both the reactive domain and the page that the scene host renders.
     */
    public MinerSettingsScreen(GuiScreen parent) { this(MinerSettingsScreens.session(parent)); }
    private MinerSettingsScreen(MinerSettingsScreens.Session session) { super(session.domain, session.page); this.session = session; }

    @Override
    public void func_73876_c() {
        super.func_73876_c(); Minecraft mc = Minecraft.func_71410_x();
        // 在页面域中同步当前语言与会话有效状态。
        session.domain.execute(() -> {
            String language = mc.field_71474_y.field_74363_ab; session.page.locale(language); session.page.active(session.current.getAsBoolean());
            // 仅在服务端事实、半径、方块上限或语言变化时刷新服务端值。
            boolean facts = ClientServerConfigFacts.confirmed(); ChainClientState state = MyMod.chainStateService == null ? null : MyMod.chainStateService.getClientState();
            int radius = state == null ? -1 : state.getServerChainRadius(), blocks = state == null ? -1 : state.getServerChainMaxBlocks();
            if (facts != knownFacts || radius != knownRadius || blocks != knownBlocks || !Objects.equals(language, knownLanguage)) {
                knownFacts = facts; knownRadius = radius; knownBlocks = blocks; knownLanguage = language; session.page.refreshServerFacts();
            }
        });
    }
}
