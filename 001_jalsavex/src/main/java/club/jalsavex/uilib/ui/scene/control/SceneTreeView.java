/*
 * Builds a keyboard- and screen-reader-navigable tree on top of a measured virtual list. Reactive
 * signals derive a tree index from the source list and the key and parent functions, project it
 * through the caller-owned expanded-key set into visible rows, and hand those rows to the virtual
 * list, which calls row() to build each row node. The view never changes expansion itself: clicks,
 * arrow keys and semantic actions all go through requestExpansion, which sends an Expansion intent
 * to the caller, whose expanded signal then drives a new projection. The targets and rowNodes maps
 * are filled as rows are built and pruned when a row is disposed; focus, navigation, semantics and
 * painting use them to find each key's focus target and row node.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.edit.SceneCompositionTarget;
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
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticRequest;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The Scene tree is a virtual list plus explicit expanded-key ownership. The
 * tree index supplies stable ancestry, hierarchical markers supply visual hierarchy,
 * and virtualization keeps an arbitrary forest bounded.
 */
public final class SceneTreeView<T, K> {
    /**
     * One projected visible row: the source value, its key and parent key, the depth from which
     * its indent is computed, whether it has children, and whether it is currently open.
     */
    public static final class Entry<T, K> {
        public final T value;
        public final K key;
        public final K parent;
        public final int depth;
        public final boolean branch;
        public final boolean expanded;

        Entry(T value, K key, K parent, int depth, boolean branch, boolean expanded) {
            this.value = value;
            this.key = key;
            this.parent = parent;
            this.depth = depth;
            this.branch = branch;
            this.expanded = expanded;
        }

        /**
         * Compares all six fields, so the same key seen at a new depth or with a changed open
         * state is a different entry, while an unchanged row from a fresh projection compares
         * equal.
         */
        @Override public boolean equals(Object other) {
            if (!(other instanceof Entry<?, ?>)) return false;
            Entry<?, ?> item = (Entry<?, ?>) other;
            return Objects.equals(value, item.value) && Objects.equals(key, item.key)
                    && Objects.equals(parent, item.parent) && depth == item.depth
                    && branch == item.branch && expanded == item.expanded;
        }

        @Override public int hashCode() { return Objects.hash(value, key, parent, depth, branch, expanded); }
    }

    /**
     * The intent passed to the caller's expansion consumer; the caller decides whether to update
     * the expanded set, and only that set drives the projection.
     */
    public static final class Expansion<K> {
        public final K key;
        public final boolean expanded;

        private Expansion(K key, boolean expanded) {
            this.key = key;
            this.expanded = expanded;
        }
    }

    /**
     * Immutable: each setter returns a new copy, so one instance can safely sit in a signal and be
     * shared.
     */
    public static final class Options {
        private final int indent;
        private final SceneVirtualList.Options rows;

        /**
         * An indent of -1 is the marker that indent() replaces with the theme's tree indent
         * metric.
         */
        public Options() { this(-1, new SceneVirtualList.Options()); }

        private Options(int indent, SceneVirtualList.Options rows) {
            this.indent = indent;
            this.rows = rows;
        }

        public Options indentPixels(int value) {
            // Zero is allowed and gives a flat tree; negatives are rejected because a negative
            // value is reserved for "use the theme default".
            if (value < 0) throw new IllegalArgumentException("树缩进不能为负");
            return new Options(value, rows);
        }

        public Options rows(SceneVirtualList.Options rows) {
            return new Options(indent, Objects.requireNonNull(rows, "行选项"));
        }
    }

    private final ScenePageContext page;
    private final ReadableSignal<TreeIndex<T, K>> structure;
    private final ReadableSignal<List<Entry<T, K>>> visible;
    private final ReadableSignal<Set<K>> expanded;
    private final ReadableSignal<Set<K>> disabledKeys;
    private final Consumer<Expansion<K>> expansion;
    private final ReadableSignal<Options> options;
    private final ReadableSignal<SceneTheme> theme;
    private final ReadableSignal<SceneControlMetrics> metrics;
    private final Function<ReadableSignal<Entry<T, K>>, SceneNode> factory;
    /**
     * Owns virtualization and row reuse; rows are keyed by Entry.key and built through row().
     */
    private final SceneVirtualList<Entry<T, K>, K> rows;
    private final SceneNode node;
    private final Function<T, String> textValue;
    /**
     * Holds typed text across keystrokes; it is cleared on any navigation command and when focus
     * leaves the tree's row targets.
     */
    private final SceneTypeahead typeahead = new SceneTypeahead();
    /**
     * Maps each built row's key to the node that should receive focus for it: either the row's
     * content or the row node itself.
     */
    private final Map<K, SceneNode> targets = new HashMap<>();
    /**
     * Maps each built row's key to its row node, so a focused descendant can be traced back to its
     * row.
     */
    private final Map<K, SceneNode> rowNodes = new HashMap<>();

