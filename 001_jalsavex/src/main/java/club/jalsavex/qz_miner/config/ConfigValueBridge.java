/*
 * Keeps the applied config values as one unmodifiable map behind a volatile field, rebuilt and
 * swapped whole on each apply. A get reads the current map once, so it sees the result of one
 * complete apply and never a half-built map.
 */
package club.jalsavex.qz_miner.config;

import club.jalsavex.uilib.ui.config.ConfigKey;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values the running mod reads. Commits do not change them by themselves: bootstrap applies
 * everything once, the mod applies each commit it hears of, and a server start reapplies the
 * "general" values from the last commit.
 */
public final class ConfigValueBridge {
    private static final String GENERAL_PREFIX = "general.";

    /**
     * Empty until the first apply, so every get before then throws.
     */
    private static volatile Map<ConfigKey<?>, Object> applied = Collections.emptyMap();

    private ConfigValueBridge() {}

    public static void applyAll(ConfigSemanticValidator.ValidatedSnapshot snapshot) {
        Map<ConfigKey<?>, Object> next = new LinkedHashMap<>();
        // Every schema key is copied, so after applyAll each key has a value.
        for (ConfigKey<?> key : QzMinerConfigSchema.SCHEMA.keys()) next.put(key, snapshot.get(key));
        applied = Collections.unmodifiableMap(next);
    }

    /** Replaces only the keys under "general."; the client values stay as they are. */
    public static void applyGeneralFromSnapshot(ConfigSemanticValidator.ValidatedSnapshot snapshot) {
        // Starts from the current map, so if this runs before any applyAll, only the general keys
        // will be present.
        Map<ConfigKey<?>, Object> next = new LinkedHashMap<>(applied);
        for (ConfigKey<?> key : QzMinerConfigSchema.SCHEMA.keys()) {
            if (key.name().startsWith(GENERAL_PREFIX)) next.put(key, snapshot.get(key));
        }
        applied = Collections.unmodifiableMap(next);
    }

    /** The applied value of a schema key; before the first apply there is none. */
    @SuppressWarnings("unchecked")
    public static <T> T get(ConfigKey<T> key) {
        // The volatile field is read once, so containsKey and get use the same map even if an
        // apply swaps it between the two calls.
        Map<ConfigKey<?>, Object> current = applied;
        if (!current.containsKey(key)) throw new IllegalStateException("配置值尚未应用: " + key.name());
        return (T) current.get(key);
    }
}
