/*
 * Keeps the current values of one schema inside a ReactiveDomain and lets code read, subscribe to
 * and change them. Each key has an Entry whose signal only serves for notification: get reads the
 * signal, then returns the value from the shared values map. Writes are validated inside
 * domain.readOnly. They then replace the whole values map and, within one domain batch, push each
 * entry's current value to its signal. Loading and saving go through ConfigDocument, and the YAML
 * representation of the last published document is kept for the next save.
 */
package club.jalsavex.uilib.ui.config;

import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/** 单个文档的可变读取 / 写入 / 订阅会话。一次写入在一个批次内发布全部通知。 */
public final class ConfigSession{
    private final ReactiveDomain domain;
    private final ConfigSchema schema;
    private final Map<ConfigKey<?> , Entry<?>> entries = new LinkedHashMap<ConfigKey<?> , Entry<?>>();
    /**
     * Always an unmodifiable map holding every schema key. It is replaced whole and never edited,
     * so snapshot and readers see one consistent set.
     */
    private Map<ConfigKey<?> , Object> values;
    /**
     * Changes only when a ConfigDocument is published, so a load followed by a save writes through
     * the loaded representation.
     */
    private YamlDocument document = YamlDocument.empty();

    private final class Entry<T> implements ReadableSignal<T>{
        final ConfigKey<T> key;
        final Signal<T> notification;
        Entry(final ConfigKey<T> key){
            this.key = key;
            // Seeded with the default to match the initial values; publish later sets it to the
            // current value.
            notification = domain.signal(key.defaultValue());
        }
        @Override
        public T get(){
            // The signal's value is ignored; reading it only ties the caller to this entry, and
            // the returned value comes from values.
            notification.get();
            return value(key);
        }
        void publish(){notification.set(value(key));}
    }

    public ConfigSession(final ReactiveDomain domain, final ConfigSchema schema){
        this.domain = Objects.requireNonNull(domain, "domain");
        domain.checkAccess();
        this.schema = Objects.requireNonNull(schema, "schema");
        final Map<ConfigKey<?> , Object> initial = new LinkedHashMap<ConfigKey<?> , Object>();
        for (final ConfigKey<?> key : schema.keys()){
            initial.put(key, key.defaultValue());
            addEntry(key);
        }
        values = Collections.unmodifiableMap(initial);
    }

    private <T> void addEntry(final ConfigKey<T> key){entries.put(key, new Entry<T>(key));}

    @SuppressWarnings("unchecked")
    private <T> T value(final ConfigKey<T> key){return (T) values.get(key);}
    @SuppressWarnings("unchecked")
    private <T> Entry<T> entry(final ConfigKey<T> key){
        domain.checkAccess();
        Objects.requireNonNull(key, "key");
        final Entry<?> entry = entries.get(key);
        if (entry == null) throw new IllegalArgumentException("未声明配置键: " + key.name());
        return (Entry<T>) entry;
    }

    public <T> T get(final ConfigKey<T> key){return entry(key).get();}
    public <T> ReadableSignal<T> signal(final ConfigKey<T> key){return entry(key);}

    public <T> void set(final ConfigKey<T> key, final T value){
        domain.checkWrite();
        // Called only for its checks: that access is allowed and the key is declared.
        entry(key);
        // Runs the codec snapshot and validator inside domain.readOnly.
        final T next = domain.readOnly(() -> key.checked(value));
        // An equal value is a no-op: no map is copied and no notification goes out.
        if (Objects.equals(values.get(key), next)) return;
        final Map<ConfigKey<?> , Object> changed = new LinkedHashMap<ConfigKey<?> , Object>(values);
        changed.put(key, next);
        publish(changed);
    }

