/*
 * Holds user edits to settings as a map of changes over a baseline document. value returns the
 * edit if one exists and otherwise the baseline value. set records an edit or discards it by
 * comparing against the baseline. validate converts each edit, type-checks it through the baseline
 * document, runs semantic validation on the merged candidate and returns a Validation snapshot,
 * without changing the baseline.
 */
package club.jalsavex.qz_miner.client.settings;

import club.jalsavex.qz_miner.config.ConfigSemanticValidator;
import club.jalsavex.uilib.ui.config.ConfigDocument;
import club.jalsavex.uilib.ui.config.ConfigKey;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 精矿设置的字段草稿：记录相对基线的修改，并在校验后生成提交候选。
 */
public final class MinerSettingsDraft {
    private final ConfigDocument baseline;
    private final MinerSettingsAccess access;
    /**
     * Insertion order is kept, so updates and field errors come out in first-edit order.
     */
    private final Map<ConfigKey<?>, Object> edits = new LinkedHashMap<>();

    public MinerSettingsDraft(ConfigDocument baseline, MinerSettingsAccess access) {
        this.baseline = Objects.requireNonNull(baseline, "baseline");
        this.access = Objects.requireNonNull(access, "access");
    }

    public ConfigDocument baseline() { return baseline; }
    public MinerSettingsAccess access() { return access; }
    public Object value(ConfigKey<?> key) { return edits.containsKey(key) ? edits.get(key) : baseline.get(key); }
    public boolean dirty() { return !edits.isEmpty(); }

    /** 数字字段允许保存输入原文；数字转换延迟到统一校验。 */
    public void set(ConfigKey<?> key, Object raw) {
        if (!access.canEdit(key)) throw new IllegalStateException("此配置由服务器管理，只读: " + key.name());
        Object comparable = raw;
        // For Double keys given as text, parsing only serves the comparison. "2.50" matches a
        // baseline of 2.5 and drops the edit, while an unmatched edit still stores the raw string.
        if (key.defaultValue() instanceof Double && raw instanceof String) {
            try { comparable = Double.valueOf((String) raw); } catch (NumberFormatException ignored) { /* 保留原文，由校验报告错误。 */ }
        }
        // Setting a field back to its baseline value removes the edit, so dirty turns false once
        // every field is restored.
        if (Objects.equals(baseline.get(key), comparable)) edits.remove(key); else edits.put(key, raw);
    }

    /** 校验各字段和跨字段条件，并返回新的候选文档而不是修改基线。 */
    public Validation validate() {
        Map<String, String> errors = new LinkedHashMap<>();
        Map<ConfigKey<?>, Object> typed = new LinkedHashMap<>();
        for (Map.Entry<ConfigKey<?>, Object> edit : edits.entrySet()) {
            ConfigKey<?> key = edit.getKey();
            try {
                if (!access.canEdit(key)) throw new IllegalStateException("服务器管理字段只读");
                Object raw = edit.getValue();
                Object value = key.defaultValue() instanceof Double && raw instanceof String ? Double.valueOf((String) raw) : raw;
                // 通过 ConfigDocument 复用字段的类型校验。
                ConfigDocument checked = baseline.withAll(Collections.singletonMap(key, value));
                typed.put(key, checked.get(key));
            } catch (IllegalArgumentException | IllegalStateException ex) {
                errors.put(key.name(), ex.getMessage());
            }
        }
        ConfigDocument candidate = null;
        // Cross-field validation runs only when every field converted, on a candidate that merges
        // all typed edits.
        if (errors.isEmpty()) {
            candidate = baseline.withAll(typed);
            ConfigSemanticValidator.ParseOutcome outcome = ConfigSemanticValidator.validate(candidate);
            errors.putAll(outcome.result.errors());
        }
        // The candidate is null whenever any error exists, while updates still holds the edits
        // that converted.
        return new Validation(errors.isEmpty() ? candidate : null, typed, errors);
    }

    public static final class Validation {
        public final ConfigDocument candidate;
        public final Map<ConfigKey<?>, Object> updates;
        public final Map<String, String> errors;
        Validation(ConfigDocument candidate, Map<ConfigKey<?>, Object> updates, Map<String, String> errors) {
            this.candidate = candidate;
            this.updates = Collections.unmodifiableMap(new LinkedHashMap<>(updates));
            this.errors = Collections.unmodifiableMap(new LinkedHashMap<>(errors));
        }
        public boolean valid() { return candidate != null && errors.isEmpty(); }
    }
}
