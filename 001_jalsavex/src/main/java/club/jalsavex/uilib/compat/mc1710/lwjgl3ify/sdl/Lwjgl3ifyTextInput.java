/*
 * Turns SDL events read from lwjgl3ify's event loop into scene NativeEvent values and controls
 * when SDL text input is turned on. A single registered instance is kept in OWNER. The static
 * captureCurrentEvent callback finds that instance, reads the current SDL_Event through reflective
 * Bindings and passes it to observe. observe filters the event, tracks IME composition state and
 * queues the result in pending until drain hands it over. textInput and availability together
 * decide whether text input should run, and the start or stop work is handed to lwjgl3ify's
 * main-thread executor. Any failure in the callback is stored and rethrown by the next public
 * call.
 */
package club.jalsavex.uilib.compat.mc1710.lwjgl3ify.sdl;

import club.jalsavex.uilib.ui.host.minecraft.SceneNativeTextInput;
import club.jalsavex.uilib.ui.host.minecraft.SceneNativeTextInput.NativeEvent;
import club.jalsavex.uilib.ui.scene.input.SceneCompositionSource;
import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.input.ScenePointerEvent;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Copies SDL events captured from lwjgl3ify's event loop into scene native input events.
 */
public final class Lwjgl3ifyTextInput implements SceneNativeTextInput.Port {
    /**
     * Holds the single live bridge. The static callback uses it to find its target, and the
     * constructor refuses to register a second instance.
     */
    private static final AtomicReference<Lwjgl3ifyTextInput> OWNER = new AtomicReference<>();
    /**
     * Holds the first throwable raised inside captureCurrentEvent. It is never cleared, so every
     * later checkFailure rethrows the same object.
     */
    private final AtomicReference<Throwable> callbackFailure = new AtomicReference<>();
    private final Bindings bindings;
    /**
     * Guards composition, receivingText and the closed transition, so that observe, drain and
     * updateTextInput see these values change together.
     */
    private final Object queueLock = new Object();
    private final ConcurrentLinkedQueue<NativeEvent> pending = new ConcurrentLinkedQueue<>();
    /**
     * Non-null while an IME composition is open. It is shared by the begin, update, commit and
     * cancel events of that composition.
     */
    private SceneCompositionSource composition;
    private volatile boolean closed;
    /**
     * Set to true only once the main-thread step has started text input. It is false during any
     * transition, so observe drops text events until the start has finished.
     */
    private boolean receivingText;
    private boolean windowAvailable = true;
    private boolean textRequested;
    /**
     * Holds the state last requested from lwjgl3ify. It lets updateTextInput skip repeated calls
     * that would ask for the same state again.
     */
    private boolean textStarted;

    /**
     * Returns false when resources or consumer members are missing, where available throws
     * instead. It still rethrows a stored callback failure first.
     */
    public static boolean supported() {
        Lwjgl3ifyTextInput owner = OWNER.get();
        if (owner != null) {
            owner.checkFailure();
        }
        ClassLoader loader = Lwjgl3ifyTextInput.class.getClassLoader();
        return SceneNativeInputSupport.resourcesPresent(loader)
                && SceneNativeInputSupport.consumerFailure(loader) == null;
    }
    
    /**
     * Returns false only when the required classes are absent. When they are present but the
     * consumer members or the capture hook method cannot be found, it throws.
     */
    public static boolean available() {
        ClassLoader loader = Lwjgl3ifyTextInput.class.getClassLoader();
        if (!SceneNativeInputSupport.resourcesPresent(loader)) {
            return false;
        }
        String failure = SceneNativeInputSupport.consumerFailure(loader);
        if (failure != null) {
            throw new IllegalStateException("UILib 增强输入消费绑定不兼容: " + failure);
        }
        try {
            Class.forName("org.lwjglx.Lwjgl3ifyEventLoop", false, loader)
                    .getMethod("uilib$nativeInputCaptureReady");
        } catch (ReflectiveOperationException missing) {
            throw new IllegalStateException("UILib 增强输入缺少RFB消费接线，org.lwjglx原排除保持不变",
                    missing);
        }
        Lwjgl3ifyTextInput owner = OWNER.get();
        if (owner != null) {
            owner.checkFailure();
        }
        return true;
    }

