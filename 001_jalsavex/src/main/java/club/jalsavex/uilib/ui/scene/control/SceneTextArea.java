/*
 * Builds a multi-line text editing scene node whose behaviour lives in a private Control that acts
 * as the node's control, composition target and decoration source. The full create overload checks
 * that context and edit state share one domain and that the state is multi-line. It then hands the
 * Control to SceneEditBindings and installs the Control's decoration on the resulting node. During
 * layout, presentText tracks per-line geometry of the wrapped text, clamps both scroll offsets,
 * scrolls so the caret stays visible, and returns the text shifted by those offsets. Key, pointer
 * and wheel handlers update the edit state and toggle a view signal so layout runs again; painting
 * and caret navigation read only what presentText last stored.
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

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/** SceneText 多行输入控件。 */
public final class SceneTextArea {
    /**
     * Only static factories are exposed, so the class is never instantiated.
     */
    private SceneTextArea() { }

    /**
     * NAVIGATE makes edit return false for TAB so the event stays unconsumed here; INSERT_TAB
     * inserts a tab character unless the field is read-only or Shift is held.
     */
    public enum TabMode { NAVIGATE, INSERT_TAB }

    public static SceneNode create(ScenePageContext context, SceneEditState state, ReadableSignal<SceneTheme> theme,
                            ReadableSignal<Boolean> readOnly,
                            Consumer<SceneEditState.Submission> onSubmit) {
        // Shortest form: submission uses the CONFIRM policy.
        return create(context, state, theme, readOnly, onSubmit, SceneTextField.SubmitPolicy.CONFIRM);
    }

    public static SceneNode create(ScenePageContext context, SceneEditState state, ReadableSignal<SceneTheme> theme,
                            ReadableSignal<Boolean> readOnly,
                            Consumer<SceneEditState.Submission> onSubmit, SceneTextField.SubmitPolicy policy) {
        // Tab mode is a constant NAVIGATE signal supplied as a lambda.
        return create(context, state, theme, readOnly, onSubmit, policy, () -> TabMode.NAVIGATE);
    }
    public static SceneNode create(ScenePageContext context, SceneEditState state, ReadableSignal<SceneTheme> theme,
                            ReadableSignal<Boolean> readOnly,
                            Consumer<SceneEditState.Submission> onSubmit, SceneTextField.SubmitPolicy policy,
                            ReadableSignal<TabMode> tabMode) {
        // Defaults to the framed decoration.
        return create(context, state, theme, readOnly, onSubmit, policy, tabMode, true);
    }
    /** 带装饰开关的多行变体。 */
    public static SceneNode create(ScenePageContext context, SceneEditState state, ReadableSignal<SceneTheme> theme,
                            ReadableSignal<Boolean> readOnly,
                            Consumer<SceneEditState.Submission> onSubmit, SceneTextField.SubmitPolicy policy,
                            ReadableSignal<TabMode> tabMode, boolean framed) {
        // The domain write check runs before any other argument is validated.
        Objects.requireNonNull(context, "context").domain().checkWrite();
        Objects.requireNonNull(state, "state");
        // The Control creates its viewChanged signal on the state's domain, and the node depends
        // on both, so mismatched domains are rejected here.
        if (context.domain() != state.domain()) throw new IllegalArgumentException("字段与编辑状态必须同域");
        // A single-line state is refused because CONFIRM inserts a newline into the text.
        if (state.mode() != SceneEditState.Mode.MULTI_LINE)
            throw new IllegalArgumentException("多行字段要求 MULTI_LINE 状态");
        Control control = new Control(state, Objects.requireNonNull(theme, "theme"),
                Objects.requireNonNull(readOnly, "readOnly"),
                Objects.requireNonNull(onSubmit, "onSubmit"),
                Objects.requireNonNull(policy, "policy"), Objects.requireNonNull(tabMode, "tabMode"),
                framed);
        SceneNode node = SceneEditBindings.create(control, state, theme, readOnly, TextPolicy.NORMAL);
        // Decoration can only be installed once the node exists, so it happens after binding.
        control.decoration.install(node);
        return node;
    }

