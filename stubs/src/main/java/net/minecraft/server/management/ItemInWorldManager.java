// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.server.management;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.BlockEvent;

/** How a player breaks blocks: Forge hears of the break first and may cancel it. */
public class ItemInWorldManager {
    public World field_73092_a;
    public EntityPlayerMP field_73090_b;

    public ItemInWorldManager(World world, EntityPlayerMP player) {
        this.field_73092_a = world;
        this.field_73090_b = player;
    }

    /** tryHarvestBlock: posts BlockEvent.BreakEvent; unless cancelled, the block becomes air (nothing drops). */
    public boolean func_73084_b(int x, int y, int z) {
        if (field_73092_a.func_147437_c(x, y, z)) return false;
        Block block = field_73092_a.func_147439_a(x, y, z);
        int metadata = field_73092_a.func_72805_g(x, y, z);
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(x, y, z, field_73092_a, block, metadata, field_73090_b);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;
        // The held tool takes no wear and no harvest check is made, unlike Minecraft.
        return field_73092_a.func_147468_f(x, y, z);
    }
}
