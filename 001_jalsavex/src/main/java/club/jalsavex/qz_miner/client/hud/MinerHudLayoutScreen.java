/*
 * Builds the miner HUD layout editor screen on the client. create captures the current connection
 * token and, inside a reactive domain, wires a settings saver, a sampled preview model and the
 * layout page, then hands page building to the editor screen. For each built context, a HudTicker
 * re-samples the model and locale at the end of every client tick while the token still matches,
 * and stops listening when closed. The saver, the page's context check and the ticker all compare
 * the captured token with the live one, so work stops applying once the connection changes.
 */
package club.jalsavex.qz_miner.client.hud;

import club.jalsavex.qz_miner.MyMod;
import club.jalsavex.qz_miner.chain.client.projection.ChainPreviewPresentationProjection;
import club.jalsavex.qz_miner.client.ClientConnectionLifecycle;
import club.jalsavex.qz_miner.client.ClientI18n;
import club.jalsavex.qz_miner.client.settings.ClientServerConfigFacts;
import club.jalsavex.qz_miner.client.settings.MinerSettingsSave;
import club.jalsavex.qz_miner.client.settings.MinerSettingsScreens;
import club.jalsavex.qz_miner.config.ConfigBootstrap;
import club.jalsavex.uilib.host.client.font.MinecraftFontServices;
import club.jalsavex.uilib.ui.host.minecraft.MinecraftHudEditorScreen;
import club.jalsavex.uilib.ui.reactive.ReactiveDomain;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

public final class MinerHudLayoutScreen {
    private MinerHudLayoutScreen() {
    }

    public static MinecraftHudEditorScreen create(GuiScreen parent) {
        ReactiveDomain domain = new ReactiveDomain(MinerSettingsScreens.CLIENT);
        // A one-slot array lets the lambda run by the domain hand the created screen back to this
        // method.
        final MinecraftHudEditorScreen[] created = new MinecraftHudEditorScreen[1];
        ClientConnectionLifecycle.Token token = ClientConnectionLifecycle.capture();
        domain.execute(() -> {
            Minecraft mc = Minecraft.func_71410_x();
            // Save completions go to the client executor and then into the domain, and the saver
            // stays valid only while the captured token matches.
            MinerSettingsSave saver = new MinerSettingsSave(MinerSettingsScreens.IO,
                task -> MinerSettingsScreens.CLIENT.execute(() -> domain.execute(task)),
                () -> ClientConnectionLifecycle.capture() == token);
            MinerHudModel model = new MinerHudModel(domain, key -> ClientI18n.tr(key));
            // Sampled once before the page is built, so the first preview already has data.
            sample(model);
            MinerHudLayoutPage page = new MinerHudLayoutPage(domain, ConfigBootstrap.document(), saver,
                    () -> ClientConnectionLifecycle.capture() == token,
                    key -> ClientI18n.tr(key), () -> MinerSettingsScreens.open(parent), model);
            page.locale(mc.field_71474_y.field_74363_ab, MinecraftFontServices.resourceRevision());
            created[0] = new MinecraftHudEditorScreen(
                domain,
                context -> {
                    // Each built context gets a new ticker, which starts listening for client
                    // ticks as soon as it is constructed.
                    context.own(new HudTicker(domain, model, token, page));
                    page.build(context);
                });
        });
        return created[0];
    }

    private static void sample(MinerHudModel model) {
        Minecraft mc = Minecraft.func_71410_x();
        // Passes null chain state when the service is absent, and a null header when no projection
        // is installed.
        model.context(
            MyMod.chainStateService == null ? null : MyMod.chainStateService.getClientState(),
            ClientServerConfigFacts.confirmed(),
            mc.field_71474_y.field_74363_ab,
            MinecraftFontServices.resourceRevision());
        ChainPreviewPresentationProjection projection = ChainPreviewPresentationProjection.installed();
        model.header(projection == null ? null : projection.currentHeader());
    }

    /**
     * Keeps the preview model and page locale in step with the game while the editor is open.
     */
    public static final class HudTicker implements AutoCloseable {
        private final ReactiveDomain domain;
        private final MinerHudModel model;
        private final ClientConnectionLifecycle.Token token;
        private final MinerHudLayoutPage page;
        private boolean closed;

        private HudTicker(
            ReactiveDomain domain, MinerHudModel model, ClientConnectionLifecycle.Token token,
            MinerHudLayoutPage page) {
            this.domain = domain;
            this.model = model;
            this.token = token;
            this.page = page;
            // Registering on the FML bus in the constructor starts tick delivery at once, and
            // close is the only place that unregisters it.
            FMLCommonHandler.instance().bus().register(this);
        }

        @SubscribeEvent
        public void tick(TickEvent.ClientTickEvent event) {
            // Only the END phase is handled, and nothing once closed.
            if (closed || event.phase != TickEvent.Phase.END) {
                return;
            }
            Minecraft mc = Minecraft.func_71410_x();
            domain.execute(() -> {
                // Checked again inside the domain, because the task may run after close or after
                // the connection changed.
                if (closed || ClientConnectionLifecycle.capture() != token) {
                    return;
                }
                sample(model);
                page.locale(mc.field_71474_y.field_74363_ab, MinecraftFontServices.resourceRevision());
            });
        }

        @Override
        public void close() {
            // Repeated calls do nothing, and setting the flag also stops tick work that is already
            // queued.
            if (closed) {
                return;
            }
            closed = true;
            FMLCommonHandler.instance().bus().unregister(this);
        }
    }
}