    private static final class Control implements SceneControl, SceneCompositionTarget, SceneFieldPaint.Source {
        private final SceneEditState state;
        private final ReadableSignal<SceneTheme> theme;
        private final ReadableSignal<Boolean> readOnly;
        private final ReadableSignal<TabMode> tabMode;
        private final SceneFieldPaint decoration;
        private final SceneEditRangePaint ranges = new SceneEditRangePaint(true);
        private final SceneEditCommands commands;
        private final Signal<Boolean> viewChanged;
        /**
         * source is the full layout from the last presentText call; presented is that layout
         * shifted by the scroll offsets. Other methods compare entry.text against presented by
         * identity to tell whether their geometry is still current.
         */
        private TextLayout source, presented;
        private SceneTextAreaGeometry editing;
        private TextPolicy layoutPolicy;
        private SceneEditState.Snapshot presentation;
        /**
         * Sizes start at -1 so the first presentText counts as a size change; offsetX and offsetY
         * are the scroll offsets in content pixels.
         */
        private int width = -1, height = -1, offsetX, offsetY, paintedX = -1, paintedY = -1;
        // affinity：caret 落在折行边界时所归属的显示行，affinityPosition 为其对应的显示位置。
        private int affinity = -1, affinityPosition = -1;
        /**
         * Caret position chosen by the last vertical, Home/End or pointer move. It is kept only
         * while the caret stays at that display position and the projection is unchanged.
         */
        private SceneCaretBoundary boundary;
        /**
         * Horizontal goal kept across repeated UP/DOWN presses; NaN means it is recomputed from
         * the caret on the next vertical move.
         */
        private float goalX = Float.NaN;
        /**
         * Forces the next presentText to scroll the caret into view even when the caret has not
         * moved.
         */
        private boolean reveal;

        Control(SceneEditState state, ReadableSignal<SceneTheme> theme, ReadableSignal<Boolean> readOnly,
                 Consumer<SceneEditState.Submission> submit, SceneTextField.SubmitPolicy policy,
                 ReadableSignal<TabMode> tabMode, boolean framed) {
            this.tabMode = tabMode;
            this.decoration = new SceneFieldPaint(theme, framed);
            this.state = state; this.theme = theme; this.readOnly = readOnly;
            this.commands = new SceneEditCommands(state, readOnly, submit, policy);
            this.viewChanged = state.domain().signal(false);
        }

