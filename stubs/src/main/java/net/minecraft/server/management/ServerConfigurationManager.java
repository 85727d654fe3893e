// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.server.management;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.entity.player.EntityPlayerMP;

public class ServerConfigurationManager {
    /** The online players. */
    public final List<EntityPlayerMP> field_72404_b = new CopyOnWriteArrayList<>();

    /** The online player with this name, or null. */
    public EntityPlayerMP func_152612_a(String name) {
        for (EntityPlayerMP player : field_72404_b) {
            if (player.func_70005_c_().equalsIgnoreCase(name)) return player;
        }
        return null;
    }
}
