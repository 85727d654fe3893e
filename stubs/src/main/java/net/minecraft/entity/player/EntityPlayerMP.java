// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.entity.player;

import net.minecraft.network.NetHandlerPlayServer;

public class EntityPlayerMP extends EntityPlayer {
    /** Operator level of this player (0 = none, 4 = owner). */
    public int permissionLevel;
    public NetHandlerPlayServer connection;

    public EntityPlayerMP(String name) { super(name); }

    public boolean func_70003_b(int level, String command) { return permissionLevel >= level; }
}
