/*
 * Builds the page for moving and resizing the miner HUD: a live preview driven by a placement
 * signal, a collapsible tools card for anchor, scale and snapping, and a confirm dialog for
 * unsaved changes. Each edit lives in a reactive signal seeded from the baseline config. An effect
 * copies the anchor and any scale that parses into the placement, and save copies the placement
 * and scale into a settings draft for the saver. While busy, the preview and every command are
 * disabled. build must run before tools or dialog, since it creates the appearance helper they
 * use.
 */
package club.jalsavex.qz_miner.client.hud;

import club.jalsavex.qz_miner.client.settings.MinerSettingsAccess;
import club.jalsavex.qz_miner.client.settings.MinerSettingsAppearance;
import club.jalsavex.qz_miner.client.settings.MinerSettingsDraft;
import club.jalsavex.qz_miner.client.settings.MinerSettingsSave;
import club.jalsavex.qz_miner.config.QzMinerConfigSchema;
import club.jalsavex.uilib.ui.config.ConfigDocument;
import club.jalsavex.uilib.ui.config.ConfigKey;
import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.control.SceneAppearance;
import club.jalsavex.uilib.ui.scene.control.SceneCommand;
import club.jalsavex.uilib.ui.scene.control.SceneDialog;
import club.jalsavex.uilib.ui.scene.control.SceneSelect;
import club.jalsavex.uilib.ui.scene.host.ScenePage;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.hud.SceneHud;
import club.jalsavex.uilib.ui.scene.hud.SceneHudPlacement;
import club.jalsavex.uilib.ui.scene.layout.SceneLayouts;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.motion.PresenceOptions;
import club.jalsavex.uilib.ui.scene.motion.SceneMotion;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.settings.SettingsFields;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

public final class MinerHudLayoutPage implements ScenePage {
    final ReactiveDomain domain;
    final MinerSettingsDraft draft;
    /**
     * Placement read from the baseline when the page opened; dirty compares the live placement
     * against it.
     */
    final SceneHudPlacement initial;
    final Signal<SceneHudPlacement> placement;
    final Signal<Integer> snap;
    /**
     * Holds the scale as typed text, so it may not parse.
     */
    final Signal<String> scale;
    final Signal<String> notice;
    final Signal<Boolean> busy;
    /**
     * True while the unsaved-changes dialog is shown.
     */
    final Signal<Boolean> confirm;
    final Signal<Boolean> toolsOpen;
    /**
     * Together with resources, only acts as a change trigger for the strings returned by text.
     */
    private final Signal<String> language;
    private final Signal<Long> resources;
    final Signal<SceneHudPlacement.Anchor> anchor;
    final MinerSettingsSave saver;
    /**
     * Once this returns false, save refuses to write and only shows a notice.
     */
    final BooleanSupplier current;
    final Function<String, String> translate;
    final Runnable back;
    private final MinerHudModel preview;
    /**
     * Assigned in build, so it is null before then.
     */
    private MinerSettingsAppearance appearance;

    public MinerHudLayoutPage(
        ReactiveDomain domain, ConfigDocument baseline, MinerSettingsSave saver, BooleanSupplier current,
        Function<String, String> translate, Runnable back
    ) {
        // Without a supplied model, the preview uses one built on the same domain and translator.
        this(domain, baseline, saver, current, translate, back,
            new MinerHudModel(domain, translate));
    }

    public MinerHudLayoutPage(
        ReactiveDomain domain, ConfigDocument baseline, MinerSettingsSave saver, BooleanSupplier current,
        Function<String, String> translate, Runnable back, MinerHudModel preview
    ) {
        this.domain = domain;
        this.saver = saver;
        this.current = current;
        this.translate = translate;
        this.back = back;
        this.preview = preview;
        // The draft starts from the baseline and is what save fills and passes to the saver.
        draft = new MinerSettingsDraft(baseline, MinerSettingsAccess.REMOTE);
        initial = MinerHudPlacement.read(baseline);
        placement = domain.signal(initial);
        // Snapping starts at 8, one of the offered steps 0, 4, 8 and 16.
        snap = domain.signal(8);
        anchor = domain.signal(initial.anchor);
        scale = domain.signal(number(baseline.get(QzMinerConfigSchema.HUD_SCALE)));
        notice = domain.signal("");
        busy = domain.signal(false);
        confirm = domain.signal(false);
        toolsOpen = domain.signal(true);
        language = domain.signal("");
        resources = domain.signal(0L);
    }

