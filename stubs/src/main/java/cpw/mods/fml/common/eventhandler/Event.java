// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package cpw.mods.fml.common.eventhandler;

public class Event {
    private boolean canceled;

    public boolean isCanceled() { return canceled; }

    /**
     * Any event can be cancelled in this stub, unlike Forge, which throws for an event that is not
     * marked cancelable.
     */
    public void setCanceled(boolean cancel) { canceled = cancel; }
}
