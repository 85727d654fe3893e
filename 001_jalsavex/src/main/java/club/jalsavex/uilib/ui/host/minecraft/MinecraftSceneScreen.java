/*
 * Hosts a ScenePage inside a Minecraft GuiScreen and turns LWJGL2 keyboard, mouse and optional
 * native text events into scene key, edit, pointer and focus calls on a ScenePageSession.
 * func_73866_w_ opens the session once and builds an Inputs object that holds per-session input
 * state. func_73863_a drains the input queue, then runs a frame and syncs native text focus while
 * this screen stays current. Inputs re-checks after each step that it is still the live inputs for
 * the same session, so a handler that closes or replaces the session stops further routing.
 * closeOpening clears both fields before closing resources, and func_146281_b uses it for
 * teardown.
 */
package club.jalsavex.uilib.ui.host.minecraft;

import club.jalsavex.uilib.host.client.font.FramebufferCoordinates;
import club.jalsavex.uilib.host.embedded.NativeInputPolicy;
import club.jalsavex.uilib.host.embedded.ScrollAccumulator;
import club.jalsavex.uilib.host.lwjgl2.Lwjgl2InputQueue;
import club.jalsavex.uilib.ui.media.MediaService;
import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.scene.host.SceneEditInputAdapter;
import club.jalsavex.uilib.ui.scene.host.SceneEscapeInputAdapter;
import club.jalsavex.uilib.ui.scene.host.SceneKeyInputAdapter;
import club.jalsavex.uilib.ui.scene.host.SceneKeyPressInputAdapter;
import club.jalsavex.uilib.ui.scene.host.ScenePage;
import club.jalsavex.uilib.ui.scene.host.ScenePageSession;
import club.jalsavex.uilib.ui.scene.host.SceneTabInputAdapter;
import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.input.SceneKey;
import club.jalsavex.uilib.ui.scene.input.SceneKeyEvent;
import club.jalsavex.uilib.ui.scene.input.SceneNavigationEvent;
import club.jalsavex.uilib.ui.scene.input.ScenePointerEvent;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticRequest;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemanticSnapshot;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.LWJGLUtil;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;

/**
 * Exclusive Minecraft host. It is only the LWJGL2 boundary and a GuiScreen.
 */
