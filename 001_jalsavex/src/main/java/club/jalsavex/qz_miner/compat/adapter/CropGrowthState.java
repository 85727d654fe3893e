/*
 * Three-valued crop maturity answer: UNKNOWN stands apart from both mature and immature.
 */
package club.jalsavex.qz_miner.compat.adapter;

public enum CropGrowthState {
    MATURE,
    IMMATURE,
    UNKNOWN
}
