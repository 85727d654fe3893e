/*
 * Binds each distance-fade refresh mode to the string the config stores. ids() returns a new array
 * in declaration order timer, signal, gpu, with timer the default in QzMinerConfigDefaults.
 */
package club.jalsavex.qz_miner.config;

/** Distance fade refresh, as written in client.clientPreviewFadeMode. */
public enum PreviewFadeMode {
    TIMER("timer"),
    SIGNAL("signal"),
    GPU("gpu");

    private final String id;

    PreviewFadeMode(String id) {
        this.id = id;
    }

    /** The ids in declaration order; the config stores and compares them case-sensitively. */
    public static String[] ids() {
        PreviewFadeMode[] values = values();
        String[] ids = new String[values.length];
        for (int i = 0; i < values.length; i++) ids[i] = values[i].id;
        return ids;
    }
}
