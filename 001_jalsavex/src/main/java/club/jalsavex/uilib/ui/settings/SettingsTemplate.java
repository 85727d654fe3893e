/*
 * A fluent builder collects sections, footer and header actions, labels, a close callback and
 * optional feedback and aside providers, then turns them all into one settings scene tree when
 * create runs. build calls create and mounts the result as owned by the page. Each section yields
 * a rail entry, a select option and a content column that is revealed only while the shared
 * selected signal holds its id. Navigating sets that signal and scrolls the content back to the
 * top. Below a width threshold, compact mode hides the rail and shows the select. create reads the
 * collected lists while it builds, so configuration belongs before it.
 */
package club.jalsavex.uilib.ui.settings;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.control.SceneAppearance;
import club.jalsavex.uilib.ui.scene.control.SceneCommand;
import club.jalsavex.uilib.ui.scene.control.SceneControlMetrics;
import club.jalsavex.uilib.ui.scene.control.SceneIconButton;
import club.jalsavex.uilib.ui.scene.control.SceneScrollArea;
import club.jalsavex.uilib.ui.scene.control.SceneScrollViewport;
import club.jalsavex.uilib.ui.scene.control.SceneSelect;
import club.jalsavex.uilib.ui.scene.control.SceneTheme;
import club.jalsavex.uilib.ui.scene.host.ScenePage;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.SceneLayouts;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.motion.ScrollMotionOptions;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.text.FontStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

/** 组织具名分类、动态内容、错误反馈和屏幕自适应布局的设置框架模板。 */
public final class SettingsTemplate implements ScenePage {
    private final ReadableSignal<String> title;
    /**
     * These defaults let create work with only a title: an empty description and notice, fixed
     * close and selector labels, and a close callback that does nothing.
     */
    private ReadableSignal<String> description = () -> "";
    private ReadableSignal<String> notice = () -> "";
    private ReadableSignal<String> closeLabel = () -> "关闭";
    private ReadableSignal<String> sectionLabel = () -> "设置分类";
    private Runnable close = () -> {
    };
    private final List<Section> sections = new ArrayList<>();
    private final List<Action> actions = new ArrayList<>();
    private final List<HeaderAction> headerActions = new ArrayList<>();
    /**
     * If theme is null, create falls back to context.theme(). If feedback or aside is null, that
     * region is left out.
     */
    private ReadableSignal<SceneTheme> theme;
    private Function<ScenePageContext, SceneNode> feedback;
    private Function<ScenePageContext, SceneNode> aside;

    /**
     * 创建设置框架定义，并绑定当前页面任务标题。
     */
    public SettingsTemplate(ReadableSignal<String> title) {
        this.title = Objects.requireNonNull(title, "title");
    }

    /**
     * 设置页面说明，当前分类没有说明时显示。
     */
    public SettingsTemplate description(ReadableSignal<String> value) {
        description = Objects.requireNonNull(value, "description");
        return this;
    }

    /**
     * 添加无补充说明的默认设置分类。
     */
    public SettingsTemplate section(String id, ReadableSignal<String> title,
                                    Function<ScenePageContext, SceneNode> content) {
        // The short form adds a section with an empty description, the SLIDERS icon and no
        // annotation.
        return section(id, title, () -> "", SceneIconButton.Symbol.SLIDERS, content);
    }

    /**
     * 绑定设置框架使用的完整应用主题。
     */
    public SettingsTemplate theme(ReadableSignal<SceneTheme> value) {
        theme = Objects.requireNonNull(value, "theme");
        return this;
    }

    /**
     * 添加带独立说明和图标的设置分类。
     */
    public SettingsTemplate section(String id, ReadableSignal<String> title,
                                    ReadableSignal<String> description,
                                    SceneIconButton.Symbol icon,
                                    Function<ScenePageContext, SceneNode> content) {
        return section(id, title, description, icon, () -> "", content);
    }

