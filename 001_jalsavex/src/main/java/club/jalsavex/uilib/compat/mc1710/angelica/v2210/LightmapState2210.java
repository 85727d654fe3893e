/*
 * Reads the host's last lightmap brightness from static members of a config class, looked up once
 * at construction. Two float fields hold the x and y values, and a method returns a packed int.
 */
package club.jalsavex.uilib.compat.mc1710.angelica.v2210;

import club.jalsavex.uilib.compat.mc1710.angelica.shared.LightmapState;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Angelica 2.2.10的光照贴图状态读取器。
 */
public final class LightmapState2210 implements LightmapState {
    private final Field x;
    private final Field y;
    private final Method packed;

    /**
     * 创建Angelica 2.2.10光照贴图状态读取器。
     */
    public LightmapState2210(ClassLoader loader) throws ReflectiveOperationException {
        Class<?> config = Class.forName(
                "com.gtnewhorizons.angelica.glsm.hooks.GLSMConfig", false, loader);
        x = config.getField("lastBrightnessX");
        y = config.getField("lastBrightnessY");
        packed = config.getMethod("packedLastBrightness");
    }

    @Override
    public float x() throws ReflectiveOperationException {
        // The field is static, so the receiver is null. getFloat also accepts narrower primitive
        // fields, widening them to float.
        return x.getFloat(null);
    }

    @Override
    public float y() throws ReflectiveOperationException {
        return y.getFloat(null);
    }

    @Override
    public int packed() throws ReflectiveOperationException {
        // Going through Number lets any numeric return type be narrowed to int.
        return ((Number) packed.invoke(null)).intValue();
    }
}
