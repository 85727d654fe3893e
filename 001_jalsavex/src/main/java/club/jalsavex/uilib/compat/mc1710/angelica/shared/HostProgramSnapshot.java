/*
 * Records, on the calling thread, which Iris pipeline, shader pack load id and render phase are
 * current, plus the rendered entity and item ids, the texture unit 1 matrix and extended
 * attributes when the pipeline overrides shaders, so a deferred draw can later run against that
 * state. Capture resolves Iris classes and methods reflectively through one class loader and keeps
 * those handles on itself. Each snapshot keeps a reference to the Capture that made it, so replay
 * can recheck the pipeline and load id with the same handles. replay validates first, then exposes
 * the snapshot through a thread-local while the draw runs, and restores the prior value
 * afterwards.
 */
package club.jalsavex.uilib.compat.mc1710.angelica.shared;

import club.jalsavex.uilib.compat.mc1710.AngelicaAbi;
import club.jalsavex.uilib.host.client.font.compat.CompatBuffers;
import club.jalsavex.uilib.host.client.gl.GlApi;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;

/**
 * Host program/material snapshot captured on the caller thread.
 *
 * <p>Replay validates that the Iris pipeline and shader pack generation are still the captured ones.</p>
 */
final class HostProgramSnapshot {
    /**
     * Per-thread snapshot that current() reads; it is set only while replay runs a draw and is
     * otherwise absent.
     */
    private static final ThreadLocal<HostProgramSnapshot> CURRENT = new ThreadLocal<>();

    final Object pipeline;
    /**
     * Value returned by getPhase at capture time; null unless active.
     */
    final Object phase;
    /**
     * Shader pack load id read at capture; validate compares it with the live id to detect a
     * reloaded pack.
     */
    final int generation;
    /**
     * True only when the pipeline is a DeferredWorldRenderingPipeline instance and
     * shouldOverrideShaders returned true; phase, entityId, itemId and extended are only filled in
     * that case.
     */
    final boolean active;
    final int entityId;
    final int itemId;
    /**
     * Sixteen floats in the order written by the matrix get(FloatBuffer) call, or the 4x4 identity
     * when inactive.
     */
    final float[] lightmapMatrix;
    final SourceExtendedAttributes extended;
    /**
     * Capture that produced this snapshot; replay calls its validate so the check uses the same
     * class loader and bound handles.
     */
    private final Capture source;

    private HostProgramSnapshot(
            Capture source,
            Object pipeline,
            Object phase,
            int generation,
            boolean active,
            int entityId,
            int itemId,
            float[] lightmapMatrix,
            SourceExtendedAttributes extended) {
        this.source = source;
        this.pipeline = pipeline;
        this.phase = phase;
        this.generation = generation;
        this.active = active;
        this.entityId = entityId;
        this.itemId = itemId;
        // clone keeps later writes to the caller's array out of the snapshot.
        this.lightmapMatrix = lightmapMatrix.clone();
        this.extended = extended;
    }

    /** Observer isolates duplicate/no-Iris classes and reflective handles per classloader. */
    static final class Capture {
        private final ClassLoader loader;
        private final GlApi gl;
        /**
         * Handles start null and are filled by the bind methods below; each bind method returns
         * early once its marker field is set, so each lookup group runs once per Capture.
         */
        private Method getManager;
        private Method getGeneration;
        private Method getPipeline;
        private Method shouldOverride;
        private Method getPhase;
        private Method getEntity;
        private Method getItem;
        private Method getTextures;
        private Method getLightmap;
        private Method getMatrix;
        private Field capturedInstance;
        private Class<?> deferredType;
        /**
         * Runtime classes the per-instance getters were resolved against; when a returned object's
         * class differs, its getter is looked up again.
         */
        private Class<?> managerType;
        private Class<?> texturesType;
        private Class<?> matrixType;

        Capture(ClassLoader loader, GlApi gl) {
            this.loader = loader;
            this.gl = gl;
        }

        private void bindIdentity() throws ReflectiveOperationException {
            // getManager is the bound marker and is assigned last, so a failed lookup leaves this
            // method to retry on the next capture.
            if (getManager != null) return;
            // initialize=false loads the class without running its static initializer; if it is
            // missing, capture compares the exception message with this exact name to treat Iris
            // as absent.
            Class<?> iris = Class.forName("net.coderbot.iris.Iris", false, loader);
            Method manager = iris.getMethod("getPipelineManagerNullable");
            Method generation = iris.getMethod("getShaderPackLoadId");
            getGeneration = generation;
            getManager = manager;
        }

        /**
         * Returns null when Iris has no pipeline manager; otherwise calls getPipelineNullable,
         * resolving it again whenever the manager's runtime class changes. Requires bindIdentity
         * to have run.
         */
        private Object pipeline() throws ReflectiveOperationException {
            Object manager = getManager.invoke(null);
            if (manager == null) return null;
            if (managerType != manager.getClass()) {
                Method getter = manager.getClass().getMethod("getPipelineNullable");
                getPipeline = getter;
                managerType = manager.getClass();
            }
            return getPipeline.invoke(manager);
        }

        private void bindDeferred() throws ReflectiveOperationException {
            // deferredType is assigned last and serves as the bound marker.
            if (deferredType != null) return;
            Class<?> type = Class.forName("net.coderbot.iris.pipeline.DeferredWorldRenderingPipeline", false, loader);
            Method override = type.getMethod("shouldOverrideShaders");
            Method phase = type.getMethod("getPhase");
            shouldOverride = override;
            getPhase = phase;
            deferredType = type;
        }

