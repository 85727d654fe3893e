/*
 * Builds a one-axis scrollbar node that reads its range from a scroll viewport and turns pointer
 * drags, track presses, wheel, keyboard and semantic actions into viewport moves. Every public
 * factory ends in a private Control, and the node it creates carries bindings that keep shared
 * signals (configuration, thickness, axis, range, presence, semantic snapshot) in step with the
 * viewport, the option source and the theme. Measure, paint and semantics read those signals. Hit
 * testing and input rebuild a SceneScrollbarGeometry on each call. After each state change the
 * code calls schedule, which holds at most one animation registration and keeps it only while
 * paging or the visibility fade is active.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.input.ScenePointerEvent;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.runtime.BindingActivation;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.runtime.SceneRuntime;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticRequest;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

/**
 * Scene 滚动条，按视口轴向读取滚动范围，没有可滚动内容时隐藏。
 *
 * <p>支持滑块拖动（保持最初抓取点）、轨道点击分页、键盘与语义操作以及自动隐藏。</p>
 */
public final class SceneScrollbar {
    /**
     * 不可变滚动条配置快照，支持自动隐藏、轨道点击、尺寸、隐藏时机和轨道/滑块/激活态颜色。
     *
     * <p>修改任一字段时都通过复制方法产生新快照。</p>
     */
    public static final class Options {
        /** 是否自动隐藏。 */
        boolean autoHide = true;
        /** 是否允许轨道点击按页移动。 */
        boolean clickOnTrack = true;
        /** 无可滚动范围时是否仍绘制轨道。 */
        boolean forceVisible;
        /** 滚动条厚度；未显式指定尺寸时由主题覆盖。 */
        int thickness = 11;
        /** 最小滑块长度；未显式指定尺寸时由主题覆盖。 */
        int minimumThumb = 25;
        /** 轨道内缩；未显式指定尺寸时由主题覆盖。 */
        int inset = 2;
        /** 是否由公开 API 指定尺寸，阻止主题继续覆写。 */
        private boolean explicitDimensions;
        /** 自动隐藏前等待的毫秒数。 */
        long hideDelayMillis = 675L;
        /** 滚动条淡出毫秒数。 */
        long fadeMillis = 200L;
        /** 显式轨道颜色，可为空。 */
        Integer trackColor;
        /** 显式滑块颜色，可为空。 */
        Integer thumbColor;
        /** 显式激活态滑块颜色，可为空。 */
        Integer activeColor;

        /** 创建默认滚动条配置。 */
        public Options() {
        }

        /** 复制配置，供修改方法返回新快照。 */
        private Options(Options from) {
            // The copy includes explicitDimensions, so sizes set through dimensions survive later
            // modifier calls and later resolve calls.
            autoHide = from.autoHide;
            clickOnTrack = from.clickOnTrack;
            forceVisible = from.forceVisible;
            thickness = from.thickness;
            minimumThumb = from.minimumThumb;
            inset = from.inset;
            explicitDimensions = from.explicitDimensions;
            hideDelayMillis = from.hideDelayMillis;
            fadeMillis = from.fadeMillis;
            trackColor = from.trackColor;
            thumbColor = from.thumbColor;
            activeColor = from.activeColor;
        }

        /**
         * 设置是否自动隐藏。
         *
         * @param value true 时滚动条在静止后自动隐藏
         * @return 配置快照
         */
        public Options autoHide(boolean value) {
            // Each modifier copies the snapshot and changes only the copy, so a snapshot that is
            // already shared never changes.
            Options next = new Options(this);
            next.autoHide = value;
            return next;
        }

        /**
         * 设置点击轨道是否按页滚动。
         *
         * @param value true 时点击轨道按页移动
         * @return 配置快照
         */
        public Options clickOnTrack(boolean value) { Options next = new Options(this); next.clickOnTrack = value; return next; }

        /**
         * 设置无可滚动范围时是否仍绘制轨道。
         *
         * @param value true 时无可滚动范围仍显示轨道，false 时仅可滚动时显示
         * @return 配置快照
         */
        public Options forceVisible(boolean value) { Options next = new Options(this); next.forceVisible = value; return next; }

