/*
 * A square grip control that draws a two-by-two dot symbol. create binds the node to the theme,
 * and each theme value refreshes the default text style and padding and sets a minimum-size
 * signal. measure returns a square whose side is the larger of the symbol size and theme
 * spacing(44) minus both paddings.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.paint.ScenePaintShapes;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.Collections;
import java.util.List;

public final class SceneDragHandle extends SceneSymbolControl {
    /**
     * Starts as a lambda over the theme, and the binding then replaces it with a domain signal.
     * measureDependencies returns whichever is current, so setting the signal triggers a new
     * measure, while measure itself reads the theme spacing directly.
     */
    private ReadableSignal<Integer> minimum;

    private SceneDragHandle(ReadableSignal<SceneTheme> theme) {
        super(theme, false);
        minimum = () -> theme.get().spacing(44);
    }

    public static SceneNode create(ReadableSignal<SceneTheme> theme) {
        SceneDragHandle control = new SceneDragHandle(theme);
        return new SceneNode().control(control)
                .size(Size.natural(), Size.natural()).bind((runtime, node, owner) -> {
                    Signal<Integer> minimum =
                            runtime.domain().signal(theme.get().spacing(44));
                    control.minimum = minimum;
                    return NodeBinding.value(theme, (self, value) -> {
                        SceneControlMetrics metrics = value.metrics(
                                SceneControlMetrics.Kind.SYMBOL);
                        self.defaultStyle(metrics.textStyle).defaultPadding(metrics.padding);
                        minimum.set(value.spacing(44));
                    }).activate(runtime, node, owner);
                });
    }

    @Override
    public List<ReadableSignal<?>> measureDependencies(SceneNode node) {
        return Collections.<ReadableSignal<?>>singletonList(minimum);
    }

    @Override
    public MeasuredSize measure(SceneNode node, Constraints limits, SceneTextMeasurer text) {
        // Example: spacing(44) of 44 and padding 8 give 44 - 16 = 28, so a symbol size of 20
        // measures as 28 by 28.
        int side = Math.max(symbolSize(node), theme.get().spacing(44) - node.padding() * 2);
        return new MeasuredSize(side, side);
    }

    // Paints a 2x2 grid of rounded dots centred in the box.
    @Override
    void symbol(LayoutBox box, PaintPlanBuilder paint, LayoutBox clip, int color, boolean enabled) {
        // The dot is about an eighth of the width, and never less than 1. A width of 24 gives dot
        // 3, gap 3 and a 9-pixel grid offset by (24 - 9) / 2 = 7, with corner radius 3 / 2 = 1.
        int dot = Math.max(1, Math.round(box.width / 8f));
        int gap = Math.max(1, dot);
        int side = dot * 2 + gap;
        int x = box.x + (box.width - side) / 2;
        int y = box.y + (box.height - side) / 2;
        for (int row = 0; row < 2; ++row) {
            for (int column = 0; column < 2; ++column) {
                ScenePaintShapes.rounded(paint, new LayoutBox(
                                x + column * (dot + gap), y + row * (dot + gap), dot, dot),
                        clip, color, dot / 2);
            }
        }
    }
}
