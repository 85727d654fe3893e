/*
 * Streams text quads into its own vertex array, vertex buffer and index buffer using the layout
 * GlFontProgramLayout derives from an Iris program, then draws them per texture. configure maps
 * the program's attributes, records and applies the pointers and sizes both buffers once; consume
 * packs every quad of a batch into the direct staging buffer, uploads it to the start of the
 * vertex buffer and issues one indexed draw per batch draw. close deletes the GL objects.
 */
package club.jalsavex.uilib.compat.mc1710.angelica.shared;

import club.jalsavex.uilib.host.client.font.context.FontRenderContext;
import club.jalsavex.uilib.host.client.gl.GlApi;
import club.jalsavex.uilib.host.client.gl.GlProgramAttribute;
import club.jalsavex.uilib.host.client.gl.GlProgramScope;
import club.jalsavex.uilib.host.client.gl.GlQuadRenderer;
import club.jalsavex.uilib.host.client.gl.GlVertexProducer;
import club.jalsavex.uilib.host.client.gl.HostQuadIndices;
import club.jalsavex.uilib.ui.render.batch.OrderedQuadBatch;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** 二种版本共享的Iris绑定atlas文字VAO producer。 */
public final class GlFontIrisProducer implements GlVertexProducer {
    /**
     * Capacity counts quads; with it at most MAX_CAPACITY, the int product capacity * 4 * STRIDE
     * used for the staging buffer stays below Integer.MAX_VALUE.
     */
    private static final int MAX_CAPACITY = 4067203;
    private static final int GL_MAX_VERTEX_ATTRIBS = 34921;
    private static final int GL_FLOAT = 5126;
    private static final int GL_ARRAY_BUFFER = 34962;
    private static final int GL_ELEMENT_ARRAY_BUFFER = 34963;
    private static final int GL_STREAM_DRAW = 35040;
    private static final int GL_STATIC_DRAW = 35044;
    private static final int GL_TEXTURE_2D = 3553;
    private static final int GL_TEXTURE0 = 33984;
    private static final int GL_TRIANGLES = 4;
    private static final int GL_UNSIGNED_INT = 5125;
    private static final int INDICES_PER_QUAD = 6;

    private final GlApi gl;
    private int vao;
    private int vbo;
    private int ebo;
    private final int capacity;
    private ByteBuffer staging;
    /**
     * Set once both GL buffers have been sized, so later configure calls only redo the attribute
     * setup.
     */
    private boolean initialized;

    public GlFontIrisProducer(GlApi gl, int capacity) {
        this.gl = gl;
        if (capacity <= 0 || capacity > MAX_CAPACITY) {
            throw new IllegalArgumentException("Iris staging容量超界");
        }
        this.capacity = capacity;
        try {
            // Four vertices of STRIDE bytes per quad: capacity 1000 gives 1000 * 4 * 132 = 528000
            // bytes in native byte order, the same size glBufferData reserves.
            staging = ByteBuffer.allocateDirect(capacity * 4 * GlFontProgramLayout.STRIDE)
                    .order(ByteOrder.nativeOrder());
            vao = gl.glGenVertexArrays();
            vbo = gl.glGenBuffers();
            ebo = gl.glGenBuffers();
        } catch (RuntimeException | Error error) {
            close();
            throw error;
        }
    }

    @Override
    public void configure(GlProgramScope scope) {
        GlFontProgramLayout layout = new GlFontProgramLayout(scope.attributes(), scope.programId());
        for (GlProgramAttribute attribute : scope.attributes()) {
            if ("mc_Entity".equals(attribute.name) || "at_midBlock".equals(attribute.name)) {
                scope.extended(attribute.name, attribute.type);
            }
        }
        scope.configure(vao, vbo, ebo, layout.uv, layout.color, layout.lightmap, layout.normal);
        // Every attribute slot the driver reports is disabled first, so only the locations bound
        // below stay enabled; each binding is both recorded on the scope and applied directly to
        // GL.
        for (int index = 0; index < gl.glGetInteger(GL_MAX_VERTEX_ATTRIBS); index++) scope.disable(index);
        for (GlFontProgramLayout.Binding binding : layout.bindings) {
            scope.pointer(binding.location, binding.size, GL_FLOAT, false,
                    GlFontProgramLayout.STRIDE, binding.offset);
            gl.glEnableVertexAttribArray(binding.location);
            gl.glVertexAttribPointer(binding.location, binding.size, GL_FLOAT, false,
                    GlFontProgramLayout.STRIDE, binding.offset);
        }
        // glBufferData acts on the buffers bound to GL_ARRAY_BUFFER and GL_ELEMENT_ARRAY_BUFFER at
        // this point; vertex storage is reserved without data for streaming, while the index data
        // is static.
        if (!initialized) {
            gl.glBufferData(GL_ARRAY_BUFFER, (long) capacity * 4 * GlFontProgramLayout.STRIDE,
                    GL_STREAM_DRAW);
            gl.glBufferData(GL_ELEMENT_ARRAY_BUFFER, HostQuadIndices.create(capacity),
                    GL_STATIC_DRAW);
            initialized = true;
        }
    }

