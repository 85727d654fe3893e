package club.jalsavex.uilib.compat.mixin.mc1710.ae2.rv3;

import club.jalsavex.uilib.host.client.font.MinecraftFontServices;
import club.jalsavex.uilib.host.client.font.VanillaFontOptions;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * AE2 caches the monitor's text in a display list. The font option and the font
 * generation take part in that cache's validation, so a change to either forces
 * the list to be rebuilt. While the hosted font is enabled and Angelica's logical
 * display lists are not present, the list is bypassed and the monitor renders its
 * text directly every frame.
 */
@Pseudo
@Mixin(targets = "appeng.parts.reporting.AbstractPartMonitor", remap = false)
public abstract class MonitorFontCacheMixin {
    @Shadow private boolean updateList;

    @Unique private boolean qz$fontStateKnown;
    @Unique private boolean qz$fontEnabled;
    @Unique private long qz$fontRevision;
    @Unique private boolean qz$direct;

    /**
     * Probing for the class file as a resource detects Angelica without loading or initializing
     * the class. When it is found, AE2 keeps its display list and only rebuilds it on a font
     * change.
     */
    @Unique private static final boolean qz$logicalLists =
            MonitorFontCacheMixin.class.getClassLoader()
                    .getResource("com/gtnewhorizons/angelica/glsm/DisplayListManager.class") != null;

    @Inject(
        method = "renderDynamic(DDDLappeng/api/parts/IPartRenderHelper;Lnet/minecraft/client/renderer/RenderBlocks;)V",
        at = @At("HEAD"),
        require = 1)
    private void qz$invalidateFontCache(CallbackInfo callback) {
        boolean enabled = VanillaFontOptions.enabled();
        long revision = MinecraftFontServices.fontGeneration();
        // Recomputed on every render, so toggling the font option takes effect on the next frame.
        qz$direct = enabled && !qz$logicalLists;
        // The first render always rebuilds because no state is known yet. In direct mode
        // updateList is forced every frame, so AE2 takes its rebuild path, which is where the text
        // is drawn while the list calls are skipped.
        if (qz$direct || !qz$fontStateKnown || enabled != qz$fontEnabled
                || revision != qz$fontRevision) {
            updateList = true;
            qz$fontEnabled = enabled;
            qz$fontRevision = revision;
            qz$fontStateKnown = true;
        }
    }

    @WrapOperation(
        method = "renderDynamic(DDDLappeng/api/parts/IPartRenderHelper;Lnet/minecraft/client/renderer/RenderBlocks;)V",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glNewList(II)V"),
        require = 1)
    private void qz$beginList(int id, int mode, Operation<Void> original) {
        if (qz$direct) {
            // Skip list compilation so the monitor content is drawn immediately.
            return;
        }
        original.call(id, mode);
    }

    @WrapOperation(
        method = "renderDynamic(DDDLappeng/api/parts/IPartRenderHelper;Lnet/minecraft/client/renderer/RenderBlocks;)V",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glEndList()V"),
        require = 1)
    private void qz$endList(Operation<Void> original) {
        // This must skip exactly when qz$beginList skipped. A glEndList with no list open is a GL
        // error.
        if (qz$direct) {
            return;
        }
        original.call();
    }
}
