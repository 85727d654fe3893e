/*
 * Loads YAML text into a SnakeYAML node tree, checks it strictly and exposes it as an unmodifiable
 * tree of maps, lists, strings, booleans, nulls, BigInteger and BigDecimal values. read composes
 * the nodes and the constructor walks them once through readNode, which converts values and
 * records a path-to-node table that locate later uses to add source, line and column to errors.
 * write works on a deep copy: merge walks the new value tree against the old nodes, reusing an old
 * node wherever its value is unchanged so its spelling, style and comments survive, and building
 * fresh nodes otherwise. Comments for newly added mapping keys come from a map keyed by the same
 * path strings.
 */
package club.jalsavex.uilib.ui.config;

import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.DumperOptions;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.LoaderOptions;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.Yaml;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.comments.CommentLine;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.comments.CommentType;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.error.Mark;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.error.MarkedYAMLException;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.nodes.MappingNode;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.nodes.Node;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.nodes.NodeTuple;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.nodes.ScalarNode;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.nodes.SequenceNode;
import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.nodes.Tag;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * SnakeYAML AST 门面。正式配置只允许 map、list、string、bool、null 和有限数字；
 * 注释作为编辑意图保存，但 comment/timestamp/binary/set/ordered map/python tag 全部拒绝。
 */
final class YamlDocument {

    /**
     * Parsed root node; write merges into a copy of it, so one loaded document can be written more
     * than once.
     */
    private final MappingNode root;
    /**
     * Prefix of located error messages; "<defaults>" for documents made by empty().
     */
    private final String source;
    private final Map<String, Object> tree;
    /**
     * Each path visited by readNode mapped to its node: "" for the root, keys joined by
     * ConfigCodecs.child, list items as path[i].
     */
    private final Map<String, Node> locations = new LinkedHashMap<String, Node>();

    private YamlDocument(MappingNode root, String source) {
        this.root = root;
        this.source = source;
        // readNode fills locations as a side effect; the field initialiser has already run. A root
        // with a non-map tag throws here instead of reaching the cast.
        this.tree = (Map<String, Object>) readNode(root, "", Collections.newSetFromMap(
                new IdentityHashMap<Node, Boolean>()));
    }

    static YamlDocument empty() {
        // Starts from an empty block mapping, so tree() is empty and write emits only the given
        // values.
        return new YamlDocument(mapping(), "<defaults>");
    }

