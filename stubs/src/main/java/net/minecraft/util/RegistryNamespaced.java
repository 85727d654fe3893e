// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class RegistryNamespaced {
    private final Map<String, Object> objects = new LinkedHashMap<>();

    /** Adds an object under its name; used by the stand-in host when it sets up its blocks and items. */
    public void register(String name, Object object) { objects.put(name, object); }

    /**
     * Looks the name up exactly; Minecraft first prefixes "minecraft:" to a name without a colon.
     */
    public Object func_82594_a(String name) { return objects.get(name); }

    /** The name the object is registered under, or null. */
    public String func_148750_c(Object object) {
        for (Map.Entry<String, Object> entry : objects.entrySet()) if (entry.getValue() == object) return entry.getKey();
        return null;
    }
}
