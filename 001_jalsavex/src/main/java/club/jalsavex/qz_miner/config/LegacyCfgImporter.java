/*
 * Turns an old Forge .cfg file into schema-keyed config values in two passes. parse walks the
 * lines once, keeping a stack of open categories and at most one open list, and yields raw strings
 * and string lists under dotted paths. importValues keeps only the paths the schema has a key for,
 * converts each to its key's type and carries the old tick duration over as tickBudgetMs. Any
 * structural or conversion error makes the whole import MALFORMED, so a caller never gets a
 * partial result.
 */
package club.jalsavex.qz_miner.config;

import club.jalsavex.uilib.ui.config.ConfigCodecs;
import club.jalsavex.uilib.ui.config.ConfigKey;

import java.io.File;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the old Forge .cfg (categories in braces, "T:name=value" properties, "T:name <" lists
 * closed by ">") into values keyed by full schema path, e.g. "general.chainRadius". Properties the
 * schema does not know, or cannot hold as a plain value, are left out.
 */
final class LegacyCfgImporter {
    /**
     * Looked up in the raw parse directly, so it is read whether or not the schema lists it.
     */
    private static final String LEGACY_DURATION = "general.parallelTickMinDurationMs";

    private LegacyCfgImporter() {}

    static ImportResult importValues(File cfg) throws IOException {
        Map<String, Object> raw;
        try {
            // readAllLines fails with a CharacterCodingException on bytes that are not valid
            // UTF-8, which is reported as MALFORMED; any other IOException reaches the caller.
            raw = parse(Files.readAllLines(cfg.toPath(), StandardCharsets.UTF_8));
        } catch (CharacterCodingException notText) {
            return ImportResult.MALFORMED;
        }
        if (raw == null) return ImportResult.MALFORMED;
        Map<String, Object> values = new LinkedHashMap<>();
        try {
            // Walking the schema rather than the parse drops unknown paths and gives the result
            // the schema's key order.
            for (ConfigKey<?> key : QzMinerConfigSchema.SCHEMA.keys()) {
                Object value = raw.get(key.name());
                // A known path whose key uses any other codec is skipped, not rejected.
                if (value != null && convertible(key)) values.put(key.name(), convert(key, value));
            }
            // Only an old budget without an explicit tickBudgetMs is carried over.
            Object duration = raw.get(LEGACY_DURATION);
            String budget = QzMinerConfigSchema.TICK_BUDGET_MS.name();
            // A scalar is trimmed and parsed as an int, so " 50 " gives 50. A list form for the
            // old duration makes the import MALFORMED, but only when no tickBudgetMs was imported.
            if (duration instanceof String && !values.containsKey(budget)) {
                values.put(budget, (double) ConfigStartupMigration.normalizeLegacyCfgTickDuration(Integer.parseInt(((String) duration).trim())));
            } else if (duration != null && !values.containsKey(budget)) {
                return ImportResult.MALFORMED;
            }
        } catch (IllegalArgumentException malformed) {
            // NumberFormatException from Integer.parseInt or Double.valueOf is an
            // IllegalArgumentException, so one bad number fails the whole import.
            return ImportResult.MALFORMED;
        }
        return new ImportResult(ImportResult.Status.OK, values);
    }

    private static boolean convertible(ConfigKey<?> key) {
        return key.codec() == ConfigCodecs.DOUBLE || key.codec() == ConfigCodecs.BOOLEAN
                || key.codec() == ConfigCodecs.STRING || key.codec() == ConfigCodecs.STRING_LIST;
    }

    /** Numbers and booleans are parsed here; ranges are left to the schema. */
    private static Object convert(ConfigKey<?> key, Object value) {
        if (key.codec() == ConfigCodecs.STRING_LIST) {
            if (!(value instanceof List)) throw new IllegalArgumentException(key.name());
            return value;
        }
        if (!(value instanceof String)) throw new IllegalArgumentException(key.name());
        String text = (String) value;
        // " 2.5 " gives 2.5, while "abc" throws and ends the import as MALFORMED.
        if (key.codec() == ConfigCodecs.DOUBLE) return Double.valueOf(text.trim());
        if (key.codec() == ConfigCodecs.BOOLEAN) {
            // Only true or false, in any case, are accepted; "yes" or "1" throws.
            if (text.trim().equalsIgnoreCase("true")) return Boolean.TRUE;
            if (text.trim().equalsIgnoreCase("false")) return Boolean.FALSE;
            throw new IllegalArgumentException(key.name());
        }
        // String values keep their inner spaces, because parse trims only the whole line: "S:x= a"
        // yields " a".
        return text;
    }

