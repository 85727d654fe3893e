/*
 * Captures the effective rendering state tracked by Angelica's GL state manager, so font rendering
 * can reproduce projection, model-view, colour, alpha test, lightmap, normal and blend state from
 * that manager's tracked state. The optional factory picks this provider when the state-manager
 * class loads, and otherwise falls back to the LWJGL compatibility capture. The constructor
 * resolves every Angelica and Iris member once into type-checked method handles. Later queries
 * only invoke those handles and share one direct scratch buffer. Checked failures are wrapped in
 * IllegalStateException while runtime exceptions and errors propagate unchanged; no method
 * substitutes another value on failure.
 */
package club.jalsavex.uilib.compat.mc1710.angelica.shared;

import club.jalsavex.uilib.compat.mc1710.AngelicaAbi;
import club.jalsavex.uilib.host.client.font.context.EffectiveBlendCapture;
import club.jalsavex.uilib.host.client.font.context.FontRenderContext;
import club.jalsavex.uilib.host.client.font.context.LwjglFontContextCapture;
import club.jalsavex.uilib.host.client.gl.GlApi;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Objects;

/// Effective Angelica GLSM / compatibility state provider.
///
/// All Angelica state classes are late bound.
public final class AngelicaMatrixStateProvider implements LwjglFontContextCapture.MatrixStateProvider {
    private final GlApi gl;

    public GlApi gl() {
        return gl;
    }
    /**
     * One 1024-byte native-order direct buffer backs both views below, so the byte, float and int
     * views overlap the same memory. Capacities are 1024 bytes, 256 floats and 256 ints. Each
     * public query copies its values into a new array before returning, because the next query
     * overwrites them.
     */
    private final ByteBuffer queryBytes = ByteBuffer.allocateDirect(1024)
        .order(ByteOrder.nativeOrder());
    private final FloatBuffer queryFloats = queryBytes.asFloatBuffer();
    private final IntBuffer queryIntegers = queryBytes.asIntBuffer();

    private final MethodHandle getFloat;
    private final MethodHandle getInteger;
    private final MethodHandle getIntegers;
    private final MethodHandle getBooleans;
    private final MethodHandle isEnabled;
    private final MethodHandle effectiveBlendEnabled;
    private final MethodHandle caching;
    private final MethodHandle effectiveBlend;
    private final MethodHandle blendConstructor;
    /**
     * Indexes 0 to 5 hold the int blend factor and equation getters; indexes 6 to 9 hold the float
     * blend colour getters. rasterState reads them in that order.
     */
    private final MethodHandle[] blendGetters = new MethodHandle[10];
    private final MethodHandle getStencil;
    private final MethodHandle getPolygon;
    private final MethodHandle[] backStencilGetters = new MethodHandle[7];
    private final MethodHandle offsetFactor;
    private final MethodHandle offsetUnits;
    /**
     * Paired by index with backStencilGetters: while caching is on, the name at position i is
     * answered by the back-face stencil getter at position i.
     */
    private static final int[] BACK_STENCIL_NAMES = {
        0x8800, 0x8CA3, 0x8CA4, 0x8CA5, 0x8801, 0x8802, 0x8803
    };
    private final MethodHandle getAlpha;
    private final MethodHandle alphaEnabled;
    private final MethodHandle depthWrite;
    private final MethodHandle getNormal;
    private final MethodHandle vectorX;
    private final MethodHandle vectorY;
    private final MethodHandle vectorZ;
    private final MethodHandle vectorConstructor;
    private final MethodHandle alphaConstructor;
    private final MethodHandle alphaFunction;
    private final MethodHandle alphaReference;
    private final MethodHandle getTextures;
    private final MethodHandle unitMatrix;
    private final MethodHandle matrixGet;
    private final MethodHandle unitBinding;
    private final MethodHandle bindingValue;
    private final MethodHandle unitState;
    private final MethodHandle unitEnabled;
    private final LightmapState lightmap;
    private final MethodHandle instance;
    private final MethodHandle blockEntity;
    private final MethodHandle lightingFactor;

    /**
     * A ClassNotFoundException means Angelica is absent, and the LWJGL compatibility capture is
     * returned instead. A LinkageError means the class exists but cannot load; that is thrown
     * rather than falling back. Once the class loads, any missing member makes the constructor
     * throw, including a missing Iris CapturedRenderingState class.
     */
    public static LwjglFontContextCapture.MatrixStateProvider optional(ClassLoader loader, GlApi gl) {
        final Class<?> glsm;
        try {
            glsm = Class.forName("com.gtnewhorizons.angelica.glsm.GLStateManager", false, loader);
        } catch (ClassNotFoundException absent) {
            return LwjglFontContextCapture.compatibility(gl);
        } catch (LinkageError mismatch) {
            throw new IllegalStateException("Angelica有效状态类无法加载，不能回退legacy矩阵", mismatch);
        }
        return new AngelicaMatrixStateProvider(glsm, loader, gl);
    }

