/*
 * Maps each active attribute of an Iris shader program to a slot in a fixed 33-float vertex,
 * producing the pointer bindings and presence flags that GlFontIrisProducer applies. Locations 0
 * to 4 are tried first by location and type, then four attribute names with their allowed types;
 * any array attribute or unmatched attribute aborts construction with
 * UnsupportedOperationException.
 */
package club.jalsavex.uilib.compat.mc1710.angelica.shared;

import club.jalsavex.uilib.host.client.gl.GlProgramAttribute;

import java.util.ArrayList;
import java.util.List;

final class GlFontProgramLayout {
    /**
     * Float slots per vertex: 4 position, 4 color, 4 texture coordinate, 4 lightmap, 3 normal, 2
     * mid texture coordinate, 4 tangent, 4 entity and 4 mid-block; STRIDE is 132 bytes.
     */
    static final int FLOATS = 33;
    static final int STRIDE = FLOATS * 4;

    private static final int GL_FLOAT_VEC2 = 35664;
    private static final int GL_FLOAT_VEC3 = 35665;
    private static final int GL_FLOAT_VEC4 = 35666;

    static final class Binding {
        final int location;
        final int size;
        /**
         * Offset is in bytes from the vertex start; size is the component count given to the
         * attribute pointer.
         */
        final int offset;

        Binding(int location, int size, int offset) {
            this.location = location;
            this.size = size;
            this.offset = offset;
        }
    }

    final List<Binding> bindings = new ArrayList<>();
    /**
     * Flags report which inputs at locations 1 to 4 the program reads; location 0 sets none.
     */
    boolean uv;
    boolean color;
    boolean lightmap;
    boolean normal;

    GlFontProgramLayout(List<GlProgramAttribute> active, int program) {
        for (GlProgramAttribute attribute : active) {
            if (attribute.size != 1) {
                throw new UnsupportedOperationException("Iris program " + program
                        + "不支持attribute数组 " + attribute.name + " size=" + attribute.size);
            }
            final int offset;
            final int size;
            if (attribute.location == 0 && attribute.type == GL_FLOAT_VEC4) {
                offset = 0;
                size = 4;
            } else if (attribute.location == 1 && attribute.type == GL_FLOAT_VEC4) {
                offset = 4;
                size = 4;
                color = true;
            } else if (attribute.location == 2 && attribute.type == GL_FLOAT_VEC4) {
                offset = 8;
                size = 4;
                uv = true;
            } else if (attribute.location == 3 && attribute.type == GL_FLOAT_VEC4) {
                offset = 12;
                size = 4;
                lightmap = true;
            } else if (attribute.location == 4 && attribute.type == GL_FLOAT_VEC3) {
                offset = 16;
                size = 3;
                normal = true;
            } else if ("mc_midTexCoord".equals(attribute.name)
                    && (attribute.type == GL_FLOAT_VEC2
                    || attribute.type == GL_FLOAT_VEC3
                    || attribute.type == GL_FLOAT_VEC4)) {
                // mc_midTexCoord always reads two floats, even when declared as vec3 or vec4.
                offset = 19;
                size = 2;
            } else if ("at_tangent".equals(attribute.name) && attribute.type == GL_FLOAT_VEC4) {
                offset = 21;
                size = 4;
            } else if ("mc_Entity".equals(attribute.name)
                    && (attribute.type == GL_FLOAT_VEC2
                    || attribute.type == GL_FLOAT_VEC3
                    || attribute.type == GL_FLOAT_VEC4)) {
                offset = 25;
                // mc_Entity reads as many floats as its declared width, from a slot four floats
                // wide.
                size = attribute.type == GL_FLOAT_VEC2 ? 2 : attribute.type == GL_FLOAT_VEC3 ? 3 : 4;
            } else if ("at_midBlock".equals(attribute.name)
                    && (attribute.type == GL_FLOAT_VEC3 || attribute.type == GL_FLOAT_VEC4)) {
                offset = 29;
                size = attribute.type == GL_FLOAT_VEC3 ? 3 : 4;
            } else {
                throw new UnsupportedOperationException("Iris program " + program
                        + "未知或不匹配attribute " + attribute.name + " location=" + attribute.location
                        + " type=" + attribute.type + " size=" + attribute.size);
            }
            // Offsets above are in floats and become bytes here: normal at float 16 becomes byte
            // 64.
            bindings.add(new Binding(attribute.location, size, offset * 4));
        }
    }
}
