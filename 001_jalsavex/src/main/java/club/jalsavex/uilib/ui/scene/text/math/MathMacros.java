/*
 * Keeps a read-only, insertion-ordered table of math macro definitions keyed by name. of() turns
 * each definition string into a Definition by lexing it with MathLexer and counting its numbered
 * parameters; empty() gives a table with no entries, and contains() and size() only query the
 * table.
 */
package club.jalsavex.uilib.ui.scene.text.math;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class MathMacros {
    final Map<String, Definition> definitions;

    /**
     * Holds one macro: its lexed token body, parameter count, delimiter lists, a function name and
     * an unexpandable flag; the constructor copies every list and wraps it read-only, so later
     * changes to the caller's lists do not reach it.
     */
    static final class Definition {
        final List<MathLexer.Token> body;
        final int numArgs;
        final List<List<String>> delimiters;
        final String function;
        final boolean unexpandable;

        Definition(List<MathLexer.Token> body, int args, List<List<String>> delimiters,
                   String function, boolean unexpandable) {
            this.body = Collections.unmodifiableList(new ArrayList<>(body));
            numArgs = args;
            List<List<String>> ds = new ArrayList<List<String>>();
            // A null delimiters argument yields an empty list rather than null.
            if (delimiters != null) {
                for (List<String> d : delimiters) ds.add(Collections.unmodifiableList(new ArrayList<>(d)));
            }
            this.delimiters = Collections.unmodifiableList(ds);
            this.function = function;
            this.unexpandable = unexpandable;
        }

        static Definition string(String value) {
            String stripped = value.replace("##", "");
            int n = 0;
            while (n < 9 && stripped.contains("#" + (n + 1))) n++;
            return new Definition(MathLexer.lex(value), n, null, null, false);
        }
    }

    MathMacros(Map<String, Definition> definitions) {
        this.definitions = Collections.unmodifiableMap(new LinkedHashMap<>(definitions));
    }

    /** @return 空宏表 */
    public static MathMacros empty() { return new MathMacros(Collections.emptyMap()); }

    /** @param macros 宏名到定义字符串 */
    public static MathMacros of(Map<String, String> macros) {
        Objects.requireNonNull(macros, "macros");
        Map<String, Definition> values = new LinkedHashMap<String, Definition>();
        for (Map.Entry<String, String> entry : macros.entrySet()) {
            values.put(Objects.requireNonNull(entry.getKey(), "name"), Definition.string(entry.getValue()));
        }
        return new MathMacros(values);
    }

    /** @return 是否定义指定宏名 */
    public boolean contains(String name) { return definitions.containsKey(name); }

    /** @return 宏数量 */
    public int size() { return definitions.size(); }
}
