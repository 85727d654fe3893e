/*
 * Serializer error type that only passes its message up to YAMLException; the fixed
 * serialVersionUID keeps its serialized form stable.
 */
package club.jalsavex.uilib.shadow.org.yaml.snakeyaml.serializer;

import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.error.YAMLException;

public class SerializerException extends YAMLException {
    private static final long serialVersionUID = 2632638197498912433L;

    public SerializerException(String message) {
        super(message);
    }

}