    /**
     * Resolves all members eagerly, so capture and the query methods only ever invoke handles.
     * Each bind checks the declared signature against the expected handle type. For example,
     * getEffectiveBlendState takes and returns BlendState and is accepted as (Object)Object. A
     * method returning a primitive where Object is expected is rejected.
     */
    private AngelicaMatrixStateProvider(Class<?> glsm, ClassLoader loader, GlApi gl) {
        this.gl = java.util.Objects.requireNonNull(gl, "gl");
        try {
            AngelicaAbi.StateProfile abi = AngelicaAbi.states(glsm);
            getFloat = bind(abi.queries.getMethod("glGetFloat", int.class, FloatBuffer.class), void.class, int.class, FloatBuffer.class);
            getInteger = bind(abi.queries.getMethod("glGetInteger", int.class), int.class, int.class);
            getIntegers = bind(abi.queries.getMethod("glGetInteger", int.class, IntBuffer.class), void.class, int.class, IntBuffer.class);
            getBooleans = bind(abi.queries.getMethod("glGetBoolean", int.class, ByteBuffer.class), void.class, int.class, ByteBuffer.class);
            isEnabled = bind(abi.enable.getMethod("glIsEnabled", int.class), boolean.class, int.class);
            Class<?> blend = Class.forName("com.gtnewhorizons.angelica.glsm.states.BlendState", false, loader);
            blendConstructor = constructor(blend);
            effectiveBlend = bind(abi.blend.getMethod("getEffectiveBlendState", blend), Object.class, Object.class);
            effectiveBlendEnabled = bind(abi.blend.getMethod("isEffectiveBlendEnabled"), boolean.class);
            String[] getters = {
                "getSrcRgb", "getDstRgb", "getSrcAlpha", "getDstAlpha",
                "getEquationRgb", "getEquationAlpha", "getBlendColorR",
                "getBlendColorG", "getBlendColorB", "getBlendColorA"
            };
            for (int i = 0; i < getters.length; i++) {
                blendGetters[i] = bind(blend.getMethod(getters[i]), i < 6 ? int.class : float.class, Object.class);
            }
            caching = bind(glsm.getMethod("isCachingEnabled"), boolean.class);
            Method stencil = abi.depthStencilAlpha.getMethod("getStencilState");
            Method polygon = abi.rasterizer.getMethod("getPolygonState");
            getStencil = bind(stencil, Object.class);
            getPolygon = bind(polygon, Object.class);
            String[] stencilGetters = {
                "getFuncBack", "getRefBack", "getValueMaskBack",
                "getWriteMaskBack", "getFailOpBack",
                "getZFailOpBack", "getZPassOpBack"
            };
            for (int i = 0; i < stencilGetters.length; i++) {
                backStencilGetters[i] = bind(stencil.getReturnType().getMethod(stencilGetters[i]), int.class, Object.class);
            }
            offsetFactor = bind(polygon.getReturnType().getMethod("getOffsetFactor"), float.class, Object.class);
            offsetUnits = bind(polygon.getReturnType().getMethod("getOffsetUnits"), float.class, Object.class);
            Class<?> alpha = Class.forName("com.gtnewhorizons.angelica.glsm.states.AlphaState", false, loader);
            alphaConstructor = constructor(alpha);
            // The handle is retyped to return void, so only its effect on the argument is used.
            // capture reads the function and reference from the AlphaState it passed in
            // afterwards.
            getAlpha = bind(abi.depthStencilAlpha.getMethod("getEffectiveAlphaState", alpha), Object.class, Object.class)
                .asType(MethodType.methodType(void.class, Object.class));
            alphaFunction = bind(alpha.getMethod("getFunction"), int.class, Object.class);
            alphaReference = bind(alpha.getMethod("getReference"), float.class, Object.class);
            alphaEnabled = bind(abi.depthStencilAlpha.getMethod("isEffectiveAlphaTestEnabled"), boolean.class);
            depthWrite = bind(abi.depthStencilAlpha.getMethod("isEffectiveDepthMaskEnabled"), boolean.class);
            Class<?> shader = Class.forName("com.gtnewhorizons.angelica.glsm.ffp.ShaderManager", false, loader);
            Method normal = shader.getMethod("getCurrentNormal");
            getNormal = bind(normal, Object.class);
            Class<?> vector = normal.getReturnType();
            vectorX = getter(vector.getField("x"), float.class, Object.class);
            vectorY = getter(vector.getField("y"), float.class, Object.class);
            vectorZ = getter(vector.getField("z"), float.class, Object.class);
            vectorConstructor = constructor(vector);
            Method textureArray = abi.textures.getMethod("getTextures");
            getTextures = bind(textureArray, Object.class);
            Class<?> textures = textureArray.getReturnType();
            Method matrix = textures.getMethod("getTextureUnitMatrix", int.class);
            unitMatrix = bind(matrix, Object.class, Object.class, int.class);
            // The FloatBuffer return is dropped in the same way. capture reads the matrix from the
            // buffer it passes in.
            matrixGet = bind(matrix.getReturnType().getMethod("get", FloatBuffer.class), FloatBuffer.class, Object.class, FloatBuffer.class)
                .asType(MethodType.methodType(void.class, Object.class, FloatBuffer.class));
            Method binding = textures.getMethod("getTextureUnitBindings", int.class);
            unitBinding = bind(binding, Object.class, Object.class, int.class);
            bindingValue = bind(binding.getReturnType().getMethod("getBinding"), int.class, Object.class);
            Method state = textures.getMethod("getTextureUnitStates", int.class);
            unitState = bind(state, Object.class, Object.class, int.class);
            unitEnabled = bind(state.getReturnType().getMethod("isEnabled"), boolean.class, Object.class);
            lightmap = LightmapState.bind(loader);
            Class<?> captured = Class.forName("net.coderbot.iris.uniforms.CapturedRenderingState", false, loader);
            instance = getter(captured.getField("INSTANCE"), Object.class);
            blockEntity = bind(captured.getMethod("getCurrentRenderedBlockEntity"), int.class, Object.class);
            Class<?> lighting = Class.forName(
                "com.gtnewhorizons.angelica.glsm.ffp.FFPVertexLighting",
                false,
                loader
            );
            lightingFactor = bind(
                lighting.getMethod("modulatesVertexColor", vector),
                boolean.class,
                Object.class
            );
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IllegalStateException("Angelica有效状态ABI不匹配", e);
        }
    }

