/*
 * Builds a three-state checkbox on SceneSymbolControl. The overloads default the label to visible
 * and the policy to WRAP, then pass a Control and a click action to SceneSymbolControl.node.
 * Control derives two animated progress signals from the state, one for CHECKED and one for MIXED.
 * It paints the box outline with a check mark and a minus sign whose alpha follows those signals.
 * Its semantics expose the checkbox role with checked and mixed flags read from the same state.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.motion.SceneMotion;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/** 支持未选中、选中和混合三态的复选框。 */
public final class SceneCheckBox {
    /**
     * MIXED is reported to semantics as mixed and not checked.
     */
    public enum State { UNCHECKED, CHECKED, MIXED }

    private SceneCheckBox() {
    }

    public static SceneNode create(ScenePageContext page, ReadableSignal<State> state,
                                   ReadableSignal<String> label, ReadableSignal<SceneTheme> theme,
                                   Consumer<Boolean> onChange) {
        return create(page, state, label, theme, onChange, true);
    }

    public static SceneNode create(ScenePageContext page, ReadableSignal<State> state,
                                   ReadableSignal<String> label, ReadableSignal<SceneTheme> theme,
                                   Consumer<Boolean> onChange, SceneTextPolicy policy) {
        return create(page, state, label, theme, onChange, true, policy);
    }

    public static SceneNode create(ScenePageContext page, ReadableSignal<State> state,
                                   ReadableSignal<String> label, ReadableSignal<SceneTheme> theme,
                                   Consumer<Boolean> onChange, boolean labelVisible) {
        return create(page, state, label, theme, onChange, labelVisible, SceneTextPolicy.WRAP);
    }

    public static SceneNode create(ScenePageContext page, ReadableSignal<State> state,
                                   ReadableSignal<String> label, ReadableSignal<SceneTheme> theme,
                                   Consumer<Boolean> onChange, boolean labelVisible,
                                   SceneTextPolicy policy) {
        // Both are checked at creation, so a missing state or callback fails here rather than on
        // the first click or paint.
        Objects.requireNonNull(state);
        Objects.requireNonNull(onChange);
        // The click passes true unless the current state is CHECKED: clicking UNCHECKED or MIXED
        // asks for checked, and clicking CHECKED asks for unchecked. The state signal is only read
        // here, so the new state must come from whoever handles onChange. A null state at click
        // time throws.
        return SceneSymbolControl.node(page, label, new Control(theme, labelVisible, state, policy),
                () -> onChange.accept(Objects.requireNonNull(state.get(), "复选状态")
                        != State.CHECKED));
    }

    private static final class Control extends SceneSymbolControl {
        private final ReadableSignal<State> state;
        /**
         * Set in installPresentation and read by symbol, so painting depends on
         * installPresentation having run first.
         */
        private ReadableSignal<Float> check;
        private ReadableSignal<Float> mixed;

        Control(ReadableSignal<SceneTheme> theme, boolean labelVisible,
                ReadableSignal<State> state, SceneTextPolicy policy) {
            super(theme, labelVisible, policy);
            this.state = state;
        }

        @Override
        void installPresentation(SceneNode node) {
            // The target is 1 when CHECKED and 0 otherwise; SceneControlMotion.progress drives the
            // animated value toward it using the theme.
            check = SceneControlMotion.progress(node, theme,
                    () -> Objects.requireNonNull(state.get(), "复选状态") == State.CHECKED
                            ? 1F : 0F, false);
            // Same pattern for MIXED, so switching between CHECKED and MIXED fades one mark out
            // while the other fades in.
            mixed = SceneControlMotion.progress(node, theme,
                    () -> Objects.requireNonNull(state.get(), "复选状态") == State.MIXED
                            ? 1F : 0F, false);
        }

        @Override
        public SceneSemantics semantics(SceneNode node) {
            State value = Objects.requireNonNull(state.get(), "复选状态");
            return super.semantics(node).toBuilder().role(SceneSemantics.Role.CHECKBOX)
                    .checked(value == State.CHECKED).mixed(value == State.MIXED).build();
        }

        @Override
        public List<ReadableSignal<?>> paintDependencies(SceneNode node) {
            // Repainting is keyed to theme and state changes.
            return Arrays.asList(theme, state);
        }

        @Override
        void symbol(LayoutBox bounds, PaintPlanBuilder paint, LayoutBox clip, int color,
                    boolean enabled) {
            // The box outline is always drawn at full color. The two marks are overlaid with alpha
            // clamped to [0,1], so a progress value of 1.2 draws as 1 and -0.1 draws as 0.
            SceneIconGlyph.paint(SceneIconButton.Symbol.CHECK_BOX, bounds, paint, clip, color);
            SceneIconGlyph.paint(SceneIconButton.Symbol.CHECK, bounds, paint, clip,
                    SceneMotion.alpha(color, Math.max(0F,
                            Math.min(1F, check.get()))));
            SceneIconGlyph.paint(SceneIconButton.Symbol.MINUS, bounds, paint, clip,
                    SceneMotion.alpha(color, Math.max(0F,
                            Math.min(1F, mixed.get()))));
        }
    }
}
