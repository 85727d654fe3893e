/*
 * Builds a dropdown select, or a menu when the menu flag is set, over a reactive item list. A
 * trigger button opens a modal popup that shows every item in a virtual list, and choosing an
 * enabled row passes the live item to the confirm callback. Each opening is identified by a fresh
 * token object held in the opening signal. The button's repeat binding mounts one Popup per token,
 * and every close path clears the signal only if it still holds the caller's token, so an older
 * popup cannot close a newer one. Trigger handles press-drag-release, keyboard opening and
 * closed-state stepping and typeahead. Popup handles sizing, painting, outside presses, focus
 * entry, row movement and typeahead, and closes itself once the button is no longer usable in the
 * page.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.Observation;
import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.input.SceneEditContinuation;
import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.input.SceneFocusTraversal;
import club.jalsavex.uilib.ui.scene.input.ScenePointerEvent;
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
import club.jalsavex.uilib.ui.scene.runtime.BindingActivation;
import club.jalsavex.uilib.ui.scene.runtime.MountHandle;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticRequest;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * T is the item type and K is the key that identifies an item across list changes; rows, selection
 * and focus all work through K and resolve the live item again when they act.
 */
final class ScenePopupList<T, K> {
    private final ScenePageContext page;
    private final ReadableSignal<List<T>> source;
    /**
     * Enabled items only, in source order; keyboard movement, typeahead and focus entry work over
     * this list, while the popup rows show the full source.
     */
    private final ReadableSignal<List<T>> available;
    private final Function<T, K> key;
    private final Function<T, String> label;
    private final Predicate<T> enabled;
    /**
     * Key of the selected item; a key that matches no source item means nothing is selected.
     */
    private final ReadableSignal<K> initial;
    private final Consumer<T> confirm;
    private final ReadableSignal<SceneTheme> theme;
    private final ReadableSignal<SceneControlMetrics> metrics;
    /**
     * Derived layout key, listed as a measure and arrangement dependency so that only changes to
     * it, not every metrics change, force relayout.
     */
    private final ReadableSignal<Object> layout;
    /**
     * Null while closed; otherwise the token of the current opening, always compared by identity.
     */
    private final Signal<Object> opening;
    private final boolean menu;
    /**
     * Set by open(backward) and read by focus traversal to start at the last available choice when
     * nothing is selected.
     */
    private boolean backwardOpening;
    /**
     * Typeahead state for letters typed on the closed button; reset at each real opening.
     */
    private final SceneTypeahead closedTypeahead = new SceneTypeahead();
    /**
     * Most recently constructed popup; the Popup constructor sets it and its deactivation clears
     * it only if it is still that popup.
     */
    private Popup popup;
    private final SceneNode button;
    private final SceneNode node;

    /**
     * Returns a computed list that requires a non-null source and non-null keys and throws
     * IllegalArgumentException on a repeated key; for keys a, b, a the third item fails. The key
     * function is applied again to build the error message, and the result is an unmodifiable
     * copy.
     */
    static <T, K> ReadableSignal<List<T>> checked(
        ScenePageContext page,
        Owner owner,
        ReadableSignal<List<T>> source,
        Function<T, K> key
    ) {
        return page.domain().computed(owner, () -> {
            List<T> result = new ArrayList<>(Objects.requireNonNull(source.get(), "选项来源"));
            Set<K> keys = new HashSet<>();
            for (T item : result) {
                if (!keys.add(Objects.requireNonNull(key.apply(item), "选项键"))) {
                    throw new IllegalArgumentException("弹出选项键重复: " + key.apply(item));
                }
            }
            return Collections.unmodifiableList(result);
        });
    }

    ScenePopupList(
        ScenePageContext page,
        Owner owner,
        ReadableSignal<List<T>> source,
        Function<T, K> key,
        Function<T, String> label,
        Predicate<T> enabled,
        ReadableSignal<K> initial,
        ReadableSignal<String> title,
        Consumer<T> confirm,
        ReadableSignal<SceneTheme> theme,
        boolean menu
    ) {
        // Delegates with framed set to true.
        this(page, owner, source, key, label, enabled, initial, title, confirm, theme, menu, true);
    }