    /**
     * Runs available before Bindings, so missing classes give a clear message before reflective
     * lookup starts. It registers in OWNER only after binding succeeds.
     */
    public Lwjgl3ifyTextInput() {
        if (!available()) {
            throw new IllegalStateException("Native text input resources are unavailable");
        }
        bindings = new Bindings();
        if (!OWNER.compareAndSet(null, this)) {
            throw new IllegalStateException("Another native text input bridge is registered");
        }
    }
    
    /**
     * Runs on whatever thread calls it. Failures are stored rather than propagated, so they never
     * escape into the caller's event loop and surface on the next public call instead.
     */
    public static void captureCurrentEvent() {
        Lwjgl3ifyTextInput owner = OWNER.get();
        if (owner == null) {
            return;
        }
        try {
            owner.observe(owner.bindings.currentAddress());
        } catch (RuntimeException | Error failure) {
            owner.callbackFailure.compareAndSet(null, failure);
        }
    }

    private void checkFailure() {
        Throwable failure = callbackFailure.get();
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
        if (failure instanceof Error) {
            throw (Error) failure;
        }
    }

    @Override
    public boolean active() {
        checkFailure();
        return !closed && OWNER.get() == this;
    }

    @Override
    public synchronized void textInput(boolean enabled) {
        checkFailure();
        if (closed) {
            return;
        }
        textRequested = enabled;
        updateTextInput();
    }

    @Override
    public synchronized void availability(boolean available) {
        checkFailure();
        if (closed) {
            return;
        }
        windowAvailable = available;
        updateTextInput();
    }

    /**
     * Text input is enabled only when it is requested, the window is available and the bridge is
     * not closed; for example, requested but unavailable means disabled. When the state changes,
     * receivingText is cleared at once. On disable, queued edit events are discarded and an open
     * composition is cancelled before the native call is made.
     */
    private void updateTextInput() {
        boolean enabled = textRequested && windowAvailable && !closed;
        if (enabled == textStarted) {
            return;
        }
        synchronized (queueLock) {
            receivingText = false;
            if (!enabled) {
                pending.removeIf(event -> event.edit != null);
                if (composition != null) {
                    pending.add(NativeEvent.edit(SceneEditEvent.compositionCancel(composition)));
                }
            }
        }
        // On the main thread, pump runs between end and begin so that events already waiting are
        // processed while receivingText is false. Composition is reset and receivingText is set
        // only after begin.
        invoke(bindings.mainThread, null, (Runnable) () -> {
            if (!enabled) {
                invoke(bindings.end, null);
            }
            invoke(bindings.pump, null);
            if (enabled) {
                invoke(bindings.begin, null);
            }
            synchronized (queueLock) {
                composition = null;
                receivingText = enabled;
            }
        });
        // Updated on the calling thread, not when the runnable completes, so a second call with
        // the same request returns early.
        textStarted = enabled;
    }

    /**
     * Empties the queue under queueLock so no event is lost between polling and a concurrent
     * observe. Once closed, it always returns an empty list.
     */
    @Override
    public List<NativeEvent> drain() {
        checkFailure();
        synchronized (queueLock) {
            if (closed) {
                return Collections.emptyList();
            }
            List<NativeEvent> result = new ArrayList<>();
            NativeEvent event;
            while ((event = pending.poll()) != null) {
                result.add(event);
            }
            return Collections.unmodifiableList(result);
        }
    }

