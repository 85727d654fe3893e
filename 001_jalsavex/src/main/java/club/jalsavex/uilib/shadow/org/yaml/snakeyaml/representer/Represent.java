/*
 * Turns one data object into the node that represents it.
 */
package club.jalsavex.uilib.shadow.org.yaml.snakeyaml.representer;

import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.nodes.Node;

public interface Represent {

    Node representData(Object data);
}
