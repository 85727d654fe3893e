/*
 * Detects a front matter block set off by '---' lines at the start of a text, parses it with the
 * bundled YAML library, and turns the result into a table block for the markdown view. read finds
 * the two marker lines. The constructor blanks the prefix in masked, checks for a %YAML 1.1
 * directive, queues alias tokens and composes the node graph. GraphValues turns that graph into
 * Value trees with source offsets, and ValueDisplay builds table rows from them, using ValueFormat
 * for labels, numbers and nested YAML text. A parse or conversion error instead yields a
 * diagnostic, an error paragraph and the raw prefix.
 */
package club.jalsavex.uilib.ui.scene.text.markdown;

import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.DumperOptions;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.LoaderOptions;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.composer.Composer;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.emitter.Emitter;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.error.Mark;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.error.MarkedYAMLException;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.error.YAMLException;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.events.DocumentStartEvent;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.events.Event;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.nodes.MappingNode;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.nodes.Node;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.nodes.NodeId;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.nodes.NodeTuple;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.nodes.ScalarNode;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.nodes.SequenceNode;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.nodes.Tag;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.parser.ParserImpl;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.reader.ReaderException;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.reader.StreamReader;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.resolver.Resolver;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.scanner.ScannerImpl;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.serializer.Serializer;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.tokens.AliasToken;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.tokens.Token;
import club.jalsavex.uilib.ui.scene.text.DocumentContent;
import club.jalsavex.uilib.ui.scene.text.ParagraphContent;
import club.jalsavex.uilib.ui.scene.text.StyledText;
import club.jalsavex.uilib.ui.scene.text.TableContent;
import club.jalsavex.uilib.ui.scene.text.TextContent;
import club.jalsavex.uilib.ui.scene.text.TextInput;
import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.TextStyleOverride;
import club.jalsavex.uilib.ui.scene.text.TextStyleOverrideSpan;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Built only through read. After construction, blocks holds either a rendering of the YAML or a
 * failure report, and masked holds the whole text with the prefix blanked.
 */
final class FrontMatter {
    /**
     * Stays empty when the body is an empty document or renders to no rows; on failure, fail
     * replaces whatever it held.
     */
    final List<DocumentContent.Block> blocks = new ArrayList<>();
    /**
     * Has the same length and line breaks as input.text, so offsets found by later parsing of the
     * remaining text still match the original source.
     */
    final String masked;

    private final TextInput input;
    /**
     * The body between the two marker lines. Library marks report code point indices into this
     * string, and position converts them back.
     */
    private final String yaml;
    /**
     * Source offset of the first body character. It is added to every mark position and is used
     * when a mark is missing.
     */
    private final int contentStart;
    /**
     * Start of the line after the closing marker, or the text end, so the prefix includes the
     * closing marker's line break.
     */
    private final int prefixEnd;

    static FrontMatter read(TextInput input, int[] lines,
                            List<TextLayout.Diagnostic> diagnostics) {
        if (lines.length < 2 || !marker(input.text, 0, lines[1])) {
            return null;
        }
        // The scan starts at the second line, so '---' followed directly by '---' gives an empty
        // body.
        for (int i = 1; i < lines.length; i++) {
            // The last line runs to the end of the text, so a closing marker without a trailing
            // line break still counts.
            int lineEnd = i + 1 < lines.length ? lines[i + 1] : input.text.length();
            if (marker(input.text, lines[i], lineEnd)) {
                return new FrontMatter(input, lines[1], lines[i], lineEnd,
                        diagnostics);
            }
        }
        // An opening marker with no closing one means there is no front matter at all, and no
        // diagnostic is raised.
        return null;
    }

