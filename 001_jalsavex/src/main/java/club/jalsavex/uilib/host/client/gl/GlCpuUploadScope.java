/*
 * Meant to wrap an upload in try-with-resources. The package constructor captures and resets state
 * at once, while deferred() postpones that until prepare(), which the captured flag makes run only
 * once. Texture targets are fixed at construction. close() restores in reverse order of capture:
 * texture bindings first, then the active unit, the unpack buffer and the pixel-store values.
 */
package club.jalsavex.uilib.host.client.gl;

import java.util.Set;

/**
 * CPU→GPU 资源上传的像素状态作用域。
 *
 * <p>捕获时保存当前纹理单元、unpack PBO、各 pixel-store unpack 参数及上传目标在纹理单元 0 上的绑定，
 * 然后切换到纹理单元 0、解绑 unpack PBO，并把 unpack 参数清零（对齐设为 1）。
 * 关闭时恢复捕获时保存的状态；未捕获时不做任何事。</p>
 */
final class GlCpuUploadScope implements AutoCloseable {
    private static final int[] UNPACK_NAMES = {3317, 3314, 32878, 3316, 3315, 32877, 3312, 3313};

    private final GlApi gl;
    private final int[] textureTargets;
    private final int[] textures;
    private final int[] unpackValues = new int[UNPACK_NAMES.length];
    private int unit;
    private int pbo;
    private boolean captured;

    GlCpuUploadScope(GlApi gl, int... textureTargets) {
        this(gl, true, textureTargets);
    }

    private GlCpuUploadScope(GlApi gl, boolean immediate, int... textureTargets) {
        this.gl = gl;
        // Cloned so later changes to the caller's varargs array cannot alter which targets are
        // saved and restored.
        this.textureTargets = textureTargets.clone();
        this.textures = new int[textureTargets.length];
        if (immediate) {
            prepare();
        }
    }

    /**
     * 创建暂不读写 GL 状态的作用域；调用 {@link #prepare()} 后才捕获并修改状态。
     */
    static GlCpuUploadScope deferred(GlApi gl, int... textureTargets) {
        return new GlCpuUploadScope(gl, false, textureTargets);
    }

    void prepare() {
        if (captured) return;
        unit = gl.glGetInteger(34016);
        pbo = gl.glGetInteger(35055);
        for (int i = 0; i < UNPACK_NAMES.length; i++) unpackValues[i] = gl.glGetInteger(UNPACK_NAMES[i]);
        gl.glActiveTexture(33984);
        // Bindings are read after switching to unit 0, so they are unit 0's bindings; a target
        // that bindingName rejects throws here, before captured is set.
        for (int i = 0; i < textureTargets.length; i++) textures[i] = gl.glGetInteger(bindingName(textureTargets[i]));
        gl.glBindBuffer(35052, 0);
        for (int name : UNPACK_NAMES) gl.glPixelStorei(name, name == 3317 ? 1 : 0);
        captured = true;
    }

    private static int bindingName(int target) {
        switch (target) {
            case 3553:
                return 32873;
            case 35866:
                return 35869;
        }
        throw new IllegalArgumentException("不支持的上传纹理目标: " + target);
    }

    /**
     * 把捕获时保存的纹理绑定加入集合；尚未捕获时不做任何事。
     */
    void addSavedTexturesTo(Set<Integer> bound) {
        if (!captured) return;
        for (int texture : textures) bound.add(texture);
    }

    @Override
    public void close() {
        if (!captured) return;
        // Rebinding runs before glActiveTexture(unit), so it targets the unit still active at
        // close, expected to be unit 0 as prepare left it.
        for (int i = 0; i < textureTargets.length; i++) gl.glBindTexture(textureTargets[i], textures[i]);
        gl.glActiveTexture(unit);
        gl.glBindBuffer(35052, pbo);
        for (int i = 0; i < UNPACK_NAMES.length; i++) gl.glPixelStorei(UNPACK_NAMES[i], unpackValues[i]);
    }
}
