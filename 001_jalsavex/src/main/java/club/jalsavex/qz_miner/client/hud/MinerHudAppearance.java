/*
 * Builds the reactive scene tree for the miner HUD and supplies the styling helpers that the dial
 * reuses. content wraps everything in an overlay whose bindings set two short-lived flags when
 * model.activity or model.navigation carry a non-null value, each with its own linger passed to
 * the binding. The body appears only while editing, while the model is sustained or while the
 * activity flag holds, and disappears when the selector yields null. body stacks the dial, a
 * status badge and an optional details panel in a centered column. Every gap, padding and offset
 * is a fraction of the palette's logical em, so all of them follow theme changes.
 */
package club.jalsavex.qz_miner.client.hud;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.control.SceneAnimatedContent;
import club.jalsavex.uilib.ui.scene.control.SceneAppearance;
import club.jalsavex.uilib.ui.scene.control.SceneLabel;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.SceneLayouts;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.motion.EntranceOptions;
import club.jalsavex.uilib.ui.scene.motion.PresenceOptions;
import club.jalsavex.uilib.ui.scene.motion.SceneMotion;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.text.FontStyle;
import club.jalsavex.uilib.ui.scene.text.TextStyle;

/**
 * Builds the miner HUD content: dial, status badge and detail rows.
 */
public final class MinerHudAppearance extends SceneAppearance {
  /**
   * 3,200,000,000 ns is 3.2 s, the linger handed to the binding on model.activity.
   */
  private static final long RESULT_LINGER_NANOS = 3_200_000_000L;
  /**
   * 0.75 s, the shorter linger for navigation events.
   */
  private static final long NAVIGATION_LINGER_NANOS = 750_000_000L;
  private final ScenePageContext context;

  public MinerHudAppearance(ScenePageContext context) {
    super(context, context.theme());
    this.context = context;
  }

  /** Creates the HUD content tree, shown while editing, sustained or shortly after activity. */
  public SceneNode content(MinerHudModel model, boolean editing) {
    // Signals created per content call in the page's domain: recent mirrors activity,
    // recentNavigation mirrors navigation.
    Signal<Boolean> recent = context.domain().signal(false);
    Signal<Boolean> recentNavigation = context.domain().signal(false);
    // Derived, not stored: recomputed on each read from editing, the armed state and the
    // navigation linger, and passed down to the dial to reveal its ring and neighbors.
    ReadableSignal<Boolean> navigation =
        () -> editing || model.armed.get() || recentNavigation.get();
    SceneNode outer = SceneLayouts.overlay().size(Size.natural(), Size.natural()).own(scope);
    outer.bind(NodeBinding.transientValue(
        model.activity, RESULT_LINGER_NANOS, (node, value) -> recent.set(value != null)));
    outer.bind(NodeBinding.transientValue(
        model.navigation, NAVIGATION_LINGER_NANOS, (node, value) -> recentNavigation.set(value != null)));
    // The selector returns the model itself or null. Because the key is the constant "hud",
    // content only switches between shown and hidden, never re-enters on model changes; it enters
    // with a vertical offset of 0.7 em.
    outer.add(SceneAnimatedContent.create(
        context,
        () -> editing || model.sustained.get() || recent.get() ? model : null,
        value -> "hud",
        value -> body(value.get(), navigation, editing),
        () -> new EntranceOptions(
            context.theme().get().spatialMotion,
            context.theme().get().feedbackMotion,
            0.0F,
            colors.get().textStyle.logicalEm * 0.7F)));
    return outer;
  }