    private FrontMatter(TextInput input, int contentStart, int contentEnd,
                        int prefixEnd, List<TextLayout.Diagnostic> diagnostics) {
        this.input = input;
        this.contentStart = contentStart;
        this.prefixEnd = prefixEnd;
        // NUL becomes U+FFFD. Both are one UTF-16 unit, so offsets inside yaml stay aligned with
        // the source.
        this.yaml = input.text.substring(contentStart, contentEnd).replace('\0',
                '\uFFFD');
        // Blank out the front matter prefix while keeping line breaks intact.
        char[] mask = input.text.toCharArray();
        for (int i = 0; i < prefixEnd; i++) {
            if (mask[i] != '\r' && mask[i] != '\n') {
                mask[i] = ' ';
            }
        }
        this.masked = new String(mask);

        // The body is read three times, each with a fresh reader: once for events to find the
        // version, once for tokens to list aliases, and once to compose the node graph. A library
        // error in any pass lands in the catches below.
        try {
            LoaderOptions options = new LoaderOptions();
            // Every explicit tag is accepted, so custom tags compose instead of failing; scalar
            // later keeps such values as raw text.
            options.setTagInspector(ignored -> true);
            // If several DocumentStartEvents are seen, only the last one decides this flag.
            boolean legacyResolver = false;
            Deque<AliasToken> alias = new ArrayDeque<>();

            // A %YAML 1.1 directive switches to the legacy resolver.
            ParserImpl version = new ParserImpl(new StreamReader(yaml),
                    options);
            while (version.peekEvent() != null) {
                Event event = version.getEvent();
                if (event instanceof DocumentStartEvent) {
                    legacyResolver = ((DocumentStartEvent) event).getVersion()
                            == DumperOptions.Version.V1_1;
                }
            }
            // Alias tokens in source order, used to locate each alias occurrence.
            ScannerImpl scanner = new ScannerImpl(new StreamReader(yaml),
                    options);
            // Each AliasToken is queued in source order. GraphValues takes one per alias hit,
            // which relies on its depth-first walk meeting aliases in that same order.
            while (scanner.checkToken()) {
                Token token = scanner.getToken();
                if (token instanceof AliasToken) {
                    alias.add((AliasToken) token);
                }
            }
            // The composer uses the same resolver choice as GraphValues, so the tags it assigns
            // agree with the checks in scalar.
            Composer composer = new Composer(new ParserImpl(
                    new StreamReader(yaml), options),
                    legacyResolver ? new LegacyResolver()
                            : new CoreResolver(), options);
            // getSingleNode returns null for an empty body and fails with a composer error when
            // the body holds more than one document.
            Node document = composer.getSingleNode();
            if (document == null) {
                return;
            }
            // Conversion and display may throw ConversionFailure. The table is added only after
            // both finish, so blocks never holds a partial table.
            Value root = new GraphValues(legacyResolver, alias).convert(
                    document);
            DocumentContent.Block table = new ValueDisplay().table(root);
            if (table != null) {
                blocks.add(table);
            }
        } catch (MarkedYAMLException exception) {
            // The problem mark is a code point index in yaml. The highlighted range covers the one
            // code point there, or is empty when the mark points at the text end.
            int start = position(exception.getProblemMark());
            int end = Math.min(input.text.length(),
                    start + (start < input.text.length()
                            ? Character.charCount(input.text.codePointAt(start))
                            : 0));
            fail(diagnostics, start, end, exception.getProblem());
        } catch (ReaderException exception) {
            // The range is clamped to prefixEnd, so the highlight never extends past the front
            // matter.
            int start = position(exception.getPosition());
            int end = start < input.text.length()
                    ? Math.min(prefixEnd, start + Character.charCount(
                            input.text.codePointAt(start)))
                    : start;
            fail(diagnostics, start, end,
                    "成熟 YAML 解析器无法接受该字符：" + exception.getMessage());
        } catch (YAMLException exception) {
            // Other library errors carry no position here, so the whole prefix is marked.
            fail(diagnostics, 0, prefixEnd,
                    "成熟 YAML 解析器无法处理该前缀：" + exception.getMessage());
        } catch (ConversionFailure exception) {
            // The node that failed conversion gives the range, for example the repeated key or a
            // set member with a non-empty value.
            fail(diagnostics, start(exception.node), end(exception.node),
                    exception.getMessage());
        }
    }

    /**
     * end includes the line break, which the trimming removes along with other trailing
     * whitespace; leading whitespace is not trimmed. So '--- \n' is a marker, while ' ---' and
     * '----' are not.
     */
    private static boolean marker(String raw, int start, int end) {
        while (end > start && whitespace(raw.charAt(end - 1))) {
            end--;
        }
        return end - start == 3 && raw.startsWith("---", start);
    }

    /**
     * Covers ASCII tab through CR, space, and the listed Unicode spaces, separators and byte order
     * mark. It serves both marker detection and trimming of dump output.
     */
    private static boolean whitespace(char ch) {
        return (ch >= '\t' && ch <= '\r') || ch == ' ' || ch == '\u00A0'
                || ch == '\u1680' || (ch >= '\u2000' && ch <= '\u200A')
                || ch == '\u2028' || ch == '\u2029' || ch == '\u202F'
                || ch == '\u205F' || ch == '\u3000' || ch == '\uFEFF';
    }

    /**
     * Walks the composed node graph once and builds Value trees with source ranges. Its cache and
     * alias queue are used up during the walk, so one instance serves one conversion.
     */
    private final class GraphValues {
        private final boolean legacy;
        private final Resolver resolver;
        private final Deque<AliasToken> aliases;
        /**
         * Keyed by node identity. The composer hands back the same Node object for an anchor and
         * each of its aliases, so a second visit to a node means an alias.
         */
        private final IdentityHashMap<Node, Value> converted =
                new IdentityHashMap<>();

        /**
         * The resolver is rebuilt from the legacy flag, so explicit tags are checked against the
         * same schema the composer used.
         */
        GraphValues(boolean legacy, Deque<AliasToken> aliases) {
            this.legacy = legacy;
            this.resolver = legacy ? new LegacyResolver() : new CoreResolver();
            this.aliases = aliases;
        }

        /**
         * The Value is cached before its children are converted. An alias to an enclosing
         * collection, as in '&a [*a]', then gets the unfinished Value, and the data becomes cyclic
         * instead of recursing without end.
         */
        private Value convert(Node node) {
            Value cached = converted.get(node);
            if (cached != null) {
                // A cache hit consumes the next queued alias token. The returned copy shares data
                // with the anchored Value but carries the alias's own source range.
                AliasToken source = aliases.pollFirst();
                if (source == null) {
                    throw new IllegalStateException(
                            "成熟 YAML alias 来源与 compose 树不一致");
                }
                return cached.at(position(source.getStartMark()),
                        position(source.getEndMark()));
            }
            // data is filled in below; start and end come from the node's own marks, converted to
            // source offsets.
            Value value = new Value(node, null, start(node), end(node));
            converted.put(node, value);
            if (node instanceof MappingNode) {
                mapping((MappingNode) node, value);
            } else if (node instanceof SequenceNode) {
                List<Value> values = new ArrayList<>();
                value.data = values;
                for (Node child : ((SequenceNode) node).getValue()) {
                    values.add(convert(child));
                }
            } else if (node instanceof ScalarNode) {
                value.data = scalar((ScalarNode) node);
            } else {
                throw new ConversionFailure(node, "无法转换的 YAML 节点");
            }
            return value;
        }

