/*
 * Binds each preview render backend to the string the config stores. ids() returns a new array in
 * declaration order auto, shader, legacy, with auto the default in QzMinerConfigDefaults.
 */
package club.jalsavex.qz_miner.config;

/** Preview render backend, as written in client.clientPreviewRenderBackend. */
public enum PreviewRenderBackend {
    AUTO("auto"),
    SHADER("shader"),
    LEGACY("legacy");

    private final String id;

    PreviewRenderBackend(String id) {
        this.id = id;
    }

    /** The ids in declaration order; the config stores and compares them case-sensitively. */
    public static String[] ids() {
        PreviewRenderBackend[] values = values();
        String[] ids = new String[values.length];
        for (int i = 0; i < values.length; i++) ids[i] = values[i].id;
        return ids;
    }
}
