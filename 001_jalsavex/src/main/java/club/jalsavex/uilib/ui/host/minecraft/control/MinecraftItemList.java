/*
 * Builds a data table whose first column shows each item as an icon beside a rich-text name and a
 * description, followed by the caller's columns. Each item cell gets its own child scope for its
 * computed image source and description. The cell also watches the icon's image state, and once
 * the loaded content is a MinecraftItemContent its display name replaces the plain description.
 * The combined column list recomputes when the caller's columns change and always keeps the item
 * column first.
 */
package club.jalsavex.uilib.ui.host.minecraft.control;

import club.jalsavex.uilib.host.client.image.MinecraftImageServices;
import club.jalsavex.uilib.host.client.image.MinecraftItemContent;
import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.control.SceneAppearance;
import club.jalsavex.uilib.ui.scene.control.SceneDataTable;
import club.jalsavex.uilib.ui.scene.control.SceneImage;
import club.jalsavex.uilib.ui.scene.control.SceneRichText;
import club.jalsavex.uilib.ui.scene.control.SceneTheme;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.image.ImageOptions;
import club.jalsavex.uilib.ui.scene.image.ImageSource;
import club.jalsavex.uilib.ui.scene.image.ImageState;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.text.TextContent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public final class MinecraftItemList {
    /**
     * Shared by every row, so link activations in item names are ignored.
     */
    private static final Consumer<String> NO_LINKS = target -> {};

    private MinecraftItemList() {
    }

    public static <T, K, C> SceneDataTable<T, K, C> create(
            ScenePageContext page,
            ReadableSignal<List<T>> items,
            Function<T, K> key,
            C itemColumnKey,
            ReadableSignal<String> title,
            Function<T, ImageSource> source,
            Function<T, String> description,
            ReadableSignal<List<SceneDataTable.Column<T, C>>> columns,
            ReadableSignal<SceneDataTable.Options> options,
            ReadableSignal<SceneTheme> theme
    ) {
        // Write access is checked before any scope or signal is created.
        page.domain().checkWrite();
        Owner owner = page.scope().child();
        SceneAppearance style = new SceneAppearance(page, theme);
        SceneDataTable.Column<T, C> itemColumn = new SceneDataTable.Column<>(
                itemColumnKey,
                () -> Size.fill(3).bounds(
                        Math.round(theme.get().textStyle.logicalEm * 16F),
                        Integer.MAX_VALUE),
                () -> style.label(title, 0.78F, true),
                item -> {
                    // A fresh scope for each built cell; the row node takes ownership of it, which
                    // ties the row's computed signals to that row.
                    Owner rowOwner = page.scope().child();
                    // item is a signal, so the source and the description follow the row's current
                    // item.
                    ReadableSignal<ImageSource> image = page.domain().computed(rowOwner,
                            () -> source.apply(item.get()));
                    ReadableSignal<String> detail = page.domain().computed(rowOwner,
                            () -> description.apply(item.get()));
                    SceneNode icon = SceneImage.create(page,
                            MinecraftImageServices.shared().images(), image, () -> {
                                // The icon is a square 2 em wide, using the description as alt
                                // text and tooltip.
                                int side = Math.round(theme.get().textStyle.logicalEm * 2F);
                                return ImageOptions.defaults()
                                        .size(Size.fixed(side), Size.fixed(side))
                                        .alt(detail.get())
                                        .tooltip(true);
                            }, theme);
                    ReadableSignal<ImageState> state = SceneImage.state(icon);
                    ReadableSignal<TextContent> name = page.domain().computed(rowOwner, () -> {
                        ImageState current = state.get();
                        // The name falls back to the description until loaded Minecraft item
                        // content supplies a display name.
                        return current.content instanceof MinecraftItemContent
                                ? ((MinecraftItemContent) current.content).displayName()
                                : TextContent.plain(detail.get());
                    });
                    SceneNode labels = SceneAppearance.column(0)
                            .add(SceneRichText.create(page, name, () -> style.colors.get()
                                            .theme(0.9F, style.colors.get().text, 0), NO_LINKS))
                            .add(style.label(detail, 0.72F, true));
                    return SceneAppearance.row(0)
                            .add(icon)
                            .add(labels)
                            .bind(NodeBinding.value(() -> theme.get().gap, SceneNode::gap))
                            .own(rowOwner);
                });
        ReadableSignal<List<SceneDataTable.Column<T, C>>> combined = page.domain().computed(owner, () -> {
            // A new list on every recomputation, so the caller's list is never modified.
            List<SceneDataTable.Column<T, C>> result = new ArrayList<>();
            result.add(itemColumn);
            result.addAll(columns.get());
            return result;
        });
        SceneDataTable<T, K, C> table = SceneDataTable.create(page, items, key, combined, options, theme);
        // The table node takes ownership of the list-wide scope and the appearance scope.
        table.node().own(owner).own(style.scope);
        return table;
    }
}
