/*
 * Edits a list of strings as pages of 12 rows, each row with a text field plus move-up, move-down
 * and remove buttons. Each string sits in its own Signal inside an Entry, and the ordered list of
 * entries is held in a second signal. Rows are keyed by Entry identity, so duplicate strings stay
 * separate rows. A page signal picks the visible slice. An effect tied to a child owner of the
 * root turns the current order and text into a plain string list and passes it to the changed
 * callback.
 */
package club.jalsavex.qz_miner.client.settings;

import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.control.SceneAppearance;
import club.jalsavex.uilib.ui.scene.control.SceneCommand;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.SceneLayouts;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.settings.SettingsFields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/// Paginated shared-widget editor for object-group string lists.
/// 用于对象组字符串列表的分页共享控件编辑器。
final class MinerStringListEditor {
    /**
     * Rows per page; every page calculation below divides or multiplies by this.
     */
    private static final int PAGE_SIZE = 12;
    private final ScenePageContext context;
    /**
     * Always replaced with a new unmodifiable list, never changed in place, so each reorder, add
     * or remove is a single set call.
     */
    private final Signal<List<Entry>> entries;
    private final MinerSettingsAppearance appearance;
    private final Signal<Integer> page;
    private final Consumer<List<String>> changed;
    private final ReadableSignal<Boolean> enabled;
    private final ReadableSignal<String> title;
    private final ReadableSignal<String> error;
    private final Function<String, ReadableSignal<String>> text;
    MinerStringListEditor(ScenePageContext context, List<String> initial,
            Consumer<List<String>> changed, ReadableSignal<Boolean> enabled,
            ReadableSignal<String> title, ReadableSignal<String> error,
            Function<String, ReadableSignal<String>> text) {
        this.context = context; appearance = new MinerSettingsAppearance(context); this.changed = changed;
        this.enabled = enabled; this.title = title; this.error = error; this.text = text;
        List<Entry> values = new ArrayList<>();
        // Each initial string gets its own signal, so editing one row's text never replaces the
        // list.
        for (String item : initial) values.add(new Entry(context.domain().signal(item)));
        entries = context.domain().signal(Collections.unmodifiableList(values));
        page = context.domain().signal(0);
    }

    SceneNode create() {
        SceneNode root = new SceneNode().size(Size.fill(1), Size.natural()).gap(8).own(appearance.scope);
        // The child owner belongs to the root, so the effect created below lives only as long as
        // this node.
        Owner owner = context.scope().child(); root.own(owner);
        root.add(appearance.label(title, 1F, false));
        SceneNode list = new SceneNode().size(Size.fill(1), Size.natural()).gap(8);
        list.bind(NodeBinding.repeat(() -> {
            // Start is clamped to the size, so a page past the end yields an empty slice; with 25
            // entries, page 2 covers index 24 only.
            List<Entry> all = entries.get(); int start = Math.min(page.get() * PAGE_SIZE, all.size());
            return all.subList(start, Math.min(start + PAGE_SIZE, all.size()));
        }, entry -> entry, entry -> {
            Entry item = entry.get();
            SceneNode row = new SceneNode().axis(SceneNode.Axis.ROW).size(Size.fill(1), Size.natural()).gap(8);
            // The row label is recomputed from the live position, so it renumbers after moves and
            // removals; indexOf matches by identity because Entry has no equals.
            SceneNode field = new SettingsFields(context).text(() -> String.valueOf(entries.get().indexOf(item) + 1), () -> "", item.value, enabled, () -> "");
            row.add(field.size(Size.fill(1), Size.natural()));
            row.add(appearance.button(text.apply("config.qz_miner.object_group.list.move_up"), SceneCommand.of(() -> enabled.get() && entries.get().indexOf(item) > 0, () -> move(item, -1)), SceneAppearance.Role.GHOST));
            row.add(appearance.button(text.apply("config.qz_miner.object_group.list.move_down"), SceneCommand.of(() -> enabled.get() && entries.get().indexOf(item) < entries.get().size() - 1, () -> move(item, 1)), SceneAppearance.Role.GHOST));
            row.add(appearance.button(text.apply("config.qz_miner.object_group.members.remove"), SceneCommand.of(enabled, () -> {
                List<Entry> next = new ArrayList<>(entries.get()); next.remove(item); entries.set(Collections.unmodifiableList(next));
                // Clamps the page to the new last page: removing the 13th entry while on page 1
                // gives (12-1)/12 = 0. With an empty list, -1/12 truncates to 0.
                page.set(Math.min(page.get(), Math.max(0, (next.size() - 1) / PAGE_SIZE)));
            }), SceneAppearance.Role.GHOST));
            return row;
        }));
        root.add(list);
        SceneNode actions = SceneLayouts.wrap(8);
        actions.add(appearance.button(text.apply("config.qz_miner.object_group.members.add"), SceneCommand.of(enabled, () -> {
            List<Entry> next = new ArrayList<>(entries.get()); next.add(new Entry(context.domain().signal("")));
            // Jumps to the page holding the new blank row: 13 entries gives page 12/12 = 1.
            entries.set(Collections.unmodifiableList(next)); page.set((next.size() - 1) / PAGE_SIZE);
        }), SceneAppearance.Role.OUTLINE));
        actions.add(appearance.button(text.apply("config.qz_miner.object_group.members.page_prev"), SceneCommand.of(() -> enabled.get() && page.get() > 0, () -> page.set(page.get() - 1)), SceneAppearance.Role.GHOST));
        // Enabled only if another entry exists past this page: with 12 entries on page 0, 12 < 12
        // is false.
        actions.add(appearance.button(text.apply("config.qz_miner.object_group.members.page_next"), SceneCommand.of(() -> enabled.get() && (page.get() + 1) * PAGE_SIZE < entries.get().size(), () -> page.set(page.get() + 1)), SceneAppearance.Role.GHOST));
        root.add(actions);
        root.add(appearance.error(error));
        context.domain().effect(owner, () -> {
            // Reads every entry's value as well as the list, so text edits are reported along with
            // changes in order.
            List<String> values = new ArrayList<>(); for (Entry entry : entries.get()) values.add(entry.value.get());
            changed.accept(Collections.unmodifiableList(values));
        });
        return root;
    }

    private void move(Entry item, int direction) {
        // Copies the list before swapping so the published list is a fresh unmodifiable value.
        List<Entry> next = new ArrayList<>(entries.get()); int index = next.indexOf(item), target = index + direction;
        // A negative index means the item was already removed; out-of-range targets at either end
        // are ignored.
        if (index < 0 || target < 0 || target >= next.size()) return;
        // The page follows the moved row: moving index 12 up gives target 11, which is on page 0.
        Collections.swap(next, index, target); entries.set(Collections.unmodifiableList(next)); page.set(target / PAGE_SIZE);
    }

    private static final class Entry { final Signal<String> value; Entry(Signal<String> value) { this.value = value; } }
}
