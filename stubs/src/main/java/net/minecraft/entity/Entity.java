// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.entity;

import java.util.UUID;

import net.minecraft.world.World;

public class Entity {
    private final UUID uuid;
    /** The world the entity is in, and its position. */
    public World field_70170_p;
    public double field_70165_t, field_70163_u, field_70161_v;

    protected Entity(UUID uuid) { this.uuid = uuid; }

    public UUID func_110124_au() { return uuid; }
}
