package club.jalsavex.qz_miner.toolswap.protocol;

/** A small client input to the server's auto-tool-swap, sent through the client transport. */
public final class AutoToolSwapIntent {
}