    /**
     * 读取并严格校验 YAML。解析异常会转换为 ConfigException。
     */
    static YamlDocument read(Reader reader, String source) throws IOException {
        // The whole input is buffered first; the reader is not closed here, so the caller keeps
        // ownership of it.
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            text.append(buffer, 0, count);
        }
        LoaderOptions options = new LoaderOptions();
        options.setProcessComments(true);
        // Every tag passes composition; unsupported ones are rejected later by readNode with a
        // path and position.
        options.setTagInspector(tag -> true);
        Node node;
        try {
            node = new Yaml(options).compose(new StringReader(text.toString()));
        } catch (MarkedYAMLException e) {
            throw new ConfigException("$", source + position(e.getProblemMark())
                    + ": YAML 语法错误: " + e.getProblem(), e);
        } catch (RuntimeException e) {
            // Other parser failures carry no mark, so they are reported without a position.
            throw new ConfigException("$", source + ": YAML 解析失败: " + e.getMessage(), e);
        }
        // Empty input composes to no node and becomes an empty root mapping.
        if (node == null) {
            node = mapping();
        } else if (Tag.COMMENT.equals(node.getTag()) || node instanceof ScalarNode
                && Tag.NULL.equals(node.getTag()) && ((ScalarNode) node).getValue().isEmpty()) {
            // A document holding only comments, or an empty plain null, becomes an empty mapping
            // carrying those comments, so a later write keeps them.
            MappingNode rootMapping = mapping();
            rootMapping.setBlockComments(node.getBlockComments());
            rootMapping.setInLineComments(node.getInLineComments());
            rootMapping.setEndComments(node.getEndComments());
            node = rootMapping;
        }
        // Any other root, such as a list or a scalar, is rejected at its start position.
        if (!(node instanceof MappingNode)) {
            throw new ConfigException("$", source + position(node.getStartMark())
                    + ": YAML 根必须是映射");
        }
        return new YamlDocument((MappingNode) node, source);
    }

    Map<String, Object> tree() {
        return tree;
    }

    /**
     * 把错误定位到路径上最近存在的 AST 节点，找不到时逐级退到父路径。
     */
    ConfigException locate(ConfigException error) {
        // Example: for "a.b[2].c" with only "a" recorded, the loop tries "a.b[2]", then "a.b",
        // then "a" and stops there.
        String path = error.path();
        Node node = locations.get(path);
        String cursor = path;
        while (node == null && !cursor.isEmpty()) {
            int dot = cursor.lastIndexOf('.');
            int bracket = cursor.lastIndexOf('[');
            // Cuts at whichever of the last '.' or '[' comes later; a path with neither, such as
            // "$", drops straight to "", which the constructor always records.
            int cut = Math.max(dot, bracket);
            cursor = cut < 0 ? "" : cursor.substring(0, cut);
            node = locations.get(cursor);
        }
        // Path and message stay the same and the original error becomes the cause; only the source
        // and position prefix are added.
        return new ConfigException(path, source + position(node == null ? null : node.getStartMark())
                + ": " + error.getMessage(), error);
    }

    private ConfigException bad(String path, Node node, String reason) {
        // An empty path is reported as "$", matching the errors raised in read.
        return new ConfigException(path.isEmpty() ? "$" : path,
                source + position(node.getStartMark()) + ": " + reason);
    }

    private static String position(Mark mark) {
        return mark == null ? "" : ":" + (mark.getLine() + 1) + ":" + (mark.getColumn() + 1);
    }

    private Object readNode(Node node, String path, Set<Node> active) {
        // The path is recorded before the cycle check, so even a rejected node can be located.
        locations.put(path, node);
        // active holds, by identity, only the nodes on the current recursion path, so an alias
        // that contains itself is caught. The finally block removes the node again, which lets the
        // same anchored node appear in sibling positions.
        if (!active.add(node)) {
            throw bad(path, node, "循环 YAML alias 不受支持");
        }
        try {
            if (node instanceof MappingNode) {
                if (!Tag.MAP.equals(node.getTag())) {
                    throw bad(path, node, "不支持 YAML tag: " + node.getTag());
                }
                Map<String, Object> result = new LinkedHashMap<String, Object>();
                for (NodeTuple tuple : ((MappingNode) node).getValue()) {
                    Node keyNode = tuple.getKeyNode();
                    // Keys must be string-tagged scalars; an int-tagged key such as 1 or a complex
                    // key fails at the parent path with the key's position.
                    if (!(keyNode instanceof ScalarNode) || !Tag.STR.equals(keyNode.getTag())) {
                        throw bad(path, keyNode, "映射键必须是 string");
                    }
                    String key = ((ScalarNode) keyNode).getValue();
                    String child = ConfigCodecs.child(path, key);
                    // A duplicate key is reported at its own child path.
                    if (result.containsKey(key)) {
                        throw bad(child, keyNode, "重复映射键");
                    }
                    result.put(key, readNode(tuple.getValueNode(), child, active));
                }
                return Collections.unmodifiableMap(result);
            }
            if (node instanceof SequenceNode) {
                if (!Tag.SEQ.equals(node.getTag())) {
                    throw bad(path, node, "不支持 YAML tag: " + node.getTag());
                }
                List<Object> result = new ArrayList<Object>();
                List<Node> input = ((SequenceNode) node).getValue();
                for (int i = 0; i < input.size(); i++) {
                    result.add(readNode(input.get(i), path + "[" + i + "]", active));
                }
                return Collections.unmodifiableList(result);
            }
            if (!(node instanceof ScalarNode)) {
                throw bad(path, node, "不支持的 YAML 节点");
            }
            String value = ((ScalarNode) node).getValue();
            Tag tag = node.getTag();
            if (Tag.STR.equals(tag)) {
                return value;
            }
            if (Tag.NULL.equals(tag)) {
                return null;
            }
            if (Tag.BOOL.equals(tag)) {
                // Only true and false, in any letter case, are accepted; any other spelling the
                // resolver tagged as bool is rejected.
                if ("true".equalsIgnoreCase(value)) {
                    return Boolean.TRUE;
                }
                if ("false".equalsIgnoreCase(value)) {
                    return Boolean.FALSE;
                }
                throw bad(path, node, "boolean 必须是 true 或 false");
            }
            try {
                if (Tag.INT.equals(tag)) {
                    return integer(value);
                }
                if (Tag.FLOAT.equals(tag)) {
                    // Underscores are dropped first; .inf and .nan are not BigDecimal syntax, so
                    // they reach the NumberFormatException branch.
                    BigDecimal number = new BigDecimal(value.replace("_", ""));
                    // Rejects values outside double range in both directions: 1e400 turns into
                    // Infinity, and 1e-400 turns into 0.0 while its signum is 1.
                    if (!Double.isFinite(number.doubleValue())
                            || (number.doubleValue() == 0.0D && number.signum() != 0)) {
                        throw bad(path, node, "浮点数超出 Double 范围");
                    }
                    return number;
                }
            } catch (NumberFormatException e) {
                throw bad(path, node, "非法或非有限数值: " + value);
            }
            // Scalar tags not handled above, such as timestamp or binary, end here.
            throw bad(path, node, "不支持 YAML tag: " + tag);
        } finally {
            active.remove(node);
        }
    }

    /**
     * Sign first, then 0x hex, 0b binary or leading-0 octal, underscores ignored: "0x1F" gives 31,
     * "-0b101" gives -5, "017" gives 15, and "0" stays decimal because the octal branch needs a
     * second character. A bare sign leaves an empty string, so BigInteger throws
     * NumberFormatException, which readNode reports with a position.
     */
    private static BigInteger integer(String text) {
        String value = text.replace("_", "");
        boolean negative = value.startsWith("-");
        if (negative || value.startsWith("+")) {
            value = value.substring(1);
        }
        int radix = 10;
        if (value.startsWith("0x")) {
            radix = 16;
            value = value.substring(2);
        } else if (value.startsWith("0b")) {
            radix = 2;
            value = value.substring(2);
        } else if (value.length() > 1 && value.startsWith("0")) {
            radix = 8;
            value = value.substring(1);
        }
        BigInteger result = new BigInteger(value, radix);
        return negative ? result.negate() : result;
    }

    /**
     * 将对象树合并回旧 AST 的副本并输出；新映射键按结构化路径取注释。
     */
    void write(Map<String, Object> values, Map<String, String> comments, Writer writer) {
        // The copy is wrapped in a second document whose constructor rechecks it, so this
        // document's nodes and locations stay as loaded.
        YamlDocument output = new YamlDocument((MappingNode) copy(root), source);
        // comments is consulted only for keys absent from the old tree; existing keys keep the
        // comments already on their nodes.
        Node merged = output.merge(output.root, values, "", comments);
        DumperOptions options = new DumperOptions();
        options.setProcessComments(true);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Non-ASCII characters are written as they are rather than escaped.
        options.setAllowUnicode(true);
        new Yaml(options).serialize(merged, writer);
    }

    /**
     * Each visit makes a new node, so a node shared through an alias becomes a separate copy at
     * each place. Scalars are rebuilt without marks, and every comment list becomes a new list
     * that still shares its CommentLine objects.
     */
    private static Node copy(Node node) {
        Node result;
        if (node instanceof MappingNode) {
            List<NodeTuple> tuples = new ArrayList<NodeTuple>();
            for (NodeTuple tuple : ((MappingNode) node).getValue()) {
                tuples.add(new NodeTuple(copy(tuple.getKeyNode()), copy(tuple.getValueNode())));
            }
            result = new MappingNode(node.getTag(), tuples, ((MappingNode) node).getFlowStyle());
        } else if (node instanceof SequenceNode) {
            List<Node> children = new ArrayList<Node>();
            for (Node child : ((SequenceNode) node).getValue()) {
                children.add(copy(child));
            }
            result = new SequenceNode(node.getTag(), children, ((SequenceNode) node).getFlowStyle());
        } else {
            ScalarNode scalar = (ScalarNode) node;
            result = new ScalarNode(node.getTag(), scalar.getValue(), null, null, scalar.getScalarStyle());
        }
        result.setBlockComments(node.getBlockComments() == null ? null
                : new ArrayList<CommentLine>(node.getBlockComments()));
        result.setInLineComments(node.getInLineComments() == null ? null
                : new ArrayList<CommentLine>(node.getInLineComments()));
        result.setEndComments(node.getEndComments() == null ? null
                : new ArrayList<CommentLine>(node.getEndComments()));
        return result;
    }

    private static MappingNode mapping() {
        return new MappingNode(Tag.MAP, new ArrayList<NodeTuple>(), DumperOptions.FlowStyle.BLOCK);
    }

    private static ScalarNode scalar(Tag tag, String value) {
        return new ScalarNode(tag, value, null, null, DumperOptions.ScalarStyle.PLAIN);
    }

    /**
     * Dispatches on the Java type of value; when a new node replaces an old one, the old node's
     * comments move to it. A null old means a fresh node with nothing to inherit.
     */
    private Node merge(Node old, Object value, String path, Map<String, String> comments) {
        Node result;
        if (value instanceof Map<?, ?>) {
            result = mergeMapping(old, (Map<?, ?>) value, path, comments);
        } else if (value instanceof List<?>) {
            result = mergeSequence(old, (List<?>) value, path, comments);
        } else {
            result = mergeScalar(old, value, path);
        }
        if (old != null && old != result) {
            inheritComments(old, result);
        }
        return result;
    }

    private Node mergeMapping(Node old, Map<?, ?> value, String path, Map<String, String> comments) {
        // An old node of another kind is replaced by an empty mapping, so every key is then
        // treated as new.
        MappingNode node = old instanceof MappingNode ? (MappingNode) old : mapping();
        Map<String, NodeTuple> previous = new LinkedHashMap<String, NodeTuple>();
        for (NodeTuple tuple : node.getValue()) {
            previous.put(((ScalarNode) tuple.getKeyNode()).getValue(), tuple);
        }
        List<NodeTuple> next = new ArrayList<NodeTuple>();
        // Output order follows values; old keys absent from values are dropped together with their
        // comments.
        for (Map.Entry<?, ?> entry : value.entrySet()) {
            if (!(entry.getKey() instanceof String)) {
                throw new ConfigException(path, "codec 输出映射键必须是 string");
            }
            String key = (String) entry.getKey();
            String child = ConfigCodecs.child(path, key);
            NodeTuple tuple = previous.get(key);
            // An existing key node is reused, keeping its comments and quoting; a new key gets a
            // plain string scalar plus any comment registered for its child path.
            Node keyNode = tuple == null ? scalar(Tag.STR, key) : tuple.getKeyNode();
            Node childNode = merge(tuple == null ? null : tuple.getValueNode(), entry.getValue(), child, comments);
            if (tuple == null) {
                addComment(keyNode, comments.get(child));
            }
            next.add(new NodeTuple(keyNode, childNode));
        }
        // The old node is returned only when every tuple holds the identical key and value nodes
        // in order, its style survives collectionStyle, and it is not a block collection with
        // inline comments; that case is rebuilt so merge's inheritComments turns those comments
        // into block comments.
        boolean unchanged = next.size() == node.getValue().size();
        for (int i = 0; unchanged && i < next.size(); i++) {
            unchanged = next.get(i).getKeyNode() == node.getValue().get(i).getKeyNode()
                    && next.get(i).getValueNode() == node.getValue().get(i).getValueNode();
        }
        DumperOptions.FlowStyle style = collectionStyle(node, node.getFlowStyle());
        return unchanged && style == node.getFlowStyle()
                && (style != DumperOptions.FlowStyle.BLOCK || !hasInlineComments(node))
                ? node : new MappingNode(Tag.MAP, next, style);
    }

    private Node mergeSequence(Node old, List<?> input, String path, Map<String, String> comments) {
        SequenceNode node = old instanceof SequenceNode ? (SequenceNode) old
                : new SequenceNode(Tag.SEQ, new ArrayList<Node>(), DumperOptions.FlowStyle.BLOCK);
        List<Node> next = new ArrayList<Node>();
        // Elements match by index: old [a, b, c] against new [a, x] reuses a, merges x against b
        // and drops c.
        for (int i = 0; i < input.size(); i++) {
            next.add(merge(i < node.getValue().size() ? node.getValue().get(i) : null,
                    input.get(i), path + "[" + i + "]", comments));
        }
        boolean unchanged = next.size() == node.getValue().size();
        for (int i = 0; unchanged && i < next.size(); i++) {
            unchanged = next.get(i) == node.getValue().get(i);
        }
        DumperOptions.FlowStyle style = collectionStyle(node, node.getFlowStyle());
        return unchanged && style == node.getFlowStyle()
                && (style != DumperOptions.FlowStyle.BLOCK || !hasInlineComments(node))
                ? node : new SequenceNode(Tag.SEQ, next, style);
    }

    private Node mergeScalar(Node old, Object value, String path) {
        Tag tag;
        String text;
        if (value == null) {
            tag = Tag.NULL;
            text = "null";
        } else if (value instanceof String) {
            tag = Tag.STR;
            text = (String) value;
        } else if (value instanceof Boolean) {
            tag = Tag.BOOL;
            text = value.toString();
        } else if (value instanceof Integer || value instanceof Long || value instanceof BigInteger) {
            tag = Tag.INT;
            text = value.toString();
        } else if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            // NaN and infinities are rejected; a BigDecimal beyond double range also fails because
            // its doubleValue is infinite.
            if (!Double.isFinite(((Number) value).doubleValue())) {
                throw new ConfigException(path, "codec 输出非有限数值");
            }
            tag = Tag.FLOAT;
            text = value.toString();
        } else {
            throw new ConfigException(path, "codec 输出不支持的对象树类型: " + value.getClass().getName());
        }
        // An old scalar with the same tag and an equivalent value is kept with its spelling and
        // quoting: old 1.50 against a new Double 1.5 compares equal and stays 1.50.
        return old instanceof ScalarNode && tag.equals(old.getTag()) && equivalent(old, value)
                ? old : scalar(tag, text);
    }

    private static DumperOptions.FlowStyle collectionStyle(Node node, DumperOptions.FlowStyle style) {
        // A flow collection carrying any comment switches to block style; one without comments
        // keeps flow.
        return style == DumperOptions.FlowStyle.FLOW && hasComments(node)
                ? DumperOptions.FlowStyle.BLOCK : style;
    }

    private static void inheritComments(Node old, Node result) {
        // Comment lists move by reference, not as copies.
        result.setBlockComments(old.getBlockComments());
        result.setInLineComments(old.getInLineComments());
        result.setEndComments(old.getEndComments());
        boolean blockContainer = result instanceof MappingNode
                && ((MappingNode) result).getFlowStyle() == DumperOptions.FlowStyle.BLOCK
                || result instanceof SequenceNode
                && ((SequenceNode) result).getFlowStyle() == DumperOptions.FlowStyle.BLOCK;
        // For a block collection, each inline comment becomes a block comment placed after any
        // existing block comments, and the inline list is emptied.
        if (blockContainer && hasInlineComments(old)) {
            List<CommentLine> nearby = new ArrayList<CommentLine>();
            if (old.getBlockComments() != null) {
                nearby.addAll(old.getBlockComments());
            }
            for (CommentLine comment : old.getInLineComments()) {
                nearby.add(new CommentLine(comment.getStartMark(), comment.getEndMark(),
                        comment.getValue(), CommentType.BLOCK));
            }
            result.setBlockComments(nearby);
            result.setInLineComments(Collections.<CommentLine>emptyList());
        }
    }

    private static boolean hasInlineComments(Node node) {
        return node.getInLineComments() != null && !node.getInLineComments().isEmpty();
    }

    private static boolean hasComments(Node node) {
        return node.getBlockComments() != null && !node.getBlockComments().isEmpty()
                || node.getInLineComments() != null && !node.getInLineComments().isEmpty()
                || node.getEndComments() != null && !node.getEndComments().isEmpty();
    }

    private boolean equivalent(Node node, Object value) {
        // Decodes the old scalar with the loading rules; numbers compare through BigDecimal, so
        // Integer 31 equals BigInteger 31 and 1.0 equals 1.00.
        Object previous = readNode(node, "", Collections.newSetFromMap(
                new IdentityHashMap<Node, Boolean>()));
        if (previous instanceof Number && value instanceof Number) {
            return new BigDecimal(previous.toString()).compareTo(
                    new BigDecimal(value.toString())) == 0;
        }
        return Objects.equals(previous, value);
    }

    private static void addComment(Node node, String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        List<CommentLine> lines = new ArrayList<CommentLine>();
        // The limit of -1 keeps empty lines, including a trailing one: "a", newline, "b", newline
        // yields a, b and an empty line. Each line gets a leading space so it stands apart from
        // the comment marker.
        for (String line : text.split("\n", -1)) {
            lines.add(new CommentLine(null, null, " " + line, CommentType.BLOCK));
        }
        // Replaces any block comments already on the node; only new key nodes reach this call.
        node.setBlockComments(lines);
    }
}
