/*
 * Draws one option of a radio group, switching on the variant signal between a dot symbol beside a
 * label and a segmented tile with centered text. create builds the control and hands it to
 * SceneSymbolControl.node. The selected and surface fields stay null until installPresentation
 * runs, yet symbol, paint and the feedback target all read them. For segmented tiles, preparePaint
 * caches a centered label layout that paint reuses; for dot options, painting goes to the
 * superclass, which calls back into symbol. The checked signal drives the tile fill, the dot alpha
 * and the reported semantics.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.motion.SceneMotion;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.paint.ScenePaintShapes;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;
import club.jalsavex.uilib.ui.scene.text.TableContent;
import club.jalsavex.uilib.ui.scene.text.TextLayout;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** 单选组中的单个选项，支持圆点符号和 segmented 两种外观。 */
final class SceneRadioOptionControl extends SceneSymbolControl {
   private final ReadableSignal<SceneRadioGroup.Variant> variant;
   private final ReadableSignal<SceneAppearance.Palette> colors;
   private final ReadableSignal<Boolean> checked;
   private final SceneTextPolicy policy;
   /**
    * Animated 0..1 progress for the dot's opacity, created in installPresentation.
    */
   private ReadableSignal<Float> selected;
   private SceneAppearance.Surface surface;
   /**
    * Cached centered label plus the four inputs it was built from (source layout, inner width,
    * inner height, color); it is rebuilt only when one of them changes.
    */
   private TextLayout centered;
   private TextLayout centeredSource;
   private int centeredWidth;
   private int centeredHeight;
   private int centeredColor;

   private SceneRadioOptionControl(ReadableSignal<SceneTheme> theme, ReadableSignal<SceneAppearance.Palette> colors, ReadableSignal<SceneRadioGroup.Variant> variant, ReadableSignal<Boolean> checked, SceneTextPolicy policy) {
      super(theme, true, policy);
      this.colors = colors;
      this.variant = variant;
      this.checked = checked;
      this.policy = policy;
   }

   static SceneNode create(ScenePageContext page, ReadableSignal<String> name, ReadableSignal<SceneTheme> theme, ReadableSignal<SceneAppearance.Palette> colors, ReadableSignal<SceneRadioGroup.Variant> variant, ReadableSignal<Boolean> checked, SceneTextPolicy policy, Runnable action) {
      SceneRadioOptionControl control = new SceneRadioOptionControl(theme, colors, variant, checked, policy);
      return SceneSymbolControl.node(page, name, control, action);
   }

   private boolean segmented() {
      return variant.get() == SceneRadioGroup.Variant.SEGMENTED;
   }

   @Override
   SceneControlMetrics.Kind kind() {
      // Segmented tiles take button metrics, while dot options take symbol metrics.
      return segmented() ? SceneControlMetrics.Kind.MODERN_BUTTON : SceneControlMetrics.Kind.SYMBOL;
   }

   @Override
   int labelGap(SceneControlMetrics metrics) {
      // A segmented tile has no symbol, so no gap is reserved before its label.
      return segmented() ? 0 : super.labelGap(metrics);
   }

   @Override
   void installFeedback(SceneNode node) {
      // The feedback motion animates toward the surface fill for tiles and toward the standard
      // control target otherwise. paint reads the animated result through motion.color.
      motion.install(
         node,
         () -> theme.get().feedbackMotion,
         self -> segmented() ? surface.fill(self) : SceneControlMotion.target(self, theme.get())
      );
   }

   @Override
   int symbolSize(SceneNode node) {
      // Zero symbol size and width leave the whole inner box to the centered label.
      return segmented() ? 0 : super.symbolSize(node);
   }

   @Override
   int symbolWidth(SceneNode node) {
      return segmented() ? 0 : super.symbolWidth(node);
   }

   @Override
   void installPresentation(SceneNode node) {
      // The target is 1 only for a checked dot option; tiles stay at 0 because they show selection
      // through fill. A null checked value throws here.
      selected = SceneControlMotion.progress(
         node,
         theme,
         () -> !this.segmented() && Objects.requireNonNull(this.checked.get(), "单选状态") ? 1.0F : 0.0F,
         false
      );
      surface = new SceneAppearance.Surface(colors, SceneAppearance.Role.GHOST, node, checked) {
         @Override
         int fill(SceneNode self) {
            if (!SceneRadioOptionControl.this.segmented()) {
               return 0;
            } else {
               SceneAppearance.Palette palette = SceneRadioOptionControl.this.colors.get();
               // A checked tile uses the selected color on dark palettes and the background color
               // on light ones, which stands out against the group shell's hover fill.
               if (SceneRadioOptionControl.this.checked.get()) {
                  return palette.dark ? palette.selected : palette.background;
               } else {
                  // While enabled, an unchecked tile uses the hover or press feedback fill. If
                  // that color has zero alpha, the tile falls back to the group's resting color
                  // (dark: background, light: hover), so idle tiles blend into the shell.
                  int feedback = SceneControlMotion.enabled(self) ? super.fill(self) : 0;
                  return feedback >>> 24 == 0 ? (palette.dark ? palette.background : palette.hover) : feedback;
               }
            }
         }
      };
   }

