/*
 * Abstracts the per-version Angelica hooks that a font draw needs: preparing a shader program,
 * stabilizing, suspending and resuming host state, refreshing uniforms and reading vertex flags;
 * every call may fail with a reflective exception.
 */
package club.jalsavex.uilib.compat.mc1710.angelica.shared;

import club.jalsavex.uilib.compat.mc1710.AngelicaAbi;
import club.jalsavex.uilib.compat.mc1710.angelica.v2210.DrawState2210;
import club.jalsavex.uilib.compat.mc1710.angelica.v2228.DrawState2228;

/**
 * Angelica 2.2.10/2.2.28 ABI适配器。
 * 按加载器中检测到的ABI选择版本化实现。
 */
public interface DrawState {
    void beforeDraw(int program) throws ReflectiveOperationException;

    void stabilizeHost() throws ReflectiveOperationException;

    void suspendHost() throws ReflectiveOperationException;

    void resumeHost() throws ReflectiveOperationException;

    void refreshUniforms(int program) throws ReflectiveOperationException;

    int vertexFlags() throws ReflectiveOperationException;

    /**
     * Any ABI string from AngelicaAbi.select other than "v2210", null included, falls back to the
     * 2.2.28 implementation.
     */
    static DrawState bind(ClassLoader loader) throws ReflectiveOperationException {
        if ("v2210".equals(AngelicaAbi.select(loader))) {
            return new DrawState2210(loader);
        }
        return new DrawState2228(loader);
    }
}
