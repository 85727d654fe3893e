/*
 * Binds each preview level-of-detail mode to the string the config stores. ids() returns a new
 * array in declaration order, off then auto, and off is the default QzMinerConfigDefaults gives.
 */
package club.jalsavex.qz_miner.config;

/** Preview level of detail, as written in client.clientPreviewLod. */
public enum PreviewLodMode {
    OFF("off"),
    AUTO("auto");

    private final String id;

    PreviewLodMode(String id) {
        this.id = id;
    }

    /** The ids in declaration order; the config stores and compares them case-sensitively. */
    public static String[] ids() {
        PreviewLodMode[] values = values();
        String[] ids = new String[values.length];
        for (int i = 0; i < values.length; i++) ids[i] = values[i].id;
        return ids;
    }
}
