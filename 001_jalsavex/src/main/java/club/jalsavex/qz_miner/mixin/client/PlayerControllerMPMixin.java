/*
 * Hooks the client's PlayerControllerMP so that auto-tool-swap hears of each block the local
 * player destroyed, through a callback at the return of func_78751_a.
 */
package club.jalsavex.qz_miner.mixin.client;

import club.jalsavex.qz_miner.client.toolswap.AutoToolSwapHooks;

import net.minecraft.client.multiplayer.PlayerControllerMP;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerControllerMP.class)
public abstract class PlayerControllerMPMixin {
    /** onPlayerDestroyBlock: a block the local player destroyed reaches auto-tool-swap. */
    @Inject(method = "func_78751_a", at = @At("RETURN"))
    private void qz$onLocalBlockDestroyed(int x, int y, int z, int side, CallbackInfoReturnable<Boolean> callback) {
        // Runs at every return of the method. Only a true result, a block really destroyed,
        // reaches AutoToolSwapHooks, so a refused break starts nothing.
        if (callback.getReturnValueZ()) AutoToolSwapHooks.onLocalBlockDestroyed();
    }
}