    ScenePopupList(
        ScenePageContext page,
        Owner owner,
        ReadableSignal<List<T>> source,
        Function<T, K> key,
        Function<T, String> label,
        Predicate<T> enabled,
        ReadableSignal<K> initial,
        ReadableSignal<String> title,
        Consumer<T> confirm,
        ReadableSignal<SceneTheme> theme,
        boolean menu,
        boolean framed
    ) {
        this.page = page;
        this.source = source;
        this.key = key;
        this.label = label;
        this.enabled = enabled;
        // Only the select form gets an appearance; menus use the given theme unchanged.
        SceneAppearance appearance = menu ? null : new SceneAppearance(page, theme);
        this.initial = initial;
        this.confirm = confirm;
        // For a select, the popup uses the appearance's popup theme, so rows and panel follow the
        // field colors rather than the raw theme.
        this.theme = menu
            ? theme
            : page.domain().computed(owner, () -> appearance.colors.get().popupTheme());
        this.menu = menu;
        opening = page.domain().signal(null);
        // Popup metrics come from whichever theme applies, so menus and selects read their sizes
        // from different themes.
        metrics = page.domain().computed(owner, () ->
            this.theme.get().metrics(SceneControlMetrics.Kind.POPUP));
        layout = page.domain().computed(owner, () -> metrics.get().layoutKey());
        // Recomputed whenever the source or anything the predicate reads changes.
        available = page.domain().computed(owner, () -> {
            List<T> choices = new ArrayList<>();
            for (T item : source.get()) {
                if (enabled.test(item)) choices.add(item);
            }
            return Collections.unmodifiableList(choices);
        });
        // Clicking the button runs open(), which opens forward and does nothing if already open; a
        // select's button uses the editor theme while a menu's uses the given one.
        button = SceneButton.createWithTrailingIcon(
            page,
            title,
            menu ? theme : () -> appearance.colors.get().editorTheme(),
            this::open,
            SceneTextPolicy.ELLIPSIS_SINGLE_LINE,
            () -> SceneIconButton.Symbol.CHEVRON_DOWN,
            menu
        );
        button.bind(NodeBinding.value(metrics, (self, value) ->
            self.defaultStyle(value.textStyle)
                .defaultPadding(value.padding)
                .defaultGap(value.iconGap)));
        // A menu's button is named by its title; a select's button gets a fixed name, because the
        // select role on the outer node carries the value.
        button.bind(NodeBinding.semantics(() -> SceneSemantics.builder(
                SceneSemantics.Role.BUTTON)
            .name(menu ? title.get() : "打开选项")
            .expanded(opening.get() != null)
            .build()));
        // One popup per opening token; clearing the token unmounts it.
        button.bind(NodeBinding.repeat(
            () -> opening.get() == null
                ? Collections.emptyList()
                : Collections.singletonList(opening.get()),
            token -> token,
            token -> new Popup(token.get()).root
        ));
        // The frame applies only to selects; for menus the framed flag has no effect and the bare
        // button is added.
        node = new SceneNode()
            .size(Size.fill(1), Size.natural())
            .control(new Trigger())
            .own(owner)
            .add(!menu && framed ? appearance.field(button) : button);
        // Ties the appearance's lifetime to the outer node.
        if (appearance != null) node.own(appearance.scope);
        // When the outer node's binding is torn down, the opening is cleared so no popup outlives
        // the control.
        node.bind((runtime, self, scope) -> new BindingActivation() {
            @Override public void refresh() { }

            @Override public void close() {
                opening.set(null);
            }
        });
    }

    SceneNode node() {
        return node;
    }

    private void open() {
        open(false);
    }

    /**
     * Calls while already open change nothing, so the direction and typeahead state are only set
     * at a real opening.
     */
    private void open(boolean backward) {
        if (opening.get() == null) {
            backwardOpening = backward;
            closedTypeahead.reset();
            opening.set(new Object());
        }
    }

    /**
     * The identity check keeps a stale token from closing a newer opening.
     */
    private void close(Object token) {
        if (opening.get() == token) opening.set(null);
    }

    private int rowHeight() {
        return metrics.get().rowHeightEstimate;
    }

