/*
 * Sends a publication to a dispatcher only when the captured lifecycle token is still active, and
 * publishes through the gate so the check runs again when the task executes.
 */
package club.jalsavex.qz_miner.client.toolswap;

/// Dispatches a publication only while its captured lifecycle token is still active.
/// 仅在捕获的生命周期令牌仍然有效时分派发布任务。
public final class ClientAutoToolSwapPacketDispatch {
    private ClientAutoToolSwapPacketDispatch() {
    }

    public static boolean dispatch(Object capturedToken, LifecycleGate gate, Dispatcher dispatcher, Runnable publication) {
        if (gate == null || dispatcher == null || publication == null) {
            throw new IllegalArgumentException("gate, dispatcher, and publication must not be null");
        }
        // A null or inactive token returns true without dispatching, so the publication is treated
        // as handled.
        if (capturedToken == null || !gate.isActive(capturedToken)) return true;
        return dispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                // Checks the token again at run time, because it may have gone stale while the
                // task was waiting in the queue.
                gate.publishIfCurrentAndActive(capturedToken, publication);
            }
        });
    }

    public interface LifecycleGate {
        boolean isActive(Object capturedToken);

        boolean publishIfCurrentAndActive(Object capturedToken, Runnable publication);
    }

    public interface Dispatcher {
        boolean dispatch(Runnable task);
    }
}
