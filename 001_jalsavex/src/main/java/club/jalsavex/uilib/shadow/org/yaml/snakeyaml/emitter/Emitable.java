/*
 * Single-method sink that takes events one at a time and may throw IOException.
 */
package club.jalsavex.uilib.shadow.org.yaml.snakeyaml.emitter;

import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.events.Event;

import java.io.IOException;

public interface Emitable {

    void emit(Event event) throws IOException;
}
