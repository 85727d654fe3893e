/*
 * Loads a catalog of math commands from tab-separated resource files on the classpath and exposes
 * it as unmodifiable lists, name indexes and token sets. Three nested holder classes each read
 * their files the first time one of their static fields is touched, so the catalog files are
 * parsed only on first use of an accessor. Every row passes through readFacts and decode, then is
 * checked and converted by the small field helpers below. Any malformed, missing or duplicate fact
 * throws IllegalStateException during class initialization. The token set is built last from
 * functions, macros, symbol entries and implicit commands, so its first use loads all of them.
 */
package club.jalsavex.uilib.ui.scene.text.math;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** KaTeX functions、environments、macros与隐式命令的结构化事实。 */
public final class MathCommandCatalog {
    private MathCommandCatalog() {
    }

    /**
     * The first call to any Commands-backed accessor initializes Commands, which reads the
     * function, environment, macro and implicit files together, in that order.
     */
    public static List<Function> functions() {
        return Commands.FUNCTIONS;
    }

    public static List<Environment> environments() {
        return Commands.ENVIRONMENTS;
    }

    public static List<Macro> macros() {
        return Commands.MACROS;
    }

    /**
     * Returns null for an unknown name; the key is the exact name column, so lookup is
     * case-sensitive and includes any leading backslash stored in the file.
     */
    public static Function findFunction(String name) {
        return Commands.FUNCTION_INDEX.get(name);
    }

    public static Environment findEnvironment(String name) {
        return Commands.ENVIRONMENT_INDEX.get(name);
    }

    public static Macro findMacro(String name) {
        return Commands.MACRO_INDEX.get(name);
    }

    public static Set<String> implicitCommands() {
        return Commands.IMPLICIT;
    }

    /**
     * Keys and values come from reference.tsv in file order; Source reads its katex and commit
     * keys from this map.
     */
    public static Map<String, String> reference() {
        return Reference.VALUES;
    }

    /**
     * The first call loads Tokens, which in turn forces Commands, Reference and MathSymbols to
     * initialize.
     */
    public static Set<String> commandTokens() {
        return Tokens.ALL;
    }

    /** 上游来源文件、行号与URL，附带参照版本和提交。 */
    public static final class Source {
        /**
         * Field initializers run before the constructor body, so each Source looks up these two
         * keys when it is built; a key absent from reference.tsv leaves the field null instead of
         * failing.
         */
        public final String referenceVersion = reference().get("katex");
        public final String commit = reference().get("commit");
        public final String path;
        public final int distLine;
        public final String url;

        Source(String path, int distLine, String url) {
            this.path = path;
            this.distLine = distLine;
            this.url = url;
        }
    }

    public static final class Function {
        public final String name;
        public final String type;
        public final int numArgs;
        public final int numOptionalArgs;
        public final boolean allowedInArgument;
        public final boolean allowedInText;
        public final boolean allowedInMath;
        public final boolean infix;
        public final boolean primitive;
        public final String visibility;
        public final Source source;
        public final boolean argTypesSpecified;
        public final List<String> argTypes;

        /**
         * Column layout: name, type, two counts, five flags, visibility, three source columns
         * (path, line, url), the argTypesSpecified flag, then an argument count followed by that
         * many types. The minimum of 15 only guarantees row[14] exists; arguments then fixes the
         * exact width, so a count of 2 requires exactly 17 columns.
         */
        private Function(String[] row) {
            columns(row, 15);
            name = required(row[0]);
            type = required(row[1]);
            numArgs = integer(row[2]);
            numOptionalArgs = integer(row[3]);
            allowedInArgument = bool(row[4]);
            allowedInText = bool(row[5]);
            allowedInMath = bool(row[6]);
            infix = bool(row[7]);
            primitive = bool(row[8]);
            visibility = required(row[9]);
            source = source(row, 10);
            argTypesSpecified = bool(row[13]);
            argTypes = arguments(row, 14);
        }
    }

    public static final class Environment {
        public final String name;
        public final String type;
        public final int numArgs;
        public final int numOptionalArgs;
        public final boolean allowedInText;
        public final boolean argTypesSpecified;
        public final List<String> argTypes;
        public final Source source;

        /**
         * Same scheme as Function with a single flag: source occupies columns 5 to 7 and the
         * argument count sits at column 9, so a count of 3 means exactly 13 columns.
         */
        private Environment(String[] row) {
            columns(row, 10);
            name = required(row[0]);
            type = required(row[1]);
            numArgs = integer(row[2]);
            numOptionalArgs = integer(row[3]);
            allowedInText = bool(row[4]);
            source = source(row, 5);
            argTypesSpecified = bool(row[8]);
            argTypes = arguments(row, 9);
        }
    }

