/*
 * Builds themed scene nodes (labels, titles, icons, buttons, cards, input fields and divider
 * lines) whose colors come from a Palette computed from a SceneTheme signal. The constructor
 * creates a child Owner of the page scope and a computed Palette signal under it. Instance
 * factories read that signal inside suppliers, so their styling is re-evaluated from the current
 * palette. Static button factories build their own owner and palette and attach the owner to the
 * returned node. Flow arranges children with SceneFlowLayout and can center them vertically, and
 * Surface extends it to paint role-based rounded fills, borders, a panel shadow and a focus ring;
 * a Surface must be installed on its node after being set as that node's control.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.edit.SceneCompositionTarget;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneFlowLayout;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.paint.ScenePaintShapes;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.text.FontStyle;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;
import club.jalsavex.uilib.ui.scene.text.TextStyle;
import club.jalsavex.uilib.ui.scene.text.font.UiFontSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** 场景默认外观工厂；统一颜色、容器、按钮和文本节点的基础样式。 */
public class SceneAppearance {
    /**
     * Colors are packed ARGB ints with alpha in the top byte; Palette reads the red, green and
     * blue channels from bits 16, 8 and 0.
     */
    public static final int LIGHT_CANVAS = 0xFFFAFAFA;
    public static final int DARK_CANVAS = 0xFF09090B;
    public static final int CONTROL_RADIUS = 8;
    public static final int CARD_RADIUS = 12;
    public static final int CONTROL_PADDING = 10;
    public static final int GAP = 12;
    public static final int PAGE_PADDING = 28;
    public static final int MODAL_SCRIM = 0x80000000;
    protected final ScenePageContext page;
    public final Owner scope;
    /**
     * Recomputed from the theme signal passed to the constructor and registered under scope; every
     * instance factory reads it lazily rather than capturing a Palette.
     */
    public final ReadableSignal<Palette> colors;

    /** 默认外观角色。 */
    public enum Role { PANEL, CARD, OUTLINE, PRIMARY, GHOST, ENTRY, FIELD }

    /**
     * Only the dark flag chooses between two fixed sets of color constants; the source theme
     * contributes the text styles and is kept for metrics, focus color and motion lookups.
     */
    public static final class Palette {
        /** 来源主题；dark 由其 panel 颜色的亮度判定。 */
        public final SceneTheme source;
        public final boolean dark;
        public final int canvas;
        public final int selected;
        public final int accent;
        /** 错误文本颜色。 */
        public final int error;
        public final TextStyle textStyle;
        /**
         * Base typography used by editorTheme, popupTheme and mappedTheme, while the public
         * textStyle is used by title and the static theme factory.
         */
        private final TextStyle typography;
        public final int background;
        public final int muted;
        public final int surface;
        public final int border;
        public final int text;
        public final int primary;
        public final int onPrimary;
        /** 悬停填充色。 */
        public final int hover;

        /**
         * Dark is not taken from the argument: the chosen preset goes through the main
         * constructor, which derives dark again from its panel luminance.
         */
        public Palette(boolean dark) {
            this(dark ? SceneTheme.dark() : SceneTheme.light());
        }

        public Palette(SceneTheme source) {
            this.source = source;
            this.textStyle = UiFontSources.style(source.textStyle);
            this.typography = UiFontSources.style(source.baseTextStyle());
            // Alpha is masked away, and the weights 299, 587 and 114 sum to 1000, so luminance
            // runs from 0 to 255000 and 128000 sits near the middle. For example, a panel of
            // 0xFF18181B gives 24*299 + 24*587 + 27*114 = 24342, which is below 128000, so the
            // palette is dark.
            int nearestSystemTone = source.panel;
            int luminance =
                    ((nearestSystemTone >>> 16) & 0xFF) * 299
                            + ((nearestSystemTone >>> 8) & 0xFF) * 587
                            + (nearestSystemTone & 0xFF) * 114;
            this.dark = luminance < 128_000;
            this.canvas = dark ? DARK_CANVAS : LIGHT_CANVAS;
            this.selected = dark ? 0xFF27272A : 0xFFE4E4E7;
            this.accent = dark ? 0xFFD4D4D8 : 0xFF52525B;
            this.error = dark ? 0xFFF87171 : 0xFFDC2626;
            this.background = dark ? DARK_CANVAS : 0xFFFFFFFF;
            this.surface = dark ? 0xFF18181B : 0xFFFAFAFA;
            this.border = dark ? 0xFF27272A : 0xFFE4E4E7;
            this.text = dark ? 0xFFFAFAFA : 0xFF18181B;
            this.muted = dark ? 0xFFA1A1AA : 0xFF71717A;
            // Primary mirrors text and onPrimary mirrors background, so primary buttons show
            // inverted colors in both modes.
            this.primary = this.text;
            this.onPrimary = this.background;
            this.hover = dark ? 0xFF27272A : 0xFFF4F4F5;
        }

