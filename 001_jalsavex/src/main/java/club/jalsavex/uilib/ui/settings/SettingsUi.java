/*
 * Builds the settings page's shared presentation layer: the constructor derives a preview theme, a
 * text-based scale factor and a short-window flag as computed signals, and the helper methods turn
 * these into scaled, theme-aware nodes. Every size helper goes through px, so spacing tracks the
 * theme's text size and shrinks when the viewport is short. The string helpers read the model's
 * pending sources and choices and compare them with the live configuration snapshot to produce
 * display names, counts and a list of unsaved changes.
 */
package club.jalsavex.uilib.ui.settings;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.control.SceneAppearance;
import club.jalsavex.uilib.ui.scene.control.SceneCommand;
import club.jalsavex.uilib.ui.scene.control.SceneLabel;
import club.jalsavex.uilib.ui.scene.control.SceneScrollArea;
import club.jalsavex.uilib.ui.scene.control.SceneTheme;
import club.jalsavex.uilib.ui.scene.control.ThemeMode;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.SceneLayouts;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.motion.ScrollMotionOptions;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.text.FontStyle;
import club.jalsavex.uilib.ui.scene.text.TextPolicy;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared state, layout helpers and formatting for the settings page.
 */
final class SettingsUi extends SceneAppearance {
    final ScenePageContext context;
    final SettingsConfiguration configuration;
    final SettingsModel model;
    final ReadableSignal<Float> scale;
    final ReadableSignal<Boolean> shortWindow;
    final SettingsMotion motion;
    final SettingsFields fields;

    SettingsUi(ScenePageContext context, SettingsConfiguration configuration, SettingsModel model) {
        // The page's own theme is recoloured with the colours chosen in the model, so the settings
        // page previews a theme before it is applied; only the text colour is taken from the
        // preview, and the rest of the text style keeps the source theme.
        super(context, () -> {
            SceneTheme source = context.theme().get();
            SceneTheme preview = model.theme().get().sceneTheme();
            return source.withColors(preview.panel, preview.button, preview.hover, preview.pressed,
                    preview.focus, preview.disabled, preview.disabledText, preview.tooltip, preview.tooltipText)
                    .withTextStyle(source.textStyle.withColor(preview.textStyle.color));
        });
        this.context = context;
        this.configuration = configuration;
        this.model = model;
        // The scale is 1 at a logical em of 18, so an em of 27 gives 1.5.
        scale = context.domain().computed(scope, () -> context.theme().get().textStyle.logicalEm / 18.0f);
        // The threshold is scaled too, so with a scale of 1.5 the window counts as short below 840
        // pixels.
        shortWindow = context.domain().computed(scope, () ->
                context.viewportHeight().get() < px(560));
        motion = new SettingsMotion(colors);
        fields = new SettingsFields(context, () -> colors.get().source);
    }

    int px(int value) {
        // Rounds the scaled value and clamps at zero, so a negative input yields 0.
        return Math.max(0, Math.round(value * scale.get()));
    }

    SceneNode stack(int gap) {
        return stack(gap, gap);
    }

    SceneNode stack(int gap, int shortGap) {
        // The gap is rebound whenever the short-window flag or the scale changes, picking shortGap
        // in short windows.
        return column(0).bind(NodeBinding.value(
                () -> px(shortWindow.get() ? shortGap : gap), SceneNode::gap));
    }

    SceneNode inset(SceneNode node, int padding) {
        return inset(node, padding, padding);
    }

    SceneNode inset(SceneNode node, int padding, int shortPadding) {
        return node.bind(NodeBinding.value(
                () -> px(shortWindow.get() ? shortPadding : padding), SceneNode::padding));
    }

    SceneNode text(String value, int em, boolean muted) {
        return text(() -> value, em, muted);
    }

    SceneNode text(ReadableSignal<String> value, int em, boolean muted) {
        // Sizes are given against a base of 14, so an em of 14 keeps the label at its normal size.
        return label(value, em / 14.0f, muted);
    }

    SceneNode heading(String value, int em) {
        // For em 20 the heading's text is the palette's logical em times 20/14, drawn in the
        // palette text colour at weight 600.
        return label(() -> value, em / 14.0f, false).bind(NodeBinding.value(colors, (node, palette) ->
                node.style(palette.textStyle
                        .withEm(palette.textStyle.logicalEm * em / 14.0f)
                        .withColor(palette.text)
                        .withFontStyle(new FontStyle(600, FontStyle.Posture.NORMAL)))));
    }

