/*
 * Rewrites the event loop class at load time. In internalPumpEvents()V it inserts a static call to
 * Lwjgl3ifyTextInput.captureCurrentEvent just before the call to Display's SDL event handler. It
 * then adds an empty public static marker method so other code can check that the patch was
 * applied. The transform succeeds only when exactly one such call site is found.
 */
package club.jalsavex.uilib.compat.mc1710.lwjgl3ify.rfb;

import com.gtnewhorizons.retrofuturabootstrap.api.ClassNodeHandle;
import com.gtnewhorizons.retrofuturabootstrap.api.ExtensibleClassLoader;
import com.gtnewhorizons.retrofuturabootstrap.api.RfbClassTransformer;

import java.util.jar.Manifest;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * 在lwjgl3ify的SDL事件处理调用前插入原生事件捕获，并添加就绪标记方法。
 */
public final class NativeInputTransformer implements RfbClassTransformer {
    @Override
    public String id() {
        return "native-input-order";
    }

    @Override
    public boolean shouldTransformClass(
            ExtensibleClassLoader loader, Context context, Manifest manifest,
            String name, ClassNodeHandle node) {
        // Only this one class is transformed, and only when its node is present.
        return "org.lwjglx.Lwjgl3ifyEventLoop".equals(name) && node.isPresent();
    }

    @Override
    public boolean transformClassIfNeeded(
            ExtensibleClassLoader loader, Context context, Manifest manifest,
            String name, ClassNodeHandle handle) {
        ClassNode node = handle.getNode();
        int captured = 0;
        for (MethodNode method : node.methods) {
            if (!method.name.equals("internalPumpEvents") || !method.desc.equals("()V")) continue;
            // toArray takes a snapshot of the list, so inserting instructions during the loop does
            // not disturb the iteration.
            for (AbstractInsnNode instruction : method.instructions.toArray()) {
                if (instruction instanceof MethodInsnNode) {
                    MethodInsnNode call = (MethodInsnNode) instruction;
                    // Opcode, owner, name and descriptor must all match, so same-named calls with
                    // another shape are left untouched.
                    if (call.getOpcode() == Opcodes.INVOKESTATIC
                            && call.owner.equals("org/lwjglx/opengl/Display")
                            && call.name.equals("lwjgl3ify$handleSdlEvent")
                            && call.desc.equals("()Z")) {
                        // The inserted call takes no arguments and returns nothing, so the operand
                        // stack at the original call site is unchanged.
                        method.instructions.insertBefore(call, new MethodInsnNode(
                                Opcodes.INVOKESTATIC,
                                "club/jalsavex/uilib/compat/mc1710/lwjgl3ify/sdl/Lwjgl3ifyTextInput",
                                "captureCurrentEvent", "()V", false));
                        captured++;
                    }
                }
            }
        }
        // Zero matches and more than one match both throw. With more than one match, the calls
        // were already inserted into the node, but markDirty is never reached.
        if (captured != 1) {
            throw new IllegalStateException("UILib SDL消费调用点不唯一: " + captured);
        }
        MethodNode ready = new MethodNode(
                Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "uilib$nativeInputCaptureReady", "()V", null, null);
        // The marker body is a bare return, so calling it only proves that the method exists.
        ready.instructions.add(new InsnNode(Opcodes.RETURN));
        node.methods.add(ready);
        // markDirty reports that the node changed, and returning true reports that a
        // transformation took place.
        handle.markDirty();
        return true;
    }
}