        /**
         * 显式设置滚动条厚度、最小滑块长度和内缩。
         *
         * <p>显式尺寸不会再被主题覆盖。</p>
         *
         * @param thickness 滚动条厚度，必须大于双侧内缩之和
         * @param minimumThumb 滑块最小长度，必须大于 0
         * @param inset 轨道内缩，必须非负
         * @return 配置快照
         * @throws IllegalArgumentException 当尺寸无效时抛出
         */
        public Options dimensions(int thickness, int minimumThumb, int inset) {
            // The sum of both insets is computed in long so a very large inset cannot overflow.
            // For example, thickness 4 with inset 2 is rejected (4 <= 4), while thickness 5 with
            // inset 2 passes and leaves a 1 px cross size.
            if (inset < 0 || minimumThumb <= 0 || thickness <= inset * 2L)
                throw new IllegalArgumentException("滚动条宽度、最小滑块及内缩无效");
            Options next = new Options(this); next.thickness = thickness; next.minimumThumb = minimumThumb;
            next.inset = inset; next.explicitDimensions = true; return next;
        }

        /**
         * 用主题的滚动条尺寸填充未显式指定的尺寸。
         *
         * @param theme 主题快照
         * @return 已显式指定尺寸时返回自身，否则返回采用主题尺寸的新配置
         */
        Options resolve(SceneTheme theme) {
            // Explicit sizes are returned unchanged. Otherwise only the three size fields are
            // replaced by the theme's scrollbar metrics, and colors, timing and flags are copied
            // over.
            if (explicitDimensions) return this;
            SceneControlMetrics metrics = theme.metrics(SceneControlMetrics.Kind.SCROLLBAR);
            Options next = new Options(this);
            next.thickness = metrics.scrollbarThickness;
            next.minimumThumb = metrics.scrollbarMinimumThumb;
            next.inset = metrics.scrollbarInset;
            return next;
        }

        /**
         * 设置自动隐藏时间。
         *
         * @param hideDelayMillis 隐藏前等待的毫秒数，必须非负且不超过上限
         * @param fadeMillis 淡出时长，范围与 hideDelayMillis 相同
         * @return 配置快照
         * @throws IllegalArgumentException 当时间超出范围时抛出
         */
        public Options timing(long hideDelayMillis, long fadeMillis) {
            // Both values must lie in the same closed range starting at zero, so zero delay and
            // zero fade are accepted.
            if (hideDelayMillis < 0 || fadeMillis < 0 || hideDelayMillis > 2_305_843_009_213L || fadeMillis > 2_305_843_009_213L)
                throw new IllegalArgumentException("滚动条隐藏时间无效");
            Options next = new Options(this); next.hideDelayMillis = hideDelayMillis; next.fadeMillis = fadeMillis;
            return next;
        }

        /**
         * 显式设置轨道、默认滑块和激活态滑块颜色。
         *
         * @param track 轨道颜色，ARGB
         * @param thumb 默认滑块颜色，ARGB
         * @param active 激活态滑块颜色，ARGB
         * @return 配置快照
         */
        public Options colors(int track, int thumb, int active) {
            // Boxing the ints makes all three colors non-null at once, which marks them as
            // explicitly set.
            Options next = new Options(this); next.trackColor = track; next.thumbColor = thumb; next.activeColor = active; return next;
        }
    }

    /**
     * Not instantiable; scrollbars are produced only through the static factories.
     */
    private SceneScrollbar() { }

    /**
     * 使用默认配置为视口节点创建手动滚动条。
     *
     * @param context 页面作用域，提供线程检查、运行时和主题
     * @param viewport 视口节点，必须属于同一运行时
     * @return 绑定到该视口的滚动条节点
     * @throws IllegalArgumentException 当 viewport 不属于页面运行时时抛出
     */
    public static SceneNode create(ScenePageContext context, SceneNode viewport) {
        // The viewport is checked for null before it is wrapped. Options::new acts as an option
        // source that yields a fresh default snapshot on each read.
        Objects.requireNonNull(viewport, "viewport");
        return create(context, SceneScrollViewport.of(context, viewport), Options::new, context.theme());
    }

    /**
     * 创建手动滚动条并绑定调用方持有的滚动选项信号。
     *
     * @param context 页面作用域，提供线程检查、运行时和主题
     * @param viewport 视口节点，必须属于同一运行时
     * @param options 滚动区选项信号
     * @return 绑定到该视口的滚动条节点
     * @throws IllegalArgumentException 当 viewport 不属于页面运行时时抛出
     */
    public static SceneNode create(ScenePageContext context, SceneNode viewport,
                                   ReadableSignal<SceneScrollArea.Options> options) {
        // Delegates using the page context's own theme signal.
        return create(context, viewport, options, context.theme());
    }