    /**
     * Scans the full source, so a disabled item can be returned; returns null when no item has the
     * key, and callers check enabled themselves.
     */
    private T current(K identity) {
        for (T item : source.get()) {
            if (Objects.equals(key.apply(item), identity)) return item;
        }
        return null;
    }

    // The button is still mounted in this page, visible, enabled and not under a passive layer.
    private boolean sourcePresent() {
        // A button attached to another runtime, or none, is not in this page.
        if (button.runtime() != page.runtime()) return false;
        // Walks every ancestor up to the root; any hidden, disabled or destroyed node, or one
        // whose control reports a passive layer, makes the source unusable.
        for (SceneNode cursor = button; cursor != null; cursor = cursor.parent()) {
            if (!cursor.visible() || !cursor.enabled() || cursor.destroyed()) return false;
            SceneLayer.Policy policy = cursor.control() == null
                ? null
                : cursor.control().layerPolicy(cursor);
            if (policy != null && policy.participation == SceneLayer.Participation.PASSIVE) return false;
        }
        return true;
    }

    /**
     * Shared control base that places children with the flow layout and paints nothing; the
     * childless measure yields zero size.
     */
    private class Flow implements SceneControl {
        @Override
        public MeasuredSize measure(SceneNode n, Constraints limits, SceneTextMeasurer text) {
            return new MeasuredSize(0, 0);
        }

        @Override
        public MeasuredSize measure(
            SceneNode n,
            Constraints limits,
            SceneTextMeasurer text,
            SceneChildMeasurer children
        ) {
            return SceneFlowLayout.measure(n, limits, children);
        }

        @Override
        public ChildPlacements arrange(SceneNode n, LayoutBox box, SceneChildMeasurer children) {
            return SceneFlowLayout.arrange(n, box, children);
        }

        @Override
        public void paint(SceneNode n, SceneGeometryView geometry, PaintPlanBuilder paint) {
        }
    }

    /**
     * Control of the outer node; it turns pointer and keyboard input on the button into openings
     * and closed-state choices.
     */
    private final class Trigger extends Flow {
        /**
         * Private marker returned as the pointer target so that activation can tell its own hits
         * from others.
         */
        private final Object target = new Object();
        /**
         * Token of the opening started by the current press, or null; it links the later release
         * to that opening.
         */
        private Object pointerOpening;

        @Override
        public SceneSemantics semantics(SceneNode n) {
            // Menus return no select semantics here; their button's own semantics describe them.
            if (menu) return null;
            // The value is the selected item's label, or null when the selected key matches no
            // item.
            T selected = current(initial.get());
            return SceneSemantics.builder(SceneSemantics.Role.SELECT)
                .value(selected == null ? null : label.apply(selected))
                .expanded(opening.get() != null)
                .focusTarget(button)
                .actions(SceneSemantics.Action.ACTIVATE,
                    opening.get() == null
                        ? SceneSemantics.Action.EXPAND
                        : SceneSemantics.Action.COLLAPSE)
                .build();
        }

        @Override
        public boolean semanticAction(SceneNode n, SceneSemanticRequest request) {
            // Refuses every action while the button is unusable, so assistive actions cannot open
            // a popup over hidden or disabled content.
            if (!sourcePresent()) return false;
            if (request.action == SceneSemantics.Action.COLLAPSE) {
                Object token = opening.get();
                if (token == null) return false;
                close(token);
                return true;
            }
            if (request.action != SceneSemantics.Action.ACTIVATE
                && request.action != SceneSemantics.Action.EXPAND) return false;
            // Both activate and expand run the button's click action, which opens only if nothing
            // is open.
            button.clickAction().run();
            return true;
        }

        @Override
        public Object pointerActivator(SceneNode n, SceneNode hit, SceneGeometryView geometry, int x, int y) {
            return hit == button ? target : null;
        }

        @Override
        public boolean pointerTargetValid(SceneNode n, Object value) {
            // Valid while no press-opening is pending, or while the press-opened popup is still
            // the open one; after that popup closes, the target is stale.
            return value == target && (pointerOpening == null || opening.get() == pointerOpening);
        }

        @Override
        public boolean capturesPointer() {
            return true;
        }

