/*
 * Four lower-case node kinds: scalar, sequence, mapping and anchor.
 */
package club.jalsavex.uilib.shadow.org.yaml.snakeyaml.nodes;

public enum NodeId {

    scalar,
    sequence,
    mapping,
    anchor
}