    public static final class Macro {
        public final String name;
        public final String kind;
        public final String expansion;
        public final String implementation;
        public final String visibility;
        public final Source source;

        /**
         * A macro row has exactly seven columns and no argument list. A string macro needs a
         * non-null expansion and a function macro must have a null one (written as backslash-N in
         * the file); implementation is never taken from the row.
         */
        private Macro(String[] row) {
            exactColumns(row, 7);
            name = required(row[0]);
            kind = required(row[1]);
            expansion = row[2];
            visibility = required(row[3]);
            source = source(row, 4);
            implementation = null;
            if (!(("string".equals(kind) && expansion != null)
                    || ("function".equals(kind) && expansion == null))) {
                throw new IllegalStateException("宏kind/payload不一致: " + name);
            }
        }
    }

    private static final class Reference {
        /**
         * Initialized on first use of reference(), which also happens when the first Source is
         * constructed.
         */
        static final Map<String, String> VALUES = readReference();

        private static Map<String, String> readReference() {
            Map<String, String> values = new LinkedHashMap<>();
            for (String[] row : readFacts("reference.tsv")) {
                exactColumns(row, 2);
                // A repeated key throws instead of letting the later row overwrite the earlier
                // value.
                if (values.put(required(row[0]), required(row[1])) != null) {
                    throw new IllegalStateException("重复参照字段: " + row[0]);
                }
            }
            return Collections.unmodifiableMap(values);
        }
    }

    private static final class Commands {
        /**
         * Declaration order matters: each list is a snapshot of the index declared above it. If
         * any file fails, the exception surfaces as ExceptionInInitializerError and later uses of
         * Commands fail with NoClassDefFoundError.
         */
        static final Map<String, Function> FUNCTION_INDEX = readFunctions();
        static final List<Function> FUNCTIONS = immutableValues(FUNCTION_INDEX);
        static final Map<String, Environment> ENVIRONMENT_INDEX = readEnvironments();
        static final List<Environment> ENVIRONMENTS = immutableValues(ENVIRONMENT_INDEX);
        static final Map<String, Macro> MACRO_INDEX = readMacros();
        static final List<Macro> MACROS = immutableValues(MACRO_INDEX);
        static final Set<String> IMPLICIT = readImplicit();

        private static Map<String, Function> readFunctions() {
            Map<String, Function> values = new LinkedHashMap<>();
            for (String[] row : readFacts("functions.tsv")) {
                Function f = new Function(row);
                put(values, f.name, f);
            }
            return Collections.unmodifiableMap(values);
        }

        private static Map<String, Environment> readEnvironments() {
            Map<String, Environment> values = new LinkedHashMap<>();
            for (String[] row : readFacts("environments.tsv")) {
                Environment e = new Environment(row);
                put(values, e.name, e);
            }
            return Collections.unmodifiableMap(values);
        }

        private static Map<String, Macro> readMacros() {
            Map<String, Macro> values = new LinkedHashMap<>();
            for (String[] row : readFacts("macros.tsv")) {
                Macro m = new Macro(row);
                put(values, m.name, m);
            }
            return Collections.unmodifiableMap(values);
        }

        /**
         * Each row holds a single token; a duplicate aborts loading.
         */
        private static Set<String> readImplicit() {
            Set<String> values = new LinkedHashSet<>();
            for (String[] row : readFacts("implicit.tsv")) {
                exactColumns(row, 1);
                if (!values.add(required(row[0]))) {
                    throw new IllegalStateException("重复隐式token: " + row[0]);
                }
            }
            return Collections.unmodifiableSet(values);
        }
    }

    private static final class Tokens {
        static final Set<String> ALL = collect();

        /**
         * Insertion order puts function names first, then macros, symbol tokens and implicit
         * commands; a name present in several sources is kept once, at its first position.
         */
        private static Set<String> collect() {
            Set<String> tokens = new LinkedHashSet<>();
            for (Function f : functions()) {
                add(tokens, f.name);
            }
            for (MathCommandCatalog.Macro m : macros()) {
                add(tokens, m.name);
            }
            for (MathSymbols.Entry e : MathSymbols.entries()) {
                add(tokens, e.token);
            }
            for (String token : implicitCommands()) {
                add(tokens, token);
            }
            return Collections.unmodifiableSet(tokens);
        }

        /**
         * Only tokens beginning with a backslash are kept, so \alpha is added while a bare + would
         * be dropped.
         */
        private static void add(Set<String> tokens, String token) {
            if (token.startsWith("\\")) {
                tokens.add(token);
            }
        }
    }

