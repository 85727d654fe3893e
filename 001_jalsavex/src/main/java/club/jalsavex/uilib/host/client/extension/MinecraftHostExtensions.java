/*
 * Discovers MinecraftHostExtension implementations once, during class initialization, using
 * ServiceLoader with this class's own loader. The services are kept in an unmodifiable list in
 * discovery order. Each lookup walks that list and returns the first non-null answer, so an
 * earlier service wins over later ones. When no service answers, the lookup falls back to an
 * identity code-point mapping, the compatibility matrix capture, or GlProgramProvider.NONE. The
 * list is never rescanned, so providers that become visible later are not seen.
 */
package club.jalsavex.uilib.host.client.extension;

import club.jalsavex.uilib.host.client.font.context.LwjglFontContextCapture;
import club.jalsavex.uilib.host.client.gl.GlApi;
import club.jalsavex.uilib.host.client.gl.GlProgramProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.IntUnaryOperator;

public final class MinecraftHostExtensions {
    private static final List<MinecraftHostExtension> SERVICES = discover();
    /**
     * Fallback when no service maps text: every code point maps to itself, e.g. 65 stays 65.
     */
    private static final IntUnaryOperator IDENTITY = value -> value;

    private MinecraftHostExtensions() {}

    private static List<MinecraftHostExtension> discover() {
        List<MinecraftHostExtension> result = new ArrayList<>();
        // Uses this class's loader rather than the thread context loader, so only providers
        // visible to that loader are found.
        for (MinecraftHostExtension service : ServiceLoader.load(
                MinecraftHostExtension.class,
                MinecraftHostExtensions.class.getClassLoader())) {
            result.add(service);
        }
        return Collections.unmodifiableList(result);
    }

    /** 已发现服务的不可变列表. */
    public static List<MinecraftHostExtension> services() { return SERVICES; }

    /** 返回第一个非 null 映射, 否则返回恒等映射. */
    public static IntUnaryOperator textMapping() {
        for (MinecraftHostExtension service : SERVICES) {
            IntUnaryOperator mapping = service.textMapping();
            if (mapping != null) return mapping;
        }
        return IDENTITY;
    }

    public static LwjglFontContextCapture.MatrixStateProvider matrices(ClassLoader classLoader, GlApi gl) {
        for (MinecraftHostExtension service : SERVICES) {
            LwjglFontContextCapture.MatrixStateProvider value = service.matrices(classLoader, gl);
            if (value != null) return value;
        }
        return LwjglFontContextCapture.compatibility(gl);
    }

    public static GlProgramProvider programs(ClassLoader classLoader, GlApi gl) {
        for (MinecraftHostExtension service : SERVICES) {
            GlProgramProvider value = service.programs(classLoader, gl);
            if (value != null) return value;
        }
        return GlProgramProvider.NONE;
    }
}
