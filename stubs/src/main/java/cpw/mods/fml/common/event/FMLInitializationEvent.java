// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package cpw.mods.fml.common.event;

public class FMLInitializationEvent {
}
