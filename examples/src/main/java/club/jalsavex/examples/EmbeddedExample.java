/*
 * Runs the toolkit outside the game. It creates a GLFW window with an OpenGL context and opens
 * EmbeddedSceneServices on the main thread, pumping them until ready. It then builds one scene
 * page with a label, text field, button and markdown document, and loops, forwarding GLFW input to
 * EmbeddedSceneInputs and drawing frames. The window size lives in one-element arrays that the
 * host reads through lambdas, so refreshing those arrays each frame is what resizes the page.
 * try-with-resources closes the services, and finally destroys the window on every exit path.
 */
package club.jalsavex.examples;

import club.jalsavex.uilib.host.client.gl.Lwjgl3GlApi;
import club.jalsavex.uilib.host.embedded.EmbeddedSceneHost;
import club.jalsavex.uilib.host.embedded.EmbeddedSceneInputs;
import club.jalsavex.uilib.host.embedded.EmbeddedSceneInputs.Key;
import club.jalsavex.uilib.host.embedded.EmbeddedSceneServices;
import club.jalsavex.uilib.host.embedded.ScrollAccumulator;
import club.jalsavex.uilib.host.font.IsolatedFontEngine;
import club.jalsavex.uilib.ui.scene.control.DocumentResources;
import club.jalsavex.uilib.ui.scene.control.SceneButton;
import club.jalsavex.uilib.ui.scene.control.SceneDocument;
import club.jalsavex.uilib.ui.scene.control.SceneLabel;
import club.jalsavex.uilib.ui.scene.control.SceneTextField;
import club.jalsavex.uilib.ui.scene.edit.SceneEditState;
import club.jalsavex.uilib.ui.scene.host.ScenePageSession;
import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.input.ScenePointerEvent;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.text.DocumentContent;
import club.jalsavex.uilib.ui.scene.text.MarkdownDocument;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11C.*;

/** The toolkit in a program of its own: one scene page in a GLFW window, through the embedded host. */
public final class EmbeddedExample {
    /**
     * Parsed once when the class loads. Both the inline $...$ and the display $$...$$ carry math,
     * and the document control's supplier always returns this instance.
     */
    private static final DocumentContent DOCUMENT = MarkdownDocument.parse(
            "A **markdown** document with a formula: $e^{i\\pi} + 1 = 0$\n\n"
            + "$$\\int_0^1 x^2\\,dx = \\frac{1}{3}$$\n");

