/*
 * Emitter error type that only passes its message up to YAMLException; the fixed serialVersionUID
 * pins its serialized form.
 */
package club.jalsavex.uilib.shadow.org.yaml.snakeyaml.emitter;

import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.error.YAMLException;

public class EmitterException extends YAMLException {
    private static final long serialVersionUID = -8280070025452995908L;

    public EmitterException(String msg) {
        super(msg);
    }
}
