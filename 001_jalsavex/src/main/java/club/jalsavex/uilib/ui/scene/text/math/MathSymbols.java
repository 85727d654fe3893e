/*
 * Loads math symbol facts from the symbols.tsv catalog once, on first use of the nested Facts
 * holder, and serves them read-only. Each row becomes an Entry grouped by mode, then by token.
 * find() looks up one token in one mode, entries(mode) lists a mode's entries in file order, and
 * entries() concatenates all modes in the order each mode first appeared.
 */
package club.jalsavex.uilib.ui.scene.text.math;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MathSymbols {
    private MathSymbols() {}

    /** 数学符号事实 */
    public static final class Entry {
        /** 数学模式（math或text） */
        public final String mode;
        public final String token;
        /** 渲染字体标签 */
        public final String font;
        /** 排版原子组 */
        public final String group;
        public final String replace;
        public final String visibility;
        public final MathCommandCatalog.Source source;

        /**
         * Columns 0–3 and 5 pass through MathCommandCatalog.required, column 4 (replace) is stored
         * unchecked, and MathCommandCatalog.source reads from index 6 on; the mode check runs
         * last, so an unknown mode throws only after every column was read.
         */
        private Entry(String[] row) {
            MathCommandCatalog.exactColumns(row, 9);
            mode = MathCommandCatalog.required(row[0]);
            token = MathCommandCatalog.required(row[1]);
            font = MathCommandCatalog.required(row[2]);
            group = MathCommandCatalog.required(row[3]);
            replace = row[4];
            visibility = MathCommandCatalog.required(row[5]);
            source = MathCommandCatalog.source(row, 6);
            if (!"math".equals(mode) && !"text".equals(mode)) throw new IllegalStateException("未知数学mode: " + mode);
        }
    }

    /** @return 精确查找的符号事实 */
    public static Entry find(String mode, String token) {
        Map<String, Entry> entries = Facts.BY_MODE.get(mode);
        // An unknown mode returns null, as does an unknown token within a known mode.
        return entries == null ? null : entries.get(token);
    }

    /** @return 只读符号事实 */
    public static List<Entry> entries() { return Facts.ALL; }

    /** @return 指定模式中的只读事实 */
    public static List<Entry> entries(String mode) {
        List<Entry> entries = Facts.LISTS.get(mode);
        // An unknown mode gives a shared empty list instead of null.
        return entries == null ? Collections.<Entry>emptyList() : entries;
    }

    private static final class Facts {
        /**
         * These three fields must stay in this order: static initializers run top to bottom, LISTS
         * reads BY_MODE and ALL reads LISTS, so reordering them would make a later one read null.
         */
        static final Map<String, Map<String, Entry>> BY_MODE = read();
        static final Map<String, List<Entry>> LISTS = lists();
        static final List<Entry> ALL = all();

        private static Map<String, Map<String, Entry>> read() {
            Map<String, Map<String, Entry>> modes = new LinkedHashMap<String, Map<String, Entry>>();
            for (String[] row : MathCommandCatalog.readFacts("symbols.tsv")) {
                Entry e = new Entry(row);
                Map<String, Entry> entries = modes.get(e.mode);
                if (entries == null) {
                    entries = new LinkedHashMap<String, Entry>();
                    modes.put(e.mode, entries);
                }
                // A second row with the same mode and token aborts class initialization instead of
                // silently replacing the first.
                if (entries.put(e.token, e) != null)
                    throw new IllegalStateException("重复数学符号: " + e.mode + " " + e.token);
            }
            Map<String, Map<String, Entry>> result = new LinkedHashMap<String, Map<String, Entry>>();
            for (Map.Entry<String, Map<String, Entry>> mode : modes.entrySet())
                result.put(mode.getKey(), Collections.unmodifiableMap(mode.getValue()));
            return Collections.unmodifiableMap(result);
        }

        private static Map<String, List<Entry>> lists() {
            Map<String, List<Entry>> result = new LinkedHashMap<String, List<Entry>>();
            for (Map.Entry<String, Map<String, Entry>> mode : BY_MODE.entrySet())
                result.put(mode.getKey(), Collections.unmodifiableList(new ArrayList<Entry>(mode.getValue().values())));
            return Collections.unmodifiableMap(result);
        }

        private static List<Entry> all() {
            List<Entry> result = new ArrayList<Entry>();
            for (List<Entry> entries : LISTS.values()) result.addAll(entries);
            return Collections.unmodifiableList(result);
        }
    }
}
