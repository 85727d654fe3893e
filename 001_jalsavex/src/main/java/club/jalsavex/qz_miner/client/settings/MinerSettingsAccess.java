/*
 * Decides per config key whether the current settings context may edit it. Keys under general.,
 * plus the two auto tool swap keys, are server controlled and editable only in MENU or
 * INTEGRATED_ADMIN.
 */
package club.jalsavex.qz_miner.client.settings;

import club.jalsavex.qz_miner.config.QzMinerConfigSchema;
import club.jalsavex.uilib.ui.config.ConfigKey;

/** 设置权限按字段判断：服务器管理的字段只有菜单与集成服务器管理员可编辑。 */
public enum MinerSettingsAccess {
    MENU, INTEGRATED_ADMIN, INTEGRATED_READ_ONLY, REMOTE;

    public static boolean serverControlled(ConfigKey<?> key) {
        return key.name().startsWith("general.") ||
                key == QzMinerConfigSchema.AUTO_TOOL_SWAP_ENABLED ||
                key == QzMinerConfigSchema.AUTO_TOOL_PRIORITY_SELECTORS;
    }

    public boolean canEdit(ConfigKey<?> key) { return !serverControlled(key) || this == MENU || this == INTEGRATED_ADMIN; }
}
