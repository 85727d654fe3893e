/*
 * Ties the miner HUD to the client connection and keeps its model current from a per-tick handler.
 * At the end of each tick it tears everything down when either checked client field is null or the
 * connection token reports no active world. It rebuilds the domain, model, placement signal, HUD
 * host and header subscription whenever the token changes. Every model update runs inside the
 * domain's execute and first checks that the captured token is still current, so work queued for
 * an old connection is dropped. clear releases the subscription and the HUD and resets the
 * per-connection fields.
 */
package club.jalsavex.qz_miner.client.hud;

import club.jalsavex.qz_miner.MyMod;
import club.jalsavex.qz_miner.chain.client.projection.ChainPreviewPresentationProjection;
import club.jalsavex.qz_miner.client.ClientConnectionLifecycle;
import club.jalsavex.qz_miner.client.ClientI18n;
import club.jalsavex.qz_miner.client.settings.ClientServerConfigFacts;
import club.jalsavex.qz_miner.client.settings.MinerSettingsScreens;
import club.jalsavex.qz_miner.config.ConfigBootstrap;
import club.jalsavex.qz_miner.config.QzMinerConfigSchema;
import club.jalsavex.uilib.host.client.font.MinecraftFontServices;
import club.jalsavex.uilib.ui.config.ConfigDocument;
import club.jalsavex.uilib.ui.host.minecraft.MinecraftSceneHud;
import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.hud.SceneHud;
import club.jalsavex.uilib.ui.scene.hud.SceneHudPlacement;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.client.Minecraft;

/** Installs the miner HUD for each client connection and feeds it on every client tick. */
public final class MinerHudController {
  private MinecraftSceneHud hud;
  private ChainPreviewPresentationProjection.Subscription subscription;
  private ReactiveDomain domain;
  private MinerHudModel model;
  private Signal<SceneHudPlacement> placement;
  private ConfigDocument document;
  /**
   * Token of the connection the current state was built for, compared by identity.
   */
  private ClientConnectionLifecycle.Token lifecycle;

  /**
   * Must be called before any tick reaches this handler.
   */
  public void register() {
    FMLCommonHandler.instance().bus().register(this);
  }

  @SubscribeEvent
  public void tick(TickEvent.ClientTickEvent event) {
    // Only the END phase runs, so the model updates once per tick.
    if (event.phase != TickEvent.Phase.END) {
      return;
    }
    Minecraft mc = Minecraft.func_71410_x();
    ClientConnectionLifecycle.Token token = ClientConnectionLifecycle.capture();
    // clear is repeated every tick while inactive; it is harmless because it tolerates null
    // fields.
    if (mc.field_71441_e == null || mc.field_71439_g == null || !token.isWorldActive()) {
      clear();
      return;
    }
    if (lifecycle != token) {
      clear();
      install(token);
    }
    // Captured locally so the lambda runs in this tick's domain even if the fields are reset
    // meanwhile.
    ReactiveDomain currentDomain = domain;
    currentDomain.execute(() -> {
      if (lifecycle != token) {
        return;
      }
      ConfigDocument next = ConfigBootstrap.document();
      // Identity check: placement is re-read only when ConfigBootstrap returns a different
      // document object.
      if (document != next) {
        document = next;
        placement.set(MinerHudPlacement.read(next));
      }
      // A null chain state service passes null state to the model rather than skipping the update.
      model.context(
          MyMod.chainStateService == null ? null : MyMod.chainStateService.getClientState(),
          ClientServerConfigFacts.confirmed(),
          mc.field_71474_y.field_74363_ab,
          MinecraftFontServices.resourceRevision());
    });
  }

  private void install(ClientConnectionLifecycle.Token token) {
    lifecycle = token;
    domain = new ReactiveDomain(MinerSettingsScreens.CLIENT);
    ReactiveDomain currentDomain = domain;
    currentDomain.execute(() -> {
      if (lifecycle != token) {
        return;
      }
      model = new MinerHudModel(domain, ClientI18n::tr);
      placement = domain.signal(MinerHudPlacement.read(ConfigBootstrap.document()));
      // The visibility supplier re-reads the client fields and HUD_ENABLED on each call, so
      // disabling the HUD in config takes effect without reinstalling.
      hud = new MinecraftSceneHud(
          domain,
          context ->
              context.mountOwned(SceneHud.create(
                  context,
                  model.content(context),
                  placement,
                  SceneHud.Fit.CONTAIN)),
          () -> {
            Minecraft mc = Minecraft.func_71410_x();
            return mc.field_71441_e != null
                && mc.field_71439_g != null
                && mc.field_71462_r == null
                && ConfigBootstrap.document().get(QzMinerConfigSchema.HUD_ENABLED).booleanValue();
          }).register();
      // Without an installed projection the model gets no header. Otherwise the callback re-enters
      // the domain and rechecks the token, and the current header is applied at once instead of
      // waiting for the first change.
      ChainPreviewPresentationProjection projection =
          ChainPreviewPresentationProjection.installed();
      if (projection != null) {
        subscription = projection.subscribe(
            header -> currentDomain.execute(() -> {
              if (lifecycle == token) {
                model.header(header);
              }
            }));
        model.header(projection.currentHeader());
      }
    });
  }

  /**
   * Fields are nulled before release so state is empty even if unsubscribe throws; the finally
   * still closes the old HUD in that case.
   */
  public void clear() {
    ChainPreviewPresentationProjection.Subscription oldSubscription = subscription;
    MinecraftSceneHud oldHud = hud;
    subscription = null;
    hud = null;
    lifecycle = null;
    document = null;
    model = null;
    domain = null;
    try {
      if (oldSubscription != null) {
        oldSubscription.unsubscribe();
      }
    } finally {
      if (oldHud != null) {
        oldHud.close();
      }
    }
  }
}
