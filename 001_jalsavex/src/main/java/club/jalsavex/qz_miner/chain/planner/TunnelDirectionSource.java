/*
 * Maps each direction source to the lowercase id that the config stores.
 */
package club.jalsavex.qz_miner.chain.planner;

/** Where the tunnel sub-mode takes its direction from, as written in client.tunnelDirectionSource. */
public enum TunnelDirectionSource {
    LOOK_DIRECTION("look_direction"),
    HIT_FACE("hit_face");

    private final String id;

    TunnelDirectionSource(String id) {
        this.id = id;
    }

    /** The ids in declaration order; the config stores and compares them case-sensitively. */
    public static String[] ids() {
        // Builds a fresh array on every call, so callers may change it; LOOK_DIRECTION comes
        // first.
        TunnelDirectionSource[] values = values();
        String[] ids = new String[values.length];
        for (int i = 0; i < values.length; i++) ids[i] = values[i].id;
        return ids;
    }
}