    /**
     * Blank and #-prefixed lines are skipped, but the counter still advances so error messages
     * name the physical line. The -1 limit keeps trailing empty fields: a line a, tab, b, tab
     * splits into three fields, not two, which the column checks depend on.
     */
    static List<String[]> readFacts(String file) {
        String path = "/assets/qz_uilib/math/catalog/" + file;
        InputStream stream = MathCommandCatalog.class.getResourceAsStream(path);
        // getResourceAsStream reports a missing resource by returning null rather than throwing.
        if (stream == null) {
            throw new IllegalStateException("缺少数学事实资源: " + path);
        }
        List<String[]> rows = new ArrayList<>();
        // Closing the reader through try-with-resources also closes the underlying stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            int number = 0;
            while ((line = reader.readLine()) != null) {
                number++;
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] row = line.split("\t", -1);
                for (int i = 0; i < row.length; i++) {
                    row[i] = decode(row[i], path, number);
                }
                rows.add(row);
            }
        } catch (IOException error) {
            // Rethrown unchecked so the failure propagates out of the static initializers that
            // call this.
            throw new IllegalStateException("读取数学事实失败: " + path, error);
        }
        return rows;
    }

    private static String decode(String field, String path, int line) {
        // Only a whole field of exactly backslash-N means null; those two characters inside a
        // longer field reach the escape switch and throw. An empty field decodes to the empty
        // string, which required accepts.
        if ("\\N".equals(field)) {
            return null;
        }
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            if (c != '\\') {
                value.append(c);
                continue;
            }
            // A lone trailing backslash has nothing to escape. Example: the characters a, \, t, b,
            // \, \ decode to a, tab, b, backslash.
            if (++i == field.length()) {
                throw new IllegalStateException("不完整TSV转义: " + path + ":" + line);
            }
            switch (field.charAt(i)) {
            case '\\':
                value.append('\\');
                break;
            case 't':
                value.append('\t');
                break;
            case 'n':
                value.append('\n');
                break;
            case 'r':
                value.append('\r');
                break;
            default:
                throw new IllegalStateException("未知TSV转义: " + path + ":" + line);
            }
        }
        return value.toString();
    }

    /**
     * Reads three consecutive columns starting at offset: path, line and url; the line must be a
     * non-negative integer.
     */
    static Source source(String[] row, int offset) {
        return new Source(
                required(row[offset]),
                integer(row[offset + 1]),
                required(row[offset + 2]));
    }

    static String required(String value) {
        if (value == null) {
            throw new IllegalStateException("数学事实必填字段为null");
        }
        return value;
    }

    /**
     * Non-numeric text makes Integer.parseInt throw NumberFormatException, so only the negative
     * case is reported as IllegalStateException.
     */
    private static int integer(String value) {
        int number = Integer.parseInt(required(value));
        if (number < 0) {
            throw new IllegalStateException("数学事实计数为负: " + value);
        }
        return number;
    }

    /**
     * Accepts exactly lowercase true or false; True, 1 and null are rejected instead of being read
     * as false.
     */
    private static boolean bool(String value) {
        if (!("true".equals(value) || "false".equals(value))) {
            throw new IllegalStateException("数学事实boolean无效: " + value);
        }
        return "true".equals(value);
    }

    static void exactColumns(String[] row, int count) {
        if (row.length != count) {
            throw new IllegalStateException("数学事实列数不符: " + row.length + " / " + count);
        }
    }

    /**
     * Lower bound only; Function and Environment leave the exact width to arguments.
     */
    private static void columns(String[] row, int min) {
        if (row.length < min) {
            throw new IllegalStateException("数学事实列不足: " + row.length + " / " + min);
        }
    }

    /**
     * The count is read first and the row width is then checked against it, so extra or missing
     * type columns throw. With count 0 the count column must be the last one and the list is
     * empty.
     */
    private static List<String> arguments(String[] row, int countOffset) {
        int count = integer(row[countOffset]);
        exactColumns(row, countOffset + 1 + count);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            values.add(required(row[countOffset + 1 + i]));
        }
        return Collections.unmodifiableList(values);
    }

    /**
     * Copies the values into a new list, keeping the map's insertion order, which is the file
     * order.
     */
    private static <T> List<T> immutableValues(Map<String, T> values) {
        return Collections.unmodifiableList(new ArrayList<>(values.values()));
    }

    /**
     * A second row with the same name aborts loading rather than replacing the earlier entry.
     */
    private static <T> void put(Map<String, T> values, String name, T value) {
        if (values.put(name, value) != null) {
            throw new IllegalStateException("重复数学事实: " + name);
        }
    }
}
