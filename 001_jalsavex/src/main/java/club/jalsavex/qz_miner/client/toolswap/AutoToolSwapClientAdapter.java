/*
 * Turns a local block break into two messages on the transport: the tool-priority selectors first,
 * then a numbered round start. sequence counts rounds for the adapter's lifetime and advances only
 * when the intent was sent.
 */
package club.jalsavex.qz_miner.client.toolswap;

import club.jalsavex.qz_miner.config.ConfigBootstrap;
import club.jalsavex.qz_miner.config.QzMinerConfigSchema;
import club.jalsavex.qz_miner.toolswap.protocol.AutoToolSwapIntent;
import club.jalsavex.uilib.ui.config.ConfigDocument;

import java.util.Objects;

/// Client side of auto-tool-swap: starts a round on the server when the local player breaks a block.
public final class AutoToolSwapClientAdapter {
    private final AutoToolSwapClientTransport transport;
    private long sequence;

    public AutoToolSwapClientAdapter(AutoToolSwapClientTransport transport) {
        this.transport = Objects.requireNonNull(transport, "transport");
    }

    /**
     * Sends the tool selectors and the next round number, unless auto-tool-swap is switched off or
     * not configured yet. The selectors go first, since the round ranks the hotbar by them.
     */
    public void onLocalBlockDestroyed() {
        ConfigDocument document = ConfigBootstrap.document();
        // A null document means the config is not loaded yet, so nothing is sent.
        if (document == null || !document.get(QzMinerConfigSchema.AUTO_TOOL_SWAP_ENABLED)) return;
        if (transport.sendIntent(new AutoToolSwapIntent(document.get(QzMinerConfigSchema.AUTO_TOOL_PRIORITY_SELECTORS)))) {
            // The pre-increment makes the first round number 1; if the intent send fails, no
            // number is used.
            transport.sendRoundStart(++sequence);
        }
    }
}
