/*
 * Builds a clickable, focusable button whose face is a vector path. It splits one vector model
 * into two stacked child vectors: one carries only the fill, the other only the stroke. create
 * derives a model signal and a hit shape from the source and installs two SceneControlMotion
 * instances. Their target colors come from fillColor and strokeColor, which read the selected
 * signal and the node's press, visible-focus and hover state. Both children get the same animated
 * fill and stroke color signals. Layout measures the fill child and stretches both children over
 * the box; painting is left to the children.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.geometry.SceneShape;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Control behind the button node; it holds the state signals and the two child vectors that layout
 * and hit testing use.
 */
final class SceneVectorAction implements SceneControl {

  /**
   * Theme palette that supplies the state colors picked by fillColor and strokeColor.
   */
  private final ReadableSignal<SceneAppearance.Palette> colors;
  private final ReadableSignal<SceneVector.Model> model;
  private final ReadableSignal<Boolean> selected;
  private final ReadableSignal<SceneShape> shape;
  /**
   * Separate motions so fill and stroke animate independently; create installs them under the keys
   * vector.fill and vector.stroke.
   */
  private final SceneControlMotion fillMotion = new SceneControlMotion();
  private final SceneControlMotion strokeMotion = new SceneControlMotion();
  /**
   * Child vector nodes assigned near the end of create; pointerTarget, measure and arrange read
   * them, so they stay null until create has run.
   */
  private SceneNode fill;
  private SceneNode stroke;

  private SceneVectorAction(ReadableSignal<SceneAppearance.Palette> colors,
      ReadableSignal<SceneVector.Model> model,
      ReadableSignal<Boolean> selected,
      ReadableSignal<SceneShape> shape) {
    this.colors = colors;
    this.model = model;
    this.selected = selected;
    this.shape = shape;
  }

  /**
   * Requires write access to the page domain and non-null name, source, action and selected;
   * colors is not checked here. Every computed signal belongs to a child of the page scope, and
   * the node takes that owner through own(owner).
   */
  static SceneNode create(ScenePageContext page, ReadableSignal<String> name,
      ReadableSignal<SceneVector.Model> source, ReadableSignal<SceneAppearance.Palette> colors,
      Runnable action, ReadableSignal<Boolean> selected) {
    page.domain().checkWrite();
    Objects.requireNonNull(name, "动作名称");
    Objects.requireNonNull(source, "矢量声明");
    Objects.requireNonNull(action, "动作");
    Objects.requireNonNull(selected, "选中来源");
    Owner owner = page.scope().child();
    // Re-reads the source and throws NullPointerException on a null value, so later readers of
    // model can rely on a value.
    ReadableSignal<SceneVector.Model> model = page.domain().computed(owner,
        () -> Objects.requireNonNull(source.get(), "矢量声明值"));
    // Hit shape: a model with a fill counts as filled and passes no stroke, so a model with both
    // fill and stroke yields a filled shape without stroke; a stroke-only model passes its stroke.
    ReadableSignal<SceneShape> shape = page.domain().computed(owner, () -> {
      SceneVector.Model value = model.get();
      return SceneShape.vector(value.path, value.viewX, value.viewY,
          value.viewWidth, value.viewHeight, value.fill != null,
          value.fill == null ? value.stroke : null);
    });
    SceneVectorAction control = new SceneVectorAction(
        colors, model, selected, shape);
    // Natural size, focusable, focused by clicks and running action on click; text follows name,
    // and semantics expose a button with the current selected flag.
    SceneNode node = new SceneNode()
        .size(Size.natural(), Size.natural()).control(control).own(owner).focusable(true)
        .clickFocus(true).onClick(action)
        .bind(NodeBinding.value(name, SceneNode::text))
        .bind(NodeBinding.semantics(() -> SceneSemantics.builder(SceneSemantics.Role.BUTTON)
            .name(name.get()).selected(selected.get())
            .actions(SceneSemantics.Action.FOCUS, SceneSemantics.Action.ACTIVATE).build()));
    // Both motions take their timing from the palette source's feedbackMotion and compute their
    // target color per node on demand.
    control.fillMotion.install(node,
        () -> colors.get().source.feedbackMotion,
        control::fillColor, "vector.fill");
    control.strokeMotion.install(node,
        () -> colors.get().source.feedbackMotion,
        control::strokeColor, "vector.stroke");
    // part(true) keeps only the fill and part(false) only strokeColor and stroke, so the two
    // children never draw the same layer.
    ReadableSignal<SceneVector.Model> fill = page.domain().computed(owner, () -> control.part(true));
    ReadableSignal<SceneVector.Model> stroke = page.domain().computed(owner, () -> control.part(false));
    // Plain lambdas, not computed signals: each read passes the current target through the motion,
    // so the children see every animation step.
    ReadableSignal<Integer> fillColor = () -> control.fillMotion.color(
        control.fillColor(node));
    ReadableSignal<Integer> strokeColor = () -> control.strokeMotion.color(
        control.strokeColor(node));
    // Children stretch to the button box and are excluded from semantics, leaving the button as
    // the only accessible element.
    control.fill = decoration(
        SceneVector.create(page, fill, fillColor, strokeColor));
    control.stroke = decoration(
        SceneVector.create(page, stroke, fillColor, strokeColor));
    // Fill child is added before the stroke child; arrange lists them in the same order.
    return node.add(control.fill).add(control.stroke);
  }