    /** Path to a String or a List of Strings; null when the structure is broken. */
    private static Map<String, Object> parse(List<String> lines) {
        Map<String, Object> values = new LinkedHashMap<>();
        List<String> categories = new ArrayList<>();
        String listPath = null;
        List<String> list = null;
        for (String line : lines) {
            String text = line.trim();
            // Inside a list only blank lines are skipped, so a line starting with "#" is kept as
            // an element.
            if (list != null) {
                if (text.equals(">")) {
                    values.put(listPath, Collections.unmodifiableList(list));
                    list = null;
                } else if (!text.isEmpty()) {
                    list.add(text);
                }
                continue;
            }
            if (text.isEmpty() || text.startsWith("#") || text.startsWith("~")) continue;
            if (text.equals("}")) {
                // A closing brace with no open category breaks the structure.
                if (categories.isEmpty()) return null;
                categories.remove(categories.size() - 1);
            } else if (text.endsWith("{")) {
                // "general {" opens category general, and a quoted name may contain spaces.
                String name = unquote(text.substring(0, text.length() - 1).trim());
                if (name == null || name.isEmpty()) return null;
                categories.add(name);
            } else {
                // "T:" type prefix, then the name, then "=value" or " <".
                if (text.length() < 3 || text.charAt(1) != ':') return null;
                // The type letter itself is not checked; any single character before the colon is
                // accepted.
                String rest = text.substring(2);
                // For a quoted name, end is just past the closing quote, so an = inside the quotes
                // is not taken as the separator. For the text "a=b"=1 after the prefix, end is 5
                // and the name is a=b.
                int end = rest.startsWith("\"") ? rest.indexOf('"', 1) + 1 : 0;
                if (rest.startsWith("\"") && end == 0) return null;
                // A list header ends in < with no = after the name, so "S:blocks <" opens list
                // blocks, while "S:x=a<" is a scalar whose value is a<.
                if (rest.endsWith("<") && rest.indexOf('=', end) < 0) {
                    String name = unquote(rest.substring(0, rest.length() - 1).trim());
                    if (name == null) return null;
                    listPath = path(categories, name);
                    list = new ArrayList<>();
                    continue;
                }
                int equals = rest.indexOf('=', end);
                if (equals < 0) return null;
                String name = unquote(rest.substring(0, equals).trim());
                if (name == null) return null;
                // A repeated path overwrites the earlier value but keeps its first position in the
                // map.
                values.put(path(categories, name), rest.substring(equals + 1));
            }
        }
        // A list or category still open at the end of the file counts as broken.
        return list == null && categories.isEmpty() ? values : null;
    }

    private static String unquote(String name) {
        if (!name.startsWith("\"")) return name;
        // Only the outer quotes are removed. A lone quote, or a missing closing quote, gives null,
        // which every caller treats as broken.
        return name.length() >= 2 && name.endsWith("\"") ? name.substring(1, name.length() - 1) : null;
    }

    private static String path(List<String> categories, String name) {
        StringBuilder path = new StringBuilder();
        // Categories [general, sub] and name x give general.sub.x.
        for (String category : categories) path.append(category).append('.');
        return path.append(name).toString();
    }

    static final class ImportResult {
        static final ImportResult MALFORMED = new ImportResult(Status.MALFORMED, Collections.emptyMap());

        final Status status;
        /** Full schema path to a value of the key's type; empty unless the status is OK. */
        final Map<String, Object> values;

        ImportResult(Status status, Map<String, Object> values) {
            this.status = status;
            // The map is copied before it is wrapped, so later changes to the caller's map do not
            // show here.
            this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        }

        enum Status {
            OK,
            MALFORMED
        }
    }
}
