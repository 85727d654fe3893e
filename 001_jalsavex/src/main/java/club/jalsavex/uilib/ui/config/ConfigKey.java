/*
 * Declares one typed setting: a dotted path name, the codec that reads, writes and snapshots its
 * value, a default, and a validator. checked is the gate every value passes through. It snapshots
 * the value through the codec, tests the snapshot, and reports each failure as a ConfigException
 * whose path lies under this key's name. The default passes through checked in the constructor, so
 * a bad default fails at declaration.
 */
package club.jalsavex.uilib.ui.config;

import java.util.Objects;
import java.util.function.Predicate;

/** 单个配置项声明。 */
public final class ConfigKey<T>{
    private final String name;
    private final ConfigCodec<T> codec;
    private final T defaultValue;
    private final Predicate<? super T> validator;
    /**
     * The only mutable field. It is set through withComment after construction, and null means no
     * comment line.
     */
    private String comment;

    public ConfigKey(final String name, final ConfigCodec<T> codec, final T defaultValue, final Predicate<? super T> validator){
        this.name = Objects.requireNonNull(name, "name");
        if (name.isEmpty() || !name.equals(name.trim())) throw new IllegalArgumentException("非法配置键: " + name);
        // Limit -1 keeps trailing empty segments, so names like "a." and "a..b" are rejected as
        // well.
        for (final String segment : name.split("\\.", -1)){
            if (segment.isEmpty()) throw new IllegalArgumentException("非法配置路径: " + name);
        }
        this.codec = Objects.requireNonNull(codec, "codec");
        this.validator = Objects.requireNonNull(validator, "validator");
        // Runs last because checked needs codec and validator. A default that fails validation
        // makes construction throw.
        this.defaultValue = checked(defaultValue);
    }

    public ConfigKey(final String name, final ConfigCodec<T> codec, final T defaultValue){
        this(name, codec, defaultValue, value -> true);
    }

    public String name(){
        return name;
    }
    public ConfigCodec<T> codec(){
        return codec;
    }
    public T defaultValue(){
        return defaultValue;
    }

    /** 键本身只声明一条 YAML 行注释；子项注释来自 codec。 */
    public ConfigKey<T> withComment(final String comment){
        this.comment = Objects.requireNonNull(comment, "comment");
        return this;
    }

    public String comment(){
        return comment;
    }

    T checked(final T value){
        try{
            final T frozen = codec.snapshot(value);
            if (!validator.test(frozen)) throw new ConfigException(name, "校验不通过");
            return frozen;
        } catch (final ConfigException failure){
            final String path = failure.path();
            // Paths already under this key, such as "font", "font.size" or "font[0]" for key
            // "font", are rethrown as they are. Any other path is put under the key name with
            // ConfigCodecs.child.
            if (path.equals(name) || path.startsWith(name + ".") || path.startsWith(name + "[")) throw failure;
            throw new ConfigException(ConfigCodecs.child(name, path), failure.getMessage(), failure);
        } catch (final RuntimeException failure){
            throw new ConfigException(name, failure.getMessage(), failure);
        }
    }

    T read(final Object tree){
        return checked(codec.read(tree, name));
    }
}
