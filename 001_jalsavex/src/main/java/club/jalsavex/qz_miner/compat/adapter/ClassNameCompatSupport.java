/*
 * Resolves classes by name without running their static initializers. It also checks whether a
 * runtime type or any of its superclasses has a given name. Lookup failures become null or
 * UNRESOLVED, so callers can probe optional classes without catching exceptions themselves.
 */
package club.jalsavex.qz_miner.compat.adapter;

public final class ClassNameCompatSupport {

    private ClassNameCompatSupport() {
    }

    public static boolean isClassPresent(String className) {
        return resolveClass(className) != null;
    }

    public static Class<?> resolveClass(String className) {
        if (className == null || className.isEmpty()) {
            return null;
        }
        try {
            // Passing false skips static initialization; the lookup uses only this class's own
            // loader.
            return Class.forName(className, false, ClassNameCompatSupport.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError | SecurityException ignored) {
            return null;
        }
    }

    public static boolean isInstance(Class<?> type, Object instance) {
        return type != null && instance != null && type.isInstance(instance);
    }

    public static HierarchyMatch matchesHierarchyName(Class<?> runtimeType, String expectedClassName) {
        if (runtimeType == null || expectedClassName == null || expectedClassName.isEmpty()) {
            return HierarchyMatch.UNRESOLVED;
        }
        Class<?> current = runtimeType;
        try {
            // Only the superclass chain is walked, so a name that belongs to an interface never
            // matches.
            while (current != null) {
                if (expectedClassName.equals(current.getName())) {
                    return HierarchyMatch.MATCH;
                }
                current = current.getSuperclass();
            }
            return HierarchyMatch.NO_MATCH;
        } catch (SecurityException | LinkageError ignored) {
            return HierarchyMatch.UNRESOLVED;
        }
    }

    public enum HierarchyMatch {
        MATCH,
        NO_MATCH,
        UNRESOLVED
    }
}
