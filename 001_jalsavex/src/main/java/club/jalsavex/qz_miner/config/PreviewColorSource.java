/*
 * Binds each preview color source to the string the config stores. ids() returns a new array in
 * declaration order, builtin then config, and builtin is the default QzMinerConfigDefaults gives.
 */
package club.jalsavex.qz_miner.config;

/** Preview color source, as written in client.clientPreviewColorSource. */
public enum PreviewColorSource {
    BUILTIN("builtin"),
    CONFIG("config");

    private final String id;

    PreviewColorSource(String id) {
        this.id = id;
    }

    /** The ids in declaration order; the config stores and compares them case-sensitively. */
    public static String[] ids() {
        PreviewColorSource[] values = values();
        String[] ids = new String[values.length];
        for (int i = 0; i < values.length; i++) ids[i] = values[i].id;
        return ids;
    }
}
