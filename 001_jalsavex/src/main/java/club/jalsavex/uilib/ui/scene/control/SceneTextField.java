/*
 * Builds single-line text input nodes, with a Control object that supplies measurement, horizontal
 * scrolling, input handling, semantics and painting for one shared SceneEditState. The create
 * overloads fill in defaults and check that the caller may write to the page domain and that the
 * state is single-line and in the same domain. They then hand the Control to SceneEditBindings and
 * install the frame decoration on the resulting node. During layout, presentText keeps a
 * horizontal pixel offset that follows the caret and shifts the full one-line layout left; pointer
 * hits, caret boxes and selection painting are used only when the geometry's text is that
 * presented layout. Edits and pointer selection request a reveal by toggling the viewChanged
 * signal, an arrangement dependency, so the next presentText brings the caret back into view.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.edit.SceneCompositionTarget;
import club.jalsavex.uilib.ui.scene.edit.SceneEditState;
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
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticRequest;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;
import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.TextPolicy;
import club.jalsavex.uilib.ui.scene.text.TextStyle;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Scene 单行编辑字段。
 * 字段自身提供输入目标、事件处理和绘制。
 */
public final class SceneTextField {
    /** 单行字段的提交策略。 */
    public enum SubmitPolicy {
        /**
         * Submit policy handed unchanged to SceneEditCommands together with onSubmit; CONFIRM is
         * the default used by the shorter overloads.
         */
        CONFIRM,
        INPUT,
        BLUR
    }

    private SceneTextField() {
        // 工具类不创建实例。
    }

    /** 创建单行输入节点；调用线程必须是域线程。 */
    public static SceneNode create(
            ScenePageContext context,
            SceneEditState state,
            ReadableSignal<SceneTheme> theme,
            ReadableSignal<Boolean> readOnly,
            Consumer<SceneEditState.Submission> onSubmit
    ) {
        // Defaults the submit policy to CONFIRM; the next overloads fill in the remaining
        // defaults.
        return create(context, state, theme, readOnly, onSubmit, SubmitPolicy.CONFIRM);
    }

    /** 创建并明确提交策略的单行输入节点；调用线程必须是域线程。 */
    public static SceneNode create(
            ScenePageContext context,
            SceneEditState state,
            ReadableSignal<SceneTheme> theme,
            ReadableSignal<Boolean> readOnly,
            Consumer<SceneEditState.Submission> onSubmit,
            SubmitPolicy policy
    ) {
        // Uses a lambda as the placeholder signal; it always returns the same literal, so fields
        // built this way have a fixed hint label.
        return create(context, state, theme, readOnly, onSubmit, policy, () -> "");
    }

    /** 创建带输入提示的单行字段。 */
    public static SceneNode create(
            ScenePageContext context,
            SceneEditState state,
            ReadableSignal<SceneTheme> theme,
            ReadableSignal<Boolean> readOnly,
            Consumer<SceneEditState.Submission> onSubmit,
            SubmitPolicy policy,
            ReadableSignal<String> placeholder
    ) {
        // Fields built through this overload always draw the outer frame.
        return create(context, state, theme, readOnly, onSubmit, policy, placeholder, true);
    }

    /** 创建单行字段，可选择是否绘制外框。 */
    public static SceneNode create(
            ScenePageContext context,
            SceneEditState state,
            ReadableSignal<SceneTheme> theme,
            ReadableSignal<Boolean> readOnly,
            Consumer<SceneEditState.Submission> onSubmit,
            SubmitPolicy policy,
            ReadableSignal<String> placeholder,
            boolean framed
    ) {
        // 字段与编辑状态必须属于同一个页面域。
        Objects.requireNonNull(context, "context").domain().checkWrite();
        // A null state is rejected here, before its mode and domain are read below.
        Objects.requireNonNull(state, "state");
        // A state in any other mode fails here, before any Control or node is created.
        if (state.mode() != SceneEditState.Mode.SINGLE_LINE) {
            throw new IllegalArgumentException("单行字段需要单行编辑状态");
        }
        // Domains are compared by identity, so both must be the very same domain object, not
        // merely equal ones.
        if (context.domain() != state.domain()) {
            throw new IllegalArgumentException("字段与编辑状态必须同域");
        }
        // Every callback and signal is null-checked while the Control is built, so a null argument
        // throws before the node exists; the same theme and readOnly signals are also passed to
        // the bindings below.
        Control control = new Control(
                state,
                Objects.requireNonNull(theme, "theme"),
                Objects.requireNonNull(readOnly, "readOnly"),
                Objects.requireNonNull(onSubmit, "onSubmit"),
                Objects.requireNonNull(policy, "policy"),
                Objects.requireNonNull(placeholder, "placeholder"),
                framed
        );
        // The bindings receive the Control and the SINGLE_LINE text policy; bodyPolicy still
        // forces no wrapping and marker hard breaks from whatever policy the node reports later.
        SceneNode node = SceneEditBindings.create(control, state, theme, readOnly, TextPolicy.SINGLE_LINE);
        // The decoration needs the finished node, so it is installed only after the bindings have
        // created it.
        control.decoration.install(node);
        return node;
    }

