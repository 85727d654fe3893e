/*
 * Renders a label or button whose content is text from a signal, optionally with one icon, or, in
 * the composed form, a child content node inside a modern surface. The `create` overloads build
 * the control, bind the text and theme signals onto the node, and install either the
 * SceneAppearance surface or the motion-based press/hover feedback. At runtime the node calls
 * `layoutText` and `measure` for size, then `presentText`, which fits and caches the layout.
 * `paint` draws frame, icon and text, and `tooltip` offers the full text when the presented layout
 * is not the source one.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.runtime.SceneRuntime;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;
import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.TextPolicy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

final class SceneTextControl implements SceneControl {
  private final ReadableSignal<SceneTheme> theme;
  private final SceneTextPolicy policy;
  private final boolean button;
  private final ReadableSignal<SceneIconButton.Symbol> leadingIcon;
  private boolean trailingIcon;
  private boolean composed, framed = true;
  private ReadableSignal<Boolean> selected;
  private SceneAppearance.Surface modernSurface;
  private final SceneControlMotion motion = new SceneControlMotion();
  /**
   * `source` is the last full layout passed to `presentText` and `presented` is its fitted result;
   * `truncated` compares them by identity.
   */
  private TextLayout source, presented;
  /**
   * These are the text-area size the cached `presented` was fitted to, already reduced by icon
   * space.
   */
  private int presentWidth, presentHeight;

  private SceneTextControl(ReadableSignal<SceneTheme> theme, SceneTextPolicy policy,
      boolean button, ReadableSignal<SceneIconButton.Symbol> leadingIcon) {
    this.theme = theme; this.policy = policy; this.button = button; this.leadingIcon = leadingIcon;
  }

  static SceneNode create(ReadableSignal<String> text, ReadableSignal<SceneTheme> theme,
      SceneTextPolicy policy, boolean button) {
    return create(text, theme, policy, button, null);
  }
  static SceneNode create(ReadableSignal<String> text, ReadableSignal<SceneTheme> theme,
      SceneTextPolicy policy, boolean button, ReadableSignal<SceneIconButton.Symbol> leadingIcon) {
    return create(text, new SceneTextControl(theme, policy, button, leadingIcon));
  }

  private static SceneNode create(ReadableSignal<String> text, SceneTextControl control) {
    return create(text, control, null, null, null);
  }

  /**
   * The surface and `selected` are assigned before the theme binding so that `kind()` inside that
   * binding already reports MODERN_BUTTON. A null `selected` makes the surface see false.
   */
  private static SceneNode create(ReadableSignal<String> text, SceneTextControl control,
      ReadableSignal<SceneAppearance.Palette> colors, SceneAppearance.Role role,
      ReadableSignal<Boolean> selected) {
    Objects.requireNonNull(text, "text");
    var theme = Objects.requireNonNull(control.theme, "theme");
    var policy = Objects.requireNonNull(control.policy, "policy");
    var node = new SceneNode().control(control)
        .textPolicy(policy == SceneTextPolicy.WRAP ? TextPolicy.NORMAL : TextPolicy.NO_WRAP);
    if (colors != null) {
      control.selected = selected;
      control.modernSurface =
          new SceneAppearance.Surface(colors, role, node, selected == null ? () -> false : selected);
    }
    node.bind(NodeBinding.value(text, SceneNode::text));
    // Each theme change replaces the node's default text style from the metrics of this control's
    // kind; padding and icon gap are set only for buttons.
    node.bind(NodeBinding.value(theme, (target, value) -> {
      var metrics = value.metrics(control.kind()); target.defaultStyle(metrics.textStyle);
      if (control.button) target.defaultPadding(metrics.padding).defaultGap(metrics.iconGap);
    }));
    // Only framed buttons get feedback: the modern surface if present, otherwise motion driven by
    // the theme's feedbackMotion.
    if (control.button && control.framed) {
      if (control.modernSurface != null) control.modernSurface.install(node);
      else control.motion.install(node,
          () -> theme.get().feedbackMotion, self -> SceneControlMotion.target(self, theme.get()));
    }
    return node;
  }

  static SceneNode createTrailing(ReadableSignal<String> text,
      ReadableSignal<SceneTheme> theme, SceneTextPolicy policy,
      ReadableSignal<SceneIconButton.Symbol> icon, boolean framed) {
    // The trailing icon is stored in the same `leadingIcon` field; the `trailingIcon` flag only
    // moves it to the right in `paint`.
    var control = new SceneTextControl(theme, policy, true,
        Objects.requireNonNull(icon, "尾部图标"));
    control.trailingIcon = true;
    control.framed = framed;
    return create(text, control);
  }

  static SceneNode createModern(ReadableSignal<String> text,
      ReadableSignal<SceneAppearance.Palette> colors, SceneAppearance.Role role,
      ReadableSignal<SceneIconButton.Symbol> icon, SceneTextPolicy policy) {
    var control = modern(colors, role, icon, policy);
    return create(text, control, colors, role, null);
  }

  /**
   * The composed form lays out no text of its own; `name` feeds semantics and the tooltip, and
   * `content` becomes the child that the surface measures and arranges.
   */
  static SceneNode createModern(ReadableSignal<String> name, SceneNode content,
      ReadableSignal<SceneAppearance.Palette> colors, SceneAppearance.Role role,
      ReadableSignal<Boolean> selected) {
    var control = modern(colors, role, null, SceneTextPolicy.WRAP);
    control.composed = true;
    return create(name, control, colors, role,
        Objects.requireNonNull(selected, "selected")).add(Objects.requireNonNull(content, "content"));
  }

  private static SceneTextControl modern(ReadableSignal<SceneAppearance.Palette> colors,
      SceneAppearance.Role role, ReadableSignal<SceneIconButton.Symbol> icon, SceneTextPolicy policy) {
    Objects.requireNonNull(colors, "colors"); Objects.requireNonNull(role, "role");
    // The theme is rebuilt from the palette on every get; the PRIMARY role uses onPrimary as text
    // color, and the other roles use the palette text color.
    return new SceneTextControl(() -> colors.get().defaultTheme(1f, role ==
        SceneAppearance.Role.PRIMARY ? colors.get().onPrimary : colors.get().text, 10),
        policy, true, icon);
  }

  @Override public SceneSemantics semantics(SceneNode node) {
    var result = SceneSemantics.builder(button ?
        SceneSemantics.Role.BUTTON : SceneSemantics.Role.LABEL).name(node.text()).actions();
    // Actions are set only for buttons with a click action: FOCUS and ACTIVATE when focusable,
    // ACTIVATE alone otherwise.
    if (button && node.clickAction() != null) result.actions(node.focusable()
        ? new SceneSemantics.Action[] { SceneSemantics.Action.FOCUS, SceneSemantics.Action.ACTIVATE }
        : new SceneSemantics.Action[] { SceneSemantics.Action.ACTIVATE });
    if (selected != null) result.selected(selected.get());
    return result.build();
  }
  private SceneControlMetrics.Kind kind() {
    return !button ? SceneControlMetrics.Kind.LABEL
        : modernSurface == null ? SceneControlMetrics.Kind.BUTTON
        : SceneControlMetrics.Kind.MODERN_BUTTON;
  }
  private int iconSize(SceneNode node) {
    return leadingIcon == null ? 0 : theme.get().metrics(kind(), node.style()).iconSize;
  }
  /**
   * Horizontal room the icon takes from the text: icon size plus gap, e.g. 16 + 6 = 22, or 0
   * without an icon.
   */
  private int iconSpace(SceneNode node) {
    return leadingIcon == null ? 0 : iconSize(node) + node.gap();
  }

  @Override public List<ReadableSignal<?>> measureDependencies(SceneNode node) {
    return Collections.emptyList();
  }
  @Override public List<ReadableSignal<?>> paintDependencies(SceneNode node) {
    // Paint reads theme colors and, with an icon, the current symbol.
    return leadingIcon == null ? Collections.singletonList(theme)
        : Arrays.asList(theme, leadingIcon);
  }

  @Override public TextLayout layoutText(SceneNode node, SceneTextMeasurer text, int width) {
    // The text width is reduced by the icon space and clamped at 0, e.g. 100 - 22 = 78. The
    // composed form lays out an empty string so its own text takes no room.
    return text.layout(composed ? "" : node.text(),
        node.style(), Math.max(0, width - iconSpace(node)), node.textPolicy());
  }

  /**
   * Size is the largest right edge and largest bottom over the lines, rounded up.
   * ELLIPSIS_SINGLE_LINE counts only the first line. For a right edge of 40.2 and icon space 22,
   * the width is 41 + 22 = 63, and the height is at least the icon size.
   */
  @Override public MeasuredSize measure(SceneNode node, Constraints constraints,
      SceneTextMeasurer measurer) {
    if (composed) return new MeasuredSize(0, 0);
    var full = layoutText(node, measurer, constraints.availableWidth);
    float width = 0, height = 0;
    for (var line : full.lines()) {
      width = Math.max(width, SceneTextPresentation.right(line));
      height = Math.max(height, SceneTextPresentation.bottom(line));
      if (policy == SceneTextPolicy.ELLIPSIS_SINGLE_LINE) break;
    }
    return new MeasuredSize((int) Math.ceil(width) + iconSpace(node),
        Math.max(iconSize(node), (int) Math.ceil(height)));
  }

  @Override public MeasuredSize measure(SceneNode node, Constraints constraints,
      SceneTextMeasurer text, SceneChildMeasurer children) {
    // `composed` is set only in `createModern`, which also creates `modernSurface`, so the
    // delegation has a surface.
    return composed ? modernSurface.measure(node, constraints, text, children)
        : measure(node, constraints, text);
  }

  @Override public ChildPlacements arrange(SceneNode node, LayoutBox allocated,
      SceneChildMeasurer measurer) {
    return composed ? modernSurface.arrange(node, allocated, measurer)
        : new ChildPlacements(Collections.emptyList());
  }

  @Override public TextLayout presentText(SceneNode node, TextLayout full, int width,
      int height, SceneTextMeasurer measurer) {
    if (composed) return full;
    width = Math.max(0, width - iconSpace(node));
    // The fit is redone only when the full layout instance or the target size changes. Otherwise
    // the same `presented` object comes back, which keeps the identity checks in `truncated`
    // stable.
    if (source != full || presentWidth != width || presentHeight != height) {
      source = full;
      presentWidth = width;
      presentHeight = height;
      presented = SceneTextPresentation.fit(full, width, height, policy, measurer);
    }
    return presented;
  }

  @Override public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder target) {
    var entry = geometry.get(node); if (entry == null) return;
    var style = theme.get();
    SceneRuntime runtime = node.runtime();
    // A node counts as enabled only if it and every ancestor are enabled.
    boolean enabled = true; for (var value = node; value != null; value = value.parent())
      enabled &= value.enabled();
    boolean focused = enabled && runtime != null && runtime.focusRouter().focusVisible(node);
    if (modernSurface != null) modernSurface.paint(node, geometry, target);
    else if (button && framed) {
      boolean hovered = enabled && runtime != null && runtime.pointerRouter().hovered(geometry) == node;
      boolean pressed = enabled && runtime != null && runtime.pressed(node);
      // Frame color priority is disabled, then pressed, then hovered, then the normal button
      // color; `motion.color` blends toward it.
      int color = !enabled ? style.disabled : pressed ? style.pressed
          : hovered ? style.hover : style.button;
      target.add(PaintCommand.rect(entry.box, entry.clip, motion.color(color)));
      if (focused) SceneControlPaint.focus(target, entry.box, entry.clip,
          style.focus, style.metrics(SceneControlMetrics.Kind.MODERN_BUTTON).radius);
    }
    // The composed form's child paints itself, so there is no own icon or text.
    if (composed) return;
    var inner = SceneControlPaint.inner(entry.box, node.padding());
    if (leadingIcon != null) {
      // The icon is a square no bigger than the inner box and is centered vertically, e.g. an
      // inner height of 30 with side 16 gives an offset of 7. The text box then loses iconSpace on
      // the icon's side.
      int side = Math.min(iconSize(node), Math.min(inner.width, inner.height));
      int x = trailingIcon ? inner.x + inner.width - side : inner.x;
      var symbol = leadingIcon.get();
      if (symbol != null) SceneIconGlyph.paint(symbol,
          new LayoutBox(x, inner.y + Math.max(0, (inner.height - side) / 2), side, side),
          target, entry.clip, enabled ? node.style().color : style.disabledText);
      int space = iconSpace(node);
      inner = new LayoutBox(trailingIcon ? inner.x : inner.x + space,
          inner.y, Math.max(0, inner.width - space), inner.height);
    }
    // OVERFLOW keeps only the node clip; other policies also clip to the padded inner box.
    var clip = policy == SceneTextPolicy.OVERFLOW ? entry.clip
        : entry.clip == null ? inner : entry.clip.intersect(inner);
    var paint = entry.text; if (!enabled)
      paint = paint.withStyle(paint.style.withColor(style.disabledText));
    target.add(PaintCommand.text(inner, clip, paint));
  }

  @Override public SceneTooltip.Hint tooltip(SceneNode node, SceneGeometryView geometry) {
    if (!truncated(node, geometry)) return null;
    // The tooltip prefers originalText (the text before fitting) over logicalText; the composed
    // form shows the node's name text.
    var full = composed ? node.text() : source.originalText == null
        ? source.logicalText : source.originalText;
    return new SceneTooltip.Hint(SceneTooltip.Content.text(full),
        new SceneTooltip.Options().width(Float.MAX_VALUE), theme.get());
  }

  private boolean truncated(SceneNode node, SceneGeometryView geometry) {
    if (composed) return contentTruncated(node, geometry);
    var entry = geometry.get(node);
    // Text counts as truncated only when fitting produced a new layout and the geometry entry is
    // actually painting that layout.
    return source != null && presented != source && entry != null && entry.text == presented;
  }

  /**
   * Walks visible descendants; a nested text control answers for itself, and other controls are
   * searched further down.
   */
  private static boolean contentTruncated(SceneNode node, SceneGeometryView geometry) {
    for (var child : node.children()) {
      if (!child.visible()) continue;
      var control = child.control();
      if (control instanceof SceneTextControl
          && ((SceneTextControl) control).truncated(child, geometry)) return true;
      if (!(control instanceof SceneTextControl) && contentTruncated(child, geometry)) return true;
    }
    return false;
  }
}
