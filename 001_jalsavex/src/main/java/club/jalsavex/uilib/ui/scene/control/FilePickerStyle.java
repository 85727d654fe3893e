/*
 * Supplies the file picker's styling and row builders. A computed control theme is derived from
 * the shared palette, and the icon buttons, spacing bindings and split options all read it, so
 * they follow theme changes. List entries combine an icon-prefixed name, a metadata column and a
 * tooltip. The metadata text is formatted from each entry's kind, type, byte size and modification
 * time.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.SceneLayouts;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

final class FilePickerStyle extends SceneAppearance {
    final ReadableSignal<SceneTheme> controls;

    FilePickerStyle(ScenePageContext page, ReadableSignal<SceneTheme> theme) {
        super(page, theme);
        // Recomputed within the appearance scope whenever the palette signal changes; every helper
        // below reads this signal rather than the palette directly.
        controls = page.domain().computed(scope, () -> {
            Palette palette = colors.get();
            return palette.theme(1.0F, palette.text, palette.source.spacing(8))
                    .withColors(0, 0, palette.hover, palette.selected,
                            palette.accent, palette.surface, palette.muted, palette.primary, palette.onPrimary);
        });
    }

    SceneNode iconAction(SceneIconButton.Symbol symbol, String name, Runnable action) {
        return SceneIconButton.create(page, symbol, () -> name, controls, action)
                .bind(NodeBinding.value(controls, (node, value) -> {
                    // The button is square, with each side the larger of the 32-unit spacing and
                    // twice the text em. For example, with an em of 20 it is at least 40 whatever
                    // spacing(32) yields.
                    int side = Math.max(value.spacing(32), Math.round(value.textStyle.logicalEm * 2));
                    node.size(Size.fixed(side), Size.fixed(side));
                }));
    }

    /**
     * Padding and gap are spacing units, not pixels; they are converted through the current
     * control theme each time it changes.
     */
    NodeBinding spacing(int padding, int gap) {
        return NodeBinding.value(controls, (node, value) -> node.padding(value.spacing(padding))
                .gap(value.spacing(gap)));
    }

    /**
     * The minimum pane size scales with text size: an em of 16 and a minimumEm of 12.5 give
     * round(200.0) = 200.
     */
    ReadableSignal<SceneLayouts.SplitOptions> splitOptions(float minimumEm, int gap) {
        return page.domain().computed(scope, () -> new SceneLayouts.SplitOptions(
                Math.round(controls.get().textStyle.logicalEm * minimumEm),
                controls.get().spacing(gap)));
    }

    SceneNode entry(ReadableSignal<FilePickerDirectory.Entry> entry, ReadableSignal<Boolean> selected, Runnable activate) {
        SceneNode name = SceneTextControl.create(() -> entry.get().name(),
                () -> colors.get().theme(1.0F, colors.get().text,
                        0), SceneTextPolicy.ELLIPSIS_SINGLE_LINE, false,
                () -> entry.get().directory ? SceneIconButton.Symbol.FOLDER : SceneIconButton.Symbol.FILE)
                .size(Size.fill(3), Size.natural());
        // The name fills three parts and the metadata two, so the row splits its width 3:2.
        SceneNode content = row(0).bind(spacing(0, 8))
                .add(name)
                .add(ellipsis(() -> metadata(entry.get()), 0.76F, true)
                        .size(Size.fill(2), Size.natural()));
        SceneNode row = action(() -> entry.get().name(), content, activate, SceneAppearance.Role.ENTRY, selected)
                .size(Size.fill(1), Size.natural());
        // The tooltip repeats the full name and metadata on two lines, since both columns may be
        // cut off by ellipsis.
        return SceneTooltip.attach(page, row, () -> SceneTooltip.Content.text(
                        entry.get().name() + "\n" + metadata(entry.get())), () -> new SceneTooltip.Options(),
                () -> colors.get().source);
    }

    private static String metadata(FilePickerDirectory.Entry entry) {
        // A directory gets the folder label and no size. A file with an empty type gets the
        // generic label; otherwise the type is upper-cased before the file label.
        String type = entry.directory ? "文件夹" : entry.type().isEmpty()
                ? "文件" : entry.type().toUpperCase(Locale.ROOT) + " 文件";
        // A negative size selects the unknown-size label, and a negative modification time drops
        // the date part entirely.
        String size = entry.directory ? "" : (entry.size < 0 ? " · 大小未知" : " · " + size(entry.size));
        String date = entry.modified < 0 ? "" : " · "
                + DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(entry.modified));
        return type + size + date;
    }

    /**
     * Values under 1024 are shown as whole bytes. Larger ones are divided by 1024 until below
     * 1024, e.g. 1536 gives "1.5 KiB" and 5000000 gives 4882.8 then 4.77, shown as "4.8 MiB".
     */
    private static String size(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KiB", "MiB", "GiB", "TiB", "PiB", "EiB"};
        double value = bytes;
        int unit = -1;
        do {
            value /= 1024;
            unit++;
        } while (value >= 1024 && unit + 1 < units.length);
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }
}
