/*
 * Contract for building an object from a node, with a second step that gets both.
 */
package club.jalsavex.uilib.shadow.org.yaml.snakeyaml.constructor;

import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.nodes.Node;

public interface Construct {
    Object construct(Node node);

    void construct2ndStep(Node node, Object object);
}