    private SceneTreeView(ScenePageContext page, ReadableSignal<List<T>> source,
                          Function<T, K> key, Function<T, K> parent,
                          ReadableSignal<Set<K>> expanded, Consumer<Expansion<K>> expansion,
                          Function<ReadableSignal<Entry<T, K>>, SceneNode> factory,
                          ReadableSignal<Options> options, ReadableSignal<SceneTheme> theme,
                          Function<T, String> textValue, ReadableSignal<Set<K>> disabledKeys) {
        this.textValue = textValue;
        this.disabledKeys = disabledKeys;
        this.page = page;
        this.expanded = expanded;
        this.expansion = expansion;
        this.factory = factory;
        this.options = options;
        this.theme = theme;
        // All derived signals and the root node hang off this child scope, so they are released
        // together with the tree.
        Owner owner = page.scope().child();
        metrics = page.domain().computed(owner, () -> theme.get().metrics(SceneControlMetrics.Kind.TREE));
        // Only the source list is read here, so opening or closing a branch re-runs just the
        // projection below and not the index build.
        structure = page.domain().computed(owner, () -> new TreeIndex<>(source.get(), key, parent));
        visible = page.domain().computed(owner, () -> structure.get().project(expanded.get()));
        // Gathers the values that change row geometry, namely indent, gap and text em, into one
        // signal handed to the measured list alongside the metrics.
        ReadableSignal<List<Object>> measure = page.domain().computed(owner, () ->
                Arrays.asList(indent(), this.metrics.get().gap, this.metrics.get().textStyle.logicalEm));
        rows = SceneVirtualList.measured(page, visible, entry -> entry.key,
                this::row, () -> options.get().rows, measure, this.metrics);
        // Both list-level roles are cleared; the tree and its items take their roles from
        // TreeControl and RowControl.
        rows.semanticRoles(null, null);
        node = new SceneNode().size(Size.fill(1), Size.fill(1))
                .control(new TreeControl()).add(rows.node()).own(owner);
        // Runs whenever the focused node changes; primaryKey is null for no focus, a
        // non-interactive node or any node that is not a row's target.
        node.bind(NodeBinding.value(() -> page.runtime().focusRouter().focused().get(),
                (self, focused) -> {
                    // Typeahead state is dropped once focus leaves the tree's rows.
                    if (primaryKey(focused) == null) typeahead.reset();
                }));
    }

    /**
     * Example: with default options indent is -1, so the theme's treeIndent is used; after
     * indentPixels(0) the indent is 0.
     */
    private int indent() { return options.get().indent < 0 ? metrics.get().treeIndent : options.get().indent; }

