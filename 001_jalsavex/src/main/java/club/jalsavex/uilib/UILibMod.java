/*
 * Forge entry point of the UI library: FML injects the side-matching proxy into the static field,
 * and both lifecycle handlers only forward to it, so all per-side work lives in the proxy classes.
 */
package club.jalsavex.uilib;

import club.jalsavex.uilib.host.CommonProxy;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;

/**
 * Qz-UILib 的 Forge mod 类：客户端代理在 preInit 读取配置，在 init 安装共享字体与图片服务。
 */
@Mod(modid = "qz_uilib", name = "Qz UILib", version = "1.0.0-beta3", acceptableRemoteVersions = "*",
        guiFactory = "club.jalsavex.uilib.host.client.settings.UILibGuiFactory")
@SuppressWarnings("unused")
public final class UILibMod {
    /**
     * Chosen by side when the mod loads and null before that, so the handlers rely on FML's
     * injection running first.
     */
    @SidedProxy(clientSide = "club.jalsavex.uilib.host.ClientProxy", serverSide = "club.jalsavex.uilib.host.CommonProxy")
    public static CommonProxy proxy;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        proxy.preInit(event);
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        proxy.init();
    }
}
