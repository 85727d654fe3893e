/*
 * Exposes Angelica's GL state manager to the item-state scope by resolving its methods
 * reflectively through an AngelicaAbi state profile and invoking them as static calls. The public
 * constructor loads the state-manager class without initialising it and builds the profile. The
 * profile's textures class is handed to the base port, and later calls look methods up on the
 * profile by name and parameter types. Two readers go past the profile: one reads the client
 * attribute stack depth from Angelica's context object, the other the current normal from
 * ShaderManager. The nested Captured class snapshots Iris's captured rendering state so it can be
 * written back later, and yields null when the Iris class cannot be found.
 */
package club.jalsavex.uilib.compat.mc1710.angelica.shared;

import club.jalsavex.uilib.compat.mc1710.AngelicaAbi;
import club.jalsavex.uilib.host.client.image.ItemStateScope;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/// Item-state port that drives Angelica's GLStateManager through reflection.
public final class AngelicaItemPort extends ItemStateScope.Port {
    private final AngelicaAbi.StateProfile abi;

    public AngelicaItemPort(ClassLoader loader) {
        this(load(loader));
    }

    private AngelicaItemPort(AngelicaAbi.StateProfile abi) {
        super((Class<?>) abi.textures);
        this.abi = abi;
    }

    /**
     * The lookup loads the class with initialize set to false. Any reflective mismatch while
     * building the profile becomes an IllegalStateException, so a port is never constructed
     * half-bound.
     */
    private static AngelicaAbi.StateProfile load(ClassLoader loader) {
        try {
            return AngelicaAbi.states(Class.forName(
                "com.gtnewhorizons.angelica.glsm.GLStateManager",
                false,
                loader
            ));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Angelica物品状态ABI不匹配", e);
        }
    }

    /**
     * Every call is static, with a null receiver. A RuntimeException or Error thrown inside the
     * target is rethrown unchanged so callers see the original failure. Only a checked cause is
     * wrapped, tagged with the method name, and a lookup or access failure is reported as an
     * entry-point mismatch instead.
     */
    protected Object call(String method, Class<?>[] params, Object... values) {
        try {
            return abi.method(method, params).invoke(null, values);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException("Angelica物品状态操作失败: " + method, cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Angelica物品状态入口不匹配: " + method, e);
        }
    }

    @Override
    protected int integer(int name) {
        // Only these two query names are answered from Angelica's static MAX_TEXTURE_UNITS field.
        // Every other name falls through to the base port's implementation.
        if (name != 0x84E2 && name != 0x8B4D) return super.integer(name);
        try {
            return abi.glStateManager.getField("MAX_TEXTURE_UNITS").getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("无法读取 Angelica 物品纹理单元能力", e);
        }
    }

    /**
     * getDeclaredMethod and getDeclaredField with setAccessible are used so the context accessor
     * and its clientAttribStackPointer field can be reached even when they are not public. A
     * failure at any step becomes an IllegalStateException rather than a default depth.
     */
    public int clientDepth() {
        try {
            Method ctx = abi.glStateManager.getDeclaredMethod("ctx");
            ctx.setAccessible(true);
            Object context = ctx.invoke(null);
            Field depth = context.getClass().getDeclaredField("clientAttribStackPointer");
            depth.setAccessible(true);
            return depth.getInt(context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("无法读取有效client attrib栈", e);
        }
    }

    /**
     * Returns the current normal as {x, y, z}. ShaderManager is resolved through the class loader
     * of type, so it binds against the same Angelica classes as the rest of the port.
     */
    public float[] normal() {
        try {
            Class<?> shader = Class.forName(
                "com.gtnewhorizons.angelica.glsm.ffp.ShaderManager",
                false,
                type.getClassLoader()
            );
            Object normalVector = shader.getMethod("getCurrentNormal").invoke(null);
            return new float[]{
                normalVector.getClass().getField("x").getFloat(normalVector),
                normalVector.getClass().getField("y").getFloat(normalVector),
                normalVector.getClass().getField("z").getFloat(normalVector)
            };
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("无法读取有效normal", e);
        }
    }

    /**
     * Snapshot of Iris's rendered block-entity, entity and item ids, plus the two setters needed
     * to put them back. The ids are read once, in the constructor, and never refreshed.
     */
    public static final class Captured {
        final Object state;
        final int block;
        final int entity;
        final int item;
        final Method setBlock;
        final Method setEntity;

        Captured(Class<?> type) throws ReflectiveOperationException {
            this.state = type.getField("INSTANCE").get(null);
            this.block = ((Number) type.getMethod("getCurrentRenderedBlockEntity").invoke(state)).intValue();
            this.entity = ((Number) type.getMethod("getCurrentRenderedEntity").invoke(state)).intValue();
            this.item = ((Number) type.getMethod("getCurrentRenderedItem").invoke(state)).intValue();
            this.setBlock = type.getMethod("setCurrentBlockEntity", int.class);
            this.setEntity = type.getMethod(
                "setCurrentEntityAndItem",
                int.class,
                int.class
            );
        }

        /**
         * Returns null when the Iris class is absent, so callers must null-check before calling
         * restore. Any other reflective failure is thrown as an IllegalStateException.
         */
        public static Captured read(ClassLoader loader) {
            try {
                return new Captured(Class.forName(
                    "net.coderbot.iris.uniforms.CapturedRenderingState",
                    false,
                    loader
                ));
            } catch (ClassNotFoundException e) {
                return null;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("无法保存Iris物品上下文", e);
            }
        }

        /**
         * Writes entity and item back in one call, then the block entity, restoring exactly the
         * ids captured at construction.
         */
        public void restore() {
            try {
                setEntity.invoke(state, entity, item);
                setBlock.invoke(state, block);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("无法归还Iris物品上下文", e);
            }
        }
    }
}