    @Override
    public long consume(
            OrderedQuadBatch batch,
            GlProgramScope scope,
            FontRenderContext context,
            GlQuadRenderer.ResourceProvider resources
    ) {
        // All quads in the batch, not only those the draws reference, are counted against the quad
        // capacity.
        if (batch.quads().size() > capacity) throw new IllegalArgumentException("Iris producer容量超限");
        staging.clear();
        float[] normal = scope.normal();
        float[] entity = null;
        float[] midBlock = null;
        // The context color's alpha scales every vertex alpha; entity and midBlock stay null when
        // the program lacks those attributes, and vertex then writes zeros.
        float alpha = context.state.color()[3];
        for (GlProgramAttribute attribute : scope.attributes()) {
            if ("mc_Entity".equals(attribute.name)) entity = scope.extended(attribute.name, attribute.type);
            else if ("at_midBlock".equals(attribute.name)) midBlock = scope.extended(attribute.name, attribute.type);
        }
        for (OrderedQuadBatch.Draw draw : batch.draws()) {
            for (int index = draw.firstQuad; index < draw.firstQuad + draw.quadCount; index++) {
                OrderedQuadBatch.Quad quad = batch.quads().get(index);
                // Material 2 is packed as emoji, with its RGB forced to white.
                boolean emoji = draw.state.material == 2;
                vertex(quad, quad.x0, quad.y0, quad.s0, quad.t0, emoji, alpha, normal, entity, midBlock, scope);
                vertex(quad, quad.x1, quad.y1, quad.s1, quad.t1, emoji, alpha, normal, entity, midBlock, scope);
                vertex(quad, quad.x2, quad.y2, quad.s2, quad.t2, emoji, alpha, normal, entity, midBlock, scope);
                vertex(quad, quad.x3, quad.y3, quad.s3, quad.t3, emoji, alpha, normal, entity, midBlock, scope);
            }
        }
        staging.flip();
        // After flip, remaining is the byte count just written and is returned; it is uploaded at
        // offset 0 before any draw is checked.
        long bytes = staging.remaining();
        gl.glBufferSubData(GL_ARRAY_BUFFER, 0L, staging);
        for (OrderedQuadBatch.Draw draw : batch.draws()) {
            // Each draw needs a non-zero material and a resolved TEXTURE_2D texture, otherwise the
            // loop throws before that draw is issued.
            if (draw.state.material == 0) {
                throw new IllegalStateException("Iris SOLID必须由同预算atlas whiteview表示");
            }
            GlQuadRenderer.Texture texture = resources.resolve(draw.state.resource, draw.state.generation);
            if (texture == null || texture.target != GL_TEXTURE_2D) {
                throw new IllegalStateException("Iris producer要求STRAIGHT_RGBA TEXTURE_2D");
            }
            scope.bindTexture2D(texture.id);
            scope.beforeDraw();
            gl.glActiveTexture(GL_TEXTURE0);
            gl.glBindTexture(GL_TEXTURE_2D, texture.id);
            // The offset is in bytes of unsigned int indices: firstQuad 10 with quadCount 3 draws
            // 18 indices starting at byte 240.
            gl.glDrawElements(GL_TRIANGLES, draw.quadCount * INDICES_PER_QUAD,
                    GL_UNSIGNED_INT,
                    (long) draw.firstQuad * INDICES_PER_QUAD * 4L);
        }
        return bytes;
    }

    /**
     * Writes one 33-float vertex in the order GlFontProgramLayout expects: position, color,
     * texture coordinate, lightmap, normal, mid texture coordinate, tangent, entity and mid-block,
     * each slot filled to full width whatever the program declares.
     */
    private void vertex(
            OrderedQuadBatch.Quad quad,
            float x,
            float y,
            float u,
            float v,
            boolean emoji,
            float alpha,
            float[] normal,
            float[] entity,
            float[] midBlock,
            GlProgramScope scope
    ) {
        staging.putFloat(x).putFloat(y).putFloat(0f).putFloat(1f);
        // quad.color is read as ARGB: 0x80FF0000 with context alpha 1 gives red 1, green 0, blue 0
        // and alpha 128/255, about 0.502.
        staging.putFloat(emoji ? 1f : ((quad.color >>> 16) & 0xff) / 255f)
                .putFloat(emoji ? 1f : ((quad.color >>> 8) & 0xff) / 255f)
                .putFloat(emoji ? 1f : (quad.color & 0xff) / 255f)
                .putFloat(((quad.color >>> 24) / 255f) * alpha);
        staging.putFloat(u).putFloat(v).putFloat(0f).putFloat(1f);
        // The packed light splits into its low and high 16 bits: 0x00F000F0 yields 240 and 240.
        staging.putFloat(scope.packedLight() & 0xffff)
                .putFloat((scope.packedLight() >>> 16) & 0xffff).putFloat(0f).putFloat(1f);
        for (int i = 0; i < 3; i++) staging.putFloat(normal[i]);
        // The mid texture coordinate is the mean of the four corners, the same for every vertex of
        // the quad.
        staging.putFloat((quad.s0 + quad.s1 + quad.s2 + quad.s3) * 0.25f)
                .putFloat((quad.t0 + quad.t1 + quad.t2 + quad.t3) * 0.25f);
        staging.putFloat(1f).putFloat(0f).putFloat(0f).putFloat(1f);
        for (int i = 0; i < 4; i++) staging.putFloat(entity == null ? 0f : entity[i]);
        for (int i = 0; i < 4; i++) staging.putFloat(midBlock == null ? 0f : midBlock[i]);
    }

    @Override
    public void close() {
        if (staging != null) staging = null;
        gl.glDeleteBuffers(ebo);
        gl.glDeleteBuffers(vbo);
        gl.glDeleteVertexArrays(vao);
    }
}
