/*
 * Forge entry point for the compat mod, which loads only after qz_uilib. During pre-initialization
 * it passes qz_uilib_compat.yaml in the mod configuration directory to
 * GtnhCharacterMapping.initialize, and an IOException aborts loading.
 */
package club.jalsavex.uilib.compat;

import club.jalsavex.uilib.compat.mc1710.gtnh.GtnhCharacterMapping;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;

import java.io.IOException;

/**
 * Qz-UILib-Compat 的 Forge mod 类，
 * 仅负责基础 mod 元数据与兼容期初始化钩子。
 */
@Mod(modid = "qz_uilib_compat", name = "Qz UILib Compat", version = CompatVersion.VERSION, acceptableRemoteVersions = "*", dependencies = "required-after:qz_uilib")
@SuppressWarnings("unused")
public final class CompatMod {
    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) throws IOException {
        GtnhCharacterMapping.initialize(event.getModConfigurationDirectory().toPath().resolve("qz_uilib_compat.yaml"));
    }
}
