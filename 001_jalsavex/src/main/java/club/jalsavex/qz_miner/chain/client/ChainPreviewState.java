/*
 * Holds the two reason enums a client preview reports; NONE in each means no cancel or no
 * truncation.
 */
package club.jalsavex.qz_miner.chain.client;

/** Reasons a client preview reports for stopping or for showing fewer targets. */
public final class ChainPreviewState {
    /**
     * Never instantiated; the class only groups the nested enums.
     */
    private ChainPreviewState() {}

    public enum CancelReason {
        NONE,
        /** The server did not answer the preview request within clientPreviewRemoteTimeoutMs. */
        REMOTE_TIMEOUT,
        /** The server cannot answer preview requests. */
        REMOTE_UNAVAILABLE
    }

    public enum TruncationReason {
        NONE,
        /** The preview reached its target cap. */
        TARGET_LIMIT
    }
}