    /**
     * Marks the bridge closed before calling updateTextInput, so the enabled check there computes
     * false and stops text input. A stored callback failure is rethrown with any cleanup failure
     * attached as suppressed; if no callback failure is stored, the cleanup failure itself is
     * thrown.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        synchronized (queueLock) {
            closed = true;
            receivingText = false;
            composition = null;
            OWNER.compareAndSet(this, null);
            pending.clear();
        }
        Throwable failure = callbackFailure.get();
        try {
            updateTextInput();
        } catch (RuntimeException | Error cleanup) {
            if (failure == null) {
                failure = cleanup;
            } else if (failure != cleanup) {
                failure.addSuppressed(cleanup);
            }
        }
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
        if (failure instanceof Error) {
            throw (Error) failure;
        }
    }

    /**
     * Ignores events that arrive after close or replacement. Preedit text opens or updates a
     * composition. Committed text closes any open composition, even while text input is off.
     */
    private void observe(long eventAddress) {
        synchronized (queueLock) {
            if (OWNER.get() != this || closed) {
                return;
            }
            NativeEvent event = bindings.snapshot(eventAddress);
            if (event == null) {
                return;
            }
            if (event.edit != null) {
                String text = event.edit.text;
                if (event.preedit) {
                    if (!receivingText) {
                        return;
                    }
                    // An empty preedit with no open composition is dropped. The first non-empty
                    // preedit, for example "ni", produces compositionBegin; a later "nih" produces
                    // an update with the flag true, and a later "" produces an update with the
                    // flag false.
                    if (composition == null) {
                        if (text.isEmpty()) {
                            return;
                        }
                        composition = new SceneCompositionSource();
                        event = NativeEvent.edit(SceneEditEvent.compositionBegin(composition, text));
                    } else {
                        event = NativeEvent.edit(SceneEditEvent.compositionUpdate(composition, text, !text.isEmpty()));
                    }
                } else {
                    // Clears composition before the receivingText check, so stray committed text
                    // still ends the composition. A commit belongs to the open source if there is
                    // one; otherwise it becomes plain text.
                    SceneCompositionSource source = composition;
                    composition = null;
                    if (!receivingText) {
                        return;
                    }
                    event = NativeEvent.edit(source == null ? SceneEditEvent.text(text)
                            : SceneEditEvent.compositionCommit(source, text));
                }
            }
            pending.add(event);
        }
    }

    /**
     * Resolves lwjgl3ify, LWJGL SDL and lwjglx members once through reflection, loading classes
     * without initializing them, and reads event structs through those handles.
     */
    private static final class Bindings {
        // SDL3 event type codes
        private static final int SDL_EVENT_KEY_DOWN = 768;
        private static final int SDL_EVENT_KEY_UP = 769;
        private static final int SDL_EVENT_TEXT_EDITING = 770;
        private static final int SDL_EVENT_TEXT_INPUT = 771;
        private static final int SDL_EVENT_MOUSE_MOTION = 1024;
        private static final int SDL_EVENT_MOUSE_BUTTON_DOWN = 1025;
        private static final int SDL_EVENT_MOUSE_BUTTON_UP = 1026;
        private static final int SDL_EVENT_MOUSE_WHEEL = 1027;

        final Field windowId;
        final Field currentEvent;
        final Method address;
        final Method createEvent;
        final Method type;
        final Method key;
        final Method edit;
        final Method text;
        final Method motion;
        final Method button;
        final Method wheel;
        final Method window;
        final Method common;
        final Method keyWindow;
        final Method editWindow;
        final Method textWindow;
        final Method motionWindow;
        final Method buttonWindow;
        final Method wheelWindow;
        final Method focusWindow;
        final Method scancode;
        final Method down;
        final Method repeat;
        final Method editString;
        final Method textString;
        final Method map;
        final Method begin;
        final Method end;
        final Method mainThread;
        final Method pump;
        final Method scale;
        final Method timestamp;
        final Method motionX;
        final Method motionY;
        final Method buttonX;
        final Method buttonY;
        final Method buttonNumber;
        final Method wheelX;
        final Method wheelY;
        final Method wheelDelta;
        /**
         * Read from the SDLEvents constants, not hard-coded like the type codes above.
         */
        final int focusGained;
        final int focusLost;

