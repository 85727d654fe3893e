/*
 * Runs the cross-field checks on a config document and gathers every fault into an ordered
 * path-to-message map instead of stopping at the first. validate returns a ParseOutcome whose
 * ValidatedSnapshot exists only when no fault was found. requireValid turns the first recorded
 * fault into a ConfigException. Two things are checked: the preview fade start radius against the
 * end radius, and the object group list for blank or repeated ids and unknown modes.
 */
package club.jalsavex.qz_miner.config;

import club.jalsavex.qz_miner.objectgroup.ObjectGroupMode;
import club.jalsavex.uilib.ui.config.ConfigDocument;
import club.jalsavex.uilib.ui.config.ConfigException;
import club.jalsavex.uilib.ui.config.ConfigKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Checks that hold across fields of a whole document, after each key has passed its own
 * validator. Errors are keyed by config path, e.g. "client.objectGroups[1].modes[0]".
 */
public final class ConfigSemanticValidator {
    /**
     * The known mode ids are fixed when the class loads, and a mode string must equal one of them
     * exactly.
     */
    private static final List<String> OBJECT_GROUP_MODES = Collections.unmodifiableList(Arrays.asList(ObjectGroupMode.ids()));

    private ConfigSemanticValidator() {}

    /** Throws a ConfigException carrying the path of the first fault. */
    public static ValidatedSnapshot requireValid(ConfigDocument document) {
        ParseOutcome outcome = validate(document);
        if (outcome.snapshot == null) {
            // The map keeps insertion order, so the first entry is the first fault found: the fade
            // radius check, then the groups by index.
            Map.Entry<String, String> first = outcome.result.errors().entrySet().iterator().next();
            throw new ConfigException(first.getKey(), first.getValue());
        }
        return outcome.snapshot;
    }

    public static ParseOutcome validate(ConfigDocument document) {
        Objects.requireNonNull(document, "document");
        Map<String, String> errors = new LinkedHashMap<>();
        // The fade runs from the start radius out to the end radius, so it cannot start beyond it.
        if (document.get(QzMinerConfigSchema.CLIENT_PREVIEW_ALPHA_FADE_START_RADIUS)
                > document.get(QzMinerConfigSchema.CLIENT_PREVIEW_ALPHA_FADE_END_RADIUS)) {
            // Equal radii pass; a start of 8 with an end of 4 records an error under the start
            // key.
            errors.put(QzMinerConfigSchema.CLIENT_PREVIEW_ALPHA_FADE_START_RADIUS.name(), "淡出起始半径不能大于结束半径");
        }
        checkObjectGroups(document.get(QzMinerConfigSchema.OBJECT_GROUPS), errors);
        ValidationResult result = new ValidationResult(errors);
        // The snapshot holds this document itself, not a copy of its values.
        return new ParseOutcome(result, errors.isEmpty() ? new ValidatedSnapshot(document) : null);
    }

    /** Group ids name the groups, so each must be non-blank and unique; modes must be known. */
    private static void checkObjectGroups(List<Map<String, Object>> groups, Map<String, String> errors) {
        String base = QzMinerConfigSchema.OBJECT_GROUPS.name();
        // Holds each non-blank id seen so far; the second and later copies of an id are flagged,
        // but the first is not.
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < groups.size(); i++) {
            Map<String, Object> group = groups.get(i);
            String path = base + "[" + i + "]";
            // Blank means empty after trim, e.g. "  ". Duplicates are compared untrimmed, so " a"
            // and "a" do not clash.
            String id = (String) group.get("id");
            if (id.trim().isEmpty()) errors.put(path + ".id", "对象组标识不能为空");
            else if (!ids.add(id)) errors.put(path + ".id", "对象组标识重复: " + id);
            @SuppressWarnings("unchecked")
            List<String> modes = (List<String>) group.get("modes");
            for (int j = 0; j < modes.size(); j++) {
                // Each unknown entry is reported at its own index, so one group can add several
                // mode errors.
                if (!OBJECT_GROUP_MODES.contains(modes.get(j))) errors.put(path + ".modes[" + j + "]", "未知对象组模式: " + modes.get(j));
            }
        }
    }

    /** A document that passed semantic validation; the only way values reach the runtime. */
    public static final class ValidatedSnapshot {
        private final ConfigDocument document;

        private ValidatedSnapshot(ConfigDocument document) {
            this.document = document;
        }

        public <T> T get(ConfigKey<T> key) {
            return document.get(key);
        }
    }

    public static final class ParseOutcome {
        public final ValidationResult result;
        /** Null when the result holds errors. */
        public final ValidatedSnapshot snapshot;

        private ParseOutcome(ValidationResult result, ValidatedSnapshot snapshot) {
            this.result = result;
            this.snapshot = snapshot;
        }
    }

    public static final class ValidationResult {
        private final Map<String, String> errors;

        private ValidationResult(Map<String, String> errors) {
            // The map is copied into an unmodifiable one, so later changes to the validator's
            // working map do not show here.
            this.errors = Collections.unmodifiableMap(new LinkedHashMap<>(errors));
        }

        /** Config path to message, in the order found; empty when valid. */
        public Map<String, String> errors() {
            return errors;
        }
    }
}
