/*
 * Builds settings form rows. Each field makes a SceneAppearance from the page context and theme,
 * builds an editor control and wraps it through one private row method into a SceneField, with
 * label, description and error read from signals. Text, switch and select fields each come as a
 * pair: one writes straight into a Signal, the other passes changes to a Consumer. The text field
 * keeps its own SceneEditState in step with the outside value through an effect owned by the row.
 */
package club.jalsavex.uilib.ui.settings;

import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.control.SceneAppearance;
import club.jalsavex.uilib.ui.scene.control.SceneControlMetrics;
import club.jalsavex.uilib.ui.scene.control.SceneField;
import club.jalsavex.uilib.ui.scene.control.SceneSelect;
import club.jalsavex.uilib.ui.scene.control.SceneSwitch;
import club.jalsavex.uilib.ui.scene.control.SceneTextField;
import club.jalsavex.uilib.ui.scene.control.SceneTheme;
import club.jalsavex.uilib.ui.scene.edit.SceneEditState;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * 设置字段行的构造器：文本、开关和选择字段，带标签、说明和错误信息。
 */
public final class SettingsFields {
    private final ScenePageContext context;

    /**
     * Theme source handed to every SceneAppearance this builder creates.
     */
    private final ReadableSignal<SceneTheme> theme;

    public SettingsFields(ScenePageContext context) {
        // requireNonNull runs first, so a null context fails with a clear name before theme() is
        // called on it.
        this(context, Objects.requireNonNull(context, "context").theme());
    }

    /** 使用指定的主题。 */
    public SettingsFields(ScenePageContext context, ReadableSignal<SceneTheme> theme) {
        this.context = Objects.requireNonNull(context, "context");
        this.theme = Objects.requireNonNull(theme, "theme");
    }

    /** 把已有控件包装为字段行。 */
    public SceneNode row(
            ReadableSignal<String> label,
            ReadableSignal<String> description,
            SceneNode editor,
            ReadableSignal<String> error) {
        // Wraps the bare editor and lays the label out in the non-inline form.
        return row(label, description, new SceneField.Content(editor), error, false);
    }

    /** 用给定内容构造字段行。 */
    public SceneNode row(
            ReadableSignal<String> label,
            ReadableSignal<String> description,
            SceneField.Content content,
            ReadableSignal<String> error,
            boolean inline) {
        // Each row gets its own SceneAppearance, and the row then owns its scope.
        return row(new SceneAppearance(context, theme), label, description, content, error, inline);
    }

    private SceneNode row(
            SceneAppearance style,
            ReadableSignal<String> label,
            ReadableSignal<String> description,
            SceneField.Content content,
            ReadableSignal<String> error,
            boolean inline) {
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(description, "description");
        Objects.requireNonNull(content, "content");
        Objects.requireNonNull(error, "error");
        // The labels supplier re-reads label, description and error, and the gap binding follows
        // the FIELD metrics of the current palette, so theme and text changes reach the row.
        return SceneField.create(context, () -> style.colors.get().source,
                        () -> new SceneField.Labels(
                                label.get(), description.get(), error.get(), inline), content)
                .bind(NodeBinding.value(
                        () -> style.colors
                                .get()
                                .source
                                .metrics(SceneControlMetrics.Kind.FIELD)
                                .gap,
                        SceneNode::gap))
                .own(style.scope);
    }

    /** 直接写回 signal 的文本字段。 */
    public SceneNode text(
            ReadableSignal<String> label,
            ReadableSignal<String> description,
            Signal<String> value,
            ReadableSignal<Boolean> enabled,
            ReadableSignal<String> error) {
        Objects.requireNonNull(value, "value");
        // value::set is the change sink, so each accepted submission writes straight into the
        // signal.
        return text(label, description, value, value::set, enabled, error);
    }

    /** 文本字段；外部值变化时重置编辑状态，已接受的提交交给 change。 */
    public SceneNode text(
            ReadableSignal<String> label,
            ReadableSignal<String> description,
            ReadableSignal<String> value,
            Consumer<String> change,
            ReadableSignal<Boolean> enabled,
            ReadableSignal<String> error) {
        Objects.requireNonNull(value, "value");
        Objects.requireNonNull(change, "change");
        Objects.requireNonNull(enabled, "enabled");
        SceneAppearance style = new SceneAppearance(context, theme);
        // The effect's owner is a child of the appearance scope and is owned by the returned row.
        Owner owner = style.scope.child();
        ReadableSignal<SceneTheme> editorTheme = () -> style.colors.get().editorTheme();
        // 外部值去掉换行后同步到编辑状态。
        SceneEditState state = new SceneEditState(context.domain(), value.get());
        context.domain().effect(owner, () -> {
            String next = Objects
                    .requireNonNull(value.get(), "字段草稿")
                    .replace("\r", "")
                    .replace("\n", "");
            // Resetting only on a difference leaves a matching edit alone: a value of a, line
            // break, b becomes ab, and nothing is reset if the editor already holds ab.
            if (!next.equals(state.text().get())) {
                state.reset(next);
            }
        });
        SceneNode editor = SceneTextField.create(context,
                state,
                editorTheme,
                () -> false,
                submission -> {
                    // 仅在编辑状态接受提交时通知 change。
                    if (state.accept(submission, submission.text)) {
                        change.accept(submission.text);
                    }
                },
                SceneTextField.SubmitPolicy.INPUT,
                () -> "",
                false).size(Size.fill(1), Size.natural())
                .bind(NodeBinding.value(enabled, SceneNode::enabled));
        return row(style,
                label,
                description,
                new SceneField.Content(style.field(editor), editor, null),
                error,
                false)
                .own(owner);
    }