        @Override public SceneFieldPaint fieldDecoration() { return decoration; }
        @Override public SceneSemantics semantics(SceneNode node) { return commands.semantics(node, SceneSemantics.Role.TEXT_AREA, null); }
        @Override public boolean semanticAction(SceneNode node, SceneSemanticRequest request) {
            // Semantic edits clear the navigation memory through the same callback used for
            // keyboard edits.
            return commands.semanticAction(request, this::resetNavigation);
        }
        @Override public List<ReadableSignal<?>> arrangementDependencies(SceneNode node) {
            // Toggling viewChanged is the only way view-only changes such as scrolling re-run
            // arrangement; its boolean value itself means nothing.
            return Arrays.asList(state.snapshot(), viewChanged);
        }
        @Override public List<ReadableSignal<?>> paintDependencies(SceneNode node) { return Arrays.asList(theme, readOnly); }
        @Override public MeasuredSize measure(SceneNode node, Constraints constraints, SceneTextMeasurer text) {
            TextLayout full = text.layout(node.text(), node.style(), constraints.availableWidth, node.textPolicy());
            // Height comes from contentHeight, so a line whose bottom extends below the layout
            // height still fits.
            return new MeasuredSize(full.width, SceneTextArea.contentHeight(full));
        }
        @Override public ChildPlacements arrange(SceneNode n, LayoutBox box, SceneChildMeasurer m) {
            // The text area lays out no child nodes.
            return new ChildPlacements(Collections.emptyList());
        }
        @Override public TextLayout presentText(SceneNode n, TextLayout full, int w, int h, SceneTextMeasurer t) {
            SceneEditState.Snapshot snapshot = state.snapshot().get(); boolean sourceChanged = source != full;
            boolean sizeChanged = width != w || height != h;
            // Geometry is rebuilt when none exists, when the text policy changed, or when a new
            // layout has different geometry. Line indices may then shift, so affinity and goal are
            // dropped.
            boolean geometryReset = editing == null || !n.textPolicy().equals(layoutPolicy)
                    || sourceChanged && !editing.sameGeometry(full);
            if (geometryReset) { affinity = -1; affinityPosition = -1; goalX = Float.NaN; }
            // A new layout with identical geometry still gets a fresh geometry object, but keeps
            // affinity and goalX.
            if (sourceChanged || geometryReset) editing = new SceneTextAreaGeometry(full, n.textPolicy());
            layoutPolicy = n.textPolicy();
            if (sizeChanged) goalX = Float.NaN;
            int nav = SceneEditCommands.toDisplay(snapshot, snapshot.caret);
            // Affinity only holds for the display position it was recorded at; any other caret
            // position forgets it and the goal x.
            if (nav != affinityPosition) { affinity = -1; goalX = Float.NaN; }
            if (boundary != null && (boundary.position != nav
                    || !SceneCaretBoundary.sameProjection(presentation, snapshot))) boundary = null;
            // A surviving boundary overrides affinity with the line it resolves to in the new
            // layout; if it no longer resolves, it is discarded.
            if (boundary != null) {
                int bounded = boundary.lineAt(full);
                if (bounded >= 0) affinity = bounded; else boundary = null;
            }
            int logical = editing.lineAt(nav, affinity);
            // Offsets are clamped first so a shrunken text or a larger viewport never leaves them
            // past the end.
            int maxH = maximumX(full, w); int maxV = maximumY(full, h);
            offsetX = clamp(offsetX, maxH); offsetY = clamp(offsetY, maxV);
            // When caret, revision and composition are unchanged and nothing asked for a reveal,
            // auto-scroll is skipped. Without this, an offset set by scrollByPixels would be
            // pulled back to the caret on the next layout.
            boolean sameCaret = !reveal && !geometryReset && !sizeChanged
                    && presentation != null && presentation.caret == snapshot.caret
                    && presentation.revision == snapshot.revision
                    && presentation.composing == snapshot.composing
                    && presentation.composition.equals(snapshot.composition)
                    && (!snapshot.composing || presentation.anchor == snapshot.anchor);
            if (!sameCaret && logical >= 0) {
                // X/Y 各自独立 clamp。
                TextLayout.Line line = full.lines().get(logical);
                float x = editing.caretX(logical, nav, boundary);
                if (x < offsetX) offsetX = (int) Math.floor(x);
                // Example: w=100, offsetX=0, caret x=130.4 gives offsetX=ceil(130.4-99)=32,
                // placing the caret at 98.4 inside columns 0..99.
                if (x > offsetX + Math.max(0, w - 1)) offsetX = (int) Math.ceil(x - Math.max(0, w - 1));
                // Example: h=40, line.y=60, lineHeight=20 gives offsetY=ceil(80-40)=40. The top
                // check runs after the bottom check, so a line taller than the viewport ends up
                // top-aligned.
                if (line.y + line.lineHeight > offsetY + h) offsetY = (int) Math.ceil(line.y + line.lineHeight - h);
                if (line.y < offsetY) offsetY = line.y;
                offsetX = clamp(offsetX, maxH); offsetY = clamp(offsetY, maxV);
            }
            // Re-translating only when something changed keeps presented's identity stable, which
            // the identity checks in pointer, paint and caretBox depend on.
            if (sourceChanged || presented == null || offsetX != paintedX || offsetY != paintedY)
                presented = SceneTextAreaGeometry.translate(full, offsetX, offsetY);
            source = full; width = w; height = h; paintedX = offsetX; paintedY = offsetY;
            // The resolved line is stored as affinity so later navigation at this same position
            // keeps the same display line.
            presentation = snapshot; reveal = false; affinity = logical; affinityPosition = nav;
            return presented;
        }