public class MinecraftSceneScreen extends GuiScreen {
    /**
     * Passed to ScenePageSession.open and used to run the focus read for native text; it is never
     * null.
     */
    private final ReactiveDomain   domain;
    private final ScenePage        page;
    /**
     * May be null when a constructor without a media argument is used; only the media constructors
     * hand a checked value here.
     */
    private final MediaService     mediaService;
    /**
     * Non-null from a successful open until closeOpening; func_73866_w_ returns early while it is
     * set, so a second call does not open another session.
     */
    private ScenePageSession       session;
    /**
     * Read without locking by semantics and semantic; null means no open session, in which case
     * they answer EMPTY or an already completed CLOSED result.
     */
    private volatile Inputs        inputs;
    /**
     * Uses ReactiveDomain.direct() and no media service.
     */
    public MinecraftSceneScreen(ScenePage page) { this(ReactiveDomain.direct(), page); }
    public MinecraftSceneScreen(ReactiveDomain domain, ScenePage page) { this(domain, page, null); }
    /**
     * Unlike the three-argument constructor, this one rejects a null media service.
     */
    public MinecraftSceneScreen(ScenePage page, MediaService media) {
        this(ReactiveDomain.direct(), page, Objects.requireNonNull(media, "media"));
    }
    public MinecraftSceneScreen(ReactiveDomain domain, ScenePage page, MediaService media) {
        mediaService = media;
        this.domain = Objects.requireNonNull(domain, "domain");
        this.page = Objects.requireNonNull(page, "page");
    }
    /**
     * The snapshot comes from the host's semantics supplier captured at open; EMPTY before opening
     * and after close.
     */
    public SceneSemanticSnapshot semantics() {
        Inputs current = inputs;
        return current == null ? SceneSemanticSnapshot.EMPTY : current.semantics();
    }
    /**
     * A null request throws even when no session is open; with no inputs the future is already
     * completed with CLOSED and the session is not reached.
     */
    public CompletableFuture<SceneSemanticRequest.Result> semantic(SceneSemanticRequest request) {
        Objects.requireNonNull(request, "语义请求");
        Inputs current = inputs;
        return current == null
                ? CompletableFuture.completedFuture(SceneSemanticRequest.Result.CLOSED)
                : current.semantic(request);
    }
    /**
     * Opens the page session once. The host passes to the session only when the build callback
     * calls ctx.own; owned records that, so failure cleanup closes the host directly only when the
     * session never took it.
     */
    @Override public void func_73866_w_() {
        if (session != null) return;
        MinecraftSceneHost host = new MinecraftSceneHost(mediaService);
        ScenePageSession opened = null;
        // Single-element arrays let the lambdas passed to open write and read values that are
        // assigned later in this method.
        boolean[] owned = {false};
        Inputs[] openingInputs = {null};
        try {
            opened = ScenePageSession.open(domain, host, host,
                    ctx -> {
                        ctx.own(host); owned[0] = true;
                        page.build(ctx);
                    },
                    closing -> closeOpening(closing, openingInputs[0]));
            session = opened;
            Inputs acquired = new Inputs(opened, host::semantics);
            openingInputs[0] = acquired;
            inputs = acquired;
            // initialize runs after inputs is published; if it throws, the catch closes both the
            // session and this Inputs.
            acquired.initialize();
        } catch (RuntimeException | Error failure) {
            // opened and openingInputs[0] may still be null here if open or the Inputs constructor
            // failed.
            try { closeOpening(opened, openingInputs[0]); }
            catch (RuntimeException | Error cleanup) {
                if (cleanup != failure) failure.addSuppressed(cleanup);
            }
            if (!owned[0]) {
                try { host.close(); } catch (RuntimeException | Error cleanup) {
                    if (cleanup != failure) failure.addSuppressed(cleanup);
                }
            }
            throw failure;
        }
    }
    /**
     * Does nothing before a session exists. The opened and collecting snapshots let later steps
     * see that input handling closed or replaced the session, and then skip the frame or the focus
     * sync.
     */
    @Override public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        if (session == null) return;
        ScenePageSession opened = session;
        Inputs collecting = inputs;
        // Input is drained and a frame is run only while this screen is
        // field_146297_k.field_71462_r.
        if (field_146297_k.field_71462_r == this) {
        collecting.syncInputAvailability();
        func_146269_k();
        // Handlers run during func_146269_k may switch screens or close the session, so frame runs
        // only if nothing changed.
        if (field_146297_k.field_71462_r == this && session == opened && inputs == collecting) opened.frame();
        }
        // If input switched to another MinecraftSceneScreen, that screen is drawn in this same
        // call with the same arguments; any other screen is not drawn here.
        GuiScreen active = field_146297_k.field_71462_r;
        if (active == this) {
            if (session == opened && inputs == collecting) collecting.syncNativeTextFocus();
        }
        else if (active instanceof MinecraftSceneScreen)
            active.func_73863_a(mouseX, mouseY, partialTicks);
    }
    /**
     * Drains queued LWJGL2 events, sending mouse events to func_146274_d and keyboard events to
     * func_146282_l. Afterward the same Inputs polls live key state through historyDrained, which
     * is skipped if draining replaced it.
     */
    @Override public void func_146269_k() {
        Inputs collecting = inputs;
        Lwjgl2InputQueue.drain(this::func_146274_d, this::func_146282_l);
        if (collecting != null && inputs == collecting) collecting.historyDrained();
    }
    @Override public void func_146282_l() { if (inputs != null) inputs.handleKeyboardInput(); }
    @Override public void func_146274_d() { if (inputs != null) inputs.handleMouseInput(); }
    /**
     * Per-session input state: modifier flags, the repeat flag, surrogate pairing and the adapters
     * that turn raw keys into scene events. Its entry points first check that it is still the
     * screen's inputs for the same session. When native text input exists, keys and pointer events
     * arrive through nativeText.drain and the LWJGL mouse and keyboard handlers return early.
     */
    private final class Inputs implements AutoCloseable {
        final ScenePageSession opened;
        private final Supplier<SceneSemanticSnapshot> semantics;
        /**
         * Built with whether LWJGL reports macOS; primary and extra ask it how Ctrl and Meta map
         * to the scene's modifier flags.
         */
        private final NativeInputPolicy inputPolicy = new NativeInputPolicy(LWJGLUtil.getPlatform() == LWJGLUtil.PLATFORM_MACOSX);
        /**
         * Turns fractional wheel steps into whole scroll counts; it is reset on close.
         */
        private final ScrollAccumulator scroll = new ScrollAccumulator();
        private SceneTabInputAdapter        tabInput;
        private SceneEditInputAdapter       editInput;
        private SceneKeyInputAdapter        keyInput;
        /**
         * Set by routeKey, overwritten by polling in historyDrained, and cleared when the window
         * goes inactive.
         */
        private boolean leftCtrl, rightCtrl, leftShift, rightShift, leftAlt, rightAlt;
        private boolean leftMeta, rightMeta;
        /**
         * Repeat flag of the last routed key; copied into each SceneKeyEvent built by event and by
         * the tab adapter.
         */
        private boolean repeat;
        private SceneNativeTextInput nativeText;
        private RepeatEvents repeatEvents;
        /**
         * A high surrogate waiting for its low half, with 0 meaning none. Tab, Enter, Space,
         * Escape, pointer events, focus owner changes and inactivity all clear it.
         */
        private char pendingHigh;
        /**
         * Focused node seen by the last accepted key; when focus moves, pendingHigh is dropped.
         */
        private SceneNode pendingTextOwner;
        Inputs(ScenePageSession opened, Supplier<SceneSemanticSnapshot> semantics) {
            this.opened = opened;
            this.semantics = Objects.requireNonNull(semantics, "语义读取端口");
        }
        SceneSemanticSnapshot semantics() { return semantics.get(); }
        CompletableFuture<SceneSemanticRequest.Result> semantic(SceneSemanticRequest request) {
            return opened.semantic(request);
        }
        /**
         * Handed to every SceneKeyEvent; reads and writes go through GuiScreen's static
         * func_146277_j and func_146275_d.
         */
        private final SceneEditEvent.Clipboard clipboard = new SceneEditEvent.Clipboard() {
            @Override public String read() { return GuiScreen.func_146277_j(); }
            @Override public void write(String value) { GuiScreen.func_146275_d(value); }
        };
        private SceneEscapeInputAdapter     escapeInput;
        private SceneKeyPressInputAdapter   enterInput;
        private SceneKeyPressInputAdapter   keypadEnterInput;
        private SceneKeyPressInputAdapter   spaceInput;
        private boolean pointerWindowActive;
        /**
         * Starts suspended, so a button already held when the screen opens is not delivered; only
         * UP events pass until historyDrained sees all buttons released.
         */
        private boolean pointerSuspended = true;
        /**
         * Repeat events are enabled first, and keyInput must exist before the Tab, Enter, Space
         * and Escape adapters whose callbacks forward to it. With native text, availability is
         * seeded here from Display.isActive; without it, syncInputAvailability does this on each
         * event.
         */
        private void initialize() {
            repeatEvents = new RepeatEvents();
            if (SceneNativeTextInput.available()) nativeText = new SceneNativeTextInput();
            editInput = new SceneEditInputAdapter();
            keyInput = new SceneKeyInputAdapter(event -> {
                // Escape DOWN gives the session a fallback, which calls fallbackEscape only if the
                // session is unchanged and this screen is still field_146297_k.field_71462_r.
                if (event.key == SceneKey.ESCAPE && event.phase == SceneKeyEvent.Phase.DOWN)
                    opened.key(event, () -> {
                        if (session == opened && field_146297_k.field_71462_r == MinecraftSceneScreen.this) fallbackEscape();
                    });
                else opened.key(event);
            });
            // Tab events take Shift from the navigation direction rather than from the shift
            // flags, so PREVIOUS becomes a shifted Tab.
            tabInput = new SceneTabInputAdapter(direction -> keyInput.key(new SceneKeyEvent(
                    SceneKey.TAB, primary(), direction == SceneNavigationEvent.PREVIOUS,
                    leftAlt || rightAlt, extra(), repeat, clipboard), true));
            enterInput = new SceneKeyPressInputAdapter(() -> keyInput.key(event(SceneKey.ENTER), true));
            keypadEnterInput = new SceneKeyPressInputAdapter(() ->
                    keyInput.key(event(SceneKey.KEYPAD_ENTER), true));
            // Without native text, a space press also sends a " " edit after its key event.
            spaceInput = new SceneKeyPressInputAdapter(() -> {
                keyInput.key(event(SceneKey.SPACE), true);
                if (nativeText == null) opened.edit(SceneEditEvent.text(" "));
            });
            escapeInput = new SceneEscapeInputAdapter(() -> keyInput.key(event(SceneKey.ESCAPE), true));
            if (nativeText != null) inputAvailability(Display.isActive());
        }
        private boolean primary() { return inputPolicy.primary(leftCtrl || rightCtrl, leftMeta || rightMeta); }
        private boolean extra() { return inputPolicy.extra(leftCtrl || rightCtrl, leftMeta || rightMeta); }
        /**
         * Builds a key event from the current modifier and repeat flags; Shift and Alt are true
         * when either the left or right key is held.
         */
        private SceneKeyEvent event(SceneKey key) {
            return new SceneKeyEvent(key, primary(), leftShift || rightShift,
                    leftAlt || rightAlt, extra(), repeat, clipboard);
        }
        /**
         * Runs after each queue drain. It delivers native events in order, lifts pointer
         * suspension once all buttons are up, then polls LWJGL key state so adapters can reconcile
         * held keys and the modifier flags match the keyboard. It stops at once if a routed event
         * closed or replaced the session.
         */
        void historyDrained() {
            if (inputs != this || session != opened) return;
            syncInputAvailability();
            if (nativeText != null) {
                for (SceneNativeTextInput.NativeEvent event : nativeText.drain()) {
                    if (inputs != this || session != opened) return;
                    // A native event is treated as focus, pointer, edit or key, checked in that
                    // order.
                    if (event.focused != null) inputAvailability(event.focused);
                    else if (event.pointer != null) routePointer(event.pointer);
                    else if (event.edit != null) {
                        // Edits are dropped while the window is inactive or editInput reports
                        // editing unavailable.
                        if (pointerWindowActive && editInput.available()) opened.edit(event.edit);
                    }
                    else routeKey(event.key, event.down, event.repeat, (char)0);
                }
            }
            // A click already active at startup is blocked completely until release.
            if (pointerSuspended && pointerWindowActive && allNativeButtonsReleased()) {
                // The all-released event is sent before suspension is lifted, so the scene sees it
                // before any new pointer events.
                opened.pointer(ScenePointerEvent.allButtonsReleased()); pointerSuspended = false;
            }
            // Polling needs the LWJGL keyboard; without it, the adapters and flags keep their
            // event-driven state.
            if (Keyboard.isCreated()) {
                tabInput.historyDrained(Keyboard.isKeyDown(Keyboard.KEY_TAB),
                        Keyboard.isKeyDown(Keyboard.KEY_LSHIFT), Keyboard.isKeyDown(Keyboard.KEY_RSHIFT));
                escapeInput.historyDrained(Keyboard.isKeyDown(Keyboard.KEY_ESCAPE));
                enterInput.historyDrained(Keyboard.isKeyDown(Keyboard.KEY_RETURN));
                keypadEnterInput.historyDrained(Keyboard.isKeyDown(Keyboard.KEY_NUMPADENTER));
                spaceInput.historyDrained(Keyboard.isKeyDown(Keyboard.KEY_SPACE));
                leftCtrl = Keyboard.isKeyDown(Keyboard.KEY_LCONTROL);
                rightCtrl = Keyboard.isKeyDown(Keyboard.KEY_RCONTROL);
                leftShift = Keyboard.isKeyDown(Keyboard.KEY_LSHIFT);
                rightShift = Keyboard.isKeyDown(Keyboard.KEY_RSHIFT);
                leftAlt = Keyboard.isKeyDown(Keyboard.KEY_LMENU);
                rightAlt = Keyboard.isKeyDown(Keyboard.KEY_RMENU);
                leftMeta = Keyboard.isKeyDown(Keyboard.KEY_LMETA);
                rightMeta = Keyboard.isKeyDown(Keyboard.KEY_RMETA);
                // All 256 LWJGL key codes are polled; physical holds raw codes for editInput and
                // named holds mapped SceneKeys for keyInput, so a code with no mapping appears
                // only in physical.
                Set<Integer> physical = new HashSet<>();
                Set<SceneKey> named = EnumSet.noneOf(SceneKey.class);
                for (int key = 0; key < 256; key++) if (Keyboard.isKeyDown(key)) {
                    physical.add(key); SceneKey value = MinecraftSceneScreen.semantic(key); if (value != null) named.add(value);
                }
                editInput.historyDrained(physical);
                keyInput.historyDrained(named);
            }
        }
        /**
         * Reads the current LWJGL keyboard event; with native text, keys come through
         * historyDrained instead and this returns without routing.
         */
        void handleKeyboardInput() {
            if (inputs != this || session != opened) return;
            syncInputAvailability();
            if (nativeText != null) return;
            routeKey(Keyboard.getEventKey(), Keyboard.getEventKeyState(),
                    Keyboard.isRepeatEvent(), Keyboard.getEventCharacter());
        }
        /**
         * Order matters: editInput decides acceptance first, modifier flags change before release
         * events are built, named releases go out before the special keys return, and text comes
         * last. Example: an accepted A press with character 'A' and primary() false sends an A key
         * event, then the edit "A".
         */
        private void routeKey(int key, boolean down, boolean repeat, char character) {
            if (inputs != this || session != opened) return;
            // Character-only events carry no key code; they count as accepted while editing is available.
            boolean accepted = key == 0 && character >= ' ' ? editInput.available() : editInput.key(key, down, repeat);
            // The flag applies to every event built after this point, including the release just
            // below.
            this.repeat = repeat;
            if (key == Keyboard.KEY_LCONTROL) leftCtrl = down;
            else if (key == Keyboard.KEY_RCONTROL) rightCtrl = down;
            else if (key == Keyboard.KEY_LMENU) leftAlt = down;
            else if (key == Keyboard.KEY_RMENU) rightAlt = down;
            else if (key == Keyboard.KEY_LMETA) leftMeta = down;
            else if (key == Keyboard.KEY_RMETA) rightMeta = down;
            SceneKey named = MinecraftSceneScreen.semantic(key);
            // Releases go to keyInput whether or not editInput accepted the key, and before Tab,
            // Enter, Space and Escape return below; presses are sent later and only when accepted.
            if (!down && named != null) keyInput.key(event(named), false);
            // Shift updates both its flag and the tab adapter's side-specific state. Tab, Enter,
            // keypad Enter, Space and Escape go only to their adapters and produce no text here,
            // except that a repeated accepted Space without native text types another space
            // directly.
            if (key == Keyboard.KEY_LSHIFT) { leftShift = down; tabInput.shift(true, down); }
            else if (key == Keyboard.KEY_RSHIFT) { rightShift = down; tabInput.shift(false, down); }
            else if (key == Keyboard.KEY_TAB) { pendingHigh = 0; tabInput.tab(down, repeat); return; }
            else if (key == Keyboard.KEY_RETURN) { pendingHigh = 0; enterInput.key(down, repeat); return; }
            else if (key == Keyboard.KEY_NUMPADENTER) { pendingHigh = 0; keypadEnterInput.key(down, repeat); return; }
            else if (key == Keyboard.KEY_SPACE) { pendingHigh = 0; if (nativeText == null && down && repeat && accepted)
                opened.edit(SceneEditEvent.text(" ")); else spaceInput.key(down, repeat); return; }
            else if (key == Keyboard.KEY_ESCAPE) { pendingHigh = 0; escapeInput.key(down, repeat); return; }
            // Presses of named keys reach keyInput only when editInput accepted them.
            if (named != null && down && accepted) {
                // A non-letter key with no printable character, or any key while primary or extra
                // is set, drops a pending high surrogate.
                if (!named.letter() && character < ' ' || primary() || extra()) pendingHigh = 0;
                keyInput.key(event(named), down);
            }
            // 忽略由源宿主或语义保留的按键，避免得到合成字符。
            if (!accepted) return;
            // The focused node is read through the runtime's domain and passed out through a
            // one-element array.
            SceneNode[] current = { null };
            opened.runtime().domain().execute(() -> current[0] = opened.runtime().focusRouter().focused().get());
            if (pendingTextOwner != current[0]) { pendingHigh = 0; pendingTextOwner = current[0]; }
            // Control and Command sequences are never solely character payloads.
            if (character >= ' ' && !primary()) {
                // A high surrogate is held until the next character, and a lone low surrogate is
                // dropped. Example: U+1F600 arrives as D83D then DE00 and is sent as one two-char
                // edit.
                if (Character.isHighSurrogate(character)) { pendingHigh = character; return; }
                if (Character.isLowSurrogate(character) && pendingHigh == 0) return;
                String text = Character.isLowSurrogate(character) && pendingHigh != 0
                        ? new String(new char[] { pendingHigh, character }) : String.valueOf(character);
                pendingHigh = 0;
                opened.edit(SceneEditEvent.text(text));
            }
        }
        /**
         * Button -1 means a move only; Y goes through FramebufferCoordinates.mouseY with the
         * Display height, and wheel deltas are divided by 120 before accumulation. Example: a
         * DWheel of 240 adds 2.0, and any scroll event follows the button or move event.
         */
        void handleMouseInput() {
            if (inputs != this || session != opened || nativeText != null) return;
            syncInputAvailability();
            pendingHigh = 0;
            int button = Mouse.getEventButton();
            // LWJGL reports button -1 for non-button events, so down is false for them.
            boolean down = button >= 0 && Mouse.getEventButtonState();
            int x = Mouse.getEventX();
            int y = FramebufferCoordinates.mouseY(Display.getHeight(), Mouse.getEventY());
            int wheel = scroll.add(Mouse.getEventDWheel() / 120.0);
            if (button >= 0) routePointer(down ? ScenePointerEvent.down(button, x, y)
                    : ScenePointerEvent.up(button, x, y));
            else routePointer(ScenePointerEvent.move(x, y));
            if (wheel != 0) routePointer(ScenePointerEvent.scroll(x, y, wheel));
        }
        /**
         * While suspended only UP events reach the session; pendingHigh is cleared either way.
         */
        private void routePointer(ScenePointerEvent event) {
            pendingHigh = 0;
            if (!pointerSuspended || event.kind == ScenePointerEvent.Kind.UP) opened.pointer(event);
        }
        /**
         * With native text, availability comes from native focus events instead of
         * Display.isActive polling.
         */
        private void syncInputAvailability() {
            if (nativeText == null) inputAvailability(Display.isActive());
        }
        /**
         * Pushes window activity to every adapter that exists. Going inactive reports focusLost
         * only if the window was active, suspends the pointer, drops a pending surrogate and
         * clears modifier flags so keys released while away do not stay held.
         */
        private void inputAvailability(boolean active) {
            if (nativeText != null) nativeText.availability(active);
            if (editInput != null) editInput.availability(active);
            if (keyInput != null) keyInput.availability(active);
            if (tabInput != null) tabInput.availability(active);
            if (escapeInput != null) escapeInput.availability(active);
            if (enterInput != null) enterInput.availability(active);
            if (keypadEnterInput != null) keypadEnterInput.availability(active);
            if (spaceInput != null) spaceInput.availability(active);
            if (!active) { if (pointerWindowActive) opened.focusLost(); pointerSuspended = true; pendingHigh = 0;
                leftCtrl = false; rightCtrl = false; leftShift = false; rightShift = false;
                leftAlt = false; rightAlt = false; leftMeta = false; rightMeta = false; }
            pointerWindowActive = active;
        }
        /**
         * Inside the domain, asks for native text input only when the focused node is interactive
         * and its control accepts text input; the inputs and session checks are repeated inside
         * the task.
         */
        private void syncNativeTextFocus() {
            if (nativeText == null || inputs != this || session != opened) return;
            domain.execute(() -> {
                if (inputs != this || session != opened || nativeText == null) return;
                SceneNode node = opened.runtime().focusRouter().focused().get();
                boolean requested = node != null && opened.runtime().interactive(node)
                        && node.control() != null && node.control().acceptsTextInput(node);
                nativeText.textInput(requested);
            });
        }
        /**
         * Returns false when the mouse is not created, so suspension stays until a mouse exists.
         */
        private boolean allNativeButtonsReleased() {
            if (!Mouse.isCreated()) return false;
            for (int button = 0; button < Mouse.getButtonCount(); button++)
                if (Mouse.isButtonDown(button)) return false;
            return true;
        }
        /**
         * Clears per-session state first, then closes repeat events and native text. Both are
         * attempted; the first failure is rethrown with any second one suppressed.
         */
        @Override public void close() {
            SceneNativeTextInput closing = nativeText;
            RepeatEvents repeatClosing = repeatEvents;
            nativeText = null; repeatEvents = null; pendingHigh = 0; pendingTextOwner = null;
            scroll.reset(); Throwable failure = null;
            try { if (repeatClosing != null) repeatClosing.close(); }
            catch (RuntimeException | Error next) { failure = next; }
            try { if (closing != null) closing.close(); }
            catch (RuntimeException | Error next) {
                if (failure == null) failure = next;
                else if (failure != next) failure.addSuppressed(next);
            }
            if (failure instanceof Error) throw (Error) failure;
            if (failure instanceof RuntimeException) throw (RuntimeException) failure;
        }
    }
    /**
     * Maps LWJGL key codes to SceneKey. Codes with no mapping, including the modifier keys, return
     * null and so never reach keyInput as named keys.
     */
    private static SceneKey semantic(int key) {
        switch (key) {
            case Keyboard.KEY_ESCAPE: return SceneKey.ESCAPE;
            case Keyboard.KEY_1: return SceneKey.DIGIT_1;
            case Keyboard.KEY_2: return SceneKey.DIGIT_2;
            case Keyboard.KEY_3: return SceneKey.DIGIT_3;
            case Keyboard.KEY_4: return SceneKey.DIGIT_4;
            case Keyboard.KEY_5: return SceneKey.DIGIT_5;
            case Keyboard.KEY_6: return SceneKey.DIGIT_6;
            case Keyboard.KEY_7: return SceneKey.DIGIT_7;
            case Keyboard.KEY_8: return SceneKey.DIGIT_8;
            case Keyboard.KEY_9: return SceneKey.DIGIT_9;
            case Keyboard.KEY_0: return SceneKey.DIGIT_0;
            case Keyboard.KEY_MINUS: return SceneKey.MINUS;
            case Keyboard.KEY_EQUALS: return SceneKey.EQUAL;
            case Keyboard.KEY_BACK: return SceneKey.BACKSPACE;
            case Keyboard.KEY_TAB: return SceneKey.TAB;
            case Keyboard.KEY_Q: return SceneKey.Q;
            case Keyboard.KEY_W: return SceneKey.W;
            case Keyboard.KEY_E: return SceneKey.E;
            case Keyboard.KEY_R: return SceneKey.R;
            case Keyboard.KEY_T: return SceneKey.T;
            case Keyboard.KEY_Y: return SceneKey.Y;
            case Keyboard.KEY_U: return SceneKey.U;
            case Keyboard.KEY_I: return SceneKey.I;
            case Keyboard.KEY_O: return SceneKey.O;
            case Keyboard.KEY_P: return SceneKey.P;
            case Keyboard.KEY_LBRACKET: return SceneKey.LEFT_BRACKET;
            case Keyboard.KEY_RBRACKET: return SceneKey.RIGHT_BRACKET;
            case Keyboard.KEY_RETURN: return SceneKey.ENTER;
            case Keyboard.KEY_A: return SceneKey.A;
            case Keyboard.KEY_S: return SceneKey.S;
            case Keyboard.KEY_D: return SceneKey.D;
            case Keyboard.KEY_F: return SceneKey.F;
            case Keyboard.KEY_G: return SceneKey.G;
            case Keyboard.KEY_H: return SceneKey.H;
            case Keyboard.KEY_J: return SceneKey.J;
            case Keyboard.KEY_K: return SceneKey.K;
            case Keyboard.KEY_L: return SceneKey.L;
            case Keyboard.KEY_SEMICOLON: return SceneKey.SEMICOLON;
            case Keyboard.KEY_APOSTROPHE: return SceneKey.APOSTROPHE;
            case Keyboard.KEY_GRAVE: return SceneKey.GRAVE;
            case Keyboard.KEY_BACKSLASH: return SceneKey.BACKSLASH;
            case Keyboard.KEY_Z: return SceneKey.Z;
            case Keyboard.KEY_X: return SceneKey.X;
            case Keyboard.KEY_C: return SceneKey.C;
            case Keyboard.KEY_V: return SceneKey.V;
            case Keyboard.KEY_B: return SceneKey.B;
            case Keyboard.KEY_N: return SceneKey.N;
            case Keyboard.KEY_M: return SceneKey.M;
            case Keyboard.KEY_COMMA: return SceneKey.COMMA;
            case Keyboard.KEY_PERIOD: return SceneKey.PERIOD;
            case Keyboard.KEY_SLASH: return SceneKey.SLASH;
            case Keyboard.KEY_SPACE: return SceneKey.SPACE;
            case Keyboard.KEY_F1: return SceneKey.F1;
            case Keyboard.KEY_F2: return SceneKey.F2;
            case Keyboard.KEY_F3: return SceneKey.F3;
            case Keyboard.KEY_F4: return SceneKey.F4;
            case Keyboard.KEY_F5: return SceneKey.F5;
            case Keyboard.KEY_F6: return SceneKey.F6;
            case Keyboard.KEY_F7: return SceneKey.F7;
            case Keyboard.KEY_F8: return SceneKey.F8;
            case Keyboard.KEY_F9: return SceneKey.F9;
            case Keyboard.KEY_F10: return SceneKey.F10;
            case Keyboard.KEY_F11: return SceneKey.F11;
            case Keyboard.KEY_F12: return SceneKey.F12;
            case Keyboard.KEY_NUMPADENTER: return SceneKey.KEYPAD_ENTER;
            case Keyboard.KEY_HOME: return SceneKey.HOME;
            case Keyboard.KEY_UP: return SceneKey.UP;
            case Keyboard.KEY_PRIOR: return SceneKey.PAGE_UP;
            case Keyboard.KEY_LEFT: return SceneKey.LEFT;
            case Keyboard.KEY_RIGHT: return SceneKey.RIGHT;
            case Keyboard.KEY_END: return SceneKey.END;
            case Keyboard.KEY_DOWN: return SceneKey.DOWN;
            case Keyboard.KEY_NEXT: return SceneKey.PAGE_DOWN;
            case Keyboard.KEY_INSERT: return SceneKey.INSERT;
            case Keyboard.KEY_DELETE: return SceneKey.DELETE;
            default: return null;
        }
    }
    /**
     * Enables LWJGL repeat events for the session and restores the earlier setting on close.
     * previous is captured before the constructor enables repeats, since field initializers run
     * first; closed makes a second close do nothing.
     */
    private static final class RepeatEvents implements AutoCloseable {
        private final boolean previous = Keyboard.areRepeatEventsEnabled();
        private boolean closed;
        RepeatEvents() { Keyboard.enableRepeatEvents(true); }
        @Override public void close() {
            if (!closed) { closed = true; Keyboard.enableRepeatEvents(previous); }
        }
    }
    /**
     * Clears session and inputs only when they still refer to what is being closed, so closing an
     * older session does not wipe a newer one, then closes both through MinecraftScreenResources.
     */
    private void closeOpening(ScenePageSession opened, Inputs closing) {
        if (session == opened) session = null;
        if (inputs == closing) inputs = null;
        new MinecraftScreenResources(opened, closing).close();
    }
    /**
     * Closes whatever session and inputs are current through closeOpening.
     */
    @Override public void func_146281_b() {
        closeOpening(session, inputs);
    }
    /**
     * Calls the superclass func_73869_a with a NUL character and KEY_ESCAPE, skipping any override
     * in this class.
     */
    private void fallbackEscape() { super.func_73869_a('\0', Keyboard.KEY_ESCAPE); }
}
