/*
 * Acts as the control for a group of option nodes. It moves focus among them with arrow, Home and
 * End commands, and reports the newly focused option's key through change. available rebuilds the
 * list on every call, keeping in source order the enabled, mapped, focusable and interactive nodes
 * of this page's runtime. Focus traversal enters the group at the focused option, then the
 * selected one, then an end. Key handling runs through editFallback and editContinuation, both of
 * which end in move. Layout is delegated to SceneFlowLayout and nothing is painted.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.input.SceneEditContinuation;
import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.input.SceneFocusTraversal;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneFlowLayout;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.runtime.SceneFocusRouter;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/** 在可用的选项节点之间用方向键移动焦点，并同步选择。 */
final class SceneChoiceNavigation<T, K> implements SceneControl {
    private final ScenePageContext page;
    private final ReadableSignal<List<T>> source;
    private final Function<T, K> key;
    private final Predicate<T> enabled;
    /**
     * Key-to-node map supplied by the caller; options with no entry here are never focusable
     * targets.
     */
    private final Map<K, SceneNode> nodes;
    private final ReadableSignal<K> selected;
    private final Consumer<K> change;
    private final boolean vertical;

    SceneChoiceNavigation(ScenePageContext page, ReadableSignal<List<T>> source,
                          Function<T, K> key, Predicate<T> enabled,
                          Map<K, SceneNode> nodes, ReadableSignal<K> selected,
                          Consumer<K> change, boolean vertical) {
        this.page = page; this.source = source; this.key = key; this.enabled = enabled;
        this.nodes = nodes; this.selected = selected; this.change = change;
        this.vertical = vertical;
    }

    /**
     * Recomputed on each call, so moves always see the current options and the current enabled and
     * interactive state.
     */
    private List<SceneNode> available() {
        List<SceneNode> result = new ArrayList<>();
        for (T item : Objects.requireNonNull(source.get(), "选项来源")) {
            SceneNode node = nodes.get(key.apply(item));
            if (enabled.test(item) && node != null && node.runtime() == page.runtime()
                    && node.focusable() && page.runtime().interactive(node)) result.add(node);
        }
        return result;
    }

    /**
     * Linear scan returning the key of the first enabled item mapped to this node. It gives null
     * for a null node or one that is unmapped or disabled.
     */
    private K keyOf(SceneNode node) {
        if (node == null) return null;
        for (T item : source.get()) if (nodes.get(key.apply(item)) == node && enabled.test(item))
            return key.apply(item);
        return null;
    }

    /**
     * A node counts only if it maps to an enabled key and is also in the current available list.
     */
    private boolean accepts(SceneNode focused) { return keyOf(focused) != null && available().contains(focused); }

    /**
     * change fires only when the value's node is acceptable and differs from the current
     * selection, so re-selecting the same key does nothing.
     */
    void select(K value) {
        SceneNode node = nodes.get(value);
        if (accepts(node) && !Objects.equals(selected.get(), value)) change.accept(value);
    }

    /**
     * LEFT, RIGHT, HOME and END always count. UP and DOWN count only in vertical groups, so
     * horizontal groups leave them unhandled.
     */
    private boolean moves(SceneEditEvent event) {
        return event.command == SceneEditEvent.Command.LEFT
                || event.command == SceneEditEvent.Command.RIGHT
                || vertical && (event.command == SceneEditEvent.Command.UP
                || event.command == SceneEditEvent.Command.DOWN)
                || event.command == SceneEditEvent.Command.HOME
                || event.command == SceneEditEvent.Command.END;
    }

