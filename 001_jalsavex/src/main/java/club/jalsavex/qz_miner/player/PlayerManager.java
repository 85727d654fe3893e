/*
 * Looks a UUID up among the players the running server's config manager lists, by a linear scan.
 */
package club.jalsavex.qz_miner.player;

import java.util.List;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

/** Finds the player entity the running server has online under a UUID. */
public final class PlayerManager {
    /** Null when no server runs or nobody with that UUID is online. */
    public EntityPlayer getPlayer(UUID playerId) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        // No server, or a server without a player list, means nobody can be found.
        if (server == null || server.func_71203_ab() == null) return null;
        for (Object player : (List<?>) server.func_71203_ab().field_72404_b) {
            EntityPlayerMP online = (EntityPlayerMP) player;
            // The first match wins; a null playerId equals no UUID, so it gives null rather than
            // failing.
            if (online.func_110124_au().equals(playerId)) return online;
        }
        return null;
    }
}