        @Override
        public SceneNode capturedPointerScope(SceneNode n) {
            // While the press that opened the popup is still attributed to it, capture extends to
            // the popup root so the release can land on a row.
            return popup != null && pointerOpening != null && opening.get() == pointerOpening
                ? popup.root
                : null;
        }

        // Press opens the popup; releasing over a row chooses it.
        @Override
        public void pointer(SceneNode n, ScenePointerEvent event, SceneGeometryView geometry) {
            if (event.kind == ScenePointerEvent.Kind.DOWN) {
                // Focus moves to the button before opening so focus can later return there.
                page.runtime().focusRouter().pointTo(page.runtime().captureMount(button));
                open();
                // If a popup was already open, open() does nothing and this records that popup's
                // token, so a release over its row still chooses.
                pointerOpening = opening.get();
            } else if (event.kind == ScenePointerEvent.Kind.UP
                && popup != null
                && opening.get() == pointerOpening) {
                // Only row nodes are in identities; a release over the button or empty space
                // leaves the popup open, and the pending press is cleared either way.
                SceneNode hit = page.runtime().pointerRouter().hovered(geometry);
                K identity = popup.identities.get(hit);
                if (identity != null) popup.choose(identity);
                pointerOpening = null;
            }
        }

        @Override
        public void captureLost(SceneNode n) {
            // Losing capture drops the pending press so a later release is not read as a choice.
            pointerOpening = null;
        }

        @Override
        public void activatePointer(SceneNode n, Object value) {
            // Same as a press but without recording a pending opening, so no release-to-choose
            // follows.
            if (value == target) {
                page.runtime().focusRouter().pointTo(page.runtime().captureMount(button));
                open();
            }
        }

        @Override
        public boolean editFallback(
            SceneNode n,
            SceneNode focused,
            SceneEditEvent event,
            SceneGeometryView geometry
        ) {
            // Only keys aimed at the button itself are handled.
            if (focused != button) return false;
            if (event.command == SceneEditEvent.Command.DOWN
                || event.command == SceneEditEvent.Command.UP) {
                // Up opens backward so that, with nothing selected, focus starts at the last
                // choice; this holds for menus too.
                open(event.command == SceneEditEvent.Command.UP);
                return true;
            }
            // Menus have no selection, so left, right and typeahead while closed apply to selects
            // only.
            if (menu) return false;
            List<T> choices = available.get();
            // Position of the selection among available choices, or -1; used as the typeahead
            // start.
            int index = -1;
            for (int i = 0; i < choices.size(); i++) {
                if (Objects.equals(key.apply(choices.get(i)), initial.get())) {
                    index = i;
                    break;
                }
            }
            // Left/right step to the neighbouring enabled choice without opening.
            if (event.command == SceneEditEvent.Command.LEFT
                || event.command == SceneEditEvent.Command.RIGHT) {
                // The anchor is searched in the full source because the selected item may itself
                // be disabled; disabled neighbors are skipped. For a, b disabled, c with a
                // selected, right confirms c.
                List<T> all = source.get();
                int anchor = -1;
                for (int i = 0; i < all.size(); i++) {
                    if (Objects.equals(key.apply(all.get(i)), initial.get())) {
                        anchor = i;
                        break;
                    }
                }
                if (anchor >= 0) {
                    int step = event.command == SceneEditEvent.Command.LEFT ? -1 : 1;
                    for (int next = anchor + step; next >= 0 && next < all.size(); next += step) {
                        if (enabled.test(all.get(next))) {
                            confirm.accept(all.get(next));
                            return true;
                        }
                    }
                    // At either end nothing changes but the key is still consumed.
                    return true;
                }
                // With no matching selection, left and right both pick the first available choice.
                if (!choices.isEmpty()) confirm.accept(choices.get(0));
                return true;
            }
            // Typeahead returns an index into the available choices, or a negative value when
            // nothing matches.
            int next = closedTypeahead.find(choices, label, index, event.text, page.runtime().inputNanos());
            if (next < 0) return false;
            confirm.accept(choices.get(next));
            return true;
        }
    }

