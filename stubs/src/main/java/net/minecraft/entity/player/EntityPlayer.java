// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.item.ItemStack;

public class EntityPlayer extends Entity {
    private final String name;
    public InventoryPlayer field_71071_by = new InventoryPlayer();

    public EntityPlayer(String name) {
        // The name alone is hashed, unlike Minecraft's offline id, which hashes "OfflinePlayer:"
        // and the name.
        super(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)));
        this.name = name;
    }

    public String func_70005_c_() { return name; }

    /** The stack in the selected hotbar slot, or null. */
    public ItemStack func_70694_bm() { return field_71071_by.func_70448_g(); }
}
