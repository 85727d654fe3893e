/*
 * Keeps a rolling prefix of typed characters and returns the index of the next item whose name
 * starts with it. Both the prefix and the names are compared without accents or case. The search
 * wraps around the list. The prefix is cleared after timeoutNanos without input or by reset.
 * Repeating one character cycles through the items that start with it.
 */
package club.jalsavex.uilib.ui.scene.control;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/** 弹出项字符导航的快速前缀状态。 */
final class SceneTypeahead {
    private String query = "";
    private long lastInput;
    private final long timeoutNanos;
    private final int maximumLength;

    SceneTypeahead() { this(1_000_000_000L, Integer.MAX_VALUE); }
    SceneTypeahead(long timeoutNanos, int maximumLength) {
        if (timeoutNanos <= 0 || maximumLength <= 0) throw new IllegalArgumentException("字符导航窗口与前缀长度必须为正");
        this.timeoutNanos = timeoutNanos; this.maximumLength = maximumLength;
    }

    <T> int find(List<T> items, Function<T, String> name, int focused, String text, long now) {
        // Empty text, or text containing any control character, yields -1 without changing the
        // stored prefix or time.
        if (text == null || text.isEmpty() || text.codePoints().anyMatch(Character::isISOControl)) return -1;
        if (now - lastInput > timeoutNanos) query = "";
        if (query.isEmpty() && text.trim().isEmpty()) return -1; // 普通 Space 命令不应被字符导航吞掉。
        lastInput = now;
        String input = normalize(text);
        if (input.isEmpty()) return -1;
        query += input;
        // Only the last maximumLength characters are kept.
        if (query.length() > maximumLength) query = query.substring(query.length() - maximumLength);
        boolean repeated = query.codePoints().allMatch(value -> value == query.codePointAt(0));
        String prefix = repeated ? new String(Character.toChars(query.codePointAt(0))) : query;
        // Example: typing "a" three times gives the query "aaa" and the prefix "a". The prefix
        // equals the input, so the search starts after the focused item and cycles. When a longer
        // prefix is growing, the search starts at the focused item so that item can stay selected.
        int start = prefix.equals(input) ? focused + 1 : Math.max(0, focused);
        for (int step = 0; step < items.size(); step++) {
            // floorMod wraps the search index past the end of the list; with focused -1 the search
            // starts at 0.
            int index = Math.floorMod(start + step, items.size());
            if (normalize(name.apply(items.get(index))).startsWith(prefix)) return index;
        }
        return -1;
    }

    void reset() { query = ""; lastInput = 0L; }

    private static String normalize(String value) {
        // Decomposes characters, drops combining marks and lowercases; for example "É" becomes
        // "e".
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