        /** 编辑器使用的本地主题。 */
        public SceneTheme editorTheme() {
            // Uses typography colored with text and passes true in the same position where
            // mappedTheme passes inheritPadding.
            return source.appearance(typography.withColor(text), 0, 0, 0x409494A3, 0, text,
                    0, muted, primary, onPrimary, 11, 8, true);
        }

        /** 弹层使用的主题：不透明背景与悬停高亮。 */
        SceneTheme popupTheme() {
            return source.appearance(typography.withColor(text), background, 0, hover, selected,
                    muted, border, muted, primary, onPrimary, 11, 8, true);
        }

        /**
         * Differs from defaultTheme only in passing false as the inheritPadding flag to
         * mappedTheme.
         */
        public SceneTheme theme(float textScale, int color, int padding) {
            return mappedTheme(textScale, color, padding, false);
        }

        SceneTheme defaultTheme(float textScale, int color, int padding) {
            return mappedTheme(textScale, color, padding, true);
        }

        private SceneTheme mappedTheme(float textScale, int color, int padding, boolean inheritPadding) {
            // Scales the base em by textScale, so a logical em of 14 at scale 1.4 becomes 19.6,
            // then recolors it; muted, primary and onPrimary come from this palette.
            return source.appearance(
                    typography.withEm(typography.logicalEm * textScale).withColor(color),
                    0, 0, 0, 0,
                    0,
                    0, muted, primary, onPrimary, padding, 8, inheritPadding);
        }
    }

    /**
     * The palette signal is computed under a fresh child of the page scope, which the instance
     * factories later share.
     */
    public SceneAppearance(ScenePageContext page, ReadableSignal<SceneTheme> theme) {
        this.page = page;
        this.scope = page.scope().child();
        this.colors = page.domain().computed(scope, () -> new Palette(theme.get()));
    }

    /**
     * A column fills its parent's width and takes its natural height; the gap is passed straight
     * to the node.
     */
    public static SceneNode column(int gap) {
        return new SceneNode().size(Size.fill(1), Size.natural()).gap(gap);
    }

    public static SceneNode row(int gap) {
        // A row is a column switched to the ROW axis, with a centered Flow control that lays
        // children out and centers them vertically.
        return column(gap).axis(SceneNode.Axis.ROW).control(new Flow(true));
    }

    public SceneNode label(ReadableSignal<String> text, float scale, boolean muted) {
        // The muted flag and scale are fixed at creation, but the color is read from colors on
        // each evaluation, so it follows theme changes.
        return SceneLabel.create(page, text, () -> colors.get().theme(scale, muted ? colors.get().muted : colors.get().text, 0));
    }

    public SceneNode error(ReadableSignal<String> text) {
        // A null message is shown as an empty string, and the binding hides the label whenever the
        // message is null or empty.
        return SceneLabel.create(page, () -> text.get() == null ? "" : text.get(),
                        () -> colors.get().theme(0.9F, colors.get().error, 0))
                .bind(NodeBinding.value(() -> text.get() != null && !text.get().isEmpty(), SceneNode::visible));
    }

    public SceneNode ellipsis(ReadableSignal<String> text, float scale, boolean muted) {
        return SceneLabel.create(page, text,
                () -> colors.get().theme(scale, muted ? colors.get().muted : colors.get().text, 0),
                SceneTextPolicy.ELLIPSIS_SINGLE_LINE);
    }

