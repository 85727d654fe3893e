/*
 * Snapshots the current generic vertex attribute values at locations 11 and 14 as four finite
 * floats each, exposed as mc_Entity and at_midBlock. sameValues compares two snapshots, and
 * valuesFor returns a copy by attribute name after checking the shader type.
 */
package club.jalsavex.uilib.compat.mc1710.angelica.shared;

import club.jalsavex.uilib.host.client.gl.GlApi;

import java.util.Arrays;

/**
 * 来源extended属性(mc_Entity/at_midBlock)当前值的快照。
 */
public final class SourceExtendedAttributes {
    private final float[] mcEntity, midBlock;

    private SourceExtendedAttributes(float[] mcEntity, float[] midBlock) {
        this.mcEntity = copy(mcEntity);
        this.midBlock = copy(midBlock);
    }

    /**
     * Cloning keeps the snapshot separate from the caller's array; any NaN or infinity fails the
     * whole capture.
     */
    private static float[] copy(float[] value) {
        float[] result = value.clone();
        for (float x : result)
            if (!Float.isFinite(x)) throw new IllegalStateException("非有限来源extended属性");
        return result;
    }

    static SourceExtendedAttributes capture(GlApi gl) {
        return new SourceExtendedAttributes(current(gl, 11), current(gl, 14));
    }

    /**
     * The 34342 query fills all four components with the current attribute value.
     */
    private static float[] current(GlApi gl, int location) {
        float[] values = new float[4];
        gl.glGetVertexAttribfv(location, 34342, values);
        return values;
    }

    /**
     * A null other gives false; Arrays.equals compares float bits, so 0.0 and -0.0 count as
     * different.
     */
    boolean sameValues(SourceExtendedAttributes other) {
        return other != null && Arrays.equals(mcEntity, other.mcEntity) && Arrays.equals(midBlock, other.midBlock);
    }

    /**
     * Both accessors return fresh clones, so callers cannot change the snapshot.
     */
    public float[] mcEntity() { return mcEntity.clone(); }
    public float[] midBlock() { return midBlock.clone(); }

    /**
     * The type is checked before the name, so a known name such as mc_Entity with any type outside
     * the four accepted codes still throws.
     */
    public float[] valuesFor(String name, int shaderType) {
        if (shaderType != 0x1406 && shaderType != 0x8B50 && shaderType != 0x8B51 && shaderType != 0x8B52)
            throw new IllegalStateException("字体来源FFP不提供packed/integer属性：" + name + " type=" + shaderType);
        if ("mc_Entity".equals(name)) return mcEntity();
        if ("at_midBlock".equals(name)) return midBlock();
        throw new IllegalStateException("未知字体extended属性语义：" + name);
    }
}