    /**
     * 添加带独立说明、图标和导航注释的设置分类；标识重复时抛出异常。
     */
    public SettingsTemplate section(String id, ReadableSignal<String> title,
                                    ReadableSignal<String> description,
                                    SceneIconButton.Symbol icon,
                                    ReadableSignal<String> annotation,
                                    Function<ScenePageContext, SceneNode> content) {
        // Ids must be unique because selection, current() and the reveal conditions all match
        // sections by id. A duplicate throws before anything is added, so the list stays
        // unchanged.
        Objects.requireNonNull(id, "id");
        for (Section section : sections) {
            if (section.id.equals(id)) {
                throw new IllegalArgumentException("重复设置分类：" + id);
            }
        }
        sections.add(new Section(id, Objects.requireNonNull(title, "title"),
                Objects.requireNonNull(description, "description"),
                Objects.requireNonNull(icon, "icon"),
                Objects.requireNonNull(annotation, "annotation"),
                Objects.requireNonNull(content, "content")));
        return this;
    }

    /**
     * 添加底部动作。
     */
    public SettingsTemplate action(ReadableSignal<String> label, SceneCommand command,
                                   boolean primary) {
        // The primary flag decides both the button's role and its position among the footer
        // buttons in create.
        actions.add(new Action(Objects.requireNonNull(label, "label"),
                Objects.requireNonNull(command, "command"), primary));
        return this;
    }

    /**
     * 添加标题栏全局动作。
     */
    public SettingsTemplate headerAction(ReadableSignal<String> label,
                                         SceneIconButton.Symbol icon,
                                         SceneCommand command) {
        headerActions.add(new HeaderAction(Objects.requireNonNull(label, "label"),
                Objects.requireNonNull(icon, "icon"),
                Objects.requireNonNull(command, "command")));
        return this;
    }

    /**
     * 设置底部状态区中的反馈区域。
     */
    public SettingsTemplate feedback(Function<ScenePageContext, SceneNode> content) {
        feedback = Objects.requireNonNull(content, "feedback");
        return this;
    }

    /**
     * 设置可选辅助区域。
     */
    public SettingsTemplate aside(Function<ScenePageContext, SceneNode> content) {
        aside = Objects.requireNonNull(content, "aside");
        return this;
    }

    /**
     * 设置底部提示文本，为空时隐藏。
     */
    public SettingsTemplate notice(ReadableSignal<String> value) {
        notice = Objects.requireNonNull(value, "notice");
        return this;
    }

    /**
     * 注入关闭和分类操作标签。
     */
    public SettingsTemplate labels(ReadableSignal<String> closeLabel,
                                   ReadableSignal<String> sectionLabel) {
        this.closeLabel = Objects.requireNonNull(closeLabel, "closeLabel");
        this.sectionLabel = Objects.requireNonNull(sectionLabel, "sectionLabel");
        return this;
    }

    /**
     * 设置关闭页面请求的处理回调。
     */
    public SettingsTemplate onClose(Runnable action) {
        close = Objects.requireNonNull(action, "onClose");
        return this;
    }

    @Override
    public void build(ScenePageContext context) {
        context.mountOwned(create(context));
    }