    public SceneNode title(String value) {
        // The base theme is scaled to 1.4, but its text style is then replaced by textStyle (not
        // typography) scaled 1.4 with weight 600 and the text color.
        return SceneLabel.create(page, () -> value, () -> colors.get().theme(1.4F, colors.get().text, 0)
                .withTextStyle(colors.get().textStyle.withEm(colors.get().textStyle.logicalEm * 1.4F)
                        .withColor(colors.get().text)
                        .withFontStyle(new FontStyle(600, FontStyle.Posture.NORMAL))));
    }

    public SceneNode icon(SceneIconButton.Symbol symbol) {
        // Size follows the theme: the source em times 1.25, rounded, gives a square node, so an em
        // of 16 yields 20 by 20.
        return SceneIconButton.graphic(page, () -> symbol, () -> colors.get().theme(1, colors.get().muted, 0))
                .bind(NodeBinding.value(() -> Math.round(colors.get().source.textStyle.logicalEm * 1.25F),
                        (node, size) -> node.size(Size.fixed(size), Size.fixed(size))));
    }

    public SceneNode action(String text, SceneIconButton.Symbol icon, Runnable action, Role role) {
        // Each String overload wraps its text in a constant supplier and forwards, ending in the
        // ReadableSignal overloads below.
        return action(() -> text, icon, action, role);
    }

    public SceneNode action(String text, SceneIconButton.Symbol icon, Runnable action, Role role,
            SceneTextPolicy textPolicy) {
        return action(() -> text, icon, action, role, textPolicy);
    }

    public SceneNode action(String text, SceneIconButton.Symbol icon, SceneCommand command, Role role) {
        return action(() -> text, icon, command, role);
    }

    public SceneNode action(String text, SceneIconButton.Symbol icon, SceneCommand command, Role role,
            SceneTextPolicy textPolicy) {
        return action(() -> text, icon, command, role, textPolicy);
    }

    public SceneNode action(ReadableSignal<String> text, SceneIconButton.Symbol icon, Runnable action, Role role) {
        // Overloads without a text policy default to WRAP.
        return action(text, icon, action, role, SceneTextPolicy.WRAP);
    }

    public SceneNode action(ReadableSignal<String> text, SceneIconButton.Symbol icon, Runnable action, Role role,
            SceneTextPolicy textPolicy) {
        // A null icon is passed as a null supplier rather than a supplier returning null.
        return SceneButton.createModern(page, text, colors, action, role, icon == null ? null : () -> icon,
                textPolicy);
    }

    public SceneNode action(ReadableSignal<String> text, SceneIconButton.Symbol icon, SceneCommand command, Role role) {
        return action(text, icon, command, role, SceneTextPolicy.WRAP);
    }

    public SceneNode action(ReadableSignal<String> text, SceneIconButton.Symbol icon, SceneCommand command, Role role,
            SceneTextPolicy textPolicy) {
        // Command variants build the Runnable form around command::tryExecute, then hand the node
        // and command to SceneControlBindings.command.
        return SceneControlBindings.command(
                action(text, icon, command::tryExecute, role, textPolicy), command);
    }


    /**
     * 自定义内容按钮：content 为按钮内的完整内容子树。
     */
    public SceneNode action(ReadableSignal<String> name, SceneNode content, Runnable action, Role role,
            ReadableSignal<Boolean> selected) {
        // Uses the caller's content subtree in place of generated text and icon; name and selected
        // are passed to the button as they are.
        return SceneButton.createModern(page, name, content, colors, action, role, selected);
    }

    public SceneNode action(ReadableSignal<String> name, SceneNode content, SceneCommand command, Role role,
            ReadableSignal<Boolean> selected) {
        return SceneControlBindings.command(
                action(name, content, command::tryExecute, role, selected), command);
    }
    public SceneNode vectorAction(ReadableSignal<String> name, ReadableSignal<SceneVector.Model> model, Runnable action) {
        // Without a selected signal the action is treated as never selected.
        return vectorAction(name, model, action, () -> false);
    }

    public SceneNode vectorAction(ReadableSignal<String> name, ReadableSignal<SceneVector.Model> model, Runnable action,
            ReadableSignal<Boolean> selected) {
        return SceneVectorAction.create(page, name, model, colors, action, selected);
    }

    public SceneNode vectorAction(ReadableSignal<String> name, ReadableSignal<SceneVector.Model> model, SceneCommand command) {
        return vectorAction(name, model, command, () -> false);
    }