        private void mapping(MappingNode node, Value value) {
            // A !!set mapping becomes an insertion-ordered set of key Values. Every value must
            // convert to null, as a key written '? a' with no value does.
            if (Tag.SET.equals(node.getTag())) {
                Set<Value> set = new LinkedHashSet<>();
                value.data = set;
                for (NodeTuple tuple : node.getValue()) {
                    Value item = convert(tuple.getKeyNode());
                    set.add(item);
                    Value emptyValue = convert(tuple.getValueNode());
                    // The value node is still converted, not just inspected, so any alias inside
                    // it consumes its token in order.
                    if (emptyValue.data != null) {
                        throw new ConversionFailure(emptyValue.node,
                                "YAML set 成员必须具有空值");
                    }
                }
                return;
            }
            // Entries are keyed by display label, so distinct keys with the same label, such as 1
            // and '1', collide: the later value replaces the earlier one but keeps the earlier
            // position.
            Map<String, Entry> map = new LinkedHashMap<>();
            value.data = map;
            // Duplicates are checked on converted data, not on text, so 1 and 0x1 both become 1.0
            // and are reported. Map and list keys are exempt.
            Set<Object> keys = new HashSet<>();
            for (NodeTuple tuple : node.getValue()) {
                Value key = convert(tuple.getKeyNode());
                // -0.0 and 0.0 count as the same key.
                Object keyData = key.data instanceof Double
                        && ((Double) key.data).doubleValue() == 0D
                        ? Double.valueOf(0D) : key.data;
                if (!(keyData instanceof Map) && !(keyData instanceof List)
                        && !keys.add(keyData)) {
                    throw new ConversionFailure(key.node, "重复 YAML 映射键");
                }
                // Map and list keys get a one-line flow dump as their label, for example '[ 1, 2
                // ]'.
                String label = ValueFormat.keyLabel(key);
                Value entryValue = convert(tuple.getValueNode());
                // Merge keys count only in legacy mode, where the library's default resolver tags
                // '<<' as a merge. Without the flag, even an explicitly tagged merge key is stored
                // as a plain entry.
                if (legacy && Tag.MERGE.equals(key.node.getTag())) {
                    merge(map, entryValue);
                } else {
                    map.put(label, new Entry(label, key, entryValue));
                }
            }
        }

        /**
         * putIfAbsent lets existing entries win. Keys written before the merge key override merged
         * ones, keys written after replace them through map.put, and in a merge sequence earlier
         * maps win over later ones. Merged keys never enter the duplicate set.
         */
        private void merge(Map<String, Entry> target, Value value) {
            if (value.data instanceof Map) {
                // The entries are copied first, so the loop does not read a map it is writing to
                // when a mapping merges an alias of itself.
                for (Entry entry : new ArrayList<>(
                        ((Map<?, Entry>) value.data).values())) {
                    target.putIfAbsent(entry.label, entry);
                }
            } else if (value.data instanceof List) {
                for (Value item : (List<Value>) value.data) {
                    // Each member must itself be a mapping; nested sequences are rejected.
                    if (!(item.data instanceof Map)) {
                        throw new ConversionFailure(item.node,
                                "YAML merge 序列成员必须为映射");
                    }
                    merge(target, item);
                }
            } else {
                throw new ConversionFailure(value.node,
                        "YAML merge 值必须为映射或映射序列");
            }
        }

