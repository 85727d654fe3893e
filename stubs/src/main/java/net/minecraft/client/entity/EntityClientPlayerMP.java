// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.client.entity;

import net.minecraft.entity.player.EntityPlayer;

public class EntityClientPlayerMP extends EntityPlayer {
    public EntityClientPlayerMP(String name) { super(name); }
}
