/*
 * Binds each preview depth pass to the string the config stores, and ids() returns a new array in
 * declaration order. The ids are not the constant names: DEPTH_OPAQUE is stored as depthOpaque, so
 * name() cannot stand in for the id.
 */
package club.jalsavex.qz_miner.config;

/** Preview depth pass, as written in client.clientPreviewDepthMode. */
public enum PreviewDepthMode {
    XRAY("xray"),
    OCCLUDE("occlude"),
    OUTLINE("outline"),
    DEPTH_OPAQUE("depthOpaque");

    private final String id;

    PreviewDepthMode(String id) {
        this.id = id;
    }

    /** The ids in declaration order; the config stores and compares them case-sensitively. */
    public static String[] ids() {
        PreviewDepthMode[] values = values();
        String[] ids = new String[values.length];
        for (int i = 0; i < values.length; i++) ids[i] = values[i].id;
        return ids;
    }
}
