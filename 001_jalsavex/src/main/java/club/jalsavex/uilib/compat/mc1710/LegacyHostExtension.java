/*
 * Plugs GTNH-specific services into the host extension interface. Character mapping comes from
 * GtnhCharacterMapping. Font replay, matrix state, shader programs, item state and native text
 * input are offered only when the matching Angelica, Iris or lwjgl3ify support is found. Detection
 * looks for class resources, so absent mods are never loaded, and a null return means the feature
 * is unavailable.
 */
package club.jalsavex.uilib.compat.mc1710;

import club.jalsavex.uilib.compat.mc1710.angelica.shared.AngelicaBridge;
import club.jalsavex.uilib.compat.mc1710.angelica.shared.AngelicaItemPort;
import club.jalsavex.uilib.compat.mc1710.angelica.shared.AngelicaMatrixStateProvider;
import club.jalsavex.uilib.compat.mc1710.angelica.shared.IrisProgramProvider;
import club.jalsavex.uilib.compat.mc1710.gtnh.GtnhCharacterMapping;
import club.jalsavex.uilib.compat.mc1710.lwjgl3ify.sdl.Lwjgl3ifyTextInput;
import club.jalsavex.uilib.host.client.extension.MinecraftHostExtension;
import club.jalsavex.uilib.host.client.font.compat.OptionalFontHostBridge;
import club.jalsavex.uilib.host.client.font.context.LwjglFontContextCapture;
import club.jalsavex.uilib.host.client.gl.GlApi;
import club.jalsavex.uilib.host.client.gl.GlProgramProvider;
import club.jalsavex.uilib.host.client.image.ItemStateScope;
import club.jalsavex.uilib.ui.host.minecraft.SceneNativeTextInput;

import java.io.IOException;
import java.util.function.IntUnaryOperator;

/** GTNH 1.7.10兼容宿主扩展。 */
public final class LegacyHostExtension implements MinecraftHostExtension {
    public IntUnaryOperator textMapping() { return GtnhCharacterMapping.snapshot(); }
    public void resourcesReloaded() {
        // resourcesReloaded declares no checked exception, so a failed reload is rethrown wrapped
        // in IllegalStateException.
        try { GtnhCharacterMapping.reload(); } catch (IOException failure) { throw new IllegalStateException("GTNH字符映射配置重载失败", failure); }
    }
    /** 按类资源探测依赖是否存在；不加载该类。 */
    private static boolean present(ClassLoader loader, String type) {
        return loader.getResource(type.replace('.', '/') + ".class") != null;
    }
    public OptionalFontHostBridge fontBridge(ClassLoader loader, GlApi gl, OptionalFontHostBridge.ReplaySink sink, int limit) {
        if (!present(loader, "com.gtnewhorizons.angelica.client.font.BatchingFontRenderer")) return null;
        // The returned label is ignored here. The call only makes the method throw, before the
        // bridge is built, when Angelica is present but its pipeline helper signature is
        // unsupported.
        AngelicaAbi.select(loader);
        // Passing false skips the renderer's static initializer. The class resource was just
        // found, so ClassNotFoundException is treated as an invariant failure.
        try { return new AngelicaBridge(Class.forName("com.gtnewhorizons.angelica.client.font.BatchingFontRenderer", false, loader),
                loader, gl, sink, limit); } catch (ClassNotFoundException error) { throw new IllegalStateException(error); }
    }
    public LwjglFontContextCapture.MatrixStateProvider matrices(ClassLoader loader, GlApi gl) {
        if (!present(loader, "com.gtnewhorizons.angelica.glsm.GLStateManager")) return null;
        // Returns null early when GLStateManager is absent; otherwise
        // AngelicaMatrixStateProvider.optional decides.
        return AngelicaMatrixStateProvider.optional(loader, gl);
    }
    public GlProgramProvider programs(ClassLoader loader, GlApi gl) {
        return present(loader, "net.coderbot.iris.Iris") ? new IrisProgramProvider(loader, gl) : null;
    }
    public ItemStateScope.Port itemPort(ClassLoader loader) {
        return present(loader, "com.gtnewhorizons.angelica.glsm.GLStateManager") ? new AngelicaItemPort(loader) : null;
    }
    public Runnable captureItemContext(ClassLoader loader) {
        // Unlike the other hooks, this one makes no presence check of its own and relies on
        // Captured.read returning null. A non-null capture is handed back as a restore callback.
        AngelicaItemPort.Captured captured = AngelicaItemPort.Captured.read(loader);
        return captured == null ? null : captured::restore;
    }
    /**
     * Support and availability are decided by Lwjgl3ifyTextInput's own checks, not by the loader.
     */
    public boolean nativeInputSupported(ClassLoader loader) { return Lwjgl3ifyTextInput.supported(); }
    public boolean nativeInputAvailable(ClassLoader loader) { return Lwjgl3ifyTextInput.available(); }
    public SceneNativeTextInput.Port nativeInput(ClassLoader loader) {
        // Availability is checked again here, so a port is created only while input is available.
        return Lwjgl3ifyTextInput.available() ? new Lwjgl3ifyTextInput() : null;
    }
}