    public SceneNode vectorAction(ReadableSignal<String> name, ReadableSignal<SceneVector.Model> model, SceneCommand command,
            ReadableSignal<Boolean> selected) {
        // The command is checked first because its method reference is taken on the next line.
        Objects.requireNonNull(command, "动作命令");
        return SceneControlBindings.command(vectorAction(name, model, command::tryExecute, selected), command);
    }
    /**
     * Builds a standalone default theme from a fresh Palette with 15-unit text; it needs no page
     * or signals.
     */
    public static SceneTheme theme(boolean dark) {
        Palette p = new Palette(dark);
        return SceneTheme.defaults(p.textStyle.withEm(15.0F).withColor(p.text), p.background,
                p.surface, p.hover, p.selected, p.accent, p.surface,
                p.muted, p.primary, p.onPrimary, 10, 12);
    }

    public static SceneNode button(ScenePageContext page, ReadableSignal<String> text, ReadableSignal<SceneTheme> theme, Runnable action, Role role) {
        return button(page, text, theme, action, role, SceneTextPolicy.WRAP);
    }

    public static SceneNode button(ScenePageContext page, ReadableSignal<String> text, ReadableSignal<SceneTheme> theme, Runnable action, Role role,
            SceneTextPolicy textPolicy) {
        // Each static button gets its own owner under the page scope; own ties it to the returned
        // node, so the palette computed here lives with that button.
        Owner owner = page.scope().child();
        ReadableSignal<Palette> colors = page.domain().computed(owner, () -> new Palette(theme.get()));
        return SceneButton.createModern(page, text, colors, action, role, null, textPolicy).own(owner);
    }

    public static SceneNode button(ScenePageContext page, ReadableSignal<String> text, ReadableSignal<SceneTheme> theme,
            SceneCommand command, Role role) {
        return button(page, text, theme, command, role, SceneTextPolicy.WRAP);
    }

    public static SceneNode button(ScenePageContext page, ReadableSignal<String> text, ReadableSignal<SceneTheme> theme,
            SceneCommand command, Role role, SceneTextPolicy textPolicy) {
        return SceneControlBindings.command(
                button(page, text, theme, command::tryExecute, role, textPolicy), command);
    }

    /** 静态版本的自定义内容按钮，配色随 theme 计算。 */
    public static SceneNode button(ScenePageContext page, ReadableSignal<String> name, SceneNode content,
            ReadableSignal<SceneTheme> theme, Runnable action, Role role,
            ReadableSignal<Boolean> selected) {
        Owner owner = page.scope().child();
        ReadableSignal<Palette> colors = page.domain().computed(owner, () -> new Palette(theme.get()));
        return SceneButton.createModern(page, name, content, colors, action, role, selected).own(owner);
    }

    public static SceneNode button(ScenePageContext page, ReadableSignal<String> name, SceneNode content,
            ReadableSignal<SceneTheme> theme, SceneCommand command, Role role,
            ReadableSignal<Boolean> selected) {
        return SceneControlBindings.command(
                button(page, name, content, theme, command::tryExecute, role, selected), command);
    }

    public SceneNode card(SceneNode content) {
        // A CARD surface has no target, so fill never sees hover, press or focus; enabled()
        // returns true for a null target.
        Surface surface = new Surface(colors, Role.CARD, null, () -> false);
        SceneNode node = column(0).control(surface).add(content);
        // install runs after control(surface) so the motion and bindings attach to the node that
        // already carries this surface.
        surface.install(node);
        return node;
    }

    /** 以给定背景信号填充的卡片。 */
    public SceneNode card(SceneNode content, ReadableSignal<Integer> background) {
        // The background signal is required up front, and fill also fails if the signal later
        // yields null.
        Surface surface = new Surface(colors, Role.CARD, null, () -> false, null,
                Objects.requireNonNull(background, "卡片背景来源"));
        SceneNode node = column(0).control(surface).add(content);
        surface.install(node);
        return node;
    }

