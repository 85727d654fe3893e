/*
 * Builds a reactive 36-slot inventory laid out in rows of 9: three main rows for slots 9 to 35
 * stacked above a hotbar row for slots 0 to 8, which has an optional title. A computed signal
 * re-indexes the caller's slot list into a fixed 36-entry list with nulls for empty slots. Each
 * cell reads its own entry by index, so slot changes update existing cells instead of rebuilding
 * the grid. All sizes are given in em and converted to pixels through the theme's logicalEm. A
 * click passes the slot's value to the consumer only when the slot is occupied and canActivate is
 * true.
 */
package club.jalsavex.uilib.ui.host.minecraft.control;

import club.jalsavex.uilib.host.client.image.MinecraftImageServices;
import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.control.SceneAppearance;
import club.jalsavex.uilib.ui.scene.control.SceneImage;
import club.jalsavex.uilib.ui.scene.control.SceneTheme;
import club.jalsavex.uilib.ui.scene.control.SceneTooltip;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.image.ImageOptions;
import club.jalsavex.uilib.ui.scene.image.ImageService;
import club.jalsavex.uilib.ui.scene.image.ImageSource;
import club.jalsavex.uilib.ui.scene.layout.SceneLayouts;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.IntFunction;

public final class MinecraftInventory<T> {
    public static final int COLUMNS = 9;
    /**
     * 36 slots split into 4 rows of COLUMNS, which is 9.
     */
    public static final int SLOT_COUNT = 36;

    /**
     * An immutable occupied-slot snapshot; an empty slot is represented by leaving its index out
     * of the list.
     */
    public static final class Slot<T> {
        public final int index;
        public final int quantity;
        public final T value;
        public final ImageSource image;
        public final String name;
        public final String detail;
        public final String marker;

        public Slot(int index, T value, ImageSource image, int quantity, String name,
                    String detail, String marker) {
            // For example, index 36, index -1 or quantity 0 are each rejected.
            if (index < 0 || index >= SLOT_COUNT || quantity <= 0) {
                throw new IllegalArgumentException("背包槽号或数量无效");
            }
            this.index = index;
            this.value = Objects.requireNonNull(value, "业务值");
            this.image = Objects.requireNonNull(image, "物品来源");
            this.quantity = quantity;
            this.name = Objects.requireNonNull(name, "物品名称");
            this.detail = Objects.requireNonNull(detail, "物品说明");
            this.marker = Objects.requireNonNull(marker, "角标");
        }
    }

    /**
     * Immutable; labels and sizing return new copies, so the validation below runs again on every
     * change.
     */
    public static final class Options {
        public final float slotEm;
        public final float iconEm;
        public final float gapEm;
        public final float hotbarGapEm;
        public final String hotbarTitle;
        public final IntFunction<String> emptySlotName;

        private Options(float slotEm, float iconEm, float gapEm, float hotbarGapEm,
                        String hotbarTitle, IntFunction<String> emptySlotName) {
            // NaN and infinity are rejected, the slot must be positive, the icon positive and no
            // larger than the slot, and both gaps may be zero.
            if (!Float.isFinite(slotEm) || !Float.isFinite(iconEm)
                    || !Float.isFinite(gapEm) || !Float.isFinite(hotbarGapEm)
                    || slotEm <= 0F || iconEm <= 0F || iconEm > slotEm
                    || gapEm < 0F || hotbarGapEm < 0F) {
                throw new IllegalArgumentException("背包尺寸无效");
            }
            this.slotEm = slotEm;
            this.iconEm = iconEm;
            this.gapEm = gapEm;
            this.hotbarGapEm = hotbarGapEm;
            this.hotbarTitle = Objects.requireNonNull(hotbarTitle, "快捷栏标题");
            this.emptySlotName = Objects.requireNonNull(emptySlotName, "空槽名称");
        }

        public static Options defaults() {
            // The empty title hides the hotbar title. Empty slots are named by their 1-based
            // index, so slot 0 shows "1". The slot gap 11/33 em equals one third of an em.
            return new Options(3.5F, 2F, 11F / 33F, 0.75F, "",
                    index -> Integer.toString(index + 1));
        }

        public Options labels(String hotbarTitle, IntFunction<String> emptySlotName) {
            return new Options(slotEm, iconEm, gapEm, hotbarGapEm, hotbarTitle, emptySlotName);
        }

        public Options sizing(float slotEm, float iconEm, float gapEm, float hotbarGapEm) {
            return new Options(slotEm, iconEm, gapEm, hotbarGapEm, hotbarTitle, emptySlotName);
        }
    }

    private final SceneNode node;
    private final ReadableSignal<Integer> width;