    /**
     * One popup per opening token; it owns the rows, the empty label and the root node, and every
     * action checks that its token is still current.
     */
    private final class Popup extends Flow {
        final Object token;
        final Object outside = new Object();
        final SceneTypeahead typeahead = new SceneTypeahead();
        final Map<SceneNode, K> identities = new IdentityHashMap<>();
        final SceneVirtualList<T, K> rows;
        final SceneNode root;
        final SceneNode empty;

        Popup(Object token) {
            this.token = token;
            popup = this;
            // The virtual list covers the full source, disabled items included, keyed by the same
            // key.
            rows = SceneVirtualList.measured(
                page,
                source,
                key,
                item -> {
                    // The key is fixed when the row is built; choose resolves the live item again
                    // at click time.
                    K identity = key.apply(item.get());
                    // Menu rows are plain buttons; option rows show a check icon on the selected
                    // key.
                    SceneNode action = menu
                        ? SceneButton.create(
                            page,
                            () -> label.apply(item.get()),
                            theme,
                            () -> choose(identity))
                        : SceneButton.createWithTrailingIcon(
                            page,
                            () -> label.apply(item.get()),
                            theme,
                            () -> choose(identity),
                            SceneTextPolicy.ELLIPSIS_SINGLE_LINE,
                            () -> Objects.equals(initial.get(), identity)
                                ? SceneIconButton.Symbol.CHECK
                                : null);
                    action.bind(NodeBinding.value(metrics, (self, value) ->
                        self.defaultStyle(value.textStyle)
                            .defaultPadding(value.padding)
                            .defaultGap(value.iconGap)));
                    // Rows failing the predicate are disabled but stay listed.
                    action.bind(NodeBinding.value(
                        () -> enabled.test(item.get()),
                        SceneNode::enabled));
                    action.bind(NodeBinding.semantics(() -> rowSemantics(identity, item)));
                    // Hovering an enabled row moves focus to it.
                    action.bind(NodeBinding.hoverWithin(0L, (self, hovered) -> {
                        // Hover moves focus only while this popup is still open and the row is
                        // enabled.
                        if (hovered && opening.get() == token && enabled.test(item.get())) {
                            page.runtime().focusRouter()
                                .pointTo(page.runtime().captureMount(self));
                        }
                    }));
                    // Maps each row node to its key for release hits and keyboard handling; the
                    // owner callback removes the entry when the row is disposed, so rows dropped
                    // by virtualization leave no stale entries.
                    identities.put(action, identity);
                    action.own(() -> identities.remove(action));
                    return action;
                },
                () -> new SceneVirtualList.Options()
                    .estimatedRowHeight(rowHeight())
                    .overscan(1),
                () -> null,
                metrics
            );
            rows.semanticRoles(null, null);
            empty = SceneLabel.create(page, () -> "暂无可选项", theme)
                .size(Size.fill(1), Size.natural());
            // Shown only when the source is empty; when every item is disabled the rows stay and
            // this label stays hidden.
            empty.bind(NodeBinding.value(() -> source.get().isEmpty(), SceneNode::visible));
            // Modal and unclipped; Escape closes this opening and reports the key handled.
            root = new SceneNode()
                .size(Size.natural(), Size.natural())
                .modal(true)
                .clip(false)
                .control(this)
                .onEscape(() -> {
                    close(token);
                    return true;
                })
                .add(rows.node())
                .add(empty);
            root.bind(NodeBinding.value(() -> metrics.get().padding, SceneNode::defaultPadding));
            // Close the popup once its source button leaves the page or stops being usable.
            root.bind((runtime, self, scope) -> {
                // The whole tree from the topmost ancestor is observed, so geometry changes
                // anywhere can reveal that the button is gone or covered.
                MountHandle sourceMount = runtime.captureMount(button);
                SceneNode pageRoot = button;
                while (pageRoot.parent() != null) pageRoot = pageRoot.parent();
                // Ignore geometry callbacks delivered while subscribing.
                boolean[] subscribing = {true};
                // Closes when the button's mount ends, the button becomes unusable, geometry is
                // missing, or the layer reports its source unavailable.
                scope.own(runtime.observeGeometry(pageRoot, geometry -> {
                    if (!subscribing[0]
                        && opening.get() == token
                        && (!sourceMount.active()
                            || !sourcePresent()
                            || geometry == null
                            || !geometry.layerSourceAvailable(root))) {
                        close(token);
                    }
                }));
                // From here on, geometry callbacks can close the popup.
                subscribing[0] = false;
                // The observed body reads the interaction revision and records whether the source
                // is present; on invalidation the reaction re-runs the body to track again and
                // then closes if the source is gone.
                boolean[] present = {true};
                Observation[] observer = new Observation[1];
                observer[0] = page.domain().observe(scope, () -> {
                    runtime.interactionRevision().get();
                    present[0] = sourcePresent();
                }, () -> {
                    observer[0].refresh();
                    if (!present[0]) close(token);
                });
                // First run establishes the tracked dependencies so later changes trigger the
                // reaction.
                observer[0].refresh();
                return new BindingActivation() {
                    @Override public void refresh() { }

                    @Override public void close() {
                        // A newer popup may already be registered, so the field is cleared only if
                        // it still points here.
                        if (popup == Popup.this) popup = null;
                        ScenePopupList.this.close(token);
                    }
                };
            });
        }

