package club.jalsavex.uilib.shadow.org.yaml.snakeyaml.inspector;

import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.nodes.Tag;

/**
 * This interface defines what tags are allowed in the parsed YAML when they are present as global
 * tag definition (like !!).
 */
public interface TagInspector {

    /**
     * Decides per tag; false means the global tag is not allowed.
     */
    boolean isGlobalTagAllowed(Tag tag);
}