    private MinecraftInventory(SceneNode node, ReadableSignal<Integer> width) {
        this.node = node;
        this.width = width;
    }

    public SceneNode node() {
        return node;
    }

    /** 节点真实宽度，包含槽宽和 8 个固定缝隙。 */
    public ReadableSignal<Integer> width() {
        return width;
    }

    public static <T> MinecraftInventory<T> create(
            ScenePageContext page,
            ReadableSignal<List<Slot<T>>> slots,
            ReadableSignal<Options> options,
            ReadableSignal<Boolean> canActivate,
            Consumer<T> activate
    ) {
        // Uses the shared Minecraft image service and the page's own theme.
        return create(page, MinecraftImageServices.shared().images(), slots, options,
                page.theme(), canActivate, activate);
    }

    public static <T> MinecraftInventory<T> create(
            ScenePageContext page,
            ImageService images,
            ReadableSignal<List<Slot<T>>> slots,
            ReadableSignal<Options> options,
            ReadableSignal<SceneTheme> theme,
            ReadableSignal<Boolean> canActivate,
            Consumer<T> activate
    ) {
        // Write access is checked before any node or signal is created.
        Objects.requireNonNull(page, "页面").domain().checkWrite();
        Objects.requireNonNull(images, "图片服务");
        Objects.requireNonNull(slots, "背包快照");
        Objects.requireNonNull(options, "背包选项");
        Objects.requireNonNull(theme, "主题");
        Objects.requireNonNull(canActivate, "操作资格");
        Objects.requireNonNull(activate, "操作意图");

        // Every computed signal below is owned by this child scope, and the root node takes
        // ownership of it together with the appearance scope.
        Owner owner = page.scope().child();
        SceneAppearance style = new SceneAppearance(page, theme);
        // Recomputes whenever the slot list changes; a duplicate index makes this computation
        // throw.
        ReadableSignal<List<Slot<T>>> indexed = page.domain().computed(owner,
                () -> index(slots.get()));
        // Clamped to at least 1 px so a cell never collapses. For example, 3.5 em with logicalEm 9
        // gives round(31.5) = 32.
        ReadableSignal<Integer> side = page.domain().computed(owner,
                () -> Math.max(1, pixels(theme, options.get().slotEm)));
        ReadableSignal<Integer> gap = page.domain().computed(owner,
                () -> pixels(theme, options.get().gapEm));
        // Nine sides plus eight gaps. With a 32 px side and a 3 px gap this gives 9 × 32 + 8 × 3 =
        // 312.
        ReadableSignal<Integer> width = page.domain().computed(owner,
                () -> side.get() * COLUMNS + gap.get() * (COLUMNS - 1));

        SceneNode root = SceneAppearance.column(0)
                .size(Size.natural(), Size.natural())
                .own(owner)
                .own(style.scope)
                .bind(NodeBinding.value(gap, SceneNode::gap));
        // Starting at 9 builds the rows for slots 9, 18 and 27. Row 0 is built separately as the
        // hotbar so that it sits below them.
        for (int start = COLUMNS; start < SLOT_COUNT; start += COLUMNS) {
            root.add(row(page, images, indexed, options, theme, style, owner, side, gap,
                    canActivate, activate, start));
        }

        // hotbarGapEm spaces the title from the hotbar row, while the root's gap separates the
        // hotbar from the main rows.
        SceneNode hotbar = SceneAppearance.column(0)
                .size(Size.natural(), Size.natural())
                .bind(NodeBinding.value(() -> pixels(theme, options.get().hotbarGapEm),
                        SceneNode::gap));
        // The title is hidden while it is empty, which is the default.
        SceneNode title = style.label(() -> options.get().hotbarTitle, 1F, false)
                .bind(NodeBinding.value(() -> !options.get().hotbarTitle.isEmpty(),
                        SceneNode::visible));
        hotbar.add(title).add(row(page, images, indexed, options, theme, style, owner,
                side, gap, canActivate, activate, 0));
        root.add(hotbar);
        return new MinecraftInventory<>(root, width);
    }

    private static <T> List<Slot<T>> index(List<Slot<T>> slots) {
        // Starts with 36 nulls. set returns the previous entry, so a non-null result means two
        // slots claimed the same index, whatever their order in the input.
        List<Slot<T>> indexed = new ArrayList<>(Collections.nCopies(SLOT_COUNT, null));
        for (Slot<T> slot : slots) {
            if (indexed.set(slot.index, slot) != null) {
                throw new IllegalArgumentException("背包槽号重复：" + slot.index);
            }
        }
        return indexed;
    }

