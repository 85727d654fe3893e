/*
 * Converts a flat java.util.Properties into one value per schema key, as a one-time migration.
 * Each key is read by its full name, and a missing property gives the checked default. Every
 * property used is recorded, so read can reject any that are left over. Only the string, boolean
 * and string-list codecs have a properties form. Lists use name.count plus name.0, name.1 and so
 * on, and a key with any other codec fails if its property is present. Raw values then go through
 * the key's read, so the codec and validator still apply.
 */
package club.jalsavex.uilib.ui.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/** 将旧 .properties 转换为按完整路径逐键存在的单次迁移视图。 */
final class LegacyProperties{
    private LegacyProperties(){}

    static Map<ConfigKey<?> , Object> read(final ConfigSchema schema, final Properties input){
        final Set<String> consumed = new HashSet<String>();
        final Map<ConfigKey<?> , Object> values = new LinkedHashMap<ConfigKey<?> , Object>();
        for (final ConfigKey<?> key : schema.keys()) values.put(key, readKey(key, input, consumed));
        // Runs after all keys are read, so a property that no key claimed, such as a misspelled
        // name, is reported under its own name.
        for (final String property : input.stringPropertyNames()){
            if (!consumed.contains(property)) throw new ConfigException(property, "未知旧 Properties 配置键");
        }
        return values;
    }

    private static <T> T readKey(final ConfigKey<T> key, final Properties input, final Set<String> consumed){
        final String name = key.name();
        final ConfigCodec<T> codec = key.codec();
        final Object value;
        // Codecs are compared by identity with the shared constants, so a separately built codec
        // of the same kind falls to the else branch.
        if (codec == ConfigCodecs.STRING_LIST){
            final String countText = input.getProperty(name + ".count");
            final List<String> properties = new ArrayList<String>();
            // Gathers the name itself and everything under "name.", count included. For "hosts"
            // that could be "hosts.count", "hosts.0" and "hosts.1".
            for (final String property : input.stringPropertyNames()){
                if (property.equals(name) || property.startsWith(name + ".")) properties.add(property);
            }
            if (countText == null){
                // With no count and no related properties, the list is absent and the default
                // applies. Items without a count are an error.
                if (properties.isEmpty()) return key.checked(key.defaultValue());
                throw new ConfigException(name, "列表缺少 count: " + properties.get(0));
            }
            final int count;
            try{
                count = Integer.parseInt(countText);
            } catch (final NumberFormatException failure){
                throw new ConfigException(name, "非法列表 count: " + countText, failure);
            }
            // Comparing against toString rejects forms that parseInt accepts, such as "+2" or
            // "02".
            if (count < 0 || !Integer.toString(count).equals(countText))
                throw new ConfigException(name, "非法列表 count: " + countText);
            int actual = 0;
            for (final String property : properties){
                // Every related property is marked consumed, so none is reported again as unknown.
                consumed.add(property);
                if (property.equals(name + ".count")) continue;
                if (property.equals(name)) throw new ConfigException(name, "非法列表项: " + property);
                final String indexText = property.substring(name.length() + 1);
                final int index;
                try{
                    index = Integer.parseInt(indexText);
                } catch (final NumberFormatException failure){
                    throw new ConfigException(name, "非法列表项: " + property, failure);
                }
                // Each index must be canonical and below count, and property names are unique. So
                // actual equals count only when every index from 0 to count-1 is present; count=2
                // with hosts.0 and hosts.2 fails on 2.
                if (index < 0 || index >= count || !Integer.toString(index).equals(indexText))
                    throw new ConfigException(name, "非法列表项: " + property);
                actual++;
            }
            if (actual != count) throw new ConfigException(name, "列表条目数不符: " + name + ".count=" + countText);
            final List<String> items = new ArrayList<String>();
            // After these checks every name.i exists, so no item is null.
            for (int i = 0; i < count; i++) items.add(input.getProperty(name + "." + i));
            value = items;
        } else{
            final String text = input.getProperty(name);
            if (text == null) return key.checked(key.defaultValue());
            consumed.add(name);
            if (codec == ConfigCodecs.STRING){
                value = text;
            } else if (codec == ConfigCodecs.BOOLEAN){
                // Only the exact lowercase words are accepted, so "TRUE" or "yes" is rejected.
                if ("true".equals(text)) value = Boolean.TRUE;
                else if ("false".equals(text)) value = Boolean.FALSE;
                else throw new ConfigException(name, "boolean 必须是 true 或 false");
            } else{
                throw new ConfigException(name, "此声明没有旧 Properties 编码，不能迁移");
            }
        }
        // The raw string, Boolean or list goes through the codec's read and then checked, the same
        // path YAML values take.
        return key.read(value);
    }
}