        /**
         * Menu items expose focus and activate; options also report whether they are selected and
         * expose select. Position and count come from the virtual list's logical order.
         */
        private SceneSemantics rowSemantics(K identity, ReadableSignal<T> item) {
            SceneSemantics.Builder description = SceneSemantics.builder(
                    menu ? SceneSemantics.Role.MENU_ITEM : SceneSemantics.Role.OPTION)
                .name(label.apply(item.get()))
                .position(rows.logicalPosition(identity), rows.logicalCount());
            if (menu) {
                description.actions(SceneSemantics.Action.FOCUS, SceneSemantics.Action.ACTIVATE);
            } else {
                description.selected(Objects.equals(initial.get(), identity))
                    .actions(SceneSemantics.Action.FOCUS,
                        SceneSemantics.Action.ACTIVATE,
                        SceneSemantics.Action.SELECT);
            }
            return description.build();
        }

        @Override
        public SceneSemantics semantics(SceneNode n) {
            // A menu is labelled by its button, a select by the outer node; the count is the full
            // source size.
            return SceneSemantics.builder(menu
                    ? SceneSemantics.Role.MENU
                    : SceneSemantics.Role.LISTBOX)
                .labelledBy(menu ? button : node)
                .count(source.get().size())
                .actions(SceneSemantics.Action.COLLAPSE)
                .build();
        }

        @Override
        public boolean semanticAction(SceneNode n, SceneSemanticRequest request) {
            // Collapse works only while this popup is the open one.
            if (request.action != SceneSemantics.Action.COLLAPSE
                || opening.get() != token) return false;
            close(token);
            return true;
        }

        /**
         * Ignored when this popup is stale or the item is gone or disabled; the opening is cleared
         * before confirm runs.
         */
        private void choose(K identity) {
            T live = current(identity);
            if (opening.get() != token || live == null || !enabled.test(live)) return;
            close(token);
            confirm.accept(live);
        }

        @Override
        public SceneLayer.Policy layerPolicy(SceneNode n) {
            // The gap from metrics and interactive participation; in sourcePresent a passive layer
            // above the button disables the source.
            return new SceneLayer.Policy(
                metrics.get().gap,
                SceneLayer.Participation.INTERACTIVE
            );
        }

        @Override
        public List<ReadableSignal<?>> measureDependencies(SceneNode n) {
            // Besides constraints, measure reads only the layout key, item count and viewport
            // height.
            return Arrays.asList(layout, () -> source.get().size(), page.viewportHeight());
        }

        @Override
        public List<ReadableSignal<?>> arrangementDependencies(SceneNode n) {
            return Collections.singletonList(layout);
        }

        @Override
        public List<ReadableSignal<?>> paintDependencies(SceneNode n) {
            // Paint reads colors from the theme and the radius from metrics.
            return Collections.singletonList(theme);
        }