    /**
     * Accepts a handle only when its arity matches and each parameter and the return type is
     * identical to the expected type, or is a reference type expected as Object. It then adapts
     * the handle with asType so invokeExact call sites can use the erased types. Any other
     * difference, such as long where int is expected, throws NoSuchMethodException, which the
     * constructor reports as an ABI mismatch.
     */
    private static MethodHandle exact(
        MethodHandle handle,
        Class<?> result,
        Class<?>... parameters
    ) throws NoSuchMethodException {
        MethodType source = handle.type();
        MethodType target = MethodType.methodType(result, parameters);
        boolean matches = compatible(source.returnType(), result)
            && source.parameterCount() == parameters.length;
        for (int i = 0; matches && i < parameters.length; i++) {
            matches = compatible(source.parameterType(i), parameters[i]);
        }
        if (!matches) {
            throw new NoSuchMethodException("Angelica访问入口签名不匹配: " + source + " -> " + target);
        }
        return handle.asType(target);
    }

    /**
     * Boxing is never allowed here: int matches only int, never Object.
     */
    private static boolean compatible(Class<?> source, Class<?> target) {
        return source == target || target == Object.class && !source.isPrimitive();
    }

    private static MethodHandle bind(
        Method method,
        Class<?> result,
        Class<?>... parameters
    ) throws ReflectiveOperationException {
        return exact(MethodHandles.publicLookup().unreflect(method), result, parameters);
    }

    /**
     * Binds the public no-argument constructor as a handle of type ()Object.
     */
    private static MethodHandle constructor(Class<?> type) throws ReflectiveOperationException {
        return exact(
            MethodHandles.publicLookup().unreflectConstructor(type.getConstructor()),
            Object.class
        );
    }

    private static MethodHandle getter(
        java.lang.reflect.Field field,
        Class<?> result,
        Class<?>... parameters
    ) throws ReflectiveOperationException {
        return exact(MethodHandles.publicLookup().unreflectGetter(field), result, parameters);
    }

    /**
     * Rethrows runtime exceptions and errors unchanged and returns only checked throwables, which
     * callers then wrap. Wrapping therefore never hides an unchecked failure.
     */
    private static Throwable checkedFailure(Throwable error) {
        if (error instanceof RuntimeException) throw (RuntimeException) error;
        if (error instanceof Error) throw (Error) error;
        return error;
    }