    /**
     * 创建手动滚动条并同时绑定调用方持有的滚动选项与主题信号。
     *
     * <p>选项未包含视口轴向时，该滚动条停用。</p>
     *
     * @param context 页面作用域，提供线程检查和运行时
     * @param viewport 视口节点，必须属于同一运行时
     * @param options 滚动区选项信号
     * @param theme 主题信号
     * @return 绑定到该视口的滚动条节点
     * @throws IllegalArgumentException 当 viewport 不属于页面运行时时抛出
     */
    public static SceneNode create(ScenePageContext context, SceneNode viewport,
                                   ReadableSignal<SceneScrollArea.Options> options,
                                   ReadableSignal<SceneTheme> theme) {
        // Both lambdas read the options signal and the viewport axis on each evaluation. The bar
        // is therefore disabled and reconfigured whenever the options stop or start including this
        // axis.
        return create(context, SceneScrollViewport.of(context, viewport)
                        .enabled(() -> options.get().includes(viewport.axis())),
                () -> options.get().bar(viewport.axis()), theme);
    }

    /**
     * 绑定到共享滚动视口并由调用方提供配置的滚动条。
     *
     * @param context 页面作用域，提供线程检查和运行时
     * @param viewport 共享轴级滚动视口
     * @param options 滚动条配置信号
     * @param theme 主题信号
     * @return 绑定到视口的滚动条节点
     * @throws IllegalArgumentException 当 viewport 属于另一运行时时抛出
     */
    public static SceneNode create(ScenePageContext context, SceneScrollViewport viewport,
                                   ReadableSignal<Options> options, ReadableSignal<SceneTheme> theme) {
        // A scrollbar made here has no extra hover area.
        return create(context, viewport, options, theme, null);
    }

    /**
     * 创建滚动条，并可在额外节点上登记区域悬浮。
     *
     * @param context 页面作用域，提供线程检查和运行时。
     * @param viewport 共享滚动视口。
     * @param options 滚动条配置信号。
     * @param theme 主题信号。
     * @param hoverScope 可选的区域悬浮范围，可为空。
     * @return 滚动条节点。
     */
    static SceneNode create(ScenePageContext context, SceneScrollViewport viewport,
                            ReadableSignal<Options> options, ReadableSignal<SceneTheme> theme,
                            SceneNode hoverScope) {
        // The write check runs first, so a call from the wrong context fails before anything is
        // built or bound.
        Objects.requireNonNull(context, "context").domain().checkWrite();
        if (!Objects.requireNonNull(viewport, "viewport").belongsTo(context.runtime()))
            throw new IllegalArgumentException("滚动条与视口必须属于同一运行时");
        Control control = new Control(context.runtime(), viewport,
                Objects.requireNonNull(theme, "theme"));
        // The extra hover scope only forwards its inside/outside state to areaHover; the bar's own
        // hover binding is separate.
        SceneNode bar = control.createNode(Objects.requireNonNull(options, "options"));
        if (hoverScope != null) {
            hoverScope.bind(NodeBinding.hoverWithin(0L, (activation, inside) ->
                    control.areaHover(inside)));
        }
        return bar;
    }

    /**
     * 创建由宿主节点自动托管的滚动条。
     *
     * <p>宿主在该轴上声明了显式滚动条时，自动滚动条停用。</p>
     *
     * @param runtime 创建控制器所使用的 Scene 运行时。
     * @param host 拥有滚动状态的节点。
     * @param axis 滚动轴。
     * @param theme 主题信号。
     * @return 该滚动轴的滚动条节点。
     */
    public static SceneNode automatic(SceneRuntime runtime, SceneNode host, SceneNode.Axis axis,
                                      ReadableSignal<SceneTheme> theme) {
        // The automatic bar turns itself off whenever the host declares an explicit scrollbar on
        // the same axis.
        SceneScrollViewport viewport = new SceneScrollViewport(runtime, host, axis)
                .enabled(() -> !runtime.hasExplicitScrollbar(host, axis));
        Control control = new Control(runtime, viewport, theme);
        // Must be set before createNode, which reads automatic to choose between hover observation
        // and claiming, and to decide whether to bind focusability.
        control.automatic = true;
        return control.createNode(Options::new);
    }