        /**
         * Maps the resolved tag to Java data: null, Boolean, a Double for every number, Timestamp,
         * Binary, or the raw String.
         */
        private Object scalar(ScalarNode node) {
            String raw = node.getValue();
            Tag tag = node.getTag();
            // Explicitly tagged core scalars that don't match their resolver stay strings.
            if ((Tag.NULL.equals(tag) || Tag.BOOL.equals(tag)
                    || Tag.INT.equals(tag) || Tag.FLOAT.equals(tag))
                    && !tag.equals(resolver.resolve(NodeId.scalar, raw, true))) {
                return raw;
            }
            if (Tag.STR.equals(tag)) {
                return raw;
            }
            if (Tag.NULL.equals(tag)) {
                return null;
            }
            // Legacy mode returns true for the listed YAML 1.1 true words; any other text the
            // resolver accepted, such as no, off or n, gives false.
            if (Tag.BOOL.equals(tag)) {
                return legacy ? raw.matches(
                        "y|Y|yes|Yes|YES|true|True|TRUE|on|On|ON")
                        : raw.equalsIgnoreCase("true");
            }
            // Integers end up as doubles, so magnitudes beyond 2^53 lose precision. Example in
            // legacy mode: '-0b1_01' drops its underscores, is negative with radix 2 and digits
            // '101', and gives -5.0.
            if (Tag.INT.equals(tag)) {
                String signless = legacy ? raw.replace("_", "") : raw;
                boolean negative = signless.startsWith("-");
                if (signless.startsWith("-") || signless.startsWith("+")) {
                    signless = signless.substring(1);
                }
                int radix = 10;
                if (signless.startsWith("0x")) {
                    radix = 16;
                    signless = signless.substring(2);
                } else if (signless.startsWith("0o")) {
                    radix = 8;
                    signless = signless.substring(2);
                } else if (legacy && signless.startsWith("0b")) {
                    radix = 2;
                    signless = signless.substring(2);
                } else if (legacy && signless.length() > 1
                        && signless.startsWith("0")) {
                    // The length check above keeps a lone '0' in base 10. A legacy '017' reads as
                    // octal 15.
                    radix = 8;
                    signless = signless.substring(1);
                }
                // Only the legacy resolver accepts sexagesimal integers, for example '1:30' gives
                // 90.0. The raw text is passed so the sign is read again there.
                if (signless.contains(":")) {
                    return sexagesimal(raw);
                }
                try {
                    double numeric = new BigInteger(signless, radix).doubleValue();
                    return negative ? -numeric : numeric;
                } catch (NumberFormatException exception) {
                    throw new ConversionFailure(node, "非法 YAML 整数");
                }
            }
            if (Tag.FLOAT.equals(tag)) {
                // Only the suffix is checked because the resolver already matched the shape:
                // '-.inf' gives negative infinity and '.NaN' gives NaN.
                if (raw.toLowerCase(Locale.ROOT).endsWith("nan")) {
                    return Double.NaN;
                }
                if (raw.toLowerCase(Locale.ROOT).endsWith("inf")) {
                    return raw.startsWith("-") ? Double.NEGATIVE_INFINITY
                            : Double.POSITIVE_INFINITY;
                }
                // Legacy sexagesimal floats such as '1:30.5' give 90.5.
                if (legacy && raw.contains(":")) {
                    return sexagesimal(raw);
                }
                try {
                    // Core shapes such as '.5', '1.' and '1e3' are all accepted by
                    // Double.parseDouble as written.
                    return Double.parseDouble(legacy ? raw.replace("_", "")
                            : raw);
                } catch (NumberFormatException exception) {
                    throw new ConversionFailure(node, "非法 YAML 浮点数");
                }
            }
            // Only the legacy resolver tags timestamps implicitly; in core mode this needs an
            // explicit !!timestamp tag.
            if (Tag.TIMESTAMP.equals(tag)) {
                return timestamp(node);
            }
            if (Tag.BINARY.equals(tag)) {
                byte[] bytes;
                try {
                    // The MIME decoder ignores line breaks and characters outside the Base64
                    // alphabet, so folded block scalars still decode.
                    bytes = Base64.getMimeDecoder().decode(raw);
                } catch (IllegalArgumentException exception) {
                    throw new ConversionFailure(node, "非法 YAML binary");
                }
                // Builds a { type: Buffer, data: [...] } map for dumping, while bytes holds the
                // same list for one table row per byte. Every part spans the whole node.
                Binary buffer = new Binary();
                Value marker = new Value(node, "Buffer", start(node), end(node));
                buffer.put("type", new Entry("type", marker, marker));
                List<Value> data = buffer.bytes;
                // Masking with 0xFF yields 0 to 255, so byte -1 shows as 255.
                for (byte item : bytes) {
                    data.add(new Value(node, Double.valueOf(item & 0xFF),
                            start(node), end(node)));
                }
                Value array = new Value(node, data, start(node), end(node));
                buffer.put("data", new Entry("data", array, array));
                return buffer;
            }
            // Remaining tags, including custom ones, fall back to the raw text.
            return raw;
        }

        /**
         * Drops underscores and the sign, then folds colon-separated parts base 60. For example,
         * '-1:30:15' gives (1·60+30)·60+15 = 5415, returned as -5415.0. It also reads time zone
         * offsets.
         */
        private double sexagesimal(String raw) {
            boolean negative = raw.startsWith("-");
            String value = raw.replace("_", "");
            if (value.startsWith("-") || value.startsWith("+")) {
                value = value.substring(1);
            }
            double result = 0D;
            for (String part : value.split(":")) {
                result = result * 60D + Double.parseDouble(part);
            }
            return negative ? -result : result;
        }

        /**
         * Month, day and time fields are added as offsets to 1 January instead of being validated,
         * so out-of-range fields roll over: '2001-02-30' becomes 2001-03-02. The result is always
         * UTC, with milliseconds.
         */
        private Timestamp timestamp(ScalarNode node) {
            Matcher matcher = Pattern.compile(
                    "^([0-9]{4})-([0-9]{1,2})-([0-9]{1,2})(?:(?:t|T|[ \\t]+)"
                            + "([0-9]{1,2}):([0-9]{1,2}):([0-9]{1,2})"
                            + "(\\.[0-9]+)?(?:[ \\t]*(Z|[-+][012]?[0-9]"
                            + "(?::[0-9]{2})?))?)?$")
                    .matcher(node.getValue());
            if (!matcher.matches()) {
                throw new ConversionFailure(node, "非法 YAML timestamp");
            }
            int year = Integer.parseInt(matcher.group(1));
            // Four-digit years below 100, such as 0050, are read as 1950.
            if (year < 100) {
                year += 1900;
            }
            LocalDateTime time = LocalDate.of(year, 1, 1).atStartOfDay()
                    .plusMonths(Long.parseLong(matcher.group(2)) - 1L)
                    .plusDays(Long.parseLong(matcher.group(3)) - 1L);
            if (matcher.group(4) != null) {
                time = time.plusHours(Long.parseLong(matcher.group(4)))
                        .plusMinutes(Long.parseLong(matcher.group(5)))
                        .plusSeconds(Long.parseLong(matcher.group(6)));
            }
            // The fraction is padded, then cut to three digits, so it is truncated: '.5' gives 500
            // ms and '.123456' gives 123 ms.
            long milliseconds = matcher.group(7) == null ? 0L
                    : Long.parseLong((matcher.group(7).substring(1) + "00")
                            .substring(0, 3));
            Instant instant = time.toInstant(ZoneOffset.UTC)
                    .plusMillis(milliseconds);
            // A missing zone or Z means UTC. Other offsets become minutes: '-05:00' is -300 and
            // '+8' is 8·60 = 480. Subtracting them converts local time to UTC, so 21:59:43 at
            // -05:00 becomes 02:59:43Z the next day.
            String zone = matcher.group(8);
            if (zone != null && !zone.equals("Z")) {
                double sign = sexagesimal(zone);
                if (zone.indexOf(':') < 0) {
                    sign *= 60D;
                }
                instant = instant.minusMillis((long) (sign * 60_000D));
            }
            return new Timestamp(DateTimeFormatter
                    .ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'")
                    .withZone(ZoneOffset.UTC).format(instant));
        }
    }

