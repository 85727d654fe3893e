/*
 * Produces the font configuration document and makes sure it exists as YAML next to the given
 * legacy path. prepare reads an existing YAML file and returns it without writing. Otherwise it
 * loads a .properties sibling, migrates the legacy file through LegacyFontConfiguration, or falls
 * back to schema defaults. It then writes the result as YAML, so later calls take the first
 * branch.
 */
package club.jalsavex.uilib.host.client.font;

import club.jalsavex.uilib.ui.config.ConfigDocument;
import club.jalsavex.uilib.ui.config.ConfigKey;
import club.jalsavex.uilib.ui.config.ConfigSchema;
import club.jalsavex.uilib.ui.scene.text.font.FontCandidateConfiguration;
import club.jalsavex.uilib.ui.scene.text.font.FontSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Migrates the Properties or legacy font configuration to a YAML file beside it.
 */
public final class FontConfigurationFiles {

    private FontConfigurationFiles() { }

    public static Path yamlPath(Path legacy) {
        return sibling(legacy, ".yaml");
    }

    /**
     * Replaces the text after the last dot with suffix, or appends suffix when there is no dot:
     * fonts.cfg with .yaml gives fonts.yaml, and fonts gives fonts.yaml.
     */
    private static Path sibling(Path legacy, String suffix) {
        String name = legacy.getFileName().toString();
        int extension = name.lastIndexOf('.');
        String base = extension < 0 ? name : name.substring(0, extension);
        return legacy.resolveSibling(base + suffix);
    }

    public static ConfigDocument prepare(ConfigSchema schema, Path legacy, ConfigKey<Boolean> enabled,
            ConfigKey<List<String>> candidates, List<FontSource> builtins) throws IOException {
        Path yaml = yamlPath(legacy);
        if (Files.exists(yaml)) {
            return ConfigDocument.read(schema, yaml);
        }
        Path properties = sibling(legacy, ".properties");
        ConfigDocument document;
        if (Files.exists(properties)) {
            document = ConfigDocument.readProperties(schema, properties);
        } else if (Files.exists(legacy)) {
            LegacyFontConfiguration.Snapshot old = LegacyFontConfiguration.read(legacy);
            Map<ConfigKey<?>, Object> migrated = new LinkedHashMap<>();
            migrated.put(enabled, old.enabled);
            // Legacy path entries are converted to candidate strings against the builtin sources;
            // every other schema key keeps its default.
            migrated.put(candidates, FontCandidateConfiguration.migrate(old.paths, builtins));
            document = ConfigDocument.defaults(schema).withAll(migrated);
        } else {
            document = ConfigDocument.defaults(schema);
        }
        // Uses the absolute path so a bare file name still has a parent directory to create.
        Files.createDirectories(yaml.toAbsolutePath().getParent());
        document.write(yaml);
        return document;
    }
}
