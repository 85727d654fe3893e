// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package org.lwjgl.input;

public final class Mouse {
    private Mouse() {}

    public static boolean isCreated() { return false; }

    public static boolean next() { return false; }

    public static long getEventNanoseconds() { return 0L; }

    public static int getButtonCount() { return 0; }

    public static int getEventButton() { return -1; }

    public static boolean getEventButtonState() { return false; }

    public static int getEventDWheel() { return 0; }

    public static int getEventX() { return 0; }

    public static int getEventY() { return 0; }

    public static boolean isButtonDown(int button) { return false; }
}