    /**
     * Turns the root Value into a two-column table of label and value cells. Nested lists become
     * list blocks, and other structures become dumped YAML text.
     */
    private final class ValueDisplay {
        /**
         * A null root yields no table, and so does a set root, because no branch adds rows for it.
         * The table spans the whole prefix in source coordinates.
         */
        private DocumentContent.Block table(Value value) {
            if (value.data == null) {
                return null;
            }
            List<TableContent.Row> rows = new ArrayList<>();
            // Binary is checked before Map because it is also a map. Its rows are byte indexes,
            // and each key cell points at the whole binary node.
            if (value.data instanceof Binary) {
                Binary binary = (Binary) value.data;
                for (int i = 0; i < binary.bytes.size(); i++) {
                    rows.add(row(Integer.toString(i), value, binary.bytes.get(i)));
                }
            } else if (value.data instanceof Map) {
                // Rows follow the order from entries, not plain insertion order.
                for (Entry entry : ValueFormat.entries(value)) {
                    rows.add(row(entry.label, entry.key, entry.value));
                }
            } else if (!(value.data instanceof Set)) {
                // Scalars, lists and timestamps at the root become one row with an empty label.
                rows.add(row("", value, value));
            }
            return rows.isEmpty() ? null
                    : DocumentContent.Block.table(new TableContent(rows),
                    sourceStart(0), sourceEnd(prefixEnd));
        }

        /**
         * Each value cell gets its own fresh cycle-tracking set. The row range joins both cells,
         * so a key at 4–5 and a value at 7–8 give 4–8.
         */
        private TableContent.Row row(String label, Value key, Value value) {
            TableContent.Cell first = new TableContent.Cell(Collections.singletonList(
                    paragraph(label, key.start, key.end, false)),
                    TableContent.Alignment.DEFAULT, true,
                    sourceStart(key.start), sourceEnd(key.end));
            TableContent.Cell second = new TableContent.Cell(display(value,
                    Collections.newSetFromMap(new IdentityHashMap<>())),
                    TableContent.Alignment.DEFAULT, false,
                    sourceStart(value.start), sourceEnd(value.end));
            return new TableContent.Row(Arrays.asList(first, second),
                    sourceStart(Math.min(key.start, value.start)),
                    sourceEnd(Math.max(key.end, value.end)));
        }

        /**
         * Lists become list blocks recursively; any other non-null value becomes at most one
         * paragraph. active holds, by identity, the lists being expanded on the current path.
         */
        private List<DocumentContent.Block> display(Value value, Set<Object> active) {
            if (value.data == null) {
                return Collections.emptyList();
            }
            if (value.data instanceof List) {
                List<Value> values = (List<Value>) value.data;
                if (values.isEmpty()) {
                    return Collections.emptyList();
                }
                // Meeting the same list again while it is still being expanded means a cycle such
                // as '&a [*a]', which no finite list can show. The error reaches the constructor's
                // catch and becomes a diagnostic.
                if (!active.add(values)) {
                    throw new ConversionFailure(value.node,
                            "循环 YAML 序列无法展开为有限列表");
                }
                List<DocumentContent.Block> children = new ArrayList<>();
                for (Value item : values) {
                    // Items reached through an alias take the alias's source range.
                    Value occurrence = value.start == start(value.node)
                            ? item : item.at(value.start, value.end);
                    children.add(DocumentContent.Block.listItem(
                            display(occurrence, active),
                            sourceStart(occurrence.start),
                            sourceEnd(occurrence.end)));
                }
                // Removing the list after the loop lets it appear again as a sibling, as in '[*x,
                // *x]', without counting as a cycle.
                active.remove(values);
                return Collections.singletonList(DocumentContent.Block.list(
                        children, false, 1, true, sourceStart(value.start),
                        sourceEnd(value.end)));
            }
            // Maps, sets and timestamps print as block YAML in monospace. Cyclic maps still finish
            // here because dump writes anchors and aliases for shared data.
            boolean structured = value.data instanceof Map
                    || value.data instanceof Set
                    || value.data instanceof Timestamp;
            String text = structured ? ValueFormat.dump(value, false)
                    : ValueFormat.scalarText(value.data);
            // Empty text, such as an empty string scalar, produces no paragraph, so the cell stays
            // empty.
            return text.isEmpty() ? Collections.emptyList()
                    : Collections.singletonList(
                    paragraph(text, value.start, value.end, structured));
        }
    }

