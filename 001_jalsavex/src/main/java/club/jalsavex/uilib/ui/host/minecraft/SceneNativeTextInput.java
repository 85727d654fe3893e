/*
 * Bridges native text input into the scene by forwarding every call to a Port supplied by a
 * Minecraft host extension service. supported and available ask each service in turn, passing this
 * class's loader, and stop at the first service that answers true. The constructor keeps the first
 * non-null port in service order and throws IllegalStateException when no service returns one.
 * After construction, the instance methods only delegate: drain hands back the events the port has
 * accumulated as NativeEvent snapshots, and close releases the port.
 */
package club.jalsavex.uilib.ui.host.minecraft;

import club.jalsavex.uilib.host.client.extension.MinecraftHostExtension;
import club.jalsavex.uilib.host.client.extension.MinecraftHostExtensions;
import club.jalsavex.uilib.ui.scene.input.SceneEditEvent;
import club.jalsavex.uilib.ui.scene.input.ScenePointerEvent;

import java.util.List;

/**
 * 通过 Minecraft 宿主扩展服务桥接原生文本输入。
 *
 * <p>构造时取第一个提供输入端口的扩展服务；没有任何服务提供时抛出异常。</p>
 */
public final class SceneNativeTextInput implements AutoCloseable {
    /**
     * Never null once the constructor returns, because a missing port aborts construction.
     */
    private final Port port;

    /** 判断是否有扩展服务支持原生输入。 */
    public static boolean supported() {
        for (MinecraftHostExtension service : MinecraftHostExtensions.services()) {
            // Every query passes this class's loader, so each service answers relative to the
            // loader that loaded this bridge.
            if (service.nativeInputSupported(SceneNativeTextInput.class.getClassLoader())) return true;
        }
        return false;
    }

    /** 判断是否有扩展服务当前可用原生输入。 */
    public static boolean available() {
        for (MinecraftHostExtension service : MinecraftHostExtensions.services()) {
            if (service.nativeInputAvailable(SceneNativeTextInput.class.getClassLoader())) return true;
        }
        return false;
    }

    public SceneNativeTextInput() {
        Port found = null;
        for (MinecraftHostExtension service : MinecraftHostExtensions.services()) {
            found = service.nativeInput(SceneNativeTextInput.class.getClassLoader());
            // The first non-null port wins, and later services are not asked for one.
            if (found != null) break;
        }
        if (found == null) throw new IllegalStateException("增强原生输入服务缺席");
        port = found;
    }

    public boolean active() {
        return port.active();
    }

    public void textInput(boolean enabled) {
        port.textInput(enabled);
    }

    public void availability(boolean available) {
        port.availability(available);
    }

    /** 取出端口累积的原生事件。 */
    public List<NativeEvent> drain() {
        return port.drain();
    }

    @Override
    public void close() {
        port.close();
    }

    /** 输入服务边界，扩展服务通过这个类型提供原生输入。 */
    public interface Port extends AutoCloseable {
        boolean active();

        void textInput(boolean enabled);

        void availability(boolean available);

        List<NativeEvent> drain();

        @Override
        void close();
    }

    /** 原生输入事件快照。 */
    public static final class NativeEvent {
        public final int key;
        public final boolean down;
        public final boolean repeat;
        public final SceneEditEvent edit;
        public final ScenePointerEvent pointer;
        /**
         * Boxed so that it can be null; the shorter constructors always leave it null.
         */
        public final Boolean focused;
        public final boolean preedit;

        /**
         * Leaves pointer and focused null and preedit false, so the event carries only key and
         * edit data.
         */
        public NativeEvent(int key, boolean down, boolean repeat, SceneEditEvent edit) {
            this(key, down, repeat, edit, null, null);
        }

        public NativeEvent(
                int key,
                boolean down,
                boolean repeat,
                SceneEditEvent edit,
                ScenePointerEvent pointer,
                Boolean focused
        ) {
            this(key, down, repeat, edit, pointer, focused, false);
        }

        public NativeEvent(
                int key,
                boolean down,
                boolean repeat,
                SceneEditEvent edit,
                ScenePointerEvent pointer,
                Boolean focused,
                boolean preedit
        ) {
            this.key = key;
            this.down = down;
            this.repeat = repeat;
            this.edit = edit;
            this.pointer = pointer;
            this.focused = focused;
            this.preedit = preedit;
        }

        /** 只携带编辑内容、不带按键信息的事件。 */
        public static NativeEvent edit(SceneEditEvent edit) {
            // Uses key 0, not down and not repeat as the key fields.
            return new NativeEvent(0, false, false, edit);
        }
    }
}
