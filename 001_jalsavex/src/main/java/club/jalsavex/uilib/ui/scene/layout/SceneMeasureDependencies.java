/*
 * Caches measured sizes per scene node, keyed by the width and height constraints a node was
 * measured under. update runs before a pass: it drops records for unmounted nodes, replaces
 * records whose revision or size intents changed, and clears the cache of each changed node and
 * its ancestors. During a pass, request records each constraint asked of a node and returns any
 * cached result, and remember stores a new one. endRequests then drops cached results for
 * constraints that were not requested again. resetMeasurements empties every cache but keeps the
 * records.
 */
package club.jalsavex.uilib.ui.scene.layout;

import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongFunction;

/**
 * 按节点记忆测量结果；revision 或每轴尺寸意图变化时，该节点及其祖先的记忆失效。
 */
final class SceneMeasureDependencies {

    /**
     * One record per node: its revision and both size intents describe the node's state,
     * measurements maps constraint keys to results, and activeRequests holds the keys requested in
     * the current pass.
     */
    private static final class Stamp {
        final long revision;
        final Size width;
        final Size height;
        final Map<Long, int[]> measurements = new HashMap<>();
        final Set<Long> activeRequests = new HashSet<>();

        Stamp(long revision, Size width, Size height) {
            this.revision = revision;
            this.width = width;
            this.height = height;
        }

        boolean matches(long next, Size w, Size h) {
            return revision == next && width.equals(w) && height.equals(h);
        }
    }

    /**
     * Identity keys keep distinct node objects apart even if they compare equal.
     */
    private final Map<SceneNode, Stamp> stamps = new IdentityHashMap<>();
    /**
     * Records touched by request in the current pass; endRequests prunes only these.
     */
    private final Set<Stamp> active = Collections.newSetFromMap(new IdentityHashMap<>());

    void clear() {
        stamps.clear();
        active.clear();
    }

    /**
     * 清空所有节点的测量记忆，保留各节点的 revision 与尺寸记录。
     */
    void resetMeasurements() {
        for (Stamp stamp : stamps.values()) {
            stamp.measurements.clear();
            stamp.activeRequests.clear();
        }
        active.clear();
    }

    /**
     * 按 revision 与每轴尺寸意图更新记录；变化的节点连同其祖先的测量记忆一并失效。
     */
    void update(Set<SceneNode> mounted, SceneLayoutPresentation presentation, ToLongFunction<SceneNode> revisions) {
        // Records for nodes that are no longer mounted are dropped before comparing.
        stamps.keySet().retainAll(mounted);
        Set<SceneNode> changed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (SceneNode node : mounted) {
            long revision = revisions.applyAsLong(node);
            // When a presentation is supplied, its per-axis sizes replace the node's own intents
            // in the comparison.
            Size width = presentation == null ? node.width() : presentation.size(node, SceneNode.Axis.ROW);
            Size height = presentation == null ? node.height() : presentation.size(node, SceneNode.Axis.COLUMN);
            Stamp previous = stamps.get(node);
            if (previous != null && previous.matches(revision, width, height)) {
                continue;
            }
            changed.add(node);
            stamps.put(node, new Stamp(revision, width, height));
        }
        Set<SceneNode> invalidated = Collections.newSetFromMap(new IdentityHashMap<>());
        for (SceneNode source : changed) {
            // The walk goes up the parent chain. It stops at a node already invalidated, so shared
            // ancestors are cleared once, or at an ancestor that has no record.
            for (SceneNode node = source; node != null && invalidated.add(node); node = node.parent()) {
                Stamp stamp = stamps.get(node);
                if (stamp == null) {
                    break;
                }
                stamp.measurements.clear();
                stamp.activeRequests.clear();
                active.remove(stamp);
            }
        }
    }

    /** 登记本遍请求的约束，并返回已记忆的测量结果（若有）。 */
    int[] request(SceneNode node, int width, int height) {
        // A node first seen here gets revision 0 and its current intents, so the next update
        // replaces it unless its revision is also 0 and its intents match.
        Stamp stamp = stamps.computeIfAbsent(node, requested -> new Stamp(
                0L, node.width(), node.height()));
        // The first request for a record in a pass discards request keys left over from the
        // previous pass.
        if (active.add(stamp)) {
            stamp.activeRequests.clear();
        }
        long key = constraintKey(width, height);
        stamp.activeRequests.add(key);
        return stamp.measurements.get(key);
    }

    void remember(SceneNode node, int width, int height, int[] measured) {
        // Must follow a request for the same node, because that call creates the record this
        // lookup expects.
        stamps.get(node).measurements.put(constraintKey(width, height), measured);
    }

    /**
     * A read-only lookup: it creates no record and registers no request, so it does not keep an
     * entry alive through endRequests.
     */
    int[] positioned(SceneNode node, int width, int height) {
        Stamp stamp = stamps.get(node);
        return stamp == null ? null : stamp.measurements.get(constraintKey(width, height));
    }

    /** 剔除本遍未再请求的约束的测量记忆。 */
    void endRequests() {
        for (Stamp stamp : active) {
            stamp.measurements.keySet().retainAll(stamp.activeRequests);
            stamp.activeRequests.clear();
        }
        active.clear();
    }

    /** 将宽高约束编码为一个 long 键。 */
    private static long constraintKey(int width, int height) {
        // Width goes into the high 32 bits and height into the low 32. The mask stops a negative
        // height from sign-extending over the width, so width 2 and height 3 give
        // 0x0000000200000003.
        return ((long) width << 32) | (height & 0xFFFF_FFFFL);
    }
}
