/*
 * YAMLException subtype that carries only a message and no other state.
 */
package club.jalsavex.uilib.shadow.org.yaml.snakeyaml.error;

public class MissingEnvironmentVariableException extends YAMLException {
    public MissingEnvironmentVariableException(String message) {
        super(message);
    }
}
