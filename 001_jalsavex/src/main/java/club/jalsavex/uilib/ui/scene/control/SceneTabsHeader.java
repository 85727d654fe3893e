/*
 * Builds a tab header row whose selected label can sit over a moving indicator. `create` builds
 * three nodes: the header row, a slot that is hidden from semantics, and the indicator graphic
 * inside that slot. All three share palette and radius signals that are computed under one child
 * owner. During arrange, the header lays out its labels through a filtered measurer that hides the
 * slot, then places the slot on the selected label's box for the segmented variant and on a zero
 * box otherwise. Paint draws a rounded track behind the row only for the segmented variant.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneFlowLayout;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.motion.MotionSpec;
import club.jalsavex.uilib.ui.scene.motion.SceneMotion;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.paint.ScenePaintShapes;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

final class SceneTabsHeader implements SceneControl {
  /**
   * Holds the slot node that wraps the graphic, not the graphic itself, so `flow` can remove it
   * from the labels by identity.
   */
  private final SceneNode indicator;
  private final ReadableSignal<SceneTabs.Variant> variant;
  private final ReadableSignal<SceneAppearance.Palette> colors;
  private final ReadableSignal<Integer> radius;
  private final ReadableSignal<SceneNode> selected;

  private SceneTabsHeader(
      SceneNode indicator,
      ReadableSignal<SceneTabs.Variant> variant,
      ReadableSignal<SceneAppearance.Palette> colors,
      ReadableSignal<Integer> radius,
      ReadableSignal<SceneNode> selected) {
    this.indicator = indicator;
    this.variant = variant;
    this.colors = colors;
    this.radius = radius;
    this.selected = selected;
  }

  static SceneNode create(
      ScenePageContext page,
      ReadableSignal<SceneTabs.Variant> variant,
      ReadableSignal<SceneTabs.Options> options,
      ReadableSignal<SceneTheme> theme,
      ReadableSignal<SceneNode> selected) {
    // The computed palette and radius are created under this child owner, which the header node
    // takes through `own` below.
    Owner owner = page.scope().child();
    ReadableSignal<SceneAppearance.Palette> colors = page.domain().computed(
        owner, () -> new SceneAppearance.Palette(theme.get()));
    // Segmented tabs use the modern-button corner radius and other variants use the tabs radius,
    // so a variant switch changes the corners.
    ReadableSignal<Integer> radius = page.domain().computed(
        owner,
        () -> theme.get().metrics(variant.get() == SceneTabs.Variant.SEGMENTED
            ? SceneControlMetrics.Kind.MODERN_BUTTON
            : SceneControlMetrics.Kind.TABS).radius);
    // This is a plain lambda, not a computed signal, so each read re-evaluates it. Underline moves
    // instantly; other variants use the options' indicator motion, or the theme's spatial motion
    // when that is null.
    ReadableSignal<MotionSpec> motion =
        () -> variant.get() == SceneTabs.Variant.UNDERLINE
            ? MotionSpec.instant()
            : options.get().indicatorMotion == null
                ? theme.get().spatialMotion
                : options.get().indicatorMotion;
    SceneNode indic = new SceneNode()
        .size(Size.fill(1), Size.fill(1))
        .control(new Indicator(colors, radius))
        .bind(SceneMotion.layoutSize(motion));
    // The slot has a natural size of its own and sizes the graphic in its arrange. It is kept out
    // of semantics so the indicator is not read as a tab.
    SceneNode slot = new SceneNode()
        .size(Size.natural(), Size.natural())
        .control(new IndicatorSlot(indic))
        .add(indic)
        .bind(NodeBinding.semantics(() -> SceneSemantics.builder().excluded(true).build()));
    return new SceneNode()
        .axis(SceneNode.Axis.ROW)
        .size(Size.natural(), Size.natural())
        .control(new SceneTabsHeader(slot, variant, colors, radius, selected))
        .own(owner)
        .bind(SceneMotion.layoutPositions(motion));
  }

  /**
   * Returns the slot node. The cast throws `ClassCastException` if the node's control is not a
   * tabs header.
   */
  static SceneNode indicator(SceneNode header) {
    return ((SceneTabsHeader) header.control()).indicator;
  }

  /**
   * Only the variant changes how the row measures; arrange also re-runs when the selection
   * changes, and paint when colors or radius change.
   */
  @Override
  public List<ReadableSignal<?>> measureDependencies(SceneNode node) {
    return Collections.singletonList(variant);
  }

  @Override
  public List<ReadableSignal<?>> arrangementDependencies(SceneNode node) {
    return Arrays.asList(variant, selected);
  }

  @Override
  public List<ReadableSignal<?>> paintDependencies(SceneNode node) {
    return Arrays.asList(variant, colors, radius);
  }

  /**
   * The children-blind overload reports zero; the row's real size comes from the overload below,
   * which can measure labels.
   */
  @Override
  public MeasuredSize measure(
      SceneNode node, Constraints constraints, SceneTextMeasurer textMeasurer) {
    return new MeasuredSize(0, 0);
  }

  @Override
  public MeasuredSize measure(
      SceneNode node,
      Constraints constraints,
      SceneTextMeasurer textMeasurer,
      SceneChildMeasurer children) {
    // Labels stretch only when the width is bounded. Under `Integer.MAX_VALUE` there is no finite
    // row width to fill, so labels keep their natural widths.
    return SceneFlowLayout.measure(
        node,
        constraints,
        flow(children,
            variant.get() == SceneTabs.Variant.SEGMENTED
                && constraints.availableWidth != Integer.MAX_VALUE));
  }

  @Override
  public ChildPlacements arrange(
      SceneNode node,
      LayoutBox bounds,
      SceneChildMeasurer children) {
    // Arrange stretches for every segmented header without the bounded check, because the bounds
    // box here always has a concrete width.
    ChildPlacements labels = SceneFlowLayout
        .arrange(node, bounds, flow(children, variant.get() == SceneTabs.Variant.SEGMENTED));
    // A zero box remains when the variant is not segmented or when no label matches the selection,
    // for example a null selection.
    LayoutBox target = new LayoutBox(0, 0, 0, 0);
    if (variant.get() == SceneTabs.Variant.SEGMENTED) {
      SceneNode active = selected.get();
      for (ChildPlacements.Entry item : labels.entries()) {
        // Matching is by node identity, consistent with the `IdentityHashMap` used in `flow`.
        if (item.child == active) {
          target = item.relativeBox;
          break;
        }
      }
    }
    List<ChildPlacements.Entry> result = new ArrayList<>();
    // The slot entry is listed ahead of the label entries and shares the labels' coordinate space
    // through the chosen relative box.
    result.add(new ChildPlacements.Entry(indicator, target));
    result.addAll(labels.entries());
    return new ChildPlacements(result);
  }

  // Lays out the tab labels without the indicator slot; when stretching, each label
  // fills the row but never shrinks below its natural width.
  private SceneChildMeasurer flow(SceneChildMeasurer children, boolean stretch) {
    // Copies the list so removing the slot leaves the caller's children untouched.
    List<SceneNode> labels = new ArrayList<>(children.flowChildren());
    labels.remove(indicator);
    Map<SceneNode, Size> widths = new IdentityHashMap<>();
    if (stretch) {
      for (SceneNode label : labels) {
        // Unbounded constraints yield the natural width. For example, a label 40 wide gets fill(1)
        // bounded to at least 40, so it grows with the row but never below 40.
        int width = children
            .measureChild(label, new Constraints(Integer.MAX_VALUE, Integer.MAX_VALUE))
            .width;
        widths.put(label, Size.fill(1).bounds(width, Integer.MAX_VALUE));
      }
    }
    return new SceneChildMeasurer() {
      @Override
      public List<SceneNode> flowChildren() {
        return labels;
      }

      @Override
      public Size sizeIntent(SceneNode child, SceneNode.Axis axis) {
        if (stretch && axis == SceneNode.Axis.ROW) {
          // Only labels have entries in `widths`. The slot was removed above, so it is never asked
          // for here.
          return widths.get(child);
        }
        return children.sizeIntent(child, axis);
      }

      @Override
      public MeasuredSize measureChild(SceneNode child, Constraints constraints) {
        // Width is always unbounded so each label reports its natural width, while the caller's
        // height limit passes through.
        return children.measureChild(
            child, new Constraints(Integer.MAX_VALUE, constraints.availableHeight));
      }
    };
  }

  @Override
  public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder paint) {
    // Underline and other non-segmented variants draw no track; only segmented paints its surface
    // behind the labels.
    if (variant.get() != SceneTabs.Variant.SEGMENTED) {
      return;
    }
    SceneGeometryView.Entry entry = geometry.get(node);
    if (entry == null) {
      return;
    }
    ScenePaintShapes.rounded(
        paint, entry.box, entry.clip, colors.get().surface, radius.get().intValue());
  }

  /**
   * Sizes its single graphic from that graphic's size intent. A fixed intent keeps its value,
   * otherwise the slot's own bounds are used, both passed through `constrain`. For example, in an
   * 80x24 slot a fill graphic gets `constrain(80)` by `constrain(24)`.
   */
  private static final class IndicatorSlot implements SceneControl {
    private final SceneNode graphic;

    IndicatorSlot(SceneNode graphic) {
      this.graphic = graphic;
    }

    @Override
    public MeasuredSize measure(
        SceneNode node, Constraints constraints, SceneTextMeasurer textMeasurer) {
      return new MeasuredSize(0, 0);
    }

    @Override
    public ChildPlacements arrange(
        SceneNode node,
        LayoutBox bounds,
        SceneChildMeasurer children) {
      Size width = children.sizeIntent(graphic, SceneNode.Axis.ROW);
      Size height = children.sizeIntent(graphic, SceneNode.Axis.COLUMN);
      return new ChildPlacements(Collections.singletonList(
          new ChildPlacements.Entry(
              graphic,
              new LayoutBox(
                  0,
                  0,
                  width.constrain(width.mode == Size.Mode.FIXED ? width.value : bounds.width),
                  height.constrain(height.mode == Size.Mode.FIXED ? height.value : bounds.height)))));
    }

    /**
     * The slot itself draws nothing; only its graphic paints.
     */
    @Override
    public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder paint) {
    }
  }

  /**
   * Draws the indicator as a rounded edge with a rounded fill inset inside it. It has no children
   * and no measured size of its own.
   */
  private static final class Indicator implements SceneControl {
    private final ReadableSignal<SceneAppearance.Palette> colors;
    private final ReadableSignal<Integer> radius;

    Indicator(
        ReadableSignal<SceneAppearance.Palette> colors,
        ReadableSignal<Integer> radius) {
      this.colors = colors;
      this.radius = radius;
    }

    @Override
    public List<ReadableSignal<?>> paintDependencies(SceneNode node) {
      return Arrays.asList(colors, radius);
    }

    @Override
    public MeasuredSize measure(
        SceneNode node, Constraints constraints, SceneTextMeasurer textMeasurer) {
      return new MeasuredSize(0, 0);
    }

    @Override public ChildPlacements arrange(SceneNode node, LayoutBox bounds,
        SceneChildMeasurer children) {
      return new ChildPlacements(Collections.emptyList());
    }

    @Override
    public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder paint) {
      SceneGeometryView.Entry entry = geometry.get(node);
      // Skips empty boxes, such as the zero box the slot receives when no segmented label is
      // selected.
      if (entry == null || entry.box.width == 0 || entry.box.height == 0) {
        return;
      }
      SceneAppearance.Palette value = colors.get();
      int corner = radius.get();
      // In dark palettes the edge is the muted color's RGB at alpha 0x80; for example, muted
      // 0xFF336699 gives 0x80336699. Light palettes use the border color.
      int edge = value.dark
          ? 0x80000000 | (value.muted & 0x00ffffff)
          : value.border;
      int fill = value.dark
          ? value.selected
          : value.background;
      ScenePaintShapes.rounded(paint, entry.box, entry.clip, edge, corner);
      // The fill is inset one pixel on each side and its corner is reduced by one, so the outer
      // shape shows as a one-pixel edge. Clamping keeps a 1-wide box and a radius of 0 from going
      // negative.
      ScenePaintShapes.rounded(
          paint,
          new LayoutBox(
              entry.box.x + 1,
              entry.box.y + 1,
              Math.max(0, entry.box.width - 2),
              Math.max(0, entry.box.height - 2)),
          entry.clip,
          fill,
          Math.max(0, corner - 1));
    }
  }
}
