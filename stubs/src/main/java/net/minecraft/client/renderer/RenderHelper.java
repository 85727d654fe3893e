// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.client.renderer;

public final class RenderHelper {
    private RenderHelper() {}

    /** GUI item lighting; the stand-in draws items unlit, so there is nothing to set. */
    public static void func_74520_c() {}
}
