/*
 * Pairs a validated configuration snapshot with its commit epoch. The package-private constructor
 * rejects a non-positive epoch or a null snapshot.
 */
package club.jalsavex.qz_miner.config;

public final class CommittedSnapshot {

    public final long epoch;
    public final ConfigSemanticValidator.ValidatedSnapshot snapshot;

    CommittedSnapshot(long epoch, ConfigSemanticValidator.ValidatedSnapshot snapshot) {
        if (epoch <= 0L || snapshot == null) throw new IllegalArgumentException("epoch must be positive and snapshot must not be null");
        this.epoch = epoch;
        this.snapshot = snapshot;
    }
}
