/*
 * Decides, for each font render context, whether a host GL program takes part in drawing and opens
 * a session for it. NONE never draws and opens nothing, and creating a vertex producer throws
 * unless an implementation overrides it.
 */
package club.jalsavex.uilib.host.client.gl;

import club.jalsavex.uilib.host.client.font.context.FontRenderContext;

/**
 * 提供宿主GL程序的会话。
 */
public interface GlProgramProvider {
    /**
     * 根据{@code context}判断程序是否进入绘制。
     */
    boolean preview(FontRenderContext context);

    /** 打开程序会话；不可用时可返回null。 */
    GlProgramScope open(FontRenderContext context);

    /**
     * Creates the vertex producer for this program; unsupported by default.
     */
    default GlVertexProducer createVertexProducer(GlApi gl, int capacity) {
        throw new UnsupportedOperationException("有效宿主 pass 未提供 vertex producer"); }

    GlProgramProvider NONE = new GlProgramProvider() {
        @Override
        public boolean preview(FontRenderContext context) {
            return false;
        }

        @Override
        public GlProgramScope open(FontRenderContext context) {
            return null;
        }
    };
}