        @Override public boolean capturesPointer() { return true; }
        @Override public boolean scrollableContent() { return true; }
        @Override public SceneEditState compositionState() { return state; }
        @Override public boolean acceptsTextInput(SceneNode node) { return !readOnly.get(); }
        @Override public SceneScrollArea.Axes scrollbarAxes(SceneNode node) { return SceneScrollArea.Axes.BOTH; }
        @Override public SceneScrollViewport.Snapshot scrollViewport(SceneNode n, SceneNode.Axis axis,
                                                                     SceneGeometryView geometry) {
            // Returns null until presentText has run at least once.
            SceneGeometryView.Entry entry = geometry.get(n); if (entry == null || source == null) return null;
            LayoutBox area = SceneControlPaint.inner(entry.box, n.padding());
            boolean row = axis == SceneNode.Axis.ROW;
            // ROW is the horizontal axis. Viewport length is the width or height seen by the last
            // presentText.
            return new SceneScrollViewport.Snapshot(area, entry.clip, row ? offsetX : offsetY,
                    row ? maximumX(source, width) : maximumY(source, height), row ? width : height);
        }
        @Override public int scrollByPixels(SceneNode n, SceneNode.Axis axis, int delta,
                                             SceneGeometryView geometry) {
            var snapshot = scrollViewport(n, axis, geometry); if (snapshot == null) return 0;
            int moved = SceneControlViewport.moved(snapshot.offset, snapshot.maximum, delta);
            if (axis == SceneNode.Axis.ROW) offsetX = moved; else offsetY = moved;
            // Returns the distance actually scrolled, which may be less than delta; the new offset
            // is picked up by the next arrangement.
            return moved - snapshot.offset;
        }
        @Override public SceneScrollResult scrollResult(SceneNode n, ScenePointerEvent event,
                                                        SceneGeometryView geometry) {
            // The wheel always scrolls vertically.
            int moved = scrollByPixels(n, SceneNode.Axis.COLUMN,
                    SceneControlViewport.wheelPixels(event.delta, n.scrollStep()), geometry);
            // A wheel event is consumed even when the offset did not move.
            return moved == 0 ? SceneScrollResult.CONSUMED : SceneScrollResult.CHANGED;
        }
        @Override public boolean scroll(SceneNode n, ScenePointerEvent event, SceneGeometryView geometry) {
            return scrollResult(n, event, geometry).consumed;
        }

        /**
         * Input is tried first, then the shared commands, and only then the area-specific commands
         * below, so shared handling takes precedence.
         */
        @Override public boolean edit(SceneNode node, SceneEditEvent event) {
            SceneEditState.Snapshot before = state.snapshot().get();
            if (commands.input(before, event, this::resetNavigation)) return true;
            if (event.command == null) return false;
            boolean locked = readOnly.get();
            if (commands.command(before, event, this::resetNavigation, node.textPolicy().language)) return true; // 通用编辑命令优先处理
            switch (event.command) {
                // UP and DOWN move by display lines, so wrapped lines count separately.
                case UP -> vertical(before, -1, event.shift);
                case DOWN -> vertical(before, 1, event.shift);
                case HOME -> visualEnd(before, false, event.shift);
                case END -> visualEnd(before, true, event.shift);
                case DOCUMENT_HOME -> { resetNavigation(); state.home(event.shift); requestReveal(); }
                case DOCUMENT_END -> { resetNavigation(); state.end(event.shift); requestReveal(); }
                case LEFT -> { resetNavigation(); state.move(-1, event.shift); requestReveal(); }
                case RIGHT -> { resetNavigation(); state.move(1, event.shift); requestReveal(); }
                // Selection spans the whole text, from 0 to its length.
                case SELECT_ALL -> { resetNavigation(); state.select(0, before.text.length()); requestReveal(); }
                case SPACE -> { if (!locked) { resetNavigation(); state.replaceSelection(" ", true); inputChanged(before); } }
                // CONFIRM inserts a newline instead of submitting; while read-only or composing it
                // is still consumed but does nothing.
                case CONFIRM -> { if (!locked && !before.composing) { resetNavigation(); state.replaceSelection("\n", false); inputChanged(before); } }
                case SUBMIT -> { if (!locked && !before.composing) { resetNavigation(); commands.submit(); } }
                case ACTIVATE_ONLY -> {}
                // TAB inserts a literal tab only in INSERT_TAB mode without Shift; otherwise it
                // returns false.
                case TAB -> { if (locked || event.shift || tabMode.get() != TabMode.INSERT_TAB) return false; resetNavigation(); state.replaceSelection("\t", false); inputChanged(before); }
                // ESCAPE is handled only during composition, where it clears the composition text.
                case ESCAPE -> { if (!before.composing) return false; resetNavigation(); state.composition("", false); }
                default -> { return false; }
            }
            return true;
        }

