/*
 * Holds the declared keys in order and checks a parsed YAML tree against them. The constructor
 * rejects any key whose name equals another or where one name is a dotted prefix of the other.
 * Each path therefore either ends at exactly one key or branches toward others. checkTree walks
 * the tree recursively and accepts only entries that are a key, or a map on the way to one.
 */
package club.jalsavex.uilib.ui.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** 有序配置声明集合，也是允许的原始层级树的唯一来源。 */
public final class ConfigSchema{
    private final List<ConfigKey<?>> keys;

    private ConfigSchema(final ConfigKey<?>[] declarations){
        final List<ConfigKey<?>> copy = new ArrayList<ConfigKey<?>>();
        for (final ConfigKey<?> key : declarations){
            Objects.requireNonNull(key, "key");
            for (final ConfigKey<?> previous : copy){
                // For "ui" followed by "ui.size", the second key fails here, since one value
                // cannot be both a leaf and a map. "ui.size" and "ui.sizes" can coexist because
                // the prefix check includes the dot.
                if (previous.name().equals(key.name()) || previous.name().startsWith(key.name() + ".")
                        || key.name().startsWith(previous.name() + ".")){
                    throw new IllegalArgumentException("配置路径冲突: " + previous.name() + " / " + key.name());
                }
            }
            copy.add(key);
        }
        keys = Collections.unmodifiableList(copy);
    }

    public static ConfigSchema of(final ConfigKey<?>... keys){
        return new ConfigSchema(Objects.requireNonNull(keys, "keys"));
    }

    public List<ConfigKey<?>> keys(){
        return keys;
    }

    void checkTree(final Map<String, Object> tree){
        checkBranch(tree, "");
    }

    private void checkBranch(final Map<?, ?> tree, final String parent){
        for (final Map.Entry<?, ?> entry : tree.entrySet()){
            final String segment = String.valueOf(entry.getKey());
            final String path = ConfigCodecs.child(parent, segment);
            // Dotted literal keys are refused so every path is written as nested maps, which is
            // what decodeKey's segment walk expects.
            if (segment.indexOf('.') >= 0)
                throw new ConfigException(path, "声明路径必须使用嵌套 YAML 映射，不能使用点分字面键");
            boolean exact = false;
            boolean branch = false;
            for (final ConfigKey<?> key : keys){
                exact |= key.name().equals(path);
                branch |= key.name().startsWith(path + ".");
            }
            // An exact key's value is left to its codec; no type check happens here.
            if (exact) continue;
            if (!branch) throw new ConfigException(path, "未知配置字段");
            // Only branch entries are required to be maps. A scalar where a branch is expected
            // fails before recursion.
            if (!(entry.getValue() instanceof Map)) throw new ConfigException(path, "需要对象映射");
            checkBranch((Map<?, ?>) entry.getValue(), path);
        }
    }
}
