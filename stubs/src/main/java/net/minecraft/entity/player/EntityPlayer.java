// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.entity.Entity;

public class EntityPlayer extends Entity {
    private final String name;

    public EntityPlayer(String name) {
        super(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)));
        this.name = name;
    }

    public String func_70005_c_() { return name; }
}
