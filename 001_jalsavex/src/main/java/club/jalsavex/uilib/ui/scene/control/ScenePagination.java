/*
 * Builds a pagination row: a summary label that fills the spare width, followed by the previous
 * and next controls. The overloads funnel into the SceneNode form. The command forms first build
 * chevron icon buttons, with fixed default labels when no texts are given.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;

import java.util.Objects;

public final class ScenePagination {
    private ScenePagination(){}
    public static SceneNode create(ScenePageContext page,ReadableSignal<SceneTheme> theme,ReadableSignal<String> summary,SceneCommand previous,SceneCommand next){return create(page,theme,summary,()->"上一页",previous,()->"下一页",next);}
    public static SceneNode create(ScenePageContext page,ReadableSignal<SceneTheme> theme,ReadableSignal<String> summary,ReadableSignal<String> previousText,SceneCommand previous,ReadableSignal<String> nextText,SceneCommand next){Objects.requireNonNull(page).domain().checkWrite();Objects.requireNonNull(summary);return create(page,theme,summary,button(page,theme,SceneIconButton.Symbol.CHEVRON_LEFT,previousText,previous),button(page,theme,SceneIconButton.Symbol.CHEVRON_RIGHT,nextText,next));}
    /**
     * The row owns the appearance scope, so disposing the row also releases what the label and
     * style created.
     */
    public static SceneNode create(ScenePageContext page,ReadableSignal<SceneTheme> theme,ReadableSignal<String> summary,SceneNode previous,SceneNode next){Objects.requireNonNull(page).domain().checkWrite();SceneAppearance style=new SceneAppearance(page,theme);return SceneAppearance.row(4).size(Size.fill(1),Size.natural()).add(style.label(summary,0.8f,true).size(Size.fill(1),Size.natural())).add(Objects.requireNonNull(previous)).add(Objects.requireNonNull(next)).own(style.scope);}
    /**
     * The button size scales with the text em as a square of em × 32 / 14, with a floor of 1. For
     * example, em 14 gives 32 and em 7 gives 16.
     */
    private static SceneNode button(ScenePageContext page,ReadableSignal<SceneTheme> theme,SceneIconButton.Symbol icon,ReadableSignal<String> name,SceneCommand command){return SceneIconButton.create(page,icon,Objects.requireNonNull(name),theme,Objects.requireNonNull(command)).bind(NodeBinding.value(theme,(node,value)->{int size=Math.max(1,Math.round(value.textStyle.logicalEm*32f/14f));node.size(Size.fixed(size),Size.fixed(size));}));}
}
