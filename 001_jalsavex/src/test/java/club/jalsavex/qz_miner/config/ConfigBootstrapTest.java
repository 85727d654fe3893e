/*
 * Tests config bootstrap, commit and validation against the one shared folder that TestMod sets
 * up.
 */
package club.jalsavex.qz_miner.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import club.jalsavex.qz_miner.TestMod;
import club.jalsavex.uilib.ui.config.ConfigDocument;
import club.jalsavex.uilib.ui.config.ConfigException;
import club.jalsavex.uilib.ui.config.ConfigKey;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The config authority is process-wide, so the tests share one bootstrapped folder. */
class ConfigBootstrapTest {
    static Path dir;

    @BeforeAll
    static void bootstrap() {
        dir = TestMod.configDir().toPath();
    }

    @Test
    void emptyFolderGetsTheDefaultsWrittenAndApplied() throws IOException {
        ConfigDocument written = ConfigDocument.read(QzMinerConfigSchema.SCHEMA, dir.resolve("qz_miner.yaml"));
        // Each schema key read back from the written yaml must equal its default.
        for (ConfigKey<?> key : QzMinerConfigSchema.SCHEMA.keys()) assertEquals(key.defaultValue(), written.get(key), key.name());
        // The bridge reports the same 8.0 radius default, so the written defaults also reach the
        // values the mod reads.
        assertEquals(8.0, ConfigValueBridge.get(QzMinerConfigSchema.CHAIN_RADIUS));
    }

    @Test
    void invalidCommitIsRefusedWithItsPathAndChangesNothing() throws IOException {
        Path yaml = dir.resolve("qz_miner.yaml");
        byte[] before = Files.readAllBytes(yaml);
        ConfigDocument baseline = ConfigBootstrap.document();
        // The commit uses the current document as its baseline, and 9.0 for the fade start radius
        // is refused.
        ConfigException refused = assertThrows(ConfigException.class, () -> ConfigBootstrap.commit(baseline,
                Map.of(QzMinerConfigSchema.CLIENT_PREVIEW_ALPHA_FADE_START_RADIUS, 9.0)));
        assertEquals("client.clientPreviewAlphaFadeStartRadius", refused.path());
        // A refused commit leaves the yaml byte for byte as it was and keeps the same document
        // instance.
        assertArrayEquals(before, Files.readAllBytes(yaml));
        assertSame(baseline, ConfigBootstrap.document());
    }

    @Test
    void unknownObjectGroupModeIsReportedUnderItsPath() {
        // The candidate is only validated here and never committed, so the shared files stay as
        // they are.
        ConfigDocument candidate = ConfigBootstrap.document().withAll(Map.of(QzMinerConfigSchema.OBJECT_GROUPS,
                List.of(Map.of("id", "ores", "modes", List.of("chain", "mining"), "members", List.of("ore:oreIron")))));
        // The error key points at the second mode of the first group, the only unknown mode in the
        // list.
        assertEquals(Map.of("client.objectGroups[0].modes[1]", "未知对象组模式: mining"),
                ConfigSemanticValidator.validate(candidate).result.errors());
    }
}
