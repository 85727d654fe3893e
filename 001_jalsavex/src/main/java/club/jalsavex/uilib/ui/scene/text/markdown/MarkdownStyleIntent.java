/*
 * Caches all 32 combinations of five style flags (bold, italic, underline, strike, monospace) as
 * shared instances, each building its TextStyleOverride once. Adding a style ORs its flag into key
 * and returns the cached instance, so a chain such as INHERIT.bold().italic() allocates nothing.
 */
package club.jalsavex.uilib.ui.scene.text.markdown;

import club.jalsavex.uilib.ui.scene.text.FontStyle;
import club.jalsavex.uilib.ui.scene.text.TextStyleOverride;

/**
 * 预缓存文档覆写意图，避免每个文本位置批量分配意图对象。
 */
final class MarkdownStyleIntent {

    private static final int BOLD = 1;

    private static final int ITALIC = 2;

    private static final int UNDERLINE = 4;

    private static final int STRIKE = 8;

    private static final int MONO = 16;

    /**
     * Must be initialised before INHERIT, which reads it; the index equals the key, so
     * VALUES[k].key is k.
     */
    private static final MarkdownStyleIntent[] VALUES = values();

    /**
     * Key 0 sets no flags and gives an empty override.
     */
    static final MarkdownStyleIntent INHERIT = VALUES[0];

    /**
     * 标准样式组合键。
     */
    final int key;

    /**
     * 由组合键生成的样式覆写声明。
     */
    final TextStyleOverride declaration;

    private MarkdownStyleIntent(int key) {
        this.key = key;
        TextStyleOverride.Builder builder = TextStyleOverride.builder();
        if ((key & BOLD) != 0) builder.weight(700);
        if ((key & ITALIC) != 0) builder.posture(FontStyle.Posture.ITALIC);
        if ((key & UNDERLINE) != 0) builder.underline(true);
        if ((key & STRIKE) != 0) builder.strike(true);
        // The em-relative decoration flag is set when either underline or strike is present.
        if ((key & (UNDERLINE | STRIKE)) != 0) builder.decorationFromEm(true);
        if ((key & MONO) != 0) builder.font("math-text-mono");
        declaration = builder.build();
    }

    private static MarkdownStyleIntent[] values() {
        MarkdownStyleIntent[] result = new MarkdownStyleIntent[32];
        for (int key = 0; key < result.length; key++) {
            result[key] = new MarkdownStyleIntent(key);
        }
        return result;
    }

    /**
     * 加粗。
     */
    MarkdownStyleIntent bold() {
        // Example: an italic intent (key 2) gives VALUES[3], bold italic; calling bold again on
        // that returns the same object.
        return VALUES[key | BOLD];
    }

    /**
     * 斜体。
     */
    MarkdownStyleIntent italic() {
        return VALUES[key | ITALIC];
    }

    /**
     * 带下划线。
     */
    MarkdownStyleIntent underline() {
        return VALUES[key | UNDERLINE];
    }

    /**
     * 带删除线。
     */
    MarkdownStyleIntent strike() {
        return VALUES[key | STRIKE];
    }

    /**
     * 等宽。
     */
    MarkdownStyleIntent mono() {
        return VALUES[key | MONO];
    }
}
