/*
 * Binds the host state manager's per-context draw API. The constructor resolves a ctx() accessor
 * and takes its return type as the state class. It then looks up preDraw, refreshCompatUniforms
 * and the vertex-flag getter against that type. Each per-draw call fetches the current context
 * afresh through ctx() and passes it explicitly, so no context object is cached between calls.
 * Stabilize, suspend and resume forward to static host hooks.
 */
package club.jalsavex.uilib.compat.mc1710.angelica.v2228;

import club.jalsavex.uilib.compat.mc1710.AngelicaAbi;
import club.jalsavex.uilib.compat.mc1710.angelica.shared.DrawState;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Angelica 2.2.28的绘制状态调用器。
 *
 * <p>preDraw按显式声明的状态参数签名解析。</p>
 */
public final class DrawState2228 implements DrawState {
    private final Method context;
    private final Method draw;
    private final Method refresh;
    private final Method flags;
    private final Method stabilize;
    private final Method suspend;
    private final Method resume;
    private final Field vaos;

    /**
     * 构造Angelica 2.2.28绘制状态调用器。
     */
    public DrawState2228(ClassLoader loader) throws ReflectiveOperationException {
        Class<?> glsm = Class.forName("com.gtnewhorizons.angelica.glsm.GLStateManager", false, loader);
        stabilize = glsm.getMethod("beforeUncapturedStateChange");
        Class<?> guard = Class.forName(
                "com.gtnewhorizons.angelica.glsm.hooks.BatchStateGuard", false, loader);
        suspend = guard.getMethod("suspend");
        resume = guard.getMethod("resume");
        context = glsm.getMethod("ctx");
        Class<?> state = context.getReturnType();
        // preDraw is resolved through AngelicaAbi.states with the context type and int as
        // parameter types, not by a plain getMethod.
        draw = AngelicaAbi.states(glsm).method("preDraw", state, int.class);
        refresh = Class.forName(
                "com.gtnewhorizons.angelica.glsm.CompatUniformManager", false, loader)
                .getMethod("refreshCompatUniforms", int.class, state);
        // A wrong return type is reported as NoSuchMethodException, so the constructor fails the
        // same way as for any other missing member.
        if (refresh.getReturnType() != boolean.class) {
            throw new NoSuchMethodException("Angelica refreshCompatUniforms必须返回boolean: " + refresh);
        }
        vaos = state.getField("vaos");
        // getVertexFlags is resolved on the declared type of vaos. Method.invoke still dispatches
        // to a runtime subclass override.
        flags = vaos.getType().getMethod("getVertexFlags");
    }

    @Override
    public void stabilizeHost() throws ReflectiveOperationException {
        stabilize.invoke(null);
    }

    @Override
    public void suspendHost() throws ReflectiveOperationException {
        suspend.invoke(null);
    }

    @Override
    public void resumeHost() throws ReflectiveOperationException {
        resume.invoke(null);
    }

    @Override
    public void beforeDraw(int mode) throws ReflectiveOperationException {
        // The context goes first and the mode second, matching the parameter order resolved above.
        draw.invoke(null, context.invoke(null), mode);
    }

    @Override
    public void refreshUniforms(int program) throws ReflectiveOperationException {
        // Here the program comes first and the context second, the reverse of preDraw.
        refresh.invoke(null, program, context.invoke(null));
    }

    @Override
    public int vertexFlags() throws ReflectiveOperationException {
        // Takes three reflective steps: fetch the context, read its vaos object, then call
        // getVertexFlags on it.
        return ((Number) flags.invoke(vaos.get(context.invoke(null)))).intValue();
    }
}
