/*
 * Describes a host program while it is bound: queries for its id and for vertex attribute values,
 * and calls that set vertex buffer pointers and a 2D texture before drawing. Because close ends
 * the scope, it fits try-with-resources.
 */
package club.jalsavex.uilib.host.client.gl;

import java.util.List;

/** 宿主program绑定期间的attribute与操作。 */
public interface GlProgramScope extends AutoCloseable {
    /** 宿主程序id。 */
    int programId();

    /** 程序的attribute。 */
    List<GlProgramAttribute> attributes();

    /** 顶点法线。 */
    float[] normal();

    /** 打包后的光照值。 */
    int packedLight();

    /** 按名称与分量数返回扩展attribute的浮点值。 */
    float[] extended(String name, int components);

    /** 配置顶点缓冲与attribute指针。 */
    void configure(int vertexVbo, int positionLocation, int uvLocation, boolean position, boolean uv,
                        boolean cpuColor, boolean normalized);

    void pointer(int location, int components, int type, boolean normalized, int stride, long offset);

    void disable(int location);

    void bindTexture2D(int texture);
    void beforeDraw();

    @Override void close();
}
