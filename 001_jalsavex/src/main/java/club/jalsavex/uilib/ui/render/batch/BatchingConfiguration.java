/*
 * Holds the configuration key that switches aggressive render batching on; the key defaults to
 * false, and the class cannot be instantiated.
 */
package club.jalsavex.uilib.ui.render.batch;

import club.jalsavex.uilib.ui.config.ConfigCodecs;
import club.jalsavex.uilib.ui.config.ConfigKey;

/**
 * 渲染批次配置。
 */
public final class BatchingConfiguration {

    public static final ConfigKey<Boolean> KEY = new ConfigKey<>(
            "render.aggressiveBatching",
            ConfigCodecs.BOOLEAN,
            Boolean.FALSE)
            .withComment("激进合批默认关闭；可能改变重叠文字、阴影和透明图元的覆盖顺序，设置页应用或文件重载后生效。");

    private BatchingConfiguration() {
    }
}