    /** 单轴滚动条控制器，管理视口绑定、拖动、分页和可见性。 */
    private static final class Control implements SceneControl {
        private final SceneRuntime runtime;
        private final SceneScrollViewport viewport;
        private final ReadableSignal<SceneTheme> theme;
        private final Signal<Options> configuration;
        private final Signal<Integer> thickness;
        private final Signal<SceneNode.Axis> axis;
        private final Signal<Boolean> hasRange;
        private final Signal<Boolean> present;
        private final Signal<SceneScrollViewport.Snapshot> semanticViewport;
        private final SceneScrollVisibility visibility;
        private final SceneScrollPage page;
        /**
         * The two identity tokens tell a hit on a scrollable bar apart from a hit on a bare,
         * force-visible track; pointerTargetValid compares them by reference.
         */
        private final Object target = new Object();
        private final Object trackTarget = new Object();
        private boolean dragging;
        private boolean automatic;
        private boolean mounted;
        private SceneNode node;
        private AutoCloseable scheduled;
        /**
         * Distance from the thumb's start to the press point, kept during a drag so the thumb does
         * not jump under the pointer.
         */
        private int grab;

        Control(SceneRuntime runtime, SceneScrollViewport viewport, ReadableSignal<SceneTheme> theme) {
            this.runtime = runtime;
            this.viewport = viewport;
            this.theme = theme;
            // Default configuration and thickness 11 are placeholders until the options
            // declaration binding calls configure.
            configuration = runtime.domain().signal(new Options());
            thickness = runtime.domain().signal(11);
            axis = runtime.domain().signal(viewport.axis());
            hasRange = runtime.domain().signal(false);
            present = runtime.domain().signal(false);
            semanticViewport = runtime.domain().signal(null);
            // Visibility reads the same configuration signal; paging drives the same viewport.
            visibility = new SceneScrollVisibility(runtime, configuration);
            page = new SceneScrollPage(runtime, viewport);
        }

        SceneNode createNode(ReadableSignal<Options> source) {
            // Press does not move focus to the bar. The node is kept because available checks
            // whether it is interactive.
            SceneNode owned = new SceneNode().clickFocus(false).control(this);
            node = owned;
            // On activation the runtime is verified and every subscription is handed to the owner.
            // On unmount the bar stops and closes visibility, and the finally clears the semantic
            // snapshot even if stopping throws.
            owned.bind((activation, bound, owner) -> {
                if (!viewport.belongsTo(activation))
                    throw new IllegalArgumentException("滚动条挂载运行时与视口不同");
                mounted = true;
                owner.own(() -> { mounted = false; try { stop(); visibility.close(); } finally { semanticViewport.set(null); } });
                // Automatic bars follow hover over the host node, while manual bars register a
                // claim on the viewport with the runtime.
                if (automatic) owner.own(runtime.observeScrollHover(viewport.node(), this::areaHover));
                else owner.own(runtime.claimScrollbar(viewport));
                // Scroll input from elsewhere cancels track paging but still reschedules, so the
                // visibility state can react.
                owner.own(runtime.observeScrollInput(viewport, () -> { page.stop(); schedule(); }));
                owner.own(viewport.observe(this::viewportChanged));
                // Returns an activation that does nothing, because every resource was already
                // given to the owner.
                return new BindingActivation() { @Override public void refresh() { } @Override public void close() { } };
            });
            owned.bind(NodeBinding.hoverWithin(0L, (activation, inside) -> {
                visibility.hover(inside);
                schedule();
            }));
            owned.bind(SceneControlBindings.declaration(() -> {
                // Read only to register a dependency, so a new interaction revision re-runs
                // refreshMotion just as a motion policy change does.
                runtime.interactionRevision().get();
                return runtime.motionPolicy().get();
            }, (activation, motionPolicy) -> refreshMotion()));
            // The theme is read inside the declaration, so a theme change re-resolves non-explicit
            // sizes. A null option value fails here.
            owned.bind(SceneControlBindings.declaration(() -> Objects.requireNonNull(source.get(), "scroll options")
                            .resolve(theme.get()),
                    (activation, options) -> configure(options)));
            // Only manual bars bind focusability, which follows whether there is anything to
            // scroll.
            if (!automatic) owned.bind(NodeBinding.value(hasRange, SceneNode::focusable));
            return owned;
        }

