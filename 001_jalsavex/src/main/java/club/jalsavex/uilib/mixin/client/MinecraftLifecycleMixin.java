/*
 * Hooks three points of the client lifecycle. Before refreshResources, the core asset pack is
 * installed into the shadowed pack list. Once per frame, before Display.update, the image and font
 * services are prepared. At shutdown, the open scene screen is closed first, then the shared image
 * services, then the shared font services, and each step runs even if an earlier one failed.
 */
package club.jalsavex.uilib.mixin.client;

import club.jalsavex.uilib.host.client.font.CoreAssetResourcePack;
import club.jalsavex.uilib.host.client.font.MinecraftFontServices;
import club.jalsavex.uilib.host.client.image.MinecraftImageServices;
import club.jalsavex.uilib.ui.host.minecraft.MinecraftSceneScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.resources.IResourcePack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftLifecycleMixin {
    @Shadow private List<IResourcePack> field_110449_ao;

    @Inject(method = "refreshResources", at = @At("HEAD"))
    private void qz$registerCoreAssets(CallbackInfo callback) {
        // This runs at HEAD so the pack is in the list before the reload reads it.
        CoreAssetResourcePack.install(field_110449_ao);
    }

    @Inject(
            method = "func_147120_f",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/lwjgl/opengl/Display;update()V",
                    remap = false
            )
    )
    private void qz$presentFontResources(CallbackInfo callback) {
        // 每帧Display.update之前先准备图片资源，再处理字体呈现。
        MinecraftImageServices.prepareResources();
        MinecraftFontServices.beforePresent();
    }

    @Inject(method = "shutdownMinecraftApplet", at = @At("HEAD"))
    private void qz$closeFontServices(CallbackInfo callback) {
        // The first failure is kept and later ones are attached to it as suppressed; the identity
        // check avoids addSuppressed rejecting a throwable added to itself.
        Throwable failure = null;
        try {
            // 退出时主动关闭当前场景界面，使其资源在图片与字体服务关闭之前释放。
            GuiScreen screen =
                    Minecraft.func_71410_x().field_71462_r;
            if (screen instanceof MinecraftSceneScreen) {
                screen.func_146281_b();
            }
        } catch (RuntimeException | Error next) {
            failure = next;
        }
        try {
            MinecraftImageServices.closeShared();
        } catch (RuntimeException | Error next) {
            if (failure == null) {
                failure = next;
            } else if (next != failure) {
                failure.addSuppressed(next);
            }
        }
        try {
            MinecraftFontServices.closeShared();
        } catch (RuntimeException | Error next) {
            if (failure == null) {
                failure = next;
            } else if (next != failure) {
                failure.addSuppressed(next);
            }
        }
        // Only unchecked throwables are caught, so one of these two branches rethrows any recorded
        // failure after all three steps have run.
        if (failure instanceof Error) {
            throw (Error) failure;
        }
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
    }
}
