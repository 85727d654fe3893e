// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class GuiScreen {
    protected Minecraft field_146297_k;
    private static String clipboard = "";

    /** Hands the screen its client before func_73866_w_; called by Minecraft.func_147108_a. */
    public void setWorldAndResolution(Minecraft minecraft) { field_146297_k = minecraft; }

    public void func_73866_w_() {}

    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {}

    public void func_73876_c() {}

    public void func_146269_k() {}

    public void func_146282_l() {}

    public void func_146274_d() {}

    public void func_146281_b() {}

    public boolean func_73868_f() { return true; }

    /** Escape closes the screen. */
    protected void func_73869_a(char character, int key) {
        if (key == 1) field_146297_k.func_147108_a(null);
    }

    public static String func_146277_j() { return clipboard; }

    public static void func_146275_d(String text) { clipboard = text; }
}