    @Override
    public void build(ScenePageContext c) {
        c.own(saver);
        // Created before tools and dialog are called, because both build their controls through
        // it.
        appearance = new MinerSettingsAppearance(c);
        SceneNode root = SceneLayouts.overlay().size(Size.fill(1), Size.fill(1)).own(appearance.scope);
        // The editor drags the preview against placement and snap, and is disabled while a save is
        // busy.
        root.add(SceneHud.edit(
            c, preview.content(c, true), placement, snap, SceneHud.Fit.CONTAIN
        ).bind(NodeBinding.value(() -> !busy.get(), SceneNode::enabled)));
        SceneNode panel = tools(c);
        // The tools panel appears and disappears with toolsOpen, using the theme's feedback
        // motion.
        panel.bind(SceneMotion.presence(toolsOpen, () -> new PresenceOptions(
            c.theme().get().feedbackMotion)));
        SceneNode toggle = appearance.button(() -> text(
                toolsOpen.get() ? "settings.qz_miner.hud.hide_tools" : "settings.qz_miner.hud.show_tools")
            .get(),
            SceneCommand.of(() -> !busy.get(), () -> toolsOpen.set(!toolsOpen.get())),
            SceneAppearance.Role.OUTLINE);
        SceneNode toolsColumn = new SceneNode().size(Size.natural(), Size.fill(1)).gap(8).padding(12);
        toolsColumn.add(toggle).add(panel);
        SceneNode toolsLayer = new SceneNode().axis(SceneNode.Axis.ROW).size(Size.fill(1), Size.fill(1));
        // A filling spacer pushes the tools column to the right edge of the row.
        toolsLayer.add(new SceneNode().size(Size.fill(1), Size.fill(1))).add(toolsColumn);
        root.add(toolsLayer).add(dialog(c));
        // Escape is always reported as handled. While busy it does nothing; otherwise unsaved
        // edits open the confirm dialog and a clean page goes back.
        root.onEscape(() -> {
            if (!busy.get()) {
                if (dirty()) confirm.set(true);
                else back();
            }
            return true;
        });
        c.mountOwned(root);
    }

    private SceneNode tools(ScenePageContext c) {
        SettingsFields fields = new SettingsFields(c);
        SceneNode controls = new SceneNode().size(Size.fill(1), Size.fill(1)).gap(14).padding(16).scrollable(true);
        controls.add(appearance.label(text("hud.qz_miner.edit_action.label"), 1.1F, false));
        controls.add(appearance.label(text("settings.qz_miner.hud.help"), 0.86F, true)).add(appearance.line());

        List<SceneSelect.Option<SceneHudPlacement.Anchor>> anchors = new ArrayList<>();
        for (SceneHudPlacement.Anchor choice : SceneHudPlacement.Anchor.values()) {
            anchors.add(new SceneSelect.Option<>(choice, text("settings.qz_miner.anchor." + choice.name())));
        }
        controls.add(fields.choice(
            text("config.qz_miner.hudAnchor.label"), () -> "", () -> anchors, anchor,
            () -> !busy.get(), () -> ""));
        controls.add(fields.text(
            text("config.qz_miner.hudScale.label"), () -> "", scale, () -> !busy.get(), () -> ""));
        // Reads anchor, scale and placement. It only writes placement when the parsed scale or the
        // anchor differs from what placement already holds, so matching values cause no new write.
        domain.effect(c.scope(), () -> {
            SceneHudPlacement.Anchor selected = anchor.get();
            String raw = scale.get();
            try {
                double value = Double.parseDouble(raw);
                draft.baseline().withAll(Collections.singletonMap(QzMinerConfigSchema.HUD_SCALE, value));
                SceneHudPlacement p = placement.get();
                // Compared as float, because placement stores its scale as float.
                if (p.scale != (float) value || p.anchor != selected) {
                    placement.set(new SceneHudPlacement(selected, p.offsetX, p.offsetY, (float) value));
                }
            } catch (IllegalArgumentException ignored) {
                // Invalid scale input leaves the preview unchanged.
            }
        });

        List<SceneSelect.Option<Integer>> snapping = new ArrayList<>();
        for (int step : new int[] { 0, 4, 8, 16 }) {
            snapping.add(new SceneSelect.Option<>(step, () -> String.valueOf(step)));
        }
        controls.add(fields.choice(
            text("settings.qz_miner.hud.snap"), () -> "", () -> snapping, snap,
            () -> !busy.get(), () -> ""));
        controls.add(appearance.line());
        controls.add(appearance.button(
            text("settings.qz_miner.hud.defaults"),
            SceneCommand.of(() -> !busy.get(), () -> {
                SceneHudPlacement defaults = MinerHudPlacement.defaults();
                // The batch writes all three signals together, setting placement straight to the
                // defaults so the preview does not depend on the effect to catch up.
                domain.batch(() -> {
                    anchor.set(defaults.anchor);
                    scale.set(number(QzMinerConfigSchema.HUD_SCALE.defaultValue()));
                    placement.set(defaults);
                });
            }),
            SceneAppearance.Role.OUTLINE));

        SceneNode actions = SceneLayouts.wrap(8);
        actions.add(appearance.button(
            text("settings.qz_miner.save"),
            SceneCommand.of(() -> !busy.get(), this::save),
            SceneAppearance.Role.PRIMARY));
        actions.add(appearance.button(
            text("settings.qz_miner.discard"),
            SceneCommand.of(() -> !busy.get(), this::back),
            SceneAppearance.Role.GHOST));
        controls.add(actions).add(appearance.label(notice, 0.84F, true));
        SceneNode card = appearance.card(controls).size(Size.fixed(320), Size.fill(1));
        // The card is 320 wide but shrinks to the viewport width minus 32, never below 180: a 300
        // viewport gives 268, a 150 viewport gives 180.
        card.bind(NodeBinding.value(c.viewportWidth(), (node, width) -> node.size(
            Size.fixed(Math.min(320, Math.max(180, width - 32))), Size.fill(1))));
        return card;
    }

