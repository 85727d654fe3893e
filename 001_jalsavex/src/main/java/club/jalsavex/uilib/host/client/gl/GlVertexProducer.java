/*
 * Turns ordered quad batches into vertices for one program scope; consume takes a batch with the
 * scope, a font context and the resource provider that resolves textures, and returns a long.
 */
package club.jalsavex.uilib.host.client.gl;

import club.jalsavex.uilib.host.client.font.context.FontRenderContext;
import club.jalsavex.uilib.ui.render.batch.OrderedQuadBatch;

/** Produces vertices for one program from ordered quad batches. */
public interface GlVertexProducer extends AutoCloseable {
    void configure(GlProgramScope program);

    long consume(OrderedQuadBatch batch, GlProgramScope program, FontRenderContext context, GlQuadRenderer.ResourceProvider resources);

    @Override void close();
}