        // At most eight rows tall, and never taller than the viewport minus padding.
        @Override
        public MeasuredSize measure(
            SceneNode n,
            Constraints limits,
            SceneTextMeasurer text,
            SceneChildMeasurer children
        ) {
            // Example: row height 30, 20 items, viewport 500, padding 8 gives a body of 484 and
            // eight rows of 240, so the height is 240 if the limits allow. An empty source still
            // reserves one row for the empty label.
            int width = Math.min(limits.availableWidth, metrics.get().popupWidth);
            int viewportBody = Math.max(0, page.viewportHeight().get() - n.padding() * 2);
            int height = Math.min(
                Math.min(limits.availableHeight, viewportBody),
                rowHeight() * Math.max(1, Math.min(8, source.get().size()))
            );
            for (SceneNode child : children.flowChildren()) {
                children.measureChild(child, new Constraints(width, height));
            }
            return new MeasuredSize(width, height);
        }

        @Override
        public ChildPlacements arrange(SceneNode n, LayoutBox box, SceneChildMeasurer children) {
            // Every flow child gets the same inner box inset by the padding; the rows and the
            // empty label overlap, and the label is visible only when there are no items.
            int padding = n.padding();
            LayoutBox inner = new LayoutBox(
                padding,
                padding,
                Math.max(0, box.width - padding * 2),
                Math.max(0, box.height - padding * 2)
            );
            List<ChildPlacements.Entry> result = new ArrayList<>();
            for (SceneNode child : children.flowChildren()) {
                children.measureChild(child, new Constraints(inner.width, inner.height));
                result.add(new ChildPlacements.Entry(child, inner));
            }
            return new ChildPlacements(result);
        }

        @Override
        public void paint(SceneNode n, SceneGeometryView geometry, PaintPlanBuilder paint) {
            // An outer rounded rectangle in the disabled color forms a one-pixel border; the inner
            // one is inset by 1 and drawn in the panel color with radius one less, at least 1, so
            // radius 6 gives 5.
            SceneGeometryView.Entry entry = geometry.get(n);
            SceneTheme value = theme.get();
            int radius = metrics.get().radius;
            ScenePaintShapes.rounded(paint, entry.box, entry.clip, value.disabled, radius);
            ScenePaintShapes.rounded(paint, new LayoutBox(
                    entry.box.x + 1,
                    entry.box.y + 1,
                    Math.max(0, entry.box.width - 2),
                    Math.max(0, entry.box.height - 2)
                ), entry.clip, value.panel, Math.max(1, radius - 1));
        }

        // Presses inside the viewport but outside the popup target the outside marker.
        @Override
        public Object pointerTarget(SceneNode n, SceneGeometryView geometry, int x, int y) {
            // Null when the popup has no geometry entry or the point is inside its box or outside
            // the viewport.
            SceneGeometryView.Entry entry = geometry.get(n);
            return entry != null
                && geometry.viewport().contains(x, y)
                && !entry.box.contains(x, y) ? outside : null;
        }

        @Override
        public boolean pointerTargetValid(SceneNode n, Object target) {
            // Only the outside marker counts, and only while this popup is open.
            return opening.get() == token && target == outside;
        }

        @Override
        public boolean capturesPointer() {
            return true;
        }

        @Override
        public void pointer(SceneNode n, ScenePointerEvent event, SceneGeometryView geometry) {
            // Only a primary-button press outside closes the popup.
            if (event.kind == ScenePointerEvent.Kind.DOWN && event.button == 0) close(token);
        }

        @Override
        public void activatePointer(SceneNode n, Object target) {
            if (target == outside) close(token);
        }

        @Override
        public boolean navigateScope(SceneNode n, boolean backward) {
            // Moves focus out of the popup scope relative to the button in the given direction,
            // then closes.
            page.runtime().focusRouter().leaveScope(
                page.runtime().captureMount(root),
                page.runtime().captureMount(button),
                backward);
            close(token);
            return true;
        }

