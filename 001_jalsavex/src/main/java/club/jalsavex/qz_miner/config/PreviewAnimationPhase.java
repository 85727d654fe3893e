/*
 * Binds each source of the preview animation phase to the string the config stores. ids() returns
 * a new array in declaration order, order then hash, and order is the default
 * QzMinerConfigDefaults gives.
 */
package club.jalsavex.qz_miner.config;

/** Source of the preview animation phase, as written in client.clientPreviewAnimationPhase. */
public enum PreviewAnimationPhase {
    ORDER("order"),
    HASH("hash");

    private final String id;

    PreviewAnimationPhase(String id) {
        this.id = id;
    }

    /** The ids in declaration order; the config stores and compares them case-sensitively. */
    public static String[] ids() {
        PreviewAnimationPhase[] values = values();
        String[] ids = new String[values.length];
        for (int i = 0; i < values.length; i++) ids[i] = values[i].id;
        return ids;
    }
}