    private boolean move(SceneEditEvent event) {
        // When the focused node is not in the list, or the command is not a move, false is
        // returned and the event passes on.
        List<SceneNode> values = available(); SceneNode focused = page.runtime().focusRouter().focused().get();
        int index = values.indexOf(focused);
        if (index < 0 || !moves(event)) return false;
        // HOME goes to 0 and END to size-1. Otherwise the index steps by -1 or +1 and wraps: with
        // 3 options, LEFT from index 0 gives floorMod(-1,3)=2, and RIGHT from index 2 gives 0.
        int target = event.command == SceneEditEvent.Command.HOME ? 0
                : event.command == SceneEditEvent.Command.END ? values.size() - 1
                : Math.floorMod(index + (event.command == SceneEditEvent.Command.LEFT
                || event.command == SceneEditEvent.Command.UP ? -1 : 1), values.size());
        SceneNode node = values.get(target);
        // The range is captured before navigating. Selection follows only if navigation succeeded,
        // the range is still current and focus actually landed on the target.
        SceneFocusRouter.RangeHandle range = page.runtime().focusRouter().captureRange();
        if (page.runtime().focusRouter().navigateTo(page.runtime().captureMount(node))
                && range.current() && page.runtime().focusRouter()
                .focused().get() == node) select(keyOf(node));
        // The move event counts as handled even when navigation did not select anything.
        return true;
    }

    /**
     * The cursor yields a single target, and only when entering the group from outside (from is
     * null) and before close; otherwise it ends.
     */
    @Override public SceneFocusTraversal focusTraversal(SceneNode node) {
        return (from, backward) -> new SceneFocusTraversal.Cursor() {
            private boolean closed;
            @Override public SceneFocusTraversal.Result prepare() {
                if (closed || from != null) return SceneFocusTraversal.Result.end();
                List<SceneNode> values = available();
                if (values.isEmpty()) return SceneFocusTraversal.Result.end();
                SceneNode target = page.runtime().focusRouter().focused().get();
                // If the focused node is not an available option, the selected option's node is
                // tried next.
                if (!values.contains(target)) target = nodes.get(selected.get());
                // Entering backward into a vertical group starts at the last option; every other
                // entry starts at the first.
                if (!values.contains(target))
                    target = values.get(vertical && backward ? values.size() - 1 : 0);
                return SceneFocusTraversal.Result.ready(target);
            }
            @Override public void close() { closed = true; }
        };
    }

    @Override public boolean editFallback(SceneNode root, SceneNode focused,
                                          SceneEditEvent event,
                                          SceneGeometryView geometry) {
        // Only handles events whose focused node is an accepted option and is also the router's
        // currently focused node.
        return accepts(focused)
                && page.runtime().focusRouter().focused().get() == focused && move(event);
    }

    @Override public SceneEditContinuation editContinuation(SceneNode root, SceneNode focused,
                                                            SceneEditEvent event) {
        // A continuation is offered only for move commands from an accepted node. Repeated events
        // go straight to move, and acceptance uses the same accepts rule.
        if (!moves(event) || !accepts(focused)) return null;
        return new SceneEditContinuation() {
            @Override public boolean accepts(SceneNode node) { return SceneChoiceNavigation.this.accepts(node); }
            @Override public boolean repeat(SceneEditEvent repeated) { return move(repeated); }
        };
    }

    /**
     * Without a child measurer the group measures as zero.
     */
    @Override public MeasuredSize measure(SceneNode node,
            Constraints limits,
            SceneTextMeasurer text) { return new MeasuredSize(0,0); }
    @Override public MeasuredSize measure(SceneNode node,
            Constraints limits,
            SceneTextMeasurer text,
            SceneChildMeasurer children) {
        // With children, measuring and arranging follow SceneFlowLayout.
        return SceneFlowLayout.measure(node, limits, children);
    }
    @Override public ChildPlacements arrange(
            SceneNode node, LayoutBox box,
            SceneChildMeasurer children) {
        return SceneFlowLayout.arrange(node, box, children);
    }
    /**
     * Paints nothing itself; only the option children draw.
     */
    @Override public void paint(SceneNode node, SceneGeometryView geometry,
            PaintPlanBuilder paint) { }
}
