/*
 * Holds reflective handles into Iris and Angelica for entering a deferred font program, grouped so
 * each group is resolved only when first needed. pipeline() reaches the current Iris pipeline;
 * world() yields the DeferredWorldRenderingPipeline handles, and its scope() yields the phase,
 * input, translucency and program handles together with a Producer for GL state calls and a
 * HostProgramSnapshot.Capture. Handles tied to an object's runtime class, the manager and the
 * current normal, are cached with that class and rebuilt when it changes.
 */
package club.jalsavex.uilib.compat.mc1710.angelica.shared;

import club.jalsavex.uilib.compat.mc1710.AngelicaAbi;
import club.jalsavex.uilib.host.client.gl.GlApi;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;

/** Lazy Iris reflection table for deferred font program entry. */
final class IrisReflectionBindings {
    private final ClassLoader loader;
    /**
     * Resolved in the constructor, so constructing the bindings fails with ClassNotFoundException
     * when Iris is not loadable.
     */
    private final Method getManager;
    private Manager manager;
    private World world;

    IrisReflectionBindings(ClassLoader loader) throws ReflectiveOperationException {
        this.loader = loader;
        Class<?> iris = Class.forName("net.coderbot.iris.Iris", false, loader);
        getManager = iris.getMethod("getPipelineManagerNullable");
    }

    /**
     * Returns null when there is no pipeline manager; the Manager binding is replaced whenever the
     * manager's class differs from the cached one.
     */
    Object pipeline() throws ReflectiveOperationException {
        Object current = getManager.invoke(null);
        if (current == null) return null;
        Manager binding = manager;
        if (binding == null || binding.type != current.getClass()) {
            binding = new Manager(current.getClass());
            manager = binding;
        }
        return binding.getPipeline.invoke(current);
    }

    World world() throws ReflectiveOperationException {
        // Built once and kept; a failed lookup leaves world null for a retry.
        if (world == null) world = new World(loader);
        return world;
    }

    private static final class Manager {
        final Class<?> type;
        final Method getPipeline;

        Manager(Class<?> type) throws ReflectiveOperationException {
            this.type = type;
            this.getPipeline = type.getMethod("getPipelineNullable");
        }
    }

    static final class World {
        final Class<?> type;
        final Method shouldOverride;
        private Scope scope;

        World(ClassLoader loader) throws ReflectiveOperationException {
            this.type = Class.forName(
                    "net.coderbot.iris.pipeline.DeferredWorldRenderingPipeline", false, loader);
            // Resolved eagerly, so a World exists only when the deferred pipeline class and its
            // shouldOverrideShaders method are both present.
            this.shouldOverride = type.getMethod("shouldOverrideShaders");
        }

        Scope scope(ClassLoader loader, GlApi gl) throws ReflectiveOperationException {
            // Built once; the loader and gl of the first call are kept and later arguments have no
            // effect.
            if (scope == null) scope = new Scope(loader, gl, type);
            return scope;
        }
    }

    static final class Scope {
        final Method setInputs;
        final Method getPhase;
        final Method setPhase;
        final Method setTranslucency;
        final Method rebind;
        final Method getProgram;
        final Field inputs;
        final Field translucent;
        final IrisInputAvailability inputAvailability;
        final Producer producer;
        final HostProgramSnapshot.Capture snapshots;

        Scope(ClassLoader loader, GlApi gl, Class<?> type) throws ReflectiveOperationException {
            Class<?> inputsType = Class.forName(
                    "net.coderbot.iris.gbuffer_overrides.matching.InputAvailability", false, loader);
            // InputAvailability may be an enum or a plain class; IrisInputAvailability hides
            // which.
            this.inputAvailability = new IrisInputAvailability(inputsType);
            this.setInputs = type.getMethod("setInputs", inputsType);
            this.getPhase = type.getMethod("getPhase");
            // Parameter type comes from getPhase's return type, so the phase class never has to be
            // named.
            this.setPhase = type.getMethod("setPhase", getPhase.getReturnType());
            // The method takes a boxed Boolean, so the lookup must use Boolean.class rather than
            // boolean.class.
            this.setTranslucency = type.getMethod("setDeclaredTranslucency", Boolean.class);
            this.rebind = type.getMethod("rebindCurrentPass");
            this.getProgram = type.getMethod("getActivePassProgramId");
            // getDeclaredField also reaches non-public fields, which need setAccessible before
            // they can be read or written.
            this.inputs = type.getDeclaredField("inputs");
            this.inputs.setAccessible(true);
            this.translucent = type.getDeclaredField("declaredTranslucent");
            this.translucent.setAccessible(true);
            // Producer and the snapshot Capture live as long as this Scope, so their own lazy
            // caches persist across uses.
            this.producer = new Producer(loader);
            this.snapshots = new HostProgramSnapshot.Capture(loader, gl);
        }
    }

