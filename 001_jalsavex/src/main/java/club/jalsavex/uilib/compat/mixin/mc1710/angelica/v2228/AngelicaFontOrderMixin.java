/*
 * Hooks Angelica's batching font renderer so that its batching steps reach AngelicaBridge in the
 * order they happen. The bridge is told when a segment is sealed, when a flush begins and ends,
 * when a range of draw commands is about to be replayed directly or through the pipeline, when
 * deferred text is discarded, and when a frame ends. Every wrapped call goes through unchanged
 * after its report.
 */
package club.jalsavex.uilib.compat.mixin.mc1710.angelica.v2228;

import club.jalsavex.uilib.compat.mc1710.angelica.shared.AngelicaBridge;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.gtnewhorizons.angelica.client.font.BatchingFontRenderer", remap = false)
public abstract class AngelicaFontOrderMixin {
    /**
     * Added to the renderer class; its presence there, always returning true, is all it conveys.
     */
    @Unique
    public boolean uilibFontOrderHooksInstalled() {
        return true;
    }

    /**
     * This handler is not static, because sealBatchSegment is an instance method; this is the
     * renderer that sealed its segment.
     */
    @Inject(method = "sealBatchSegment()V", at = @At("RETURN"), require = 1)
    private void uilibSealed(CallbackInfo ci) {
        AngelicaBridge.sealed(this);
    }

    @WrapOperation(method = {
            "flushDeferredTextInner()V",
            "flushBatchInner()V"
    }, at = @At(value = "INVOKE",
            target = "Lcom/gtnewhorizons/angelica/client/font/BatchingFontRenderer;drawCommands([Lcom/gtnewhorizons/angelica/client/font/BatchingFontRenderer$FontDrawCmd;IILcom/gtnewhorizons/angelica/client/font/BatchingFontRenderer;)V"),
      require = 3)
    private static void uilibBeforeDirect(@Coerce Object[] commands, int from, int to,
            @Coerce Object owner, Operation<Void> original) {
        // Reported with the exact range that the original call draws right after.
        AngelicaBridge.beforeOldReplay(owner, from, to);
        original.call(commands, from, to, owner);
    }

    /**
     * Here emitRangeThroughPipeline returns void, so this wrapper returns nothing.
     */
    @WrapOperation(method = {
            "flushDeferredThroughPipeline()V",
            "flushBatchThroughPipeline()V"
    }, at = @At(value = "INVOKE",
            target = "Lcom/gtnewhorizons/angelica/client/font/BatchingFontRenderer;emitRangeThroughPipeline(Lcom/gtnewhorizons/angelica/client/font/BatchingFontRenderer;[Lcom/gtnewhorizons/angelica/client/font/BatchingFontRenderer$FontDrawCmd;IIIFFF)V"),
      require = 3)
    private static void uilibBeforePipeline(@Coerce Object owner,
            @Coerce Object[] commands, int from, int to, int light,
            float nx, float ny, float nz,
            Operation<Void> original) {
        AngelicaBridge.beforeOldReplay(owner, from, to);
        original.call(owner, commands, from, to, light, nx, ny, nz);
    }

    /**
     * HEAD of a static flush method, so beginFlush runs before any replay that the flush performs.
     */
    @Inject(method = {
            "flushDeferredText()V",
            "flushBatch()V"
    }, at = @At("HEAD"), require = 1)
    private static void uilibBeginFlush(CallbackInfo ci) {
        AngelicaBridge.beginFlush();
    }

    /**
     * RETURN hooks only normal returns; an exception out of the flush skips endFlush.
     */
    @Inject(method = {
            "flushDeferredText()V",
            "flushBatch()V"
    }, at = @At("RETURN"), require = 1)
    private static void uilibEndFlush(CallbackInfo ci) {
        AngelicaBridge.endFlush();
    }

    @Inject(method = "discardDeferredText()V", at = @At("RETURN"), require = 1)
    private static void uilibDiscard(CallbackInfo ci) {
        AngelicaBridge.discarded();
    }

    /**
     * Runs first in endFrame, ahead of the renderer's own end-of-frame steps.
     */
    @Inject(method = "endFrame()V", at = @At("HEAD"), require = 1)
    private static void uilibAbortFrame(CallbackInfo ci) {
        AngelicaBridge.frameEnded();
    }
}