    public SceneNode field(SceneNode editor) {
        SceneNode node = column(0).size(Size.fill(1), Size.natural()).add(editor);
        // SceneFieldPaint.take may hand back a custom decoration for this editor; without one the
        // field theme falls back to the palette's source theme.
        SceneFieldPaint decoration = SceneFieldPaint.take(editor, node);
        ReadableSignal<SceneTheme> fieldTheme = decoration == null ? (() -> colors.get().source)
                : decoration.theme();
        /* 横向滚动条仅在编辑器位于 field 内时出现，两侧各留与 field 圆角半径等宽的留白。 */
        node.add(row(0).size(Size.fill(1), Size.natural()).bind(NodeBinding.repeat(
                () -> {
                    // Reading the interaction revision makes the repeat list re-evaluate after
                    // interactions, so containment is checked again.
                    page.runtime().interactionRevision().get();
                    // One element means the scrollbar row exists and an empty list removes it; the
                    // Boolean value also serves as the key.
                    return SceneFieldPaint.contains(node, editor)
                            ? Collections.singletonList(Boolean.TRUE) : Collections.emptyList();
                },
                value -> value,
                value -> {
                    // The scrollbar scrolls the editor along the row axis and takes its colors
                    // from the palette on each evaluation.
                    SceneNode scrollbar = SceneScrollbar.create(page,
                            SceneScrollViewport.of(page, editor, SceneNode.Axis.ROW),
                            () -> new SceneScrollbar.Options().dimensions(4, 24, 1)
                                    .colors(0, colors.get().border, colors.get().muted),
                            () -> colors.get().editorTheme()).size(Size.fill(1), Size.natural());
                    return row(0).size(Size.fill(1), Size.natural())
                            .add(fieldGutter(fieldTheme)).add(scrollbar).add(fieldGutter(fieldTheme));
                })));
        // With no decoration, this FIELD surface builds its own default frame; the editor is the
        // target for hover, press and focus.
        Surface surface = new Surface(colors, Role.FIELD, editor, () -> false, decoration);
        node.control(surface);
        surface.install(node);
        return node;
    }

    /** 滚动条两侧的留白：宽为 field 圆角半径、高为 0。 */
    private static SceneNode fieldGutter(ReadableSignal<SceneTheme> theme) {
        // Starts at zero size so it takes no space until the theme binding sets its width to the
        // field radius.
        return new SceneNode().size(Size.fixed(0), Size.fixed(0))
                .bind(NodeBinding.value(theme, (node, app) -> node.size(
                        Size.fixed(app.metrics(SceneControlMetrics.Kind.FIELD).radius),
                        Size.fixed(0))));
    }

    public SceneNode line() {
        // A 1-pixel full-width rule whose background follows the palette border color.
        return column(0).size(Size.fill(1), Size.fixed(1)).bind(NodeBinding.value(colors, (n, p) -> n.background(p.border)));
    }

    /**
     * Delegates layout to SceneFlowLayout and paints nothing itself, so subclasses such as Surface
     * add the visuals.
     */
    static class Flow implements SceneControl {
        final boolean centered;
        public Flow() { this(false); }
        public Flow(boolean centered) { this.centered = centered; }
        /**
         * Without a child measurer there is nothing to lay out, so the size is reported as zero.
         */
        @Override public MeasuredSize measure(SceneNode n, Constraints c, SceneTextMeasurer t) { return new MeasuredSize(0, 0); }
        @Override public MeasuredSize measure(SceneNode n, Constraints c, SceneTextMeasurer t, SceneChildMeasurer es) { return SceneFlowLayout.measure(n, c, es); }
        @Override public ChildPlacements arrange(SceneNode n, LayoutBox b, SceneChildMeasurer es) {
            ChildPlacements flow = SceneFlowLayout.arrange(n, b, es);
            if (!centered) return flow;
            List<ChildPlacements.Entry> result = new ArrayList<>();
            for (ChildPlacements.Entry entry : flow.entries()) {
                LayoutBox box = entry.relativeBox;
                // Only y is replaced: y = padding + max(0, (height - 2 * padding - childHeight) /
                // 2). For a box 40 high with padding 10 and a child 14 high, y = 10 + (40 - 20 -
                // 14) / 2 = 13; a child taller than the content area stays at the top padding.
                result.add(new ChildPlacements.Entry(entry.child, new LayoutBox(box.x,
                        n.padding() + Math.max(0, (b.height - n.padding() * 2 - box.height) / 2),
                        box.width, box.height)));
            }
            return new ChildPlacements(result);
        }
        @Override public void paint(SceneNode n, SceneGeometryView g, PaintPlanBuilder p) { }
    }