        private void configure(Options next) {
            // The previous snapshot is read before replacing it so the hide-related fields can be
            // compared; visibility is reconfigured only when one of them changed.
            Options previous = configuration.get();
            configuration.set(next);
            thickness.set(next.thickness);
            if (previous.autoHide != next.autoHide || previous.hideDelayMillis != next.hideDelayMillis
                    || previous.fadeMillis != next.fadeMillis) visibility.configure();
            // Turning off track clicks cancels any paging that is already running.
            if (!next.clickOnTrack) page.stop();
            schedule();
        }

        private void viewportChanged(SceneScrollViewport.Snapshot next) {
            semanticViewport.set(next);
            axis.set(viewport.axis());
            // A null snapshot means the viewport is absent. A range exists only when maximum > 0,
            // so maximum 0 sends the bar to stop and hides it.
            present.set(next != null);
            hasRange.set(next != null && next.maximum > 0);
            if (hasRange.get()) {
                // Paging is constrained to the new maximum before activity is reported and the
                // animation is scheduled.
                page.constrain(next.maximum);
                visibility.activity();
                schedule();
            } else {
                stop();
            }
        }

        @Override
        public SceneSemantics semantics(SceneNode candidate) {
            // Exposes range 0..maximum at the current offset. At offset 0 DECREMENT is omitted,
            // and at offset == maximum INCREMENT is omitted, so a bar at either end offers only
            // the direction it can still move.
            SceneScrollViewport.Snapshot view = semanticViewport.get();
            SceneSemantics.Builder current = SceneSemantics.builder(
                    SceneSemantics.Role.SCROLLBAR);
            EnumSet<SceneSemantics.Action> actions = EnumSet.noneOf(SceneSemantics.Action.class);
            if (candidate.focusable()) actions.add(SceneSemantics.Action.FOCUS);
            if (view != null) {
                current.range(0.0, view.maximum, view.offset);
                if (view.maximum > 0) {
                    actions.add(SceneSemantics.Action.SET_VALUE);
                    if (view.offset < view.maximum) actions.add(SceneSemantics.Action.INCREMENT);
                    if (view.offset > 0) actions.add(SceneSemantics.Action.DECREMENT);
                }
            }
            return current.actions(actions.toArray(
                    new SceneSemantics.Action[0])).build();
        }

        @Override
        public boolean semanticAction(SceneNode candidate, SceneSemanticRequest request) {
            SceneScrollViewport.Snapshot view = semanticViewport.get();
            // Actions are refused when there is no snapshot, no range, or the viewport node is not
            // interactive.
            if (view == null || view.maximum <= 0 || !runtime.interactive(viewport.node())) return false;
            switch (request.action) {
                case INCREMENT -> {
                    page.stop();
                    // Increment and decrement move by the viewport node's scroll step, not by a
                    // page.
                    viewport.moveByPixels(viewport.node().scrollStep());
                }
                case DECREMENT -> {
                    page.stop();
                    viewport.moveByPixels(-viewport.node().scrollStep());
                }
                case SET_VALUE -> {
                    if (!Double.isFinite(request.value)) return false;
                    // The requested value is clamped to [0, maximum] and rounded. With maximum
                    // 200, a request of 250.6 becomes 200 and -3 becomes 0. Non-finite values were
                    // rejected just above.
                    int target = (int) Math.round(Math.max(0, Math.min(view.maximum,
                            request.value)));
                    page.stop();
                    viewport.moveToPixels(target);
                }
                default -> {
                    return false;
                }
            }
            // A successful action counts as activity, so an auto-hidden bar becomes visible again.
            visibility.activity();
            schedule();
            return true;
        }

        private SceneScrollbarGeometry geometry(SceneNode candidate, SceneGeometryView geometry) {
            // Rebuilt from the current layout, viewport snapshot and configuration on every call;
            // nothing is cached between calls.
            return new SceneScrollbarGeometry(geometry.get(candidate), viewport.snapshot(geometry),
                    viewport.axis(), configuration.get());
        }

        @Override
        public List<ReadableSignal<?>> measureDependencies(SceneNode candidate) {
            // Measure depends only on thickness and axis, so color or timing changes repaint
            // without re-measuring.
            return Arrays.asList(thickness, axis);
        }

        @Override
        public List<ReadableSignal<?>> paintDependencies(SceneNode candidate) {
            return Arrays.asList(configuration, theme, visibility.opacity);
        }

