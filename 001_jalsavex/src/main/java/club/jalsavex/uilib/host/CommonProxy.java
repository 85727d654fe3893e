/*
 * Base proxy whose two lifecycle hooks do nothing; ClientProxy overrides both.
 */
package club.jalsavex.uilib.host;

import cpw.mods.fml.common.event.FMLPreInitializationEvent;

public class CommonProxy {
    public void preInit(FMLPreInitializationEvent event) {}
    public void init() {}
}
