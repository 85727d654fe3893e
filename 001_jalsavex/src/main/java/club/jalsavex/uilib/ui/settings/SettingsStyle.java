/*
 * Builds one theme choice for a settings screen: a clickable card holding a painted miniature of a
 * light or dark layout, a text label and a check mark. The card counts as selected while the
 * model's current theme has the same darkness as the card's dark flag. That one signal drives the
 * check mark's visibility, the card's selected role, a small upward shift and the preview's
 * thicker highlighted frame. ThemePreview is a leaf control that takes all the space it is
 * offered, places no children and repaints when the selection or the scale changes.
 */
package club.jalsavex.uilib.ui.settings;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.control.SceneAppearance;
import club.jalsavex.uilib.ui.scene.control.SceneControl;
import club.jalsavex.uilib.ui.scene.control.SceneIconButton;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.motion.SceneMotion;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.paint.ScenePaintShapes;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** 主题选择条目及其预览绘制。 */
final class SettingsStyle {
    private SettingsStyle() {
    }

    /**
     * 创建主题选择条目，选中时上移并显示勾选标记。
     */
    static SceneNode themeChoice(SettingsUi ui, String label, boolean dark, Runnable choose) {
        // The signal is recomputed from ui.model.theme() on every read, so a dark card and a light
        // card can never both be selected at once.
        ReadableSignal<Boolean> selected = () -> ui.model.theme().get().isDark() == dark;
        // The preview height depends on shortWindow: 54 units when the window is short and 78
        // otherwise, converted to pixels by ui.px.
        SceneNode preview = ui.stack(0)
                .control(new ThemePreview(dark, selected, ui.scale))
                .bind(NodeBinding.value(() -> ui.px(ui.shortWindow.get() ? 54 : 78),
                        (node, height) -> node.size(Size.fill(1), Size.fixed(height))));
        SceneNode mark = ui.icon(SceneIconButton.Symbol.CHECK).bind(NodeBinding.value(
                selected, SceneNode::visible));
        SceneNode content = ui.stack(10)
                .add(preview)
                .add(ui.actions(ui.text(label, 14, false), mark));
        // When selected, the whole card is moved up by px(2) through the spatial motion, and it
        // returns to 0 once it is no longer selected.
        return ui.action(() -> label, content, choose, SceneAppearance.Role.ENTRY, selected)
                .size(Size.fill(1), Size.natural())
                .bind(SceneMotion.translateY(
                        () -> selected.get() ? -ui.px(2) : 0F,
                        ui.motion.spatial));
    }

    /** 绘制主题预览缩略图。 */
    private static final class ThemePreview implements SceneControl {
        /**
         * The palette is built once from the dark flag, so the thumbnail shows the colors of the
         * theme it offers, whatever theme is active.
         */
        private final SceneAppearance.Palette colors;
        private final ReadableSignal<Boolean> selected;
        private final ReadableSignal<Float> scale;

        ThemePreview(boolean dark, ReadableSignal<Boolean> selected,
                     ReadableSignal<Float> scale) {
            this.colors = new SceneAppearance.Palette(dark);
            this.selected = selected;
            this.scale = scale;
        }

        /**
         * The colors are fixed at construction, so the selection and the scale are the only inputs
         * that need a repaint when they change.
         */
        @Override
        public List<ReadableSignal<?>> paintDependencies(SceneNode node) {
            return Arrays.asList(selected, scale);
        }

        /**
         * The control claims all available space; its real height comes from the size binding in
         * themeChoice.
         */
        @Override
        public MeasuredSize measure(SceneNode node, Constraints constraints,
                                    SceneTextMeasurer text) {
            return new MeasuredSize(constraints.availableWidth,
                    constraints.availableHeight);
        }

        @Override
        public ChildPlacements arrange(SceneNode node, LayoutBox box,
                                       SceneChildMeasurer children) {
            return new ChildPlacements(Collections.emptyList());
        }

        @Override
        public void paint(SceneNode node, SceneGeometryView geometry,
                          PaintPlanBuilder paint) {
            SceneGeometryView.Entry entry = geometry.get(node);
            LayoutBox box = entry.box;
            // The frame is 1 px when unselected. When selected it is 2 px times the scale, rounded
            // and never below 1: a scale of 1.25 gives round(2.5) = 3, and a scale of 0.25 gives
            // round(0.5) = 1.
            int edge = selected.get() ? Math.max(1, Math.round(2F * scale.get())) : 1;
            // The outer shape is filled in the text color when selected and the border color
            // otherwise. The background is then drawn inset by edge on each side, so only a frame
            // of that width shows.
            ScenePaintShapes.rounded(paint, box, entry.clip,
                    selected.get() ? colors.text : colors.border, 6);
            rect(paint, entry, box.x + edge, box.y + edge,
                    box.width - edge * 2, box.height - edge * 2, colors.background);
            // The mock layout for a 200×78 box works out as follows: inset = max(4, 78/9) = 8,
            // rail = max(8, 200/5) = 40, and the content starts at x+40+16 = x+56.
            int inset = Math.max(4, box.height / 9);
            int rail = Math.max(8, box.width / 5);
            int start = box.x + rail + inset * 2;
            rect(paint, entry, box.x + inset, box.y + inset,
                    rail, box.height - inset * 2, colors.surface);
            // The title bar is width−rail−4·inset wide, which is 128 px here, so it ends at x+184,
            // two insets short of the right edge. Its height is max(2, 78/10) = 7.
            rect(paint, entry, start, box.y + inset,
                    Math.max(0, box.width - rail - inset * 4),
                    Math.max(2, box.height / 10), colors.muted);
            // Two content rows start at a third of the height and are a quarter-height apart. For
            // a height of 78 they sit at y+26 and y+45, each max(3, 13) = 13 px tall.
            for (int row = 0; row < 2; row = row + 1) {
                rect(paint, entry, start, box.y + box.height / 3 + row * box.height / 4,
                        Math.max(0, box.width - rail - inset * 4),
                        Math.max(3, box.height / 6), colors.surface);
            }
        }

        /**
         * 提交圆角矩形预览。
         */
        private static void rect(PaintPlanBuilder paint, SceneGeometryView.Entry entry,
                                 int x, int y, int width, int height, int color) {
            // Negative sizes from very small boxes are clamped to 0 rather than passed on. These
            // inner blocks use radius 3, while the outer frame uses 6.
            ScenePaintShapes.rounded(paint, new LayoutBox(x, y,
                    Math.max(0, width), Math.max(0, height)), entry.clip, color, 3);
        }
    }
}