    /**
     * GL state calls looked up through the AngelicaAbi state profile, plus vertex flag constants
     * and captured-rendering-state accessors; all are resolved in the constructor, so one missing
     * member fails the whole Producer.
     */
    static final class Producer {
        final Method getFloat;
        final Method getInteger;
        final Method matrixMode;
        final Method loadMatrix;
        final Method bindVao;
        final Method bindBuffer;
        final Method pointer;
        final Method integerPointer;
        final Method enable;
        final Method disable;
        final Method setFlags;
        final Method activeTexture;
        final Method bindTexture;
        final Method color;
        final Method normalSetter;
        final Method getNormal;
        final Method blockSetter;
        final Method entitySetter;
        final Method getBlock;
        final Method getEntity;
        final Method getItem;
        /**
         * Static constant fields of VertexFlags, read with get(null).
         */
        final Field positionBit;
        final Field colorBit;
        final Field textureBit;
        final Field normalBit;
        final Field brightnessBit;
        /**
         * INSTANCE field of CapturedRenderingState; getEntity and getItem are invoked on its
         * value, as capture does.
         */
        final Field captured;
        private Normal normal;

        Producer(ClassLoader loader) throws ReflectiveOperationException {
            Class<?> glsm = Class.forName("com.gtnewhorizons.angelica.glsm.GLStateManager", false, loader);
            AngelicaAbi.StateProfile abi = AngelicaAbi.states(glsm);
            this.getFloat = abi.method("glGetFloat", int.class, FloatBuffer.class);
            this.getInteger = abi.method("glGetInteger", int.class);
            this.matrixMode = abi.method("glMatrixMode", int.class);
            this.loadMatrix = abi.method("glLoadMatrix", FloatBuffer.class);
            this.bindVao = abi.method("glBindVertexArray", int.class);
            this.bindBuffer = abi.method("glBindBuffer", int.class, int.class);
            this.pointer = abi.method("glVertexAttribPointer",
                    int.class, int.class, int.class, boolean.class, int.class, long.class);
            this.integerPointer = abi.method("glVertexAttribIPointer",
                    int.class, int.class, int.class, int.class, long.class);
            this.enable = abi.method("glEnableVertexAttribArray", int.class);
            this.disable = abi.method("glDisableVertexAttribArray", int.class);
            this.bindTexture = abi.method("glBindTexture", int.class, int.class);
            this.activeTexture = abi.method("glActiveTexture", int.class);
            this.color = abi.method("glColor4f", float.class, float.class, float.class, float.class);
            this.normalSetter = abi.method("glNormal3f", float.class, float.class, float.class);
            Class<?> vao = Class.forName("com.gtnewhorizons.angelica.glsm.ffp.VAOManager", false, loader);
            this.setFlags = vao.getMethod("setCurrentVertexFlags", int.class);
            Class<?> flags = Class.forName(
                    "com.gtnewhorizon.gtnhlib.client.renderer.vertex.VertexFlags", false, loader);
            this.positionBit = flags.getField("POSITION_BIT");
            this.colorBit = flags.getField("COLOR_BIT");
            this.textureBit = flags.getField("TEXTURE_BIT");
            this.normalBit = flags.getField("NORMAL_BIT");
            this.brightnessBit = flags.getField("BRIGHTNESS_BIT");
            Class<?> shader = Class.forName("com.gtnewhorizons.angelica.glsm.ffp.ShaderManager", false, loader);
            this.getNormal = shader.getMethod("getCurrentNormal");
            Class<?> state = Class.forName("net.coderbot.iris.uniforms.CapturedRenderingState", false, loader);
            this.captured = state.getField("INSTANCE");
            this.blockSetter = state.getMethod("setCurrentBlockEntity", int.class);
            this.entitySetter = state.getMethod("setCurrentEntityAndItem", int.class, int.class);
            this.getBlock = state.getMethod("getCurrentRenderedBlockEntity");
            this.getEntity = state.getMethod("getCurrentRenderedEntity");
            this.getItem = state.getMethod("getCurrentRenderedItem");
        }

        /**
         * Reads x, y and z from the object getCurrentNormal returns, rebinding the field handles
         * when its class changes, and returns a new array on each call.
         */
        float[] normal() throws ReflectiveOperationException {
            Object current = getNormal.invoke(null);
            Normal binding = normal;
            if (binding == null || binding.type != current.getClass()) {
                binding = new Normal(current.getClass());
                normal = binding;
            }
            return new float[]{
                    binding.x.getFloat(current),
                    binding.y.getFloat(current),
                    binding.z.getFloat(current)
            };
        }
    }

    /**
     * Field handles for one runtime class of the current-normal object; type lets normal() detect
     * a different class.
     */
    private static final class Normal {
        final Class<?> type;
        final Field x;
        final Field y;
        final Field z;

        Normal(Class<?> type) throws ReflectiveOperationException {
            this.type = type;
            this.x = type.getField("x");
            this.y = type.getField("y");
            this.z = type.getField("z");
        }
    }
}
