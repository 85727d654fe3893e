/*
 * Exposes the font program hooks for Iris: preview and open both hand off to
 * OptionalIrisProgramScope with this provider's class loader and the provider itself, through
 * which that code can reach the lazily built DrawState and IrisReflectionBindings.
 * createVertexProducer returns a GlFontIrisProducer for the GlApi it is given.
 */
package club.jalsavex.uilib.compat.mc1710.angelica.shared;

import club.jalsavex.uilib.host.client.font.context.FontRenderContext;
import club.jalsavex.uilib.host.client.gl.GlApi;
import club.jalsavex.uilib.host.client.gl.GlProgramProvider;
import club.jalsavex.uilib.host.client.gl.GlProgramScope;
import club.jalsavex.uilib.host.client.gl.GlVertexProducer;

import java.util.Objects;

/**
 * Font Iris program provider boundary.
 */
public final class IrisProgramProvider implements GlProgramProvider {
    private final ClassLoader loader;
    private final GlApi gl;
    private DrawState drawState;
    private IrisReflectionBindings bindings;

    public IrisProgramProvider(ClassLoader loader, GlApi gl) {
        this.loader = Objects.requireNonNull(loader, "loader");
        this.gl = Objects.requireNonNull(gl, "gl");
    }

    @Override
    public boolean preview(FontRenderContext context) {
        // Reports availability as whether the preview result is non-null.
        return OptionalIrisProgramScope.preview(loader, context, this) != null;
    }

    @Override
    public GlVertexProducer createVertexProducer(GlApi gl, int capacity) {
        // Uses the gl argument, not the provider's own gl field.
        return new GlFontIrisProducer(gl, capacity);
    }

    /** Bound lazily on first use. */
    DrawState drawState() throws ReflectiveOperationException {
        // Built once per provider from the same loader and reused; if bind throws, the field stays
        // null and the next call tries again.
        if (drawState == null) drawState = DrawState.bind(loader);
        return drawState;
    }

    /** Bound lazily on first use. */
    IrisReflectionBindings bindings() throws ReflectiveOperationException {
        // Same lazy rule as drawState; construction throws when the Iris class cannot be loaded,
        // leaving the field null.
        if (bindings == null) bindings = new IrisReflectionBindings(loader);
        return bindings;
    }

    @Override
    public GlProgramScope open(FontRenderContext context) {
        return OptionalIrisProgramScope.open(loader, gl, context, this);
    }

}
