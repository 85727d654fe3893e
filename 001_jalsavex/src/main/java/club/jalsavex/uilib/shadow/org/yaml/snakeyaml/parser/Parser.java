package club.jalsavex.uilib.shadow.org.yaml.snakeyaml.parser;

import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.events.Event;

public interface Parser {

    /**
     * True when the next event has the given ID; the event stays queued.
     */
    boolean checkEvent(Event.ID choice);

    /**
     * Returns only the next event without removing it from the Queue.
     *
     * @return the next event
     */
    Event peekEvent();

    /**
     * Returns the next event and removes it from the Queue
     *
     * @return the consumed Event
     */
    Event getEvent();
}
