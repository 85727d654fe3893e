/*
 * Hands work from any thread to the server thread through a lock-free queue: run adds a task, and
 * the tick calls drain to run what is waiting.
 */
package club.jalsavex.qz_miner.thread;

import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Runs tasks later on the server thread: any thread queues, and the server tick drains. */
public final class ServerMainThreadDispatcher {
    private static final Queue<Runnable> TASKS = new ConcurrentLinkedQueue<>();

    private ServerMainThreadDispatcher() {}

    public static void run(Runnable task) {
        // A null task fails here, in the caller, rather than later during a drain.
        TASKS.add(Objects.requireNonNull(task, "task"));
    }

    /**
     * Called from the server tick. Runs the tasks queued so far in order; tasks they queue wait
     * for the next tick. A throwing task stops the drain and is rethrown, leaving the rest queued.
     */
    public static void drain() {
        // The size taken at the start bounds the loop, so a task that queues another cannot keep
        // the drain going within one tick.
        for (int pending = TASKS.size(); pending > 0; pending--) {
            Runnable task = TASKS.poll();
            // Stops early if the queue emptied before all the counted tasks were taken.
            if (task == null) return;
            task.run();
        }
    }
}
