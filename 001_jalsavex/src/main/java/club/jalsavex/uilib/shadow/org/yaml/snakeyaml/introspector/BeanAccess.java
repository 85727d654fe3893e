package club.jalsavex.uilib.shadow.org.yaml.snakeyaml.introspector;

/**
 * Introspection
 * 
 */
public enum BeanAccess {

    /**
     * Find bean access details using the JVM/JDK introspection mechanism
     * 
     * @see Class#getFields()
     * @see Class#getMethods()
     */
    DEFAULT,

    /**
     * Only use Fields for introspection (includes private fields)
     * 
     * @see Class#getDeclaredFields()
     */
    FIELD,

    /**
     * Only use 'property' methods for introspection (getters and setters)
     */
    PROPERTY
}
