/*
 * Checks ConfigStartupMigration.load from three starting states: a legacy cfg with no YAML beside
 * it, a cfg that does not parse, and an existing YAML in an older layout. Each test has its own
 * temporary directory. Files moved or written by one load in a test are what the next load in that
 * test finds.
 */
package club.jalsavex.qz_miner.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import club.jalsavex.uilib.ui.config.ConfigDocument;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyCfgImportTest {
    @Test
    void legacyCfgIsImportedOnce(@TempDir Path dir) throws IOException {
        Path cfg = dir.resolve("qz_miner.cfg");
        // The cfg sets parallelTickMinDurationMs to 55, yet TICK_BUDGET_MS is expected to be 40,
        // so the import does not copy that value across as it stands. The list between < and >
        // must come back as two entries in their order.
        Files.writeString(cfg, "# Configuration file\n\ngeneral {\n    I:chainRadius=12\n    I:maxBreakPerTick=64\n"
                + "    I:parallelTickMinDurationMs=55\n    B:enableUnlimitedOreFortune=true\n}\n\nclient {\n"
                + "    S:autoToolPrioritySelectors <\n        minecraft:diamond_pickaxe@*\n        ore:toolPickaxe\n     >\n}\n");
        File yaml = dir.resolve("qz_miner.yaml").toFile();
        ConfigDocument imported = ConfigStartupMigration.load(yaml, cfg.toFile());
        assertEquals(12.0, imported.get(QzMinerConfigSchema.CHAIN_RADIUS));
        assertEquals(40.0, imported.get(QzMinerConfigSchema.TICK_BUDGET_MS));
        assertEquals(true, imported.get(QzMinerConfigSchema.ENABLE_UNLIMITED_ORE_FORTUNE));
        assertEquals(List.of("minecraft:diamond_pickaxe@*", "ore:toolPickaxe"), imported.get(QzMinerConfigSchema.AUTO_TOOL_PRIORITY_SELECTORS));
        // The cfg is removed after a successful import, so from here on the YAML written by the
        // first load is the only source.
        assertFalse(Files.exists(cfg));

        // Once the YAML exists, a cfg that turns up again is left alone.
        Files.writeString(cfg, "general {\n    I:chainRadius=30\n}\n");
        assertEquals(12.0, ConfigStartupMigration.load(yaml, cfg.toFile()).get(QzMinerConfigSchema.CHAIN_RADIUS));
        assertTrue(Files.exists(cfg));
    }

    @Test
    void malformedCfgGivesDefaultsAndIsMovedAside(@TempDir Path dir) throws IOException {
        Path cfg = dir.resolve("qz_miner.cfg");
        // The general block is never closed, so this cfg cannot be parsed.
        Files.writeString(cfg, "general {\n    I:chainRadius=12\n");
        ConfigDocument loaded = ConfigStartupMigration.load(dir.resolve("qz_miner.yaml").toFile(), cfg.toFile());
        // The 12 from the broken file is not taken; 8.0 is what the defaults give here.
        assertEquals(8.0, loaded.get(QzMinerConfigSchema.CHAIN_RADIUS));
        assertFalse(Files.exists(cfg));
        try (Stream<Path> files = Files.list(dir)) {
            assertTrue(files.anyMatch(file -> file.getFileName().toString().endsWith(".import-failed.imported.bak")));
        }
    }

    @Test
    void legacyBudgetYamlWithAnEmptyTickBudgetKeepsTheUserSettings(@TempDir Path dir) throws IOException {
        Path yaml = dir.resolve("qz_miner.yaml");
        // tickBudgetMs has no value, and the expected TICK_BUDGET_MS of 20 equals
        // parallelTickMinDurationMs, so an empty budget key is filled from that older key rather
        // than from a default.
        Files.writeString(yaml, "general:\n  chainRadius: 5.0\n  tickBudgetMs:\n  parallelTickMinDurationMs: 20\n");
        ConfigDocument migrated = ConfigStartupMigration.load(yaml.toFile(), null);
        assertEquals(5.0, migrated.get(QzMinerConfigSchema.CHAIN_RADIUS));
        assertEquals(20.0, migrated.get(QzMinerConfigSchema.TICK_BUDGET_MS));
    }
}