    /**
     * Row builder given to the virtual list. The key is read once here; later changes to depth or
     * open state arrive through the same entry signal for that key.
     */
    private SceneNode row(ReadableSignal<Entry<T, K>> entry) {
        K key = entry.get().key;
        SceneNode content = Objects.requireNonNull(factory.apply(entry), "树行工厂产物");
        SceneNode row = new SceneNode().axis(SceneNode.Axis.ROW)
                .size(Size.fill(1), Size.natural()).clickFocus(true)
                .onClick(() -> requestExpansion(key, !expanded.get().contains(key)));
        // The row takes focus itself unless the content already offers a usable focus target.
        SceneNode primary = content.focusable() && content.enabled() && content.visible()
                ? content : row.focusable(true);
        // Initial registration; the interaction binding below keeps both the target and the row's
        // own focusability up to date.
        targets.put(key, primary);
        rowNodes.put(key, row);
        // remove(key, row) succeeds only while the map still holds this exact row, so disposing an
        // old row cannot unregister a newer row built for the same key.
        row.own(() -> {
            if (rowNodes.remove(key, row)) targets.remove(key);
        });
        row.bind(NodeBinding.value(() -> !disabledKeys.get().contains(key), SceneNode::enabled));
        // Reading the interaction revision makes this check re-run when interactivity changes,
        // since the content's focusable, enabled and visible flags are read as plain values.
        row.bind(NodeBinding.value(() -> {
            page.runtime().interactionRevision().get();
            return content.focusable() && content.enabled() && content.visible();
        }, (self, useContent) -> {
            // The row is focusable exactly when its content cannot take focus; the guard skips
            // redundant writes.
            if (self.focusable() != !useContent) self.focusable(!useContent);
            targets.put(key, useContent ? content : self);
        }));
        SceneNode space = new SceneNode().size(Size.fixed(0), Size.fixed(0));
        space.bind(NodeBinding.value(() -> {
            // Multiplied as long so a deep tree cannot wrap around. Example: depth 3 with indent
            // 16 gives 48; depth 200,000,000 with indent 16 exceeds Integer.MAX_VALUE and throws.
            long width = (long) entry.get().depth * indent();
            if (width > Integer.MAX_VALUE) throw new IllegalArgumentException("树缩进超出scene范围: " + key);
            return (int) width;
        }, (self, width) -> self.size(Size.fixed(width), Size.fixed(0))));
        // The toggle is available only while the key is still in the index and has children; it
        // checks the live index rather than the entry's branch flag.
        SceneCommand toggle = SceneCommand.of(
                () -> {
                    TreeIndex.Item<T, K> item = structure.get().items.get(key);
                    return item != null && !item.children.isEmpty();
                }, () -> requestExpansion(key, !expanded.get().contains(key)));
        // Icon and label follow the entry's open state; the marker never takes focus so keyboard
        // focus stays on the row's target.
        SceneNode marker = SceneIconButton.create(page, () -> entry.get().expanded
                        ? SceneIconButton.Symbol.CHEVRON_DOWN : SceneIconButton.Symbol.CHEVRON_RIGHT,
                        () -> entry.get().expanded ? "折叠" : "展开", theme, toggle)
                .focusable(false).clickFocus(false);
        // Leaves hide the marker but keep the fixed-width slot, so content of leaves and branches
        // at the same depth lines up.
        marker.bind(NodeBinding.value(() -> entry.get().branch, SceneNode::visible));
        // Excluded from semantics because the row item itself reports expanded state and the
        // expand or collapse action.
        marker.bind(NodeBinding.semantics(
                () -> SceneSemantics.builder().excluded(true).build()));
        // Width 24 applies only until the binding below replaces it with the theme's marker slot
        // width.
        SceneNode slot = new SceneNode().size(Size.fixed(24), Size.natural()).add(marker);
        slot.bind(NodeBinding.value(() -> metrics.get().treeMarkerSlot,
                (self, width) -> self.size(Size.fixed(width), Size.natural())));
        row.bind(NodeBinding.value(() -> metrics.get().gap, SceneNode::defaultGap));
        // Child order is indent spacer, marker slot, then the caller's content.
        return row.control(new RowControl(key, entry)).add(space).add(slot).add(content);
    }

    /**
     * Sends nothing for an unknown key, a disabled key, a leaf, or a key already in the requested
     * state. Example: a key already in the expanded set with open true returns without calling the
     * consumer.
     */
    private void requestExpansion(K key, boolean open) {
        TreeIndex.Item<T, K> item = structure.get().items.get(key);
        if (item == null || disabledKeys.get().contains(key)) return;
        if (item.children.isEmpty() || expanded.get().contains(key) == open) return;
        expansion.accept(new Expansion<>(key, open));
    }

    public static <T, K> SceneTreeView<T, K> create(
            ScenePageContext page, ReadableSignal<List<T>> source, Function<T, K> key,
            Function<T, K> parent, ReadableSignal<Set<K>> expanded,
            Consumer<Expansion<K>> expansion,
            Function<ReadableSignal<Entry<T, K>>, SceneNode> factory) {
        // Uses default options and the page theme; with no text function typeahead and accessible
        // names are off, and no key is disabled.
        return create(page, source, key, parent, expanded, expansion, factory, Options::new, page.theme());
    }

