/*
 * Creates host quad index arrays by delegating to GlQuadRenderer.fontIndices with the given
 * capacity.
 */
package club.jalsavex.uilib.host.client.gl;

/** 宿主使用的通用四边形索引适配器。 */
public final class HostQuadIndices {
    private HostQuadIndices() {}

    public static int[] create(int capacity) {
        return GlQuadRenderer.fontIndices(capacity);
    }
}
