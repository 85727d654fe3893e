package club.jalsavex.qz_miner.client.toolswap;

import club.jalsavex.qz_miner.toolswap.protocol.AutoToolSwapIntent;

/// Client transport boundary for small auto-tool-swap inputs.
/// 自动换具小输入的客户端传输边界。
public interface AutoToolSwapClientTransport {
    /**
     * Each call sends one small input; the result tells whether it was sent.
     */
    boolean sendRoundStart(long seq);

    boolean sendIntent(AutoToolSwapIntent intent);
}