    /**
     * Per-node behaviour object that owns the scroll offset, the cached presented and placeholder
     * layouts, and the last pointer-hit caret boundary, all changed only from the callbacks below.
     * presentText writes presentation and presented; pointer, paint and navigation read them and
     * ignore them whenever the geometry entry's text is a different layout object.
     */
    private static final class Control implements SceneControl,
            SceneCompositionTarget, SceneFieldPaint.Source {
        /** 编辑状态。 */
        private final SceneEditState state;
        /** 主题。 */
        private final ReadableSignal<SceneTheme> theme;
        /** 只读信号。 */
        private final ReadableSignal<Boolean> readOnly;
        /** 编辑命令。 */
        private final SceneEditCommands commands;
        /** 占位提示文本信号。 */
        private final ReadableSignal<String> placeholder;
        /** 边框及状态绘制实例。 */
        private final SceneFieldPaint decoration;
        /** 选区与组合范围绘制。 */
        private final SceneEditRangePaint ranges = new SceneEditRangePaint(false);
        /** 提示布局。 */
        private TextLayout hint;
        /** 提示文本值。 */
        private String hintValue;
        /** 提示样式。 */
        private TextStyle hintStyle;
        /** 提示布局宽度。 */
        private int hintWidth = -1;
        /** 当前提示指标版本号。 */
        private long hintMetrics = -1L;
        /** 提示布局所用的文本策略。 */
        private TextPolicy hintPolicy;
        /** 最近一次展示所用的完整布局。 */
        private TextLayout source;
        /** 当前展示偏移之后的布局。 */
        private TextLayout presented;
        /** 展示时状态。 */
        private SceneEditState.Snapshot presentation;
        /** 内宽。 */
        private int width = -1;
        /** 横向像素偏移量。 */
        private int offset;
        /** 已生成展示布局时使用的偏移量。 */
        private int paintedOffset;
        /** 是否按插入点重新定位横向展示窗口。 */
        private boolean reveal;
        /** 指针命中的插入点边界；编辑命令与移动会丢弃它。 */
        private SceneCaretBoundary boundary;

        /** 视图已变化。 */
        private final Signal<Boolean> viewChanged;

        /**
         * Builds the command helper from the same state, readOnly, callback and policy, and
         * creates viewChanged in the state's domain so that toggling it reaches that domain's
         * arrangement.
         */
        private Control(SceneEditState state, ReadableSignal<SceneTheme> theme,
                        ReadableSignal<Boolean> readOnly,
                        Consumer<SceneEditState.Submission> onSubmit, SubmitPolicy policy,
                        ReadableSignal<String> placeholder, boolean framed) {
            this.state = state;
            this.placeholder = placeholder;
            this.decoration = new SceneFieldPaint(theme, framed);
            this.theme = theme;
            this.readOnly = readOnly;
            this.commands = new SceneEditCommands(state, readOnly, onSubmit, policy);
            viewChanged = state.domain().signal(false);
        }

        /** 边框及状态绘制控制对象。 */
        @Override
        public SceneFieldPaint fieldDecoration() {
            return decoration;
        }

        // ── semantics ──────────────────────────────────────────────

        /**
         * 提供文字语义角色、名称与动作。
         * @param node 当前实例所属的树节点。
         * @return 字段语义
         */
        @Override
        public SceneSemantics semantics(SceneNode node) {
            // The placeholder also serves as the field's accessible name and must not be null.
            return commands.semantics(node, SceneSemantics.Role.TEXT_FIELD,
                    Objects.requireNonNull(placeholder.get(), "字段提示"));
        }

        /**
         * 处理语义请求，返回是否已被消费。
         * @param node 当前实例所属的树节点。
         * @param request 待处理的语义请求描述。
         * @return 消费情况
         */
        @Override
        public boolean semanticAction(SceneNode node, SceneSemanticRequest request) {
            // Passes resetBoundary as the callback, so when commands invokes it the pointer
            // boundary is dropped and a caret reveal is requested.
            return commands.semanticAction(request, this::resetBoundary);
        }

        // ── reactive dependencies ──────────────────────────────────

        /**
         * 声明排版阶段读取的响应依赖，变化后会触发对应阶段。
         * @param node 当前实例所属的树节点。
         * @return 排版依赖
         */
        @Override
        public List<ReadableSignal<?>> arrangementDependencies(SceneNode node) {
            // Any change to the edit snapshot, or a viewChanged toggle from requestReveal, reruns
            // arrangement and therefore presentText.
            return Arrays.asList(state.snapshot(), viewChanged);
        }

        /**
         * 声明绘制阶段读取的响应依赖，变化后会重放绘制命令。
         * @param node 当前实例所属的树节点。
         * @return 绘制依赖
         */
        @Override
        public List<ReadableSignal<?>> paintDependencies(SceneNode node) {
            // Placeholder is listed here because the hint layout is rebuilt in preparePaint rather
            // than during arrangement.
            return Arrays.asList(theme, readOnly, placeholder);
        }

        // ── layout / text ──────────────────────────────────────────

        /**
         * 返回正文布局策略：不换行，硬换行显示为标记。
         * @param node 当前实例所属的树节点。
         * @return 正文文本策略
         */
        private static TextPolicy bodyPolicy(SceneNode node) {
            // Reuses the node's policy when it already means no wrap with marker hard breaks.
            // Otherwise it copies direction, language, tab size and line height into a new policy
            // with those two settings forced, so even a wrapping node policy yields one line whose
            // width can exceed the field.
            TextPolicy current = node.textPolicy();
            // 字段正文用单行策略计算完整几何；显示裁剪由展示层负责。
            return current.wrap == TextPolicy.Wrap.NONE && current.hardBreak == TextPolicy.HardBreak.MARKER
                    ? current
                    : new TextPolicy(current.direction, TextPolicy.Wrap.NONE, current.language,
                    current.tabSize, current.lineHeight, TextPolicy.HardBreak.MARKER);
        }

        /**
         * 按正文策略布局节点文本。
         * @param node 当前实例所属的树节点。
         * @param text 文本测量器
         * @param width 当前宽度
         * @return 文本布局
         */
        @Override
        public TextLayout layoutText(SceneNode node, SceneTextMeasurer text,
                                     int width) {
            // The width is passed on, but the forced no-wrap policy keeps the text on one line
            // regardless.
            return text.layout(node.text(), node.style(), width, bodyPolicy(node));
        }

        /**
         * 按完整单行布局测量；文本为空时使用一行字高。
         * @param node 当前实例所属的树节点。
         * @param constraints 约束
         * @param text 文本测量器
         * @return 测量尺寸
         */
        @Override
        public MeasuredSize measure(SceneNode node, Constraints constraints, SceneTextMeasurer text) {
            // Measures the whole unclipped line, so the reported width is the text's natural
            // width, even beyond availableWidth.
            TextLayout full = text.layout(node.text(), node.style(), constraints.availableWidth, bodyPolicy(node));
            float height = full.height;
            // Also takes the largest line bottom, because a line may extend below the layout's
            // reported height.
            for (TextLayout.Line line : full.lines()) {
                height = Math.max(height, SceneTextPresentation.bottom(line));
            }
            // Empty text gives zero height; a single M laid out with unlimited width supplies one
            // line's height, so an empty field does not collapse.
            if (height <= 0.0f) {
                height = text.layout("M", node.style(), Integer.MAX_VALUE, bodyPolicy(node)).height;
            }
            // Height is rounded up, e.g. 17.2 becomes 18, so a truncated box never clips the
            // glyphs.
            return new MeasuredSize(full.width, (int) Math.ceil(height));
        }

        /**
         * 字段没有子节点，返回空放置。
         * @param node 当前实例所属的树节点。
         * @param allocated 分配
         * @param childMeasurer 子节点测量器
         * @return 空的子节点放置
         */
        @Override
        public ChildPlacements arrange(SceneNode node, LayoutBox allocated,
                                       SceneChildMeasurer childMeasurer) {
            // The field has no children, so arrangement places nothing.
            return new ChildPlacements(Collections.emptyList());
        }

        /**
         * 按插入点维护横向偏移，返回平移后的展示布局。
         * @param node 当前实例所属的树节点。
         * @param full 完整布局
         * @param width 内宽
         * @return 展示布局
         */
        @Override
        public TextLayout presentText(SceneNode node, TextLayout full, int width,
                                      int height, SceneTextMeasurer text) {
            // The current snapshot is compared below with presentation, the snapshot from the
            // previous run, to decide whether the offset must follow the caret.
            SceneEditState.Snapshot next = state.snapshot().get();
            // Layouts are compared by identity. A new layout object with unchanged geometry counts
            // as changed for re-translation but not as a geometry change, so the user's scroll
            // position survives.
            boolean changed = source != full;
            boolean geometryChanged = changed
                    && !SceneTextAreaGeometry.sameGeometry(source, full);
            int position = SceneEditCommands.toDisplay(next, next.caret);
            // A pointer-hit boundary stays valid only while the caret is still at its position,
            // the display projection is unchanged and its line still exists in the new layout;
            // otherwise caretX falls back to no boundary.
            if (boundary != null && (boundary.position != position
                    || !SceneCaretBoundary.sameProjection(presentation, next)
                    || boundary.lineAt(full) < 0)) {
                boundary = null;
            }
            // The largest offset is the text width minus the last visible column, keeping one
            // pixel for the caret. For full.width 300 and width 100 this is 300 - 99 = 201; text
            // narrower than the field gives 0.
            int maximum = Math.max(0, full.width - Math.max(0, width - 1));
            // A stale offset from a wider text is first clamped to the new maximum.
            int nextOffset = Math.min(offset, maximum);
            // The first run always follows the caret, because width starts at -1 and presentation
            // at null.
            if (reveal || geometryChanged || this.width != width
                    || presentation == null
                    || presentation.caret != next.caret
                    || presentation.revision != next.revision
                    || presentation.composing != next.composing
                    || !presentation.composition.equals(next.composition)
                    || (next.composing && presentation.anchor != next.anchor)) {
                // 插入点、内容、几何或组合状态变化时让偏移跟随插入点；否则保留滚动位置。
                float x = caretX(full, SceneEditCommands.toDisplay(next, next.caret));
                // When the caret is left of the window, scroll so it sits at the left edge; e.g. x
                // 40 with offset 151 gives 40.
                if (x < nextOffset) {
                    nextOffset = (int) Math.floor(x);
                }
                // When the caret is right of the window, scroll so it sits in the last column;
                // e.g. x 250, offset 0 and width 100 give ceil(250 - 99) = 151.
                if (x > nextOffset + Math.max(0, width - 1)) {
                    nextOffset = (int) Math.ceil(x - Math.max(0, width - 1));
                }
                // Clamped into 0..maximum after both adjustments.
                nextOffset = Math.max(0, Math.min(nextOffset, maximum));
            }
            // The translated layout is rebuilt only when the source, offset or width changed, so
            // paint and pointer code can keep matching entry.text against the same presented
            // object.
            if (changed || paintedOffset != nextOffset || this.width != width) {
                presented = translate(full, nextOffset);
                paintedOffset = nextOffset;
            }
            // Committed last so the next call compares against this run; the pending reveal is
            // consumed here.
            source = full;
            this.width = width;
            offset = nextOffset;
            presentation = next;
            reveal = false;
            return presented;
        }

        // ── scroll viewport ────────────────────────────────────────

        @Override
        public SceneScrollArea.Axes scrollbarAxes(SceneNode node) {
            // Only a horizontal scrollbar is offered, since the text never wraps.
            return SceneScrollArea.Axes.HORIZONTAL;
        }

        /**
         * Describes the horizontal scroll window from the last presentText run: the inner box, the
         * clip, the current offset and the same maximum formula. Returns null for the other axis,
         * before the first presentation, or when the node has no geometry.
         */
        @Override
        public SceneScrollViewport.Snapshot scrollViewport(SceneNode node,
                                                           SceneNode.Axis axis,
                                                           SceneGeometryView geometry) {
            SceneGeometryView.Entry entry = geometry.get(node);
            if (axis != SceneNode.Axis.ROW || source == null || entry == null) {
                return null;
            }
            LayoutBox window = SceneControlPaint.inner(entry.box, node.padding());
            return new SceneScrollViewport.Snapshot(window, entry.clip, offset,
                    Math.max(0, source.width - Math.max(0, width - 1)), width);
        }

        /**
         * Applies a scroll delta through SceneControlViewport.moved and the viewport maximum, and
         * returns the change actually applied, or 0 without a viewport. It does not set reveal, so
         * the next presentText keeps this offset, clamped, unless the caret, content, geometry or
         * width changed.
         */
        @Override
        public int scrollByPixels(SceneNode node, SceneNode.Axis axis,
                                  int pixels, SceneGeometryView geometry) {
            SceneScrollViewport.Snapshot viewport = scrollViewport(node, axis, geometry);
            if (viewport == null) {
                return 0;
            }
            int before = offset;
            offset = SceneControlViewport.moved(offset, viewport.maximum, pixels);
            return offset - before;
        }

        // ── input ──────────────────────────────────────────────────

        /**
         * 返回是否捕获指针。
         * @return {@code true} 表示捕获指针
         */
        @Override
        public boolean capturesPointer() { return true; }

        // ── composition (single-line — exposed via SceneCompositionTarget) ──

        /**
         * 返回组合输入所用的编辑状态。
         * @return 编辑状态
         */
        @Override
        public SceneEditState compositionState() {
            // Composition works on the same state that the commands and bindings edit.
            return state;
        }

        // ── eventHandler ───────────────────────────────────────────────

        /**
         * 只读时不接受文本输入。
         * @param node 当前实例所属的树节点。
         * @return 是否接受文本输入
         */
        @Override
        public boolean acceptsTextInput(SceneNode node) {
            // readOnly must hold a non-null Boolean, because unboxing a null throws.
            return !readOnly.get().booleanValue();
        }

        /**
         * 处理文本输入与编辑命令。
         * @param node 当前实例所属的树节点。
         * @param event 输入事件。
         * @return 事件是否已消费
         */
        @Override
        public boolean edit(SceneNode node, SceneEditEvent event) {
            // The pre-event snapshot is kept so the cases below judge composing and text length as
            // they were when the event arrived.
            SceneEditState.Snapshot before = state.snapshot().get();
            // Text input goes to commands first; the empty callback means it neither drops the
            // boundary nor requests a reveal here.
            if (commands.input(before, event, () -> { })) {
                return true;
            }
            // Events with no command that were not consumed as input are passed on.
            if (event.command == null) {
                return false;
            }
            // Read-only is sampled once, before command handling, and every case below uses that
            // value.
            boolean editingBlocked = readOnly.get().booleanValue();
            // Commands gets the first chance at the command, with resetBoundary as callback and
            // the node language; only commands it declines reach the switch.
            if (commands.command(before, event, this::resetBoundary, node.textPolicy().language)) {
                return true;
            }
            switch (event.command) {
                case SUBMIT, CONFIRM -> {
                    // Submits only when editable and not composing; a submit during composition or
                    // in read-only mode is still consumed.
                    if ((!editingBlocked) && !before.composing) {
                        commands.submit();
                    }
                }
                case ESCAPE -> {
                    // Escape without a composition is left to other handlers; with one, it cancels
                    // the pending composition text.
                    if (!before.composing) {
                        return false;
                    }
                    state.composition("", false);
                }
                case TAB -> {
                    // 组合期间消费 Tab，焦点不移出字段。
                    return (!editingBlocked) && before.composing;
                }
                // Arrow keys move the caret one step and shift extends the selection;
                // resetBoundary runs first so a stale pointer boundary cannot place the caret.
                case LEFT -> {
                    resetBoundary();
                    state.move(-1, event.shift);
                }
                case RIGHT -> {
                    resetBoundary();
                    state.move(1, event.shift);
                }
                // On one line, document home and end act the same as line home and end.
                case HOME, DOCUMENT_HOME -> {
                    resetBoundary();
                    state.home(event.shift);
                }
                case END, DOCUMENT_END -> {
                    resetBoundary();
                    state.end(event.shift);
                }
                case SPACE -> {
                    // Space in read-only mode is consumed without change. While composing, the
                    // composition is cleared first and replaceSelection gets false as its flag;
                    // inputChanged then receives the pre-edit snapshot.
                    if (!editingBlocked) {
                        if (before.composing) {
                            state.composition("", false);
                        }
                        state.replaceSelection(" ", !before.composing);
                        inputChanged(before);
                    }
                }
                case SELECT_ALL -> {
                    resetBoundary();
                    // Selects from 0 to the text length taken from the pre-event snapshot.
                    state.select(0, before.text.length());
                }
                // Consumed with no effect.
                case ACTIVATE_ONLY -> {
                }
                // Commands not handled above are not consumed.
                default -> {
                    return false;
                }
            }
            return true;
        }

        private void inputChanged(SceneEditState.Snapshot before) {
            commands.inputChanged(before);
        }

        /**
         * 失焦时交给编辑命令处理。
         * @param node 当前实例所属的树节点。
         * @param focused 是否获得键盘焦点。
         * @param effective 是否有效
         */
        @Override
        public void focusChanged(SceneNode node, boolean focused, boolean effective) {
            // Gaining focus needs no work; only focus loss reaches commands.blur, with the
            // effective flag passed through.
            if (focused) {
                return;
            }
            commands.blur(effective);
        }

        // ── pointer ────────────────────────────────────────────────

        /**
         * 主键按下、拖动或抬起时按指针位置设置选区。
         * @param node 当前实例所属的树节点。
         * @param event 指针事件。
         * @param geometry 几何视图；提供布局访问的只读视图。
         */
        @Override
        public void pointer(SceneNode node, ScenePointerEvent event,
                            SceneGeometryView geometry) {
            // Only down, move and up events change the selection; any other kind is ignored.
            if (event.kind != ScenePointerEvent.Kind.DOWN
                    && event.kind != ScenePointerEvent.Kind.MOVE
                    && event.kind != ScenePointerEvent.Kind.UP) {
                return;
            }
            // Down and up must come from the primary button 0; move events are not filtered by
            // button.
            if (event.kind != ScenePointerEvent.Kind.MOVE && event.button != 0) {
                return;
            }
            SceneGeometryView.Entry entry = geometry.get(node);
            // Hits are resolved only when the geometry holds the layout from the last presentText,
            // so coordinates match the current scroll offset.
            if (entry != null && entry.text == presented && presentation != null) {
                LayoutBox inner = SceneControlPaint.inner(entry.box, node.padding());
                // The presented layout is already shifted left by the offset, so x relative to the
                // inner box's left edge maps directly onto it; an empty layout yields no hit.
                SceneCaretBoundary hit = entry.text.lines().isEmpty()
                        ? null
                        : SceneCaretBoundary.nearest(entry.text.lines().get(0), event.x - inner.x);
                if (hit == null) {
                    return;
                }
                // Maps the display position back to a text index with the snapshot the layout was
                // presented for, then clamps it to the current text length in case the text
                // changed since.
                int position = SceneEditCommands.fromDisplay(presentation, hit.position);
                SceneEditState.Snapshot current = state.snapshot().get();
                position = Math.max(0, Math.min(current.text.length(), position));
                // Down collapses the selection at the hit; move and up keep the current anchor and
                // extend to the hit.
                state.select(event.kind == ScenePointerEvent.Kind.DOWN ? position : current.anchor, position);
                // Stores the hit boundary so caretX places the caret on the side the pointer
                // chose, until presentText drops it.
                boundary = hit;
                requestReveal();
            }
        }

        private void resetBoundary() {
            // 丢弃指针命中的边界，并请求重新显示插入点。
            boundary = null;
            requestReveal();
        }

        /**
         * Sets reveal for the next presentText and flips viewChanged. Only the change matters, not
         * the flipped value, and it makes arrangement rerun.
         */
        private void requestReveal() {
            reveal = true;
            viewChanged.set(!viewChanged.get().booleanValue());
        }

        // ── paint ──────────────────────────────────────────────────

        /**
         * 准备好绘制所需要的中间数据。
         * @param node 当前实例所属的树节点。
         * @param geometry 几何视图；提供布局访问的只读视图。
         * @param text 文本测量器
         * @param metricsVersion 文本度量版本
         */
        @Override
        public void preparePaint(SceneNode node, SceneGeometryView geometry,
                                 SceneTextMeasurer text, long metricsVersion) {
            // Nothing is prepared for a node without geometry.
            SceneGeometryView.Entry entry = geometry.get(node);
            if (entry == null) {
                return;
            }
            decoration.prepare(node, geometry);
            // Range painting gets the presentation snapshot only when the geometry text is the
            // presented layout, and null otherwise.
            ranges.prepare(entry, node.padding(), entry.text == presented
                    ? presentation : null, theme.get());
            SceneEditState.Snapshot value = state.snapshot().get();
            // The hint is dropped whenever there is text or a composition in progress, so paint
            // skips it.
            if (!value.text.isEmpty() || value.composing) {
                hint = null;
                return;
            }
            // 值为空且未组合时缓存占位提示布局。
            String label = Objects.requireNonNull(placeholder.get(), "placeholder");
            // The hint width is the box width minus padding on both sides, e.g. 200 - 2 × 8 = 184,
            // and never below 0.
            int available = Math.max(0, entry.box.width - node.padding() * 2);
            TextStyle style = node.style().withColor(theme.get().disabledText);
            TextPolicy policy = bodyPolicy(node);
            // The cached hint layout is reused unless the label, style, width, metrics version or
            // policy changed; all cache keys are then updated together.
            if (hint == null || !label.equals(hintValue) || !style.equals(hintStyle)
                    || hintWidth != available || hintMetrics != metricsVersion
                    || !policy.equals(hintPolicy)) {
                hint = text.layout(label, style, available, policy);
                hintValue = label;
                hintStyle = style;
                hintWidth = available;
                hintMetrics = metricsVersion;
                hintPolicy = policy;
            }
        }

        /**
         * 将文字字段的视觉表现追加到绘制计划。
         * @param node 当前实例所属的树节点。
         * @param geometry 几何视图；提供布局访问的只读视图。
         * @param plan 绘制计划
         */
        @Override
        public void paint(SceneNode node, SceneGeometryView geometry,
                          PaintPlanBuilder plan) {
            SceneGeometryView.Entry entry = geometry.get(node);
            if (entry == null || entry.text == null) {
                return;
            }
            SceneTheme colors = theme.get();
            // Without a runtime the field paints as enabled; focus needs a runtime whose focus
            // router currently points at this node.
            boolean isEnabled = node.runtime() == null || node.runtime().interactive(node);
            boolean hasFocus = isEnabled && node.runtime() != null
                    && node.runtime().focusRouter().focused().get() == node;
            decoration.paint(node, plan);
            LayoutBox inner = SceneControlPaint.inner(entry.box, node.padding());
            // Painting is clipped to the inner box, narrowed by the entry's clip when there is
            // one.
            LayoutBox clip = entry.clip == null ? inner : entry.clip.intersect(inner);
            SceneEditState.Snapshot value = presentation;

            // Selection is drawn beneath the text only when the field is focused, not composing,
            // and the geometry matches the presented layout.
            if (value != null && entry.text == presented && hasFocus && !value.composing) {
                // 普通选区画在文字之下。
                ranges.paint(plan);
            }
            // 文字画在选区之上保持可读；组合范围在文字之后绘制。
            TextLayout paint = isEnabled
                    ? entry.text
                    : entry.text.withStyle(entry.text.style.withColor(colors.disabledText));
            plan.add(PaintCommand.text(inner, clip, paint));
            // The hint is drawn only for an empty value with no composition, judged from the
            // presentation snapshot; preparePaint has already cleared it otherwise.
            if (hint != null && value != null && value.text.isEmpty() && !value.composing) {
                plan.add(PaintCommand.text(inner, clip, hint));
            }
            // The caret is a one-pixel rectangle in the focus colour, drawn last and only under
            // the same presented-layout and focus checks.
            if (value != null && entry.text == presented && hasFocus) {
                if (value.composing) {
                    // 输入法组合范围画在文字之上。
                    ranges.paint(plan);
                }
                plan.add(PaintCommand.rect(caretBox(entry), clip, colors.focus));
            }
        }

        // ── control navigation ─────────────────────────────────────

        /**
         * 插入点被裁剪时请求重新显示插入点。
         * @param node 当前实例所属的树节点。
         * @param geometry 几何视图；提供布局访问的只读视图。
         * @return 是否请求了重新显示
         */
        @Override
        public boolean prepareNavigation(SceneNode node, SceneGeometryView geometry) {
            // Requests a reveal when the inner box partly or fully clips the caret box. Reports
            // false when there is no caret or it is wholly visible. Unlike requestReveal it only
            // sets the flag and does not toggle viewChanged.
            SceneGeometryView.Entry entry = geometry.get(node);
            LayoutBox caret = caretBox(entry);
            if (caret == null) {
                return false;
            }
            LayoutBox visible = caret.intersect(SceneControlPaint.inner(entry.box, node.padding()));
            if (visible.width == caret.width && visible.height == caret.height) {
                return false;
            }
            reveal = true;
            return true;
        }

        /**
         * 返回插入点在内区中的可见部分作为导航区域。
         * @param node 当前实例所属的树节点。
         * @param geometry 几何视图；提供布局访问的只读视图。
         * @return 区域
         */
        @Override
        public LayoutBox navigationRegion(SceneNode node, SceneGeometryView geometry) {
            // Returns the part of the caret inside the inner box, or null when caretBox has no
            // caret.
            SceneGeometryView.Entry entry = geometry.get(node);
            LayoutBox caret = caretBox(entry);
            return caret == null
                    ? null
                    : caret.intersect(SceneControlPaint.inner(entry.box, node.padding()));
        }

        /**
         * Returns no caret when geometry is missing, there is no presentation, or the geometry
         * text is not the presented object. The x is inner.x plus the floored caret x, already
         * scroll-adjusted because the layout is translated. The height is the first line's height
         * rounded up, or the inner height when there are no lines.
         */
        private LayoutBox caretBox(SceneGeometryView.Entry entry) {
            if (entry == null || presentation == null || entry.text != presented) {
                return null;
            }
            LayoutBox inner = SceneControlPaint.inner(entry.box, entry.node.padding());
            TextLayout.Line line = entry.text.lines().isEmpty() ? null : entry.text.lines().get(0);
            return new LayoutBox(
                    inner.x + (int) Math.floor(caretX(entry.text,
                            SceneEditCommands.toDisplay(presentation, presentation.caret))),
                    inner.y + (line == null ? 0 : line.y),
                    1, Math.max(0, line == null ? inner.height : (int) Math.ceil(line.lineHeight)));
        }

        /**
         * Only the first line is used, and with no lines the caret sits at 0; the stored pointer
         * boundary, possibly null, is passed to SceneCaretBoundary.caretX with the position.
         */
        private float caretX(TextLayout text, int position) {
            return text.lines().isEmpty() ? 0.0f : SceneCaretBoundary.caretX(text.lines().get(0),
                    position, boundary);
        }
    }

    /**
     * 把布局向左平移 offset 像素。
     * @param full 完整布局
     * @param offset 横向偏移
     * @return 平移后的布局
     */
    private static TextLayout translate(TextLayout full, int offset) {
        // A negative x shift moves glyphs left, so offset 151 shows the text from its 151st pixel
        // at the inner box's left edge.
        return SceneTextPresentation.translate(full, -offset, 0);
    }

}