  private SceneNode body(
      MinerHudModel model, ReadableSignal<Boolean> navigation, boolean editing) {
    // Row gap is half an em rounded, e.g. em 15 gives round(7.5) = 8.
    SceneNode body = SceneLayouts.centeredColumn(
            () -> Math.round(colors.get().textStyle.logicalEm * 0.5F));
    body.add(new MinerHudDial(this, context, model, navigation).create());

    // Keyed by the status text itself, so each new status animates in as fresh content; a warning
    // swaps the bullet prefix for "!" and the muted color for the warning color.
    SceneNode status =
        SceneAnimatedContent.create(
            context,
            model.status,
            value -> value,
            value ->
                ink(
                    () -> (model.warning.get() ? "!  " : "•  ") + value.get(),
                    0.74F,
                    () -> model.warning.get()
                        ? MinerHudPalette.warning(colors.get())
                        : colors.get().muted),
            () -> new EntranceOptions(
                context.theme().get().spatialMotion,
                context.theme().get().feedbackMotion,
                0.0F,
                colors.get().textStyle.logicalEm * 0.45F));
    // The badge uses the background color instead of the default surface, with 0.4 em padding.
    SceneNode badge = panel(status, 0.4F, () -> colors.get().background)
        .bind(MinerHudEntrance.enter(context, MinerHudEntrance.STATUS, () -> 0.0F,
            () -> colors.get().textStyle.logicalEm * 0.4F));
    body.add(badge);

    // Details are only present while editing or expanded, and only when there are rows to show.
    SceneNode details = panel(rows(model), 0.65F)
        .bind(MinerHudEntrance.enter(context, MinerHudEntrance.DETAILS, () -> 0.0F,
            () -> colors.get().textStyle.logicalEm * 0.5F))
        .bind(SceneMotion.presence(
            () -> (editing || model.expanded.get()) && !model.rows.get().isEmpty(),
            () -> new PresenceOptions(context.theme().get().feedbackMotion)));
    body.add(details);
    // Animates the column's size as the badge text and the details panel change.
    body.bind(SceneMotion.layoutSize(() -> context.theme().get().spatialMotion));
    return body;
  }

  /**
   * Rows are keyed by row.id, so a row whose id persists keeps its node while its label and value
   * signals update; the 0.3 em gap is recomputed on palette changes.
   */
  private SceneNode rows(MinerHudModel model) {
    SceneNode values = column(0)
        .size(Size.natural(), Size.natural())
        .bind(NodeBinding.value(
            colors, (node, palette) -> node.gap(Math.round(palette.textStyle.logicalEm * 0.3F))));
    values.bind(NodeBinding.repeat(model.rows, row -> row.id, row -> {
      SceneNode pair = row(0)
          .size(Size.natural(), Size.natural())
          .bind(NodeBinding.value(colors, (node, palette) -> node.gap(palette.source.gap)));
      pair.add(label(() -> row.get().label, 0.68F, true));
      pair.add(ink(() -> row.get().value, 0.78F, () -> colors.get().text));
      return pair;
    }));
    return values;
  }

  /**
   * Default panel: surface-colored card.
   */
  SceneNode panel(SceneNode content, float padding) {
    return panel(content, padding, () -> colors.get().surface);
  }

  /**
   * padding is a fraction of em, recomputed with the palette; e.g. 0.65 at em 16 is round(10.4) =
   * 10.
   */
  SceneNode panel(SceneNode content, float padding, ReadableSignal<Integer> background) {
    return card(content, background)
        .size(Size.natural(), Size.natural())
        .bind(NodeBinding.value(
            colors,
            (node, palette) ->
                node.padding(Math.round(palette.textStyle.logicalEm * padding))));
  }

  /**
   * Text label at the given scale whose color animates separately from its font. Weight is 600
   * when scale is at least 1 and 400 below, so the 1.16 dial title is bold and the 0.74 status is
   * regular. The typography binding keeps the node's current color, so a palette change swaps only
   * font data, while the "minerInk.color" motion alone drives color toward the color signal.
   */
  SceneNode ink(ReadableSignal<String> text, float scale, ReadableSignal<Integer> color) {
    ReadableSignal<TextStyle> typography =
        () ->
            colors
                .get()
                .theme(scale, colors.get().text, 0)
                .textStyle
                .withFontStyle(new FontStyle(
                    scale >= 1.0F ? 600 : 400,
                    FontStyle.Posture.NORMAL));
    return SceneLabel.create(
            context,
            text,
            () -> colors.get().theme(scale, colors.get().text, 0))
        .size(Size.natural(), Size.natural())
        .bind(NodeBinding.value(typography, (node, style) -> node.style(style.withColor(node.style().color))))
        .bind(
            SceneMotion.color(
                color,
                () -> context.theme().get().feedbackMotion,
                "minerInk.color",
                (node, value) ->
                    node.style(typography.get().withColor(value))));
  }

}
