/*
 * Assembles the dial: a center panel with the selected mode's title, subtitle and colored marker
 * bar, the ring, and four neighbor labels, all positioned by MinerHudDialLayout. The center is
 * always present, while the ring and neighbors show only while the shared navigation signal is
 * true; neighbors also need non-empty text. A hidden part slides one em toward the center along
 * its grid direction, so parts collapse inward. Title and subtitle changes animate through
 * SceneAnimatedContent, with entrance offsets scaled by the selection's horizontal and vertical
 * values.
 */
package club.jalsavex.qz_miner.client.hud;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.control.SceneAnimatedContent;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.SceneLayouts;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.motion.EntranceOptions;
import club.jalsavex.uilib.ui.scene.motion.PresenceOptions;
import club.jalsavex.uilib.ui.scene.motion.SceneMotion;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;

import java.util.function.Function;

/** Builds the dial: the selected mode in the center, the ring and the neighboring choices around it. */
final class MinerHudDial {
  private final MinerHudAppearance ui;
  private final ScenePageContext page;
  private final MinerHudModel model;
  private final ReadableSignal<Boolean> navigation;

  MinerHudDial(
      MinerHudAppearance ui,
      ScenePageContext page,
      MinerHudModel model,
      ReadableSignal<Boolean> navigation) {
    this.ui = ui;
    this.page = page;
    this.model = model;
    this.navigation = navigation;
  }

  SceneNode create() {
    // The inner gap is 0.12 em.
    SceneNode center = SceneLayouts.centeredColumn(
        () -> Math.round(ui.colors.get().textStyle.logicalEm * 0.12F));
    // Keyed by mode, so the title animates only when the mode changes; at scale 1.16 it renders
    // bold through ink.
    center.add(animated(value -> value.title, value -> value.mode, 1.16F, false));
    // Keyed by subMode, falling back to mode when subMode is null, so the subtitle animates on
    // either change.
    center.add(
        animated(
            value -> value.subtitle,
            value -> value.subMode == null ? value.mode : value.subMode,
            0.82F,
            true));
    // A bar 1.8 em wide and 2 units tall whose background animates toward the selected mode's
    // color.
    SceneNode marker = new SceneNode()
        .bind(NodeBinding.value(
            ui.colors,
            (node, palette) ->
                node.size(
                    Size.fixed(Math.round(palette.textStyle.logicalEm * 1.8F)),
                    Size.fixed(2))))
        .bind(SceneMotion.background(
            () -> MinerHudPalette.mode(model.selection.get().mode, ui.colors.get()),
            () -> page.theme().get().feedbackMotion));
    center.add(marker);
    // center now refers to the wrapping panel, and the layout receives that panel.
    center = ui.panel(center, 0.7F, () -> ui.colors.get().background)
        .bind(MinerHudEntrance.enter(page, MinerHudEntrance.CENTER, () -> 0.0F,
            () -> ui.colors.get().textStyle.logicalEm * 0.3F));

    // At grid position (0, 0) both translations are zero, so the ring only fades in and out.
    SceneNode ring = part(MinerHudRing.create(page, model, ui.colors, navigation), 0, 0);

    // North and south take the current mode's secondary color; west and east take that of the
    // previous or next mode.
    SceneNode north = neighbor(value -> value.above, 0, -1, true);
    SceneNode south = neighbor(value -> value.below, 0, 1, true);
    SceneNode west = neighbor(value -> value.left, -1, 0, false);
    SceneNode east = neighbor(value -> value.right, 1, 0, false);

    SceneNode result = new SceneNode()
        .size(Size.natural(), Size.natural())
        .control(new MinerHudDialLayout(
            () -> ui.colors.get().textStyle.logicalEm,
            navigation,
            ring,
            center,
            north,
            south,
            west,
            east))
        .add(ring)
        .add(center)
        .add(north)
        .add(south)
        .add(west)
        .add(east);
    // Animates the dial's size and its children's positions as parts appear, hide and shift.
    result.bind(SceneMotion.layoutSize(() -> page.theme().get().spatialMotion));
    result.bind(SceneMotion.layoutPositions(() -> page.theme().get().spatialMotion));
    return result;
  }

