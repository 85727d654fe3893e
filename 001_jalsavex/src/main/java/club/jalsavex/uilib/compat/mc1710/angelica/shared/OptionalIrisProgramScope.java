/*
 * Temporarily switches an Iris shader pipeline, reached through reflection, into a translucent
 * text-drawing state. It exposes the resulting GL program and its active vertex attributes to the
 * host renderer, then puts the pipeline back. The static preview and open methods decide from the
 * pipeline and any thread-current HostProgramSnapshot whether Iris world rendering applies; a null
 * result tells the caller not to use Iris. The constructor records the pipeline's phase,
 * translucency and inputs before changing them, and restore writes those back and rebinds. Drawing
 * goes through configure or bindProducerAttributes, then beforeDraw, and close must run once
 * drawing ends.
 */
package club.jalsavex.uilib.compat.mc1710.angelica.shared;

import club.jalsavex.uilib.host.client.font.context.FontRenderContext;
import club.jalsavex.uilib.host.client.gl.GlApi;
import club.jalsavex.uilib.host.client.gl.GlProgramAttribute;
import club.jalsavex.uilib.host.client.gl.GlProgramScope;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class OptionalIrisProgramScope implements GlProgramScope {
    /**
     * Has a single constant; preview and open report "not applicable" with null rather than a
     * second value.
     */
    public enum SamplingView {
        STRAIGHT_RGBA
    }

    /**
     * Copy of one active attribute of the selected program, as reported by glGetActiveAttribute in
     * the constructor.
     */
    public static final class Attribute {
        public final String name;
        public final int location;
        public final int type;
        public final int size;
        Attribute(String name, int location, int type, int size) {
            this.name = name;
            this.location = location;
            this.type = type;
            this.size = size;
        }
    }

    public final int programId;
    public final SamplingView samplingView = SamplingView.STRAIGHT_RGBA;
    public final int packedLight;
    private final float[] normal;
    private final boolean lightmapActive;
    public final List<Attribute> requiredAttributes;
    private final List<GlProgramAttribute> programAttributes;
    /**
     * The three old* values are read from the pipeline before the constructor changes anything, so
     * restore can write the pre-scope state back.
     */
    private final Object pipeline, oldInputs, oldPhase, oldTranslucency;
    private final Method setInputs, setPhase, setTranslucency, rebind, getProgram;
    private final GlApi gl;
    /**
     * Set only by close; bindTexture2D, configureProducer and beforeDraw reject calls once it is
     * set.
     */
    private boolean closed;
    private final ProducerStateScope producer;
    /**
     * entityId and itemId come from the snapshot and are 0 when none exists; blockEntityId always
     * comes from the render context.
     */
    public final int entityId, itemId, blockEntityId;
    private final SourceExtendedAttributes sourceExtended;
    private final DrawState drawState;

    public static SamplingView preview(ClassLoader loader, FontRenderContext context) {
        return preview(loader, context, null);
    }

    /**
     * When a thread-current snapshot exists, its active flag alone decides the answer and the
     * pipeline's shouldOverride is not consulted. For example, an inactive snapshot yields null
     * even if Iris would override. The world binding is still resolved first, so a missing world
     * class fails here either way.
     */
    static SamplingView preview(ClassLoader loader, FontRenderContext context, IrisProgramProvider provider) {
        try {
            IrisReflectionBindings b = provider == null ? new IrisReflectionBindings(loader) : provider.bindings();
            Object pipeline = b.pipeline();
            if (pipeline == null) return null;
            IrisReflectionBindings.World world = b.world();
            HostProgramSnapshot snapshot = HostProgramSnapshot.current();
            if (snapshot != null) return snapshot.active ? SamplingView.STRAIGHT_RGBA : null;
            if (!world.type.isInstance(pipeline) || !(boolean) world.shouldOverride.invoke(pipeline)) return null;
            return SamplingView.STRAIGHT_RGBA;
        } catch (ClassNotFoundException e) {
            // A missing class named exactly as the Iris entry class means Iris is not installed,
            // so null is returned. Any other missing class means Iris is present but its expected
            // classes differ, which is reported as an error.
            if ("net.coderbot.iris.Iris".equals(e.getMessage())) return null;
            throw new IllegalStateException("Iris存在但必需ABI类缺失", e);
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IllegalStateException("Iris采样view查询失败，未静默使用premult atlas", e);
        }
    }

    public static OptionalIrisProgramScope open(ClassLoader loader, GlApi gl, FontRenderContext context) {
        return open(loader, gl, context, null);
    }

    static OptionalIrisProgramScope open(ClassLoader loader, GlApi gl,
            FontRenderContext context, IrisProgramProvider provider) {
        HostProgramSnapshot hostSnapshot = HostProgramSnapshot.current();
        // An inactive snapshot ends the call before any reflective lookup happens.
        if (hostSnapshot != null && !hostSnapshot.active) return null;
        try {
            IrisReflectionBindings b = provider == null ? new IrisReflectionBindings(loader) : provider.bindings();
            Object pipeline = b.pipeline();
            if (pipeline == null) return null;
            IrisReflectionBindings.World world = b.world();
            if (!world.type.isInstance(pipeline)) return null;
            if (!(boolean) world.shouldOverride.invoke(pipeline)) {
                HostProgramSnapshot snapshot = HostProgramSnapshot.current();
                // An active snapshot marks a deferred replay that expects an Iris world pass;
                // finding none is an error instead of a silent null.
                if (snapshot != null && snapshot.active) {
                    throw new IllegalStateException("延期Iris文字回放已离开有效world pass，禁止own shader回退");
                }
                return null;
            }
            DrawState drawState = provider == null ? DrawState.bind(loader) : provider.drawState();
            return new OptionalIrisProgramScope(pipeline, gl, context, drawState, world.scope(loader, gl));
        } catch (ClassNotFoundException e) {
            if ("net.coderbot.iris.Iris".equals(e.getMessage())) return null;
            throw new IllegalStateException("Iris存在但必需ABI类缺失", e);
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IllegalStateException("Iris world program接口失配，禁止own shader伪兼容", e);
        }
    }

    private OptionalIrisProgramScope(Object pipeline, GlApi gl, FontRenderContext context,
            DrawState drawState, IrisReflectionBindings.Scope b) throws ReflectiveOperationException {
        this.gl = Objects.requireNonNull(gl, "gl");
        this.pipeline = pipeline;
        IrisInputAvailability inputConstructor = b.inputAvailability;
        this.setInputs = b.setInputs; Method getPhase = b.getPhase;
        this.setPhase = b.setPhase; this.setTranslucency = b.setTranslucency;
        this.rebind = b.rebind; this.getProgram = b.getProgram;
        // Captured before any setter runs below, so these are the pipeline's values from before
        // this scope.
        oldInputs = b.inputs.get(pipeline); oldTranslucency = b.translucent.get(pipeline);
        oldPhase = getPhase.invoke(pipeline);
        this.drawState = drawState;
        this.packedLight = context.state.packedLight;
        normal = context.state.normal();
        lightmapActive = context.state.lightmapActive;
        HostProgramSnapshot current = HostProgramSnapshot.current();
        // Without a thread-current snapshot, one is captured from the bindings; it may still be
        // null, which leaves the ids at 0 and extended attributes absent.
        if (current == null) current = b.snapshots.capture();
        SourceExtendedAttributes domainFrame = current == null ? null : current.extended;
        sourceExtended = domainFrame;
        entityId = current == null ? 0 : current.entityId;
        itemId = current == null ? 0 : current.itemId;
        blockEntityId = context.state.blockEntityId;
        // Created before the try block so the failure path below can close it.
        producer = new ProducerStateScope(gl, context, current, drawState, b.producer);
        try {
            HostProgramSnapshot phase = HostProgramSnapshot.current();
            // Re-reads the thread-current snapshot rather than using current, so a snapshot
            // obtained only through capture never changes the phase.
            if (phase != null && phase.active) setPhase.invoke(pipeline, phase.phase);
            setTranslucency.invoke(pipeline, Boolean.TRUE);
            setInputs.invoke(pipeline, inputConstructor.create(true, context.state.lightmapActive));
            // The rebind must follow the three setters so that getProgram reports the program
            // chosen for the new state.
            rebind.invoke(pipeline);
            programId = ((Number) getProgram.invoke(pipeline)).intValue();
            if (programId <= 0) throw new IllegalStateException("Iris当前font pass没有可提交program");
            List<Attribute> list = new ArrayList<>();
            // GL_ACTIVE_ATTRIBUTES
            int count = gl.glGetProgrami(programId, 0x8B89);
            // A count of 0 leaves requiredAttributes empty; each index from 0 to count-1 is
            // queried once.
            for (int i = 0; i < count; i++) {
                GlProgramAttribute a = gl.glGetActiveAttribute(programId, i);
                list.add(new Attribute(a.name, a.location, a.type, a.size));
            }
            requiredAttributes = Collections.unmodifiableList(list);
            // The same entries are converted to GlProgramAttribute so that attributes() can return
            // the interface's type.
            List<GlProgramAttribute> public_ = new ArrayList<>();
            for (Attribute a : list) public_.add(new GlProgramAttribute(a.name, a.location, a.type, a.size));
            programAttributes = Collections.unmodifiableList(public_);
        } catch (ReflectiveOperationException | RuntimeException | Error primary) {
            try { producer.close(); } catch (RuntimeException | Error cleanup) {
                cleanupFailure(primary, cleanup);
            }
            restore(primary);
            throw primary;
        }
    }

    @Override
    public int programId() { return programId; }
    @Override
    public int packedLight() { return packedLight; }
    @Override
    public List<GlProgramAttribute> attributes() { return programAttributes; }
    @Override
    public float[] extended(String name, int type) {
        // Throws when no snapshot supplied extended attributes, rather than returning a default.
        return freezeSourceExtendedAttributes().valuesFor(name, type);
    }
    @Override
    public void configure(int vao, int vbo, int ebo, boolean uv, boolean color, boolean lightmap, boolean normal) {
        configureProducer(vao, vbo, ebo, uv, color, lightmap, normal);
    }
    @Override
    public void pointer(int location, int size, int type, boolean normalized, int stride, long offset) {
        producer.pointer(location, size, type, normalized, stride, offset);
    }
    @Override
    public void disable(int location) { producer.disable(location); }
    /**
     * Returns a copy so callers cannot alter the normal captured from the context.
     */
    @Override
    public float[] normal() { return normal.clone(); }
    public SourceExtendedAttributes freezeSourceExtendedAttributes() {
        if (sourceExtended == null) throw new IllegalStateException("缺少来源FFP extended属性");
        return sourceExtended;
    }
    public float[] entityAttribute() { return freezeSourceExtendedAttributes().mcEntity(); }
    public float[] midBlockAttribute() { return freezeSourceExtendedAttributes().midBlock(); }
    @Override
    public void bindTexture2D(int texture) {
        if (closed) throw new IllegalStateException("Iris scope已关闭");
        producer.bindTexture2D(texture);
    }
    public ProducerStateScope configureProducer(int vao, int vbo, int ebo,
            boolean uv, boolean color, boolean lightmap, boolean normal) {
        if (closed) throw new IllegalStateException("Iris scope已关闭");
        producer.configure(vao, vbo, ebo, uv, color, lightmap, normal);
        return producer;
    }
    /**
     * Every required attribute must be matched by location alone; name, type and size are not
     * compared. For example, if the program needs location 3 and the caller supplies locations 0,
     * 1 and 2, this throws before any producer state changes. UV, color and normal are then
     * enabled, lightmap follows the context, and each supplied attribute is passed on.
     */
    public void bindProducerAttributes(int vao, int vbo, int ebo,
            Collection<ProducerStateScope.VertexAttribute> attributes) {
        if (attributes == null) throw new NullPointerException("attributes");
        for (Attribute required : requiredAttributes) {
            boolean found = false;
            for (ProducerStateScope.VertexAttribute supplied : attributes) {
                if (supplied.location == required.location) { found = true; break; }
            }
            if (!found) throw new IllegalStateException("Iris producer缺少属性：" + required.name);
        }
        configureProducer(vao, vbo, ebo, true, true, lightmapActive, true);
        for (ProducerStateScope.VertexAttribute attribute : attributes) producer.attribute(attribute);
    }
    @Override
    public void beforeDraw() {
        if (closed) throw new IllegalStateException("Iris program scope已关闭");
        try {
            // The prehook runs first and may switch programs, so the check below compares against
            // the program id fixed at construction.
            drawState.beforeDraw(4);
            // GL_CURRENT_PROGRAM
            if (gl.glGetInteger(0x8B8D) != programId) {
                throw new IllegalStateException("Iris preDraw改变了已匹配的pack program，拒绝错误vertex ABI提交");
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Iris draw prehook失败", e);
        }
    }

    /**
     * Checked reflective failures are wrapped so the result is always a RuntimeException or an
     * Error. With no primary the cleanup failure itself becomes the result.
     */
    private static Throwable cleanupFailure(Throwable primary, Throwable cleanup) {
        if (cleanup instanceof ReflectiveOperationException)
            cleanup = new IllegalStateException("Iris pass scope恢复失败", cleanup);
        if (primary == null) return cleanup;
        // Throwable.addSuppressed rejects self-suppression, so the same object is not added to
        // itself.
        if (primary != cleanup) primary.addSuppressed(cleanup);
        return primary;
    }

    /**
     * Each step has its own try, so one failing setter does not skip the later ones, and every
     * failure is folded into primary.
     */
    private Throwable restore(Throwable primary) {
        try { setPhase.invoke(pipeline, oldPhase); }
        catch (ReflectiveOperationException | RuntimeException | Error cleanup) {
            primary = cleanupFailure(primary, cleanup);
        }
        try { setTranslucency.invoke(pipeline, oldTranslucency); }
        catch (ReflectiveOperationException | RuntimeException | Error cleanup) {
            primary = cleanupFailure(primary, cleanup);
        }
        try { setInputs.invoke(pipeline, oldInputs); }
        catch (ReflectiveOperationException | RuntimeException | Error cleanup) {
            primary = cleanupFailure(primary, cleanup);
        }
        try { rebind.invoke(pipeline); }
        catch (ReflectiveOperationException | RuntimeException | Error cleanup) {
            primary = cleanupFailure(primary, cleanup);
        }
        return primary;
    }

    /**
     * Runs at most once. The producer is closed, the pipeline restored, and uniforms refreshed for
     * the program in effect after the restore.
     */
    public void close() {
        if (closed) return;
        closed = true;
        Throwable failure = null;
        try { producer.close(); } catch (RuntimeException | Error cleanup) { failure = cleanup; }
        failure = restore(failure);
        try {
            // The rebind in restore may select a different program, so it is read again here; a
            // nonpositive id skips the uniform refresh.
            int restoredProgram = ((Number) getProgram.invoke(pipeline)).intValue();
            if (restoredProgram > 0) drawState.refreshUniforms(restoredProgram);
        } catch (ReflectiveOperationException | RuntimeException | Error cleanup) {
            failure = cleanupFailure(failure, cleanup);
        }
        // Through cleanupFailure the failure is only ever a RuntimeException or an Error, so these
        // two checks cover every non-null case.
        if (failure instanceof RuntimeException) throw (RuntimeException) failure;
        if (failure instanceof Error) throw (Error) failure;
    }
}