        // Focus starts at the current selection, else at the first or last available choice.
        @Override
        public SceneFocusTraversal focusTraversal(SceneNode n) {
            // Starts at the selection if it is available, else at the first or last available
            // choice by opening direction; with no available choice the cursor ends at once. The
            // traversal's own direction is only passed on to beginAt.
            return (from, backward) -> {
                List<T> choices = available.get();
                K start = null;
                for (T item : choices) {
                    if (Objects.equals(key.apply(item), initial.get())) {
                        start = key.apply(item);
                        break;
                    }
                }
                if (start == null && !choices.isEmpty()) {
                    start = key.apply(choices.get(
                        backwardOpening ? choices.size() - 1 : 0));
                }
                if (start != null) return rows.beginAt(start, backward);
                return new SceneFocusTraversal.Cursor() {
                    @Override
                    public SceneFocusTraversal.Result prepare() {
                        return SceneFocusTraversal.Result.end();
                    }

                    @Override public void close() { }
                };
            };
        }

        /**
         * True only for a row of this popup while it is open whose live item exists and is
         * enabled.
         */
        private boolean accepts(SceneNode actual) {
            K identity = identities.get(actual);
            if (identity == null || opening.get() != token) return false;
            T item = current(identity);
            return item != null && enabled.test(item);
        }

        private boolean moves(SceneEditEvent event) {
            return event.command == SceneEditEvent.Command.UP
                || event.command == SceneEditEvent.Command.DOWN
                || event.command == SceneEditEvent.Command.HOME
                || event.command == SceneEditEvent.Command.END;
        }

        // Menus wrap around on up/down; option lists stop at either end.
        private boolean move(SceneEditEvent event) {
            if (!moves(event)) return false;
            SceneNode actual = page.runtime().focusRouter().focused().get();
            if (!accepts(actual)) return false;
            List<T> choices = available.get();
            K current = identities.get(actual);
            int index = -1;
            for (int i = 0; i < choices.size(); i++) {
                if (Objects.equals(key.apply(choices.get(i)), current)) {
                    index = i;
                    break;
                }
            }
            // A focused row whose item is no longer available is not moved.
            if (index < 0) return false;
            int next = event.command == SceneEditEvent.Command.HOME
                ? 0
                : event.command == SceneEditEvent.Command.END
                    ? choices.size() - 1
                    : Math.floorMod(
                        index + (event.command == SceneEditEvent.Command.UP ? -1 : 1),
                        choices.size());
            if (!menu && event.command != SceneEditEvent.Command.HOME
                && event.command != SceneEditEvent.Command.END) {
                next = Math.max(
                    0,
                    Math.min(
                        choices.size() - 1,
                        index + (event.command == SceneEditEvent.Command.UP ? -1 : 1)));
            }
            // A move ends any typeahead run, so the next letter starts a new search.
            typeahead.reset();
            rows.focus(key.apply(choices.get(next)));
            return true;
        }

        @Override
        public boolean editFallback(
            SceneNode n,
            SceneNode focused,
            SceneEditEvent event,
            SceneGeometryView geometry
        ) {
            // Tab leaves the popup whatever is focused, with Shift meaning backward.
            if (event.command == SceneEditEvent.Command.TAB) {
                return navigateScope(n, event.shift);
            }
            // Ignores events whose target is no longer the focused node.
            if (page.runtime().focusRouter().focused().get() != focused) return false;
            if (move(event)) return true;
            if (!accepts(focused)) return false;
            List<T> choices = available.get();
            int index = -1;
            K identity = identities.get(focused);
            for (int i = 0; i < choices.size(); i++) {
                if (Objects.equals(key.apply(choices.get(i)), identity)) {
                    index = i;
                    break;
                }
            }
            // Searches the available labels from the focused row's index; a miss leaves the key
            // unhandled.
            int match = typeahead.find(
                choices,
                label,
                index,
                event.text,
                page.runtime().inputNanos());
            if (match < 0) return false;
            rows.focus(key.apply(choices.get(match)));
            return true;
        }

        @Override
        public SceneEditContinuation editContinuation(
            SceneNode n,
            SceneNode focused,
            SceneEditEvent event
        ) {
            // Held movement keys repeat through move, and each repeat is accepted only while the
            // focused row still qualifies.
            if (!accepts(focused) || !moves(event)) return null;
            return new SceneEditContinuation() {
                @Override
                public boolean accepts(SceneNode actual) {
                    return Popup.this.accepts(actual);
                }

                @Override
                public boolean repeat(SceneEditEvent event) {
                    return Popup.this.move(event);
                }
            };
        }
    }
}
