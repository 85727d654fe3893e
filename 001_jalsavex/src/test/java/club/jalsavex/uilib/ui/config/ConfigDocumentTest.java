/*
 * Exercises ConfigDocument against a three-key schema. It covers reading YAML into typed values
 * with defaults for absent keys, the path and file:line position carried by ConfigException for
 * each kind of bad input, and writing that keeps user comments. Keys are named section.name, and
 * read passes test.yaml as the source name that error messages start with.
 */
package club.jalsavex.uilib.ui.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigDocumentTest {
    /**
     * The predicate rejects 0 and negatives, which the 0 and -1 cases below rely on.
     */
    private final ConfigKey<Integer> radius = new ConfigKey<>("general.radius", ConfigCodecs.INTEGER, 8, v -> v > 0)
            .withComment("chain radius");
    private final ConfigKey<Boolean> enabled = new ConfigKey<>("client.enabled", ConfigCodecs.BOOLEAN, true);
    private final ConfigKey<List<String>> tools = new ConfigKey<>("client.tools", ConfigCodecs.STRING_LIST,
            Collections.<String>emptyList());
    private final ConfigSchema schema = ConfigSchema.of(radius, enabled, tools);

    private ConfigDocument read(String yaml) throws IOException {
        return ConfigDocument.read(schema, new StringReader(yaml), "test.yaml");
    }

    @Test
    void readsTypedValuesAndDefaultsAbsentKeys() throws IOException {
        ConfigDocument document = read("general:\n  radius: 12\nclient:\n  tools: [pickaxe, axe]\n");
        assertEquals(12, document.get(radius));
        assertEquals(true, document.get(enabled));
        assertEquals(Arrays.asList("pickaxe", "axe"), document.get(tools));
    }

    @Test
    void errorsCarryPathAndPosition() {
        ConfigException wrongType = assertThrows(ConfigException.class, () -> read("general:\n  radius: wide\n"));
        assertEquals("general.radius", wrongType.path());
        assertTrue(wrongType.getMessage().startsWith("test.yaml:2:"), wrongType.getMessage());

        assertEquals("general.radius", assertThrows(ConfigException.class, () -> read("general:\n  radius: 0\n")).path());
        // A list element of the wrong type is reported with its index: 3 is the second entry,
        // hence tools[1].
        assertEquals("client.tools[1]", assertThrows(ConfigException.class,
                () -> read("client:\n  tools: [pickaxe, 3]\n")).path());
        // A key that the schema does not declare is an error, not ignored.
        assertEquals("general.other", assertThrows(ConfigException.class, () -> read("general:\n  other: 1\n")).path());
        assertEquals("general.radius", assertThrows(ConfigException.class,
                () -> ConfigDocument.defaults(schema).withAll(Collections.singletonMap(radius, -1))).path());
    }

    @Test
    void writeKeepsUserCommentsAndDeclaredComments() throws IOException {
        ConfigDocument document = read("# my settings\ngeneral:\n  radius: 12 # keep me\n");
        StringWriter out = new StringWriter();
        document.withAll(Collections.singletonMap(radius, 20)).write(out);
        String text = out.toString();
        assertTrue(text.contains("# my settings"), text);
        assertTrue(text.contains("radius: 20"), text);
        // Reading the written text back proves it is valid YAML for the same schema.
        assertEquals(20, read(text).get(radius));
        StringWriter fresh = new StringWriter();
        ConfigDocument.defaults(schema).write(fresh);
        assertTrue(fresh.toString().contains("chain radius"), fresh.toString());
    }
}