        private void vertical(SceneEditState.Snapshot before, int delta, boolean extend) {
            if (editing == null) return;
            int nav = SceneEditCommands.toDisplay(before, before.caret);
            // The stored affinity is trusted only if it was recorded at this exact display
            // position.
            int line = editing.lineAt(nav, affinityPosition == nav ? affinity : -1); if (line < 0) return;
            if (Float.isNaN(goalX)) goalX = editing.caretX(line, nav, boundary);
            int target = Math.max(0, Math.min(editing.text.lines().size() - 1, line + delta));
            selectVisual(before, target, editing.nearest(target, goalX), extend);
        }

        /**
         * Home/End go to the start or end of the display line holding the caret, and they discard
         * the vertical goal.
         */
        private void visualEnd(SceneEditState.Snapshot before, boolean end, boolean extend) {
            goalX = Float.NaN; if (editing == null) return;
            int nav = SceneEditCommands.toDisplay(before, before.caret);
            int line = editing.lineAt(nav, affinityPosition == nav ? affinity : -1);
            if (line >= 0) selectVisual(before, line, editing.visualEnd(line, end), extend);
        }

        private void selectVisual(SceneEditState.Snapshot before, int line, SceneCaretBoundary target, boolean extend) {
            // The target is a display position and must be mapped back to a storage position
            // before selecting.
            int storage = SceneEditCommands.fromDisplay(before, target.position);
            state.select(extend ? before.anchor : storage, storage);
            affinity = line;
            boundary = target;
            // affinityPosition is read back from the new snapshot so it matches the position
            // presentText will compute.
            affinityPosition = SceneEditCommands.toDisplay(state.snapshot().get(), state.snapshot().get().caret);
            requestReveal();
        }
        private void resetNavigation() { goalX = Float.NaN; affinity = -1; affinityPosition = -1; boundary = null; }
        /**
         * Flipping the signal forces arrangement to run again even if the edit state did not
         * change.
         */
        private void requestReveal() { reveal = true; viewChanged.set(!viewChanged.get()); }
        private void inputChanged(SceneEditState.Snapshot before) {
            commands.inputChanged(before);
        }

        @Override public void focusChanged(SceneNode node, boolean focused, boolean eligible) {
            // Only losing focus matters: the goal is dropped and the commands are told about the
            // blur.
            if (focused) return;
            goalX = Float.NaN; commands.blur(eligible);
        }
        @Override public void pointer(SceneNode node, ScenePointerEvent e, SceneGeometryView geometry) {
            // 仅处理指针按下/移动/抬起；移动不检查按键。
            if (e.kind != ScenePointerEvent.Kind.DOWN && e.kind != ScenePointerEvent.Kind.MOVE
                    && e.kind != ScenePointerEvent.Kind.UP) return;
            // DOWN and UP must use button 0; MOVE is accepted whatever the button.
            if (e.kind != ScenePointerEvent.Kind.MOVE && e.button != 0) return;
            SceneGeometryView.Entry entry = geometry.get(node);
            // Hits against a layout other than the one last presented are ignored, because offsets
            // and geometry would not match.
            if (entry == null || entry.text != presented || presentation == null || editing == null) return;
            LayoutBox area = SceneControlPaint.inner(entry.box, node.padding());
            // Pointer coordinates go to content space. Example: e.y=150, area.y=100, offsetY=40
            // gives content y 90.
            int line = editing.lineAtY(e.y - area.y + offsetY); if (line < 0) return;
            resetNavigation();
            SceneCaretBoundary target = editing.nearest(line, e.x - area.x + offsetX);
            // The mapping uses the presented snapshot, which the hit-tested geometry was built
            // from, rather than the current one.
            int storage = SceneEditCommands.fromDisplay(presentation, target.position);
            SceneEditState.Snapshot current = state.snapshot().get();
            // DOWN collapses the selection at the hit; MOVE and UP extend it from the current
            // anchor.
            state.select(e.kind == ScenePointerEvent.Kind.DOWN ? storage : current.anchor, storage);
            affinity = line;
            boundary = target;
            affinityPosition = SceneEditCommands.toDisplay(state.snapshot().get(), state.snapshot().get().caret);
            requestReveal();
        }