    /**
     * A scale that does not parse counts as unsaved, so Escape asks before discarding it.
     */
    boolean dirty() {
        try {
            // Numeric comparison means that retyping the same value in another form, such as 1.0
            // for 1, is not an edit.
            return !placement.get().equals(initial)
                || Double.compare(Double.parseDouble(scale.get()),
                draft.baseline().get(QzMinerConfigSchema.HUD_SCALE)) != 0;
        } catch (NumberFormatException invalid) {
            return true;
        }
    }

    void save() {
        // When the context has changed, nothing is copied into the draft.
        if (!current.getAsBoolean()) {
            notice.set(text("settings.qz_miner.context_changed").get());
            return;
        }
        // Each config key that the placement maps to is copied into the draft before saving.
        for (Map.Entry<ConfigKey<?>, Object> update
            : MinerHudPlacement.updates(draft.baseline(), placement.get()).entrySet()) {
            draft.set(update.getKey(), update.getValue());
        }
        // The scale goes into the draft as the raw text from the field.
        draft.set(QzMinerConfigSchema.HUD_SCALE, scale.get());
        // busy is raised before the saver starts, locking every command until the result callback
        // clears it.
        busy.set(true);
        notice.set(text("settings.qz_miner.saving").get());
        boolean started = saver.save(draft, result -> {
            busy.set(false);
            // On success the page closes; on failure it stays and appends the error to the failure
            // notice.
            if (result.success()) back();
            else notice.set(text("settings.qz_miner.failed").get() + " " + result.error);
        });
        // When the saver reports that it did not start, busy is cleared here so the page is not
        // left locked.
        if (!started) busy.set(false);
    }

    void back() {
        back.run();
    }

    public void locale(String currentLanguage) {
        language.set(currentLanguage);
    }

    public void locale(String currentLanguage, long resourceRevision) {
        locale(currentLanguage);
        resources.set(resourceRevision);
    }

    ReadableSignal<String> text(String key) {
        // Returns a readable signal instead of a fixed string, so labels built from it follow
        // later locale calls.
        return () -> {
            // Read both signals so the text refreshes on language or resource changes.
            language.get();
            resources.get();
            return translate.apply(key);
        };
    }

    private static String number(double value) {
        // For example, 1.0 becomes "1", 1.25 stays "1.25", and 100.0 becomes "100" instead of
        // "1E+2".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    SceneNode dialog(ScenePageContext c) {
        SceneNode actions = SceneLayouts.wrap(8);
        actions.add(appearance.button(
            text("settings.qz_miner.save"),
            SceneCommand.of(() -> !busy.get(), () -> {
                // The dialog closes first, and the save outcome then shows in the page notice.
                confirm.set(false);
                save();
            }), SceneAppearance.Role.PRIMARY));
        actions.add(appearance.button(
            text("settings.qz_miner.discard"),
            SceneCommand.of(() -> !busy.get(), this::back),
            SceneAppearance.Role.OUTLINE));
        SceneNode keep = appearance.button(
            text("settings.qz_miner.keep"),
            SceneCommand.of(() -> !busy.get(), () -> confirm.set(false)),
            SceneAppearance.Role.GHOST);
        actions.add(keep);
        // Shown while confirm is true; the last content callback clears confirm, as Keep does.
        return SceneDialog.create(c, c.theme(), confirm,
            () -> new SceneDialog.Options("miner-hud-unsaved", 520, 220),
            new SceneDialog.Content(
                appearance.label(text("hud.qz_miner.edit_action.label"), 1.1F, false),
                appearance.label(text("settings.qz_miner.unsaved"), 1.0F, true),
                actions, keep, () -> confirm.set(false)
            ));
    }

}
