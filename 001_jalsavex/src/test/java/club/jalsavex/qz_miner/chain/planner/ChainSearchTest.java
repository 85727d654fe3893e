/*
 * Drives the chain traversers over a map-backed block world under a tick budget, checking the
 * found targets and their order, and how yielding, the block limit and the radius affect them.
 */
package club.jalsavex.qz_miner.chain.planner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import club.jalsavex.qz_miner.parallel.ParallelTickControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ChainSearchTest {
    private static final ChainTarget ORIGIN = new ChainTarget(0, 0, 0);
    private final Map<ChainTarget, String> blocks = new HashMap<>();
    private int ticks;

    private void put(String block, int x, int y, int z) {
        blocks.put(new ChainTarget(x, y, z), block);
    }

    private ChainSearchContext context(int radius, int maxTargets) {
        // The first predicate is true where the map has no block; a target matches only when it
        // holds a log.
        return new ChainSearchContext((x, y, z) -> !blocks.containsKey(new ChainTarget(x, y, z)), ORIGIN, radius, maxTargets,
                target -> "log".equals(blocks.get(target)));
    }

    /** Steps tick by tick on a clock that advances once per read, so a small budget yields often. */
    private List<ChainTarget> run(BudgetedChainTraverser traverser, ChainSearchContext context, long budget) {
        long[] clock = {0};
        // The budget counts clock reads, since every read advances the clock by one.
        ParallelTickControl control = new ParallelTickControl(budget, () -> clock[0]++);
        List<ChainTarget> found = new ArrayList<>();
        traverser.seed(context);
        TraversalStepResult result;
        ticks = 0;
        do {
            control.beginTick();
            result = traverser.step(context, control, target -> true, found::add);
            ticks++;
        } while (result == TraversalStepResult.YIELDED && ticks < 10_000);
        assertEquals(TraversalStepResult.COMPLETED, result);
        return found;
    }

    /**
     * Logs at (1,0,0), (2,1,1) and (3,2,2) join the origin log through edge and corner neighbours;
     * the log at (0,0,2) touches no log, because the stone at (0,0,1) does not bridge, and (6,0,0)
     * is isolated.
     */
    private void logsAndStone() {
        put("log", 0, 0, 0);
        put("log", 1, 0, 0);
        put("log", 2, 1, 1);
        put("log", 3, 2, 2);
        put("stone", 0, 0, 1);
        put("log", 0, 0, 2);
        put("log", 6, 0, 0);
    }

    @Test
    void loggingFindsTheConnectedLogsAlsoWhenItYields() {
        logsAndStone();
        List<ChainTarget> whole = run(new LoggingFloodFillTraverser(1), context(16, 100), Long.MAX_VALUE / 2);
        // A huge budget finishes in a single tick, and the origin itself is not reported.
        assertEquals(1, ticks);
        assertEquals(List.of(new ChainTarget(1, 0, 0), new ChainTarget(2, 1, 1), new ChainTarget(3, 2, 2)), whole);
        // A budget of 6 reads yields many times, yet the result and its order match the one-tick
        // run.
        assertEquals(whole, run(new LoggingFloodFillTraverser(1), context(16, 100), 6));
        assertTrue(ticks > 10, "ticks " + ticks);
    }

    @Test
    void blockLimitStopsTheSearch() {
        logsAndStone();
        ChainSearchContext context = context(16, 2);
        assertEquals(List.of(new ChainTarget(1, 0, 0), new ChainTarget(2, 1, 1)), run(new LoggingFloodFillTraverser(1), context, 6));
        // With a limit of 2, only the first two logs in search order are reported and confirmed.
        assertEquals(2, context.getConfirmedCount());
    }

    @Test
    void radiusBoundsTheSearchAroundTheOrigin() {
        for (int x = 0; x <= 5; x++) put("log", x, 0, 0);
        // Radius 3 keeps x 1 to 3 of the six-log row, and both traversers stop at the same bound.
        assertEquals(List.of(new ChainTarget(1, 0, 0), new ChainTarget(2, 0, 0), new ChainTarget(3, 0, 0)),
                run(new ChainBaseTraverser(), context(3, 100), 6));
        assertEquals(List.of(new ChainTarget(1, 0, 0), new ChainTarget(2, 0, 0), new ChainTarget(3, 0, 0)),
                run(new LoggingFloodFillTraverser(1), context(3, 100), 6));
    }
}
