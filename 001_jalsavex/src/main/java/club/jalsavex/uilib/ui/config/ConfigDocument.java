/*
 * Holds one immutable set of typed values, one per schema key, together with the YAML
 * representation those values came from. Reading parses YAML, has the schema reject unknown or
 * malformed paths, then decodes each key by walking its dotted name through nested maps. When a
 * segment is missing, the key's checked default is used instead. The legacy properties route
 * builds values through LegacyProperties and pairs them with an empty YAML document. withAll
 * returns a new document and leaves this one unchanged. encode rebuilds a nested tree and a
 * comment map in schema order and hands both to the kept YAML document for output.
 */
package club.jalsavex.uilib.ui.config;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/** 不可变配置文档；持有读取时的 YAML 表示。 */
public final class ConfigDocument{
    private final ConfigSchema schema;
    private final YamlDocument document;
    /**
     * Unmodifiable and in schema order. Every schema key is present, which lets get and withAll
     * reject undeclared keys by a simple containsKey.
     */
    private final Map<ConfigKey<?> , Object> values;

    ConfigDocument(final ConfigSchema schema, final YamlDocument document, final Map<ConfigKey<?> , Object> values){
        this.schema = Objects.requireNonNull(schema, "schema");
        this.document = Objects.requireNonNull(document, "document");
        // The map is copied before it is wrapped, so a caller who still holds the passed map
        // cannot change this document later.
        this.values = Collections.unmodifiableMap(new LinkedHashMap<ConfigKey<?> , Object>(values));
    }

    public static ConfigDocument defaults(final ConfigSchema schema){
        Objects.requireNonNull(schema, "schema");
        final Map<ConfigKey<?> , Object> values = new LinkedHashMap<ConfigKey<?> , Object>();
        // Defaults are stored as they are, because the ConfigKey constructor already ran them
        // through checked.
        for (final ConfigKey<?> key : schema.keys()) values.put(key, key.defaultValue());
        // No source text backs a default document, so a later encode starts from an empty YAML
        // representation.
        return new ConfigDocument(schema, YamlDocument.empty(), values);
    }