        @Override
        public MeasuredSize measure(SceneNode candidate, Constraints constraints,
                                    SceneTextMeasurer measurer) {
            // The size along the scroll axis is 0; only the cross size is the thickness.
            return axis.get() == SceneNode.Axis.ROW
                    ? new MeasuredSize(0, this.thickness.get())
                    : new MeasuredSize(this.thickness.get(), 0);
        }

        @Override
        public LayoutBox placeScrollDecoration(SceneNode candidate, SceneGeometryView geometry) {
            // Only automatic bars place themselves over the host; manual bars return null and are
            // laid out like ordinary children.
            if (!automatic) return null;
            SceneScrollViewport.Snapshot view = viewport.layoutSnapshot(geometry);
            // With no range the decoration collapses to an empty box at the origin.
            if (view == null || view.maximum == 0) return new LayoutBox(0, 0, 0, 0);
            boolean horizontal = viewport.axis() == SceneNode.Axis.ROW;
            SceneNode.Axis other = horizontal ? SceneNode.Axis.COLUMN : SceneNode.Axis.ROW;
            SceneScrollViewport.Snapshot otherView = runtime.scrollLayoutSnapshot(
                    viewport.node(), other, geometry);
            // 另一轴也有自动滚动条时，让出两条滚动条交汇的角落
            int corner = otherView != null && otherView.maximum > 0
                    && !runtime.hasExplicitScrollbar(viewport.node(), other)
                    ? thickness.get() : 0;
            LayoutBox window = view.box;
            // The cross size is clamped to the window. For a 100x50 horizontal window with
            // thickness 11 and an automatic vertical bar, the result is (x, y+39, 89, 11).
            int cross = Math.min(thickness.get(), horizontal ? window.height : window.width);
            return horizontal ? new LayoutBox(window.x, window.y + window.height - cross,
                    Math.max(0, window.width - corner), cross)
                    : new LayoutBox(window.x + window.width - cross, window.y, cross,
                    Math.max(0, window.height - corner));
        }

        @Override
        public ChildPlacements arrange(SceneNode candidate, LayoutBox bounds,
                                       SceneChildMeasurer measurer) {
            // The bar has no children to place.
            return new ChildPlacements(Collections.emptyList());
        }

        @Override
        public boolean passiveHover() { return true; }

        @Override
        public boolean capturesPointer() {
            return true;
        }

        @Override
        public Object pointerTarget(SceneNode candidate, SceneGeometryView geometry, int x, int y) {
            SceneScrollbarGeometry current = geometry(candidate, geometry);
            // Hits outside the visible track or outside the clip return null. A bar that cannot
            // scroll but still shows a forced track returns the track token.
            if (!current.contains(x, y)) return null;
            return current.scrollable() ? target : trackTarget;
        }

        @Override
        public boolean pointerTargetValid(SceneNode candidate, Object identity) {
            // The token is rechecked later: the thumb token needs a range, while the track token
            // also passes when forceVisible is set.
            if (!present.get() || !runtime.interactive(viewport.node())) return false;
            return identity == target ? hasRange.get()
                    : identity == trackTarget && (hasRange.get() || configuration.get().forceVisible);
        }

        @Override
        public boolean cancelCaptureOnEscape(SceneNode candidate) { return true; }

        @Override
        public void pointer(SceneNode candidate, ScenePointerEvent event,
                            SceneGeometryView geometry) {
            SceneScrollbarGeometry current = geometry(candidate, geometry);
            switch (event.kind) {
                case DOWN -> begin(current, event);
                case MOVE -> move(current, event);
                case UP -> {
                    // Release applies a final move first, so the release position becomes the
                    // drag's last position.
                    move(current, event);
                    endDrag();
                }
                default -> {
                }
            }
        }

        private void begin(SceneScrollbarGeometry current, ScenePointerEvent event) {
            // Any press cancels paging, even one that lands on a bar that cannot scroll.
            page.stop();
            if (!current.scrollable()) return;
            visibility.activity();
            int coordinate = current.coordinate(event.x, event.y);
            // With thumbStart 40, a press at 55 starts a drag with grab 15. A press outside the
            // thumb pages toward the press point, but only when clickOnTrack is set.
            if (current.onThumb(coordinate)) {
                dragging = true;
                grab = current.grab(coordinate);
                visibility.drag(true);
            } else if (configuration.get().clickOnTrack) {
                page.begin(current.view, current.direction(coordinate));
            }
            schedule();
        }