    public static <T, K> SceneTreeView<T, K> create(
            ScenePageContext page, ReadableSignal<List<T>> source, Function<T, K> key,
            Function<T, K> parent, ReadableSignal<Set<K>> expanded,
            Consumer<Expansion<K>> expansion,
            Function<ReadableSignal<Entry<T, K>>, SceneNode> factory,
            ReadableSignal<Options> options, ReadableSignal<SceneTheme> theme) {
        // The write check runs before any signal or node is created.
        Objects.requireNonNull(page, "page").domain().checkWrite();
        return new SceneTreeView<>(page, Objects.requireNonNull(source, "树来源"),
                Objects.requireNonNull(key, "树键"), Objects.requireNonNull(parent, "父键"),
                Objects.requireNonNull(expanded, "展开来源"), Objects.requireNonNull(expansion, "展开意图"),
                Objects.requireNonNull(factory, "行工厂"), Objects.requireNonNull(options, "选项"),
                Objects.requireNonNull(theme, "主题"), null, Collections::emptySet);
    }

    public static <T, K> SceneTreeView<T, K> create(
            ScenePageContext page, ReadableSignal<List<T>> source, Function<T, K> key,
            Function<T, K> parent, ReadableSignal<Set<K>> expanded,
            Consumer<Expansion<K>> expansion, Function<T, String> textValue,
            Function<ReadableSignal<Entry<T, K>>, SceneNode> factory) {
        return create(page, source, key, parent, expanded, expansion,
                textValue, factory, Options::new, page.theme());
    }

    public static <T, K> SceneTreeView<T, K> create(
            ScenePageContext page, ReadableSignal<List<T>> source, Function<T, K> key,
            Function<T, K> parent, ReadableSignal<Set<K>> expanded,
            Consumer<Expansion<K>> expansion, Function<T, String> textValue,
            Function<ReadableSignal<Entry<T, K>>, SceneNode> factory,
            ReadableSignal<Options> options, ReadableSignal<SceneTheme> theme) {
        Objects.requireNonNull(page, "page").domain().checkWrite();
        return new SceneTreeView<>(page, Objects.requireNonNull(source, "树来源"),
                Objects.requireNonNull(key, "树键"), Objects.requireNonNull(parent, "父键"),
                Objects.requireNonNull(expanded, "展开来源"), Objects.requireNonNull(expansion, "展开意图"),
                Objects.requireNonNull(factory, "行工厂"), Objects.requireNonNull(options, "选项"),
                Objects.requireNonNull(theme, "主题"), Objects.requireNonNull(textValue, "条目名称"),
                Collections::emptySet);
    }

    public static <T, K> SceneTreeView<T, K> create(
            ScenePageContext page, ReadableSignal<List<T>> source, Function<T, K> key,
            Function<T, K> parent, ReadableSignal<Set<K>> expanded,
            Consumer<Expansion<K>> expansion, ReadableSignal<Set<K>> disabledKeys,
            Function<T, String> textValue,
            Function<ReadableSignal<Entry<T, K>>, SceneNode> factory) {
        return create(page, source, key, parent, expanded, expansion, disabledKeys,
                textValue, factory, Options::new, page.theme());
    }

    public static <T, K> SceneTreeView<T, K> create(
            ScenePageContext page, ReadableSignal<List<T>> source, Function<T, K> key,
            Function<T, K> parent, ReadableSignal<Set<K>> expanded,
            Consumer<Expansion<K>> expansion, ReadableSignal<Set<K>> disabledKeys,
            Function<T, String> textValue,
            Function<ReadableSignal<Entry<T, K>>, SceneNode> factory,
            ReadableSignal<Options> options, ReadableSignal<SceneTheme> theme) {
        Objects.requireNonNull(page, "page").domain().checkWrite();
        return new SceneTreeView<>(page, Objects.requireNonNull(source, "树来源"),
                Objects.requireNonNull(key, "树键"), Objects.requireNonNull(parent, "父键"),
                Objects.requireNonNull(expanded, "展开来源"), Objects.requireNonNull(expansion, "展开意图"),
                Objects.requireNonNull(factory, "行工厂"), Objects.requireNonNull(options, "选项"),
                Objects.requireNonNull(theme, "主题"), Objects.requireNonNull(textValue, "条目名称"),
                Objects.requireNonNull(disabledKeys, "禁用键来源"));
    }

