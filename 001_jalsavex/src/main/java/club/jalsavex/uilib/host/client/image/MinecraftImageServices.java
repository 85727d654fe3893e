/*
 * Keeps a single ClientImageServices bound to the thread that first installs it. installShared
 * builds the loader chain, a JavaImageLoader reading game resources wrapped in a
 * MinecraftImageLoader, attaches the item renderer and registers a reload listener. shared,
 * prepareResources and closeShared then act on that instance; once closed, shared() throws while
 * the listener and the other two do nothing.
 */
package club.jalsavex.uilib.host.client.image;

import club.jalsavex.uilib.host.client.font.MinecraftFontServices;
import club.jalsavex.uilib.ui.scene.image.SharedImageService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.IReloadableResourceManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

/** 绑定 Minecraft 客户端线程的图像服务单例。 */
public final class MinecraftImageServices {
    private static ClientImageServices shared; private static Thread thread; private static boolean installed;
    private MinecraftImageServices() {}
    public static void installShared() {
        // installed is never reset, so after closeShared a later call only checks the thread and
        // shared stays null.
        if (installed) { check(); return; } thread = Thread.currentThread();
        JavaImageLoader java = new JavaImageLoader(location -> {
            check();
            return Minecraft.func_71410_x().func_110442_L().func_110536_a(new ResourceLocation(location)).func_110527_b();
        }, JavaImageLoader.Budget.defaults());
        shared = new ClientImageServices(MinecraftFontServices.shared().gl(), new MinecraftImageLoader(java),
                SharedImageService.Budget.defaults()); installed = true;
        shared.textures().hostItems(new MinecraftItemRenderer(MinecraftFontServices.shared()));
        IResourceManager manager = Minecraft.func_71410_x().func_110442_L();
        if (!(manager instanceof IReloadableResourceManager))
            throw new IllegalStateException("图像资源要求可重载ResourceManager");
        ((IReloadableResourceManager) manager).func_110542_a(resources -> {
            if (shared != null) { check(); shared.resourcesReloaded(); }
        });
    }
    private static void check() { if (Thread.currentThread() != thread) throw new IllegalStateException("图像服务仅限客户端线程"); }
    public static ClientImageServices shared() { check(); if (shared == null) throw new IllegalStateException("图像服务尚未安装或已退出"); return shared; }
    public static void prepareResources() { if (shared == null) return; check(); shared.prepareResources(); }
    public static void closeShared() {
        if (shared == null) return; check();
        // The field is cleared before closing, so shared() and the listener stop reaching the
        // instance even if close throws.
        ClientImageServices close = shared; shared = null; close.close();
    }
}
