// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.util;

public class ResourceLocation {
    private final String domain;
    private final String path;

    /** Parses "domain:path"; without a colon the domain is "minecraft". */
    public ResourceLocation(String location) {
        int colon = location.indexOf(':');
        // A leading colon gives an empty domain here, while Minecraft keeps "minecraft".
        this.domain = colon < 0 ? "minecraft" : location.substring(0, colon);
        this.path = colon < 0 ? location : location.substring(colon + 1);
    }

    public ResourceLocation(String domain, String path) {
        this.domain = domain;
        this.path = path;
    }

    public String func_110624_b() { return domain; }

    public String func_110623_a() { return path; }

    @Override public String toString() { return domain + ":" + path; }

    @Override public boolean equals(Object other) {
        return other instanceof ResourceLocation o && domain.equals(o.domain) && path.equals(o.path);
    }

    @Override public int hashCode() { return 31 * domain.hashCode() + path.hashCode(); }
}
