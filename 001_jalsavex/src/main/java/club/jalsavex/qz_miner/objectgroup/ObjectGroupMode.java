/*
 * Binds each object-group mode to the string stored in a group's modes list. ids() returns a new
 * array in declaration order chain, area, special, interact, and chain is the mode the default
 * groups use.
 */
package club.jalsavex.qz_miner.objectgroup;

/** Modes an object group applies to, as written in the "modes" list of client.objectGroups. */
public enum ObjectGroupMode {
    CHAIN("chain"),
    AREA("area"),
    SPECIAL("special"),
    INTERACT("interact");

    private final String id;

    ObjectGroupMode(String id) {
        this.id = id;
    }

    /** The ids in declaration order; the config stores and compares them case-sensitively. */
    public static String[] ids() {
        ObjectGroupMode[] values = values();
        String[] ids = new String[values.length];
        for (int i = 0; i < values.length; i++) ids[i] = values[i].id;
        return ids;
    }
}
