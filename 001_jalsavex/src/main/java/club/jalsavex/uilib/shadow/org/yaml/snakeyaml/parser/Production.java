/*
 * Package-private step that yields one parser event when invoked.
 */
package club.jalsavex.uilib.shadow.org.yaml.snakeyaml.parser;

import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.events.Event;

interface Production {

    Event produce();
}