    /**
     * 创建完整设置树，向调用方返回可放入窗口宿主的根节点。
     */
    public SceneNode create(ScenePageContext context) {
        // A null context fails here. Otherwise the domain's write check runs before any signal or
        // node is created.
        Objects.requireNonNull(context, "context").domain().checkWrite();
        SceneAppearance ui = new SceneAppearance(context, theme == null
                ? context.theme() : theme);
        SettingsMotion motion = new SettingsMotion(ui.colors);
        ReadableSignal<SceneTheme> editorTheme = () -> ui.colors.get().editorTheme();
        // gap is read afresh from the current palette's panel metrics, so every spacing derived
        // from it follows theme changes.
        ReadableSignal<Integer> gap = () -> ui.colors.get()
                .source.metrics(SceneControlMetrics.Kind.PANEL).gap;
        // Compact mode turns on when the viewport is narrower than 48 em plus six gaps. With em 14
        // and gap 8 the threshold is 672 + 48 = 720, so a 700 px viewport is compact.
        ReadableSignal<Boolean> compact = () -> context.viewportWidth().get()
                < Math.round(ui.colors.get().textStyle.logicalEm * 48F)
                + gap.get() * 6;
        // Selection starts at the first section's id. With no sections it is "", current() then
        // matches nothing and the header title is empty.
        Signal<String> selected = context.domain().signal(
                sections.isEmpty() ? "" : sections.get(0).id);
        // gutter adds the scrollbar thickness to the gap, so inset content keeps clear of the
        // always-visible scrollbar.
        ReadableSignal<Integer> gutter = () -> gap.get()
                + ui.colors.get().source
                .metrics(SceneControlMetrics.Kind.SCROLLBAR).scrollbarThickness;
        // This column holds the content of every section; the reveal condition shows only the
        // active one.
        SceneNode content = column(gap, 3);
        // The options come from a supplier reading the current palette and spatial motion. The
        // scrollbar never auto-hides, and scroll motion displacement is capped at 24.
        SceneScrollArea.Area scrolling = SceneScrollArea.create(context, inset(content, gutter),
                () -> new SceneScrollArea.Options().autoHide(false)
                        .motion(new ScrollMotionOptions(motion.spatial.get())
                                .maximumDisplacement(24))
                        .colors(0, ui.colors.get().border, ui.colors.get().muted),
                editorTheme);
        SceneNode viewport = scrolling.viewport(SceneNode.Axis.COLUMN);
        // Moving the viewport back to pixel 0 after switching makes the newly revealed section
        // start at its top instead of at the previous section's scroll offset.
        Consumer<String> navigate = id -> {
            selected.set(id);
            SceneScrollViewport.of(context, viewport).moveToPixels(0);
        };
        // The rail clips and scrolls its own entries, and it is hidden whenever compact is true.
        SceneNode rail = motion.scroll(column(gap, 1)
                        .size(Size.fill(1), Size.fill(1)).clip(true).scrollable(true))
                .bind(NodeBinding.value(compact, (node, value) ->
                        node.visible(!value)));
        List<SceneSelect.Option<String>> options = new ArrayList<>();
        for (Section section : sections) {
            // active is shared by the rail entry's highlight and the content reveal, so both
            // switch together.
            ReadableSignal<Boolean> active = () -> selected.get().equals(section.id);
            SceneNode entry = SceneAppearance.row(0)
                    .bind(NodeBinding.value(gap, SceneNode::gap))
                    .add(ui.icon(section.icon))
                    .add(ui.label(section::navigationTitle, 0.95F, false)
                            .size(Size.fill(1), Size.natural()));
            rail.add(ui.action(section.title, entry,
                    () -> navigate.accept(section.id), SceneAppearance.Role.ENTRY,
                            active)
                    .size(Size.fill(1), Size.natural()));
            // The select option uses the same id and the same navigationTitle as the rail entry,
            // so both navigation forms stay in step.
            options.add(new SceneSelect.Option<>(section.id, section::navigationTitle));
            // Each content provider is applied once, here. A null result fails immediately instead
            // of adding an empty slot.
            content.add(motion.reveal(column(gap, 3)
                    .add(Objects.requireNonNull(section.content.apply(context), "分类内容")), active));
        }
        SceneNode selector = SceneSelect.create(context, () -> options, selected,
                navigate, sectionLabel, () -> ui.colors.get().source, false)
                .size(Size.fill(1), Size.natural());
        SceneNode compactNavigation = ui.field(selector)
                .bind(NodeBinding.value(compact, SceneNode::visible));
        // In compact mode the navigation shrinks to its natural height, where only the select
        // shows; otherwise it fills the height for the rail.
        SceneNode navigation = column(gap, 0).add(rail).add(compactNavigation)
                .bind(NodeBinding.value(compact, (node, value) -> node.size(
                        Size.fill(1), value ? Size.natural() : Size.fill(1))));
        SceneNode brand = SceneAppearance.row(0)
                .bind(NodeBinding.value(gap, SceneNode::gap))
                .add(ui.icon(SceneIconButton.Symbol.SLIDERS))
                .add(heading(ui, title, 1F, 600).size(Size.fill(1), Size.natural()));
        SceneNode header = SceneAppearance.row(0)
                .bind(NodeBinding.value(gap, SceneNode::gap)).add(brand);
        // The header order is brand, then the header actions in the order they were added, then
        // close last.
        for (HeaderAction action : headerActions) {
            header.add(ui.action(action.label, action.icon, action.command,
                    SceneAppearance.Role.GHOST));
        }
        // The lambda reads the close field when clicked, so an onClose set after create still
        // takes effect.
        header.add(ui.action(closeLabel, SceneIconButton.Symbol.CLOSE, () -> close.run(),
                SceneAppearance.Role.GHOST));
        SceneNode toolbar = column(gap, 2).add(header).add(ui.line());
        ReadableSignal<String> currentTitle = () -> current(selected.get()) == null
                ? "" : current(selected.get()).title.get();
        // A section with an empty description falls back to the page-level description. If that is
        // also empty, the label below is hidden.
        ReadableSignal<String> currentDescription = () -> {
            Section match = current(selected.get());
            return match == null || match.description.get().isEmpty()
                    ? description.get() : match.description.get();
        };
        // The spacer after the divider is bound to a fixed height of one gap, separating the
        // header from the scrolled content.
        SceneNode sectionHeader = column(gap, 1).add(heading(ui, currentTitle, 1.45F, 600))
                .add(ui.label(currentDescription, 0.92F, true)
                        .bind(NodeBinding.value(() -> !currentDescription.get().isEmpty(),
                                SceneNode::visible)))
                .add(ui.line())
                .add(new SceneNode().bind(NodeBinding.value(gap,
                        (node, value) -> node.size(Size.fill(1), Size.fixed(value)))));
        // frame receives the inset section header, the scroll area and a zero-height node.
        SceneNode body = SceneLayouts.frame(inset(sectionHeader, gutter),
                scrolling.node(), new SceneNode().size(Size.fill(1), Size.fixed(0)));
        SceneNode buttons = SceneLayouts.wrap(gap).size(Size.natural(), Size.natural());
        // There are two passes: secondary actions first, then primary ones, each in the order they
        // were added. Adding Save(primary), Reset, Apply(primary) yields Reset, Save, Apply.
        for (boolean primary : new boolean[]{false, true}) {
            for (Action action : actions) {
                if (action.primary == primary) {
                    buttons.add(ui.action(action.label, null, action.command,
                            primary ? SceneAppearance.Role.PRIMARY : SceneAppearance.Role.OUTLINE));
                }
            }
        }
        SceneNode status = column(gap, 1);
        if (feedback != null) {
            status.add(Objects.requireNonNull(feedback.apply(context), "操作反馈"));
        }
        // The notice is revealed only while its text is non-empty, and it sits below any feedback
        // node.
        status.add(motion.reveal(ui.label(notice, 0.9F, true),
                () -> !notice.get().isEmpty()));
        // The split options are 10 em, rounded, plus twice the gap, both read from a supplier so
        // they track the theme.
        SceneNode operations = SceneLayouts.split(status, buttons,
                () -> new SceneLayouts.SplitOptions(Math.round(ui.colors.get()
                        .textStyle.logicalEm * 10F), gap.get() * 2));
        SceneNode footer = column(gap, 0)
                .add(inset(column(gap, 2).add(ui.line()).add(operations), gutter))
                .clip(true).scrollable(true);
        // Without an aside provider, null is passed to the layout for the supplement slot.
        SceneNode supplement = aside == null ? null
                : Objects.requireNonNull(aside.apply(context), "辅助说明");
        // The returned root paints the canvas color and owns the appearance scope. On Escape it
        // runs close and returns true.
        return SettingsLayout.template(ui.colors, compact, toolbar, navigation,
                        body, footer, supplement)
                .bind(NodeBinding.value(ui.colors,
                        (node, palette) -> node.background(palette.canvas)))
                .onEscape(() -> {
                    close.run();
                    return true;
                })
                .own(ui.scope);
    }

