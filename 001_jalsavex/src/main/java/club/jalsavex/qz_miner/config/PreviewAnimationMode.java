/*
 * Binds each preview animation mode to the exact string the config stores. ids() builds a new
 * array of those strings on each call, in declaration order off, flow, wave, and off is the
 * default QzMinerConfigDefaults gives.
 */
package club.jalsavex.qz_miner.config;

/** Preview animation, as written in client.clientPreviewAnimation. */
public enum PreviewAnimationMode {
    OFF("off"),
    FLOW("flow"),
    WAVE("wave");

    private final String id;

    PreviewAnimationMode(String id) {
        this.id = id;
    }

    /** The ids in declaration order; the config stores and compares them case-sensitively. */
    public static String[] ids() {
        PreviewAnimationMode[] values = values();
        String[] ids = new String[values.length];
        for (int i = 0; i < values.length; i++) ids[i] = values[i].id;
        return ids;
    }
}
