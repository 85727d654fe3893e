/*
 * Bundles every fact the HUD shows about the chain preview and the round into one immutable value,
 * so a listener gets a consistent set from a single publish instead of fields that change while it
 * reads them. The constructor rejects null for each reference argument and leaves the numbers and
 * flags unchecked. Several flags travel beside the data they name, and the header itself never
 * decides what is shown.
 */
package club.jalsavex.qz_miner.chain.client.projection;

import club.jalsavex.qz_miner.chain.client.ChainPreviewState;
import club.jalsavex.qz_miner.chain.statemachine.ChainPhase;

import java.util.Objects;

/** Immutable snapshot of what the HUD shows about the chain preview and round. */
public final class ChainPreviewPresentationHeader {
    private final ChainPhase phase;
    private final boolean remoteRequestPending;
    private final ChainPreviewState.CancelReason cancelReason;
    private final boolean previewActive;
    /**
     * Counts are stored exactly as given, with no range check, and matchedCount, truncatedCount
     * and executedCount are never compared with each other here.
     */
    private final int matchedCount;
    private final boolean previewCompleted;
    /**
     * truncationSignalEnabled, executionProgressEnabled and backendDiagnosticsEnabled sit beside
     * the values they name, and the header does not zero those values when a flag is false.
     */
    private final boolean truncationSignalEnabled;
    private final ChainPreviewState.TruncationReason truncationReason;
    private final int truncatedCount;
    private final boolean executionProgressEnabled;
    private final int executedCount;
    private final boolean backendDiagnosticsEnabled;
    private final String activeBackendId;
    private final String backendFallbackReason;

    public ChainPreviewPresentationHeader(ChainPhase phase, boolean remoteRequestPending,
            ChainPreviewState.CancelReason cancelReason, boolean previewActive, int matchedCount,
            boolean previewCompleted, boolean truncationSignalEnabled,
            ChainPreviewState.TruncationReason truncationReason, int truncatedCount,
            boolean executionProgressEnabled, int executedCount, boolean backendDiagnosticsEnabled,
            String activeBackendId, String backendFallbackReason) {
        // Each reference argument fails at once with a NullPointerException naming it, so no
        // getter ever returns null; absence of a backend is expressed with empty text.
        this.phase = Objects.requireNonNull(phase, "phase");
        this.remoteRequestPending = remoteRequestPending;
        this.cancelReason = Objects.requireNonNull(cancelReason, "cancelReason");
        this.previewActive = previewActive;
        this.matchedCount = matchedCount;
        this.previewCompleted = previewCompleted;
        this.truncationSignalEnabled = truncationSignalEnabled;
        this.truncationReason = Objects.requireNonNull(truncationReason, "truncationReason");
        this.truncatedCount = truncatedCount;
        this.executionProgressEnabled = executionProgressEnabled;
        this.executedCount = executedCount;
        this.backendDiagnosticsEnabled = backendDiagnosticsEnabled;
        this.activeBackendId = Objects.requireNonNull(activeBackendId, "activeBackendId");
        this.backendFallbackReason = Objects.requireNonNull(backendFallbackReason, "backendFallbackReason");
    }

    public ChainPhase getPhase() { return phase; }
    public boolean isRemoteRequestPending() { return remoteRequestPending; }
    public ChainPreviewState.CancelReason getCancelReason() { return cancelReason; }
    public boolean isPreviewActive() { return previewActive; }
    public int getMatchedCount() { return matchedCount; }
    public boolean isPreviewCompleted() { return previewCompleted; }
    public boolean isTruncationSignalEnabled() { return truncationSignalEnabled; }
    public ChainPreviewState.TruncationReason getTruncationReason() { return truncationReason; }
    public int getTruncatedCount() { return truncatedCount; }
    public boolean isExecutionProgressEnabled() { return executionProgressEnabled; }
    public int getExecutedCount() { return executedCount; }
    public boolean isBackendDiagnosticsEnabled() { return backendDiagnosticsEnabled; }
    /** Empty when no backend is active. */
    public String getActiveBackendId() { return activeBackendId; }
    /** Empty when the active backend is the one asked for. */
    public String getBackendFallbackReason() { return backendFallbackReason; }
}
