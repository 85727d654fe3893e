/*
 * Edits the OBJECT_GROUPS config list as a reactive form. The constructor turns each raw group map
 * from the draft into a Group that holds signals for its id, per-mode toggles and members, and
 * keeps the group list and the current selection in signals. create builds a selector, add and
 * remove buttons, a detail pane for the selected group and an error line. It also registers an
 * effect that rebuilds the raw list from all group signals, writes it back to the draft and then
 * runs the changed callback.
 */
package club.jalsavex.qz_miner.client.settings;

import club.jalsavex.qz_miner.config.QzMinerConfigSchema;
import club.jalsavex.qz_miner.objectgroup.ObjectGroupMode;
import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.control.SceneAppearance;
import club.jalsavex.uilib.ui.scene.control.SceneCommand;
import club.jalsavex.uilib.ui.scene.control.SceneSelect;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.SceneLayouts;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.settings.SettingsFields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 对象组编辑器。根节点、选择器、详情和动作都是声明式场景。
 */
final class MinerObjectGroupsEditor {
    private final ScenePageContext context;
    private final MinerSettingsDraft draft;
    private final MinerSettingsAppearance appearance;
    private final Runnable changed;
    private final ReadableSignal<Map<String, String>> errors;
    private final ReadableSignal<Boolean> enabled;
    private final java.util.function.Function<String, ReadableSignal<String>> text;
    /**
     * On add and remove the list is replaced with a new unmodifiable copy rather than mutated in
     * place, so the signal receives a new value and its readers rerun.
     */
    private final Signal<List<Group>> groups;
    /**
     * Null when no group exists. The detail pane then renders nothing.
     */
    private final Signal<Group> selected;

    MinerObjectGroupsEditor(ScenePageContext context, MinerSettingsDraft draft, Runnable changed,
            ReadableSignal<Map<String, String>> errors, ReadableSignal<Boolean> enabled,
            java.util.function.Function<String, ReadableSignal<String>> text) {
        this.context = context; this.appearance = new MinerSettingsAppearance(context); this.draft = draft; this.changed = changed;
        this.errors = errors; this.enabled = enabled; this.text = text;
        List<Group> initial = new ArrayList<>();
        for (Map<String, Object> group : groups(draft.value(QzMinerConfigSchema.OBJECT_GROUPS))) initial.add(new Group(group));
        this.groups = context.domain().signal(Collections.unmodifiableList(initial));
        // The first loaded group starts selected, or none if the draft held an empty list.
        this.selected = context.domain().signal(initial.isEmpty() ? null : initial.get(0));
    }

    SceneNode create() {
        SceneNode root = new SceneNode().size(Size.fill(1), Size.natural()).gap(12).own(appearance.scope);
        // The child owner is handed to root and then passed to the write-back effect below, so the
        // effect is registered under it.
        Owner owner = context.scope().child(); root.own(owner);
        SettingsFields fields = new SettingsFields(context);
        root.add(fields.choice(text.apply("settings.qz_miner.objects.selected"), () -> "", () -> {
            List<SceneSelect.Option<Group>> result = new ArrayList<>();
            // Options are rebuilt from the current group list. A group with an empty id shows the
            // localized unnamed label instead of a blank entry.
            for (Group group : groups.get()) result.add(new SceneSelect.Option<>(group,
                    () -> group.id.get().isEmpty() ? text.apply("settings.qz_miner.objects.unnamed").get() : group.id.get(), enabled));
            return result;
        }, selected, enabled, () -> ""));
        SceneNode actions = SceneLayouts.wrap(8);
        actions.add(appearance.button(text.apply("config.qz_miner.object_group.list.add"), SceneCommand.of(
                () -> enabled.get() && groups.get().size() < 64, () -> {
            Map<String, Object> raw = new LinkedHashMap<>(); raw.put("id", ""); raw.put("modes", Collections.emptyList()); raw.put("members", Collections.emptyList());
            Group group = new Group(raw); List<Group> next = new ArrayList<>(groups.get()); next.add(group);
            groups.set(Collections.unmodifiableList(next)); selected.set(group);
        }), SceneAppearance.Role.OUTLINE));
        actions.add(appearance.button(text.apply("settings.qz_miner.objects.remove_group"), SceneCommand.of(
                () -> enabled.get() && selected.get() != null, () -> {
            // Group does not override equals, so remove deletes exactly the selected instance,
            // even if another group has the same id. The selection then falls back to the first
            // remaining group, or null.
            List<Group> next = new ArrayList<>(groups.get()); next.remove(selected.get());
            groups.set(Collections.unmodifiableList(next)); selected.set(next.isEmpty() ? null : next.get(0));
        }), SceneAppearance.Role.GHOST));
        root.add(actions).add(appearance.line());
        // The repeat binding runs over zero or one item keyed by the Group itself, so choosing
        // another group replaces the detail pane with one built for that group.
        root.add(new SceneNode().size(Size.fill(1), Size.natural()).bind(NodeBinding.repeat(
                () -> selected.get() == null ? Collections.<Group>emptyList() : Collections.singletonList(selected.get()),
                group -> group, group -> detail(group.get()))));
        root.add(appearance.error(() -> {
            StringBuilder builder = new StringBuilder();
            // Joins every error whose key starts with client.objectGroups, separated by "; ". For
            // example, two such errors A and B display as "A; B".
            for (Map.Entry<String, String> error : errors.get().entrySet()) if (error.getKey().startsWith("client.objectGroups")) {
                if (builder.length() > 0) builder.append("; "); builder.append(error.getValue());
            }
            return builder.toString();
        }));
        // The effect reads every group's id, mode and member signals, so any edit re-serializes
        // the whole list. Modes are written in their originally loaded order first, then newly
        // enabled ones in ObjectGroupMode.ids order. For example, loaded [b, a] with c switched on
        // gives [b, a, c]. Loaded ids without a toggle are dropped by the containsKey check.
        context.domain().effect(owner, () -> {
            List<Map<String, Object>> values = new ArrayList<>();
            for (Group group : groups.get()) {
                Map<String, Object> value = new LinkedHashMap<>(); value.put("id", group.id.get());
                List<String> modes = new ArrayList<>();
                for (String mode : group.modeOrder) if (group.modes.containsKey(mode) && group.modes.get(mode).get()) modes.add(mode);
                for (Map.Entry<String, Signal<Boolean>> entry : group.modes.entrySet()) if (!group.modeOrder.contains(entry.getKey()) && entry.getValue().get()) modes.add(entry.getKey());
                value.put("modes", modes); value.put("members", group.members.get()); values.add(value);
            }
            draft.set(QzMinerConfigSchema.OBJECT_GROUPS, values); changed.run();
        });
        return root;
    }

