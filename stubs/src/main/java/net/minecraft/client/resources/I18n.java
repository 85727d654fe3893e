// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.client.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.ResourceLocation;

/**
 * Translations of the current language, read from every domain's lang/LANGUAGE.lang ("key=value"
 * lines, # comments). An unknown key is its own translation.
 */
public final class I18n {
    private static volatile Map<String, String> translations = Map.of();

    private I18n() {}

    public static String func_135052_a(String key, Object... args) {
        String value = translations.getOrDefault(key, key);
        if (args.length == 0) return value;
        try {
            return String.format(value, args);
        } catch (IllegalFormatException e) {
            // A broken format gives the bare text here, while Minecraft's Locale returns it
            // prefixed with "Format error: ".
            return value;
        }
    }

    /** Reads the language's files of the given domains through the resource manager. */
    public static void load(IResourceManager resources, Set<String> domains, String language) {
        // Only the chosen language is read, with no en_US underneath as Minecraft loads it.
        Map<String, String> next = new HashMap<>();
        for (String domain : domains) {
            try (InputStream in = resources.func_110536_a(new ResourceLocation(domain, "lang/" + language + ".lang")).func_110527_b();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    int split = line.indexOf('=');
                    if (!line.startsWith("#") && split > 0) next.put(line.substring(0, split), line.substring(split + 1));
                }
            } catch (IOException missing) {
                // A domain without this language adds nothing.
            }
        }
        translations = next;
    }
}
