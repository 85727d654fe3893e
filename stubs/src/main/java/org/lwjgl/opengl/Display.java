// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package org.lwjgl.opengl;

public final class Display {
    private Display() {}

    public static int getWidth() { return 0; }

    public static int getHeight() { return 0; }

    public static boolean isActive() { return false; }

    public static void update() {}
}
