// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package cpw.mods.fml.common.gameevent;

import cpw.mods.fml.common.eventhandler.Event;

public class InputEvent extends Event {
    /** Posted after each keyboard event while no screen is open. */
    public static class KeyInputEvent extends InputEvent {
    }
}
