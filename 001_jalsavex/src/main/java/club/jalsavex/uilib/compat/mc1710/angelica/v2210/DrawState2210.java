/*
 * Looks up three static methods of the host GL state manager through the given class loader, once,
 * in the constructor. Each DrawState call then forwards straight to one of them by reflection. The
 * stabilize, suspend and resume hooks do nothing in this layout.
 */
package club.jalsavex.uilib.compat.mc1710.angelica.v2210;

import club.jalsavex.uilib.compat.mc1710.angelica.shared.DrawState;

import java.lang.reflect.Method;

/**
 * Angelica 2.2.10的绘制状态调用器。
 */
public final class DrawState2210 implements DrawState {
    private final Method draw;
    private final Method refresh;
    private final Method flags;

    /**
     * 创建Angelica 2.2.10绘制状态调用器。
     */
    public DrawState2210(ClassLoader loader) throws ReflectiveOperationException {
        // Class.forName with initialize set to false only loads each class, so no static
        // initializer runs during lookup. A missing class or method makes the constructor throw
        // ReflectiveOperationException.
        draw = Class.forName("com.gtnewhorizons.angelica.glsm.GLStateManager", false, loader)
                .getMethod("preDraw", int.class);
        refresh = Class.forName("com.gtnewhorizons.angelica.glsm.CompatUniformManager", false, loader)
                .getMethod("refreshCompatUniforms", int.class);
        flags = Class.forName("com.gtnewhorizons.angelica.glsm.ffp.VAOManager", false, loader)
                .getMethod("getCurrentVertexFlags");
    }

    /**
     * No batch guard is resolved for this layout, so stabilizing, suspending and resuming the host
     * are empty.
     */
    @Override
    public void stabilizeHost() {
    }

    @Override
    public void suspendHost() {
    }

    @Override
    public void resumeHost() {
    }

    @Override
    public void beforeDraw(int mode) throws ReflectiveOperationException {
        draw.invoke(null, mode);
    }

    @Override
    public void refreshUniforms(int program) throws ReflectiveOperationException {
        refresh.invoke(null, program);
    }

    @Override
    public int vertexFlags() throws ReflectiveOperationException {
        // Casting to Number lets any boxed numeric return be narrowed to int.
        return ((Number) flags.invoke(null)).intValue();
    }
}