    /**
     * Every field is bound directly to the group's own signals, so edits reach the write-back
     * effect in create without any extra wiring.
     */
    private SceneNode detail(Group group) {
        SettingsFields fields = new SettingsFields(context); SceneNode detail = new SceneNode().size(Size.fill(1), Size.natural()).gap(8);
        detail.add(fields.text(text.apply("config.qz_miner.object_group.id.label"), text.apply("config.qz_miner.object_group.id.helper"),
                group.id, enabled, () -> ""));
        detail.add(appearance.line()).add(appearance.label(text.apply("config.qz_miner.object_group.modes.label"), 1f, false))
                .add(appearance.label(text.apply("config.qz_miner.object_group.modes.none"), 0.86f, true));
        SceneNode modes = SceneLayouts.wrap(12);
        // There is one toggle per known mode id, each 260 wide, and its label key is built by
        // appending the mode id.
        for (Map.Entry<String, Signal<Boolean>> mode : group.modes.entrySet()) modes.add(fields.toggle(text.apply("config.qz_miner.object_group.mode." + mode.getKey()),
                () -> "", mode.getValue(), enabled, () -> "").size(Size.fixed(260), Size.natural()));
        detail.add(modes).add(appearance.line());
        // The members editor starts from the current list snapshot and writes its changes back
        // through group.members::set.
        detail.add(new MinerStringListEditor(context, group.members.get(), group.members::set, enabled,
                text.apply("config.qz_miner.object_group.members.label"), () -> "", text).create());
        return detail;
    }

    private final class Group {
        /**
         * modeOrder preserves the order of the loaded modes. modes holds one toggle signal per id
         * from ObjectGroupMode.ids, in that order, set to true where the loaded list contained the
         * id.
         */
        final Signal<String> id; final Map<String, Signal<Boolean>> modes = new LinkedHashMap<>(); final List<String> modeOrder; final Signal<List<String>> members;
        Group(Map<String, Object> value) {
            this.id = context.domain().signal((String) value.get("id")); List<String> selected = strings(value.get("modes"));
            this.modeOrder = Collections.unmodifiableList(new ArrayList<>(selected));
            for (String mode : ObjectGroupMode.ids()) modes.put(mode, context.domain().signal(selected.contains(mode)));
            this.members = context.domain().signal(Collections.unmodifiableList(new ArrayList<>(strings(value.get("members")))));
        }
    }
    /**
     * These casts are unchecked, so a wrong element type only fails where elements are later used.
     * strings turns null into an empty list.
     */
    private static List<Map<String, Object>> groups(Object value) { return (List<Map<String, Object>>) value; }
    private static List<String> strings(Object value) { return value == null ? Collections.<String>emptyList() : (List<String>) value; }
}
