/*
 * Fixed 16x16 item content holding its own stack copy with precomputed facts and display name.
 * copy returns a new copy on each call, so a renderer changing the stack it gets leaves the
 * snapshot intact.
 */
package club.jalsavex.uilib.host.client.image;

import club.jalsavex.uilib.ui.scene.image.ImageContent;
import club.jalsavex.uilib.ui.scene.image.ItemImageFacts;
import club.jalsavex.uilib.ui.scene.text.TextContent;

import net.minecraft.item.ItemStack;

public final class MinecraftItemContent extends ImageContent {
    private final ItemStack snapshot; private final ItemImageFacts facts;
    private final TextContent displayName;
    MinecraftItemContent(ItemStack stack, ItemImageFacts facts, TextContent displayName) {
        super(16, 16); this.snapshot = stack.func_77946_l(); this.facts = facts;
        this.displayName = displayName;
    }
    public TextContent displayName() { return displayName; }
    ItemStack copy() { return snapshot.func_77946_l(); }
    public ItemImageFacts itemFacts() { return facts; }
}
