// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;

public class GuiScreen {
    protected Minecraft field_146297_k;
    /** The screen's size in GUI units, and the client's font. */
    public int field_146294_l, field_146295_m;
    protected FontRenderer field_146289_q;
    private static String clipboard = "";

    /** Hands the screen its client before func_73866_w_; called by Minecraft.func_147108_a. */
    public void setWorldAndResolution(Minecraft minecraft) {
        field_146297_k = minecraft;
        field_146289_q = minecraft.field_71466_p;
        int scale = minecraft.guiScale();
        field_146294_l = (Display.getWidth() + scale - 1) / scale;
        field_146295_m = (Display.getHeight() + scale - 1) / scale;
    }

    public void func_73866_w_() {}

    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {}

    public void func_73876_c() {}

    /** Hands every queued mouse event, then every queued key event, to the screen. */
    public void func_146269_k() {
        if (Mouse.isCreated()) while (Mouse.next()) func_146274_d();
        if (Keyboard.isCreated()) while (Keyboard.next()) func_146282_l();
    }

    public void func_146282_l() {
        if (Keyboard.getEventKeyState()) func_73869_a(Keyboard.getEventCharacter(), Keyboard.getEventKey());
    }

    /**
     * Empty in this stub, unlike the game, which turns mouse events into clicks, drags and
     * releases.
     */
    public void func_146274_d() {}

    public void func_146281_b() {}

    public boolean func_73868_f() { return true; }

    /** Escape closes the screen. */
    protected void func_73869_a(char character, int key) {
        if (key == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(null);
    }

    /** The system clipboard while the window exists. */
    public static String func_146277_j() {
        if (!Display.isCreated()) return clipboard;
        String text = GLFW.glfwGetClipboardString(Display.getWindow());
        return text == null ? "" : text;
    }

    public static void func_146275_d(String text) {
        if (Display.isCreated()) GLFW.glfwSetClipboardString(Display.getWindow(), text);
        else clipboard = text;
    }
}