    public SceneNode node() { return node; }
    public SceneVirtualList<Entry<T, K>, K> rows() { return rows; }
    public ReadableSignal<List<Entry<T, K>>> visibleRows() { return visible; }
    /**
     * Delegates to the virtual list, which tracks rows by key.
     */
    public boolean reveal(K key) { return rows.reveal(key); }

    /**
     * Disabled keys are refused up front; the target resolver reads targets when the list calls it
     * rather than when focus() is entered.
     */
    public boolean focus(K key) {
        page.domain().checkWrite();
        return !disabledKeys.get().contains(key)
                && rows.focus(key, ignored -> targets.get(key));
    }

    /**
     * Linear scan by identity; a focused descendant inside content that is not itself the
     * registered target yields null.
     */
    private K primaryKey(SceneNode focused) {
        if (focused == null || !page.runtime().interactive(focused)) return null;
        for (Map.Entry<K, SceneNode> target : targets.entrySet()) {
            if (target.getValue() == focused) return target.getKey();
        }
        return null;
    }

    /**
     * Walks up the parent chain until it meets a registered row node; containsValue makes each
     * step linear in the number of built rows.
     */
    private SceneNode containingRow(SceneNode focused) {
        for (SceneNode at = focused; at != null; at = at.parent()) {
            if (rowNodes.containsValue(at)) return at;
        }
        return null;
    }

    /**
     * Visible order with disabled keys removed; all navigation positions index into this list, so
     * disabled rows are skipped by every move.
     */
    private List<Entry<T, K>> enabledRows() {
        Set<K> disabled = disabledKeys.get();
        List<Entry<T, K>> result = new ArrayList<>();
        for (Entry<T, K> entry : visible.get()) {
            if (!disabled.contains(entry.key)) result.add(entry);
        }
        return result;
    }

    /**
     * Navigation is withheld from text-entry and composition controls so their own arrow-key and
     * typing handling is not stolen.
     */
    private boolean navigable(SceneNode focused) {
        K key = primaryKey(focused);
        return key != null && !disabledKeys.get().contains(key)
                && !(focused.control() instanceof SceneCompositionTarget)
                && (focused.control() == null || !focused.control().acceptsTextInput(focused));
    }

    /**
     * Returns true when the event is consumed, false to let it propagate.
     */
    private boolean move(SceneNode focused, SceneEditEvent event) {
        if (!navigable(focused)) return false;
        K key = primaryKey(focused);
        List<Entry<T, K>> current = enabledRows();
        int position = -1;
        // A focused key missing from the enabled list, for example one disabled after it gained
        // focus, ends here with no move.
        for (int i = 0; i < current.size(); i++) if (Objects.equals(current.get(i).key, key)) { position = i; break; }
        if (position < 0) return false;
        // No command means typed text, which drives typeahead; composition, atomic and null-text
        // events are left alone.
        if (event.command == null) {
            if (textValue == null || event.atomic || event.compositionEvent
                    || event.compositionSource != null || event.text == null) return false;
            int found = typeahead.find(current, item -> Objects.requireNonNull(
                    textValue.apply(item.value), "条目名称"), position,
                    event.text, page.runtime().inputNanos());
            if (found >= 0) focus(current.get(found).key);
            // Printable text is consumed even when no match is found, so it does not reach outer
            // handlers. Example: "a" returns true, " " and a control character return false.
            return !event.text.trim().isEmpty()
                    && event.text.codePoints().noneMatch(Character::isISOControl);
        }
        // Any navigation command restarts typeahead matching from scratch.
        typeahead.reset();
        TreeIndex.Item<T, K> item = structure.get().items.get(key);
        if (item == null) return false;
        // Only a branch whose key is in the expanded set counts as open.
        boolean open = !item.children.isEmpty() && expanded.get().contains(key);
        switch (event.command) {
            // A closed branch opens; an open branch moves focus to its first enabled child; a leaf
            // does nothing but still consumes the key.
            case RIGHT:
                if (!item.children.isEmpty()) {
                    if (open) {
                        // Children are tried in index order, skipping disabled ones; if all are
                        // disabled focus stays put.
                        for (K child : item.children) if (!disabledKeys.get().contains(child)) {
                            focus(child); break;
                        }
                    } else requestExpansion(key, true);
                }
                return true;
            // An open branch collapses; otherwise focus climbs to the nearest ancestor that is not
            // disabled, skipping disabled ancestors, and stays put at a root.
            case LEFT:
                if (open) requestExpansion(key, false);
                else {
                    K parent = item.parent;
                    while (parent != null && disabledKeys.get().contains(parent)) {
                        parent = structure.get().items.get(parent).parent;
                    }
                    if (parent != null) focus(parent);
                }
                return true;
            // Moves within the enabled visible list; at the first or last row the key is still
            // consumed without moving.
            case UP:
                if (position > 0) focus(current.get(position - 1).key);
                return true;
            case DOWN:
                if (position + 1 < current.size()) focus(current.get(position + 1).key);
                return true;
            // The list cannot be empty here because the focused key was found in it above.
            case HOME:
                focus(current.get(0).key);
                return true;
            case END:
                focus(current.get(current.size() - 1).key);
                return true;
            // Other commands are not consumed and propagate.
            default:
                return false;
        }
    }