   @Override
   public SceneSemantics semantics(SceneNode node) {
      // The option reports one value as both checked and selected. FOCUS is offered only when the
      // node can take focus.
      boolean value = Objects.requireNonNull(checked.get(), "单选状态");
      SceneSemantics.Builder result = super.semantics(node)
         .toBuilder()
         .role(SceneSemantics.Role.RADIO)
         .checked(value)
         .selected(value);
      if (node.focusable()) {
         result.actions(SceneSemantics.Action.FOCUS, SceneSemantics.Action.ACTIVATE, SceneSemantics.Action.SELECT);
      } else {
         result.actions(SceneSemantics.Action.ACTIVATE, SceneSemantics.Action.SELECT);
      }

      return result.build();
   }

   @Override
   public List<ReadableSignal<?>> measureDependencies(SceneNode node) {
      // Only the variant changes measurement (metrics kind, symbol width, label gap); checked and
      // colors affect paint alone.
      return Collections.singletonList(variant);
   }

   @Override
   public List<ReadableSignal<?>> paintDependencies(SceneNode node) {
      return Arrays.asList(theme, colors, checked, variant);
   }

   @Override
   public void preparePaint(SceneNode node, SceneGeometryView geometry, SceneTextMeasurer text, long revision) {
      SceneGeometryView.Entry entry = geometry.get(node);
      // The entry may be missing before layout. In that case, and for dot options, the cache is
      // cleared so that a later switch to segmented rebuilds it.
      if (segmented() && entry != null) {
         LayoutBox inner = SceneControlPaint.inner(entry.box, node.padding());
         // Disabled text takes precedence; otherwise checked labels use the node style color and
         // unchecked ones the muted palette color.
         int color = !SceneControlMotion.enabled(node)
            ? theme.get().disabledText
            : (checked.get() ? node.style().color : colors.get().muted);
         // entry.text is compared by identity, so a new layout object from the geometry forces a
         // rebuild even when its content is equal.
         if (centeredSource != entry.text
            || centeredWidth != inner.width
            || centeredHeight != inner.height
            || centeredColor != color) {
            centeredSource = entry.text;
            centeredWidth = inner.width;
            centeredHeight = inner.height;
            centeredColor = color;
            TextLayout label = SceneTextPresentation.align(entry.text, inner.width, TableContent.Alignment.CENTER);
            // Vertical centering: inner height 30 and label height 12 give an offset of 9. A label
            // taller than the box gets 0 rather than a negative shift.
            centered = SceneTextPresentation.translate(label, 0, Math.max(0, (inner.height - label.height) / 2));
            centered = centered.withStyle(centered.style.withColor(color));
         }
      } else {
         centeredSource = null;
         centered = null;
      }
   }

   @Override
   public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder paint) {
      if (!segmented()) {
         super.paint(node, geometry, paint);
      } else {
         SceneGeometryView.Entry entry = geometry.get(node);
         if (entry == null) {
            return;
         }

         surface.paint(node, geometry, paint, motion.color(surface.fill(node)));
         LayoutBox inner = SceneControlPaint.inner(entry.box, node.padding());
         // OVERFLOW keeps only the entry clip, so text may run past the padding. Other policies
         // clip to the inner box, intersected with the entry clip when one exists.
         LayoutBox clip = policy == SceneTextPolicy.OVERFLOW
            ? entry.clip
            : (entry.clip == null ? inner : entry.clip.intersect(inner));
         // Falls back to the raw entry text when preparePaint has not built a centered layout.
         TextLayout label = centered == null ? entry.text : centered;
         paint.add(PaintCommand.text(inner, clip, label));
      }
   }

   @Override
   void symbol(LayoutBox box, PaintPlanBuilder paint, LayoutBox clip, int color, boolean enabled) {
      // Draws three concentric circles: an outer disc in the symbol color, a panel-colored disc
      // one edge inside it, and a dot whose alpha follows the selected progress clamped to 0..1.
      // Width 18 gives edge 2, an inner disc 14 wide, inset max(3, 4) = 4 and a dot 10 wide.
      ScenePaintShapes.rounded(paint, box, clip, color, box.width / 2);
      int edge = Math.max(1, box.width / 9);
      LayoutBox inside = new LayoutBox(box.x + edge, box.y + edge, Math.max(0, box.width - edge * 2), Math.max(0, box.height - edge * 2));
      ScenePaintShapes.rounded(paint, inside, clip, theme.get().panel, inside.width / 2);
      // The inset stays at least one pixel past the ring, so the dot never touches it.
      int inset = Math.max(edge + 1, box.width / 4);
      LayoutBox dot = new LayoutBox(box.x + inset, box.y + inset, Math.max(0, box.width - inset * 2), Math.max(0, box.height - inset * 2));
      ScenePaintShapes.rounded(paint, dot, clip, SceneMotion.alpha(color, Math.max(0.0F, Math.min(1.0F, selected.get()))), dot.width / 2);
   }
}
