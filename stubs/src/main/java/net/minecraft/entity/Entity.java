// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.entity;

import java.util.UUID;

public class Entity {
    private final UUID uuid;

    protected Entity(UUID uuid) { this.uuid = uuid; }

    public UUID func_110124_au() { return uuid; }
}