    /**
     * Holds the colors, role, target and optional decoration used to paint one node; fill changes
     * pass through SceneControlMotion before painting.
     */
    static class Surface extends Flow {
        private final ReadableSignal<Palette> colors;
        private final ReadableSignal<Boolean> selected;
        private final ReadableSignal<Integer> background;
        private final SceneNode target;
        private final Role role;
        private final SceneControlMotion motion = new SceneControlMotion();
        private final SceneFieldPaint decoration;
        private final SceneFieldPaint.Frame fieldFrame;
        /**
         * Written by the palette binding set up in install, and read when the default field frame
         * is prepared.
         */
        private int fieldRadius;

        public Surface(ReadableSignal<Palette> colors, Role role, SceneNode target, ReadableSignal<Boolean> selected) {
            this(colors, role, target, selected, null);
        }

        Surface(ReadableSignal<Palette> colors, Role role, SceneNode target,
                ReadableSignal<Boolean> selected, SceneFieldPaint decoration) {
            this(colors, role, target, selected, decoration, null);
        }

        Surface(ReadableSignal<Palette> colors, Role role, SceneNode target,
                ReadableSignal<Boolean> selected, SceneFieldPaint decoration,
                ReadableSignal<Integer> background) {
            this.background = background;
            this.colors = colors;
            this.role = role;
            this.target = target;
            this.selected = selected;
            this.decoration = decoration;
            /* 没有自定义装饰的 FIELD 使用默认边框绘制。 */
            this.fieldFrame = role == Role.FIELD && decoration == null
                    ? new SceneFieldPaint.Frame() : null;
        }