        private void move(SceneScrollbarGeometry current, ScenePointerEvent event) {
            if (!dragging) return;
            // If the content stops being scrollable mid-drag, the drag ends instead of moving.
            if (!current.scrollable()) {
                endDrag();
                return;
            }
            // The pointer coordinate minus grab is mapped back to a content offset through the
            // geometry's travel.
            viewport.moveToPixels(current.offset(current.coordinate(event.x, event.y), grab));
            visibility.activity();
            schedule();
        }

        private void areaHover(boolean inside) {
            visibility.areaHover(inside);
            schedule();
        }

        private void endDrag() {
            // Ends only the drag; paging and the animation registration stay in place, unlike
            // stop.
            dragging = false;
            grab = 0;
            visibility.drag(false);
            schedule();
        }

        private void stop() {
            // Cancels the drag, paging, visibility animation and the scheduled frame callback all
            // together.
            dragging = false;
            grab = 0;
            page.stop();
            visibility.stop();
            stopScheduled();
        }

        @Override
        public void captureLost(SceneNode candidate) {
            endDrag();
            // Losing capture also ends paging, which endDrag alone leaves running.
            page.stop();
            schedule();
        }

        private boolean available() {
            // Both schedule and advance require this, so an unmounted, range-less or
            // non-interactive bar never animates.
            return mounted && hasRange.get() && runtime.interactive(node)
                    && runtime.interactive(viewport.node());
        }

        private void refreshMotion() {
            if (!available()) {
                stop();
                return;
            }
            page.policy();
            visibility.policy();
            schedule();
        }

        private void schedule() {
            // Registers at most one animation. It is released as soon as neither paging nor
            // visibility is active.
            boolean active = available() && (page.active() || visibility.active());
            if (!active) {
                stopScheduled();
                return;
            }
            if (scheduled == null) scheduled = runtime.animate(this::advance);
        }

        private boolean advance(long time) {
            // Returning false ends the animation; scheduled is cleared when idle so the next
            // schedule registers again.
            if (!available()) {
                stop();
                return false;
            }
            try {
                page.advance(time);
                visibility.advance(time);
                boolean active = page.active() || visibility.active();
                if (!active) scheduled = null;
                return active;
            } catch (RuntimeException | Error failure) {
                stop();
                throw failure;
            }
        }

        private void stopScheduled() {
            if (scheduled == null) return;
            // A failure to close is wrapped, and the finally clears the handle either way, so the
            // same handle is never closed twice.
            try {
                scheduled.close();
            } catch (Exception failure) {
                throw new IllegalStateException("滚动条呈现释放失败", failure);
            } finally { scheduled = null; }
        }

        /**
         * A cancelled input frame resets everything.
         */
        @Override public void inputFrameCancelled(SceneNode candidate) { stop(); }

        @Override
        public boolean scrollableContent() { return true; }

        @Override
        public SceneNode scrollMotionViewport(SceneNode candidate) { return viewport.node(); }

        @Override
        public SceneScrollResult scrollResult(SceneNode candidate, ScenePointerEvent event,
                                              SceneGeometryView geometry) {
            // Wheel input cancels paging, then moves by the wheel delta converted to pixels with
            // the node's scroll step.
            page.stop();
            schedule();
            return SceneScrollResult.moved(viewport.moveByPixels(SceneControlViewport.wheelPixels(
                    event.delta, viewport.node().scrollStep())));
        }

        @Override
        public boolean edit(SceneNode candidate, SceneEditEvent event, SceneGeometryView geometry) {
            // Commands the geometry cannot map return false so other handlers can process them.
            Integer delta = geometry(candidate, geometry).command(
                    event.command, viewport.node().scrollStep());
            if (delta == null) return false;
            page.stop();
            viewport.moveByPixels(delta);
            visibility.activity();
            schedule();
            return true;
        }

        @Override
        public void paint(SceneNode candidate, SceneGeometryView geometry,
                          PaintPlanBuilder builder) {
            // The thumb is drawn active while dragging, while the bar is the passively hovered
            // node, or while it holds focus.
            boolean active = dragging || runtime.pointerRouter().passiveHovered(geometry) == candidate
                    || runtime.focusRouter().focused().get() == candidate;
            SceneScrollbarPaint.paint(geometry(candidate, geometry), configuration.get(),
                    theme.get(), active, visibility.alpha(), builder);
        }
    }
}