    public static void main(String[] args) throws Exception {
        // Selecting X11 before glfwInit means the example needs an X display even where GLFW could
        // use another platform.
        glfwInitHint(GLFW_PLATFORM, GLFW_PLATFORM_X11);
        if (!glfwInit()) throw new IllegalStateException("GLFW could not start");
        long window = glfwCreateWindow(800, 600, "qz_uilib embedded example", 0, 0);
        if (window == 0) throw new IllegalStateException("no GL window");
        glfwMakeContextCurrent(window);
        GL.createCapabilities();
        // A swap interval of 1 ties each buffer swap to the display refresh, which paces the
        // render loop.
        glfwSwapInterval(1);
        int[] width = new int[1], height = new int[1];
        glfwGetFramebufferSize(window, width, height);
        Path settings = Path.of(System.getProperty("java.io.tmpdir"), "qz_uilib-embedded-example.yml");
        // This thread owns the services: it pumps them until the fonts are published.
        try (EmbeddedSceneServices services = EmbeddedSceneServices.open(settings,
                EmbeddedExample.class.getClassLoader(), IsolatedFontEngine.shared(), new Lwjgl3GlApi(), null)) {
            // pumpResources runs on this thread, which holds the GL context. The 5 ms sleep keeps
            // the wait from spinning.
            while (!services.ready().isDone()) {
                services.pumpResources();
                Thread.sleep(5);
            }
            services.ready().join();
            EmbeddedSceneHost host = new EmbeddedSceneHost(services, () -> width[0], () -> height[0], null);
            ScenePageSession page = ScenePageSession.open(services.domain(), host, services.fonts(), context -> {
                context.own(host);
                // name is the edit state the field edits and the label reads, so typing updates
                // the greeting and Clear empties both.
                SceneEditState name = new SceneEditState(context.domain(), "");
                SceneNode root = new SceneNode().axis(SceneNode.Axis.COLUMN).padding(24).gap(12)
                        .size(Size.fill(1), Size.fill(1));
                root.bind(NodeBinding.value(context.theme(), (node, theme) -> node.background(theme.panel)));
                root.add(SceneLabel.create(context, () -> "Hello, " + name.text().get() + "!", context.theme()));
                root.add(SceneTextField.create(context, name, context.theme(), () -> false, submission -> { },
                        SceneTextField.SubmitPolicy.CONFIRM, () -> "Type your name"));
                root.add(SceneButton.create(context, () -> "Clear", context.theme(), () -> name.reset("")));
                root.add(SceneDocument.create(context, () -> DOCUMENT,
                        new DocumentResources(services.images(), () -> "", Map.of(), null), link -> { }));
                context.mountOwned(root);
            });
            EmbeddedSceneInputs inputs = new EmbeddedSceneInputs(page, new SceneEditEvent.Clipboard() {
                @Override public String read() { return glfwGetClipboardString(window); }
                @Override public void write(String value) { glfwSetClipboardString(window, value); }
            }, () -> glfwSetWindowShouldClose(window, true));
            // Maps GLFW key codes to Key for every key now down. The key callback fills it, and
            // each frame passes it on as held keys.
            Map<Integer, Key> held = new HashMap<>();
            glfwSetKeyCallback(window, (w, code, scancode, action, mods) -> {
                Key key = key(code);
                // Press and repeat both count as held; only release removes the code.
                if (action == GLFW_RELEASE) held.remove(code);
                else held.put(code, key);
                inputs.key(code, key, action != GLFW_RELEASE, action == GLFW_REPEAT, (mods & GLFW_MOD_CONTROL) != 0,
                        (mods & GLFW_MOD_SHIFT) != 0, (mods & GLFW_MOD_ALT) != 0, (mods & GLFW_MOD_SUPER) != 0);
            });
            // Character.toChars gives a surrogate pair for code points above U+FFFF, so the string
            // may hold two chars.
            glfwSetCharCallback(window, (w, codepoint) -> inputs.text(new String(Character.toChars(codepoint))));
            double[] x = new double[1], y = new double[1];
            ScrollAccumulator scroll = new ScrollAccumulator();
            glfwSetCursorPosCallback(window, (w, px, py) -> inputs.pointer(ScenePointerEvent.move((int) px, (int) py)));
            glfwSetMouseButtonCallback(window, (w, button, action, mods) -> {
                // The button callback carries no position, so the cursor is read at the event into
                // the shared x and y arrays.
                glfwGetCursorPos(window, x, y);
                inputs.pointer(action == GLFW_PRESS ? ScenePointerEvent.down(button, (int) x[0], (int) y[0])
                        : ScenePointerEvent.up(button, (int) x[0], (int) y[0]));
            });
            glfwSetScrollCallback(window, (w, dx, dy) -> {
                // Offsets are doubles. scroll.add returns whole steps, and a result of zero sends
                // nothing.
                int steps = scroll.add(dy);
                glfwGetCursorPos(window, x, y);
                if (steps != 0) inputs.pointer(ScenePointerEvent.scroll((int) x[0], (int) y[0], steps));
            });
            while (!glfwWindowShouldClose(window)) {
                inputs.availability(glfwGetWindowAttrib(window, GLFW_FOCUSED) == GLFW_TRUE);
                glfwPollEvents();
                boolean released = true;
                // released stays true only if every button from 0 to GLFW_MOUSE_BUTTON_LAST is up.
                for (int button = 0; button <= GLFW_MOUSE_BUTTON_LAST; button++)
                    released &= glfwGetMouseButton(window, button) == GLFW_RELEASE;
                EnumSet<Key> keys = EnumSet.noneOf(Key.class);
                keys.addAll(held.values());
                // Called after glfwPollEvents, so held already reflects this frame's presses and
                // releases.
                inputs.historyDrained(held.keySet(), keys, released);
                services.pumpResources();
                // Read again every frame; the host's width and height suppliers return these
                // values, so the page and the viewport follow a resize together.
                glfwGetFramebufferSize(window, width, height);
                glViewport(0, 0, width[0], height[0]);
                glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
                page.frame();
                glfwSwapBuffers(window);
            }
            // Runs before services and the window are closed. An exception in the loop skips it.
            page.close();
        } finally {
            glfwDestroyWindow(window);
            glfwTerminate();
        }
    }