    /**
     * Lays out children with the flow layout and paints nothing of its own.
     */
    private class FlowControl implements SceneControl {
        /**
         * The overload without a child measurer reports zero; the overload below measures children
         * through the flow layout.
         */
        @Override
        public MeasuredSize measure(SceneNode node, Constraints limits, SceneTextMeasurer text) {
            return new MeasuredSize(0, 0);
        }

        @Override
        public MeasuredSize measure(SceneNode node, Constraints limits, SceneTextMeasurer text,
                                    SceneChildMeasurer children) {
            return SceneFlowLayout.measure(node, limits, children);
        }

        @Override
        public ChildPlacements arrange(SceneNode node, LayoutBox box, SceneChildMeasurer children) {
            return SceneFlowLayout.arrange(node, box, children);
        }

        @Override
        public void paint(SceneNode node, SceneGeometryView geometry, PaintPlanBuilder target) {}
    }

    /**
     * Tree root control: reports the TREE role with the number of visible rows and steers focus
     * traversal and key handling.
     */
    private final class TreeControl extends FlowControl {
        @Override public SceneSemantics semantics(SceneNode self) {
            return SceneSemantics.builder(SceneSemantics.Role.TREE)
                    .count(visible.get().size()).build();
        }

        /**
         * From inside a row, traversal continues from that row; from outside, it enters at the
         * first enabled row, or ends at once when every row is disabled or none are visible.
         */
        @Override public SceneFocusTraversal focusTraversal(SceneNode self) {
            return (from, backward) -> {
                SceneNode row = containingRow(from);
                if (row != null) return page.runtime().beginFocusTraversal(row, from, backward);
                // Outside any row, traversal enters the tree at its first enabled row.
                List<Entry<T, K>> enabled = enabledRows();
                return enabled.isEmpty() ? new SceneFocusTraversal.Cursor() {
                    @Override
                    public SceneFocusTraversal.Result prepare() { return SceneFocusTraversal.Result.end(); }
                    @Override
                    public void close() {}
                } : rows.beginAt(enabled.get(0).key, false, false);
            };
        }

        /**
         * Edit events no focused control handled fall back to tree navigation.
         */
        @Override
        public boolean editFallback(SceneNode self, SceneNode focused,
                                    SceneEditEvent event, SceneGeometryView geometry) {
            return move(focused, event);
        }

        @Override
        public SceneEditContinuation editContinuation(SceneNode self, SceneNode originalFocus,
                                                      SceneEditEvent event) {
            // Only the six navigation commands get a continuation, and only when the original
            // focus was navigable.
            if (event.command == null || !navigable(originalFocus)) return null;
            switch (event.command) {
                case RIGHT: case LEFT: case UP: case DOWN: case HOME: case END:
                    return new SceneEditContinuation() {
                        @Override public boolean accepts(SceneNode focused) { return navigable(focused); }
                        @Override public boolean repeat(SceneEditEvent next) {
                            // Reads the current focus, not the original, because each repeat has
                            // already moved focus.
                            return move(page.runtime().focusRouter().focused().get(), next);
                        }
                    };
                default:
                    return null;
            }
        }
    }

    /**
     * Per-row control: describes the row as a tree item, performs its semantic actions and paints
     * its focus outline.
     */
    private final class RowControl extends FlowControl {
        private final K key;
        private final ReadableSignal<Entry<T, K>> entry;

        RowControl(K key, ReadableSignal<Entry<T, K>> entry) {
            this.key = key;
            this.entry = entry;
        }

