/*
 * Builds icon buttons and bare icon graphics from a Symbol that is either fixed or read from a
 * signal. The fixed-symbol overloads wrap the value in a constant lambda signal and delegate to
 * the signal overloads. The command overloads use the command's tryExecute as the click action and
 * then pass the finished node and command to SceneControlBindings. Node building is left to
 * SceneSymbolControl, while the private Control re-reads the symbol when it paints and hands the
 * drawing to SceneIconGlyph.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * 非文本可聚焦控件。
 * 图标被绘制为多子像素覆盖，并携带 clip 提交。
 */
public final class SceneIconButton {

    /**
     * Each constant is drawn by a shape in SceneIconGlyph.path, and its ordinal is part of that
     * class's raster cache key.
     */
    public enum Symbol {
        STAR,
        STAR_FILLED,
        ARCHIVE,
        MAIL,
        MAIL_OPEN,
        SEARCH,
        CLOSE,
        CHEVRON_LEFT,
        CHEVRON_RIGHT,
        INBOX,
        ALL_MAIL,
        THEME,
        SORT,
        CHECK,
        MINUS,
        CHECK_BOX,
        TAG,
        PEOPLE,
        MENU,
        SLIDERS,
        FILE,
        MONITOR,
        FOLDER,
        CHEVRON_DOWN
    }

    private SceneIconButton() {}

    public static SceneNode create(
        ScenePageContext page,
        Symbol symbol,
        ReadableSignal<String> accessibleName,
        ReadableSignal<SceneTheme> theme,
        Runnable action
    ) {
        // A null symbol is rejected now; inside the lambda it would only fail later, when the icon
        // is painted.
        Objects.requireNonNull(symbol);
        return create(page, () -> symbol, accessibleName, theme, action);
    }

    public static SceneNode create(
        ScenePageContext page,
        ReadableSignal<Symbol> symbol,
        ReadableSignal<String> accessibleName,
        ReadableSignal<SceneTheme> theme,
        Runnable action
    ) {
        return SceneSymbolControl.node(page, accessibleName, new Control(theme, symbol), action);
    }

    public static SceneNode create(
        ScenePageContext page,
        Symbol symbol,
        ReadableSignal<String> accessibleName,
        ReadableSignal<SceneTheme> theme,
        SceneCommand command
    ) {
        Objects.requireNonNull(symbol);
        return create(page, () -> symbol, accessibleName, theme, command);
    }

    public static SceneNode create(
        ScenePageContext page,
        ReadableSignal<Symbol> symbol,
        ReadableSignal<String> accessibleName,
        ReadableSignal<SceneTheme> theme,
        SceneCommand command
    ) {
        Objects.requireNonNull(command,"命令");
        // The inner create gets the command's tryExecute as its action, and the resulting node is
        // then bound to the command.
        return SceneControlBindings.command(create(page, symbol, accessibleName, theme, command::tryExecute), command);
    }
    /** 创建不带动作的图标图形节点. */
    public static SceneNode graphic(
        ScenePageContext page,
        ReadableSignal<Symbol> symbol,
        ReadableSignal<SceneTheme> theme
    ) {
        // This path passes no accessible name and no action, so the node only draws the icon.
        return SceneSymbolControl.graphic(page, new Control(theme, symbol));
    }

    private static final class Control extends SceneSymbolControl {
        private final ReadableSignal<Symbol> shape;

        Control(ReadableSignal<SceneTheme> theme, ReadableSignal<Symbol> shape) {
            super(theme, false);
            this.shape = Objects.requireNonNull(shape);
        }

        @Override
        public List<ReadableSignal<?>> paintDependencies(SceneNode node) {
            // Listing the inherited theme signal and the symbol signal means a change to either
            // one triggers a repaint.
            return Arrays.asList(theme, shape);
        }

        @Override
        void symbol(LayoutBox full, PaintPlanBuilder target, LayoutBox clip, int colour, boolean enabled) {
            // The symbol is read at paint time, so a signal change shows on the next paint; a null
            // symbol fails with a message.
            SceneIconGlyph.paint(Objects.requireNonNull(shape.get(), "图标标记"), full, target, clip, colour);
        }
    }
}
