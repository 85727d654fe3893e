package club.jalsavex.qz_miner.chain.statemachine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import club.jalsavex.qz_miner.MyMod;
import club.jalsavex.qz_miner.TestMod;
import club.jalsavex.qz_miner.chain.mode.ChainSubMode;
import club.jalsavex.qz_miner.config.ConfigBootstrap;
import club.jalsavex.qz_miner.config.QzMinerConfigSchema;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.world.World;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A player breaks a block in the stand-in world; the mod's round service does the rest on the server ticks. */
class ChainRoundServiceTest {
    private World world;
    private EntityPlayerMP player;

    @BeforeEach
    void join() {
        TestMod.start();
        IntegratedServer server = new IntegratedServer();
        world = server.func_71218_a(0);
        player = new EntityPlayerMP("Miner", world);
        server.func_71203_ab().field_72404_b.add(player);
        fill(-3, 0, -3, 3, 3, 3, Blocks.field_150348_b);
    }

    private void fill(int x1, int y1, int z1, int x2, int y2, int z2, Block block) {
        for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++) world.func_147465_d(x, y, z, block, 0, 3);
    }

    /** Breaks the block as the player, holding the chain key or not, in the sub-mode, and lets the server tick. */
    private void breakBlock(int x, int y, int z, boolean chainKey, ChainSubMode subMode) {
        MyMod.chainStateService.setPlayerSelectedSubMode(player.func_110124_au(), subMode);
        MyMod.chainStateService.setPlayerChainKeyPressed(player.func_110124_au(), chainKey);
        player.field_71134_c.func_73084_b(x, y, z);
        for (int tick = 0; tick < 5; tick++) FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    /** The non-air blocks around the origin, counted by name. */
    private Map<String, Integer> census() {
        Map<String, Integer> counts = new TreeMap<>();
        for (int x = -8; x < 8; x++) for (int y = -8; y < 8; y++) for (int z = -8; z < 8; z++) {
            if (!world.func_147437_c(x, y, z)) counts.merge(Block.field_149771_c.func_148750_c(world.func_147439_a(x, y, z)), 1, Integer::sum);
        }
        return counts;
    }

    @Test
    void chainKeyBreaksTheJoinedOresWithinTheRadius() {
        // A diagonal vein of five, coal beside it, and a lone ore in the corner.
        for (int i = 0; i < 5; i++) world.func_147465_d(-2 + i, 1 + i % 2, 0, Blocks.field_150366_p, 0, 3);
        world.func_147465_d(0, 1, 1, Blocks.field_150365_q, 0, 3);
        world.func_147465_d(3, 3, 3, Blocks.field_150366_p, 0, 3);
        breakBlock(-2, 1, 0, true, ChainSubMode.CHAIN_BASE);
        assertEquals(Map.of("minecraft:stone", 196 - 7, "minecraft:coal_ore", 1, "minecraft:iron_ore", 1), census());
    }

    @Test
    void withoutTheChainKeyOnlyTheOneBlockBreaks() {
        breakBlock(0, 3, 0, false, ChainSubMode.AREA_BASE);
        assertEquals(Map.of("minecraft:stone", 195), census());
    }

    @Test
    void loggingFellsTheTrunkAndLeavesTheLeaves() {
        fill(-1, 6, -1, 1, 7, 1, Blocks.field_150362_t);
        fill(0, 4, 0, 0, 7, 0, Blocks.field_150364_r);
        breakBlock(0, 4, 0, true, ChainSubMode.CHAIN_LOGGING);
        assertEquals(Map.of("minecraft:stone", 196, "minecraft:leaves", 16), census());
    }

    /** Logs of other metadata join the round only through the default group's "ore:logWood" selector. */
    @Test
    void chainBaseFellsLogsOfTheOreDictionaryGroup() {
        for (int y = 4; y < 8; y++) world.func_147465_d(0, y, 0, Blocks.field_150364_r, y % 2, 3);
        breakBlock(0, 4, 0, true, ChainSubMode.CHAIN_BASE);
        assertEquals(Map.of("minecraft:stone", 196), census());
    }

    /** A cleared sub-mode keeps the area mode, so the round takes the iron ore beside the stone too. */
    @Test
    void clearedSubModeKeepsTheSelectedAreaMode() {
        world.func_147465_d(0, 2, 0, Blocks.field_150366_p, 0, 3);
        MyMod.chainStateService.setPlayerSelectedSubMode(player.func_110124_au(), ChainSubMode.AREA_BASE);
        breakBlock(0, 3, 0, true, null);
        assertEquals(Map.of(), census());
    }

    /** The committed radius reaches the round: a radius of 1 clears the 3x3x3 cube around the block. */
    @Test
    void areaModeClearsTheCubeOfTheCommittedRadius() throws Exception {
        ConfigBootstrap.commit(Map.of(QzMinerConfigSchema.CHAIN_RADIUS, 1.0));
        try {
            breakBlock(0, 2, 0, true, ChainSubMode.AREA_BASE);
        } finally {
            ConfigBootstrap.commit(Map.of(QzMinerConfigSchema.CHAIN_RADIUS, QzMinerConfigSchema.CHAIN_RADIUS.defaultValue()));
        }
        assertEquals(Map.of("minecraft:stone", 196 - 27), census());
        assertTrue(world.func_147437_c(0, 1, 0) && world.func_147437_c(1, 3, -1) && !world.func_147437_c(2, 2, 0));
    }
}
