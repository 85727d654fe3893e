package club.jalsavex.uilib.shadow.org.yaml.snakeyaml.emitter;

import java.io.IOException;

/**
 * A simple state for delayed expectation.
 */
interface EmitterState {

    /**
     * Runs the step this state was waiting for; output failures propagate as IOException.
     */
    void expect() throws IOException;
}
