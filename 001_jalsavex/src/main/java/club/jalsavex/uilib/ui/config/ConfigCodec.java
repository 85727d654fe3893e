/*
 * Converts config values of type T to and from a wire form, makes snapshots, and reports comments
 * keyed by path, which are empty unless overridden and by default the same for every value.
 */
package club.jalsavex.uilib.ui.config;

import java.util.Collections;
import java.util.Map;

public interface ConfigCodec<T> {
    T read(Object wire, String path);
    Object write(T value);
    T snapshot(T value);

    default Map<String, String> comments() {
        return Collections.emptyMap();
    }

    default Map<String, String> comments(T value) { return comments(); }
}