    /**
     * Every character of the generated text maps back to the whole source range start..end, since
     * reformatted text such as a normalized number has no per-character counterpart. The segments
     * cover source text before start, after end and, for empty text, the range itself.
     */
    private DocumentContent.Block paragraph(String text, int start, int end,
                                            boolean mono) {
        int[] left = new int[text.length()];
        int[] right = new int[text.length()];
        Arrays.fill(left, start);
        Arrays.fill(right, end);
        List<TextInput.SourceSegment> segments = new ArrayList<>();
        if (start > 0) {
            segments.add(new TextInput.SourceSegment(0, 0, 0, start, true));
        }
        if (end < input.text.length()) {
            segments.add(new TextInput.SourceSegment(text.length(),
                    text.length(), end, input.text.length(), true));
        }
        if (text.isEmpty() && end > start) {
            segments.add(new TextInput.SourceSegment(0, 0, start, end, true));
        }
        TextInput mapped = TextInput.fromMapped(input, text, left, right,
                segments);
        // mono applies the monospace style intent's declaration to the whole text; otherwise
        // styles are inherited.
        TextStyleOverride background = mono
                ? MarkdownStyleIntent.INHERIT.mono().declaration
                : TextStyleOverride.INHERIT;
        List<TextStyleOverrideSpan> spans = text.isEmpty()
                ? Collections.emptyList()
                : Collections.singletonList(new TextStyleOverrideSpan(0,
                        text.length(), background));
        StyledText styled = new StyledText(mapped, input.text, spans,
                background, Collections.emptyList());
        TextContent content = TextContent.paragraph(new ParagraphContent(styled,
                Collections.emptyList(), Collections.emptyList()));
        return DocumentContent.Block.paragraph(content, sourceStart(start),
                sourceEnd(end));
    }

    /**
     * Any existing blocks are dropped first, so a failure never mixes with partial output. The
     * reader sees the message followed by the untouched prefix in monospace.
     */
    private void fail(List<TextLayout.Diagnostic> diagnostics, int start,
                      int end, String message) {
        blocks.clear();
        diagnostics.add(new TextLayout.Diagnostic(
                TextLayout.Diagnostic.Kind.INVALID_INPUT,
                sourceStart(start), sourceEnd(end),
                "Frontmatter YAML: " + message));
        blocks.add(paragraph("Frontmatter 解析失败：" + message, 0, prefixEnd, false));
        blocks.add(paragraph(input.text.substring(0, prefixEnd), 0, prefixEnd,
                true));
    }

    /**
     * A missing mark falls back to the body start.
     */
    private int position(Mark mark) {
        return mark == null ? contentStart : position(mark.getIndex());
    }

    /**
     * The code point index is clamped to the body and turned into a UTF-16 offset. For a body
     * 'é😀a', index 2 gives offset 3, because the emoji takes two chars.
     */
    private int position(int codePointIndex) {
        return contentStart + yaml.offsetByCodePoints(0,
                Math.max(0, Math.min(codePointIndex,
                        yaml.codePointCount(0, yaml.length()))));
    }

    private int start(Node node) {
        return position(node.getStartMark());
    }

    private int end(Node node) {
        return position(node.getEndMark());
    }

    private int sourceStart(int offset) {
        return input.sourceRight(offset);
    }

    private int sourceEnd(int offset) {
        return input.sourceLeft(offset);
    }

    /**
     * Stateless helpers that turn Values into labels and display text, including YAML output
     * through the library serializer.
     */
    private static final class ValueFormat {
        private static String keyLabel(Value key) {
            return key.data instanceof Map || key.data instanceof List
                    ? dump(key, true) : scalarText(key.data);
        }

        /**
         * Returns a sorted copy. List.sort is stable, so labels that are not indexes keep
         * insertion order after all the indexes. Labels b, 10, a, 2, 01 come out as 2, 10, b, a,
         * 01, since '01' has a leading zero.
         */
        private static List<Entry> entries(Value value) {
            List<Entry> entries = new ArrayList<>(
                    ((Map<?, Entry>) value.data).values());
            // Array-index-like labels come first in numeric order.
            entries.sort((left, right) -> {
                long leftIndex = index(left.label);
                long rightIndex = index(right.label);
                return leftIndex < 0L ? rightIndex < 0L ? 0 : 1
                        : rightIndex < 0L ? -1
                        : Long.compare(leftIndex, rightIndex);
            });
            return entries;
        }

        /**
         * Accepts unsigned decimal integers of up to ten digits with no leading zero, then caps
         * them below 4294967295. So '4294967294' is an index, while '4294967295' is not.
         */
        private static long index(String label) {
            if (!label.matches("0|[1-9][0-9]{0,9}")) {
                return -1L;
            }
            long value = Long.parseLong(label);
            return value < 0xFFFF_FFFFL ? value : -1L;
        }

        /**
         * null shows as empty text, doubles go through number, and everything else uses toString,
         * which for Timestamp is its ISO text.
         */
        private static String scalarText(Object data) {
            return data == null ? "" : data instanceof Double
                    ? number(((Double) data).doubleValue()) : data.toString();
        }

