// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.entity.player;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.management.ItemInWorldManager;
import net.minecraft.world.World;

/** A player on the server side, breaking blocks through its ItemInWorldManager. */
public class EntityPlayerMP extends EntityPlayer {
    /** Operator level of this player (0 = none, 4 = owner). */
    public int permissionLevel;
    public NetHandlerPlayServer field_71135_a;
    public final ItemInWorldManager field_71134_c;

    public EntityPlayerMP(String name, World world) {
        super(name);
        field_70170_p = world;
        field_71134_c = new ItemInWorldManager(world, this);
    }

    /**
     * The command is ignored; Minecraft lets anyone run tell, help and me.
     */
    public boolean func_70003_b(int level, String command) { return permissionLevel >= level; }
}