    /**
     * 按标识查找设置分类，找不到时返回 null。
     */
    private Section current(String id) {
        // This is a linear search by id and returns null when nothing matches, for example when
        // there are no sections.
        for (Section section : sections) {
            if (section.id.equals(id)) {
                return section;
            }
        }
        return null;
    }

    /**
     * 在内容两侧加上随 gutter 变化的留白。
     */
    private static SceneNode inset(SceneNode content, ReadableSignal<Integer> gutter) {
        // Two zero-height spacers bound to the gutter width pad the content on both sides.
        SceneNode leading = new SceneNode().bind(NodeBinding.value(gutter,
                (node, value) -> node.size(Size.fixed(value), Size.fixed(0))));
        SceneNode trailing = new SceneNode().bind(NodeBinding.value(gutter,
                (node, value) -> node.size(Size.fixed(value), Size.fixed(0))));
        return SceneAppearance.row(0).add(leading).add(content).add(trailing);
    }

    /**
     * 创建使用统一组件间距的纵向容器。
     */
    private static SceneNode column(ReadableSignal<Integer> gap, int units) {
        // The spacing is gap × units, so units 0 gives no gap, and the result follows theme
        // changes through gap.
        return SceneAppearance.column(0).bind(NodeBinding.value(
                () -> gap.get() * units, SceneNode::gap));
    }