        /**
         * Uses the core resolver, so scalars whose text resolves to their own tag print without
         * tags. Anchors are named a1, a2 and so on in emission order; the counter is an array so
         * the lambda can update it.
         */
        private static String dump(Value value, boolean flow) {
            DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(flow ? DumperOptions.FlowStyle.FLOW
                    : DumperOptions.FlowStyle.BLOCK);
            options.setIndent(2);
            options.setIndicatorIndent(value.data instanceof Set
                    || value.data instanceof List ? 0 : 2);
            options.setIndentWithIndicator(true);
            options.setWidth(80);
            options.setSplitLines(false);
            int[] anchor = {0};
            options.setAnchorGenerator(node -> "a" + (++anchor[0]));
            StringWriter writer = new StringWriter();
            try {
                Serializer serializer = new Serializer(new Emitter(writer,
                        options), new CoreResolver(), options, null);
                serializer.open();
                serializer.serialize(canonical(value, new IdentityHashMap<>(),
                        flow));
                serializer.close();
            } catch (IOException exception) {
                throw new IllegalStateException("内存 YAML 序列化失败",
                        exception);
            }
            // The emitter ends its output with a line break, so trailing whitespace is trimmed
            // here.
            String result = writer.toString();
            int end = result.length();
            while (end > 0 && FrontMatter.whitespace(result.charAt(end - 1))) {
                end--;
            }
            result = result.substring(0, end);
            // Flow collections get inner padding, so '[1, 2]' becomes '[ 1, 2 ]'. The length check
            // leaves '[]' and '{}' alone.
            if (flow && result.startsWith("[") && result.endsWith("]")
                    && result.length() > 2) {
                result = "[ " + result.substring(1, result.length() - 1)
                        + " ]";
            }
            if (flow && result.startsWith("{") && result.endsWith("}")
                    && result.length() > 2) {
                result = "{ " + result.substring(1, result.length() - 1)
                        + " }";
            }
            return result;
        }

        /**
         * memo maps each map, list or set object to its node and registers it before the children
         * are built. Shared data therefore becomes one node, which the serializer writes as an
         * anchor and aliases, and cycles terminate. Map keys become string nodes from their
         * labels, so the original key types are not kept.
         */
        private static Node canonical(Value value,
                                      IdentityHashMap<Object, Node> memo,
                                      boolean flow) {
            Object data = value.data;
            if (data instanceof Map || data instanceof List) {
                Node shared = memo.get(data);
                if (shared != null) {
                    return shared;
                }
                DumperOptions.FlowStyle style = flow
                        ? DumperOptions.FlowStyle.FLOW
                        : DumperOptions.FlowStyle.BLOCK;
                if (data instanceof Map) {
                    List<NodeTuple> tuples = new ArrayList<>();
                    MappingNode node = new MappingNode(Tag.MAP, tuples, style);
                    memo.put(data, node);
                    for (Entry entry : entries(value)) {
                        tuples.add(new NodeTuple(stringNode(entry.label, true,
                                flow), canonical(entry.value, memo, flow)));
                    }
                    return node;
                }
                List<Node> children = new ArrayList<>();
                SequenceNode node = new SequenceNode(Tag.SEQ, children, style);
                memo.put(data, node);
                for (Value child : (List<Value>) data) {
                    children.add(canonical(child, memo, flow));
                }
                return node;
            }
            // Sets are written as ordinary sequences tagged !!seq.
            if (data instanceof Set) {
                Node shared = memo.get(data);
                if (shared != null) {
                    return shared;
                }
                List<Node> children = new ArrayList<>();
                SequenceNode node = new SequenceNode(Tag.SEQ, children,
                        flow ? DumperOptions.FlowStyle.FLOW
                                : DumperOptions.FlowStyle.BLOCK);
                memo.put(data, node);
                for (Value child : (Set<Value>) data) {
                    children.add(canonical(child, memo, flow));
                }
                return node;
            }
            // Timestamps print as their ISO text with a plain string tag.
            if (data instanceof Timestamp) {
                return new ScalarNode(Tag.STR, data.toString(), null, null,
                        DumperOptions.ScalarStyle.PLAIN);
            }
            if (data instanceof Double) {
                double number = ((Double) data).doubleValue();
                String text = Double.isNaN(number) ? ".nan"
                        : Double.isInfinite(number) ? number < 0D ? "-.inf"
                        : ".inf" : number(number);
                // The core resolver gives '3' an int tag and '1.5' a float tag, so both match
                // implicit resolution and print without tags.
                Tag tag = new CoreResolver().resolve(NodeId.scalar, text, true);
                return new ScalarNode(tag, text, null, null,
                        DumperOptions.ScalarStyle.PLAIN);
            }
            if (data instanceof Boolean || data == null) {
                return new ScalarNode(data == null ? Tag.NULL : Tag.BOOL,
                        data == null ? "null" : data.toString(), null, null,
                        DumperOptions.ScalarStyle.PLAIN);
            }
            // Strings and any other data are written through toString as string nodes.
            return stringNode(data.toString(), false, flow);
        }

        /**
         * Multi-line values outside keys and flow style use literal style. Otherwise text is
         * double-quoted when plain style could misread it: empty text, a leading indicator, a '- '
         * or '? ' start, ': ' or ' #' inside, trailing space or colon, a newline in a key,
         * brackets or commas in flow, or text the core resolver reads as non-string, such as
         * 'true', '12' or '~'.
         */
        private static Node stringNode(String text, boolean key, boolean flow) {
            DumperOptions.ScalarStyle style = DumperOptions.ScalarStyle.PLAIN;
            if (!key && !flow && text.contains("\n")) {
                style = DumperOptions.ScalarStyle.LITERAL;
            } else if (text.isEmpty()
                    || text.matches("(?s)^[\\n\\t ,\\[\\]{}#&*!|>'\"%@`].*"
                    + "|^[?-]$|^[?-][ \\t].*|.*[\\n:][ \\t].*"
                    + "|.*[ \\t]\\n.*|.*[\\n\\t ]#.*|.*[\\n\\t :]$")
                    || (key && text.contains("\n"))
                    || (flow && text.matches("(?s).*[\\[\\]{},].*"))
                    || !Tag.STR.equals(new CoreResolver().resolve(
                    NodeId.scalar, text, true))) {
                style = DumperOptions.ScalarStyle.DOUBLE_QUOTED;
            }
            return new ScalarNode(Tag.STR, text, null, null, style);
        }

