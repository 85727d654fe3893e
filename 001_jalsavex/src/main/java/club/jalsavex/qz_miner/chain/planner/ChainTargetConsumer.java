/*
 * Callback that the traversers' step passes accepted targets to.
 */
package club.jalsavex.qz_miner.chain.planner;

/** Receives each target the search accepts, once, in search order. */
public interface ChainTargetConsumer {
    void accept(ChainTarget target);
}
