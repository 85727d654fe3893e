// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package org.lwjgl.input;

import static org.lwjgl.glfw.GLFW.*;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.lwjgl.opengl.Display;

/**
 * LWJGL 2 mouse over the GLFW window: button, cursor and scroll callbacks, which run inside
 * Display.update(), fill a queue that next() walks. Positions are framebuffer pixels with the origin
 * at the bottom left; a wheel notch is 120.
 */
public final class Mouse {
    private static final int BUTTONS = GLFW_MOUSE_BUTTON_LAST + 1;

    private record Event(int button, boolean state, int x, int y, int wheel, long nanos) {}

    private static final Deque<Event> QUEUE = new ArrayDeque<>();
    private static final boolean[] DOWN = new boolean[BUTTONS];
    private static Event current;
    private static boolean created;
    private static int x, y;

    private Mouse() {}

    /** Listens to the window of Display; Display.create() calls this. */
    public static void create() {
        long window = Display.getWindow();
        glfwSetMouseButtonCallback(window, (w, button, action, mods) -> button(button, action == GLFW_PRESS));
        glfwSetCursorPosCallback(window, (w, cx, cy) -> {
            int[] width = new int[1], height = new int[1];
            glfwGetWindowSize(w, width, height);
            // Window coordinates are scaled to framebuffer pixels and flipped to a bottom-left origin.
            move(width[0] == 0 ? 0 : (int) (cx * Display.getWidth() / width[0]),
                    height[0] == 0 ? 0 : Display.getHeight() - 1 - (int) (cy * Display.getHeight() / height[0]));
        });
        glfwSetScrollCallback(window, (w, dx, dy) -> add(-1, false, (int) Math.round(dy * 120)));
        created = true;
    }

    public static void destroy() {
        created = false;
        QUEUE.clear();
        current = null;
        Arrays.fill(DOWN, false);
    }

    /** A button event; the GLFW callback and the launcher's click command call this. */
    public static void button(int button, boolean down) {
        if (button < 0 || button >= BUTTONS) return;
        DOWN[button] = down;
        add(button, down, 0);
    }

    /** A move to framebuffer pixels with the origin at the bottom left. */
    public static void move(int newX, int newY) {
        x = newX;
        y = newY;
        add(-1, false, 0);
    }

    public static int getX() { return x; }

    public static int getY() { return y; }

    private static void add(int button, boolean state, int wheel) {
        QUEUE.add(new Event(button, state, x, y, wheel, System.nanoTime()));
    }

    public static boolean isCreated() { return created; }

    public static boolean next() {
        current = QUEUE.poll();
        return current != null;
    }

    public static long getEventNanoseconds() { return current == null ? 0L : current.nanos; }

    public static int getButtonCount() { return BUTTONS; }

    public static int getEventButton() { return current == null ? -1 : current.button; }

    public static boolean getEventButtonState() { return current != null && current.state; }

    public static int getEventDWheel() { return current == null ? 0 : current.wheel; }

    public static int getEventX() { return current == null ? x : current.x; }

    public static int getEventY() { return current == null ? y : current.y; }

    public static boolean isButtonDown(int button) { return button >= 0 && button < BUTTONS && DOWN[button]; }
}
