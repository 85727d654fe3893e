/*
 * Produces the startup document for ConfigBootstrap. An existing YAML is read strictly; if it is
 * rejected at a legacy budget key it is migrated, and any other rejection rebuilds defaults.
 * Without a YAML, the file is created from defaults or from values imported out of a non-empty
 * legacy cfg. Each path that overwrites an existing file copies it to a uniquely named backup
 * first, and every result is validated and written with ConfigStorage before being returned.
 * Migration reads the old file through LEGACY_SCHEMA, which swaps the tick budget key for a
 * nullable one and adds four legacy keys.
 */
package club.jalsavex.qz_miner.config;

import club.jalsavex.qz_miner.MyMod;
import club.jalsavex.uilib.ui.config.ConfigCodec;
import club.jalsavex.uilib.ui.config.ConfigCodecs;
import club.jalsavex.uilib.ui.config.ConfigDocument;
import club.jalsavex.uilib.ui.config.ConfigException;
import club.jalsavex.uilib.ui.config.ConfigKey;
import club.jalsavex.uilib.ui.config.ConfigSchema;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class ConfigStartupMigration {
    private static final ConfigCodec<Double> OPTIONAL_NUMBER = ConfigCodecs.nullable(ConfigCodecs.DOUBLE);
    /**
     * Lenient reader: a non-number or non-finite value reads as null instead of raising an error.
     */
    private static final ConfigCodec<Double> LEGACY_NUMBER = new ConfigCodec<Double>() {
        @Override public Double read(Object value, String path) {
            if (!(value instanceof Number)) return null;
            double number = ((Number)value).doubleValue();
            return Double.isFinite(number) ? Double.valueOf(number) : null;
        }
        @Override public Object write(Double value) { return OPTIONAL_NUMBER.write(value); }
        @Override public Double snapshot(Double value) { return OPTIONAL_NUMBER.snapshot(value); }
    };

    /** Migration-only codec for the tick budget key of a legacy YAML. */
    private static final ConfigCodec<Double> MISSING_TICK_BUDGET = new ConfigCodec<Double>() {
        @Override public Double read(Object value, String path) {
            return OPTIONAL_NUMBER.read(value, path);
        }
        @Override public Object write(Double value) { return OPTIONAL_NUMBER.write(value); }
        @Override public Double snapshot(Double value) { return OPTIONAL_NUMBER.snapshot(value); }
    };
    /**
     * Its validator accepts null, or a whole number from 1 to 40: 15.0 passes, while 15.5 and 41
     * do not.
     */
    private static final ConfigKey<Double> OPTIONAL_TICK_BUDGET = new ConfigKey<Double>(
        "general.tickBudgetMs", MISSING_TICK_BUDGET, null,
        value -> value == null || (value >= 1D && value <= 40D && value == Math.rint(value)));
    private static final ConfigKey<Double> LEGACY_DURATION = legacy("general.parallelTickMinDurationMs");
    private static final ConfigKey<Double> LEGACY_MAX_BREAK = legacy("general.maxBreakPerTick");
    private static final ConfigKey<Double> LEGACY_SERVER_UNITS = legacy("general.parallelTickServerWorkBudgetUnits");
    private static final ConfigKey<Double> LEGACY_CLIENT_UNITS = legacy("client.parallelTickClientWorkBudgetUnits");
    /**
     * Must stay after the keys above, because static fields initialize in order and
     * migrationSchema reads them.
     */
    private static final ConfigSchema LEGACY_SCHEMA = migrationSchema();

    private ConfigStartupMigration() {}

    static ConfigDocument load(File yaml, File legacyCfg) throws IOException {
        if (yaml.exists()) {
            if (!yaml.isFile()) throw new IOException("配置路径不是普通文件: " + yaml);
            try { return readStrict(yaml); }
            catch (ConfigException invalid) {
                // Only a rejection reported at one of the four legacy budget paths triggers
                // migration; every other invalid path falls to recoverInvalid.
                if (isLegacyBudgetPath(invalid.path())) {
                    ConfigDocument migrated;
                    try {
                        migrated = migrateBudget(yaml);
                    } catch (ConfigException invalidMigration) {
                        // A file that even the lenient schema rejects is rebuilt from defaults,
                        // and recoverInvalid takes its own backup.
                        return recoverInvalid(yaml, invalidMigration);
                    }
                    // Taken only after migration succeeded in memory and before the original is
                    // overwritten.
                    backup(yaml, "pre-5.3-budget-migration");
                    ConfigStorage.write(yaml.toPath(), migrated);
                    return migrated;
                }
                return recoverInvalid(yaml, invalid);
            }
        }
        ConfigDocument candidate = ConfigDocument.defaults(QzMinerConfigSchema.SCHEMA);
        // A missing or empty legacy cfg is ignored, and plain defaults are written instead.
        if (legacyCfg != null && legacyCfg.isFile() && legacyCfg.length() > 0L) {
            backup(legacyCfg, "pre-import");
            LegacyCfgImporter.ImportResult imported = LegacyCfgImporter.importValues(legacyCfg);
            // Stays import-failed unless the imported values pass validation. The suffix ends up
            // in the name the legacy cfg is moved to.
            String reason = "import-failed";
            if (imported.status == LegacyCfgImporter.ImportResult.Status.OK) {
                try {
                    Map<ConfigKey<?>, Object> updates = new LinkedHashMap<ConfigKey<?>, Object>();
                    for (Map.Entry<String, Object> entry : imported.values.entrySet()) updates.put(QzMinerConfigSchema.key(entry.getKey()), entry.getValue());
                    candidate = candidate.withAll(updates);
                    ConfigSemanticValidator.requireValid(candidate);
                    reason = "imported";
                } catch (RuntimeException invalid) {
                    MyMod.LOG.error("Legacy cfg migration rejected; restoring defaults", invalid);
                    candidate = ConfigDocument.defaults(QzMinerConfigSchema.SCHEMA);
                }
            }
            ConfigSemanticValidator.requireValid(candidate);
            ConfigStorage.write(yaml.toPath(), candidate);
            // Moved only after the YAML is written, so if writing throws, the legacy cfg stays
            // where it was alongside its pre-import backup.
            Files.move(legacyCfg.toPath(), backupTarget(legacyCfg, reason + ".imported").toPath());
            return candidate;
        }
        ConfigSemanticValidator.requireValid(candidate);
        ConfigStorage.write(yaml.toPath(), candidate);
        return candidate;
    }

    static ConfigDocument readStrict(File yaml) throws IOException {
        ConfigDocument document = ConfigDocument.read(QzMinerConfigSchema.SCHEMA, yaml.toPath());
        ConfigSemanticValidator.requireValid(document);
        return document;
    }

    private static ConfigDocument recoverInvalid(File yaml, ConfigException invalid) throws IOException {
        MyMod.LOG.error("Existing YAML rejected; rebuilding defaults: {}", invalid.getMessage());
        // The rejected file is copied aside before defaults overwrite it.
        backup(yaml, "invalid");
        ConfigDocument defaults = ConfigDocument.defaults(QzMinerConfigSchema.SCHEMA);
        ConfigSemanticValidator.requireValid(defaults);
        ConfigStorage.write(yaml.toPath(), defaults);
        return defaults;
    }

    private static ConfigDocument migrateBudget(File yaml) throws IOException {
        ConfigDocument previous = ConfigDocument.read(LEGACY_SCHEMA, yaml.toPath());
        Map<ConfigKey<?>, Object> updates = new LinkedHashMap<ConfigKey<?>, Object>();
        // Copies every current-schema key except the tick budget from the lenient read; the legacy
        // keys are read but not carried over.
        for (ConfigKey<?> key : QzMinerConfigSchema.SCHEMA.keys()) {
            if (key == QzMinerConfigSchema.TICK_BUDGET_MS) continue;
            updates.put(key, previous.get(key));
        }
        Double explicit = previous.get(OPTIONAL_TICK_BUDGET);
        Double duration = previous.get(LEGACY_DURATION);
        // An explicit tickBudgetMs wins. Otherwise the old duration is mapped, and with neither
        // present the budget is 15. For example, a duration of 25 gives 25.
        double value = explicit != null
            ? explicit.doubleValue()
            : duration == null ? 15D : normalizeLegacyTickDuration(duration.doubleValue());
        updates.put(QzMinerConfigSchema.TICK_BUDGET_MS, value);
        ConfigDocument migrated = ConfigDocument.defaults(QzMinerConfigSchema.SCHEMA).withAll(updates);
        ConfigSemanticValidator.requireValid(migrated);
        return migrated;
    }

    /** Migration-only mapping of a legacy tick duration to the tick budget. */
    static int normalizeLegacyTickDuration(double value) {
        // A value that is non-finite, fractional, below 10 or beyond int range falls back to 15;
        // otherwise it is capped at 40. So 12.0 gives 12, 12.5 gives 15 and 100 gives 40.
        if (!Double.isFinite(value) || value != Math.rint(value) || value < 10D || value > Integer.MAX_VALUE) return 15;
        return (int)Math.min(value, 40D);
    }

    static int normalizeLegacyCfgTickDuration(int value) {
        // Clamps into 10..40 instead of falling back: 5 gives 10, 25 stays 25 and 99 gives 40.
        return Math.min(Math.max(10, value), 40);
    }

    static File backup(File source, String reason) throws IOException {
        File target = backupTarget(source, reason);
        Files.copy(source.toPath(), target.toPath());
        // Only file size is compared, so any copy of matching length counts as complete.
        if (!target.isFile() || target.length() != source.length()) {
            throw new IOException("配置备份不完整: " + source + " -> " + target);
        }
        return target;
    }

    private static File backupTarget(File source, String reason) {
        // The name joins the source name, current millis, a random UUID and the reason, ending in
        // .bak. Repeated backups therefore get distinct names, which matters because Files.copy
        // without options fails on an existing target.
        return new File(source.getParentFile(), source.getName() + "." + System.currentTimeMillis() + "." + UUID.randomUUID() + "." + reason + ".bak");
    }

    private static ConfigKey<Double> legacy(String path) {
        return new ConfigKey<Double>(path, LEGACY_NUMBER, null);
    }

    private static ConfigSchema migrationSchema() {
        List<ConfigKey<?>> keys = new ArrayList<ConfigKey<?>>(QzMinerConfigSchema.SCHEMA.keys());
        // Swapping in the nullable tick budget lets a file without that key still be read, and the
        // four added legacy keys make their old values readable.
        keys.remove(QzMinerConfigSchema.TICK_BUDGET_MS);
        keys.add(OPTIONAL_TICK_BUDGET);
        keys.add(LEGACY_DURATION);
        keys.add(LEGACY_MAX_BREAK);
        keys.add(LEGACY_SERVER_UNITS);
        keys.add(LEGACY_CLIENT_UNITS);
        return ConfigSchema.of(keys.toArray(new ConfigKey<?>[0]));
    }

    private static boolean isLegacyBudgetPath(String path) {
        // Exact name comparison against the path carried by the ConfigException.
        return LEGACY_DURATION.name().equals(path) || LEGACY_MAX_BREAK.name().equals(path)
            || LEGACY_SERVER_UNITS.name().equals(path) || LEGACY_CLIENT_UNITS.name().equals(path);
    }
}
