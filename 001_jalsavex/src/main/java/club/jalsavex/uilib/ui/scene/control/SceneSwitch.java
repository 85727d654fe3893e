/*
 * Builds an animated on/off switch node. The `create` overloads fill in the page theme, a visible
 * label and WRAP text policy. Each then passes a `Control` to `SceneSymbolControl.node` together
 * with an activation callback that reports the negation of the current checked value. The signal
 * is never written here; the caller's `change` consumer must update it, and both the track colour
 * and the thumb animate from it. `Control` paints a rounded track and a round thumb whose x
 * follows the progress signal.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.paint.ScenePaintShapes;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/** 带动画的二值开关，状态由调用方的信号提供，切换通过回调上报。 */
public final class SceneSwitch {
    private SceneSwitch() {}

    public static SceneNode create(ScenePageContext page, ReadableSignal<Boolean> checked,
                                   ReadableSignal<String> name, Consumer<Boolean> change) {
        return create(page, checked, name, page.theme(), change);
    }

    public static SceneNode create(ScenePageContext page, ReadableSignal<Boolean> checked,
                                   ReadableSignal<String> name, Consumer<Boolean> change, SceneTextPolicy policy) {
        return create(page, checked, name, page.theme(), change, policy);
    }

    public static SceneNode create(ScenePageContext page, ReadableSignal<Boolean> checked,
                                   ReadableSignal<String> name, ReadableSignal<SceneTheme> theme,
                                   Consumer<Boolean> change) {
        return create(page, checked, name, theme, change, true);
    }

    public static SceneNode create(ScenePageContext page, ReadableSignal<Boolean> checked,
                                   ReadableSignal<String> name, ReadableSignal<SceneTheme> theme,
                                   Consumer<Boolean> change, SceneTextPolicy policy) {
        return create(page, checked, name, theme, change, true, policy);
    }

    public static SceneNode create(ScenePageContext page, ReadableSignal<Boolean> checked,
                                   ReadableSignal<String> name, ReadableSignal<SceneTheme> theme,
                                   Consumer<Boolean> change, boolean showLabel) {
        return create(page, checked, name, theme, change, showLabel, SceneTextPolicy.WRAP);
    }

    public static SceneNode create(ScenePageContext page, ReadableSignal<Boolean> checked,
                                   ReadableSignal<String> name, ReadableSignal<SceneTheme> theme,
                                   Consumer<Boolean> change, boolean showLabel, SceneTextPolicy policy) {
        // Only the source and the callback are checked up front; the other arguments are passed on
        // as given.
        Objects.requireNonNull(checked, "开关来源");
        Objects.requireNonNull(change, "改变意图");
        // A null checked value fails only when the switch is activated, not when it is created.
        return SceneSymbolControl.node(page, name, new Control(theme, showLabel, checked, policy),
                () -> change.accept(!Objects.requireNonNull(checked.get(), "开关状态")));
    }

    private static final class Control extends SceneSymbolControl {
        private final ReadableSignal<Boolean> checked;
        private final SceneControlMotion track = new SceneControlMotion();
        /**
         * Assigned in `installPresentation`, which `symbol` relies on having run.
         */
        private ReadableSignal<Float> position;

        Control(ReadableSignal<SceneTheme> theme, boolean showLabel, ReadableSignal<Boolean> checked,
                SceneTextPolicy policy) {
            super(theme, showLabel, policy);
            this.checked = checked;
        }

        @Override void installPresentation(SceneNode node) {
            // The track colour animates with the theme's feedback motion.
            track.install(node, () -> theme.get().feedbackMotion,
                    self -> trackColor(SceneControlMotion.enabled(self)), "switch.track");
            // Progress heads to 1 when on and 0 when off.
            position = SceneControlMotion.progress(node, theme, () -> on() ? 1f : 0f, true);
        }
        private boolean on() { return Objects.requireNonNull(checked.get(), "开关状态"); }
        private int trackColor(boolean enabled) { SceneTheme t = theme.get();
            // Disabled uses the disabled text colour; otherwise on uses the focus colour and off
            // uses the disabled colour.
            return !enabled ? t.disabledText : on() ? t.focus : t.disabled; }

        @Override public SceneSemantics semantics(SceneNode node) {
            return super.semantics(node).toBuilder().role(SceneSemantics.Role.SWITCH).checked(on()).build();
        }
        /**
         * The track is 1.8 times the symbol size, e.g. 20 gives 36.
         */
        @Override int symbolWidth(SceneNode node) { return Math.round(symbolSize(node) * 1.8f); }
        /**
         * Repaints when the theme or the checked state changes.
         */
        @Override public List<ReadableSignal<?>> paintDependencies(SceneNode node) { return Arrays.asList(theme, checked); }
        @Override void symbol(LayoutBox box, PaintPlanBuilder target, LayoutBox clip, int color, boolean enabled) {
            ScenePaintShapes.rounded(target, box, clip, track.color(trackColor(enabled)), box.height / 2);
            // The inset is about a seventh of the height and at least 1; e.g. a 36×20 box gives
            // inset 2, diameter 16 and travel 16, so progress 0.5 puts the thumb at box.x + 10.
            int inset = Math.max(1, box.height / 7);
            int diameter = Math.max(0, Math.min(box.height - inset * 2, box.width - inset * 2));
            // Progress is clamped to [0, 1] so the thumb stays inside the track even if the
            // animation overshoots.
            float fraction = Math.max(0f, Math.min(1f, position.get()));
            int travel = Math.max(0, box.width - inset * 2 - diameter);
            LayoutBox thumb = new LayoutBox(box.x + inset + Math.round(travel * fraction),
                    box.y + (box.height - diameter) / 2, diameter, diameter);
            // A corner radius of half the diameter draws the thumb as a circle in the passed
            // colour.
            ScenePaintShapes.rounded(target, thumb, clip, color, diameter / 2);
        }
    }
}