        /**
         * Level is depth plus one, so a root at depth 0 is level 1 and a grandchild at depth 2 is
         * level 3; position and sibling count come from the index.
         */
        @Override public SceneSemantics semantics(SceneNode self) {
            Entry<T, K> current = entry.get();
            TreeIndex.Item<T, K> item = structure.get().items.get(key);
            // A key no longer in the index produces no semantics.
            if (item == null) return null;
            // Re-evaluate whenever interactivity changes.
            page.runtime().interactionRevision().get();
            SceneNode primary = targets.get(key);
            SceneSemantics.Builder description = SceneSemantics.builder(SceneSemantics.Role.TREE_ITEM)
                    .level(current.depth + 1)
                    .position(item.position, item.siblingCount);
            if (textValue != null) {
                description.name(Objects.requireNonNull(textValue.apply(current.value), "条目名称"));
            }
            if (!item.children.isEmpty()) description.expanded(expanded.get().contains(key));
            List<SceneSemantics.Action> actions = new ArrayList<>();
            // FOCUS is offered only when the target can take focus, and ACTIVATE only when that
            // target also has a click action.
            if (primary != null && primary.focusable() && primary.enabled() && primary.visible()) {
                description.focusTarget(primary);
                actions.add(SceneSemantics.Action.FOCUS);
                if (primary.clickAction() != null) actions.add(SceneSemantics.Action.ACTIVATE);
            }
            if (!item.children.isEmpty()) {
                actions.add(expanded.get().contains(key)
                        ? SceneSemantics.Action.COLLAPSE : SceneSemantics.Action.EXPAND);
            }
            return description.actions(actions.toArray(new SceneSemantics.Action[0])).build();
        }

        /**
         * Requests from another runtime, on a non-interactive row, or for a disabled key are
         * refused.
         */
        @Override public boolean semanticAction(SceneNode self, SceneSemanticRequest request) {
            if (self.runtime() != page.runtime() || !page.runtime().interactive(self)
                    || disabledKeys.get().contains(key)) return false;
            TreeIndex.Item<T, K> item = structure.get().items.get(key);
            if (item == null) return false;
            switch (request.action) {
                case EXPAND:
                case COLLAPSE:
                    if (item.children.isEmpty()) return false;
                    // Returns true even when requestExpansion sends nothing because the row is
                    // already in the requested state.
                    requestExpansion(key, request.action == SceneSemantics.Action.EXPAND);
                    return true;
                case ACTIVATE:
                    SceneNode primary = targets.get(key);
                    if (primary == null || primary.runtime() != page.runtime()
                            || !page.runtime().interactive(primary)
                            || primary.clickAction() == null) return false;
                    primary.clickAction().run();
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Repaints when the theme changes, since the outline color comes from it.
         */
        @Override public List<ReadableSignal<?>> paintDependencies(SceneNode self) {
            return Collections.singletonList(theme);
        }

        @Override public void paint(SceneNode self, SceneGeometryView geometry,
                                    PaintPlanBuilder paint) {
            SceneGeometryView.Entry e = geometry.get(self);
            // Draws only when the row node itself is the focus target and focus is visible; rows
            // whose target is their content skip this.
            if (targets.get(key) != self || e == null
                    || !page.runtime().focusRouter().focusVisible(self)) return;
            int color = theme.get().focus;
            LayoutBox b = e.box;
            // One-pixel focus outline around the row's box.
            paint.add(PaintCommand.rect(new LayoutBox(b.x, b.y, b.width, Math.min(1, b.height)), e.clip, color));
            // Each edge is at most one pixel thick, and Math.max keeps the bottom and right edges
            // inside the box. Example: a 100x20 box at (0,0) gives top (0,0,100,1), bottom
            // (0,19,100,1), left (0,0,1,20) and right (99,0,1,20).
            paint.add(PaintCommand.rect(new LayoutBox(b.x, b.y + Math.max(0, b.height - 1), b.width, Math.min(1, b.height)), e.clip, color));
            paint.add(PaintCommand.rect(new LayoutBox(b.x, b.y, Math.min(1, b.width), b.height), e.clip, color));
            paint.add(PaintCommand.rect(new LayoutBox(b.x + Math.max(0, b.width - 1), b.y, Math.min(1, b.width), b.height), e.clip, color));
        }
    }
}
