/*
 * Lays out and dresses a radio group for its two variants. install builds the presentation, binds
 * the group's padding and gap to the palette metrics and the variant signal, and attaches the
 * control to the node. In the segmented variant the group gets a filled, painted shell. Otherwise
 * its fill is 0 and nothing of its own is painted. Focus traversal and edit handling are passed
 * straight to the shared choice navigation, so movement between options is decided there.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.input.SceneEditContinuation;
import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.input.SceneFocusTraversal;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;

/** radiogroup 的布局、segmented 外壳和选项导航。 */
final class SceneRadioGroupPresentation extends SceneAppearance.Surface {
   private final SceneChoiceNavigation<?, ?> navigation;
   private final ReadableSignal<SceneRadioGroup.Variant> variant;
   private final ReadableSignal<SceneAppearance.Palette> colors;

   private SceneRadioGroupPresentation(SceneChoiceNavigation<?, ?> navigation, ReadableSignal<SceneRadioGroup.Variant> variant, ReadableSignal<SceneAppearance.Palette> colors) {
      // The shell surface gets no node and a state supplier that always yields false, so the group
      // itself never takes a checked look; only its options do.
      super(colors, SceneAppearance.Role.GHOST, null, () -> false);
      this.navigation = navigation;
      this.variant = variant;
      this.colors = colors;
   }

   static void install(SceneNode group, SceneChoiceNavigation<?, ?> navigation, ReadableSignal<SceneRadioGroup.Variant> variant, ReadableSignal<SceneAppearance.Palette> colors) {
      SceneRadioGroupPresentation control = new SceneRadioGroupPresentation(navigation, variant, colors);
      group.control(control);
      // Segmented padding is a third of the TABS padding, at least 1. For example, padding 10
      // gives 3 and padding 2 gives 1 (2/3 is 0). Other variants get 0.
      group.bind(NodeBinding.value(() -> {
         SceneControlMetrics metrics = colors.get().source.metrics(SceneControlMetrics.Kind.TABS);
         return variant.get() == SceneRadioGroup.Variant.SEGMENTED ? Math.max(1, metrics.padding / 3) : 0;
      }, SceneNode::defaultPadding));
      // Segmented gap is a third of the SYMBOL icon gap, at least 1, so tiles sit almost flush;
      // other variants use the plain SYMBOL gap.
      group.bind(NodeBinding.value(() -> {
         SceneControlMetrics metrics = colors.get().source.metrics(SceneControlMetrics.Kind.SYMBOL);
         return variant.get() == SceneRadioGroup.Variant.SEGMENTED ? Math.max(1, metrics.iconGap / 3) : metrics.gap;
      }, SceneNode::defaultGap));
      control.install(group);
   }

   @Override
   int fill(SceneNode node) {
      SceneAppearance.Palette palette = colors.get();
      // In a segmented group, dark palettes fill the track with the background color and light
      // ones with the hover color. A fill of 0 has zero alpha and leaves the plain group unfilled.
      return variant.get() == SceneRadioGroup.Variant.SEGMENTED
         ? (palette.dark ? palette.background : palette.hover)
         : 0;
   }

   @Override
   public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder paint) {
      // Only the segmented variant paints the shell; the plain group draws nothing beneath its
      // options.
      if (variant.get() == SceneRadioGroup.Variant.SEGMENTED) {
         super.paint(node, geometry, paint);
      }
   }

   @Override
   public SceneFocusTraversal focusTraversal(SceneNode root) {
      // All three input hooks forward unchanged to the navigation given at install.
      return navigation.focusTraversal(root);
   }

   @Override
   public boolean editFallback(SceneNode root, SceneNode focused, SceneEditEvent event, SceneGeometryView geometry) {
      return navigation.editFallback(root, focused, event, geometry);
   }

   @Override
   public SceneEditContinuation editContinuation(SceneNode root, SceneNode focused, SceneEditEvent event) {
      return navigation.editContinuation(root, focused, event);
   }
}
