/*
 * Lets an alternate font implementation take over FontRenderer. Every measuring, wrapping,
 * trimming, drawing and bidi method is intercepted at its start and, while
 * MinecraftVanillaFont.active() is true, answered by MinecraftVanillaFont with this renderer
 * passed in, instead of running the vanilla body. When the implementation is inactive, each method
 * runs unchanged. The renderer also implements FontRendererAccess, exposing its height, unicode
 * and bidi flags, colour palette, and alpha and colour setters to that implementation.
 */
package club.jalsavex.uilib.mixin.client;

import club.jalsavex.uilib.host.client.font.FontRendererAccess;
import club.jalsavex.uilib.host.client.font.MinecraftVanillaFont;

import java.util.List;

import net.minecraft.client.gui.FontRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Priority 500 is below Mixin's default of 1000, so this mixin is applied before default-priority
 * ones on the same class.
 */
@Mixin(value = FontRenderer.class, priority = 500)
public abstract class VanillaFontRendererMixin implements FontRendererAccess {
    /**
     * These shadowed fields back the FontRendererAccess getters below and are read live on each
     * call.
     */
    @Shadow public int field_78288_b;
    @Shadow private boolean field_78293_l;
    @Shadow private boolean field_78294_m;
    @Shadow private int[] field_78285_g;
    /**
     * These are not remapped, so they are bound by their literal names.
     */
    @Shadow(remap = false) protected abstract void enableAlpha();
    @Shadow(remap = false) protected abstract void setColor(float r, float g, float b, float a);

    @Override public int qz$fontHeight() { return field_78288_b; }
    @Override public boolean qz$unicode() { return field_78293_l; }
    @Override public boolean qz$bidi() { return field_78294_m; }
    /**
     * Returns the renderer's own array, not a copy, so writes through it change this renderer's
     * palette.
     */
    @Override public int[] qz$palette() { return field_78285_g; }
    @Override public void qz$enableAlpha() { enableAlpha(); }

    // 启用alpha，并按ARGB颜色重设渲染颜色。
    @Override public void qz$tailState(int color) {
        enableAlpha();
        // Channels are unpacked from ARGB and scaled to 0..1: 0x80FF8000 gives r 1.0, g about
        // 0.502, b 0 and a about 0.502. The alpha needs no mask because >>> 24 is an unsigned
        // shift.
        setColor(
                (color >>> 16 & 0xff) / 255.0F,
                (color >>> 8 & 0xff) / 255.0F,
                (color & 0xff) / 255.0F,
                (color >>> 24) / 255.0F
        );
    }

    /**
     * The descriptor pins the five-argument drawString with a shadow flag; other overloads are not
     * intercepted here.
     */
    @Inject(
            method = "drawString(Ljava/lang/String;IIIZ)I",
            at = @At("HEAD"),
            cancellable = true
    )
    private void qz$draw(
            String text,
            int x,
            int y,
            int color,
            boolean shadow,
            CallbackInfoReturnable<Integer> cir
    ) {
        // Calling setReturnValue on a cancellable callback also cancels it, so the vanilla body is
        // skipped and this value is returned.
        if (MinecraftVanillaFont.active()) {
            cir.setReturnValue(
                    MinecraftVanillaFont.draw(this, text, x, y, color, shadow)
            );
        }
    }

    @Inject(method = "getStringWidth", at = @At("HEAD"), cancellable = true)
    private void qz$width(String text, CallbackInfoReturnable<Integer> cir) {
        if (MinecraftVanillaFont.active()) {
            cir.setReturnValue(MinecraftVanillaFont.width(this, text));
        }
    }

    @Inject(method = "getCharWidth", at = @At("HEAD"), cancellable = true)
    private void qz$charWidth(char c, CallbackInfoReturnable<Integer> cir) {
        if (MinecraftVanillaFont.active()) {
            cir.setReturnValue(MinecraftVanillaFont.charWidth(this, c));
        }
    }

    @Inject(
            method =
                    "trimStringToWidth(Ljava/lang/String;IZ)Ljava/lang/String;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void qz$trim(
            String text,
            int width,
            boolean reverse,
            CallbackInfoReturnable<String> cir
    ) {
        if (MinecraftVanillaFont.active()) {
            cir.setReturnValue(MinecraftVanillaFont.trim(this, text, width, reverse));
        }
    }

    @Inject(
            method = "listFormattedStringToWidth",
            at = @At("HEAD"),
            cancellable = true
    )
    private void qz$list(
            String text,
            int width,
            CallbackInfoReturnable<List<String>> cir
    ) {
        if (MinecraftVanillaFont.active()) {
            cir.setReturnValue(MinecraftVanillaFont.list(this, text, width));
        }
    }

    @Inject(
            method = "wrapFormattedStringToWidth",
            at = @At("HEAD"),
            cancellable = true
    )
    private void qz$wrap(
            String text,
            int width,
            CallbackInfoReturnable<String> cir
    ) {
        if (MinecraftVanillaFont.active()) {
            cir.setReturnValue(MinecraftVanillaFont.wrap(this, text, width));
        }
    }

    @Inject(method = "sizeStringToWidth", at = @At("HEAD"), cancellable = true)
    private void qz$size(String text, int width, CallbackInfoReturnable<Integer> cir) {
        if (MinecraftVanillaFont.active()) {
            cir.setReturnValue(MinecraftVanillaFont.sizeToWidth(this, text, width));
        }
    }

    @Inject(
            method = "splitStringWidth",
            at = @At("HEAD"),
            cancellable = true
    )
    private void qz$splitHeight(
            String text,
            int width,
            CallbackInfoReturnable<Integer> cir
    ) {
        if (MinecraftVanillaFont.active()) {
            cir.setReturnValue(MinecraftVanillaFont.splitHeight(this, text, width));
        }
    }

    @Inject(method = "drawSplitString", at = @At("HEAD"), cancellable = true)
    private void qz$split(
            String text,
            int x,
            int y,
            int width,
            int color,
            CallbackInfo ci
    ) {
        if (MinecraftVanillaFont.active()) {
            MinecraftVanillaFont.drawSplit(this, text, x, y, width, color);
            // drawSplitString returns nothing, so the vanilla body is skipped with an explicit
            // cancel instead of a return value.
            ci.cancel();
        }
    }

    @Inject(
            method = "bidiReorder",
            at = @At("HEAD"),
            cancellable = true
    )
    private void qz$bidiText(
            String text,
            CallbackInfoReturnable<String> cir
    ) {
        if (MinecraftVanillaFont.active()) {
            cir.setReturnValue(
                    MinecraftVanillaFont.bidiString(this, text)
            );
        }
    }
}
