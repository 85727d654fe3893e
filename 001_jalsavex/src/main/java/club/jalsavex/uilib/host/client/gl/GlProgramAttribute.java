/*
 * Immutable value holding one attribute's reported facts for a linked program; it only stores them
 * and does no GL work.
 */
package club.jalsavex.uilib.host.client.gl;

/** One active vertex attribute of a linked program: its name, location, GL type and array size. */
public final class GlProgramAttribute {
    public final String name;
    public final int location;
    public final int type;
    public final int size;

    public GlProgramAttribute(String name, int location, int type, int size) {
        this.name = name;
        this.location = location;
        this.type = type;
        this.size = size;
    }
}
