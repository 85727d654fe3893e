// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package org.lwjgl.opengl;

import static org.lwjgl.glfw.GLFW.*;

import org.lwjgl.LWJGLUtil;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.system.MemoryUtil;

/** The LWJGL 2 display: one GLFW window with a current OpenGL context. */
public final class Display {
    private static long window;
    private static int width, height;
    private static Runnable beforeSwap;

    private Display() {}

    /** Opens the window, makes its context current on this thread and starts Keyboard and Mouse. */
    public static void create(String title, int requestedWidth, int requestedHeight) {
        if (window != 0L) throw new IllegalStateException("display already created");
        GLFWErrorCallback.createPrint(System.err).set();
        // Without the hint GLFW tries Wayland first.
        if (LWJGLUtil.getPlatform() == LWJGLUtil.PLATFORM_LINUX) glfwInitHint(GLFW_PLATFORM, GLFW_PLATFORM_X11);
        if (!glfwInit()) throw new IllegalStateException("GLFW could not start");
        glfwDefaultWindowHints();
        long created = glfwCreateWindow(requestedWidth, requestedHeight, title, MemoryUtil.NULL, MemoryUtil.NULL);
        if (created == 0L) {
            glfwTerminate();
            throw new IllegalStateException("GLFW could not open a window with an OpenGL context");
        }
        window = created;
        glfwMakeContextCurrent(window);
        GL.createCapabilities();
        int[] w = new int[1], h = new int[1];
        glfwGetFramebufferSize(window, w, h);
        width = w[0];
        height = h[0];
        glfwSetFramebufferSizeCallback(window, (win, fw, fh) -> { width = fw; height = fh; });
        glfwFocusWindow(window);
        Keyboard.create();
        Mouse.create();
    }

    /** The GLFW window handle, 0 before create(). */
    public static long getWindow() { return window; }

    public static boolean isCreated() { return window != 0L; }

    public static int getWidth() { return width; }

    public static int getHeight() { return height; }

    public static boolean isActive() { return window != 0L && glfwGetWindowAttrib(window, GLFW_FOCUSED) == GLFW_TRUE; }

    public static boolean isCloseRequested() { return window != 0L && glfwWindowShouldClose(window); }

    /** Shows the frame, then gathers the window's input events. */
    public static void update() {
        if (window == 0L) return;
        Runnable action = beforeSwap;
        beforeSwap = null;
        if (action != null) action.run();
        glfwSwapBuffers(window);
        glfwPollEvents();
    }

    /** Runs the action once, in the next update(), when the frame is drawn and not yet shown. */
    public static void beforeNextSwap(Runnable action) { beforeSwap = action; }

    public static void destroy() {
        if (window == 0L) return;
        Keyboard.destroy();
        Mouse.destroy();
        glfwDestroyWindow(window);
        window = 0L;
        glfwTerminate();
    }
}
