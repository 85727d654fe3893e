/*
 * Supplies the init hook that MyMod calls during initialization; here it has no effect.
 */
package club.jalsavex.qz_miner;

/** Server-safe proxy whose hook does nothing; the client proxy overrides it. */
public class CommonProxy {
    public void init() {}
}
