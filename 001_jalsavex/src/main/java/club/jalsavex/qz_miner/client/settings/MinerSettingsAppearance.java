/*
 * Extends the shared scene appearance with two helpers for the miner settings page: a titled
 * section column and a text-only action button. Both build on the inherited column, label and
 * action methods.
 */
package club.jalsavex.qz_miner.client.settings;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.control.SceneAppearance;
import club.jalsavex.uilib.ui.scene.control.SceneCommand;
import club.jalsavex.uilib.ui.scene.control.SceneIconButton;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

/** 精矿设置页面共用的外观：分组标题与说明、按钮。 */
public final class MinerSettingsAppearance extends SceneAppearance {
    private final ScenePageContext context;
    public MinerSettingsAppearance(ScenePageContext context) { super(context, context.theme()); this.context = context; }
    public SceneNode group(ReadableSignal<String> title, ReadableSignal<String> description) {
        // The title uses scale 1. The description uses scale 0.86 with the flag set, the same
        // pairing the object group editor uses for its mode caption.
        SceneNode node = column(12).size(Size.fill(1), Size.natural());
        node.add(label(title, 1f, false));
        node.add(label(description, 0.86f, true));
        return node;
    }

    public SceneNode button(ReadableSignal<String> label, SceneCommand command, Role role) {
        // Casting null to Symbol selects the icon-symbol overload of action, so the button carries
        // only its label.
        return action(label, (SceneIconButton.Symbol) null, command, role);
    }
}