    /**
     * Projection, model-view and colour are read first. Each read copies out of the shared buffer
     * before the next one overwrites it.
     */
    public FontRenderContext.MatrixState capture() {
        try {
            // GL_PROJECTION_MATRIX, GL_MODELVIEW_MATRIX, GL_CURRENT_COLOR
            float[] projection = read(0x0BA7, 16);
            float[] modelView = read(0x0BA6, 16);
            float[] color = read(0x0B00, 4);
            // The AlphaState starts as a new instance and is filled through getAlpha. Its function
            // and reference are read when the result is built.
            Object alpha = alphaConstructor.invokeExact();
            getAlpha.invokeExact(alpha);
            Object textures = getTextures.invokeExact();
            int texture = (int) bindingValue.invokeExact(unitBinding.invokeExact(textures, 1));
            // Lighting counts only when three things hold: the projection's last element is 0
            // (true of a perspective matrix, while an orthographic one has 1), texture unit 1 has
            // a non-zero binding, and that unit is enabled. Otherwise lightU, lightV and packed
            // stay 0 and the texture is reported as 0.
            boolean lit = projection[15] == 0f
                && texture != 0
                && (boolean) unitEnabled.invokeExact(unitState.invokeExact(textures, 1));
            float lightU = 0f;
            float lightV = 0f;
            int packed = 0;
            if (lit) {
                // The unit-1 texture matrix is copied out before the lightmap is read. The
                // coordinate is that column-major matrix applied to (x, y, 0, 1). For example,
                // with unit scale, m12 = 0.5, m13 = 0.25 and a lightmap position of (0.2, 0.4),
                // this gives lightU = 0.7 and lightV = 0.65.
                float[] matrix = new float[16];
                FloatBuffer out = floats(16);
                matrixGet.invokeExact(unitMatrix.invokeExact(textures, 1), out);
                for (int i = 0; i < 16; i++) matrix[i] = out.get(i);
                float lightX = lightmap.x();
                float lightY = lightmap.y();
                lightU = matrix[0] * lightX + matrix[4] * lightY + matrix[12];
                lightV = matrix[1] * lightX + matrix[5] * lightY + matrix[13];
                packed = lightmap.packed();
            }
            Object normalVector = getNormal.invokeExact();
            float[] normal = vector(normalVector);
            // The colour factor defaults to (1, 1, 1). It is replaced only when the projection's
            // last element is 0 and FFPVertexLighting reports that it modulates vertex colour; the
            // vector passed in is then read as the factor.
            float[] factor = new float[] {1f, 1f, 1f};
            if (projection[15] == 0f) {
                Object dest = vectorConstructor.invokeExact();
                boolean modulates = (boolean) lightingFactor.invokeExact(dest);
                if (modulates) factor = vector(dest);
            }
            return new FontRenderContext.MatrixState(
                projection,
                modelView,
                color,
                (boolean) alphaEnabled.invokeExact(),
                (int) alphaFunction.invokeExact(alpha),
                (float) alphaReference.invokeExact(alpha),
                lit,
                lit ? texture : 0,
                lightU,
                lightV,
                packed,
                normal,
                factor,
                (int) blockEntity.invokeExact(instance.invokeExact())
            );
        } catch (Throwable e) {
            // Runtime exceptions and errors escape unwrapped through checkedFailure, so only
            // checked throwables from invokeExact reach this wrapper.
            throw new IllegalStateException(
                "Angelica有效context捕获失败；未使用driver假矩阵",
                checkedFailure(e)
            );
        }
    }

    public boolean depthWrite() {
        try {
            return (boolean) depthWrite.invokeExact();
        } catch (Throwable e) {
            throw new IllegalStateException("Angelica effective depthWrite读取失败", checkedFailure(e));
        }
    }

    /**
     * The caching flag is queried only when the name is one of the seven back-face stencil names.
     * With caching off, or for any other name, Angelica's glGetInteger answers.
     */
    public int integer(int name) {
        try {
            for (int i = 0; i < BACK_STENCIL_NAMES.length; i++) {
                if (name == BACK_STENCIL_NAMES[i] && (boolean) caching.invokeExact()) {
                    // With caching on, back-face stencil values come from the cached stencil state.
                    return (int) backStencilGetters[i].invokeExact(getStencil.invokeExact());
                }
            }
            return (int) getInteger.invokeExact(name);
        } catch (Throwable e) {
            throw failure(e);
        }
    }