  private static SceneNode decoration(SceneNode vector) {
    return vector.size(Size.fill(1), Size.fill(1))
        .bind(NodeBinding.semantics(() -> SceneSemantics.builder()
            .excluded(true).build()));
  }

  /**
   * Copies geometry unchanged and keeps either the fill color alone or the stroke color with
   * stroke settings.
   */
  private SceneVector.Model part(boolean filled) {
    SceneVector.Model value = model.get();
    return new SceneVector.Model(value.path, value.viewX, value.viewY,
        value.viewWidth, value.viewHeight, filled ? value.fill : null,
        filled ? null : value.strokeColor, filled ? null : value.stroke);
  }

  /**
   * False while node.runtime() is null; only visible focus counts, not any focus.
   */
  private boolean focused(SceneNode node) {
    return node.runtime() != null
        && node.runtime().focusRouter().focusVisible(node);
  }

  private boolean pressed(SceneNode node) {
    return node.runtime() != null && node.runtime().pressed(node);
  }

  /**
   * Identity comparison with the runtime's current hover target.
   */
  private boolean hovered(SceneNode node) {
    return node.runtime() != null
        && node.runtime().pointerRouter().hoverTarget().get() == node;
  }

  /**
   * Priority: disabled gives surface; selected, pressed or visibly focused gives selected; hovered
   * gives hover; otherwise the model fill, or 0 without one. A hovered and selected button gets
   * selected.
   */
  private int fillColor(SceneNode node) {
    SceneAppearance.Palette value = colors.get();
    if (!SceneControlMotion.enabled(node)) {
      return value.surface;
    }
    if (selected.get() || pressed(node) || focused(node)) {
      return value.selected;
    }
    if (hovered(node)) {
      return value.hover;
    }
    Integer normal = model.get().fill;
    return normal == null ? 0 : normal;
  }

  /**
   * Priority differs from fillColor: focus or hover wins before selected or pressed. A selected,
   * hovered button therefore gets muted, not accent; without any state it uses the model
   * strokeColor or 0.
   */
  private int strokeColor(SceneNode node) {
    SceneAppearance.Palette value = colors.get();
    if (!SceneControlMotion.enabled(node)) {
      return value.border;
    }
    if (focused(node) || hovered(node)) {
      return value.muted;
    }
    if (selected.get() || pressed(node)) {
      return value.accent;
    }
    Integer normal = model.get().strokeColor;
    return normal == null ? 0 : normal;
  }

  /**
   * A new hit shape triggers rearrangement.
   */
  @Override
  public List<ReadableSignal<?>> arrangementDependencies(SceneNode node) {
    return Collections.singletonList(shape);
  }

  @Override
  public SceneShape hitShape(SceneNode node) {
    return shape.get();
  }

  /**
   * A point counts only inside the fill or stroke child's geometry and is reported as the button
   * node itself, so clicks reach the button's handler.
   */
  @Override
  public Object pointerTarget(SceneNode node, SceneGeometryView geometry,
      int x, int y) {
    return geometry.contains(fill, x, y) || geometry.contains(stroke, x, y)
        ? node : null;
  }

  /**
   * Text-only measuring reports zero; the real size comes from the overload that can measure
   * children.
   */
  @Override
  public MeasuredSize measure(SceneNode node, Constraints limits,
      SceneTextMeasurer text) {
    return new MeasuredSize(0, 0);
  }

  /**
   * The button's size is the fill child's measured size under the same limits; the stroke child is
   * not measured.
   */
  @Override
  public MeasuredSize measure(SceneNode node, Constraints limits,
      SceneTextMeasurer text, SceneChildMeasurer children) {
    return children.measureChild(fill, limits);
  }

  @Override
  public ChildPlacements arrange(SceneNode node, LayoutBox box,
      SceneChildMeasurer children) {
    return new ChildPlacements(Arrays.asList(
        place(fill, box, children), place(stroke, box, children)));
  }

  /**
   * Places a child at the box origin. A FIXED axis keeps its own value, any other mode takes the
   * box extent, then constrain applies. Example: fixed width 24 in a 100-wide box gives
   * constrain(24); fill width gives constrain(100).
   */
  private static ChildPlacements.Entry place(SceneNode child, LayoutBox box,
      SceneChildMeasurer children) {
    Size width = children.sizeIntent(child, SceneNode.Axis.ROW);
    Size height = children.sizeIntent(child, SceneNode.Axis.COLUMN);
    return new ChildPlacements.Entry(child, new LayoutBox(0, 0,
        width.constrain(width.mode == Size.Mode.FIXED
            ? width.value : box.width),
        height.constrain(height.mode == Size.Mode.FIXED
            ? height.value : box.height)));
  }

  /**
   * Nothing to draw here; the child vectors paint the button.
   */
  @Override
  public void paint(SceneNode node, SceneGeometryView geometry,
      PaintPlanBuilder paint) {
  }
}