  private SceneNode animated(
      Function<MinerHudSelection, String> text,
      Function<MinerHudSelection, Object> key,
      float scale,
      boolean sub) {
    return SceneAnimatedContent.create(
        page,
        model.selection,
        key,
        value ->
            SceneLayouts.center(
                    ui.ink(
                        () -> text.apply(value.get()),
                        scale,
                        () ->
                            sub
                                ? MinerHudPalette.subtitle(value.get().mode, ui.colors.get())
                                : MinerHudPalette.mode(value.get().mode, ui.colors.get())))
                .size(Size.natural(), Size.natural()),
        () -> entrance(sub));
  }

  /**
   * x offset is horizontal × em × 1.6, e.g. horizontal 1 at em 10 gives 16; only the subtitle gets
   * a vertical offset, vertical × em × 1.1.
   */
  private EntranceOptions entrance(boolean sub) {
    MinerHudSelection selected = model.selection.get();
    float em = ui.colors.get().textStyle.logicalEm;
    return new EntranceOptions(
        page.theme().get().spatialMotion,
        page.theme().get().feedbackMotion,
        selected.horizontal * em * 1.6F,
        sub ? selected.vertical * em * 1.1F : 0.0F);
  }

  private SceneNode neighbor(
      Function<MinerHudSelection, String> text,
      int x,
      int y,
      boolean sub) {
    ReadableSignal<String> value = () -> text.apply(model.selection.get());
    ReadableSignal<Integer> color =
        () ->
            sub
                ? MinerHudPalette.secondary(model.selection.get().mode, ui.colors.get())
                : MinerHudPalette.secondary(
                    x < 0 ? model.selection.get().previousMode : model.selection.get().nextMode,
                    ui.colors.get());
    // y is tested before x, so north gets "⌃" in front, west "‹" in front, south "⌄" after and
    // east "›" after.
    SceneNode label =
        ui.ink(
            () ->
                (y < 0 ? "⌃  " : x < 0 ? "‹  " : "")
                    + value.get()
                    + (y > 0 ? "  ⌄" : x > 0 ? "  ›" : ""),
            0.72F,
            color);
    // The entrance starts 0.85 em toward the center; e.g. east (x = 1) at em 12 starts at −10.2 in
    // x.
    SceneNode item =
        ui.panel(label, 0.3F, () -> ui.colors.get().background)
            .bind(MinerHudEntrance.enter(
                page,
                sub ? MinerHudEntrance.VERTICAL : MinerHudEntrance.HORIZONTAL,
                () -> -x * ui.colors.get().textStyle.logicalEm * 0.85F,
                () -> -y * ui.colors.get().textStyle.logicalEm * 0.85F));
    // Empty neighbor text keeps that label hidden even during navigation.
    return part(item, x, y, () -> !value.get().isEmpty());
  }

  private SceneNode part(SceneNode node, int x, int y) {
    return part(node, x, y, () -> true);
  }

  /**
   * Presence needs both navigation and availability. The translation depends only on navigation:
   * when it is off, the node shifts by −x and −y em, e.g. west (x = −1) moves one em right, toward
   * the center.
   */
  private SceneNode part(
      SceneNode node, int x, int y, ReadableSignal<Boolean> available) {
    node.bind(SceneMotion.presence(
        () -> navigation.get() && available.get(),
        () -> new PresenceOptions(page.theme().get().feedbackMotion)));
    node.bind(SceneMotion.translateX(
        () ->
            navigation.get()
                ? 0.0F
                : -x * ui.colors.get().textStyle.logicalEm,
        () -> page.theme().get().spatialMotion));
    node.bind(SceneMotion.translateY(
        () ->
            navigation.get()
                ? 0.0F
                : -y * ui.colors.get().textStyle.logicalEm,
        () -> page.theme().get().spatialMotion));
    return node;
  }
}
