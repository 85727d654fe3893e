/*
 * Holds one installed adapter in a static slot and forwards local block-destroyed events to it,
 * doing nothing until an adapter is installed.
 */
package club.jalsavex.qz_miner.client.toolswap;

/// Client-only static installation bridge for the auto-tool-swap adapter.
/// 自动换具适配器的仅客户端静态安装桥接器。
public final class AutoToolSwapHooks {
    private static volatile AutoToolSwapClientAdapter adapter;

    private AutoToolSwapHooks() {
    }

    public static void install(AutoToolSwapClientAdapter value) {
        adapter = value;
    }

    public static void onLocalBlockDestroyed() {
        // Reads the volatile field once, so install cannot swap it between the null check and the
        // call.
        AutoToolSwapClientAdapter current = adapter;
        if (current != null) current.onLocalBlockDestroyed();
    }
}
