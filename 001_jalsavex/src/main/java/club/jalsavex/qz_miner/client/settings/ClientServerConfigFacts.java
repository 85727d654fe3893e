/*
 * Records which client connection has delivered server config values, and reports those values
 * only while that same connection is still active. received stores the token's connection
 * generation, clear resets it, and confirmed compares a freshly captured token against the stored
 * generation.
 */
package club.jalsavex.qz_miner.client.settings;

import club.jalsavex.qz_miner.MyMod;
import club.jalsavex.qz_miner.client.ClientConnectionLifecycle;
import club.jalsavex.qz_miner.config.QzMinerConfigSchema;
import club.jalsavex.uilib.ui.config.ConfigKey;

public final class ClientServerConfigFacts {
    /**
     * The value -1 stands for nothing received. A generation stored for a dropped connection stops
     * matching once capture reports a different or inactive connection.
     */
    private static long confirmedConnection = -1L;
    private ClientServerConfigFacts() {}
    public static void received(ClientConnectionLifecycle.Token token) { confirmedConnection = token.connectionGeneration(); }
    public static void clear() { confirmedConnection = -1L; }
    public static boolean confirmed() {
        ClientConnectionLifecycle.Token token = ClientConnectionLifecycle.capture();
        return token.isConnectionActive() && token.connectionGeneration() == confirmedConnection;
    }
    /** 只在当前连接已确认收到时返回服务器事实；断开后配置页不能继续把它显示为当前值。 */
    public static String value(ConfigKey<?> key) {
        // Only the chain radius and chain max blocks keys have server values. Every other key, and
        // every unconfirmed state, yields an empty string.
        if (!confirmed() || MyMod.chainStateService == null) return "";
        if (key == QzMinerConfigSchema.CHAIN_RADIUS) return String.valueOf(MyMod.chainStateService.getClientState().getServerChainRadius());
        if (key == QzMinerConfigSchema.CHAIN_MAX_BLOCKS) return String.valueOf(MyMod.chainStateService.getClientState().getServerChainMaxBlocks());
        return "";
    }
}
