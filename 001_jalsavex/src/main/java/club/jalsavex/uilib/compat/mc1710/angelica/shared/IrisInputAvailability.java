/*
 * Builds Iris InputAvailability values from texture and lightmap flags, choosing at construction
 * between a static of(boolean, boolean) factory when the type is an enum and a (boolean, boolean)
 * constructor otherwise.
 */
package club.jalsavex.uilib.compat.mc1710.angelica.shared;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/** Reflective adapter for Iris InputAvailability as an enum factory or a class constructor. */
final class IrisInputAvailability {
    private final Constructor<?> constructor;
    private final Method factory;

    IrisInputAvailability(Class<?> type) throws ReflectiveOperationException {
        if (type.isEnum()) {
            factory = type.getMethod("of", boolean.class, boolean.class);
            constructor = null;
        } else {
            constructor = type.getConstructor(boolean.class, boolean.class);
            factory = null;
        }
    }

    /**
     * Exactly one of factory and constructor is non-null; the flags are passed in texture,
     * lightmap order.
     */
    Object create(boolean texture, boolean lightmap) throws ReflectiveOperationException {
        return factory != null
                ? factory.invoke(null, texture, lightmap)
                : constructor.newInstance(texture, lightmap);
    }
}
