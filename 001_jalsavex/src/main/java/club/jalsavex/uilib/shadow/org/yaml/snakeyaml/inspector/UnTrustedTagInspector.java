package club.jalsavex.uilib.shadow.org.yaml.snakeyaml.inspector;

import club.jalsavex.uilib.shadow.org.yaml.snakeyaml.nodes.Tag;

/**
 * A {@link TagInspector} that does not allow any global tags.
 */
public final class UnTrustedTagInspector implements TagInspector {

    public UnTrustedTagInspector() {
    }

    @Override
    public boolean isGlobalTagAllowed(Tag tag) {
        // Refuses every global tag whatever its value, even a null tag.
        return false;
    }
}