    public void setAll(final Map<ConfigKey<?> , ?> updates){
        domain.checkWrite();
        Objects.requireNonNull(updates, "updates");
        // Every update is checked before anything changes. The first failure throws and the
        // session keeps its old values.
        final Map<ConfigKey<?> , Object> changed = domain.readOnly(() -> {
            final Map<ConfigKey<?> , Object> next = new LinkedHashMap<ConfigKey<?> , Object>(values);
            for (final Map.Entry<ConfigKey<?> , ?> update : updates.entrySet()){
                entry(update.getKey());
                next.put(update.getKey(), checked(update.getKey(), update.getValue()));
            }
            return next;
        });
        publish(changed);
    }

    @SuppressWarnings("unchecked")
    private static <T> T checked(final ConfigKey<?> key, final Object value){
        return ((ConfigKey<T>) key).checked((T) value);
    }

    public ConfigSchema schema(){
        domain.checkAccess();
        return schema;
    }

    public ConfigDocument snapshot(){
        domain.checkAccess();
        return new ConfigDocument(schema, document, values);
    }

    public void publish(final ConfigDocument next){
        domain.checkWrite();
        Objects.requireNonNull(next, "document");
        // List equality compares keys in order and by instance, since ConfigKey uses identity
        // equality.
        if (!schema.keys().equals(next.schema().keys())) throw new IllegalArgumentException("配置文档声明与会话不一致");
        // The representation is replaced even when the values turn out equal and no notification
        // is sent.
        document = next.representation();
        publish(next.values());
    }

    /** 语义加载既是严格校验阶段，也是可见会话状态的单次替换；无法校验时不改动状态。 */
    public void load(final Path path) throws IOException{
        domain.checkWrite();
        try (final Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)){
            load(reader, path.toString());
        }
    }

    public void load(final Reader reader) throws IOException{load(reader, "<Reader>");}

    /** 在只读阶段完成语法、已知字段、类型与值校验，再发布结果。 */
    public void load(final Reader reader, final String source) throws IOException{
        domain.checkWrite();
        final YamlDocument parsed = YamlDocument.read(Objects.requireNonNull(reader, "reader"),
                Objects.requireNonNull(source, "source"));
        // Parsing happens outside readOnly, while decoding and validation happen inside it. A
        // failure in either throws before publish, so the session state is untouched.
        publish(domain.readOnly(() -> ConfigDocument.decode(schema, parsed)));
    }

    /** 只读取 JDK properties 语法，并接受这些语义值；旧文件不是保存源。 */
    public void loadProperties(final Path path) throws IOException{
        domain.checkWrite();
        try (final Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)){
            loadProperties(reader, path.toString());
        }
    }

    public void loadProperties(final Reader reader) throws IOException{
        loadProperties(reader, "<Properties Reader>");
    }

    private void loadProperties(final Reader reader, final String path) throws IOException{
        domain.checkWrite();
        final Properties input = new Properties();
        input.load(Objects.requireNonNull(reader, "reader"));
        // The decoded document has an empty representation, so the next save writes fresh YAML
        // instead of properties.
        publish(domain.readOnly(() -> ConfigDocument.decodeProperties(schema, input, path)));
    }

    private void publish(final Map<ConfigKey<?> , Object> next){
        // Equal maps stop here, so reloading identical content notifies no one.
        if (values.equals(next)) return;
        values = Collections.unmodifiableMap(new LinkedHashMap<ConfigKey<?> , Object>(next));
        // values is already replaced, so each entry publishes the new state. Every entry is set,
        // changed or not, inside a single batch.
        domain.batch(() -> {
            for (final Entry<?> entry : entries.values()) entry.publish();
        });
    }

    public void save(final Path path) throws IOException{
        domain.checkWrite();
        // Encoding finishes before the file is opened, so a failing codec leaves the existing file
        // untouched.
        final String content = domain.readOnly(() -> snapshot().encode());
        try (final Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)){
            writer.write(content);
        }
    }

    public void save(final Writer writer) throws IOException{
        domain.checkWrite();
        Objects.requireNonNull(writer, "writer").write(domain.readOnly(() -> snapshot().encode()));
    }
}
