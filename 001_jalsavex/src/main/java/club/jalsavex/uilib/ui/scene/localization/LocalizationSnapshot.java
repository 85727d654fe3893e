/*
 * Immutable pairing of a language identifier, a copied translation map and a format locale. format
 * looks up a template by key and fills it with String.format under that locale.
 */
package club.jalsavex.uilib.ui.scene.localization;

import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * 由语言标识与翻译资料构成的不可变快照。
 */
public final class LocalizationSnapshot {
    private final String language;
    private final Map<String, String> translations;
    private final Locale formatLocale;

    /**
     * 输入映射会被复制且不得含空键值。模板由调用方承担格式化兼容性，运行期格式错误会被转换为可见文本。
     *
     * @param translations 翻译键到模板的映射
     */
    public LocalizationSnapshot(String language, Map<String, String> translations,
                                Locale formatLocale) {
        this.language = requireKey(language);
        this.formatLocale = Objects.requireNonNull(formatLocale, "formatLocale");
        // HashMap accepts null keys and values, so they are checked on the copy. The unmodifiable
        // wrapper over this private copy keeps later changes to the caller's map out.
        Map<String, String> copy = new HashMap<String, String>(
                Objects.requireNonNull(translations, "translations"));
        for (Map.Entry<String, String> entry : copy.entrySet()) {
            Objects.requireNonNull(entry.getKey(), "translation key");
            Objects.requireNonNull(entry.getValue(), "translation template");
        }
        this.translations = Collections.unmodifiableMap(copy);
    }

    public String language() {
        return language;
    }

    public Map<String, String> translations() {
        return translations;
    }

    public Locale formatLocale() {
        return formatLocale;
    }

    /**
     * 缺少同名键时返回键本身，使遗漏翻译保持可见且可诊断。
     *
     * @param key 完整翻译键
     * @param arguments 按格式说明符顺序传入的参数
     * @return 已格式化文本，格式异常时返回可见的错误标记
     */
    public String format(String key, Object... arguments) {
        requireKey(key);
        Objects.requireNonNull(arguments, "arguments");
        String template = translations.get(key);
        if (template == null) {
            return key;
        }
        try {
            // The locale controls number formatting: "%,d" with 1234567 under Locale.GERMANY gives
            // "1.234.567".
            return String.format(formatLocale, template, arguments);
        } catch (IllegalFormatException invalid) {
            return "Format error: " + template;
        }
    }

    /**
     * Shared check for translation keys and language identifiers. Only null and empty are
     * rejected, so whitespace passes.
     */
    static String requireKey(String key) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("语言标识或翻译键不能为空");
        }
        return key;
    }
}
