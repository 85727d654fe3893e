/*
 * Reads the last lightmap brightness. The x and y values are instance fields of the host's
 * per-context state object, which is fetched through ctx() on each read. The packed value still
 * comes from a static method on the config class.
 */
package club.jalsavex.uilib.compat.mc1710.angelica.v2228;

import club.jalsavex.uilib.compat.mc1710.angelica.shared.LightmapState;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Angelica 2.2.28的光照贴图状态读取器。
 */
public final class LightmapState2228 implements LightmapState {
    private final Field x;
    private final Field y;
    private final Method context;
    private final Method packed;

    /**
     * 创建Angelica 2.2.28光照贴图状态读取器。
     */
    public LightmapState2228(ClassLoader loader) throws ReflectiveOperationException {
        Class<?> glsm = Class.forName(
                "com.gtnewhorizons.angelica.glsm.GLStateManager", false, loader);
        context = glsm.getMethod("ctx");
        // getField on ctx()'s declared return type finds only public fields of that type or its
        // supertypes.
        x = context.getReturnType().getField("lastBrightnessX");
        y = context.getReturnType().getField("lastBrightnessY");
        Class<?> config = Class.forName(
                "com.gtnewhorizons.angelica.glsm.hooks.GLSMConfig", false, loader);
        packed = config.getMethod("packedLastBrightness");
    }

    @Override
    public float x() throws ReflectiveOperationException {
        // ctx() is called on every read, so x and y each reflect whichever context is current at
        // that moment.
        return x.getFloat(context.invoke(null));
    }

    @Override
    public float y() throws ReflectiveOperationException {
        return y.getFloat(context.invoke(null));
    }

    @Override
    public int packed() throws ReflectiveOperationException {
        return ((Number) packed.invoke(null)).intValue();
    }
}
