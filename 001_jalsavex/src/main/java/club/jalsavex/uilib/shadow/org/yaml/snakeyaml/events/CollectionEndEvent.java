/*
 * Abstract base for collection-closing events; it hands both marks to Event unchanged.
 */
package club.jalsavex.uilib.shadow.org.yaml.snakeyaml.events;

import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.error.Mark;

public abstract class CollectionEndEvent extends Event {
    public CollectionEndEvent(Mark startMark, Mark endMark) {
        super(startMark, endMark);
    }
}