        /**
         * If any class, method or field is missing, binding fails as a whole with a single
         * IllegalStateException.
         */
        Bindings() {
            try {
                ClassLoader loader = Lwjgl3ifyTextInput.class.getClassLoader();
                Class<?> union = Class.forName("org.lwjgl.sdl.SDL_Event", false, loader);
                Class<?> keyboard = Class.forName("org.lwjgl.sdl.SDL_KeyboardEvent", false, loader);
                Class<?> editing = Class.forName("org.lwjgl.sdl.SDL_TextEditingEvent", false, loader);
                Class<?> input = Class.forName("org.lwjgl.sdl.SDL_TextInputEvent", false, loader);
                Class<?> moving = Class.forName("org.lwjgl.sdl.SDL_MouseMotionEvent", false, loader);
                Class<?> buttons = Class.forName("org.lwjgl.sdl.SDL_MouseButtonEvent", false, loader);
                Class<?> scrolling = Class.forName("org.lwjgl.sdl.SDL_MouseWheelEvent", false, loader);
                Class<?> windows = Class.forName("org.lwjgl.sdl.SDL_WindowEvent", false, loader);
                Class<?> display = Class.forName("org.lwjglx.opengl.Display", false, loader);
                Class<?> events = Class.forName("org.lwjgl.sdl.SDLEvents", false, loader);
                currentEvent = Class.forName("org.lwjglx.Lwjgl3ifyEventLoop", false, loader)
                        .getField("event");
                address = union.getMethod("address");
                createEvent = union.getMethod("create", long.class);
                windowId = display.getField("sdlWindowId");
                scale = display.getMethod("getPixelScaleFactor");
                type = union.getMethod("type");
                key = union.getMethod("key");
                edit = union.getMethod("edit");
                text = union.getMethod("text");
                motion = union.getMethod("motion");
                button = union.getMethod("button");
                wheel = union.getMethod("wheel");
                window = union.getMethod("window");
                common = union.getMethod("common");
                timestamp = Class.forName("org.lwjgl.sdl.SDL_CommonEvent", false, loader)
                        .getMethod("timestamp");
                keyWindow = keyboard.getMethod("windowID");
                editWindow = editing.getMethod("windowID");
                textWindow = input.getMethod("windowID");
                motionWindow = moving.getMethod("windowID");
                buttonWindow = buttons.getMethod("windowID");
                wheelWindow = scrolling.getMethod("windowID");
                focusWindow = windows.getMethod("windowID");
                scancode = keyboard.getMethod("scancode");
                down = keyboard.getMethod("down");
                repeat = keyboard.getMethod("repeat");
                editString = editing.getMethod("textString");
                textString = input.getMethod("textString");
                motionX = moving.getMethod("x");
                motionY = moving.getMethod("y");
                buttonX = buttons.getMethod("x");
                buttonY = buttons.getMethod("y");
                buttonNumber = buttons.getMethod("button");
                wheelX = scrolling.getMethod("mouse_x");
                wheelY = scrolling.getMethod("mouse_y");
                wheelDelta = scrolling.getMethod("y");
                focusGained = events.getField("SDL_EVENT_WINDOW_FOCUS_GAINED").getInt(null);
                focusLost = events.getField("SDL_EVENT_WINDOW_FOCUS_LOST").getInt(null);
                map = Class.forName("org.lwjglx.input.KeyCodes", false, loader)
                        .getMethod("sdlScancodeToLwjgl", int.class);
                Class<?> inputEvents = Class.forName("me.eigenraven.lwjgl3ify.api.InputEvents", false, loader);
                begin = inputEvents.getMethod("beginTextInput");
                end = inputEvents.getMethod("endTextInput");
                mainThread = Class.forName("me.eigenraven.lwjgl3ify.client.MainThreadExec", false, loader)
                        .getMethod("runOnMainThread", Runnable.class);
                pump = Class.forName("org.lwjglx.Lwjgl3ifyEventLoop", false, loader).getMethod("pumpEvents");
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot bind lwjgl3ify SDL consumer", failure);
            }
        }

        /**
         * Reads the static event slot of Lwjgl3ifyEventLoop and returns the native address of that
         * SDL_Event.
         */
        long currentAddress() {
            try {
                return (Long) invoke(address, currentEvent.get(null));
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException("Cannot read current SDL event", failure);
            }
        }