    public static ConfigDocument read(final ConfigSchema schema, final Path path) throws IOException{
        try (final Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)){
            return read(schema, reader, path.toString());
        }
    }

    public static ConfigDocument read(final ConfigSchema schema, final Reader reader, final String source) throws IOException{
        return decode(schema, YamlDocument.read(Objects.requireNonNull(reader, "reader"), Objects.requireNonNull(source, "source")));
    }

    static ConfigDocument decode(final ConfigSchema schema, final YamlDocument parsed){
        Objects.requireNonNull(schema, "schema");
        try{
            // The whole tree is checked before any value is decoded. Every branch on the way to a
            // key is therefore a map, which lets decodeKey cast without testing.
            schema.checkTree(parsed.tree());
            final Map<ConfigKey<?> , Object> values = new LinkedHashMap<ConfigKey<?> , Object>();
            for (final ConfigKey<?> key : schema.keys()) values.put(key, decodeKey(parsed.tree(), key));
            return new ConfigDocument(schema, parsed, values);
        } catch (final ConfigException failure){
            // Any ConfigException from checking or decoding is passed to parsed.locate, and its
            // result is thrown. No document is built.
            throw parsed.locate(failure);
        }
    }

    /**
     * Follows the key's dotted name one segment at a time. For key "a.b" and tree {a={c=1}},
     * segment "a" is found and "b" is missing, so the default is returned.
     */
    private static <T> T decodeKey(final Map<String, Object> tree, final ConfigKey<T> key){
        Object branch = tree;
        boolean present = true;
        for (final String segment : key.name().split("\\.")){
            final Map<?, ?> map = (Map<?, ?>) branch;
            if (!map.containsKey(segment)){
                present = false;
                break;
            }
            branch = map.get(segment);
        }
        // A missing path is not an error. The default goes through checked again, just as a read
        // value would.
        if (!present) return key.checked(key.defaultValue());
        try{
            return key.read(branch);
        } catch (final ConfigException failure){
            throw failure;
        } catch (final RuntimeException failure){
            throw new ConfigException(key.name(), failure.getMessage(), failure);
        }
    }

    /**
     * 旧 .properties 只能一次性迁移。加载时严格比较期望集合与文件集合，保存结果是
     * 全新 UTF-8 YAML，不保留或回写旧 .properties。
     */
    public static ConfigDocument readProperties(final ConfigSchema schema, final Path path) throws IOException{
        try (final Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)){
            return readProperties(schema, reader, path.toString());
        }
    }

    public static ConfigDocument readProperties(final ConfigSchema schema, final Reader reader, final String source) throws IOException{
        final Properties input = new Properties();
        // Properties.load parses JDK properties syntax; when a name repeats, the later value wins.
        input.load(Objects.requireNonNull(reader, "reader"));
        return decodeProperties(schema, input, Objects.requireNonNull(source, "source"));
    }

    static ConfigDocument decodeProperties(final ConfigSchema schema, final Properties input, final String source){
        try{
            // The result has no YAML representation, so a later write produces fresh YAML and the
            // properties text is never reproduced.
            return new ConfigDocument(schema, YamlDocument.empty(), LegacyProperties.read(schema, input));
        } catch (final ConfigException failure){
            // Keeps the failing path and prefixes the message with the source name.
            throw new ConfigException(failure.path(), source + ": " + failure.getMessage(), failure);
        }
    }

    public <T> T get(final ConfigKey<T> key){
        Objects.requireNonNull(key, "key");
        // ConfigKey does not override equals, so lookup is by instance. A separately built key
        // with the same name is rejected.
        if (!values.containsKey(key)) throw new IllegalArgumentException("未声明配置键: " + key.name());
        return cast(values.get(key));
    }

    /**
     * Copies the current values and checks each update through its key. The first undeclared key
     * or failing value throws and leaves this document as it was. The YAML representation carries
     * over unchanged.
     */
    public ConfigDocument withAll(final Map<ConfigKey<?> , ?> updates){
        Objects.requireNonNull(updates, "updates");
        final Map<ConfigKey<?> , Object> next = new LinkedHashMap<ConfigKey<?> , Object>(values);
        for (final Map.Entry<ConfigKey<?> , ?> update : updates.entrySet()){
            final ConfigKey<?> key = Objects.requireNonNull(update.getKey(), "key");
            if (!values.containsKey(key)) throw new IllegalArgumentException("未声明配置键: " + key.name());
            // The cast to T is erased at runtime, so a value of the wrong type only shows up
            // inside the codec snapshot or validator, where checked wraps runtime failures as
            // ConfigException.
            next.put(key, checked(key, update.getValue()));
        }
        return new ConfigDocument(schema, document, next);
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(final Object value){
        return (T) value;
    }

    /**
     * Binds the wildcard key to a type variable so the value can be handed to checked. The cast
     * verifies nothing.
     */
    @SuppressWarnings("unchecked")
    private static <T> T checked(final ConfigKey<?> key, final Object value){
        return ((ConfigKey<T>) key).checked((T) value);
    }

    public ConfigSchema schema(){
        return schema;
    }

    /**
     * Read by ConfigSession.publish, which keeps this representation for later saves.
     */
    YamlDocument representation(){
        return document;
    }
    Map<ConfigKey<?> , Object> values(){
        return values;
    }

    public void write(final Path path) throws IOException{
        // Encoding finishes before the file is opened, so an encoding failure throws without
        // creating or truncating the file.
        final String text = encode();
        try (final Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)){
            writer.write(text);
        }
    }

    public void write(final Writer writer) throws IOException{
        Objects.requireNonNull(writer, "writer").write(encode());
    }

    /**
     * Builds a fresh tree in schema order instead of editing the parsed one. For key
     * "ui.font.size" the tree becomes {ui={font={size=<codec output>}}}, and comments are keyed by
     * full dotted name.
     */
    String encode(){
        final Map<String, Object> tree = new LinkedHashMap<String, Object>();
        final Map<String, String> comments = new LinkedHashMap<String, String>();
        for (final ConfigKey<?> key : schema.keys()) encodeKey(tree, comments, key);
        final StringWriter content = new StringWriter();
        document.write(tree, comments, content);
        return content.toString();
    }

    private <T> void encodeKey(final Map<String, Object> tree, final Map<String, String> comments, final ConfigKey<T> key){
        // The stored value was already checked, so only the codec's write needs guarding here.
        final T value = get(key);
        final Object encoded;
        try{
            encoded = key.codec().write(value);
        } catch (final RuntimeException failure){
            throw new ConfigException(key.name(), failure.getMessage(), failure);
        }
        final String[] path = key.name().split("\\.");
        Map<String, Object> branch = tree;
        for (int i = 0; i < path.length - 1; i++){
            // Intermediate maps are created on first use and shared by keys with a common prefix.
            // The schema forbids a key being a prefix of another, so an existing child here is
            // always a map built in this loop.
            Object child = branch.get(path[i]);
            if (child == null){
                child = new LinkedHashMap<String, Object>();
                branch.put(path[i], child);
            }
            @SuppressWarnings("unchecked")
            final Map<String, Object> map = (Map<String, Object>) child;
            branch = map;
        }
        branch.put(path[path.length - 1], encoded);
        // A key's own comment is stored under its full name. Codec comments for sub-items go under
        // names built by ConfigCodecs.child, and a later put with the same name replaces an
        // earlier one.
        if (key.comment() != null) comments.put(key.name(), key.comment());
        for (final Map.Entry<String, String> description : key.codec().comments(value).entrySet()){
            comments.put(ConfigCodecs.child(key.name(), description.getKey()), description.getValue());
        }
    }
}
