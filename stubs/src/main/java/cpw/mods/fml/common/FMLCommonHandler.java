// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package cpw.mods.fml.common;

import cpw.mods.fml.common.eventhandler.EventBus;

public final class FMLCommonHandler {
    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();
    private final EventBus bus = new EventBus();

    private FMLCommonHandler() {}

    public static FMLCommonHandler instance() { return INSTANCE; }

    public EventBus bus() { return bus; }
}