        /**
         * Returns null for event types that are not handled and for events that belong to another
         * window. Otherwise it copies the fields into a NativeEvent, so no native memory is read
         * after this returns.
         */
        NativeEvent snapshot(long eventAddress) {
            try {
                Object union = invoke(createEvent, null, eventAddress);
                int kind = (Integer) invoke(type, union);
                Object value;
                Method id;
                // The first pass picks the sub-struct for the union and its matching windowID
                // accessor. The comparison below needs both.
                if (kind == SDL_EVENT_KEY_DOWN || kind == SDL_EVENT_KEY_UP) {
                    value = invoke(key, union);
                    id = keyWindow;
                } else if (kind == SDL_EVENT_TEXT_EDITING) {
                    value = invoke(edit, union);
                    id = editWindow;
                } else if (kind == SDL_EVENT_TEXT_INPUT) {
                    value = invoke(text, union);
                    id = textWindow;
                } else if (kind == SDL_EVENT_MOUSE_MOTION) {
                    value = invoke(motion, union);
                    id = motionWindow;
                } else if (kind == SDL_EVENT_MOUSE_BUTTON_DOWN || kind == SDL_EVENT_MOUSE_BUTTON_UP) {
                    value = invoke(button, union);
                    id = buttonWindow;
                } else if (kind == SDL_EVENT_MOUSE_WHEEL) {
                    value = invoke(wheel, union);
                    id = wheelWindow;
                } else if (kind == focusGained || kind == focusLost) {
                    value = invoke(window, union);
                    id = focusWindow;
                } else {
                    return null;
                }
                if ((Integer) invoke(id, value) != windowId.getInt(null)) {
                    return null;
                }
                if (kind == SDL_EVENT_KEY_DOWN || kind == SDL_EVENT_KEY_UP) {
                    return new NativeEvent((Integer) invoke(map, null, invoke(scancode, value)),
                            (Boolean) invoke(down, value), (Boolean) invoke(repeat, value), null);
                }
                // Editing and committed text share one path, and the trailing flag is true only
                // for editing events.
                if (kind == SDL_EVENT_TEXT_EDITING || kind == SDL_EVENT_TEXT_INPUT) {
                    String content = (String) invoke(kind == SDL_EVENT_TEXT_EDITING ? editString : textString, value);
                    if (content == null) {
                        throw new IllegalStateException("SDL text event has a null text pointer");
                    }
                    return new NativeEvent(0, false, false, SceneEditEvent.text(content), null, null, kind == SDL_EVENT_TEXT_EDITING);
                }
                if (kind == focusGained || kind == focusLost) {
                    return new NativeEvent(0, false, false, null, null, kind == focusGained);
                }
                // Coordinates are scaled by the display's pixel scale factor and rounded down. For
                // example, x 10.6 at ratio 2.0 gives 21.
                float ratio = ((Number) invoke(scale, null)).floatValue();
                Method x = kind == SDL_EVENT_MOUSE_MOTION ? motionX : kind == SDL_EVENT_MOUSE_WHEEL ? wheelX : buttonX;
                Method y = kind == SDL_EVENT_MOUSE_MOTION ? motionY : kind == SDL_EVENT_MOUSE_WHEEL ? wheelY : buttonY;
                int px = (int) Math.floor(((Number) invoke(x, value)).doubleValue() * ratio);
                int py = (int) Math.floor(((Number) invoke(y, value)).doubleValue() * ratio);
                ScenePointerEvent pointer;
                if (kind == SDL_EVENT_MOUSE_MOTION) {
                    pointer = ScenePointerEvent.move(px, py);
                } else if (kind == SDL_EVENT_MOUSE_WHEEL) {
                    // Only the sign of the vertical wheel delta is kept. For example, 2.5 gives 1,
                    // -0.3 gives -1 and 0 gives 0.
                    pointer = ScenePointerEvent.scroll(px, py,
                            (int) Math.signum(((Number) invoke(wheelDelta, value)).doubleValue()));
                } else {
                    int nativeButton = ((Number) invoke(buttonNumber, value)).intValue();
                    // Native 1 becomes 0, 3 becomes 1 and 2 stays 2. Any other button n becomes n
                    // - 1; for example, 4 becomes 3.
                    int mapped = nativeButton == 1 ? 0 : nativeButton == 3 ? 1
                            : nativeButton == 2 ? 2 : nativeButton - 1;
                    pointer = kind == SDL_EVENT_MOUSE_BUTTON_DOWN
                            ? ScenePointerEvent.down(mapped, px, py)
                            : ScenePointerEvent.up(mapped, px, py);
                }
                // The timestamp comes from the union's common header, which every handled pointer
                // kind shares.
                pointer = pointer.at((Long) invoke(timestamp, invoke(common, union)));
                return new NativeEvent(0, false, false, null, pointer, null);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot copy SDL consumer fact", failure);
            }
        }
    }

    /**
     * Unwraps InvocationTargetException so that runtime exceptions and errors from the target are
     * thrown unchanged. Checked causes and access failures are wrapped in IllegalStateException.
     */
    private static Object invoke(Method method, Object receiver, Object... arguments) {
        try {
            return method.invoke(receiver, arguments);
        } catch (InvocationTargetException failure) {
            Throwable original = failure.getCause();
            if (original instanceof RuntimeException) {
                throw (RuntimeException) original;
            }
            if (original instanceof Error) {
                throw (Error) original;
            }
            throw new IllegalStateException("Native input call failed: " + method, original);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("Cannot invoke native input: " + method, failure);
        }
    }
}