        @Override public void preparePaint(SceneNode node, SceneGeometryView geometry, SceneTextMeasurer m, long version) {
            SceneGeometryView.Entry entry = geometry.get(node); if (entry == null) return;
            decoration.prepare(node, geometry);
            // Range geometry gets the snapshot only when the entry shows the currently presented
            // layout.
            ranges.prepare(entry, node.padding(), entry.text == presented ? presentation : null, theme.get());
        }
        @Override public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder b) {
            SceneGeometryView.Entry entry = geometry.get(node); if (entry == null || entry.text == null) return;
            SceneTheme theme = this.theme.get();
            // A node with no runtime is treated as enabled.
            boolean enabled = node.runtime() == null || node.runtime().interactive(node);
            boolean focus = enabled && node.runtime() != null && node.runtime().focusRouter().focused().get() == node;
            decoration.paint(node, b);
            LayoutBox area = SceneControlPaint.inner(entry.box, node.padding());
            LayoutBox clip = entry.clip == null ? area : entry.clip.intersect(area);
            SceneEditState.Snapshot s = presentation;
            // Selection ranges are drawn beneath the text; composition ranges are drawn after the
            // text, over it.
            if (s != null && entry.text == presented && focus && !s.composing) ranges.paint(b);
            TextLayout display = enabled ? entry.text : entry.text.withStyle(entry.text.style.withColor(theme.disabledText));
            b.add(PaintCommand.text(area, clip, display));
            if (s != null && entry.text == presented && focus && editing != null) {
                if (s.composing) ranges.paint(b);
                LayoutBox caret = caretBox(entry);
                if (caret != null) b.add(PaintCommand.rect(caret, clip, theme.focus));
            }
        }
        /**
         * Returns true and requests a reveal only when the caret box is partly clipped by the
         * content area.
         */
        @Override public boolean prepareNavigation(SceneNode node, SceneGeometryView geometry) {
            SceneGeometryView.Entry entry = geometry.get(node); LayoutBox caret = caretBox(entry);
            if (caret == null) return false;
            LayoutBox visible = caret.intersect(SceneControlPaint.inner(entry.box, node.padding()));
            if (visible.width == caret.width && visible.height == caret.height) return false;
            reveal = true; return true;
        }
        @Override public LayoutBox navigationRegion(SceneNode node, SceneGeometryView geometry) {
            SceneGeometryView.Entry entry = geometry.get(node); LayoutBox caret = caretBox(entry);
            return caret == null ? null : caret.intersect(SceneControlPaint.inner(entry.box, node.padding()));
        }
        /**
         * Returns null whenever the stored state does not belong to this entry's layout. The caret
         * is 1 pixel wide, shifted left by offsetX; row.y comes from presented, so it is already
         * shifted vertically.
         */
        private LayoutBox caretBox(SceneGeometryView.Entry entry) {
            if (entry == null || presentation == null || entry.text != presented || editing == null) return null;
            int nav = SceneEditCommands.toDisplay(presentation, presentation.caret);
            int line = editing.lineAt(nav, affinity); if (line < 0) return null;
            LayoutBox area = SceneControlPaint.inner(entry.box, entry.node.padding());
            TextLayout.Line row = presented.lines().get(line);
            return new LayoutBox(area.x + (int) Math.floor(editing.caretX(line, nav, boundary) - offsetX),
                    area.y + row.y, 1, Math.max(0, (int) Math.ceil(row.lineHeight)));
        }
    }

    /** 内容高度：取布局高度与各行底边中的最大值。 */
    private static int contentHeight(TextLayout source) {
        float h = source.height;
        for (TextLayout.Line line : source.lines()) h = Math.max(h, SceneTextPresentation.bottom(line));
        return (int) Math.ceil(h);
    }

    /**
     * The viewport counts as width-1 so a caret at the far right fits: p.width=300, width=100
     * gives 201, and a caret at x=300 draws at column 99.
     */
    private static int maximumX(TextLayout p, int width) { return Math.max(0, p.width - Math.max(0, width - 1)); }
    private static int maximumY(TextLayout p, int height) {
        // Height is taken as at least 1; contentHeight 500 with height 200 gives a maximum of 300.
        return Math.max(0, contentHeight(p) - Math.max(1, height));
    }
    /**
     * Pins value into [0, max]; both maximums are non-negative, so the range is never empty.
     */
    private static int clamp(int value, int max) { return Math.max(0, Math.min(value, max)); }
}