    private static int pixels(ReadableSignal<SceneTheme> theme, float em) {
        // Rounded and clamped at 0. For example, 0.25 em with logicalEm 9 gives round(2.25) = 2.
        return Math.max(0, Math.round(theme.get().textStyle.logicalEm * em));
    }

    private static <T> SceneNode row(
            ScenePageContext page,
            ImageService images,
            ReadableSignal<List<Slot<T>>> slots,
            ReadableSignal<Options> options,
            ReadableSignal<SceneTheme> theme,
            SceneAppearance style,
            Owner owner,
            ReadableSignal<Integer> side,
            ReadableSignal<Integer> gap,
            ReadableSignal<Boolean> canActivate,
            Consumer<T> activate,
            int start
    ) {
        SceneNode row = SceneAppearance.row(0)
                .size(Size.natural(), Size.natural())
                .bind(NodeBinding.value(gap, SceneNode::gap));
        for (int i = start; i < start + COLUMNS; i++) {
            int index = i;
            // Each cell gets its own computed view of a single index, so a cell depends only on
            // its own entry; the copy into index is needed because the lambda cannot capture the
            // loop variable.
            ReadableSignal<Slot<T>> item = page.domain().computed(owner,
                    () -> slots.get().get(index));
            row.add(slot(page, images, item, options, theme, style, side, canActivate,
                    activate, index));
        }
        return row;
    }

    private static <T> SceneNode slot(
            ScenePageContext page,
            ImageService images,
            ReadableSignal<Slot<T>> item,
            ReadableSignal<Options> options,
            ReadableSignal<SceneTheme> theme,
            SceneAppearance style,
            ReadableSignal<Integer> side,
            ReadableSignal<Boolean> canActivate,
            Consumer<T> activate,
            int index
    ) {
        // The same name feeds the image alt text, the action label and the tooltip.
        ReadableSignal<String> name = () -> item.get() == null
                ? options.get().emptySlotName.apply(index) : item.get().name;
        SceneNode content = SceneLayouts.overlay();

        SceneNode icon = SceneLayouts.overlay();
        content.add(icon);
        // The repeated list holds zero or one source, so an empty slot shows no image; the source
        // itself serves as the item key.
        icon.bind(NodeBinding.repeat(
                () -> item.get() == null ? Collections.emptyList()
                        : Collections.singletonList(item.get().image),
                image -> image,
                source -> SceneLayouts.center(SceneImage.create(page, images, source, () -> {
                    // The icon size is read lazily, so theme or option changes resize it; it is at
                    // least 1 px.
                    int size = Math.max(1, pixels(theme, options.get().iconEm));
                    return ImageOptions.defaults()
                            .size(Size.fixed(size), Size.fixed(size))
                            .alt(name.get());
                }, theme))));

        // Marker at the top, then a filling spacer, then the quantity row, which puts the count at
        // the bottom. Padding is a quarter em, at least 1 px.
        SceneNode badges = SceneAppearance.column(0)
                .size(Size.fill(1), Size.fill(1))
                .bind(NodeBinding.value(() -> Math.max(1, pixels(theme, 0.25F)),
                        SceneNode::padding));
        badges.add(style.label(() -> item.get() == null ? "" : item.get().marker, 0.8F, true)
                .size(Size.natural(), Size.natural()));
        badges.add(new SceneNode().size(Size.fill(1), Size.fill(1)));
        SceneNode quantity = SceneAppearance.row(0);
        // This leading filler pushes the count label to the right edge.
        quantity.add(new SceneNode().size(Size.fill(1), Size.natural()));
        quantity.add(style.label(
                () -> item.get() == null ? "" : Integer.toString(item.get().quantity),
                0.9F, false).size(Size.natural(), Size.natural()));
        badges.add(quantity);
        content.add(badges);

        SceneNode action = style.action(name, content, () -> {
            // The slot is re-read at click time, so a click after the slot empties or after
            // eligibility turns false does nothing.
            Slot<T> current = item.get();
            if (current != null && canActivate.get()) activate.accept(current.value);
        }, SceneAppearance.Role.OUTLINE, () -> false)
                .padding(0)
                .bind(NodeBinding.value(side,
                        (node, size) -> node.size(Size.fixed(Math.max(1, size)),
                                Size.fixed(Math.max(1, size)))))
                .bind(NodeBinding.value(() -> item.get() != null, SceneNode::enabled));
        SceneTooltip.attach(page, action, () -> {
            Slot<T> current = item.get();
            // Shows only the name for an empty slot or an empty detail; otherwise shows the name,
            // a line break, then the detail.
            return SceneTooltip.Content.text(current == null || current.detail.isEmpty()
                    ? name.get() : name.get() + "\n" + current.detail);
        });
        return action;
    }
}
