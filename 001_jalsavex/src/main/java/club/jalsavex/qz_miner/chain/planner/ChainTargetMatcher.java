/*
 * Serves both as the context's filter and as the matcher passed to each step.
 */
package club.jalsavex.qz_miner.chain.planner;

/** Decides whether a target belongs to the chain. */
public interface ChainTargetMatcher {
    boolean matches(ChainTarget target);
}
