/*
 * Connects a node to the tooltip coordinator: activation registers an entry, watches hover on the
 * node and rebuilds the entry's hint from the content, options and theme signals, requesting a
 * repaint each time. Closing undoes the three in turn: observation, hover interest, then the
 * registry entry.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.reactive.Observation;
import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.control.SceneTheme;
import club.jalsavex.uilib.ui.scene.control.SceneTooltip;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.Objects;

final class TooltipBinding implements NodeBinding {
    private final ReadableSignal<SceneTooltip.Content> content;
    private final ReadableSignal<SceneTooltip.Options> options;
    private final ReadableSignal<SceneTheme> theme;

    TooltipBinding(
            ReadableSignal<SceneTooltip.Content> content,
            ReadableSignal<SceneTooltip.Options> options,
            ReadableSignal<SceneTheme> theme
    ) {
        // All three signals are required, so a null one fails at construction.
        this.content = Objects.requireNonNull(content);
        this.options = Objects.requireNonNull(options);
        this.theme = Objects.requireNonNull(theme);
    }

    @Override
    public BindingActivation activate(SceneRuntime runtime, SceneNode node, Owner owner) {
        SceneTooltipCoordinator.Entry entry = runtime.tooltips().register(node);
        ScenePointerRouter.HoverInterest interest = runtime.pointerRouter()
                .observeHover(node, () -> runtime.invalidateBinding(node));
        Observation observation = runtime.domain().observe(owner, () -> {
            // The hint is replaced whole on each run, so the coordinator never sees a partly
            // updated one.
            entry.hint = new SceneTooltip.Hint(content.get(), options.get(), theme.get());
            runtime.invalidatePaint();
        }, () -> runtime.invalidateBinding(node));
        return new BindingActivation() {
            @Override
            public void refresh() {
                observation.refresh();
            }

            @Override
            public void close() {
                observation.close();
                interest.close();
                runtime.tooltips().remove(entry);
            }
        };
    }
}