    /**
     * 绑定标题标签的字号与字重。
     */
    private static SceneNode heading(SceneAppearance ui, ReadableSignal<String> title,
                                     float scale, int weight) {
        // The style sets the size to the logical em times scale; em 14 with scale 1.45 gives 20.3.
        // It also applies the palette text color and the given font weight.
        return ui.label(title, scale, false).bind(NodeBinding.value(ui.colors,
                (node, palette) -> node.style(palette.textStyle
                        .withEm(palette.textStyle.logicalEm * scale)
                        .withColor(palette.text)
                        .withFontStyle(new FontStyle(
                                weight, FontStyle.Posture.NORMAL)))));
    }

    /** 记录单个设置分类的稳定标识、可绑定标题和 SceneNode 内容提供者。 */
    private static final class Section {
        final String id;
        final ReadableSignal<String> title;
        final ReadableSignal<String> description;
        final ReadableSignal<String> annotation;
        final SceneIconButton.Symbol icon;
        final Function<ScenePageContext, SceneNode> content;

        /**
         * 创建设置分类。
         */
        Section(String id, ReadableSignal<String> title,
                ReadableSignal<String> description, SceneIconButton.Symbol icon,
                ReadableSignal<String> annotation,
                Function<ScenePageContext, SceneNode> content) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.icon = icon;
            this.annotation = annotation;
            this.content = content;
        }

        /**
         * 生成完整导航文本。
         */
        String navigationTitle() {
            // An empty annotation leaves the bare title. Otherwise it is appended after " · ", for
            // example "General · beta".
            String note = annotation.get();
            return title.get() + (note.isEmpty() ? "" : " · " + note);
        }
    }

    /** 记录标题栏全局动作。 */
    private static final class HeaderAction {
        final ReadableSignal<String> label;
        final SceneIconButton.Symbol icon;
        final SceneCommand command;

        /**
         * 创建标题栏动作。
         */
        HeaderAction(ReadableSignal<String> label, SceneIconButton.Symbol icon,
                     SceneCommand command) {
            this.label = label;
            this.icon = icon;
            this.command = command;
        }
    }

    /** 记录底部动作、主要语义和类型化入口。 */
    private static final class Action {
        final ReadableSignal<String> label;
        final SceneCommand command;
        final boolean primary;

        /**
         * 创建底部动作。
         */
        Action(ReadableSignal<String> label, SceneCommand command, boolean primary) {
            this.label = label;
            this.command = command;
            this.primary = primary;
        }
    }
}