    /**
     * 直接写回 signal 的开关字段。
     */
    public SceneNode toggle(
            ReadableSignal<String> label,
            ReadableSignal<String> description,
            Signal<Boolean> value,
            ReadableSignal<Boolean> enabled,
            ReadableSignal<String> error) {
        Objects.requireNonNull(value, "value");
        // Same direct-write pattern as the text field.
        return toggle(label, description, value, value::set, enabled, error);
    }

    /** 开关字段；变化交给 change。 */
    public SceneNode toggle(
            ReadableSignal<String> label,
            ReadableSignal<String> description,
            ReadableSignal<Boolean> value,
            Consumer<Boolean> change,
            ReadableSignal<Boolean> enabled,
            ReadableSignal<String> error) {
        Objects.requireNonNull(value, "value");
        Objects.requireNonNull(change, "change");
        Objects.requireNonNull(enabled, "enabled");
        SceneAppearance style = new SceneAppearance(context, theme);
        // The switch theme is recomputed from the palette and the current value, so the thumb
        // colour changes when the switch flips.
        SceneNode editor = SceneSwitch.create(context,
                value,
                label,
                () -> switchTheme(style.colors.get(), value.get()),
                change,
                false).bind(NodeBinding.value(enabled, SceneNode::enabled));
        return row(style,
                label,
                description,
                new SceneField.Content(editor),
                error,
                true);
    }

    private static SceneTheme switchTheme(SceneAppearance.Palette palette, boolean checked) {
        // Checked gives onPrimary; unchecked gives text on a dark palette and background on a
        // light one.
        int thumb = checked
                ? palette.onPrimary
                : palette.dark ? palette.text : palette.background;
        // 滑块颜色随选中状态和亮暗模式变化，其余颜色取自调色板。
        return new SceneTheme(palette.textStyle.withColor(thumb),
                palette.background,
                0,
                0,
                0,
                palette.primary,
                palette.border,
                palette.muted,
                palette.primary,
                palette.onPrimary,
                palette.source.padding,
                palette.source.gap)
                .withMotion(palette.source.feedbackMotion, palette.source.spatialMotion)
                .withDensity(palette.source.density)
                .withControlSize(palette.source.controlSize);
    }

    /**
     * 直接写回 signal 的选择字段。
     */
    public <K> SceneNode choice(
            ReadableSignal<String> label,
            ReadableSignal<String> description,
            ReadableSignal<List<SceneSelect.Option<K>>> options,
            Signal<K> value,
            ReadableSignal<Boolean> enabled,
            ReadableSignal<String> error) {
        Objects.requireNonNull(value, "value");
        // Same direct-write pattern as text and toggle.
        return choice(label, description, options, value, value::set, enabled, error);
    }

    /** 下拉选择字段；变化交给 change。 */
    public <K> SceneNode choice(
            ReadableSignal<String> label,
            ReadableSignal<String> description,
            ReadableSignal<List<SceneSelect.Option<K>>> options,
            ReadableSignal<K> value,
            Consumer<K> change,
            ReadableSignal<Boolean> enabled,
            ReadableSignal<String> error) {
        Objects.requireNonNull(value, "value");
        Objects.requireNonNull(change, "change");
        Objects.requireNonNull(enabled, "enabled");
        SceneAppearance style = new SceneAppearance(context, theme);
        // The select is given the options and value signals and reports picks to change; like the
        // text editor, it is wrapped through style.field for the field content.
        SceneNode editor = SceneSelect
                .create(context,
                        options,
                        value,
                        change,
                        label,
                        () -> style.colors.get().source,
                        false)
                .size(Size.fill(1), Size.natural())
                .bind(NodeBinding.value(enabled, SceneNode::enabled));
        return row(style,
                label,
                description,
                new SceneField.Content(style.field(editor), editor, null),
                error,
                false);
    }
}