        private void bindActive() throws ReflectiveOperationException {
            if (capturedInstance != null) return;
            Class<?> captured = Class.forName("net.coderbot.iris.uniforms.CapturedRenderingState", false, loader);
            Field instance = captured.getField("INSTANCE");
            Method entity = captured.getMethod("getCurrentRenderedEntity");
            Method item = captured.getMethod("getCurrentRenderedItem");
            Class<?> glsm = Class.forName("com.gtnewhorizons.angelica.glsm.GLStateManager", false, loader);
            // getTextures is looked up on the class that AngelicaAbi.states returns for
            // GLStateManager, not on GLStateManager itself.
            Method textures = AngelicaAbi.states(glsm).textures.getMethod("getTextures");
            getEntity = entity;
            getItem = item;
            getTextures = textures;
            // capturedInstance is the marker, assigned after every other handle in this group.
            capturedInstance = instance;
        }

        /**
         * Reads the matrix of texture unit 1 into a fresh 16-float array; getTextureUnitMatrix and
         * get(FloatBuffer) are each re-resolved when the returned object's class changes.
         */
        private float[] lightmap() throws ReflectiveOperationException {
            Object textures = getTextures.invoke(null);
            if (texturesType != textures.getClass()) {
                Method getter = textures.getClass().getMethod("getTextureUnitMatrix", int.class);
                getLightmap = getter;
                texturesType = textures.getClass();
            }
            Object matrix = getLightmap.invoke(textures, 1);
            if (matrixType != matrix.getClass()) {
                Method getter = matrix.getClass().getMethod("get", FloatBuffer.class);
                getMatrix = getter;
                matrixType = matrix.getClass();
            }
            FloatBuffer buffer = CompatBuffers.floats(16);
            getMatrix.invoke(matrix, buffer);
            float[] value = new float[16];
            // Absolute get(i) reads the values regardless of where the buffer's position was left
            // by the call.
            for (int i = 0; i < value.length; i++) value[i] = buffer.get(i);
            return value;
        }

        /**
         * Returns null when the Iris entry class cannot be loaded; any other missing class or
         * failing reflective call becomes an IllegalStateException. The deferred pipeline class is
         * loaded even when there is no pipeline, so its absence fails the capture.
         */
        HostProgramSnapshot capture() {
            try {
                bindIdentity();
                Object pipeline = pipeline();
                int generation = ((Number) getGeneration.invoke(null)).intValue();
                bindDeferred();
                // isInstance is false for a null pipeline, so shouldOverrideShaders is only
                // invoked on a deferred pipeline instance.
                boolean active = deferredType.isInstance(pipeline)
                        && (Boolean) shouldOverride.invoke(pipeline);
                Object phase = active ? getPhase.invoke(pipeline) : null;
                int entity = 0;
                int item = 0;
                float[] lightmap;
                if (active) {
                    bindActive();
                    Object captured = capturedInstance.get(null);
                    entity = ((Number) getEntity.invoke(captured)).intValue();
                    item = ((Number) getItem.invoke(captured)).intValue();
                    lightmap = lightmap();
                } else {
                    // Inactive case stores the 4x4 identity: in a 16-element matrix the diagonal
                    // sits at index i*5, giving 0, 5, 10 and 15.
                    lightmap = new float[16];
                    lightmap[15] = 1.0f;
                    lightmap[10] = 1.0f;
                    lightmap[5] = 1.0f;
                    lightmap[0] = 1.0f;
                }
                return new HostProgramSnapshot(
                        this,
                        pipeline,
                        phase,
                        generation,
                        active,
                        entity,
                        item,
                        lightmap,
                        active ? SourceExtendedAttributes.capture(gl) : null);
            } catch (ClassNotFoundException absent) {
                // Only the Iris entry class being missing means no Iris; a missing class while
                // Iris is present is reported as an error.
                if ("net.coderbot.iris.Iris".equals(absent.getMessage())) return null;
                throw new IllegalStateException("Iris存在但必需ABI类缺失", absent);
            } catch (ReflectiveOperationException | LinkageError error) {
                throw new IllegalStateException("Iris来源snapshot失败", error);
            }
        }

        /**
         * Compares the pipeline by reference and the load id by value, throwing on a replaced
         * pipeline or reloaded pack instead of letting a stale pass draw. Relies on handles that
         * capture already bound.
         */
        private void validate(HostProgramSnapshot snapshot) {
            try {
                if (pipeline() != snapshot.pipeline
                        || ((Number) getGeneration.invoke(null)).intValue() != snapshot.generation) {
                    throw new IllegalStateException(
                            "延期font来源Iris pipeline/pack已失效，请丢弃旧pass而非绘制到新program");
                }
            } catch (ReflectiveOperationException | LinkageError error) {
                throw new IllegalStateException("Iris来源snapshot验证失败", error);
            }
        }
    }

    static HostProgramSnapshot capture(ClassLoader loader, GlApi gl) {
        return new Capture(loader, gl).capture();
    }

    static HostProgramSnapshot current() {
        return CURRENT.get();
    }

    /**
     * Validation runs before CURRENT changes, so a failure leaves the thread-local untouched; a
     * null snapshot skips validation and hides any outer snapshot during draw. The finally
     * restores the outer value even if draw throws, so nested replays unwind in order, and removes
     * the entry when there was none.
     */
    static void replay(HostProgramSnapshot captured, Runnable draw) {
        HostProgramSnapshot previous = CURRENT.get();
        if (captured != null) captured.source.validate(captured);
        CURRENT.set(captured);
        try {
            draw.run();
        } finally {
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }
}