    SceneNode path(ReadableSignal<String> value, int em) {
        return SceneLabel.create(context, value,
                        () -> colors.get().source.withTextStyle(SettingsTypography.pathStyle(px(em), colors.get().muted)))
                .textPolicy(new TextPolicy(TextPolicy.Direction.LTR, TextPolicy.Wrap.EMERGENCY, "und", 0.0f, 0.0f));
    }

    SceneNode actions(SceneNode... children) {
        // Children are added in argument order to a wrapping row with an 8-pixel scaled gap.
        SceneNode row = SceneLayouts.wrap(() -> px(8));
        for (SceneNode child : children) {
            row.add(child);
        }
        return row;
    }

    SceneNode button(String text, Runnable action, Role role) {
        return action(text, null, action, role);
    }

    SceneNode button(String text, SceneCommand command, Role role) {
        return action(text, null, command, role);
    }

    SceneNode scroll(SceneNode content) {
        // The content fills both axes and is clipped, so it scrolls inside the space its parent
        // gives it.
        return motion.scroll(content.size(Size.fill(1), Size.fill(1))
                .clip(true)
                .scrollable(true));
    }

    SceneScrollArea.Area scrollArea(SceneNode content) {
        return SceneScrollArea.create(context,
                content.size(Size.fill(1), Size.natural()),
                () -> new SceneScrollArea.Options()
                        .autoHide(false)
                        .motion(new ScrollMotionOptions(
                                motion.spatial.get())
                                .maximumDisplacement(24)),
                () -> colors.get().source);
    }

    SceneNode errorText(ReadableSignal<String> message) {
        // The error node is shown only while the message is non-empty.
        return motion.reveal(error(message), () -> !message.get().isEmpty());
    }

    String sourceName(String declaration) {
        if (declaration.equals("builtin:unifont")) {
            return "GNU Unifont";
        }
        if (declaration.equals("builtin:noto-color-emoji")) {
            return "Noto Color Emoji";
        }
        if (declaration.equals("builtin:noto-emoji-text")) {
            return "Noto Emoji";
        }
        // "builtin:noto-" is 13 characters, so "builtin:noto-arabic" becomes "Noto Sans Arabic".
        if (declaration.startsWith("builtin:noto-")) {
            String id = declaration.substring(13);
            return "Noto Sans " + Character.toUpperCase(id.charAt(0)) + id.substring(1);
        }
        if (declaration.startsWith("builtin:")) {
            return declaration.substring(8);
        }
        try {
            // Anything not built in is treated as a file path, with an optional "file:" prefix
            // removed, and only its last path element is shown; a path with no file name, or one
            // the platform rejects, falls back to the raw declaration.
            Path path = Paths.get(declaration.startsWith("file:") ? declaration.substring(5) : declaration);
            return path.getFileName() == null ? declaration : path.getFileName().toString();
        } catch (IllegalArgumentException invalid) {
            return declaration;
        }
    }

    String sourceCounts() {
        List<SettingsModel.Source> sources = model.sources().get();
        int builtin = 0;
        for (SettingsModel.Source source : sources) {
            if (source.declaration().startsWith("builtin:")) {
                builtin++;
            }
        }
        // Any source without the "builtin:" prefix counts as a file, so three sources with two
        // built in give 2 built in and 1 file; a part is left out when its count is zero.
        int file = sources.size() - builtin;
        return "共 " + sources.size() + " 个来源"
                + (builtin > 0 ? " · 内置 " + builtin : "")
                + (file > 0 ? " · 文件 " + file : "");
    }

    String changes() {
        SettingsConfiguration.Snapshot live = configuration.current();
        ArrayList<String> fields = new ArrayList<>();
        // ArrayList.equals compares element by element in order, so reordering the sources alone
        // counts as a change.
        if (!declarations().equals(live.candidates())) {
            fields.add("字体来源");
        }
        if (model.theme().get() != live.theme()) {
            fields.add("界面主题");
        }
        // Optional settings are only checked when the configuration supports them, so unsupported
        // features never show as pending.
        if (configuration.hasMinecraft()
                && model.replace().get() != live.replace()) {
            fields.add("Minecraft 接入");
        }
        if (configuration.hasScrolling() && model.scrollStepChanged()) {
            fields.add("滚轮距离");
        }
        if (configuration.hasBatching()
                && model.aggressiveBatching().get() != live.aggressiveBatching()) {
            fields.add("激进合批");
        }
        // An empty result means no pending changes; otherwise the names are joined with the
        // Chinese enumeration comma.
        return String.join("、", fields);
    }

    List<String> declarations() {
        ArrayList<String> values = new ArrayList<>();
        for (SettingsModel.Source source : model.sources().get()) {
            values.add(source.declaration());
        }
        return values;
    }
}
