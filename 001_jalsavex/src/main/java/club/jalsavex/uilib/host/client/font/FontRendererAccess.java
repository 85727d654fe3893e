/*
 * Declares qz$-prefixed accessors for font height, the unicode and bidi flags, a palette array and
 * two state hooks.
 */
package club.jalsavex.uilib.host.client.font;

/**
 * Minecraft FontRenderer 的私有字段和方法访问器。
 */
public interface FontRendererAccess {
    int qz$fontHeight();

    boolean qz$unicode();

    boolean qz$bidi();

    int[] qz$palette();

    void qz$enableAlpha();

    void qz$tailState(int state);
}
