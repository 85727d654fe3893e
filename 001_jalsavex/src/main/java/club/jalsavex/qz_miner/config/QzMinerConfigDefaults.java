/*
 * Holds the config defaults as plain constants and freshly built maps, so schema initialization
 * can read them without a cycle. Each preview string equals, case and all, the first id that its
 * Preview enum declares. objectGroups builds the default group list anew on every call, so one
 * caller's edits never reach another.
 */
package club.jalsavex.qz_miner.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Default values that the schema reads while it initializes. Nothing here may touch
 * QzMinerConfigSchema, or the two classes would wait on each other's static init.
 */
public final class QzMinerConfigDefaults {
    private QzMinerConfigDefaults() {}

    /** Allowed values of general.parallelBudgetMode; "deadline" is the default. */
    public static final List<String> PARALLEL_BUDGET_MODES = Collections.unmodifiableList(Arrays.asList("deadline", "slice"));

    public static final String CLIENT_PREVIEW_RENDER_BACKEND = "auto";
    public static final String CLIENT_PREVIEW_COLOR_SOURCE = "builtin";
    public static final String CLIENT_PREVIEW_DEPTH_MODE = "xray";
    public static final String CLIENT_PREVIEW_ANIMATION = "off";
    public static final String CLIENT_PREVIEW_ANIMATION_PHASE = "order";
    public static final String CLIENT_PREVIEW_FADE_MODE = "timer";
    public static final String CLIENT_PREVIEW_LOD = "off";

    /**
     * A fresh list on each call. Each group has an "id", the "modes" it applies to (empty means
     * every mode) and its "members" as selectors.
     */
    public static List<Map<String, Object>> objectGroups() {
        // The outer list and each group map are new and may be changed by the caller, but the
        // modes and members lists are singleton lists and reject changes.
        List<Map<String, Object>> groups = new ArrayList<>();
        groups.add(group("logs", Collections.singletonList("chain"), Collections.singletonList("ore:logWood")));
        groups.add(group("leaves", Collections.singletonList("chain"), Collections.singletonList("ore:treeLeaves")));
        return groups;
    }

    /**
     * LinkedHashMap keeps the keys in the order id, modes, members.
     */
    private static Map<String, Object> group(String id, List<String> modes, List<String> members) {
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("id", id);
        group.put("modes", modes);
        group.put("members", members);
        return group;
    }
}
