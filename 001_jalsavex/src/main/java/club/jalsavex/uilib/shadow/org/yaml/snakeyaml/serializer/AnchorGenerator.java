package club.jalsavex.uilib.shadow.org.yaml.snakeyaml.serializer;

import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.nodes.Node;

/**
 * Chooses the anchor text written for a node.
 */
public interface AnchorGenerator {

    /**
     * Provide an anchor for the node.
     * 
     * @param node
     *            to provide anchor for
     * @return the anchor to use
     */
    String nextAnchor(Node node);
}
