// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class RegistryNamespaced {
    private final Map<String, Object> objects = new LinkedHashMap<>();

    /** Adds an object under its name; used by the stand-in host when it sets up its items. */
    public void register(String name, Object object) { objects.put(name, object); }

    public Object func_82594_a(String name) { return objects.get(name); }
}
