/*
 * Hands a task to the client thread. It runs the task at once when the caller is already on that
 * thread, which keeps it in order with the caller's own work.
 */
package club.jalsavex.qz_miner.client;

import net.minecraft.client.Minecraft;

/** Runs work on the client thread: inline when already there, otherwise scheduled onto it. */
public final class ClientMainThreadDispatcher {
    private ClientMainThreadDispatcher() {}

    /** False when there is no client left to run the task. */
    public static boolean tryRun(Runnable task) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null) return false;
        if (minecraft.func_152345_ab()) task.run();
        else minecraft.func_152344_a(task);
        return true;
    }
}