        /**
         * Only a default field frame needs the radius binding, and only surfaces without a
         * decoration get animated fill; decorated fields paint through the decoration instead.
         */
        void install(SceneNode node) {
            if (fieldFrame != null) {
                node.bind(NodeBinding.value(colors, (n, p) ->
                        fieldRadius = p.source.metrics(SceneControlMetrics.Kind.FIELD).radius));
            }
            if (decoration == null) {
                motion.install(node, () -> colors.get().source.feedbackMotion,
                        this::fill);
            }
        }
        @Override
        public List<ReadableSignal<?>> paintDependencies(SceneNode n) {
            // Lists the signals whose changes should repaint this surface; the custom background
            // or the decoration theme is added when present.
            if (background != null) return Arrays.asList(colors, selected, background);
            return decoration == null
                    ? Arrays.asList(colors, selected)
                    : Arrays.asList(colors, selected, decoration.theme());
        }
        /** 目标控件是否持有焦点；带输入组合的 FIELD 以实际焦点为准。 */
        private boolean focused() {
            // A missing target, or one not yet attached to a runtime, counts as unfocused.
            if (target == null || target.runtime() == null) return false;
            if (role == Role.FIELD && target.control() instanceof SceneCompositionTarget) {
                // Composition-capable field editors use real focus equality instead of focus
                // visibility.
                return target.runtime().focusRouter().focused().get() == target;
            }
            // Other fields check the runtime's semantic focus target for the editor, while other
            // roles check the target itself.
            SceneNode focus = role == Role.FIELD ? target.runtime().semanticFocusTarget(target) : target;
            return focus != null && target.runtime().focusRouter().focusVisible(focus);
        }
        @Override
        public void preparePaint(SceneNode node, SceneGeometryView geometry, SceneTextMeasurer text, long revision) {
            // A decoration prepares itself; the default frame is prepared only while the editor
            // sits inside this node, with its border turning muted when focused.
            if (decoration != null) {
                decoration.prepare(node, geometry);
            } else if (fieldFrame != null && SceneFieldPaint.contains(node, target)) {
                Palette p = colors.get();
                fieldFrame.prepare(geometry.get(node), geometry,
                        fieldRadius, motion.color(fill(node)), focused() ? p.muted : p.border);
            }
        }
        /**
         * Walks from the target up through its ancestors, so any disabled ancestor disables the
         * surface; a null target counts as enabled.
         */
        private boolean enabled() { for (SceneNode at = target; at != null; at = at.parent()) if (!at.enabled()) return false; return true; }
        /**
         * Fill is decided in order: base color by role, card override, selected entry, then hover
         * or press, then the disabled fallback. For example, a hovered enabled PRIMARY gives
         * muted, and any disabled surface gives surface.
         */
        int fill(SceneNode node) {
            Palette p = colors.get(); boolean on = enabled();
            SceneNode hit = target != null && target.runtime() != null
                    ? target.runtime().pointerRouter().hoverTarget().get() : null;
            boolean hover = false;
            // Hover counts when the hover target is the target itself or any node beneath it.
            for (SceneNode at = hit; at != null; at = at.parent()) if (at == target) { hover = true; break; }
            boolean pressed = target != null && target.runtime() != null && target.runtime().pressed(target);
            int fill = role == Role.PRIMARY ? p.primary : role == Role.GHOST || role == Role.ENTRY ? 0 : p.background;
            if (role == Role.CARD) {
                if (background != null) fill = Objects.requireNonNull(background.get(), "卡片背景");
                else if (node.background() >>> 24 != 0) fill = node.background();
            }
            if (role == Role.ENTRY && selected.get()) fill = p.hover;
            /* 悬停在目标或其子节点上、或按下时改用高亮色。 */
            if ((hover || pressed) && on) fill = role == Role.PRIMARY ? p.muted : p.hover;
            return on ? fill : p.surface;
        }
        /**
         * Exactly one painter runs: the decoration, the default field frame (only while the editor
         * is contained), or the rounded swatch with the animated fill.
         */
        @Override public void paint(SceneNode n, SceneGeometryView geometry, PaintPlanBuilder paint) {
            if (decoration != null) decoration.paint(n, paint);
            else if (fieldFrame != null) {
                if (SceneFieldPaint.contains(n, target)) fieldFrame.paint(paint);
            } else paint(n, geometry, paint, motion.color(fill(n)));
        }
        /**
         * Draws an outer rounded rectangle in edge, then one inset by 1 pixel on each side in
         * fill, so a differing edge shows as a 1-pixel border.
         */
        void paint(SceneNode n, SceneGeometryView geometry, PaintPlanBuilder swatchPaint, int animatedFill) {
            SceneGeometryView.Entry e = geometry.get(n);
            if (e == null) return;
            Palette p = colors.get();
            boolean focused = focused();
            // Edge starts equal to the fill, so roles not listed below draw no visible border.
            int edge = animatedFill, fill = edge;
            if (role == Role.OUTLINE || role == Role.FIELD || role == Role.PANEL || role == Role.CARD) {
                edge = p.border;
            }
            /* PANEL 外围叠画几圈半透明圆角矩形作为阴影。 */
            if (role == Role.PANEL) {
                // Three passes with spread 6, 4 and 2; each box grows by spread on the sides,
                // starts spread/2 above and ends 1.5 spread below, so spread 6 extends 3 above and
                // 9 below, pushing the shadow downward.
                for (int spread = 6; spread >= 2; spread -= 2) {
                    ScenePaintShapes.rounded(swatchPaint, new LayoutBox(e.box.x - spread, e.box.y - spread / 2,
                            e.box.width + spread * 2, e.box.height + spread * 2), e.clip, 0x08000000,
                            p.source.metrics(SceneControlMetrics.Kind.PANEL).radius + spread);
                }
            }
            // Panels and cards use their own metric radii, and every other role uses the modern
            // button radius.
            int radius = p.source.metrics(role == Role.PANEL ? SceneControlMetrics.Kind.PANEL
                    : role == Role.CARD ? SceneControlMetrics.Kind.CARD
                    : SceneControlMetrics.Kind.MODERN_BUTTON).radius;
            ScenePaintShapes.rounded(swatchPaint, e.box, e.clip, edge, radius);
            // The inner width and height are clamped at zero, and the radius is one less so the
            // inner curve follows the outer one.
            ScenePaintShapes.rounded(swatchPaint, new LayoutBox(e.box.x + 1, e.box.y + 1,
                    Math.max(0, e.box.width - 2), Math.max(0, e.box.height - 2)), e.clip, fill, radius - 1);
            /* 持有焦点时绘制焦点环。 */
            if (focused) {
                // The ring uses the theme's focus color and the same radius as the surface
                // outline.
                SceneControlPaint.focus(swatchPaint, e.box, e.clip, p.source.focus, radius);
            }
        }
    }

}