    /**
     * count must lie between 0 and 256, the int view's capacity. The limit is at least 16, so for
     * count 4 the query sees 16 slots but only the first 4 are copied out. A count of 0 still
     * performs the query and returns an empty array.
     */
    public int[] integers(int name, int count) {
        try {
            checkCount(count, queryIntegers.capacity());
            queryIntegers.clear();
            queryIntegers.limit(Math.max(16, count));
            IntBuffer out = queryIntegers;
            getIntegers.invokeExact(name, out);
            int[] result = new int[count];
            for (int i = 0; i < count; i++) result[i] = out.get(i);
            return result;
        } catch (Throwable e) {
            throw failure(e);
        }
    }

    public boolean enabled(int name) {
        try {
            return (boolean) isEnabled.invokeExact(name);
        } catch (Throwable e) {
            throw failure(e);
        }
    }

    /**
     * count is checked against the 1024-byte capacity, and each returned byte maps to true when it
     * is non-zero. The byte view overlaps the float and int views, so its contents stay valid only
     * until the next query.
     */
    public boolean[] booleans(int name, int count) {
        try {
            checkCount(count, queryBytes.capacity());
            queryBytes.clear();
            queryBytes.limit(Math.max(16, count));
            ByteBuffer out = queryBytes;
            getBooleans.invokeExact(name, out);
            boolean[] result = new boolean[count];
            for (int i = 0; i < count; i++) result[i] = out.get(i) != 0;
            return result;
        } catch (Throwable e) {
            throw failure(e);
        }
    }

    /**
     * A single polygon-offset factor or units value comes from the cached polygon state while
     * caching is on. Every other request, including any count other than 1, goes through
     * glGetFloat via read.
     */
    public float[] floats(int name, int count) {
        try {
            // GL_POLYGON_OFFSET_FACTOR (0x8038) and GL_POLYGON_OFFSET_UNITS (0x2A00)
            if (count == 1
                    && (name == 0x8038
                        || name == 0x2A00)
                    && (boolean) caching.invokeExact()) {
                // With caching on, polygon offset values come from the cached polygon state.
                MethodHandle getter = name == 0x8038
                    ? offsetFactor
                    : offsetUnits;
                return new float[] {
                    (float) getter.invokeExact(getPolygon.invokeExact())
                };
            }
            return read(name, count);
        } catch (Throwable e) {
            throw failure(e);
        }
    }

    /**
     * A new BlendState is passed to getEffectiveBlendState, and the returned object is read. It
     * yields six ints (source and destination RGB and alpha factors, then the RGB and alpha
     * equations) and four blend-colour floats. EffectiveBlendCapture combines these with the
     * enable flag and this provider.
     */
    public FontRenderContext.RasterState rasterState() {
        try {
            Object blend = effectiveBlend.invokeExact(blendConstructor.invokeExact());
            int[] values = new int[6];
            float[] color = new float[4];
            for (int i = 0; i < 6; i++) values[i] = (int) blendGetters[i].invokeExact(blend);
            for (int i = 0; i < 4; i++) color[i] = (float) blendGetters[i + 6].invokeExact(blend);
            return EffectiveBlendCapture.capture(this,
                (boolean) effectiveBlendEnabled.invokeExact(),
                values[0], values[1], values[2], values[3], values[4],
                values[5], color);
        } catch (Throwable e) {
            throw failure(e);
        }
    }

    /**
     * Resets position and limit on the shared float view and returns the view itself, not a copy,
     * so callers must copy values before the next query reuses the memory. A count below 0 or
     * above 256 throws IllegalArgumentException.
     */
    private FloatBuffer floats(int count) {
        checkCount(count, queryFloats.capacity());
        queryFloats.clear();
        queryFloats.limit(Math.max(16, count));
        return queryFloats;
    }

    private static void checkCount(int count, int capacity) {
        if (count < 0 || count > capacity) {
            throw new IllegalArgumentException("有效状态buffer越界");
        }
    }

    /**
     * Builds the wrapper rather than throwing it, so callers write throw failure(e).
     * checkedFailure still throws first for unchecked errors.
     */
    private static IllegalStateException failure(Throwable error) {
        return new IllegalStateException(
            "Angelica有效光栅状态读取失败；未降级driver",
            checkedFailure(error));
    }

    /**
     * Reads the public x, y and z fields of Angelica's vector type through the getter handles.
     */
    private float[] vector(Object v) throws Throwable {
        return new float[] {
            (float) vectorX.invokeExact(v),
            (float) vectorY.invokeExact(v),
            (float) vectorZ.invokeExact(v)
        };
    }

    /**
     * Copies the first length floats of the query result into a new array, so later queries cannot
     * change it.
     */
    private float[] read(int name, int length) throws Throwable {
        FloatBuffer buffer = floats(length);
        getFloat.invokeExact(name, buffer);
        float[] result = new float[length];
        for (int i = 0; i < length; i++) result[i] = buffer.get(i);
        return result;
    }
}
