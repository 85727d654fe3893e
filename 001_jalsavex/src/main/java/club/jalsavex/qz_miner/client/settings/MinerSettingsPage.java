/*
 * Builds the miner settings page as a reactive scene: fields map config keys to signals, and each
 * signal writes back into the draft and calls changed, which refreshes errors, dirty and notice.
 * create must run before any section builder, because field helpers read the stored context and
 * appearance. Keys the current access mode cannot edit become read-only rows, showing server facts
 * for REMOTE access or the draft baseline otherwise. Save, reload, close and Escape are gated by
 * the busy, active and dirty flags. Leaving with unsaved edits parks the action in leave and opens
 * a confirm dialog that can save, discard or keep editing.
 */
package club.jalsavex.qz_miner.client.settings;

import club.jalsavex.qz_miner.config.QzMinerConfigSchema;
import club.jalsavex.uilib.ui.config.ConfigKey;
import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.control.SceneAppearance;
import club.jalsavex.uilib.ui.scene.control.SceneCommand;
import club.jalsavex.uilib.ui.scene.control.SceneDialog;
import club.jalsavex.uilib.ui.scene.control.SceneIconButton;
import club.jalsavex.uilib.ui.scene.control.SceneSelect;
import club.jalsavex.uilib.ui.scene.host.ScenePage;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.SceneLayouts;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.settings.SettingsFields;
import club.jalsavex.uilib.ui.settings.SettingsTemplate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class MinerSettingsPage implements ScenePage {
    private final ReactiveDomain domain;
    private final MinerSettingsDraft draft;
    private final MinerSettingsSave saver;
    private final Function<String, String> translate;
    private final Function<ConfigKey<?>, String> serverFact;
    private final Runnable back, reload, editHud;
    private final Signal<String> locale;
    private final Signal<Map<String, String>> errors;
    private final Signal<Map<ConfigKey<?>, String>> serverFacts;
    private final Signal<Boolean> busy, active, dirty, confirm;
    private final Signal<String> notice;
    /**
     * One signal per key, in insertion order; value() returns the cached one, so rebuilding a
     * section reuses the edited value and never registers a second draft-writing effect for the
     * same key.
     */
    private final Map<ConfigKey<?>, Signal<?>> values = new LinkedHashMap<ConfigKey<?>, Signal<?>>();
    /**
     * Action deferred while the confirm dialog is open; it is run by Discard or passed to save as
     * the after-success step.
     */
    private Runnable leave;
    /**
     * Both are assigned in create; field, readOnly and group dereference them, so they are null
     * until the page is built.
     */
    private ScenePageContext context;
    private MinerSettingsAppearance appearance;

    public MinerSettingsPage(ReactiveDomain domain, MinerSettingsDraft draft,
                             MinerSettingsSave saver, Function<String, String> translate, Function<ConfigKey<?>, String> serverFact,
                             Runnable back, Runnable reload, Runnable editHud) {
        this.domain = domain; this.draft = draft; this.saver = saver; this.translate = translate; this.serverFact = serverFact;
        this.back = back; this.reload = reload; this.editHud = editHud;
        this.locale = domain.signal(""); this.errors = domain.signal(Collections.<String, String>emptyMap());
        this.serverFacts = domain.signal(Collections.<ConfigKey<?>, String>emptyMap());
        // Called here, after serverFacts is assigned, because it writes that signal; the flag
        // signals below are not read by it.
        refreshServerFacts();
        this.busy = domain.signal(false); this.active = domain.signal(true); this.dirty = domain.signal(false);
        this.notice = domain.signal(""); this.confirm = domain.signal(false);
    }

    public void locale(String language) { locale.set(language); }
    public void refreshServerFacts() {
        // 仅远程访问时才投影服务端值。
        if (draft.access() != MinerSettingsAccess.REMOTE) return;
        // LinkedHashMap keeps schema key order; the whole map is replaced on each refresh rather
        // than mutated.
        Map<ConfigKey<?>, String> facts = new LinkedHashMap<ConfigKey<?>, String>();
        for (ConfigKey<?> key : QzMinerConfigSchema.SCHEMA.keys()) {
            if (MinerSettingsAccess.serverControlled(key)) facts.put(key, serverFact.apply(key));
        }
        serverFacts.set(Collections.unmodifiableMap(facts));
    }
    /**
     * Going inactive posts the context-changed notice; going active again leaves that notice until
     * the next changed() clears it.
     */
    public void active(boolean current) { active.set(current); if (!current) notice.set(text("settings.qz_miner.context_changed").get()); }

    @Override public void build(ScenePageContext context) { context.mountOwned(create(context)); }
    public SceneNode create(ScenePageContext context) {
        // Context is stored before the template is built since section callbacks and field() use
        // it; the saver is handed to the context as an owned resource.
        this.context = context; context.own(saver); appearance = new MinerSettingsAppearance(context);
        SettingsTemplate template = new SettingsTemplate(text("settings.qz_miner.title"))
                .description(text("settings.qz_miner.description"))
                .labels(text("settings.qz_miner.close"), text("settings.qz_miner.sections"))
                .notice(() -> !notice.get().isEmpty() ? notice.get()
                        : busy.get() ? text("settings.qz_miner.saving").get()
                        : dirty.get() ? text("settings.qz_miner.dirty").get()
                        : text("settings.qz_miner.ready").get())
                .section("mining", text("settings.qz_miner.mining"), text("settings.qz_miner.mining.help"), SceneIconButton.Symbol.SLIDERS, this::mining)
                .section("preview", text("settings.qz_miner.preview"), text("settings.qz_miner.preview.help"), SceneIconButton.Symbol.MONITOR, this::preview)
                .section("objects", text("config.qz_miner.object_group.editor.title"), text("settings.qz_miner.objects.help"), SceneIconButton.Symbol.FOLDER,
                        sectionContext -> new MinerObjectGroupsEditor(sectionContext, draft, this::changed, errors, enabled(), this::text).create())
                .section("server", text("settings.qz_miner.server"), text("settings.qz_miner.server.help"), SceneIconButton.Symbol.ARCHIVE, this::server)
                .action(text("settings.qz_miner.save"), club.jalsavex.uilib.ui.scene.control.SceneCommand.of(() -> !busy.get() && dirty.get(), () -> save(back)), true)
                .action(text("settings.qz_miner.reload"), club.jalsavex.uilib.ui.scene.control.SceneCommand.of(navigable(), () -> requestLeave(reload)), false)
                .onClose(() -> requestLeave(back));
        // Template and dialog share one full-size overlay so the dialog draws above the sections.
        SceneNode root = SceneLayouts.overlay().size(Size.fill(1), Size.fill(1)).own(appearance.scope);
        root.add(template.create(context)); root.add(confirmDialog(context));
        // Escape takes the same guarded path as the close button and reports itself handled.
        root.onEscape(() -> { requestLeave(back); return true; });
        // Initial pass computes errors and dirty state for a draft that may already hold edits,
        // and clears any notice.
        changed(); return root;
    }

    private SceneNode mining(ScenePageContext pageContext) {
        SceneNode content = column();
        SceneNode requests = group("requests");
        requests.add(field(QzMinerConfigSchema.CHAIN_RADIUS)); requests.add(field(QzMinerConfigSchema.CHAIN_MAX_BLOCKS));
        requests.add(field(QzMinerConfigSchema.TUNNEL_DIRECTION_SOURCE)); requests.add(field(QzMinerConfigSchema.CHAIN_LOGGING_SHELL_LAYERS));
        content.add(requests).add(appearance.line());
        SceneNode tools = group("tools");
        tools.add(appearance.label(() -> source(QzMinerConfigSchema.AUTO_TOOL_SWAP_ENABLED), 0.84F, true));
        tools.add(field(QzMinerConfigSchema.AUTO_TOOL_SWAP_ENABLED));
        // The selector list edits the draft directly through draft.set and changed, outside the
        // values cache, and shows every error under the client.autoToolPrioritySelectors prefix.
        if (draft.access().canEdit(QzMinerConfigSchema.AUTO_TOOL_PRIORITY_SELECTORS)) {
            tools.add(new MinerStringListEditor(pageContext, stringList(draft.value(QzMinerConfigSchema.AUTO_TOOL_PRIORITY_SELECTORS)),
                    next -> { draft.set(QzMinerConfigSchema.AUTO_TOOL_PRIORITY_SELECTORS, next); changed(); }, enabled(),
                    text("settings.qz_miner.tools"), error("client.autoToolPrioritySelectors"), this::text).create());
        } else tools.add(readOnly(QzMinerConfigSchema.AUTO_TOOL_PRIORITY_SELECTORS));
        return content.add(tools);
    }

    private SceneNode preview(ScenePageContext pageContext) {
        SceneNode content = column();
        SceneNode preview = group("preview");
        for (ConfigKey<?> key : new ConfigKey<?>[]{QzMinerConfigSchema.CLIENT_ENABLE_PREVIEW_RENDER,
                QzMinerConfigSchema.CLIENT_PREVIEW_MAX_RADIUS, QzMinerConfigSchema.CLIENT_PREVIEW_MAX_TARGETS,
                QzMinerConfigSchema.CLIENT_PREVIEW_MAX_TARGETS_HARD_CAP}) preview.add(field(key));
        content.add(preview).add(appearance.line());
        SceneNode hud = group("hud");
        hud.add(field(QzMinerConfigSchema.HUD_ENABLED));
        hud.add(appearance.button(text("hud.qz_miner.edit_action.label"), club.jalsavex.uilib.ui.scene.control.SceneCommand.of(enabled(), () -> requestLeave(editHud)), club.jalsavex.uilib.ui.scene.control.SceneAppearance.Role.OUTLINE));
        for (ConfigKey<?> key : new ConfigKey<?>[]{QzMinerConfigSchema.CLIENT_PREVIEW_TRUNCATION_SIGNAL,
                QzMinerConfigSchema.CLIENT_PREVIEW_EXECUTION_PROGRESS, QzMinerConfigSchema.CLIENT_PREVIEW_BACKEND_DIAGNOSTICS}) hud.add(field(key));
        content.add(hud).add(appearance.line());
        SceneNode visuals = group("visuals");
        // Walks the schema in its own order and adds each client.clientPreview key except the six
        // already placed in the preview and hud groups by identity.
        for (ConfigKey<?> key : QzMinerConfigSchema.SCHEMA.keys()) {
            String name = key.name();
            if (name.startsWith("client.clientPreview") && key != QzMinerConfigSchema.CLIENT_PREVIEW_MAX_RADIUS
                    && key != QzMinerConfigSchema.CLIENT_PREVIEW_MAX_TARGETS
                    && key != QzMinerConfigSchema.CLIENT_PREVIEW_MAX_TARGETS_HARD_CAP
                    && key != QzMinerConfigSchema.CLIENT_PREVIEW_TRUNCATION_SIGNAL
                    && key != QzMinerConfigSchema.CLIENT_PREVIEW_EXECUTION_PROGRESS
                    && key != QzMinerConfigSchema.CLIENT_PREVIEW_BACKEND_DIAGNOSTICS) visuals.add(field(key));
        }
        return content.add(visuals);
    }

    private SceneNode server(ScenePageContext pageContext) {
        SceneNode content = column();
        content.add(appearance.label(() -> source(QzMinerConfigSchema.TICK_BUDGET_MS), 0.9F, true));
        SceneNode rules = group("rules");
        // Every general. key goes here except the three shown in the mining requests group.
        for (ConfigKey<?> key : QzMinerConfigSchema.SCHEMA.keys()) {
            if (key.name().startsWith("general.") && key != QzMinerConfigSchema.CHAIN_RADIUS
                    && key != QzMinerConfigSchema.CHAIN_MAX_BLOCKS && key != QzMinerConfigSchema.CHAIN_LOGGING_SHELL_LAYERS) rules.add(field(key));
        }
        return content.add(rules);
    }

    /**
     * Title and help text come from settings.qz_miner.group.<id> and the same key with .help
     * appended.
     */
    private SceneNode group(String id) { return appearance.group(text("settings.qz_miner.group." + id), text("settings.qz_miner.group." + id + ".help")); }
    /**
     * Widget choice is ordered: non-editable becomes a read-only row, a Boolean default becomes a
     * toggle, a key with listed choices becomes a select, and anything else becomes a text field.
     */
    private SceneNode field(ConfigKey<?> key) {
        if (!draft.access().canEdit(key)) return readOnly(key);
        SettingsFields fields = new SettingsFields(context);
        ReadableSignal<String> label = label(key), hint = hint(key);
        if (key.defaultValue() instanceof Boolean) {
            Signal<Boolean> value = value(key, (Boolean) draft.value(key));
            return fields.toggle(label, hint, value, enabled(), error(key.name()));
        }
        List<String> choices = QzMinerConfigSchema.choices(key);
        if (!choices.isEmpty()) {
            // Choice keys are read as String values; the select options carry the raw choice as
            // their value.
            Signal<String> value = value(key, (String) draft.value(key));
            List<club.jalsavex.uilib.ui.scene.control.SceneSelect.Option<String>> options = new ArrayList<club.jalsavex.uilib.ui.scene.control.SceneSelect.Option<String>>();
            for (String choice : choices) {
                // HUD_ANCHOR uses dedicated anchor translations; other choices fall back to the
                // raw choice when untranslated.
                ReadableSignal<String> name = key == QzMinerConfigSchema.HUD_ANCHOR
                        ? text("settings.qz_miner.anchor." + choice) : choiceName(choice);
                options.add(new club.jalsavex.uilib.ui.scene.control.SceneSelect.Option<String>(choice, name, enabled()));
            }
            return fields.choice(label, hint, () -> options, value, enabled(), error(key.name()));
        }
        // The text field holds the formatted string, and its effect writes that string back with
        // draft.set, leaving interpretation to the draft and its validation.
        Signal<String> value = value(key, format(draft.value(key)));
        return fields.text(label, hint, value, enabled(), error(key.name()));
    }
    private SceneNode readOnly(ConfigKey<?> key) {
        // serverFacts is filled only for server-controlled keys under REMOTE access; other modes
        // show the formatted baseline value.
        ReadableSignal<String> fact = () -> draft.access() == MinerSettingsAccess.REMOTE
                ? serverFacts.get().get(key) : format(draft.baseline().get(key));
        return new SettingsFields(context).row(label(key), () -> source(key), appearance.label(fact, 0.95F, true), () -> "");
    }
    private String source(ConfigKey<?> key) {
        // Keys that are not server-controlled are always local; otherwise the access mode picks
        // remote, menu or admin, and any other mode falls through to readonly.
        String id = !MinerSettingsAccess.serverControlled(key) ? "local"
                : draft.access() == MinerSettingsAccess.REMOTE ? "remote"
                : draft.access() == MinerSettingsAccess.MENU ? "menu"
                : draft.access() == MinerSettingsAccess.INTEGRATED_ADMIN ? "admin" : "readonly";
        return text("settings.qz_miner.source." + id).get();
    }
    private ReadableSignal<String> label(final ConfigKey<?> key) {
        // Drops the first dotted segment, e.g. general.chainRadius becomes chainRadius; with no
        // dot, indexOf gives -1 and the whole name is kept. When translate returns the id
        // unchanged, the bare name is shown.
        final String name = key.name().substring(key.name().indexOf('.') + 1);
        return () -> { String id = "config.qz_miner." + name + ".label", translated = text(id).get(); return translated.equals(id) ? name : translated; };
    }
    private ReadableSignal<String> hint(final ConfigKey<?> key) {
        final String name = key.name().substring(key.name().indexOf('.') + 1);
        // An untranslated hint id yields an empty hint instead of the raw key.
        return () -> { String id = "settings.qz_miner.field." + name, hint = text(id).get(); return hint.equals(id) ? "" : hint; };
    }
    private ReadableSignal<String> choiceName(final String choice) {
        return () -> { String id = "settings.qz_miner.choice." + choice, name = text(id).get(); return name.equals(id) ? choice : name; };
    }

    /**
     * Doubles go through BigDecimal so that 1.0 shows as 1, 2.50 as 2.5 and 1e-7 as 0.0000001
     * without exponent notation; other values use String.valueOf, so null becomes "null".
     */
    static String format(Object value) { return value instanceof Double ? BigDecimal.valueOf(((Double) value).doubleValue()).stripTrailingZeros().toPlainString() : String.valueOf(value); }
    @SuppressWarnings("unchecked")
    private <T> Signal<T> value(final ConfigKey<?> key, T initial) {
        Signal<T> existing = (Signal<T>) values.get(key);
        if (existing != null) return existing;
        final Signal<T> signal = domain.signal(initial);
        values.put(key, signal);
        domain.effect(context.scope(), () -> { draft.set(key, signal.get()); changed(); });
        return signal;
    }
    /**
     * Any edit clears the notice, so a saved, failed or context-changed message disappears on the
     * next change.
     */
    void changed() { errors.set(draft.validate().errors); dirty.set(draft.dirty()); notice.set(""); }
    /**
     * Editing requires both an idle saver and an active session.
     */
    ReadableSignal<Boolean> enabled() { return () -> !busy.get() && active.get(); }
    /**
     * False only while a save runs on an active page; an inactive page can always navigate away,
     * even mid-save.
     */
    private ReadableSignal<Boolean> navigable() { return () -> !busy.get() || !active.get(); }
    /**
     * Joins every error whose path starts with the prefix, in errors-map order; e.g. client.a[0]=x
     * and client.a[1]=y with path client.a give "x; y".
     */
    ReadableSignal<String> error(final String path) { return () -> { StringBuilder out = new StringBuilder(); for (Map.Entry<String, String> error : errors.get().entrySet()) if (error.getKey().startsWith(path)) { if (out.length() > 0) out.append("; "); out.append(error.getValue()); } return out.toString(); }; }
    /**
     * Reading locale inside the signal makes every translated label re-evaluate when the language
     * changes.
     */
    ReadableSignal<String> text(final String key) { return () -> { locale.get(); return translate.apply(key); }; }
    private void save(final Runnable after) {
        if (!active.get()) { notice.set(text("settings.qz_miner.context_changed").get()); return; }
        // Validation is rerun first so the check uses current errors, not ones from an earlier
        // edit.
        changed(); if (!errors.get().isEmpty()) { notice.set(text("settings.qz_miner.invalid").get()); return; }
        busy.set(true); notice.set(text("settings.qz_miner.saving").get());
        // The completion clears busy and, on success, runs the after action, which is back,
        // reload, editHud or a pending leave.
        boolean started = saver.save(draft, result -> { busy.set(false);
            if (result.success()) { notice.set(text("settings.qz_miner.saved").get()); after.run(); }
            else notice.set(text("settings.qz_miner.failed").get() + " " + result.error); });
        // When the saver declines to start, busy is released here; a synchronous rejection may
        // already have called the completion.
        if (!started) busy.set(false);
    }
    private void requestLeave(Runnable action) {
        // Leaving is refused while a save is in flight on an active page; a clean draft leaves at
        // once, and a dirty one parks the action and opens the dialog.
        if (busy.get() && active.get()) { notice.set(text("settings.qz_miner.saving").get()); return; }
        if (!dirty.get()) { action.run(); return; } leave = action; confirm.set(true);
    }
    private SceneNode confirmDialog(ScenePageContext pageContext) {
        SceneNode body = appearance.label(text("settings.qz_miner.unsaved"), 1F, true), footer = SceneLayouts.wrap(8);
        // Save closes the dialog, then saves with the parked action as the after-success step, so
        // navigation happens only if the commit succeeds.
        footer.add(appearance.button(text("settings.qz_miner.save"), club.jalsavex.uilib.ui.scene.control.SceneCommand.of(enabled(), () -> { confirm.set(false); save(leave); }), club.jalsavex.uilib.ui.scene.control.SceneAppearance.Role.PRIMARY));
        // Discard runs the parked action without saving; edits stay in the draft object.
        footer.add(appearance.button(text("settings.qz_miner.discard"), club.jalsavex.uilib.ui.scene.control.SceneCommand.of(navigable(), () -> { confirm.set(false); leave.run(); }), club.jalsavex.uilib.ui.scene.control.SceneAppearance.Role.OUTLINE));
        SceneNode keep = appearance.button(text("settings.qz_miner.keep"), club.jalsavex.uilib.ui.scene.control.SceneCommand.of(navigable(), () -> confirm.set(false)), club.jalsavex.uilib.ui.scene.control.SceneAppearance.Role.GHOST);
        footer.add(keep);
        // The dialog is shown while confirm is true; dismissing it only sets confirm to false,
        // like Keep.
        return club.jalsavex.uilib.ui.scene.control.SceneDialog.create(pageContext, pageContext.theme(), confirm, () -> new club.jalsavex.uilib.ui.scene.control.SceneDialog.Options("miner-unsaved", 520, 220), new club.jalsavex.uilib.ui.scene.control.SceneDialog.Content(appearance.label(text("settings.qz_miner.title"), 1.1F, false), body, footer, keep, () -> confirm.set(false)));
    }
    /**
     * Full-width, natural-height column with 24-unit spacing between groups.
     */
    private static SceneNode column() { return new SceneNode().size(Size.fill(1), Size.natural()).gap(24); }
    @SuppressWarnings("unchecked") private static List<String> stringList(Object value) { return (List<String>) value; }
}