        /**
         * NaN, the infinities and zero of either sign are special-cased. Otherwise the exact
         * binary value is rounded to 1, 2 and up to 17 significant digits, and the first result
         * that converts back to the same double wins. Seventeen digits always suffice; for 0.1,
         * one digit already round-trips.
         */
        private static String number(double value) {
            if (Double.isNaN(value)) {
                return "NaN";
            }
            if (Double.isInfinite(value)) {
                return value < 0D ? "-Infinity" : "Infinity";
            }
            if (value == 0D) {
                return "0";
            }
            // Shortest decimal that round-trips to the same double.
            BigDecimal exact = new BigDecimal(value);
            BigDecimal shortest = exact;
            for (int precision = 1; precision <= 17; precision++) {
                BigDecimal candidate = exact.round(new MathContext(precision,
                        RoundingMode.HALF_EVEN));
                if (candidate.doubleValue() == value) {
                    shortest = candidate.stripTrailingZeros();
                    break;
                }
            }
            // Magnitudes from 1e-6 up to, but not including, 1e21 print plainly, so 100.0 gives
            // '100'. Others use exponent form with a lowercase e: 1e21 gives '1e+21' and 1e-7
            // gives '1e-7'.
            if (Math.abs(value) >= 1e-6 && Math.abs(value) < 1e21) {
                return shortest.toPlainString();
            }
            return shortest.toString().replace("E", "e");
        }
    }

    /**
     * One occurrence of a node in the source. Alias occurrences are copies made by at; they share
     * data with the anchored Value but keep their own range.
     */
    private static final class Value {
        final Node node;
        /**
         * Not final because collections are attached after the Value is already cached in
         * GraphValues.convert.
         */
        Object data;
        /**
         * start and end are offsets into the full input text, not into yaml.
         */
        final int start;
        final int end;

        Value(Node node, Object data, int start, int end) {
            this.node = node;
            this.data = data;
            this.start = start;
            this.end = end;
        }

        Value at(int start, int end) {
            return new Value(node, data, start, end);
        }
    }

    /**
     * label is the map lookup key and the text shown; key keeps the original key Value, whose
     * source range is used for the label cell.
     */
    private static final class Entry {
        final String label;
        final Value key;
        final Value value;

        Entry(String label, Value key, Value value) {
            this.label = label;
            this.key = key;
            this.value = value;
        }
    }

    /**
     * A map form for dumping, plus bytes, which is the same Value list stored under data and is
     * used for per-byte table rows.
     */
    private static final class Binary
            extends LinkedHashMap<String, FrontMatter.Entry> {
        final List<Value> bytes = new ArrayList<>();
    }

    /**
     * A separate type so display prints it in monospace and canonical writes it as a plain string.
     */
    private static final class Timestamp {
        final String iso;

        Timestamp(String iso) {
            this.iso = iso;
        }

        @Override
        public String toString() {
            return iso;
        }
    }

    /**
     * node supplies the source range for the diagnostic.
     */
    private static final class ConversionFailure extends RuntimeException {
        final Node node;

        ConversionFailure(Node node, String message) {
            super(message);
            this.node = node;
        }
    }

    /**
     * Keeps the library's default implicit resolvers, which follow YAML 1.1 and include merge keys
     * and timestamps, and adds single-letter y, Y, n and N as booleans.
     */
    private static final class LegacyResolver extends Resolver {
        @Override
        protected void addImplicitResolvers() {
            super.addImplicitResolvers();
            addImplicitResolver(Tag.BOOL, Pattern.compile("^(?:y|Y|n|N)$"),
                    "yYnN");
        }
    }

    /**
     * Does not call super, so the default resolvers are left out entirely. Only true/false,
     * decimal, 0o and 0x integers, these floats and null resolve; there are no timestamps, merge
     * keys or sexagesimal forms. The '\0' first character is the library's key for an empty
     * scalar, so an empty value resolves to null.
     */
    private static final class CoreResolver extends Resolver {
        @Override
        protected void addImplicitResolvers() {
            addImplicitResolver(Tag.BOOL, Pattern.compile(
                    "^(?:[Tt]rue|TRUE|[Ff]alse|FALSE)$"), "tTfF");
            addImplicitResolver(Tag.INT, Pattern.compile(
                    "^(?:0o[0-7]+|0x[0-9a-fA-F]+|[-+]?[0-9]+)$"),
                    "-+0123456789");
            addImplicitResolver(Tag.FLOAT, Pattern.compile("^(?:[-+]?"
                    + "\\.(?:inf|Inf|INF)|\\.(?:nan|NaN|NAN)|[-+]?(?:"
                    + "\\.[0-9]+|[0-9]+(?:\\.[0-9]*)?)[eE][-+]?[0-9]+|"
                    + "[-+]?(?:\\.[0-9]+|[0-9]+\\.[0-9]*))$"),
                    "-+0123456789.");
            addImplicitResolver(Tag.NULL,
                    Pattern.compile("^(?:~|[Nn]ull|NULL)?$"), "~nN\0");
        }
    }
}
