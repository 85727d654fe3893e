/*
 * Extends Error rather than Exception, so an ordinary catch (Exception) handler does not swallow
 * it.
 */
package club.jalsavex.qz_miner.config;

/** The config authority broke one of its own invariants, such as running out of commit epochs. */
public final class ConfigAuthorityInvariantError extends Error {
    public ConfigAuthorityInvariantError(String message) {
        super(message);
    }
}