    /** The embedded host's name for a GLFW key. */
    private static Key key(int code) {
        // GLFW letter and digit codes equal their ASCII characters, so (char) code gives the
        // constant name. F keys count from F1: for example, GLFW_KEY_F1 plus 4 gives F5. Unlisted
        // keys give OTHER.
        if (code >= GLFW_KEY_A && code <= GLFW_KEY_Z) return Key.valueOf(String.valueOf((char) code));
        if (code >= GLFW_KEY_0 && code <= GLFW_KEY_9) return Key.valueOf("DIGIT_" + (char) code);
        if (code >= GLFW_KEY_F1 && code <= GLFW_KEY_F12) return Key.valueOf("F" + (code - GLFW_KEY_F1 + 1));
        return switch (code) {
            case GLFW_KEY_TAB -> Key.TAB;
            case GLFW_KEY_ENTER -> Key.ENTER;
            case GLFW_KEY_KP_ENTER -> Key.KEYPAD_ENTER;
            case GLFW_KEY_SPACE -> Key.SPACE;
            case GLFW_KEY_ESCAPE -> Key.ESCAPE;
            case GLFW_KEY_LEFT_SHIFT -> Key.LEFT_SHIFT;
            case GLFW_KEY_RIGHT_SHIFT -> Key.RIGHT_SHIFT;
            case GLFW_KEY_LEFT -> Key.LEFT;
            case GLFW_KEY_RIGHT -> Key.RIGHT;
            case GLFW_KEY_UP -> Key.UP;
            case GLFW_KEY_DOWN -> Key.DOWN;
            case GLFW_KEY_HOME -> Key.HOME;
            case GLFW_KEY_END -> Key.END;
            case GLFW_KEY_PAGE_UP -> Key.PAGE_UP;
            case GLFW_KEY_PAGE_DOWN -> Key.PAGE_DOWN;
            case GLFW_KEY_BACKSPACE -> Key.BACKSPACE;
            case GLFW_KEY_DELETE -> Key.DELETE;
            case GLFW_KEY_INSERT -> Key.INSERT;
            case GLFW_KEY_SLASH -> Key.SLASH;
            case GLFW_KEY_COMMA -> Key.COMMA;
            case GLFW_KEY_PERIOD -> Key.PERIOD;
            case GLFW_KEY_MINUS -> Key.MINUS;
            case GLFW_KEY_EQUAL -> Key.EQUAL;
            case GLFW_KEY_SEMICOLON -> Key.SEMICOLON;
            case GLFW_KEY_APOSTROPHE -> Key.APOSTROPHE;
            case GLFW_KEY_LEFT_BRACKET -> Key.LEFT_BRACKET;
            case GLFW_KEY_RIGHT_BRACKET -> Key.RIGHT_BRACKET;
            case GLFW_KEY_BACKSLASH -> Key.BACKSLASH;
            case GLFW_KEY_GRAVE_ACCENT -> Key.GRAVE;
            default -> Key.OTHER;
        };
    }
}
