/*
 * ChainSearchContext reads cells only through this, asking whether each candidate is air.
 */
package club.jalsavex.qz_miner.chain.planner;

/** The world cells a search reads; the game world and tests each supply one. */
public interface ChainWorldView {
    boolean isAir(int x, int y, int z);
}
