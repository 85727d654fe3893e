/*
 * Client-side proxy. During pre-initialization it loads application settings from the
 * configuration file that FML suggests. During init it installs the shared font services, then the
 * vanilla font, then the shared image services, in that order.
 */
package club.jalsavex.uilib.host;

import club.jalsavex.uilib.host.client.font.MinecraftFontServices;
import club.jalsavex.uilib.host.client.font.MinecraftVanillaFont;
import club.jalsavex.uilib.host.client.image.MinecraftImageServices;
import club.jalsavex.uilib.host.client.settings.MinecraftApplicationConfiguration;

import cpw.mods.fml.common.event.FMLPreInitializationEvent;

public final class ClientProxy extends CommonProxy {
    @Override
    public void preInit(FMLPreInitializationEvent event) {
        MinecraftApplicationConfiguration.load(
                event.getSuggestedConfigurationFile());
    }

    @Override
    public void init() {
        MinecraftFontServices.installShared();
        MinecraftVanillaFont.install();
        MinecraftImageServices.installShared();
    }
}
